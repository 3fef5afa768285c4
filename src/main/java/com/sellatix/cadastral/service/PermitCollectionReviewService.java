/*
 * Reads, lists and decides review exceptions raised during permit collection. Decisions from
 * reject and every approve overload go through decide. decide validates the input and builds an
 * ordered JSON payload of the request, then runs the decision inside the idempotency service under
 * the actor and that caller's key. Inside that callback an approval locks the pending exception at
 * the given revision. It then either associates parcels or publishes a reviewed candidate, records
 * the decision and writes audit events. A rejection records the rejection directly. Protected
 * proof reads are audited before the proof is returned.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionReviewRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
public class PermitCollectionReviewService {
    private final JdbcPermitCollectionReviewRepository reviews;
    private final PermitCollectionIdempotencyService idempotency;
    private final AuditLoggingService audit;
    private final ObjectMapper mapper;
    private final Clock clock;
    private final PermitVersionPublisher publisher;

    @Autowired
    public PermitCollectionReviewService(JdbcPermitCollectionReviewRepository reviews, PermitCollectionIdempotencyService idempotency, AuditLoggingService audit, ObjectMapper mapper, PermitVersionPublisher publisher) {
        this(reviews, idempotency, audit, mapper, publisher, Clock.systemUTC());
    }

    PermitCollectionReviewService(JdbcPermitCollectionReviewRepository reviews, PermitCollectionIdempotencyService idempotency, AuditLoggingService audit, ObjectMapper mapper, PermitVersionPublisher publisher, Clock clock) {
        this.reviews = reviews;
        this.idempotency = idempotency;
        this.audit = audit;
        this.mapper = mapper;
        this.clock = clock;
        this.publisher = publisher;
    }

    public JdbcPermitCollectionReviewRepository.CollectionException get(long exceptionId) {
        return reviews.get(exceptionId);
    }

    /**
     * Evaluates the proof as of the clock's current instant.
     */
    public JdbcPermitCollectionReviewRepository.ExceptionProof proof(long exceptionId) {
        return reviews.proof(exceptionId, clock.instant());
    }

    public JdbcPermitCollectionReviewRepository.ExceptionProof inspectProof(long exceptionId, String actor, String correlationId) {
        // The correlation ID must be 1 to 128 characters from letters, digits, underscore, dot,
        // colon and hyphen; a blank actor is also rejected before any data is read.
        if (actor == null || actor.isBlank()
                || correlationId == null || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("Protected proof access requires a valid actor and correlation ID");
        }
        JdbcPermitCollectionReviewRepository.ExceptionProof proof = proof(exceptionId);
        // The proof is returned only after the access has been audited.
        audit.recordPermitCollectionEvent(actor, "COLLECTION_DOCUMENT_ACCESS", correlationId, Map.of(
                "sourceId", proof.sourceId(),
                "versionId", proof.documentVersionId(),
                "exceptionId", proof.exceptionId(),
                "outcome", "PROOF_READ"
        ));
        return proof;
    }

    public JdbcPermitCollectionRepository.Page<JdbcPermitCollectionReviewRepository.CollectionException> list(long runId, int page, int pageSize, String reviewStatus) {
        return reviews.list(runId, page, pageSize, reviewStatus);
    }

    /**
     * A rejection carries no parcel or dossier selection.
     */
    public PermitCollectionIdempotencyService.Response reject(long exceptionId, long revision, String justification, String actor, String idempotencyKey) {
        return decide(exceptionId, revision, "REJECT", justification, actor, idempotencyKey, List.of(), null);
    }

    public PermitCollectionIdempotencyService.Response approve(long exceptionId, long revision, String justification, String actor, String idempotencyKey) {
        return approve(exceptionId, revision, justification, actor, idempotencyKey, List.of());
    }

    /**
     * The shorter overloads fill in an empty parcel selection and no dossier selection.
     */
    public PermitCollectionIdempotencyService.Response approve(long exceptionId, long revision, String justification, String actor, String idempotencyKey, List<Long> selectedParcelIds) {
        return approve(exceptionId, revision, justification, actor, idempotencyKey, selectedParcelIds, null);
    }

    public PermitCollectionIdempotencyService.Response approve(long exceptionId, long revision, String justification, String actor, String idempotencyKey, List<Long> selectedParcelIds, Long selectedPermitId) {
        return decide(exceptionId, revision, "APPROVE", justification, actor, idempotencyKey, selectedParcelIds, selectedPermitId);
    }

    private PermitCollectionIdempotencyService.Response decide(long exceptionId, long revision, String decision, String justification, String actor, String idempotencyKey, List<Long> selectedParcelIds, Long selectedPermitId) {
        // The justification must be nonblank, at most 2048 characters, and free of control
        // characters such as newlines; the revision may be zero but the exception ID must be
        // positive.
        if (exceptionId <= 0L || revision < 0L || justification == null || justification.isBlank()
                || justification.length() > 2048
                || justification.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("A valid exception revision and bounded nonblank justification are required");
        }
        // Null and non-positive IDs are checked before Set.copyOf, which would throw
        // NullPointerException on a null element; duplicates are caught by size, so [5, 5] gives a
        // set of size 1 against a list of 2 and is rejected.
        if (selectedParcelIds == null || selectedParcelIds.stream().anyMatch(id -> id == null || id <= 0L)
                || Set.copyOf(selectedParcelIds).size() != selectedParcelIds.size()) {
            throw new IllegalArgumentException("Parcel selections must be distinct positive demonstrated IDs");
        }
        List<Long> selection = List.copyOf(selectedParcelIds);
        // A dossier selection and a parcel selection are mutually exclusive, and the dossier ID
        // must be positive.
        if (selectedPermitId != null && (selectedPermitId <= 0L || !selection.isEmpty())) {
            throw new IllegalArgumentException("A positive demonstrated dossier selection cannot be combined with parcel selection");
        }
        // Insertion order keeps the key order fixed, so identical requests serialize to the same
        // payload; optional keys are added only when present, so a plain decision has four keys.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("exceptionId", exceptionId);
        request.put("revision", revision);
        request.put("decision", decision);
        request.put("justification", justification);
        if (!selection.isEmpty()) {
            request.put("selectedParcelIds", selection);
        }
        if (selectedPermitId != null) {
            request.put("selectedPermitId", selectedPermitId);
        }
        String payload = mapper.writeValueAsString(request);
        // The decision work runs inside this callback, which returns a 200 response with the
        // resulting exception serialized as JSON.
        return idempotency.execute(actor, "collection-exception-decision", idempotencyKey,
                payload, null, () -> {
                    // One instant is taken so that association, publication and the recorded
                    // decision all share the same timestamp.
                    Instant now = clock.instant();
                    JdbcPermitCollectionReviewRepository.CollectionException exception;
                    if ("APPROVE".equals(decision)) {
                        JdbcPermitCollectionReviewRepository.CollectionException pending =
                                reviews.lockPending(exceptionId, revision);
                        // Dossier confirmation is allowed only when the pending exception still
                        // targets exactly the selected permit. Its candidates must be exactly that
                        // one ID, its proposal must be an UPDATE that permits APPROVE, and its
                        // reason must be ACCESS_POLICY_REVIEW. For example, candidates [7] with
                        // selection 7 pass, while [7, 9] fail.
                        if (selectedPermitId != null && (!selectedPermitId.equals(pending.permitId())
                                || !pending.candidatePermitIds().equals(List.of(selectedPermitId))
                                || pending.proposal() == null
                                || !"UPDATE".equals(pending.proposal().action())
                                || !"ACCESS_POLICY_REVIEW".equals(pending.reasonCode())
                                || !pending.proposal().permittedDecisions().contains("APPROVE"))) {
                            throw new PermitCollectionException("REVIEW_NOT_ALLOWED",
                                    HttpStatus.CONFLICT,
                                    "Dossier confirmation requires the unchanged demonstrated "
                                            + "proposal target");
                        }
                        long permitId;
                        // Only an ASSOCIATE proposal consumes the parcel selection; any other
                        // approval publishes the reviewed candidate and refuses a nonempty
                        // selection.
                        if (pending.proposal() != null
                                && "ASSOCIATE".equals(pending.proposal().action())) {
                            permitId = reviews.associate(pending, selection, now);
                        } else {
                            if (!selection.isEmpty()) {
                                throw new IllegalArgumentException(
                                        "This proposal does not permit parcel selection");
                            }
                            permitId =
                                    publisher.publishReviewedCandidate(exceptionId, now);
                        }
                        if (selectedPermitId != null) {
                            // The permit produced by the approval must still be the dossier the
                            // caller chose; otherwise the decision is reported as stale.
                            if (permitId != selectedPermitId.longValue()) {
                                throw new PermitCollectionException("REVIEW_STALE",
                                        HttpStatus.CONFLICT,
                                        "The demonstrated dossier target has changed");
                            }
                            reviews.recordPermitSelection(exceptionId, selectedPermitId);
                        }
                        exception = reviews.recordDecision(exceptionId, revision, "APPROVED",
                                permitId, actor, justification, now);
                    } else {
                        // Rejection writes through its own repository call and never touches
                        // association or publication.
                        exception = reviews.reject(exceptionId, revision, actor, justification,
                                now);
                    }
                    Map<String, Object> auditDetails = new LinkedHashMap<>();
                    auditDetails.put("sourceId", exception.sourceId());
                    auditDetails.put("runId", exception.runId());
                    auditDetails.put("outcome", exception.reviewStatus());
                    if (exception.documentVersionId() != null) {
                        auditDetails.put("versionId", exception.documentVersionId());
                    }
                    if (selectedPermitId != null) {
                        auditDetails.put("permitId", selectedPermitId);
                    }
                    // One correlation ID ties together every audit event written for this
                    // decision.
                    String correlationId = UUID.randomUUID().toString();
                    if (selection.isEmpty()) {
                        audit.recordPermitCollectionEvent(actor, "COLLECTION_REVIEW",
                                correlationId,
                                auditDetails);
                    } else {
                        // One audit event is recorded per selected parcel.
                        for (long parcelId : selection) {
                            // The same details map is reused, and its parcelId entry is replaced
                            // on each pass of the loop.
                            auditDetails.put("parcelId", parcelId);
                            audit.recordPermitCollectionEvent(actor, "COLLECTION_REVIEW",
                                    correlationId,
                                    auditDetails);
                        }
                    }
                    return new PermitCollectionIdempotencyService.Response(200,
                            mapper.writeValueAsString(exception), null);
                });
    }
}
