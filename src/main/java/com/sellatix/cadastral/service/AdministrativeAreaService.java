/*
 * Looks up French administrative areas and cadastral sections over HTTP and turns the JSON into
 * GeographicArea and CommuneSummary objects. findChildrenPage first validates the level/parent
 * pair and serves from an in-memory cache while an entry is fresh. Otherwise it goes through
 * fetchChildren to either the administrative WFS service or the cadastre bundle endpoint, trims
 * the result to childLimit and caches it. A failed fetch falls back to a stale entry if one
 * exists. findArea, search and findCommunes query the geo API base URL through getJson, which
 * sends the correlation id, maps 404 to AreaNotFoundException and gunzips bodies when needed.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.CorrelationIdHolder;
import com.sellatix.cadastral.model.CommuneSummary;
import com.sellatix.cadastral.model.GeographicArea;
import com.sellatix.cadastral.model.GeographicLevel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Service
public class AdministrativeAreaService {

    private static final Logger LOG = LoggerFactory.getLogger(AdministrativeAreaService.class);
    /**
     * Fallback box that bounds() returns when a geometry yields no coordinates, and the fixed box
     * of the synthetic France root in findArea; it uses the same four-element order that bounds()
     * produces.
     */
    private static final List<Double> FRANCE_BOUNDS = List.of(41.2, -5.2, 51.1, 9.7);

    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;
    private final String apiBaseUrl;
    private final String administrativeWfsUrl;
    private final String cadastreBaseUrl;
    private final Duration timeout;
    private final int childLimit;
    private final Duration cacheFreshness;
    /**
     * Keyed by level plus parentId, e.g. "DEPARTMENT:84". An entry is replaced on each successful
     * fetch and never removed, so a stale entry stays available as a fallback after upstream
     * failures.
     */
    private final Map<String, CachedAreas> cache = new ConcurrentHashMap<>();

    /**
     * Fixes the WFS and cadastre URLs and uses a child limit of 500 and 24 hours of cache
     * freshness.
     */
    public AdministrativeAreaService(ObjectMapper objectMapper,
                                     @Value("${cadastral.french.geo-api-url:https://geo.api.gouv.fr}") String apiBaseUrl,
                                     @Value("${cadastral.french.request-timeout-ms:2000}") long timeoutMs) {
        this(objectMapper, apiBaseUrl, "https://data.geopf.fr/wfs/ows",
            "https://cadastre.data.gouv.fr", timeoutMs, 500, 24);
    }

    /**
     * Trailing slashes are stripped so base URLs can be joined with paths starting with "/" or
     * "?". The timeout is at least 100 ms and serves as both the connect and the per-request
     * timeout. childLimit is clamped to 1..500, so 0 becomes 1 and 900 becomes 500. Freshness is
     * at least one hour.
     */
    @Autowired
    public AdministrativeAreaService(ObjectMapper objectMapper,
                                     @Value("${cadastral.french.geo-api-url:https://geo.api.gouv.fr}") String apiBaseUrl,
                                     @Value("${cadastral.french.administrative-wfs-url:https://data.geopf.fr/wfs/ows}") String administrativeWfsUrl,
                                     @Value("${cadastral.french.cadastre-api-url:https://cadastre.data.gouv.fr}") String cadastreBaseUrl,
                                     @Value("${cadastral.french.request-timeout-ms:2000}") long timeoutMs,
                                     @Value("${cadastral.french.area-child-limit:500}") int childLimit,
                                     @Value("${cadastral.french.area-cache-freshness-hours:24}") long cacheFreshnessHours) {
        this.objectMapper = objectMapper;
        this.apiBaseUrl = apiBaseUrl.replaceAll("/+$", "");
        this.administrativeWfsUrl = administrativeWfsUrl.replaceAll("/+$", "");
        this.cadastreBaseUrl = cadastreBaseUrl.replaceAll("/+$", "");
        this.timeout = Duration.ofMillis(Math.max(100, timeoutMs));
        this.childLimit = Math.max(1, Math.min(500, childLimit));
        this.cacheFreshness = Duration.ofHours(Math.max(1, cacheFreshnessHours));
        this.httpClient = HttpClient.newBuilder().connectTimeout(timeout).build();
    }

    /**
     * Returns only the areas, dropping the truncation flag and total count.
     */
    public List<GeographicArea> findChildren(GeographicLevel level, String parentId, int requestedLimit) {
        return findChildrenPage(level, parentId, requestedLimit).areas();
    }

    /**
     * A non-positive requestedLimit means the configured childLimit. REGION is the only level that
     * accepts a missing parentId, and a given parentId must be FRANCE in any case; every other
     * level needs one. The cache holds up to childLimit areas and each call cuts its own view, so
     * different limits share one upstream fetch.
     */
    public ChildrenPage findChildrenPage(GeographicLevel level, String parentId, int requestedLimit) {
        if (level == null) {
            throw new IllegalArgumentException("level is required");
        }
        int limit = requestedLimit <= 0 ? childLimit : requestedLimit;
        if (limit > childLimit || limit > 500) {
            throw new IllegalArgumentException("limit must be between 1 and " + childLimit);
        }
        if (level == GeographicLevel.FRANCE) {
            throw new IllegalArgumentException("FRANCE is the root area and cannot be requested as a child level");
        }
        if (level == GeographicLevel.REGION && parentId != null && !parentId.isBlank()
            && !"FRANCE".equalsIgnoreCase(parentId)) {
            throw new IllegalArgumentException("REGION parentId must identify the France root");
        }
        if (level != GeographicLevel.REGION && (parentId == null || parentId.isBlank())) {
            throw new IllegalArgumentException("parentId is required for " + level);
        }
        // A null parentId and an empty one share the key "REGION:", while case variants such as
        // "france" and "FRANCE" get separate entries.
        String key = level + ":" + (parentId == null ? "" : parentId);
        String userId = currentUserId();
        CachedAreas cached = cache.get(key);
        // An entry is fresh while created plus cacheFreshness is still after now; with 24 hours,
        // an entry made at 10:00 is served until 10:00 the next day.
        if (cached != null && cached.created.plus(cacheFreshness).isAfter(Instant.now())) {
            LOG.info("geographic_area_lookup level={} parentId={} correlationId={} userId={} count={} truncated={} source=cache",
                level, parentId, CorrelationIdHolder.current(), userId, cached.areas.size(), cached.truncated);
            return new ChildrenPage(cached.areas.stream().limit(limit).toList(), cached.truncated,
                cached.totalAvailable);
        }
        try {
            List<GeographicArea> fetched = fetchChildren(level, parentId);
            int totalAvailable = fetched.size();
            // truncated means upstream returned more than childLimit areas, and totalAvailable
            // keeps the upstream count. For example, 700 communes with a limit of 500 cache the
            // first 500 with truncated=true and totalAvailable=700.
            boolean truncated = totalAvailable > childLimit;
            List<GeographicArea> areas = truncated ? fetched.subList(0, childLimit) : fetched;
            // List.copyOf stores an unmodifiable copy in the cache rather than the subList view
            // over the fetched list.
            cache.put(key, new CachedAreas(Instant.now(), List.copyOf(areas), truncated, totalAvailable));
            LOG.info("geographic_area_lookup level={} parentId={} correlationId={} userId={} count={} truncated={} source=authoritative",
                level, parentId, CorrelationIdHolder.current(), userId, areas.size(), truncated);
            return new ChildrenPage(areas.stream().limit(limit).toList(), truncated, totalAvailable);
        } catch (RuntimeException ex) {
            if (cached != null) {
                LOG.warn("geographic_area_lookup_fallback level={} parentId={} correlationId={} userId={} source=cache_after_failure",
                    level, parentId, CorrelationIdHolder.current(), userId);
                return new ChildrenPage(cached.areas.stream().limit(limit).toList(), cached.truncated,
                    cached.totalAvailable);
            }
            throw ex;
        }
    }

    /**
     * "FRANCE", in any case, yields a synthetic root area without a remote call.
     */
    public GeographicArea findArea(String areaId) {
        if (areaId == null || areaId.isBlank()) {
            throw new IllegalArgumentException("areaId is required");
        }
        if ("FRANCE".equalsIgnoreCase(areaId)) {
            return new GeographicArea("FRANCE", GeographicLevel.FRANCE, "France", null, "FR", FRANCE_BOUNDS, 13, null);
        }
        // Levels are tried in this order and the first non-null node wins. Any failure at a level,
        // including a 404 mapped to AreaNotFoundException, moves on to the next level.
        for (GeographicLevel level : List.of(GeographicLevel.REGION, GeographicLevel.DEPARTMENT, GeographicLevel.COMMUNE)) {
            try {
                JsonNode node = getJson("/" + collectionName(level) + "/" + encode(areaId)
                    + "?fields=code,nom,geometry&format=json");
                if (!node.isMissingNode() && !node.isNull()) {
                    return toArea(node, level, null);
                }
            } catch (RuntimeException ignored) {
                // Try the next administrative level.
            }
        }
        throw new AreaNotFoundException(areaId);
    }

    public List<GeographicArea> search(String query) {
        if (query == null || query.isBlank()) {
            throw new IllegalArgumentException("query is required");
        }
        String term = query.trim();
        // A five-digit commune code, a dash and a 1–3 character section code, e.g. "75056-AB", is
        // a section lookup. All sections of commune 75056 are fetched, and only those whose code
        // equals AB, ignoring case, are kept.
        if (term.matches("\\d{5}-[A-Za-z0-9]{1,3}")) {
            String[] parts = term.split("-", 2);
            return fetchJson("/communes/" + encode(parts[0])
                + "/sections?fields=code,nom,geometry&format=json").stream()
                .filter(node -> parts[1].equalsIgnoreCase(node.path("code").asText()))
                .map(node -> toArea(node, GeographicLevel.SECTION, parts[0]))
                .toList();
        }
        // Otherwise each full region, department and commune collection is downloaded and filtered
        // by case-insensitive substring on name or code. Results keep the level order, regions
        // first, and are cut to childLimit.
        List<GeographicArea> matches = new ArrayList<>();
        for (GeographicLevel level : List.of(GeographicLevel.REGION, GeographicLevel.DEPARTMENT, GeographicLevel.COMMUNE)) {
            fetchJson("/" + collectionName(level) + "?fields=code,nom,geometry&format=json").stream()
                .filter(node -> contains(node.path("nom").asText(), term) || contains(node.path("code").asText(), term))
                .map(node -> toArea(node, level, null))
                .forEach(matches::add);
        }
        return matches.stream().limit(childLimit).toList();
    }

    /**
     * Locale.ROOT keeps case folding the same whatever the default locale is.
     */
    private boolean contains(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    public List<CommuneSummary> findCommunes(String departmentCode) {
        // The code is validated here because it is put into the path without URL encoding.
        if (!CadastralReferenceValidator.isDepartmentCode(departmentCode)) {
            throw new IllegalArgumentException("departmentCode must be a valid French department code");
        }
        return fetchJson("/departements/" + departmentCode + "/communes?fields=code,nom&format=json")
            .stream()
            .map(n -> new CommuneSummary(n.path("code").asText(), n.path("nom").asText()))
            .toList();
    }

    /**
     * Administrative levels use WFS polygons and SECTION uses the cadastre bundle; FRANCE and any
     * other level are rejected.
     */
    private List<GeographicArea> fetchChildren(GeographicLevel level, String parentId) {
        if (level == GeographicLevel.REGION
            || level == GeographicLevel.DEPARTMENT
            || level == GeographicLevel.COMMUNE) {
            return fetchAdministrativePolygons(level, parentId);
        }
        if (level == GeographicLevel.SECTION) {
            return fetchCadastralSections(parentId);
        }
        throw new IllegalArgumentException("Unsupported administrative child level: " + level);
    }

    /**
     * Section ids join commune and section code, e.g. commune 75056 with section AB gives
     * "75056-AB", the form search() accepts. Features with a blank code or no geometry are skipped
     * rather than failing the whole list.
     */
    private List<GeographicArea> fetchCadastralSections(String communeCode) {
        String path = "/bundler/cadastre-etalab/communes/" + encode(communeCode) + "/geojson/sections";
        JsonNode root = getJson(cadastreBaseUrl, path);
        JsonNode features = root.path("features");
        if (!features.isArray()) {
            throw new IllegalStateException("Cadastre API returned invalid section GeoJSON");
        }
        List<GeographicArea> sections = new ArrayList<>();
        features.forEach(feature -> {
            JsonNode properties = feature.path("properties");
            JsonNode geometry = feature.path("geometry");
            String code = properties.path("code").asText();
            if (!code.isBlank() && !geometry.isMissingNode() && !geometry.isNull()) {
                sections.add(new GeographicArea(communeCode + "-" + code, GeographicLevel.SECTION,
                    "Section " + code, communeCode, code, bounds(geometry.path("coordinates")), 0, geometry));
            }
        });
        return sections;
    }

    /**
     * parentId is a region code for DEPARTMENT and a department code for COMMUNE. It passes
     * cqlLiteral and then URL encoding before it becomes the CQL_FILTER value. REGION requests
     * carry no filter and list all regions.
     */
    private List<GeographicArea> fetchAdministrativePolygons(GeographicLevel level, String parentId) {
        String layer = switch (level) {
            case REGION -> "region";
            case DEPARTMENT -> "departement";
            case COMMUNE -> "commune";
            default -> throw new IllegalArgumentException("IGN polygons are unavailable for " + level);
        };
        String wfsParams = switch (level) {
            case REGION -> "?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature&TYPENAMES=ADMINEXPRESS-COG-CARTO-PE.LATEST:"
                + layer + "&OUTPUTFORMAT=application/json&SRSNAME=EPSG:4326";
            case DEPARTMENT -> "?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature&TYPENAMES=ADMINEXPRESS-COG-CARTO-PE.LATEST:"
                + layer + "&OUTPUTFORMAT=application/json&SRSNAME=EPSG:4326&CQL_FILTER="
                + encode("code_insee_de_la_region='" + cqlLiteral(parentId) + "'");
            case COMMUNE -> "?SERVICE=WFS&VERSION=2.0.0&REQUEST=GetFeature&TYPENAMES=ADMINEXPRESS-COG-CARTO-PE.LATEST:"
                + layer + "&OUTPUTFORMAT=application/json&SRSNAME=EPSG:4326&CQL_FILTER="
                + encode("code_insee_du_departement='" + cqlLiteral(parentId) + "'");
            default -> throw new IllegalArgumentException("IGN polygons are unavailable for " + level);
        };
        JsonNode root = getJson(administrativeWfsUrl, wfsParams);
        JsonNode features = root.path("features");
        if (!features.isArray()) {
            throw new IllegalStateException("IGN administrative API returned invalid GeoJSON");
        }
        List<GeographicArea> areas = new ArrayList<>();
        // Every feature is converted, with no filtering of incomplete ones.
        features.forEach(feature -> areas.add(toIgnArea(feature, level, parentId)));
        return areas;
    }

    private List<JsonNode> fetchJson(String path) {
        JsonNode root = getJson(path);
        if (!root.isArray()) {
            throw new IllegalStateException("French geographic API returned a non-array response");
        }
        List<JsonNode> result = new ArrayList<>();
        root.forEach(result::add);
        return result;
    }

    private JsonNode getJson(String path) {
        return getJson(apiBaseUrl, path);
    }

    /**
     * The request timeout covers the whole exchange, on top of the client's connect timeout. A 404
     * becomes AreaNotFoundException carrying the path; other non-2xx codes become
     * IllegalStateException.
     */
    private JsonNode getJson(String baseUrl, String path) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("X-Correlation-Id", CorrelationIdHolder.current())
                .GET()
                .build();
            HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() == 404) {
                throw new AreaNotFoundException(path);
            }
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("French geographic API returned HTTP " + response.statusCode());
            }
            return objectMapper.readTree(decompressIfNeeded(response.body()));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while loading geographic areas", ex);
        } catch (IOException | JacksonException ex) {
            throw new IllegalStateException("Unable to load areas from the French geographic API", ex);
        }
    }

    /**
     * Checks the gzip magic bytes 0x1f 0x8b instead of a header, because java.net.http.HttpClient
     * does not decompress bodies itself. Bodies shorter than two bytes or without the signature
     * pass through unchanged.
     */
    private byte[] decompressIfNeeded(byte[] body) throws IOException {
        if (body.length >= 2 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b) {
            try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return gzip.readAllBytes();
            }
        }
        return body;
    }

    /**
     * The name falls back to the code when "nom" is absent. A missing or null geometry is stored
     * as null, and its bounds then fall back to FRANCE_BOUNDS.
     */
    private GeographicArea toArea(JsonNode node, GeographicLevel level, String parentId) {
        String code = node.path("code").asText();
        JsonNode geometry = node.path("geometry");
        List<Double> bounds = bounds(geometry.path("coordinates"));
        return new GeographicArea(code, level, node.path("nom").asText(code), parentId, code,
            bounds, 0, (geometry.isMissingNode() || geometry.isNull()) ? null : geometry);
    }

    /**
     * Unlike toArea, the geometry node is passed on as is, even when absent.
     */
    private GeographicArea toIgnArea(JsonNode feature, GeographicLevel level, String parentId) {
        JsonNode properties = feature.path("properties");
        JsonNode geometry = feature.path("geometry");
        String code = properties.path("code_insee").asText();
        return new GeographicArea(
            code,
            level,
            properties.path("nom_officiel").asText(code),
            parentId,
            code,
            bounds(geometry.path("coordinates")),
            0,
            geometry
        );
    }

    /**
     * Minimums start at positive infinity and maximums at negative infinity, so the first pair
     * sets them. If no pair is found, b[0] stays infinite and the fallback box is returned. The
     * output order is second-value min, first-value min, second max, first max; pairs [2, 48] and
     * [3, 49] give [48, 2, 49, 3].
     */
    private List<Double> bounds(JsonNode coordinates) {
        double[] b = {
            Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY
        };
        collectBounds(coordinates, b);
        if (!Double.isFinite(b[0])) {
            return FRANCE_BOUNDS;
        }
        return List.of(b[1], b[0], b[3], b[2]);
    }

    /**
     * Walks nested arrays of any depth, so point, ring and multi-polygon nesting are handled
     * alike. An array whose first two items are numbers counts as a position; anything else is
     * descended into. Extra values in a position are ignored.
     */
    private void collectBounds(JsonNode node, double[] b) {
        if (node == null || !node.isArray()) {
            return;
        }
        if (node.size() >= 2 && node.get(0).isNumber() && node.get(1).isNumber()) {
            b[0] = Math.min(b[0], node.get(0).doubleValue());
            b[1] = Math.min(b[1], node.get(1).doubleValue());
            b[2] = Math.max(b[2], node.get(0).doubleValue());
            b[3] = Math.max(b[3], node.get(1).doubleValue());
            return;
        }
        node.forEach(child -> collectBounds(child, b));
    }

    private String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Used only in log lines; gives "anonymous" when there is no authenticated principal with a
     * name.
     */
    private String currentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication != null && authentication.isAuthenticated() && authentication.getName() != null) {
            return authentication.getName();
        }
        return "anonymous";
    }

    /**
     * Accepts only 1 to 5 ASCII letters or digits, e.g. "84" or "2A", and throws for anything
     * else, including null.
     */
    private String cqlLiteral(String value) {
        if (value == null || !value.matches("[0-9A-Za-z]{1,5}")) {
            throw new IllegalArgumentException("Invalid administrative parent identifier");
        }
        return value.replace("'", "''");
    }

    /**
     * REGION gives "regions" and COMMUNE gives "communes"; DEPARTMENT needs its own spelling.
     */
    private String collectionName(GeographicLevel level) {
        return level == GeographicLevel.DEPARTMENT ? "departements" : level.name().toLowerCase() + "s";
    }

    /**
     * Thrown by findArea after every level fails and by getJson on a 404; the message carries the
     * id or the request path.
     */
    public static class AreaNotFoundException extends RuntimeException {
        public AreaNotFoundException(String id) {
            super("Geographic area not found: " + id);
        }
    }

    /**
     * Cache entry; created drives freshness, and areas holds at most childLimit items.
     */
    private record CachedAreas(Instant created, List<GeographicArea> areas, boolean truncated, int totalAvailable) {}

    /**
     * areas is cut to the caller's limit, while totalAvailable counts upstream items before any
     * truncation.
     */
    public record ChildrenPage(List<GeographicArea> areas, boolean truncated, int totalAvailable) {}
}
