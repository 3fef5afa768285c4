/*
 * Reads a public document catalogue through an injected Transport. It validates each JSON listing
 * page and document record into immutable Publication records, and it downloads single PDF files.
 * scan runs repeated full listing passes through readPass, which walks pages in order, checks that
 * the pagination is coherent and collects anomalies. scan returns as soon as two consecutive
 * complete passes produce the same manifest digest. fetchMetadata and fetchMainDocumentBytes
 * validate and percent-encode the caller's id before building a request URI. Every schema, HTTP,
 * identifier or deadline problem is raised as a LegalViewFailure carrying a code.
 */
package com.sellatix.cadastral.ingestion.legalview;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** Stateless reader for La Clusaz's public LegalView documents. */
public final class LegalViewDocumentClient {

    /**
     * Performs one GET for a URI and representation. Every call in this class passes the caller's
     * deadline through unchanged, and requireSuccess treats a null or non-200 response as an HTTP
     * failure.
     */
    @FunctionalInterface
    public interface Transport {
        LegalViewHttpTransport.Response get(
                URI uri,
                LegalViewHttpTransport.Representation representation,
                Instant deadline);
    }

    /**
     * Organisation segment used in both the listing path and the single-document metadata path.
     */
    public static final String ORGANIZATION = "la-clusaz";
    /**
     * Theme identifier placed in every listing URL. Each listing response must echo it as the
     * theme object's _id, or the page is rejected as a schema change.
     */
    public static final String THEME = "633590eacf48311e28be12e8";
    /**
     * Sent as the listing limit. readPass also requires every response's limit to equal it and
     * uses it to derive the expected page count and the number of records on each page.
     */
    public static final int PAGE_SIZE = 100;
    /**
     * Upper bound on pages per pass. A listing whose declared totalPages exceeds it fails with
     * LISTING_LIMIT rather than being silently truncated.
     */
    public static final int MAX_PAGES = 100;
    /**
     * Upper bound on passes in scan. With three passes, a stable result needs two consecutive
     * complete passes somewhere within them.
     */
    public static final int MAX_PASSES = 3;

    private static final String BASE_PATH = "/api/public/legalview";
    /**
     * Shared static mapper used only for per-publication fingerprints, so fingerprints do not vary
     * with the mapper injected into an instance.
     */
    private static final ObjectMapper FINGERPRINT_MAPPER = new ObjectMapper();

    private final Transport transport;
    private final ObjectMapper mapper;

    /**
     * Either field is null when the source omits it or sends JSON null; parsePublication stores
     * only positive values.
     */
    public record DocumentMetadata(Integer pageCount, Long fileSize) {
    }

    /**
     * Immutable view of one catalogue record. parsePublication guarantees only a valid non-blank
     * id; every other field may be null.
     */
    public record Publication(
            String id,
            LocalDate publishDate,
            String documentType,
            DocumentMetadata metadata,
            String processingStatus,
            String title,
            String originalFileName,
            LocalDate expirationDate,
            Instant providerUpdatedAt,
            Boolean isArchived,
            Boolean enableWeb,
            Integer lastVersionNumber,
            Instant publishedAt,
            Instant expiresAt) {

        /** Creates a publication with only the core fields; the remaining fields are null. */
        public Publication(
                String id,
                LocalDate publishDate,
                String documentType,
                DocumentMetadata metadata,
                String processingStatus) {
            this(id, publishDate, documentType, metadata, processingStatus,
                    null, null, null, null, null, null, null, null, null);
        }

        /**
         * The comparison ignores case, so "PDF" also counts; a null documentType gives false.
         */
        public boolean isPdf() {
            return "pdf".equalsIgnoreCase(documentType);
        }

        /** Includes only the metadata hints needed to detect same-identifier changes. */
        public String metadataFingerprint() {
            // Insertion order fixes the JSON key order, so equal field values always serialize to
            // identical bytes and therefore to an identical hash. Null fields are still written as
            // keys.
            Map<String, Object> hints = new LinkedHashMap<>();
            hints.put("id", id);
            // Time values are turned into ISO strings first, so the bytes do not depend on how a
            // mapper would render java.time types.
            hints.put("publishDate", publishDate == null ? null : publishDate.toString());
            hints.put("publishedAt", publishedAt == null ? null : publishedAt.toString());
            hints.put("documentType", documentType);
            hints.put("processingStatus", processingStatus);
            hints.put("title", title);
            hints.put("originalFileName", originalFileName);
            hints.put("expirationDate", expirationDate == null ? null : expirationDate.toString());
            hints.put("expiresAt", expiresAt == null ? null : expiresAt.toString());
            hints.put("updatedAt", providerUpdatedAt == null ? null : providerUpdatedAt.toString());
            hints.put("isArchived", isArchived);
            hints.put("enableWeb", enableWeb);
            hints.put("lastVersionNumber", lastVersionNumber);
            // The metadata record is serialized as a nested object with pageCount and fileSize, or
            // as null.
            hints.put("metadata", metadata);
            // Gives a 64-character lowercase hex SHA-256 of the serialized hints. manifest
            // combines it with the id, so any hinted change under the same id alters the scan
            // manifest.
            return digest(FINGERPRINT_MAPPER.writeValueAsBytes(hints));
        }

        /**
         * Alias that returns processingStatus unchanged.
         */
        public String status() {
            return processingStatus;
        }
    }

    /**
     * readPass adds the first three values per page as it detects them, and each of them also
     * marks that pass incomplete. Only scan adds MANIFEST_CHANGED, when two complete passes in a
     * row differ. An EnumSet collects them, so each value appears at most once in a result.
     */
    public enum ScanAnomaly {
        DUPLICATE_ID, PAGINATION_CHANGED, DOCUMENT_COUNT_MISMATCH, MANIFEST_CHANGED
    }

    /**
     * On a stable scan, complete is true and manifestHash holds the agreed digest. Otherwise
     * complete is false and manifestHash is null. The observed counts always describe the final
     * pass read.
     */
    public record ScanResult(
            List<Publication> publications,
            boolean complete,
            String manifestHash,
            int passes,
            List<ScanAnomaly> anomalies,
            Integer observedTotal,
            Integer observedUnique,
            Integer pageCount) {

        /**
         * Leaves observedTotal, observedUnique and pageCount null.
         */
        public ScanResult(
                List<Publication> publications,
                boolean complete,
                String manifestHash,
                int passes,
                List<ScanAnomaly> anomalies) {
            this(publications, complete, manifestHash, passes, anomalies,
                    null, null, null);
        }

        /**
         * List.copyOf stores unmodifiable snapshots. It throws NullPointerException for a null
         * list or a null element, so neither list can be null afterwards.
         */
        public ScanResult {
            publications = List.copyOf(publications);
            anomalies = List.copyOf(anomalies);
        }
    }

    public LegalViewDocumentClient(Transport transport) {
        this(transport, new ObjectMapper());
    }

    /**
     * Both collaborators are mandatory. The mapper parses every response body and serializes
     * manifests, while fingerprints use the static mapper.
     */
    public LegalViewDocumentClient(Transport transport, ObjectMapper mapper) {
        if (transport == null || mapper == null) {
            throw new IllegalArgumentException("Transport and JSON mapper are required");
        }
        this.transport = transport;
        this.mapper = mapper;
    }

    /**
     * Repeats the public catalogue until consecutive complete passes have equal
     * duplicate-free metadata manifests, or until the pass cap is reached.
     */
    public ScanResult scan(Instant deadline) {
        // Checked before any request, so a null deadline fails without network traffic.
        requireDeadline(deadline);
        // previous holds the publications of the latest complete pass in the current unbroken
        // chain; null means there is no baseline yet.
        List<Publication> previous = null;
        List<Publication> lastObserved = List.of();
        ListingPass finalPass = null;
        EnumSet<ScanAnomaly> anomalies = EnumSet.noneOf(ScanAnomaly.class);

        for (int passNumber = 1; passNumber <= MAX_PASSES; passNumber++) {
            ListingPass pass = readPass(deadline);
            finalPass = pass;
            lastObserved = pass.publications();
            anomalies.addAll(pass.anomalies());
            // An incomplete pass breaks the chain. The next complete pass can then only become a
            // new baseline, never the confirming pass.
            if (!pass.complete()) {
                previous = null;
                continue;
            }
            // Example: pass 1 is complete, pass 2 is complete but differs (MANIFEST_CHANGED), and
            // pass 3 matches pass 2. The result is returned with passes = 3 and pass 3's data.
            if (previous != null && manifest(previous).equals(manifest(pass.publications()))) {
                return new ScanResult(pass.publications(), true,
                        manifest(pass.publications()), passNumber, List.copyOf(anomalies),
                        pass.observedTotal(), pass.observedUnique(), pass.pageCount());
            }
            // A complete pass that differs from the previous complete one is recorded as an
            // anomaly and then becomes the new baseline.
            if (previous != null) {
                anomalies.add(ScanAnomaly.MANIFEST_CHANGED);
            }
            previous = pass.publications();
        }

        // Reached only when no two consecutive complete passes matched. finalPass is non-null
        // because the loop runs at least once. The last pass's publications are returned even when
        // that pass was incomplete.
        return new ScanResult(lastObserved, false, null, MAX_PASSES,
                List.copyOf(anomalies), finalPass.observedTotal(), finalPass.observedUnique(),
                finalPass.pageCount());
    }

    /** Fetches the main document file and checks that it is a PDF. */
    public byte[] fetchMainDocumentBytes(String id, Instant deadline) {
        requireDeadline(deadline);
        // encodedId validates the id first, so an invalid id fails with INVALID_DOCUMENT_ID before
        // any request is made.
        URI uri = trustedDocumentUri("/doc/" + encodedId(id) + "/file");
        LegalViewHttpTransport.Response response =
                transport.get(uri, LegalViewHttpTransport.Representation.PDF, deadline);
        requireSuccess(response, "PDF");
        // Only the part before any ';' parameter is compared, ignoring case, so "application/pdf;
        // charset=binary" passes. A missing header fails.
        if (!"application/pdf".equalsIgnoreCase(mediaType(response.header("Content-Type")))) {
            throw failure(LegalViewFailure.Code.NON_PDF,
                    "Publisher did not return a PDF media type");
        }
        byte[] bytes = response.body();
        // Besides the media type, the body must start with the five bytes "%PDF-". Shorter bodies
        // are rejected before indexing.
        if (bytes.length < 5 || bytes[0] != '%' || bytes[1] != 'P' || bytes[2] != 'D'
                || bytes[3] != 'F' || bytes[4] != '-') {
            throw failure(LegalViewFailure.Code.NON_PDF,
                    "Publisher response does not have a PDF signature");
        }
        return bytes;
    }

    public Publication fetchMetadata(String id, Instant deadline) {
        requireDeadline(deadline);
        // Uses the organisation-scoped metadata path, unlike the listing and file paths.
        URI uri = trustedDocumentUri("/" + ORGANIZATION + "/document/" + encodedId(id));
        LegalViewHttpTransport.Response response =
                transport.get(uri, LegalViewHttpTransport.Representation.JSON, deadline);
        requireSuccess(response, "metadata");
        JsonNode root = readJson(response.body());
        // Accepts both a wrapped {"document": {...}} response and a bare document object.
        JsonNode document = root.has("document") ? root.get("document") : root;
        Publication publication = parsePublication(document);
        // The returned record must describe the requested id exactly, so a response for another
        // document is reported as a schema change.
        if (!publication.id().equals(id)) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher metadata identifier does not match the requested document");
        }
        return publication;
    }

    private ListingPass readPass(Instant deadline) {
        // Keyed by id, so putIfAbsent detects duplicates and values() comes out sorted by id.
        TreeMap<String, Publication> publications = new TreeMap<>();
        // The -1 sentinels mean no page has been accepted yet; the first page fills both values.
        int expectedPages = -1;
        int expectedTotal = -1;
        boolean incomplete = false;
        // Cleared only when later pages report a different total or page count. It decides whether
        // observedTotal is reported.
        boolean totalsConsistent = true;
        int fetchedPages = 0;
        EnumSet<ScanAnomaly> anomalies = EnumSet.noneOf(ScanAnomaly.class);

        for (int pageNumber = 1; pageNumber <= MAX_PAGES; pageNumber++) {
            URI uri = trustedDocumentUri("/org/" + ORGANIZATION
                    + "/theme/" + THEME + "?page=" + pageNumber + "&limit=" + PAGE_SIZE);
            LegalViewHttpTransport.Response response =
                    transport.get(uri, LegalViewHttpTransport.Representation.JSON, deadline);
            requireSuccess(response, "listing");
            // Counts only pages that came back with HTTP 200; the count is returned as the pass's
            // pageCount.
            fetchedPages++;
            JsonNode root = readJson(response.body());
            JsonNode theme = requiredObject(root, "theme");
            JsonNode themeId = theme.get("_id");
            if (themeId == null || !themeId.isTextual() || !THEME.equals(themeId.textValue())) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher listing response does not identify the requested theme");
            }
            JsonNode pagination = requiredObject(root, "pagination");
            JsonNode documents = requiredArray(root, "documents");

            int currentPage = requiredInt(pagination, "page");
            int limit = requiredInt(pagination, "limit");
            int total = requiredInt(pagination, "total");
            int totalPages = requiredInt(pagination, "totalPages");
            boolean hasMore = requiredBoolean(pagination, "hasMore");
            // The echoed page and limit must match the request, and totals must not be negative.
            if (currentPage != pageNumber || limit != PAGE_SIZE || total < 0 || totalPages < 0) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher pagination values are invalid");
            }
            if (totalPages > MAX_PAGES) {
                throw failure(LegalViewFailure.Code.LISTING_LIMIT,
                        "Publisher listing exceeds 100 pages");
            }
            // Example: a total of 250 with PAGE_SIZE 100 gives ceil(2.5) = 3 pages. With a total
            // of 0 the declared value is taken as is, because either 0 or 1 is allowed for an
            // empty listing.
            int calculatedPages = total == 0 ? totalPages : (int) Math.ceil(total / (double) PAGE_SIZE);
            // An empty catalogue is accepted only as a single first page with total 0, at most one
            // declared page, hasMore false and no documents.
            boolean validEmpty = total == 0 && (totalPages == 0 || totalPages == 1)
                    && pageNumber == 1 && !hasMore && documents.isEmpty();
            // Outside that empty case, total must be positive, totalPages must equal the computed
            // count and hasMore must be true exactly on pages before the last. Example: with 3
            // pages, page 2 needs hasMore true and page 3 needs it false.
            if (!validEmpty && (total == 0 || totalPages != calculatedPages
                    || pageNumber > totalPages || hasMore != pageNumber < totalPages)) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher pagination is incoherent");
            }
            // Later pages are compared against the first page's totals, so a catalogue that grows
            // or shrinks during the walk marks the pass incomplete.
            if (expectedPages < 0) {
                expectedPages = totalPages;
                expectedTotal = total;
            } else if (expectedPages != totalPages || expectedTotal != total) {
                incomplete = true;
                totalsConsistent = false;
                anomalies.add(ScanAnomaly.PAGINATION_CHANGED);
            }

            // Example: for a total of 250, pages 1 and 2 expect 100 records and page 3 expects 250
            // - 200 = 50.
            int expectedCount = total == 0 ? 0 : Math.min(PAGE_SIZE, total - ((pageNumber - 1) * PAGE_SIZE));
            if (documents.size() != expectedCount) {
                incomplete = true;
                anomalies.add(ScanAnomaly.DOCUMENT_COUNT_MISMATCH);
            }
            // A page larger than the limit is a hard failure, not just an incomplete pass.
            if (documents.size() > PAGE_SIZE) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher page contains more records than its declared limit");
            }
            for (JsonNode document : documents) {
                Publication publication = parsePublication(document);
                // The first record seen for an id is kept. A repeat flags the pass but leaves the
                // stored record unchanged.
                if (publications.putIfAbsent(publication.id(), publication) != null) {
                    incomplete = true;
                    anomalies.add(ScanAnomaly.DUPLICATE_ID);
                }
            }
            // The walk stops at the first problem or at the last declared page. totalPages is
            // capped at MAX_PAGES, so hasMore is false by the final allowed page.
            if (incomplete || !hasMore) {
                break;
            }
        }

        // Complete requires no flagged problem, at least one accepted page and exactly as many
        // unique ids as the first page's declared total.
        boolean complete = !incomplete && expectedPages >= 0
                && publications.size() == expectedTotal
                && (expectedTotal == 0 || expectedPages > 0);
        // observedTotal is null once totals changed between pages. observedUnique is the number of
        // distinct ids collected.
        return new ListingPass(List.copyOf(publications.values()), complete,
                List.copyOf(anomalies), totalsConsistent && expectedTotal >= 0
                        ? expectedTotal : null, publications.size(), fetchedPages);
    }

    private Publication parsePublication(JsonNode node) {
        if (node == null || !node.isObject()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher document is not an object");
        }
        JsonNode idNode = node.get("_id");
        if (idNode == null || !idNode.isTextual() || idNode.textValue().isBlank()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher document has no nonblank _id");
        }
        String id = idNode.textValue();
        // An id from the source that would fail request validation is reported as a schema change
        // rather than an invalid caller id.
        validateId(id, LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED);
        LocalDate publishDate = optionalDate(node, "publishDate");
        String documentType = optionalText(node, "documentType");
        String processingStatus = optionalText(node, "processingStatus");
        DocumentMetadata metadata = null;
        JsonNode metadataNode = node.get("metadata");
        // A missing or null metadata field leaves metadata null. Any other non-object value is
        // rejected.
        if (metadataNode != null && !metadataNode.isNull()) {
            if (!metadataNode.isObject()) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher metadata is not an object");
            }
            Integer pageCount = optionalPositiveInt(metadataNode, "pageCount");
            Long fileSize = optionalPositiveLong(metadataNode, "fileSize");
            metadata = new DocumentMetadata(pageCount, fileSize);
        }
        // publishDate and expirationDate are each read twice: as a LocalDate and through
        // optionalDateInstant. An invalid text has already failed in optionalDate by the time the
        // instant variants run.
        return new Publication(id, publishDate, documentType, metadata, processingStatus,
                optionalText(node, "title"), optionalText(node, "originalFileName"),
                optionalDate(node, "expirationDate"),
                optionalInstant(node, "updatedAt"),
                optionalBoolean(node, "isArchived"),
                optionalBoolean(node, "enableWeb"),
                optionalInt(node, "lastVersionNumber", 0),
                optionalDateInstant(node, "publishDate"),
                optionalDateInstant(node, "expirationDate"));
    }

    private static Boolean optionalBoolean(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // Only JSON true or false is accepted; strings such as "true" are rejected.
        if (!value.isBoolean()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is invalid");
        }
        return value.booleanValue();
    }

    private static Instant optionalInstant(JsonNode node, String field) {
        String value = optionalText(node, field);
        if (value == null) {
            return null;
        }
        try {
            // Requires an explicit offset or Z. A text without an offset fails as invalid.
            return OffsetDateTime.parse(value).toInstant();
        } catch (DateTimeParseException exception) {
            throw new LegalViewFailure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is invalid", exception);
        }
    }

    /**
     * A plain date such as yyyy-MM-dd yields null, so publishedAt and expiresAt are set only when
     * the source sends a full timestamp with an offset.
     */
    private static Instant optionalDateInstant(JsonNode node, String field) {
        String value = optionalText(node, field);
        if (value == null) {
            return null;
        }
        try {
            LocalDate.parse(value);
            return null;
        } catch (DateTimeParseException ignored) {
            return optionalInstant(node, field);
        }
    }

    private LocalDate optionalDate(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // A blank string is rejected, not treated as absent.
        if (!value.isTextual() || value.textValue().isBlank()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is invalid");
        }
        String text = value.textValue();
        try {
            return LocalDate.parse(text);
        } catch (DateTimeParseException ignored) {
            try {
                // For a full timestamp, the date is taken in the timestamp's own offset, without
                // converting to UTC first.
                return OffsetDateTime.parse(text).toLocalDate();
            } catch (DateTimeParseException exception) {
                throw new LegalViewFailure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher " + field + " is invalid", exception);
            }
        }
    }

    private static String optionalText(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // Numbers and booleans are rejected. An empty or blank string is returned as is.
        if (!value.isTextual()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is invalid");
        }
        return value.textValue();
    }

    private Integer optionalPositiveInt(JsonNode node, String field) {
        return optionalInt(node, field, 1);
    }

    private Integer optionalInt(JsonNode node, String field, int minimum) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // Fractional numbers and integers beyond int range are rejected, as are values below the
        // minimum: 1 for pageCount, 0 for lastVersionNumber.
        if (!value.isIntegralNumber() || !value.canConvertToInt() || value.intValue() < minimum) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher metadata " + field + " is invalid");
        }
        return value.intValue();
    }

    private Long optionalPositiveLong(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        // fileSize must be a whole number within long range and strictly positive.
        if (!value.isIntegralNumber() || !value.canConvertToLong() || value.longValue() <= 0L) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher metadata " + field + " is invalid");
        }
        return value.longValue();
    }

    private JsonNode readJson(byte[] body) {
        try {
            JsonNode node = mapper.readTree(body);
            // A body that is valid JSON but not an object, such as an array, is also rejected.
            if (node == null || !node.isObject()) {
                throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                        "Publisher JSON root is not an object");
            }
            return node;
        } catch (LegalViewFailure failure) {
            throw failure;
        } catch (Exception exception) {
            throw new LegalViewFailure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher returned malformed JSON", exception);
        }
    }

    private static JsonNode requiredObject(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isObject()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is missing or invalid");
        }
        return value;
    }

    private static JsonNode requiredArray(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isArray()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher " + field + " is missing or invalid");
        }
        return value;
    }

    private static int requiredInt(JsonNode node, String field) {
        JsonNode value = node.get(field);
        // The value must be a JSON integer that fits in an int; a numeric string or a fraction
        // fails.
        if (value == null || !value.isIntegralNumber() || !value.canConvertToInt()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher pagination " + field + " is invalid");
        }
        return value.intValue();
    }

    private static boolean requiredBoolean(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || !value.isBoolean()) {
            throw failure(LegalViewFailure.Code.SOURCE_SCHEMA_CHANGED,
                    "Publisher pagination " + field + " is invalid");
        }
        return value.booleanValue();
    }

    private String manifest(List<Publication> publications) {
        try {
            // Sorting by id makes the digest independent of input order. Each entry carries only
            // the id and the fingerprint, so two passes match exactly when they hold the same ids
            // with the same hinted metadata.
            List<Map<String, Object>> stable = publications.stream()
                    .sorted(Comparator.comparing(Publication::id))
                    .map(publication -> {
                        Map<String, Object> item = new LinkedHashMap<>();
                        item.put("id", publication.id());
                        item.put("metadataFingerprint", publication.metadataFingerprint());
                        return item;
                    })
                    .toList();
            // Serialized with the instance mapper, unlike the fingerprints.
            return digest(mapper.writeValueAsBytes(stable));
        } catch (JacksonException exception) {
            throw new IllegalStateException("Unable to compute the LegalView manifest digest", exception);
        }
    }

    private static String digest(byte[] canonicalBytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(canonicalBytes));
        } catch (NoSuchAlgorithmException exception) {
            // Wrapped as IllegalStateException, since every standard Java platform is required to
            // provide SHA-256.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static void requireSuccess(LegalViewHttpTransport.Response response, String operation) {
        // Only status 200 counts as success; other 2xx codes also fail. A null response is
        // reported as HTTP -1.
        if (response == null || response.statusCode() != 200) {
            int status = response == null ? -1 : response.statusCode();
            throw failure(LegalViewFailure.Code.HTTP_FAILURE,
                    "Publisher " + operation + " request returned HTTP " + status);
        }
    }

    private static URI trustedDocumentUri(String pathAndQuery) {
        // Every request URI is built from the fixed host and BASE_PATH; callers supply only the
        // path and query after it.
        return URI.create("https://www.saas-legalview.fr" + BASE_PATH + pathAndQuery);
    }

    private static String encodedId(String id) {
        validateId(id, LegalViewFailure.Code.INVALID_DOCUMENT_ID);
        // URLEncoder encodes '/' as %2F and a space as '+', which is changed to %20 for a path
        // segment. Example: "a b/c" becomes "a%20b%2Fc". Because '%' is rejected beforehand, the
        // result never contains escapes taken from the input.
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static void validateId(String id, LegalViewFailure.Code code) {
        // Rejects null, blank, over-200-character or control-character ids, as well as backslash,
        // '?', '#' and '%'. Splitting with limit -1 keeps empty segments, and any "." or ".."
        // segment is refused: "a/../b" fails, while "a/.b" passes.
        if (id == null || id.isBlank() || id.length() > 200
                || id.chars().anyMatch(Character::isISOControl)
                || id.indexOf('\\') >= 0 || id.indexOf('?') >= 0
                || id.indexOf('#') >= 0 || id.indexOf('%') >= 0
                || List.of(id.split("/", -1)).stream().anyMatch(part -> part.equals(".") || part.equals(".."))) {
            throw failure(code, "Publisher document identifier is invalid");
        }
    }

    private static String mediaType(String contentType) {
        // Keeps only the type before the first ';' and trims whitespace.
        return contentType == null ? "" : contentType.split(";", 2)[0].trim();
    }

    private static void requireDeadline(Instant deadline) {
        // A missing deadline is reported with the DEADLINE_EXCEEDED code.
        if (deadline == null) {
            throw failure(LegalViewFailure.Code.DEADLINE_EXCEEDED, "A request deadline is required");
        }
    }

    private static LegalViewFailure failure(LegalViewFailure.Code code, String message) {
        return new LegalViewFailure(code, message);
    }

    /**
     * Per-pass result passed from readPass to scan. pageCount is the number of pages fetched, and
     * observedTotal is null once totals changed between pages.
     */
    private record ListingPass(
            List<Publication> publications,
            boolean complete,
            List<ScanAnomaly> anomalies,
            Integer observedTotal,
            Integer observedUnique,
            Integer pageCount) {
    }
}
