/*
 * Serves permit search, single-permit detail, provenance, timeline and by-parcel lookups as GET
 * endpoints. Each response passes through an admin check on the caller's authorities. Only holders
 * of exactly ROLE_PERMIT_ADMIN see permit records in full and timeline events with old values, new
 * values and projection changes. Everyone else gets redacted copies. Search and timeline validate
 * paging through PermitCollectionRequest before calling PermitDetailV2Service, and both attach the
 * current correlation id from CorrelationIdHolder to the response.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.config.CorrelationIdHolder;
import com.sellatix.cadastral.model.PermitRecord;
import com.sellatix.cadastral.model.PermitTimelineEvent;
import com.sellatix.cadastral.service.PermitDetailV2Service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2/permits")
public class PermitDetailV2Controller {

    /**
     * These are the allowed procedure_category values. Set.contains uses equals, so a value must
     * match one exactly, case included.
     */
    private static final Set<String> PROCEDURE_CATEGORIES = Set.of(
            "AUTORISATION_PREALABLE",
            "DEPOT_DOSSIER_DECLARATION_PREALABLE",
            "UNKNOWN");

    private final PermitDetailV2Service service;

    public PermitDetailV2Controller(PermitDetailV2Service service) {
        this.service = service;
    }

    /**
     * Both filters default to empty strings, so an absent parameter reaches the checks below as ""
     * rather than null.
     */
    @GetMapping
    public PermitSearchResponseV2 search(
            @RequestParam(required = false, defaultValue = "") String query,
            @RequestParam(required = false, defaultValue = "", name = "procedure_category") String procedureCategory,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "25", name = "page_size") int pageSize,
            Authentication authentication) {
        // String.length counts UTF-16 code units, so characters outside the Basic Multilingual
        // Plane count twice toward the 200 limit.
        if (query.length() > 200) {
            throw new IllegalArgumentException("Query must not exceed 200 characters");
        }
        // A blank category skips the membership check and reaches the service unchanged, including
        // any whitespace.
        if (!procedureCategory.isBlank() && !PROCEDURE_CATEGORIES.contains(procedureCategory)) {
            throw new IllegalArgumentException("Procedure category is invalid");
        }
        PermitCollectionRequest.pagination(page, pageSize);
        var result = service.search(query, procedureCategory, page, pageSize);
        // Pagination fields are flattened to the top level here, whereas the timeline response
        // nests the service's Pagination object.
        return new PermitSearchResponseV2(result.pagination().page(), result.pagination().pageSize(),
                result.pagination().totalCount(), result.pagination().totalPages(),
                result.results().stream().map(record -> visible(record, authentication)).toList(),
                CorrelationIdHolder.current());
    }

    @GetMapping("/{id}")
    public PermitRecord detail(@PathVariable long id, Authentication authentication) {
        return visible(service.findById(id), authentication);
    }

    @GetMapping("/{id}/provenance")
    public List<PermitRecord> provenance(@PathVariable long id, Authentication authentication) {
        return service.findProvenance(id).stream()
                .map(record -> visible(record, authentication))
                .toList();
    }

    @GetMapping("/{id}/timeline")
    public PermitTimelineResponse timeline(
            @PathVariable long id,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "25", name = "page_size") int pageSize,
            Authentication authentication
    ) {
        PermitCollectionRequest.positiveId(id);
        PermitCollectionRequest.pagination(page, pageSize);
        // The admin flag is computed once and used both for the service call and for filtering
        // each event, so both treat the caller the same way. The caller's name and the correlation
        // id are also passed to the service.
        boolean admin = authentication.getAuthorities().stream()
                .anyMatch(authority -> "ROLE_PERMIT_ADMIN".equals(authority.getAuthority()));
        var result = service.timeline(id, page, pageSize, admin, authentication.getName(),
                CorrelationIdHolder.current());
        return new PermitTimelineResponse(
                result.results().stream().map(event -> timelineEvent(event, admin)).toList(),
                result.pagination(), CorrelationIdHolder.current());
    }

    @GetMapping("/by-parcel/{parcelId}")
    public List<PermitRecord> byParcel(@PathVariable long parcelId, Authentication authentication) {
        return service.findByParcelId(parcelId).stream()
                .map(record -> visible(record, authentication))
                .toList();
    }

    // Non-admins receive the record with the two restricted fields blanked out.
    private PermitRecord visible(PermitRecord record, Authentication authentication) {
        // Admins get the very same record object. Others get a new PermitRecord where the two
        // nulls sit between decisionDate and workDescription, so any change to PermitRecord's
        // component order must be mirrored in this constructor call.
        boolean admin = authentication.getAuthorities().stream()
                .anyMatch(authority -> "ROLE_PERMIT_ADMIN".equals(authority.getAuthority()));
        if (admin) return record;
        return new PermitRecord(record.id(), record.sourceId(), record.runId(), record.parcelId(),
                record.permitReference(), record.sourceRecordReference(), record.procedureCategory(),
                record.procedureCategoryOriginal(), record.permitFamily(), record.issuingOrganization(),
                record.permitType(), record.status(), record.originalStatus(),
                record.parcelReferenceOriginal(), record.depositDate(), record.decisionDate(), null, null,
                record.workDescription(), record.siteAddress(), record.displayDate(), record.observedAt());
    }

    /**
     * LinkedHashMap keeps insertion order, so JSON keys come out in the order they are put here.
     * For non-admins the oldValues, newValues and projectionChanges keys are left out entirely
     * rather than written as null, while changedFields is still present.
     */
    private Map<String, Object> timelineEvent(PermitTimelineEvent event, boolean admin) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("id", event.id());
        result.put("effectiveDate", event.effectiveDate());
        result.put("observedAt", event.observedAt());
        result.put("status", event.status());
        result.put("eventKind", event.eventKind());
        result.put("dateKind", event.dateKind());
        result.put("sourceRecordReference", event.sourceRecordReference());
        result.put("pageNumber", event.pageNumber());
        result.put("recordLocation", event.recordLocation());
        result.put("provenance", event.provenance());
        result.put("changedFields", event.changedFields());
        if (admin) {
            result.put("oldValues", event.oldValues());
            result.put("newValues", event.newValues());
            result.put("projectionChanges", event.projectionChanges());
        }
        return result;
    }

    public record PermitSearchResponseV2(int page, int pageSize, int totalCount, int totalPages,
                                         List<PermitRecord> results, String correlationId) {}

    /**
     * Results are maps rather than a record, because the set of keys depends on the caller's role.
     */
    public record PermitTimelineResponse(List<Map<String, Object>> results,
                                         PermitDetailV2Service.Pagination pagination,
                                         String correlationId) {}
}
