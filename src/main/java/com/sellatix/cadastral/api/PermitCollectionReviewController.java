/*
 * Serves admin endpoints for reviewing collection exceptions and document events: listing them,
 * reading an exception and its proof, deciding on an exception or event, and retrying an
 * exception. Handlers validate IDs and body shape with PermitCollectionRequest, then hand the
 * principal's name and the Idempotency-Key header to the review, event or collection service. For
 * writing calls the service returns a status and a ready JSON string, which the handler relays
 * with an application/json content type instead of serializing an object. A missing principal is
 * passed on as null, not rejected here.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionReviewRepository;
import com.sellatix.cadastral.repository.JdbcPermitDocumentEventRepository;
import com.sellatix.cadastral.service.PermitCollectionReviewService;
import com.sellatix.cadastral.service.PermitCollectionService;
import com.sellatix.cadastral.service.PermitDocumentEventService;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.MDC;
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
public class PermitCollectionReviewController {
    private final PermitDocumentEventService events;
    private final PermitCollectionReviewService reviews;
    private final PermitCollectionService collections;
    public PermitCollectionReviewController(PermitDocumentEventService events, PermitCollectionReviewService reviews,
            PermitCollectionService collections) { this.events = events; this.reviews = reviews; this.collections = collections; }

    @PostMapping("/collection-exceptions/{exceptionId}/retry")
    public ResponseEntity<String> retryException(@PathVariable long exceptionId,
            @RequestHeader("Idempotency-Key") String idempotencyKey, @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(exceptionId);
        PermitCollectionRequest.fields(request, "expectedRevision");
        // expectedRevision may be 0 here, unlike the collection controller's positive revisions.
        // The principal name may be null and is passed through as it is.
        var result = collections.acceptExceptionRetry(exceptionId, PermitCollectionRequest.nonnegativeLong(request, "expectedRevision"),
                principal == null ? null : principal.getName(), idempotencyKey);
        // The Location header points at the run that the service linked to the retry, built from
        // result.linkedRunId().
        return ResponseEntity.status(result.status()).contentType(MediaType.APPLICATION_JSON)
                .header("Location", "/v2/admin/permit/collection-runs/" + result.linkedRunId()).body(result.body());
    }
    @GetMapping("/collection-runs/{runId}/exceptions")
    public JdbcPermitCollectionRepository.Page<JdbcPermitCollectionReviewRepository.CollectionException> exceptions(
            @PathVariable long runId, @RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize,
            @RequestParam(name = "review_status", required = false) String reviewStatus) {
        PermitCollectionRequest.positiveId(runId);
        PermitCollectionRequest.pagination(page, pageSize);
        // review_status is optional and is forwarded unchecked, possibly as null, for the service
        // to interpret.
        return reviews.list(runId, page, pageSize, reviewStatus);
    }
    @GetMapping("/collection-exceptions/{exceptionId}")
    public JdbcPermitCollectionReviewRepository.CollectionException exception(@PathVariable long exceptionId) {
        PermitCollectionRequest.positiveId(exceptionId);
        return reviews.get(exceptionId);
    }
    @GetMapping("/collection-exceptions/{exceptionId}/proof")
    public ResponseEntity<JdbcPermitCollectionReviewRepository.ExceptionProof> exceptionProof(
            @PathVariable long exceptionId, Principal principal, HttpServletRequest request) {
        PermitCollectionRequest.positiveId(exceptionId);
        String correlationId = request.getHeader("X-Correlation-Id");
        // A missing or blank X-Correlation-Id header falls back to the logging context's
        // correlationId, which may itself be null.
        if (correlationId == null || correlationId.isBlank()) correlationId = MDC.get("correlationId");
        // private, no-store keeps the proof out of shared and local HTTP caches.
        return ResponseEntity.ok().header("Cache-Control", "private, no-store")
                .body(reviews.inspectProof(exceptionId, principal == null ? null : principal.getName(), correlationId));
    }
    @PostMapping("/collection-exceptions/{exceptionId}/decision")
    public ResponseEntity<String> decideException(@PathVariable long exceptionId,
            @RequestHeader("Idempotency-Key") String idempotencyKey, @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(exceptionId);
        PermitCollectionRequest.fields(request, "expectedRevision", "decision", "justification",
                "selectedParcelIds", "selectedPermitId");
        // Revision 0 is accepted; decision and justification must both be present as nonblank
        // text.
        long revision = PermitCollectionRequest.nonnegativeLong(request, "expectedRevision");
        String decision = PermitCollectionRequest.text(request, "decision", true);
        String justification = PermitCollectionRequest.text(request, "justification", true);
        String actor = principal == null ? null : principal.getName();
        Long selectedPermitId = null;
        // has() is true for a key sent as JSON null, so "selectedPermitId":null is not ignored: it
        // fails either the APPROVE-only check or positiveLong. A permit choice rules out a parcel
        // list.
        if (request.has("selectedPermitId")) {
            if (!"APPROVE".equals(decision) || request.has("selectedParcelIds"))
                throw new IllegalArgumentException("Dossier selection is allowed only on approval without parcel selection");
            selectedPermitId = PermitCollectionRequest.positiveLong(request, "selectedPermitId");
        }
        List<Long> selectedParcelIds = List.of();
        if (request.has("selectedParcelIds")) {
            JsonNode selection = request.get("selectedParcelIds");
            // A parcel list is allowed only with APPROVE and must be a nonempty array, so [] or a
            // single number is refused.
            if (!"APPROVE".equals(decision) || !selection.isArray() || selection.isEmpty())
                throw new IllegalArgumentException("Approval requires distinct positive demonstrated parcel selections");
            var ids = new ArrayList<Long>();
            for (var id : selection) {
                // Each element must be a positive integer that fits in a long; [4,-1] or [4,"5"]
                // fails on the second element.
                if (!id.isIntegralNumber() || !id.canConvertToLong() || id.longValue() <= 0)
                    throw new IllegalArgumentException("Approval requires distinct positive demonstrated parcel selections");
                ids.add(id.longValue());
            }
            // Set.copyOf drops repeats, so [4,4,9] gives a set of 2 against a list of 3 and is
            // rejected.
            if (Set.copyOf(ids).size() != ids.size())
                throw new IllegalArgumentException("Duplicate parcel selections are not allowed");
            selectedParcelIds = List.copyOf(ids);
        }
        // The selection checks above run before the decision value is matched, so an unknown
        // decision is reported only when no selection rule failed first. APPROVE picks one of
        // three approve overloads: with a permit choice (passing the empty parcel list), plain, or
        // with parcels. Matching is case-sensitive, so "approve" reaches the default branch.
        var response = switch (decision) {
            case "APPROVE" -> selectedPermitId != null
                ? reviews.approve(exceptionId, revision, justification, actor, idempotencyKey, selectedParcelIds, selectedPermitId)
                : selectedParcelIds.isEmpty()
                ? reviews.approve(exceptionId, revision, justification, actor, idempotencyKey)
                : reviews.approve(exceptionId, revision, justification, actor, idempotencyKey, selectedParcelIds);
            case "REJECT" -> reviews.reject(exceptionId, revision, justification, actor, idempotencyKey);
            default -> throw new IllegalArgumentException("Review decision is invalid");
        };
        return ResponseEntity.status(response.status()).contentType(MediaType.APPLICATION_JSON).body(response.body());
    }
    @GetMapping("/collections/{sourceId}/document-events")
    public JdbcPermitCollectionRepository.Page<JdbcPermitDocumentEventRepository.DocumentEvent> documentEvents(
            @PathVariable long sourceId, @RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize,
            @RequestParam(name = "review_status", required = false) String reviewStatus) {
        // Same paging limits as the exception list; review_status is forwarded unchecked.
        PermitCollectionRequest.positiveId(sourceId);
        PermitCollectionRequest.pagination(page, pageSize);
        return events.list(sourceId, page, pageSize, reviewStatus);
    }
    @PostMapping("/document-events/{eventId}/decision")
    public ResponseEntity<String> decideEvent(@PathVariable long eventId,
            @RequestHeader("Idempotency-Key") String idempotencyKey, @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(eventId);
        PermitCollectionRequest.fields(request, "expectedRevision", "decision", "justification");
        // Unlike the exception decision, an event decision needs a positive revision, so 0 fails.
        // The decision text is not checked against known values here and goes to the service as
        // sent.
        long revision = PermitCollectionRequest.positiveLong(request, "expectedRevision");
        String decision = PermitCollectionRequest.text(request, "decision", true);
        String justification = PermitCollectionRequest.text(request, "justification", true);
        var response = events.decide(eventId, revision, decision, justification,
                principal == null ? null : principal.getName(), idempotencyKey);
        return ResponseEntity.status(response.status()).contentType(MediaType.APPLICATION_JSON).body(response.body());
    }
}
