/*
 * Public parcel API: searches parcels by reference, zone and permit status, searches geographic
 * areas, finds parcels near a coordinate, lists the sections and section parcels of a commune, and
 * exports selected parcels as CSV or GeoJSON. Several endpoints fetch through ParcelSearchService
 * and then write an audit entry with the caller's principal name or "anonymous", the correlation
 * id and the remote address. Ownership lookups pass a flag telling the ownership service whether
 * the caller holds the admin authority. Section endpoints can, in real-time mode, trigger a
 * commune import and report the job id in response headers.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.config.CorrelationIdHolder;
import com.sellatix.cadastral.model.CadastralSection;
import com.sellatix.cadastral.model.Parcel;
import com.sellatix.cadastral.model.ParcelOwnership;
import com.sellatix.cadastral.model.PermitLink;
import com.sellatix.cadastral.repository.ParcelImportJobRepository;
import com.sellatix.cadastral.service.AdministrativeAreaService;
import com.sellatix.cadastral.service.AuditLoggingService;
import com.sellatix.cadastral.service.CadastralReferenceValidator;
import com.sellatix.cadastral.service.ParcelOwnershipService;
import com.sellatix.cadastral.service.ParcelSearchService;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@RestController
@RequestMapping("/v1/parcels")
public class ParcelController {
    private final ParcelSearchService service;
    private final AuditLoggingService auditLoggingService;
    private final ParcelOwnershipService ownershipService;

    private final AdministrativeAreaService administrativeAreaService;

    public ParcelController(ParcelSearchService service, AuditLoggingService auditLoggingService, ParcelOwnershipService ownershipService,
                            AdministrativeAreaService administrativeAreaService) {
        this.service = service;
        this.auditLoggingService = auditLoggingService;
        this.ownershipService = ownershipService;
        this.administrativeAreaService = administrativeAreaService;
    }

    /**
     * The correlation id is taken from CorrelationIdHolder when the response is built; this
     * endpoint writes no audit entry.
     */
    @GetMapping("/search/geographic")
    public GeographicSearchResponse geographicSearch(@RequestParam String query) {
        return new GeographicSearchResponse(administrativeAreaService.search(query), CorrelationIdHolder.current());
    }

    @GetMapping("/search")
    public ParcelSearchResponse search(@RequestParam(required = false, name = "cadastral_reference") String reference,
                                       @RequestParam(defaultValue = "0") int page,
                                       @RequestParam(defaultValue = "100", name = "page_size") int pageSize,
                                       @RequestParam(required = false, name = "zone_code") String zoneCode,
                                       @RequestParam(required = false, name = "active_permits_only") Boolean activePermit,
                                       @RequestParam(defaultValue = "false", name = "real_time") boolean realTime,
                                       HttpServletRequest request) {
        // A false or absent active_permits_only is passed as null, so only true narrows the
        // search; false does not ask for parcels without permits.
        ParcelSearchService.SearchPage searchPage = service.search(reference, zoneCode,
                Boolean.TRUE.equals(activePermit) ? true : null, page, pageSize, realTime);
        String correlationId = CorrelationIdHolder.current();
        // The audit entry is written after the search and carries its total match count; Map.of
        // rejects null values, so each optional parameter is replaced with an empty string.
        auditLoggingService.recordSearch(userId(request), correlationId, request.getRemoteAddr(),
                Map.of("cadastral_reference", reference == null ? "" : reference,
                        "zone_code", zoneCode == null ? "" : zoneCode,
                        "active_permit", activePermit == null ? "" : activePermit,
                        "page", page,
                        "page_size", pageSize), (int) searchPage.totalCount());
        // totalCount is narrowed to int here; page and page size are taken from the returned
        // search page rather than the request, so any adjustment made by the service is what the
        // client sees.
        return new ParcelSearchResponse(new ParcelSearchResponse.Pagination(searchPage.page(), searchPage.pageSize(),
                (int) searchPage.totalCount(), searchPage.totalPages()), searchPage.results(), correlationId);
    }

    @PostMapping("/export")
    public ResponseEntity<String> export(@RequestBody ExportRequest exportRequest, HttpServletRequest request) {
        // Ids are resolved one at a time through findById in request order, so a repeated id
        // yields a repeated row.
        var parcels = exportRequest.parcelIds().stream().map(service::findById).toList();
        // The export is audited before the format is checked, so a request with an unsupported
        // format is still logged and then fails with IllegalArgumentException.
        auditLoggingService.recordSearch(userId(request), CorrelationIdHolder.current(), request.getRemoteAddr(),
                Map.of("export_format", exportRequest.format(), "parcel_count", parcels.size()), parcels.size());
        // Format matching ignores case, so "GeoJSON" selects the geojson branch.
        return switch (exportRequest.format().toLowerCase(Locale.ROOT)) {
            case "csv" -> ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=parcels.csv")
                    .header("Content-Type", "text/csv")
                    .body(toCsv(parcels));
            case "geojson" -> ResponseEntity.ok()
                    .header("Content-Disposition", "attachment; filename=parcels.geojson")
                    .header("Content-Type", "application/geo+json")
                    .body(toGeoJson(parcels));
            default -> throw new IllegalArgumentException("format must be csv or geojson");
        };
    }

    public record ExportRequest(List<Long> parcelIds, String format) {
    }

    /**
     * Writes one header row and one line per parcel; the reference and the coordinates' toString
     * text are quoted via csvValue, while area and permit count are written bare.
     */
    private String toCsv(List<Parcel> parcels) {
        StringBuilder csv = new StringBuilder("cadastral_reference,area_sqm,coordinates,permit_count\n");
        parcels.forEach(parcel -> csv.append(csvValue(parcel.cadastralReference())).append(',')
                .append(parcel.areaSqm()).append(',')
                .append(csvValue(parcel.geometry().coordinates().toString())).append(',')
                .append(parcel.permits().size()).append('\n'));
        return csv.toString();
    }

    private String toGeoJson(List<Parcel> parcels) {
        // Each feature comes from a text block whose trailing newline is removed by trim before
        // features are joined with commas; coordinates are serialized by Jackson and the reference
        // is passed through jsonEscape.
        String features = parcels.stream()
                .map(parcel -> """
                        {"type":"Feature","geometry":{"type":"%s","coordinates":%s},"properties":{"cadastral_reference":"%s","area_sqm":%s,"permit_count":%d}}
                        """.formatted(parcel.geometry().type(), jsonArray(parcel.geometry().coordinates()),
                        jsonEscape(parcel.cadastralReference()), parcel.areaSqm(), parcel.permits().size()).trim())
                .collect(Collectors.joining(","));
        return "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}";
    }

    /**
     * Serializes the value with a new ObjectMapper on each call and wraps Jackson's exception in
     * an IllegalStateException.
     */
    private String jsonArray(Object value) {
        try {
            return new ObjectMapper().writeValueAsString(value);
        } catch (JacksonException exception) {
            throw new IllegalStateException("Unable to serialize GeoJSON", exception);
        }
    }

    /**
     * Quotes the whole value and doubles any inner quote, so a"b becomes "a""b".
     */
    private String csvValue(String value) { return '"' + value.replace("\"", "\"\"") + '"'; }
    /**
     * Backslashes are escaped before quotes so the backslash added in front of each quote is not
     * doubled again.
     */
    private String jsonEscape(String value) { return value.replace("\\", "\\\\").replace("\"", "\\\""); }

    @GetMapping("/{parcelId}")
    public Parcel details(@PathVariable long parcelId, HttpServletRequest request) {
        // The view is audited only after the lookup has returned.
        Parcel parcel = service.findById(parcelId);
        auditLoggingService.recordParcelView(userId(request), CorrelationIdHolder.current(), request.getRemoteAddr(), parcelId);
        return parcel;
    }

    @GetMapping("/{parcelId}/ownership")
    public ResponseEntity<ParcelOwnership> ownership(@PathVariable long parcelId, Authentication authentication, HttpServletRequest request) {
        // Admin status requires the exact authority ROLE_PERMIT_ADMIN; the access is audited
        // before the lookup, so a request that ends in 404 is logged as well.
        boolean administrator = authentication.getAuthorities().stream().anyMatch(authority -> "ROLE_PERMIT_ADMIN".equals(authority.getAuthority()));
        auditLoggingService.recordOwnershipView(userId(request), CorrelationIdHolder.current(), request.getRemoteAddr(), parcelId, administrator);
        // An empty result from the ownership service becomes a 404 with no body.
        return ownershipService.find(parcelId, administrator).map(ResponseEntity::ok).orElseGet(() -> ResponseEntity.notFound().build());
    }

    @GetMapping("/reverse")
    public ReverseSearchResponse reverse(@RequestParam(required = false) Double latitude,
                                         @RequestParam(required = false) Double longitude,
                                         @RequestParam(required = false, name = "lat") Double shortLatitude,
                                         @RequestParam(required = false, name = "lon") Double shortLongitude,
                                         @RequestParam(defaultValue = "100", name = "radius_m") double radiusMetres,
                                         @RequestParam(defaultValue = "0") int page,
                                         @RequestParam(defaultValue = "100", name = "page_size") int pageSize) {
        // The long parameter names win; lat and lon are used only when the long form is absent,
        // and if both are missing the error names both spellings, e.g. "latitude/lat is required".
        double resolvedLatitude = latitude != null ? latitude : requireCoordinate(shortLatitude, "latitude/lat");
        double resolvedLongitude = longitude != null ? longitude : requireCoordinate(shortLongitude, "longitude/lon");
        // Each nearby hit becomes a parcel plus its distance in metres, kept in the order the
        // service returns them; radius, page and page size are passed on as given.
        List<ReverseSearchResponse.Result> parcels = service.findNearby(resolvedLatitude, resolvedLongitude, radiusMetres, page, pageSize).stream()
                .map(nearby -> new ReverseSearchResponse.Result(nearby.parcel(), nearby.distanceMetres()))
                .toList();
        return new ReverseSearchResponse(resolvedLatitude, resolvedLongitude, radiusMetres, parcels);
    }

    @GetMapping("/communes/{communeCode}/sections/{section}/parcels")
    public ResponseEntity<List<Parcel>> sectionParcels(@PathVariable String communeCode,
                                                       @PathVariable String section,
                                                       @RequestParam(defaultValue = "0") int page,
                                                       @RequestParam(defaultValue = "100", name = "page_size") int pageSize,
                                                       @RequestParam(defaultValue = "false", name = "real_time") boolean realTime) {
        // The section label is normalized by CadastralReferenceValidator before the lookup.
        List<Parcel> parcels = service.findByCommuneAndSection(communeCode, CadastralReferenceValidator.normalizeSection(section), page, pageSize, realTime);
        return withAutomaticImportHeaders(parcels, communeCode, realTime);
    }

    @GetMapping("/communes/{communeCode}/sections")
    public ResponseEntity<List<CadastralSection>> sections(@PathVariable String communeCode,
                                                           @RequestParam(defaultValue = "false", name = "real_time") boolean realTime) {
        // An invalid INSEE code fails before the service is called or any import is triggered.
        if (!CadastralReferenceValidator.isCommuneCode(communeCode)) {
            throw new IllegalArgumentException("communeCode must be a valid French INSEE commune code");
        }
        List<CadastralSection> sections = service.findSectionsByCommune(communeCode, realTime);
        return withAutomaticImportHeaders(sections, communeCode, realTime);
    }

    /**
     * Adds X-Import-Job-Id and X-Import-Status: TRIGGERED only when real-time mode is on and the
     * service returns a job id; a null id leaves a plain 200 response.
     */
    private <T> ResponseEntity<List<T>> withAutomaticImportHeaders(List<T> body, String communeCode, boolean realTime) {
        ResponseEntity.BodyBuilder builder = ResponseEntity.ok();
        if (realTime) {
            Long jobId = service.triggerAutomaticCommuneImport(communeCode);
            if (jobId != null) {
                builder.header("X-Import-Job-Id", String.valueOf(jobId)).header("X-Import-Status", "TRIGGERED");
            }
        }
        return builder.body(body);
    }

    @GetMapping("/import-jobs/{jobId}")
    public ParcelImportJobRepository.ImportJob importJobStatus(@PathVariable long jobId) {
        return service.findImportJob(jobId);
    }

    private double requireCoordinate(Double value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " is required");
        }
        return value;
    }

    /**
     * Echoes the resolved centre and radius with the results so the client sees which coordinates
     * were used.
     */
    public record ReverseSearchResponse(double latitude, double longitude, double radiusMetres,
                                        List<ReverseSearchResponse.Result> results) {
        public record Result(Parcel parcel, double distanceMetres) {
        }
    }

    @GetMapping("/{parcelId}/permits")
    public ParcelPermitsResponse permits(@PathVariable long parcelId,
                                         @RequestParam(required = false) String status,
                                         HttpServletRequest request) {
        Parcel parcel = service.findById(parcelId);
        // The audit records the parcel's full permit count, taken before any status filter is
        // applied.
        auditLoggingService.recordPermitView(userId(request), CorrelationIdHolder.current(), request.getRemoteAddr(), parcelId, parcel.permits().size());
        // Without a status every permit is returned; with one, matching ignores case, so
        // status=approved keeps APPROVED permits, and permits with a null status are dropped.
        List<PermitLink> permits = status == null ? parcel.permits() : parcel.permits().stream()
                .filter(permit -> status.equalsIgnoreCase(permit.status()))
                .toList();
        return new ParcelPermitsResponse(parcelId, permits);
    }

    /**
     * Falls back to "anonymous" when the request carries no authenticated principal.
     */
    private String userId(HttpServletRequest request) {
        Principal principal = request.getUserPrincipal();
        return principal != null ? principal.getName() : "anonymous";
    }
}
