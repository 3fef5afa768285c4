/*
 * Exposes admin endpoints for permit collection runs: starting a run for a collection source,
 * retrying a run, and reading run reports and their per-document reports. Starts and retries go to
 * PermitCollectionService with the caller's Idempotency-Key and actor name. The status, body and
 * linked run id that the service returns are sent back unchanged, with a Location header pointing
 * at this controller's run report endpoint. Read endpoints check ids and paging, answer 404
 * through PermitCollectionException when the source or run is unknown, and regroup repository rows
 * into the nested Report view.
 */
package com.sellatix.cadastral.api;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.service.PermitCollectionIdempotencyService;
import com.sellatix.cadastral.service.PermitCollectionService;

import java.net.URI;
import java.security.Principal;
import java.time.Instant;
import java.time.LocalDate;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/v2/admin/permit")
public class PermitCollectionRunController {

    /**
     * Source lookups, run lookups and paged listings go through the repository, while starts and
     * retries go through the service.
     */
    private final JdbcPermitCollectionRepository repository;
    private final PermitCollectionService service;

    public PermitCollectionRunController(
            JdbcPermitCollectionRepository repository,
            PermitCollectionService service
    ) {
        this.repository = repository;
        this.service = service;
    }

    @PostMapping("/collections/{sourceId}/runs")
    public ResponseEntity<String> start(
            @PathVariable long sourceId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody JsonNode request,
            Principal principal
    ) {
        PermitCollectionRequest.positiveId(sourceId);
        PermitCollectionRequest.fields(request, "mode");
        // Without an authenticated principal the actor is null and is handed to the service as
        // null.
        var actor = principal == null ? null : principal.getName();
        var requestedMode = PermitCollectionRequest.text(request, "mode", true);
        PermitCollectionTypes.Mode mode;
        // Enum.valueOf matches constant names exactly, case included. The library's message is
        // replaced by a fixed one, so the client always sees the same text for any unknown mode.
        try {
            mode = PermitCollectionTypes.Mode.valueOf(requestedMode);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Collection mode is invalid");
        }
        // Status, body and run id all come from the service's result, so this method adds only the
        // Location header and the content type.
        PermitCollectionIdempotencyService.Response accepted = service.acceptImmediate(sourceId, mode, actor,
                idempotencyKey);
        // The path matches the GET /collection-runs/{runId} mapping below, so the client can fetch
        // the report of the run the service linked.
        var reportUrl = URI.create("/v2/admin/permit/collection-runs/" + accepted.linkedRunId());
        return ResponseEntity.status(accepted.status())
                .location(reportUrl)
                .contentType(MediaType.APPLICATION_JSON)
                .body(accepted.body());
    }

    @GetMapping("/collections/{sourceId}/runs")
    public JdbcPermitCollectionRepository.Page<Report> list(
            @PathVariable long sourceId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize
    ) {
        PermitCollectionRequest.positiveId(sourceId);
        PermitCollectionRequest.pagination(page, pageSize);
        // Checking the source first makes an unknown source a 404 instead of an empty page of
        // runs.
        if (repository.findSource(sourceId).isEmpty()) {
            throw new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND,
                    "Collection configuration was not found");
        }
        // The repository's pagination block is kept as it is, and only the rows are reshaped
        // through view.
        var result = repository.listRuns(sourceId, page, pageSize);
        return new JdbcPermitCollectionRepository.Page<>(
                result.results().stream().map(PermitCollectionRunController::view).toList(),
                result.pagination());
    }

    @GetMapping("/collection-runs/{runId}")
    public Report get(@PathVariable long runId) {
        PermitCollectionRequest.positiveId(runId);
        return view(requiredRun(runId));
    }

    @PostMapping("/collection-runs/{runId}/retry")
    public ResponseEntity<String> retry(
            @PathVariable long runId,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            @RequestBody JsonNode request,
            Principal principal
    ) {
        PermitCollectionRequest.positiveId(runId);
        PermitCollectionRequest.fields(request, "scope");
        // Comparing from the literal side means a null scope is also rejected here instead of
        // throwing a NullPointerException. Any value other than the exact string UNFINISHED is
        // refused.
        if (!"UNFINISHED".equals(PermitCollectionRequest.text(request, "scope", true))) {
            throw new IllegalArgumentException("Only UNFINISHED retry scope is supported");
        }
        // The Location is built from the run id the service returns, not from the runId in the
        // path.
        PermitCollectionIdempotencyService.Response accepted = service.acceptRetry(runId,
                principal == null ? null : principal.getName(), idempotencyKey);
        return ResponseEntity.status(accepted.status())
                .location(URI.create("/v2/admin/permit/collection-runs/" + accepted.linkedRunId()))
                .contentType(MediaType.APPLICATION_JSON)
                .body(accepted.body());
    }

    @GetMapping("/collection-runs/{runId}/documents")
    public JdbcPermitCollectionRepository.Page<JdbcPermitCollectionRepository.DocumentReport> documents(
            @PathVariable long runId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize
    ) {
        PermitCollectionRequest.positiveId(runId);
        PermitCollectionRequest.pagination(page, pageSize);
        // The returned run is discarded. The lookup is there only so that an unknown run yields a
        // 404 COLLECTION_RUN_NOT_FOUND rather than an empty page of documents.
        requiredRun(runId);
        return repository.listDocumentReports(runId, page, pageSize);
    }

    /**
     * Shared by get and documents, this turns an empty Optional into a 404 with code
     * COLLECTION_RUN_NOT_FOUND.
     */
    private JdbcPermitCollectionRepository.RunReport requiredRun(long runId) {
        return repository.findRun(runId).orElseThrow(() -> new PermitCollectionException("COLLECTION_RUN_NOT_FOUND",
                HttpStatus.NOT_FOUND, "Collection run was not found"));
    }

    /**
     * Regroups the flat run row: listing counters go to Listing, document outcome counts to
     * Documents, and dossier outcome counts to Dossiers. The publication date range and
     * unknown-date count go to Coverage, and every other field is copied directly. Being static,
     * it serves as the method reference in list.
     */
    private static Report view(JdbcPermitCollectionRepository.RunReport run) {
        return new Report(
                run.runId(), run.sourceId(), run.trigger(), run.retryOfRunId(), run.status(),
                run.publicationStatus(), run.scope(), run.mode(), run.qualifiesCompleteSuccess(),
                run.startedAt(), run.completedAt(),
                new Listing(run.listingState(), run.observedTotal(), run.observedUnique(), run.pageCount(),
                        run.listingVerifiedAt()),
                new Documents(run.documentNewCount(), run.documentChangedCount(), run.documentUnchangedCount(),
                        run.documentUnsupportedCount(), run.documentFailedCount(), run.documentAwaitingReviewCount()),
                new Dossiers(run.dossierCreatedCount(), run.dossierUpdatedCount(), run.dossierUnchangedCount(),
                        run.dossierRejectedCount(), run.dossierAwaitingReviewCount(), run.dossierUnassociatedCount()),
                // Coverage of a single run is never reported as exhaustive.
                new Coverage(run.publicationDateMin(), run.publicationDateMax(), run.unknownDateCount(), false),
                run.lastCompleteSuccessAt(), run.nextDueAt(), run.reasonCode(), run.errorSummary(),
                run.correlationId());
    }

    /**
     * JSON shape of one run report. retryOfRunId is a boxed Long and can be null, unlike runId and
     * sourceId.
     */
    public record Report(
            long runId, long sourceId, PermitCollectionTypes.Trigger trigger, Long retryOfRunId,
            PermitCollectionTypes.RunStatus status, String publicationStatus, PermitCollectionTypes.Scope scope,
            PermitCollectionTypes.Mode mode, boolean qualifiesCompleteSuccess, Instant startedAt,
            Instant completedAt, Listing listing, Documents documents, Dossiers dossiers,
            Coverage coverage, Instant lastCompleteSuccessAt, Instant nextDueAt, String reasonCode,
            String errorSummary, String correlationId
    ) {}

    /**
     * The boxed Integer counts and verifiedAt can be null, unlike the int counts in Documents and
     * Dossiers.
     */
    public record Listing(String state, Integer observedTotal, Integer observedUnique, Integer pageCount,
                          Instant verifiedAt) {}

    /**
     * The newCount component is written to JSON as "new", because new is a Java keyword and cannot
     * name a record component.
     */
    public record Documents(
            @JsonProperty("new") int newCount,
            int changed, int unchanged, int unsupported, int failed, int awaitingReview) {}

    public record Dossiers(int created, int updated, int unchanged, int rejected, int awaitingReview,
                           int unassociated) {}

    public record Coverage(LocalDate minPublicationDate, LocalDate maxPublicationDate,
                           int unknownDateCount, boolean exhaustive) {}
}
