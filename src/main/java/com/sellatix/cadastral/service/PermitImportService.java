/*
 * Manages permit sources and runs permit imports into the ingestion repository. Creating, updating
 * or retrying a source may start an automatic cadastre import for its commune, and the job id is
 * kept in memory per source. An import gets raw records from an uploaded PDF or an API endpoint,
 * fills in the issuing organization, and normalizes each record. Each record then becomes a review
 * item, an inserted permit, or both, and the counts are written to the completed run. PDF uploads
 * to sources registered for shared collection, and retries of their runs, go to the manual
 * document services instead.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.ApiPermitSourceAdapter;
import com.sellatix.cadastral.ingestion.PdfPermitSourceAdapter;
import com.sellatix.cadastral.ingestion.RawPermitRecord;
import com.sellatix.cadastral.model.ImportException;
import com.sellatix.cadastral.model.ImportRun;
import com.sellatix.cadastral.model.PermitSource;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.PermitIngestionRepository;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Service
public class PermitImportService {
    private static final Logger LOGGER = LoggerFactory.getLogger(PermitImportService.class);
    private final PermitIngestionRepository repository;
    private final PdfPermitSourceAdapter pdfAdapter;
    private final ApiPermitSourceAdapter apiAdapter;
    private final PermitNormalizationService normalizationService;
    private final ObjectMapper objectMapper;
    private final ParcelSearchService parcelSearchService;
    private final JdbcPermitCollectionRepository collections;
    private final PermitManualDocumentImportService manualDocuments;
    private final PermitCollectionService collectionService;
    /**
     * Maps a source id to the job id of the last commune import started for it. It lives only in
     * memory, so it holds only jobs this instance started. The concurrent map lets calls on
     * different threads update it.
     */
    private final Map<Long, Long> sourceImportJobs = new ConcurrentHashMap<>();

    /**
     * Spring uses this constructor. getIfAvailable returns null when no ParcelSearchService bean
     * exists, and that turns off the automatic commune import.
     */
    @Autowired
    public PermitImportService(PermitIngestionRepository repository, PdfPermitSourceAdapter pdfAdapter,
                               ApiPermitSourceAdapter apiAdapter, PermitNormalizationService normalizationService,
                               ObjectMapper objectMapper,
                               ObjectProvider<ParcelSearchService> parcelSearchServiceProvider,
                               JdbcPermitCollectionRepository collections,
                               PermitManualDocumentImportService manualDocuments,
                               PermitCollectionService collectionService) {
        this.repository = repository;
        this.pdfAdapter = pdfAdapter;
        this.apiAdapter = apiAdapter;
        this.normalizationService = normalizationService;
        this.objectMapper = objectMapper;
        this.parcelSearchService = parcelSearchServiceProvider.getIfAvailable();
        this.collections = collections;
        this.manualDocuments = manualDocuments;
        this.collectionService = collectionService;
    }

    /**
     * Leaves the collection services null. importPdf then always goes through runImport, and
     * retrying a PDF run throws MANUAL_INPUT_UNAVAILABLE.
     */
    public PermitImportService(PermitIngestionRepository repository, PdfPermitSourceAdapter pdfAdapter,
                               ApiPermitSourceAdapter apiAdapter, PermitNormalizationService normalizationService,
                               ObjectMapper objectMapper,
                               ObjectProvider<ParcelSearchService> parcelSearchServiceProvider) {
        this(repository, pdfAdapter, apiAdapter, normalizationService, objectMapper,
                parcelSearchServiceProvider, null, null, null);
    }

    /**
     * Has no parcel search service and no collection services, so sources never trigger a commune
     * import and no run uses the shared manual pipeline.
     */
    public PermitImportService(PermitIngestionRepository repository, PdfPermitSourceAdapter pdfAdapter,
                               ApiPermitSourceAdapter apiAdapter, PermitNormalizationService normalizationService,
                               ObjectMapper objectMapper) {
        this.repository = repository;
        this.pdfAdapter = pdfAdapter;
        this.apiAdapter = apiAdapter;
        this.normalizationService = normalizationService;
        this.objectMapper = objectMapper;
        this.parcelSearchService = null;
        this.collections = null;
        this.manualDocuments = null;
        this.collectionService = null;
    }

    public PermitSource createSource(PermitSource source) {
        validateSource(source);
        PermitSource created = repository.createSource(source);
        // The import is triggered after the insert because the job map is keyed by the id the
        // repository assigns.
        triggerCommuneImportIfNeeded(created);
        return created;
    }

    public PermitSource updateSource(PermitSource source) {
        validateSource(source);
        // Checking first gives an unknown id a clear IllegalArgumentException before the update is
        // tried.
        if (repository.findSource(source.id()).isEmpty()) {
            throw new IllegalArgumentException("Unknown permit source: " + source.id());
        }
        PermitSource updated = repository.updateSource(source);
        triggerCommuneImportIfNeeded(updated);
        return updated;
    }

    private void triggerCommuneImportIfNeeded(PermitSource source) {
        String communeCode = source.communeCode();
        // Does nothing when there is no parcel search service or the commune code is null or
        // blank.
        if (parcelSearchService != null && communeCode != null && !communeCode.isBlank()) {
            try {
                // Only import the commune's cadastre when no sections are known yet
                if (parcelSearchService.findSectionsByCommune(communeCode).isEmpty()) {
                    Long jobId = parcelSearchService.triggerAutomaticCommuneImport(communeCode);
                    // A null job id means no job was started, so any earlier entry for the source
                    // is left in place.
                    if (jobId != null) {
                        sourceImportJobs.put(source.id(), jobId);
                    }
                }
            } catch (RuntimeException exception) {
                LOGGER.warn("Unable to trigger automatic Etalab import for commune {} on source {}",
                        communeCode, source.id(), exception);
            }
        }
    }

    /**
     * Returns null when this instance has started no commune import for the source.
     */
    public Long findTriggeredImportJobId(long sourceId) {
        return sourceImportJobs.get(sourceId);
    }

    /**
     * If the commune already has sections by now, no new job starts, and the earlier job id (or
     * null) is returned.
     */
    public Long retryCommuneImport(long sourceId) {
        PermitSource source = repository.findSource(sourceId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown permit source: " + sourceId));
        triggerCommuneImportIfNeeded(source);
        return sourceImportJobs.get(sourceId);
    }

    public List<PermitSource> findSources() {
        return repository.findSources();
    }

    public void setSourceEnabled(long sourceId, boolean enabled) {
        if (repository.findSource(sourceId).isEmpty()) {
            throw new IllegalArgumentException("Unknown permit source: " + sourceId);
        }
        repository.setSourceEnabled(sourceId, enabled);
    }

    /**
     * Sends a HEAD request with a 5-second timeout and returns any status code as is, so a 404 is
     * returned rather than thrown. A malformed location makes URI.create throw
     * IllegalArgumentException.
     */
    public int validateSourceConnectivity(long sourceId) {
        PermitSource source = repository.findSource(sourceId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown permit source: " + sourceId));
        try {
            HttpResponse<Void> response = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create(source.endpointOrLocation()))
                            .timeout(Duration.ofSeconds(5))
                            .method("HEAD", HttpRequest.BodyPublishers.noBody())
                            .build(),
                    HttpResponse.BodyHandlers.discarding());
            return response.statusCode();
        } catch (IOException exception) {
            throw new IllegalStateException("Source connectivity check failed", exception);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that catching InterruptedException clears, so callers
            // can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Source connectivity check interrupted", exception);
        }
    }

    private void validateSource(PermitSource source) {
        if (source.organizationName() == null || source.organizationName().isBlank()
                || source.endpointOrLocation() == null || source.endpointOrLocation().isBlank()) {
            throw new IllegalArgumentException("organizationName and endpointOrLocation are required");
        }
        // The source type must match exactly, so "pdf" in lower case is rejected.
        if (!"PDF".equals(source.sourceType()) && !"API".equals(source.sourceType())) {
            throw new IllegalArgumentException("Only PDF and API source types are supported");
        }
        // A null schedule is allowed and skips the duration checks.
        if (source.schedule() != null) {
            try {
                // Durations are compared by value, so "PT24H" equals P1D and is accepted. "PT6H"
                // parses but is not in the set, so it fails with the first message. That
                // IllegalArgumentException is not a DateTimeParseException, so it passes through
                // the catch below unchanged.
                Duration duration = Duration.parse(source.schedule());
                if (!Set.of(Duration.ofHours(1), Duration.ofDays(1), Duration.ofDays(7), Duration.ofDays(30))
                        .contains(duration)) {
                    throw new IllegalArgumentException("schedule must be PT1H, P1D, P7D, or P30D");
                }
            } catch (DateTimeParseException exception) {
                throw new IllegalArgumentException("schedule must be an ISO-8601 duration such as PT6H", exception);
            }
        }
    }

    // The FAILED run written by runImport is kept: its IllegalStateException does not roll back.
    @Transactional(noRollbackFor = IllegalStateException.class)
    public ImportRun importPdf(long sourceId, MultipartFile file, String requestedBy) {
        // A missing or empty upload is rejected before the source is looked up.
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("A non-empty PDF file is required");
        }
        PermitSource source = requireEnabledSource(sourceId);
        // Sources registered for shared collection go through the manual document pipeline
        if (collections != null && collections.findSource(sourceId).isPresent()) {
            if (!"PDF".equals(source.sourceType())) {
                throw new IllegalArgumentException("Shared manual import requires a configured communal PDF source");
            }
            // A new random UUID string is made for each upload. The run returned is the one linked
            // to the accepted document.
            var accepted = manualDocuments.acceptForV1(sourceId, file, requestedBy,
                    java.util.UUID.randomUUID().toString());
            return repository.findRun(accepted.linkedRunId());
        }
        // getBytes runs inside the supplier, so a read error becomes a FAILED run and not a bare
        // IOException.
        return runImport(sourceId, source, "PDF_IMPORT", requestedBy,
                () -> pdfAdapter.parse(new ByteArrayInputStream(file.getBytes())),
                "PDF import failed");
    }

    /**
     * The source must still be enabled. The endpoint is read from the stored source each time.
     */
    @Transactional(noRollbackFor = IllegalStateException.class)
    public ImportRun importApi(long sourceId, String requestedBy) {
        PermitSource source = requireEnabledSource(sourceId);
        return runImport(sourceId, source, "API_SYNC", requestedBy,
                () -> apiAdapter.fetch(source.endpointOrLocation()), "API import failed");
    }

    public ImportRun retry(long runId, String requestedBy) {
        ImportRun previous = repository.findRun(runId);
        // Runs in any other status, such as SUCCEEDED, are rejected.
        if (!"FAILED".equals(previous.status()) && !"PARTIAL".equals(previous.status())) {
            throw new IllegalArgumentException("Only failed or partial imports can be retried");
        }
        // A PDF run can be retried only when the collection repository marks it as a manual run.
        // Otherwise the input is not kept here, and a 409 conflict is raised.
        if ("PDF_IMPORT".equals(previous.runType())) {
            if (collections != null && collections.isManualRun(runId)) {
                var accepted = collectionService.acceptRetry(runId, requestedBy,
                        java.util.UUID.randomUUID().toString());
                return repository.findRun(accepted.linkedRunId());
            }
            throw new PermitCollectionException("MANUAL_INPUT_UNAVAILABLE", HttpStatus.CONFLICT,
                    "This legacy PDF run has no retained shared input; upload the original PDF again");
        }
        // Every run type other than PDF_IMPORT is retried as a new API sync of the same source.
        return importApi(previous.sourceId(), requestedBy);
    }

    private PermitSource requireEnabledSource(long sourceId) {
        PermitSource source = repository.findSource(sourceId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown permit source: " + sourceId));
        if (!source.enabled()) {
            throw new IllegalArgumentException("Permit source is disabled");
        }
        return source;
    }

    private ImportRun runImport(long sourceId, PermitSource source, String runType, String requestedBy,
                                CandidateSupplier candidateSupplier, String failureMessage) {
        // The run row is created before records are fetched, so fetch failures are recorded
        // against it.
        ImportRun run = repository.startRun(sourceId, runType, requestedBy);
        try {
            int processed = 0;
            int published = 0;
            int rejected = 0;
            // PDF imports are always trusted. API imports are trusted only when the source policy
            // is TRUSTED_AUTOMATIC.
            boolean trusted = "PDF_IMPORT".equals(runType) || "TRUSTED_AUTOMATIC".equals(source.publicationPolicy());
            // The supplier is called once. Anything it throws, checked or not, is handled by the
            // catch below.
            for (RawPermitRecord candidate : candidateSupplier.get()) {
                processed++;
                // The organization is filled in before normalization, so the normalizer and the
                // rejection JSON both see it.
                RawPermitRecord withOrganization = withIssuingOrganization(candidate, source.organizationName());
                PermitNormalizationService.NormalizedPermit outcome = normalizationService.normalize(withOrganization);
                if (!outcome.accepted()) {
                    rejected++;
                    repository.recordReviewItem(run.id(), candidateKey(withOrganization), "REJECT",
                            toJson(withOrganization), String.join("; ", outcome.rejectionReasons()));
                    continue;
                }
                Long parcelId = outcome.parcelAssociation().parcelId();
                // An accepted record with no parcel but with a note is queued for association
                // review and still inserted with a null parcel id.
                if (parcelId == null && outcome.parcelAssociation().note() != null) {
                    repository.recordReviewItem(run.id(), candidateKey(candidate), "ASSOCIATE",
                            toJson(outcome.record()), outcome.parcelAssociation().note());
                }
                // A record counts as published only when the insert reports at least one row and
                // the run is trusted. Untrusted records are inserted but never counted.
                if (repository.insertRecord(sourceId, run.id(), source, outcome.record(), parcelId,
                        outcome.parcelAssociation().additionalParcelIds(), trusted) > 0 && trusted) {
                    published++;
                }
            }
            // For example, 3 processed and 0 published gives REJECTED, while 0 processed gives
            // PUBLISHED. An untrusted API source with any records therefore always ends REJECTED.
            String publicationStatus = published == 0 && processed > 0 ? "REJECTED" : "PUBLISHED";
            return repository.completeRun(run.id(), "SUCCEEDED", publicationStatus, processed, published, rejected, null);
        } catch (Exception exception) {
            repository.completeRun(run.id(), "FAILED", "NOT_PUBLISHED", 0, 0, 0, exception.getMessage());
            throw new IllegalStateException(failureMessage, exception);
        }
    }

    /**
     * Unlike java.util.function.Supplier, this lets the PDF and API lambdas throw checked
     * exceptions.
     */
    private interface CandidateSupplier { List<RawPermitRecord> get() throws Exception; }

    public ImportRun findRun(long runId) {
        return repository.findRun(runId);
    }

    /**
     * The import exceptions of a run are the review items the repository recorded for it, both
     * REJECT and ASSOCIATE.
     */
    public List<ImportException> findImportExceptions(long runId) {
        return repository.findReviewItems(runId);
    }

    @Deprecated
    public List<ImportException> findReviewItems(long runId) {
        return findImportExceptions(runId);
    }

    @Deprecated
    @Transactional
    public ImportRun publishRun(long runId, String publishedBy) {
        return repository.publishRun(runId, publishedBy);
    }

    /**
     * Returns the candidate unchanged when it has a non-blank issuing organization. Otherwise it
     * copies every field and swaps in the source's name. A field added to RawPermitRecord must
     * also be added to this copy.
     */
    private static RawPermitRecord withIssuingOrganization(RawPermitRecord candidate, String organizationName) {
        if (candidate.issuingOrganization() != null && !candidate.issuingOrganization().isBlank()) {
            return candidate;
        }
        return new RawPermitRecord(candidate.sourceRecordReference(), candidate.procedureCategory(),
                candidate.procedureCategoryOriginal(), candidate.permitFamily(),
                organizationName, candidate.permitType(),
                candidate.status(), candidate.originalStatus(), candidate.applicantName(), candidate.applicantAddress(),
                candidate.workDescription(), candidate.siteAddress(), candidate.parcelReferenceOriginal(),
                candidate.depositDate(), candidate.displayDate(), candidate.pageNumber(), candidate.recordLocation());
    }

    private static String candidateKey(RawPermitRecord candidate) {
        // Candidates without a source reference all share the key "unknown", so several review
        // items can have the same key.
        return candidate.sourceRecordReference() != null ? candidate.sourceRecordReference() : "unknown";
    }

    /**
     * A serialization failure becomes an IllegalStateException, which inside runImport fails the
     * whole run.
     */
    private String toJson(RawPermitRecord candidate) {
        try {
            return objectMapper.writeValueAsString(candidate);
        } catch (JacksonException exception) {
            throw new IllegalStateException("Unable to serialize permit import record", exception);
        }
    }
}
