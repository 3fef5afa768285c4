/*
 * Publishes the permit candidates extracted from one source document version into permit records
 * while a collection lease is held, and separately publishes one approved review candidate.
 * publish checks the request, records a non-publish outcome for incomplete or unsupported
 * extractions, and otherwise runs publishTransaction in one transaction. That transaction
 * re-checks the lease, run and version, then handles each candidate in turn: it resolves the
 * identity, stores the evidence, and either stages a review exception or projects the fields onto
 * the permit record. applyProjection is shared with publishReviewedCandidate; it reconciles
 * asserted fields, rewrites the record and its parcel links, and appends protected history.
 * Failures other than a stale claim are recorded as FAILED outside the rolled-back transaction.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentDigests;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor;
import com.sellatix.cadastral.ingestion.document.ProtectedEvidencePayload;
import com.sellatix.cadastral.ingestion.reconciliation.PermitReviewEligibility;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitDocumentEventRepository;
import com.sellatix.cadastral.repository.JdbcPermitEvidenceRepository;
import com.sellatix.cadastral.repository.JdbcPermitParcelReferenceRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Stateless apart from its injected collaborators, so one instance serves concurrent publications;
 * all coordination between them happens through row locks taken in the SQL below.
 */
@Service
public class PermitVersionPublisher {
    /**
     * Only these three document kinds can be published. publish treats any other kind as
     * UNSUPPORTED, and eventKind returns null for it.
     */
    private static final Map<PermitDocumentExtractor.DocumentKind, PermitCollectionTypes.EvidenceEventKind> EVENT_KINDS =
            Map.of(PermitDocumentExtractor.DocumentKind.DEPOSIT_NOTICE, PermitCollectionTypes.EvidenceEventKind.DEPOSIT,
                    PermitDocumentExtractor.DocumentKind.DECISION, PermitCollectionTypes.EvidenceEventKind.DECISION,
                    PermitDocumentExtractor.DocumentKind.CORRECTION, PermitCollectionTypes.EvidenceEventKind.CORRECTION);
    /**
     * Whitelist of asserted field names that may reach permit_records columns. applyProjection
     * drops other asserted keys before reconciling, and changedValues compares only these names.
     */
    private static final Set<String> PROJECTION_FIELDS = Set.of("permitReference", "family", "status",
            "depositDate", "decisionDate", "workDescription", "parcelReferenceOriginal",
            "procedureCategory", "procedureCategoryOriginal");
    private final JdbcTemplate jdbc;
    /**
     * Built once from the injected manager with default TransactionTemplate settings; every
     * transactional unit in this class goes through it.
     */
    private final TransactionTemplate transactions;
    private final JdbcPermitCollectionRepository collectionRepository;
    private final JdbcPermitEvidenceRepository evidenceRepository;
    private final PermitEvidenceReconciler reconciler;
    /**
     * Used to protect JSON written into history and review rows, and to reveal the stored asserted
     * fields and proof when a review is approved.
     */
    private final ProtectedEvidencePayload protection;
    private final AuditLoggingService audit;
    private final PermitCollectionObservability observability;
    private final JdbcPermitDocumentEventRepository documentEvents;
    private final ObjectMapper mapper;
    /**
     * Turns parcel reference text into parcel ids; an empty result means the reference matched no
     * parcel.
     */
    private final JdbcPermitParcelReferenceRepository parcelReferences;

    public PermitVersionPublisher(JdbcTemplate jdbc, PlatformTransactionManager transactionManager,
                                  JdbcPermitCollectionRepository collectionRepository,
                                  JdbcPermitEvidenceRepository evidenceRepository,
                                  PermitEvidenceReconciler reconciler, ProtectedEvidencePayload protection,
                                  AuditLoggingService audit, PermitCollectionObservability observability,
                                  ObjectMapper mapper,
                                  JdbcPermitDocumentEventRepository documentEvents,
                                  JdbcPermitParcelReferenceRepository parcelReferences) {
        this.jdbc = jdbc;
        this.transactions = new TransactionTemplate(transactionManager);
        this.collectionRepository = collectionRepository;
        this.evidenceRepository = evidenceRepository;
        this.reconciler = reconciler;
        this.protection = protection;
        this.audit = audit;
        this.observability = observability;
        this.documentEvents = documentEvents;
        this.mapper = mapper;
        this.parcelReferences = parcelReferences;
    }

    /**
     * Returns zero counts for an extraction that cannot be published, and otherwise the
     * per-candidate counts from publishTransaction. The success stage is sent to observability
     * only after the transaction has committed, so a rollback never reports COMPLETED or
     * AWAITING_REVIEW.
     */
    public PublishResult publish(JdbcPermitCollectionRepository.Claim claim, PublicationRequest request,
                                  Instant now) {
        // Throws IllegalArgumentException before any transaction starts, so a malformed request
        // leaves no work outcome, exception row or counter change behind.
        validate(claim, request, now);
        // UNSUPPORTED completeness maps to stage UNSUPPORTED with reason UNSUPPORTED_DOCUMENT;
        // every other non-COMPLETE value maps to stage FAILED with reason EXTRACTION_INCOMPLETE.
        if (request.extraction().completeness() != PermitDocumentExtractor.Completeness.COMPLETE) {
            return transactions.execute(ignored -> recordNonPublishOutcome(claim, request, now,
                    request.extraction().completeness() == PermitDocumentExtractor.Completeness.UNSUPPORTED
                            ? "UNSUPPORTED" : "FAILED",
                    request.extraction().completeness() == PermitDocumentExtractor.Completeness.UNSUPPORTED
                            ? "UNSUPPORTED_DOCUMENT" : "EXTRACTION_INCOMPLETE"));
        }
        // A complete extraction is still unpublishable when its kind is outside EVENT_KINDS or it
        // produced no candidates. That case is recorded as UNSUPPORTED and is not published with
        // zero dossiers.
        if (!EVENT_KINDS.containsKey(request.extraction().documentKind()) ||
                request.extraction().candidates().isEmpty()) {
            return transactions.execute(ignored ->
                    recordNonPublishOutcome(claim, request, now, "UNSUPPORTED", "UNSUPPORTED_DOCUMENT"));
        }
        try {
            // Any exception thrown inside rolls back every permit, evidence row, counter and work
            // outcome written for this version.
            PublishResult result = transactions.execute(ignored -> publishTransaction(claim, request, now));
            // The stage is AWAITING_REVIEW if at least one candidate was staged for review, and
            // COMPLETED otherwise.
            observability.recordWorkStage(request.actorKind(), request.correlationId(), claim.sourceId(),
                    claim.runId(), result.awaitingReview() > 0 ? "AWAITING_REVIEW" : "COMPLETED", 1);
            return result;
        } catch (RuntimeException failure) {
            // A stale claim means this caller no longer owns the lease, so nothing is written for
            // it. Other failures are recorded as FAILED by separate statements after the rollback.
            if (!isStaleClaim(failure)) {
                try {
                    recordFailure(claim, request, now, "PUBLICATION_FAILED");
                } catch (RuntimeException outcomeFailure) {
                    // If recording the failure also fails, that error is attached as suppressed,
                    // so the original publication failure is still the exception that propagates.
                    failure.addSuppressed(outcomeFailure);
                }
            }
            throw failure;
        }
    }

    /**
     * Publishes the evidence behind one PENDING import exception after approval and returns the
     * permit id, creating the permit when the proposal was a CREATE. Everything runs in one
     * transaction, so any refusal rolls back a permit created earlier in the same call. The call
     * always goes through applyProjection, so an approved candidate is written the same way as an
     * automatic one.
     */
    long publishReviewedCandidate(long exceptionId, Instant now) {
        return transactions.execute(ignored -> {
            // Lock the owning source before the evidence rows are read.
            jdbc.query("""
                            SELECT pcs.source_id FROM permit_collection_sources pcs
                              JOIN permit_collection_runs cr ON cr.source_id=pcs.source_id
                              JOIN import_exceptions ie ON ie.run_id=cr.run_id
                             WHERE ie.id=? FOR UPDATE OF pcs
                            """,
                    (row, number) -> row.getLong(1), exceptionId);
            // Links the exception to its run, source, evidence, document version and the
            // provenance row for the exception's candidate key. The version must belong to the
            // run's source. retention_deadline is the earlier of the evidence and provenance
            // deadlines. retained_payloads is true only when both deadlines and both protected
            // payloads are present. scope_matches requires the evidence issuer and commune to
            // equal the source's own.
            List<ReviewedEvidence> evidence = jdbc.query("""
                            SELECT e.id, e.permit_id, ie.permit_id AS proposed_permit_id, e.original_reference, e.family, e.procedure_category,
                                   e.procedure_category_original, e.effective_date, e.date_kind, e.present_fields,
                                   e.asserted_fields, e.evidence_digest, e.event_kind, e.correction_target_id,
                                   ep.record_key, ep.pages, ep.protected_proof, sd.id AS version_id,
                                   cr.source_id, cr.run_id, pcs.issuer_key, pcs.commune_code,
                                   LEAST(e.retention_deadline, ep.retention_deadline) AS retention_deadline,
                                   e.retention_deadline IS NOT NULL AND ep.retention_deadline IS NOT NULL
                                       AND e.asserted_fields IS NOT NULL AND ep.protected_proof IS NOT NULL AS retained_payloads,
                                   sd.extraction_status, e.confidence, ie.reason_code, ie.action,
                                   e.issuer_key=pcs.issuer_key AND e.commune_code=pcs.commune_code AS scope_matches
                              FROM import_exceptions ie
                              JOIN permit_collection_runs cr ON cr.run_id=ie.run_id
                              JOIN permit_collection_sources pcs ON pcs.source_id=cr.source_id
                              JOIN permit_evidence e ON e.id=ie.evidence_id
                              JOIN source_documents sd ON sd.id=ie.document_version_id AND sd.source_id=cr.source_id
                              JOIN permit_evidence_provenance ep ON ep.evidence_id=e.id AND ep.version_id=sd.id
                                AND ep.source_id=cr.source_id AND ep.record_key=ie.candidate_key
                             WHERE ie.id=? AND ie.review_status='PENDING'
                             FOR UPDATE OF e, sd, ep
                            """,
                    (row, number) -> {
                        // The evidence's permit must still be the permit the exception proposed.
                        // Objects.equals treats two nulls as equal, which is the unassigned CREATE
                        // case; any later assignment makes the proposal stale.
                        if (!Objects.equals(row.getObject("permit_id", Long.class),
                                row.getObject("proposed_permit_id", Long.class))) {
                            throw new PermitCollectionException("REVIEW_STALE", HttpStatus.CONFLICT,
                                    "Proposal identity is stale; reload the current evidence");
                        }
                        // A null deadline is passed on as null, and the eligibility check then
                        // decides whether evidence without a deadline qualifies.
                        Timestamp retentionDeadline = row.getTimestamp("retention_deadline");
                        // A corrected reference is a CREATE proposal raised as
                        // REFERENCE_AMBIGUOUS, inside the source's scope, that
                        // correctedReferenceSpacing accepts. That check is given a fresh
                        // resolution of the original reference against the source issuer and the
                        // trimmed commune code.
                        boolean correctedReference = row.getBoolean("scope_matches")
                                && "CREATE".equals(row.getString("action"))
                                && "REFERENCE_AMBIGUOUS".equals(row.getString("reason_code"))
                                && PermitReviewEligibility.correctedReferenceSpacing(
                                row.getString("reason_code"), row.getString("confidence"),
                                row.getString("original_reference"), row.getObject("permit_id", Long.class),
                                evidenceRepository.resolve(row.getString("issuer_key"),
                                        row.getString("commune_code").trim(), row.getString("original_reference")));
                        // Approval needs retained payloads, a reason of ACCESS_POLICY_REVIEW or a
                        // corrected reference, and demonstratedRetainedEvidence returning true.
                        // For a corrected reference the stored confidence is replaced by
                        // DEMONSTRATED, because applyCandidate stores such evidence as AMBIGUOUS.
                        // Every other reason code, including COMMUNE_MISMATCH, PROJECTION_CONFLICT
                        // and CORRECTION_LINEAGE_REQUIRED, is refused here.
                        if (!(row.getBoolean("retained_payloads")
                                && ("ACCESS_POLICY_REVIEW".equals(row.getString("reason_code")) || correctedReference)
                                && PermitReviewEligibility.demonstratedRetainedEvidence(correctedReference
                                        ? "DEMONSTRATED" : row.getString("confidence"), row.getBoolean("scope_matches"),
                                row.getString("extraction_status"),
                                retentionDeadline == null ? null : retentionDeadline.toInstant(), now))) {
                            throw reviewNotAllowed();
                        }
                        String digest = row.getString("evidence_digest");
                        // The asserted fields are revealed under a context tied to the evidence
                        // digest and parsed as a JSON map. A parse failure propagates out of the
                        // row mapper and rolls back the approval.
                        Map<String, Object> assertions = mapper.readValue(protection.reveal(
                                row.getBytes("asserted_fields"), "permit-evidence-fields:v1:" + digest),
                                new TypeReference<Map<String, Object>>() {
                                });
                        String recordKey = row.getString("record_key");
                        // pages and present_fields are SQL arrays; the casts expect integer and
                        // text elements respectively.
                        List<Integer> pages = List.of((Integer[]) row.getArray("pages").getArray());
                        Set<String> presentFields = Set.of(
                                (String[]) row.getArray("present_fields").getArray());
                        // The proof context combines the evidence id, the version id and the
                        // record key, so the reveal is asked for exactly this row's proof.
                        String proof = new String(protection.reveal(row.getBytes("protected_proof"),
                                "permit-evidence-proof:v1:" + row.getLong("id") + ":"
                                        + row.getLong("version_id") + ":" + recordKey), StandardCharsets.UTF_8);
                        // Rebuilds the extractor's Candidate from the stored columns, so the
                        // projection and association steps below receive the same shape that
                        // publish gives them.
                        PermitDocumentExtractor.Candidate candidate = new PermitDocumentExtractor.Candidate(
                                recordKey, row.getString("original_reference"),
                                row.getString("procedure_category"), row.getString("procedure_category_original"),
                                row.getObject("effective_date", LocalDate.class), row.getString("date_kind"),
                                presentFields, assertions, pages, proof,
                                row.getObject("correction_target_id", Long.class));
                        return new ReviewedEvidence(row.getLong("id"),
                                row.getObject("permit_id", Long.class), row.getLong("source_id"),
                                row.getLong("run_id"), row.getLong("version_id"),
                                row.getString("issuer_key"), row.getString("commune_code").trim(), digest,
                                PermitCollectionTypes.EvidenceEventKind.valueOf(row.getString("event_kind")),
                                candidate);
                    }, exceptionId);
            // Zero rows means the exception is no longer PENDING or one of the joins found
            // nothing, for example a provenance row with a different candidate key. More than one
            // row is refused as well.
            if (evidence.size() != 1) {
                throw reviewNotAllowed();
            }
            ReviewedEvidence reviewed = evidence.getFirst();
            // applyProjection needs a first page for the history entry's page number and location.
            // A correction without a target has no lineage to reconcile against, so both cases are
            // refused.
            if (reviewed.candidate().pages().isEmpty() ||
                    reviewed.eventKind() == PermitCollectionTypes.EvidenceEventKind.CORRECTION &&
                            reviewed.candidate().correctionTargetId() == null) {
                throw reviewNotAllowed();
            }
            // Resolved again while the source, evidence and version rows are locked, so the result
            // below reflects current identities and not those seen when the exception was raised.
            PermitIdentityResolver.Resolution resolution = evidenceRepository.resolve(reviewed.issuerKey(),
                    reviewed.communeCode(), reviewed.candidate().originalReference());
            // && binds tighter than ||, so there are two stale cases. Unassigned evidence whose
            // reference no longer resolves as NEW is stale, and so is assigned evidence whose
            // reference now resolves to a different permit.
            if (reviewed.permitId() == null
                    && resolution.outcome() != PermitIdentityResolver.Outcome.NEW
                    || reviewed.permitId() != null
                    && !reviewed.permitId().equals(resolution.permitId())) {
                throw new PermitCollectionException("REVIEW_STALE", HttpStatus.CONFLICT,
                        "Proposal identity is stale; reload the current evidence");
            }
            boolean created = reviewed.permitId() == null;
            // A reviewed permit takes a source record reference scoped to the document, because
            // publicationId is passed as null. Version 42 with record key r7 gives document-42-r7.
            long permitId = created ? createPermit(reviewed.sourceId(), reviewed.runId(), reviewed.versionId(),
                    reviewed.issuerKey(), reviewed.communeCode(), reviewed.candidate(),
                    text(reviewed.candidate().assertedFields().get("family")), resolution.canonicalReference(),
                    stableSourceRecordReference(null, reviewed.versionId(), reviewed.candidate().recordKey()))
                    : reviewed.permitId();
            if (created) {
                // Registers the new identity at the same step that publish uses. The permit_id IS
                // NULL guard attaches the evidence only if nothing else has claimed it in the
                // meantime.
                evidenceRepository.registerIdentity(permitId, reviewed.issuerKey(), reviewed.communeCode(),
                        resolution.canonicalReference(), text(reviewed.candidate().assertedFields().get("family")),
                        1);
                jdbc.update("UPDATE permit_evidence SET permit_id=? WHERE id=? AND permit_id IS NULL",
                        permitId, reviewed.evidenceId());
            }
            // Maps the stored event kind back to a document kind, so that eventKind(documentKind)
            // inside applyProjection yields the same event kind name for the history entry.
            PermitDocumentExtractor.DocumentKind projectionKind = switch (reviewed.eventKind()) {
                case DEPOSIT -> PermitDocumentExtractor.DocumentKind.DEPOSIT_NOTICE;
                case DECISION -> PermitDocumentExtractor.DocumentKind.DECISION;
                case CORRECTION -> PermitDocumentExtractor.DocumentKind.CORRECTION;
                default -> throw reviewNotAllowed();
            };
            // History is written only when this permit has no entry for this evidence yet, so
            // approving evidence that already has history does not add a second entry.
            boolean historyAbsent = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM permit_history_entries WHERE permit_id=? AND evidence_id=?
                    """, Long.class, permitId, reviewed.evidenceId()) == 0;
            ProjectionResult projection = applyProjection(permitId, reviewed.sourceId(), reviewed.runId(),
                    reviewed.versionId(), projectionKind, reviewed.candidate(), resolution.canonicalReference(),
                    reviewed.digest(), historyAbsent, created, reviewed.candidate().correctionTargetId(), now);
            // Unlike publish, which stages a PROJECTION_CONFLICT exception, a conflict here
            // refuses the approval and rolls back the whole transaction, including any permit
            // created above.
            if (projection.conflicted()) {
                throw reviewNotAllowed();
            }
            addAssociationWarning(reviewed.runId(), reviewed.versionId(), reviewed.candidate(),
                    reviewed.evidenceId(), permitId);
            return permitId;
        });
    }

    /**
     * Returns the exception instead of throwing it, so callers write throw reviewNotAllowed() and
     * the switch default can use it as an expression.
     */
    private static PermitCollectionException reviewNotAllowed() {
        return new PermitCollectionException("REVIEW_NOT_ALLOWED", HttpStatus.CONFLICT,
                "Approval requires complete retained demonstrated evidence and a conflict-free proposal");
    }

    /**
     * Order matters here. The source rows are locked and the lease validated, then the run, then
     * the version, and only after that does any write happen. Candidates are applied one by one,
     * and the document-level events, outcome, report, version status, publication pointer, run
     * counters and audit follow in the same transaction.
     */
    private PublishResult publishTransaction(JdbcPermitCollectionRepository.Claim claim,
                                              PublicationRequest request, Instant now) {
        // Reads and locks the collection source and its backing source row. A run flagged
        // manual_automatic_publication reports its policy as TRUSTED_AUTOMATIC whatever the
        // source's own policy is. If the run does not belong to the source, queryForObject finds
        // no row and throws, and publish records that as a failure.
        SourceState source = jdbc.queryForObject("""
                        SELECT pcs.issuer_key, pcs.commune_code,
                               CASE WHEN cr.manual_automatic_publication THEN 'TRUSTED_AUTOMATIC'
                                    ELSE pcs.publication_policy END AS publication_policy, pcs.retention_profile,
                               pcs.collection_enabled, ps.enabled, pcs.lease_generation, pcs.lease_owner,
                               pcs.lease_expires_at
                          FROM permit_collection_sources pcs JOIN permit_sources ps ON ps.id=pcs.source_id
                          JOIN permit_collection_runs cr ON cr.source_id=pcs.source_id AND cr.run_id=?
                         WHERE pcs.source_id=? FOR UPDATE OF pcs, ps
                        """,
                (row, number) -> new SourceState(row.getString("issuer_key"),
                        row.getString("commune_code").trim(), row.getString("publication_policy"),
                        row.getString("retention_profile"), row.getBoolean("collection_enabled"),
                        row.getBoolean("enabled"), row.getLong("lease_generation"),
                        row.getObject("lease_owner", UUID.class),
                        row.getTimestamp("lease_expires_at") == null ? null
                                : row.getTimestamp("lease_expires_at").toInstant()),
                claim.runId(), claim.sourceId());
        // A manual claim may only publish a version whose origin is MANUAL; validate has already
        // tied a MANUAL origin to a manual upload key.
        boolean manual = collectionRepository.isManualClaim(claim);
        if (manual && !"MANUAL".equals(request.origin())) {
            throw new IllegalArgumentException(
                    "A manual claim can publish only its retained manual input");
        }
        // Collection must be enabled unless the claim is manual, and the backing source must
        // always be enabled. The lease owner and generation must match the claim, and the lease
        // must expire strictly after now. Any failure is a stale claim, which publish does not
        // record as a work failure.
        if ((!manual && !source.collectionEnabled()) || !source.backingEnabled()
                || source.leaseOwner() == null || !source.leaseOwner().equals(claim.owner())
                || source.leaseGeneration() != claim.leaseGeneration() || source.leaseExpiresAt() == null
                || !source.leaseExpiresAt().isAfter(now)) {
            throw staleClaim();
        }
        // The request's retention profile must equal the source's, and its deadline must still lie
        // in the future. validate checks only that the deadline is non-null.
        if (!Objects.equals(source.retentionProfile(), request.retentionProfile())
                || !request.retentionDeadline().isAfter(now)) {
            throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.SERVICE_UNAVAILABLE,
                    "Approved evidence retention is not available");
        }
        // Locks the run row for this lease generation. Any status other than RUNNING, including a
        // null status, makes the claim stale.
        String runStatus = jdbc.queryForObject("""
                SELECT status FROM permit_collection_runs
                 WHERE run_id=? AND source_id=? AND lease_generation=? FOR UPDATE
                """, String.class, claim.runId(), claim.sourceId(), claim.leaseGeneration());
        if (!"RUNNING".equals(runStatus)) {
            throw staleClaim();
        }
        // Checked before the first write, so a version conflict leaves only the failure record
        // that publish writes after the rollback.
        verifyVersion(claim, request);
        // Marks the work item PUBLISHING inside the transaction; the final outcome for the same
        // work key is recorded below, before commit.
        collectionRepository.recordWorkOutcome(claim, request.workKey(), request.manualUploadKey(),
                request.publicationId(), "PUBLISHING", null, null, now);
        // Sorting by normalized reference makes the processing order independent of the order the
        // extractor produced.
        List<PermitDocumentExtractor.Candidate> candidates = request.extraction().candidates().stream()
                .sorted(Comparator.comparing(candidate ->
                        PermitIdentityResolver.normalizeReference(candidate.originalReference())))
                .toList();
        int created = 0;
        int updated = 0;
        int unchanged = 0;
        int awaitingReview = 0;
        int unassociated = 0;
        // Each candidate adds to exactly one of the four outcome counters. Any outcome other than
        // AWAITING_REVIEW also counts as unassociated when its permit has no ACTIVE link
        // afterwards. Staged candidates skip that query, which matters because their permit id may
        // be null.
        for (PermitDocumentExtractor.Candidate candidate : candidates) {
            CandidateResult outcome = applyCandidate(claim, request, source, candidate, now);
            switch (outcome.kind()) {
                case CREATED -> created++;
                case UPDATED -> updated++;
                case UNCHANGED -> unchanged++;
                case AWAITING_REVIEW -> awaitingReview++;
            }
            if (outcome.kind() != CandidateOutcome.AWAITING_REVIEW && jdbc.queryForObject("""
                    SELECT COUNT(*) FROM permit_links WHERE permit_id=? AND status='ACTIVE'
                    """, Long.class, outcome.permitId()) == 0) {
                unassociated++;
            }
        }
        // Runs after all candidates are applied, so evidence stored for this version in this
        // transaction counts as present when earlier records are compared.
        recordRemovedRecordEvents(request, candidates, now);
        // A replacement event is recorded only for a changed remote publication; manual versions
        // have no publication id.
        if (request.documentOutcome() == DocumentOutcome.CHANGED && request.publicationId() != null) {
            documentEvents.recordReplacement(claim, request.publicationId(), request.versionId(), now);
        }
        // The final outcome is AWAITING_REVIEW with reason CANDIDATE_REVIEW_REQUIRED if any
        // candidate was staged, and COMPLETED with no reason otherwise.
        collectionRepository.recordWorkOutcome(claim, request.workKey(), request.manualUploadKey(),
                request.publicationId(), awaitingReview > 0 ? "AWAITING_REVIEW" : "COMPLETED",
                awaitingReview > 0 ? "CANDIDATE_REVIEW_REQUIRED" : null, null, now);
        // The report stage is AWAITING_REVIEW when any candidate waits for review, and otherwise
        // the document outcome name such as CHANGED. The fourth dossier count is passed as zero on
        // this path.
        collectionRepository.recordWorkReport(claim, request.workKey(), request.versionId(),
                awaitingReview > 0 ? "AWAITING_REVIEW" : request.documentOutcome().name(),
                new JdbcPermitCollectionRepository.DossierCounts(created, updated, unchanged, 0,
                        awaitingReview, unassociated), now);
        // Marks the version COMPLETE with the parser details. COALESCE keeps an existing retention
        // deadline and fills in the request's deadline only when none is set.
        jdbc.update("""
                        UPDATE source_documents
                           SET extraction_status='COMPLETE', parser_profile=?, parser_version=?, page_count=?,
                               retention_deadline=COALESCE(retention_deadline, ?)
                         WHERE id=? AND source_id=?
                        """, request.extraction().parserProfile(), request.extraction().parserVersion(),
                request.extraction().pageCount(), Timestamp.from(request.retentionDeadline()),
                request.versionId(), claim.sourceId());
        // Moves the publication's latest version pointer to this version, but only for REMOTE
        // publications of this source.
        if (request.publicationId() != null) {
            jdbc.update("""
                            UPDATE permit_publications SET latest_version_id=?
                             WHERE id=? AND source_id=? AND origin='REMOTE'
                            """,
                    request.versionId(), request.publicationId(), claim.sourceId());
        }
        // Exactly one document counter moves per version. Any staged candidate routes the document
        // to the awaiting-review count; otherwise the outcome picks the counter. Example: a
        // CHANGED version with 2 created and 1 staged candidate adds 1 to
        // document_awaiting_review_count, 0 to document_changed_count, 2 to dossier_created_count
        // and 1 to dossier_awaiting_review_count.
        jdbc.update("""
                                UPDATE permit_collection_runs
                                   SET document_new_count=document_new_count+?,
                                       document_changed_count=document_changed_count+?,
                                       document_unchanged_count=document_unchanged_count+?,
                                       document_awaiting_review_count=document_awaiting_review_count+?,
                                       dossier_created_count=dossier_created_count+?,
                                       dossier_updated_count=dossier_updated_count+?,
                                       dossier_unchanged_count=dossier_unchanged_count+?,
                                       dossier_awaiting_review_count=dossier_awaiting_review_count+?,
                                       dossier_unassociated_count=dossier_unassociated_count+?
                                 WHERE run_id=? AND lease_generation=? AND status='RUNNING'
                                """,
                request.documentOutcome() == DocumentOutcome.NEW && awaitingReview == 0 ? 1 : 0,
                request.documentOutcome() == DocumentOutcome.CHANGED && awaitingReview == 0 ? 1 : 0,
                request.documentOutcome() == DocumentOutcome.UNCHANGED && awaitingReview == 0 ? 1 : 0,
                awaitingReview > 0 ? 1 : 0, created, updated, unchanged, awaitingReview, unassociated,
                claim.runId(), claim.leaseGeneration());
        // Map.of rejects null values, so a manual version reports its version id as the
        // publication id. dossierCount leaves out staged candidates, while documentCount counts
        // every candidate.
        audit.recordPermitCollectionEvent(request.actor(), "COLLECTION_PUBLICATION",
                request.correlationId(), Map.of("sourceId", claim.sourceId(), "runId", claim.runId(),
                        "publicationId", request.publicationId() == null ? request.versionId()
                                : request.publicationId(), "versionId", request.versionId(),
                        "documentCount", candidates.size(), "dossierCount", created + updated + unchanged,
                        "outcome", awaitingReview > 0 ? "AWAITING_REVIEW" : "COMPLETE"));
        return new PublishResult(request.versionId(), created, updated, unchanged, awaitingReview);
    }

    /**
     * Handles one candidate end to end. It resolves the identity, creates the permit when the
     * reference is NEW and no review is needed, and stores the evidence. It then stages a review
     * exception, or projects the fields and adds a parcel association warning when one applies.
     * The returned permit id is null only for a review staged before any projection.
     */
    private CandidateResult applyCandidate(JdbcPermitCollectionRepository.Claim claim, PublicationRequest request,
                                            SourceState source, PermitDocumentExtractor.Candidate extracted,
                                            Instant now) {
        // A missing family assertion gives null, which is passed on to permit creation, identity
        // registration and evidence.
        String family = text(extracted.assertedFields().get("family"));
        PermitIdentityResolver.Resolution resolution = evidenceRepository.resolve(source.issuerKey(),
                source.communeCode(), extracted.originalReference());
        Long permitId = resolution.permitId();
        String normalizedReference = resolution.canonicalReference();
        // EXACT, ALIAS and NEW resolutions count as demonstrated identity. Any other outcome,
        // COMMUNE_MISMATCH included, makes the evidence AMBIGUOUS and forces review.
        boolean demonstratedIdentity = resolution.outcome() == PermitIdentityResolver.Outcome.EXACT
                || resolution.outcome() == PermitIdentityResolver.Outcome.ALIAS
                || resolution.outcome() == PermitIdentityResolver.Outcome.NEW;
        // Under the REVIEW_REQUIRED policy even demonstrated identities are staged; the
        // TRUSTED_AUTOMATIC override from the run bypasses this.
        boolean stageReview = !demonstratedIdentity || "REVIEW_REQUIRED".equals(source.publicationPolicy());
        PermitCollectionTypes.EvidenceConfidence confidence = demonstratedIdentity
                ? PermitCollectionTypes.EvidenceConfidence.DEMONSTRATED
                : PermitCollectionTypes.EvidenceConfidence.AMBIGUOUS;
        boolean createdPermit = false;
        // A staged NEW candidate gets no permit now. publishReviewedCandidate creates it on
        // approval, and until then the evidence is stored without a permit id.
        if (resolution.outcome() == PermitIdentityResolver.Outcome.NEW && !stageReview) {
            permitId = createPermit(claim.sourceId(), claim.runId(), request.versionId(),
                    source.issuerKey(), source.communeCode(), extracted, family,
                    normalizedReference, stableSourceRecordReference(request, extracted));
            evidenceRepository.registerIdentity(permitId, source.issuerKey(), source.communeCode(),
                    normalizedReference, family, 1);
            createdPermit = true;
        }
        // Non-null here, because publish already rejected document kinds outside EVENT_KINDS.
        PermitCollectionTypes.EvidenceEventKind eventKind = eventKind(request.extraction().documentKind());
        PermitCollectionTypes.EvidenceCandidate candidate = new PermitCollectionTypes.EvidenceCandidate(
                extracted.recordKey(), extracted.originalReference(), normalizedReference, family,
                extracted.procedureCategory(), extracted.procedureCategoryOriginal(), eventKind, confidence,
                extracted.assertedFields(), extracted.presentFields(), extracted.effectiveDate(),
                extracted.dateKind(), extracted.pages(), extracted.proofText(), extracted.correctionTargetId());
        // Evidence is stored for every candidate, staged or not, so review has retained evidence
        // to approve. Its location is the first page, so each candidate must carry at least one
        // page.
        JdbcPermitEvidenceRepository.EvidenceResult evidence = evidenceRepository.storeEvidence(
                new JdbcPermitEvidenceRepository.EvidenceCommand(source.issuerKey(), source.communeCode(),
                        stageReview && resolution.outcome() == PermitIdentityResolver.Outcome.NEW ? null
                                : permitId, request.versionId(), claim.runId(), claim.sourceId(),
                        request.extraction().parserProfile(), request.extraction().parserVersion(), candidate,
                        "page " + extracted.pages().getFirst()), request.retentionDeadline(), now);
        // A correction must name the record it corrects; without a target it is staged for lineage
        // review even when its identity is demonstrated.
        boolean correctionLineageRequired = eventKind == PermitCollectionTypes.EvidenceEventKind.CORRECTION
                && extracted.correctionTargetId() == null;
        // Reasons are chosen in order: CORRECTION_LINEAGE_REQUIRED, then COMMUNE_MISMATCH, then
        // REFERENCE_AMBIGUOUS, then ACCESS_POLICY_REVIEW. Example: an EXACT match under the
        // REVIEW_REQUIRED policy that is not a correction is staged as ACCESS_POLICY_REVIEW.
        if (stageReview || correctionLineageRequired) {
            addReviewException(claim, request, extracted, evidence.evidenceId(), permitId,
                    correctionLineageRequired ? "CORRECTION_LINEAGE_REQUIRED"
                            : resolution.outcome() == PermitIdentityResolver.Outcome.COMMUNE_MISMATCH
                            ? "COMMUNE_MISMATCH" : !demonstratedIdentity ? "REFERENCE_AMBIGUOUS"
                            : "ACCESS_POLICY_REVIEW");
            return new CandidateResult(CandidateOutcome.AWAITING_REVIEW, null);
        }
        // Passing evidence.created() as newEvidence means publishing evidence that already exists
        // adds no second history entry. The correction target comes from the stored evidence
        // result, not from the extracted candidate.
        ProjectionResult projection = applyProjection(permitId, claim.sourceId(), claim.runId(), request.versionId(),
                request.extraction().documentKind(), extracted, normalizedReference, evidence.digest(),
                evidence.created(), createdPermit, evidence.correctionTargetId(), now);
        // A conflicted projection has written nothing to the permit, so the candidate is staged as
        // an UPDATE review that carries the permit id.
        if (projection.conflicted()) {
            addReviewException(claim, request, extracted, evidence.evidenceId(), permitId,
                    "PROJECTION_CONFLICT");
            return new CandidateResult(CandidateOutcome.AWAITING_REVIEW, permitId);
        }
        addAssociationWarning(claim.runId(), request.versionId(), extracted, evidence.evidenceId(), permitId);
        // New evidence for a NEW reference counts as CREATED. New evidence for an existing permit
        // counts as UPDATED if the projection changed the record, and UNCHANGED otherwise.
        // Evidence that was already stored always counts as UNCHANGED.
        return new CandidateResult(evidence.created() ? resolution.outcome()
                == PermitIdentityResolver.Outcome.NEW ? CandidateOutcome.CREATED
                : projection.changed() ? CandidateOutcome.UPDATED : CandidateOutcome.UNCHANGED
                : CandidateOutcome.UNCHANGED, permitId);
    }

    /**
     * Inserts a published permit straight from the asserted fields, before any reconciliation;
     * applyProjection then rewrites it with createdPermit set. A missing status becomes OBSERVED.
     * The normalized reference fills both permit_reference and canonical_reference, and the work
     * description deadline is copied from the version's evidence retention deadline.
     */
    private long createPermit(long sourceId, long runId, long versionId, String issuerKey, String communeCode,
                               PermitDocumentExtractor.Candidate candidate, String family,
                               String normalizedReference, String sourceRecordReference) {
        String organization = jdbc.queryForObject("SELECT organization_name FROM permit_sources WHERE id=?",
                String.class, sourceId);
        Map<String, Object> fields = candidate.assertedFields();
        return jdbc.queryForObject("""
                        INSERT INTO permit_records
                          (source_id, run_id, source_record_reference, permit_reference, procedure_category,
                           procedure_category_original, permit_family, issuing_organization, status,
                           parcel_reference_original, deposit_date, decision_date, work_description, published,
                           canonical_reference, commune_code, issuer_key, work_description_retention_deadline)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, true, ?, ?, ?,
                            (SELECT evidence_retention_deadline FROM source_documents WHERE id=?))
                        RETURNING id
                        """,
                Long.class, sourceId, runId, sourceRecordReference, normalizedReference,
                        candidate.procedureCategory(), candidate.procedureCategoryOriginal(), family, organization,
                        fields.getOrDefault("status", "OBSERVED"), fields.get("parcelReferenceOriginal"),
                        asDate(fields.get("depositDate")), asDate(fields.get("decisionDate")),
                        fields.get("workDescription"), normalizedReference, communeCode, issuerKey, versionId);
    }

    /**
     * Publication-scoped references stay the same across successive versions of one publication;
     * only manual versions fall back to a document scope.
     */
    private static String stableSourceRecordReference(PublicationRequest request,
                                                       PermitDocumentExtractor.Candidate candidate) {
        return stableSourceRecordReference(request.publicationId(), request.versionId(), candidate.recordKey());
    }

    /**
     * Examples: publication 9 with record key r7 gives publication-9-r7, and version 42 with no
     * publication gives document-42-r7.
     */
    private static String stableSourceRecordReference(Long publicationId, long versionId, String recordKey) {
        String scope = publicationId == null ? "document-" + versionId : "publication-" + publicationId;
        return scope + "-" + recordKey;
    }

    /**
     * Projects the candidate's whitelisted assertions onto a locked permit record. It returns
     * conflicted, with no writes, when the reconciler reports conflicts or a changed parcel
     * reference matches no parcel. Otherwise it rewrites the record if the projection differs,
     * synchronizes parcel links, and adds a protected history entry for new evidence.
     */
    private ProjectionResult applyProjection(long permitId, long sourceId, long runId, long versionId,
                                              PermitDocumentExtractor.DocumentKind documentKind,
                                              PermitDocumentExtractor.Candidate candidate,
                                              String canonicalReference, String evidenceDigest,
                                              boolean newEvidence, boolean createdPermit,
                                              Long correctionTargetId, Instant now) {
        // Locks the permit row before reading it. Dates are stored as ISO text through put so they
        // compare equal to asserted string dates, and null columns are left out of the map. The
        // effective date is the decision date, or the deposit date when no decision date is set.
        CurrentProjection current = jdbc.queryForObject("""
                        SELECT status, deposit_date, decision_date, work_description, parcel_reference_original,
                               procedure_category, procedure_category_original, permit_reference, permit_family
                          FROM permit_records WHERE id=? FOR UPDATE
                        """,
                (row, number) -> {
                    Map<String, Object> values = new LinkedHashMap<>();
                    put(values, "status", row.getString("status"));
                    put(values, "depositDate", row.getObject("deposit_date", LocalDate.class));
                    put(values, "decisionDate", row.getObject("decision_date", LocalDate.class));
                    put(values, "workDescription", row.getString("work_description"));
                    put(values, "parcelReferenceOriginal", row.getString("parcel_reference_original"));
                    put(values, "procedureCategory", row.getString("procedure_category"));
                    put(values, "procedureCategoryOriginal", row.getString("procedure_category_original"));
                    put(values, "permitReference", row.getString("permit_reference"));
                    put(values, "family", row.getString("permit_family"));
                    LocalDate decisionDate = row.getObject("decision_date", LocalDate.class);
                    LocalDate effectiveDate = decisionDate == null
                            ? row.getObject("deposit_date", LocalDate.class) : decisionDate;
                    return new CurrentProjection(values, effectiveDate);
                }, permitId);
        // Null assertions are dropped, so an assertion can change a field but never clear it.
        Map<String, Object> assertions = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : candidate.assertedFields().entrySet()) {
            if (PROJECTION_FIELDS.contains(field.getKey()) && field.getValue() != null) {
                assertions.put(field.getKey(), field.getValue());
            }
        }
        // The resolved canonical reference replaces any asserted permitReference.
        if (canonicalReference != null) {
            assertions.put("permitReference", canonicalReference);
        }
        // Explicit lineage requires a correction target that the repository confirms is the
        // permit's correction target for its current effective date.
        boolean explicitCorrectionLineage = correctionTargetId != null
                && evidenceRepository.isCorrectionTargetForDate(permitId, correctionTargetId,
                current.effectiveDate());
        PermitEvidenceReconciler.Result result = reconciler.reconcile(current.values(), current.effectiveDate(),
                assertions, candidate.effectiveDate(), explicitCorrectionLineage);
        if (!result.conflicts().isEmpty()) {
            return new ProjectionResult(false, true);
        }
        // The parcel decision compares the previous value with the raw assertion, not with the
        // reconciled value.
        Object previousParcelReference = current.values().get("parcelReferenceOriginal");
        Object correctedParcelReference = assertions.get("parcelReferenceOriginal");
        // An initial parcel reference is an asserted reference for a permit created in this call,
        // or for one with no parcel reference, no parcel_id and no ACTIVE link. In that case,
        // finding no parcel is not a conflict.
        boolean initialParcelReference = correctedParcelReference != null
                && (createdPermit || previousParcelReference == null
                && Boolean.TRUE.equals(jdbc.queryForObject("""
                SELECT parcel_id IS NULL AND NOT EXISTS(
                    SELECT 1 FROM permit_links pl WHERE pl.permit_id=pr.id AND pl.status='ACTIVE')
                FROM permit_records pr WHERE pr.id=?
                """, Boolean.class, permitId)));
        // A change to an existing, different parcel reference must resolve to at least one parcel.
        // Example: previous AB 12 and asserted AB 13 resolving to nothing makes the projection
        // conflicted, while resolving to 501 and 502 relinks the permit.
        boolean parcelReferenceChanged = !initialParcelReference
                && correctedParcelReference != null
                && !Objects.equals(previousParcelReference, correctedParcelReference);
        List<Long> replacementParcelIds = parcelReferenceChanged || initialParcelReference
                ? resolveParcelIds(text(correctedParcelReference), permitId) : List.of();
        if (parcelReferenceChanged && replacementParcelIds.isEmpty()) {
            return new ProjectionResult(false, true);
        }
        // For a created permit, before is empty and every projected value counts as a change, so
        // the record and the history entry reflect the full projection.
        Map<String, Object> before = createdPermit ? Map.of() : current.values();
        Map<String, Object> after = result.projectedValues();
        Map<String, Object> changes = createdPermit ? new LinkedHashMap<>(after)
                : changedValues(before, after);
        if (!changes.isEmpty()) {
            // The personal-data deadline is read only when the work description changes; otherwise
            // null is bound and COALESCE keeps the stored deadline.
            Timestamp personalDeadline = changes.containsKey("workDescription")
                    ? jdbc.queryForObject("SELECT evidence_retention_deadline FROM source_documents WHERE id=?",
                    Timestamp.class, versionId) : null;
            // Every column is written from the projected map, so a field missing from it is set to
            // NULL, except permitReference, which falls back to the canonical reference.
            // projection_revision increases on each rewrite.
            jdbc.update("""
                            UPDATE permit_records SET status=?, deposit_date=?, decision_date=?, work_description=?,
                                   parcel_reference_original=?, procedure_category=?, procedure_category_original=?,
                                   permit_reference=?, permit_family=?, projection_revision=projection_revision+1,
                                   work_description_retention_deadline=COALESCE(?, work_description_retention_deadline),
                                   updated_at=CURRENT_TIMESTAMP
                             WHERE id=?
                            """,
                    after.get("status"), asDate(after.get("depositDate")), asDate(after.get("decisionDate")),
                    after.get("workDescription"), after.get("parcelReferenceOriginal"),
                    after.get("procedureCategory"), after.get("procedureCategoryOriginal"),
                    after.getOrDefault("permitReference", canonicalReference), after.get("family"),
                    personalDeadline, permitId);
        }
        // Links are synchronized only when at least one replacement parcel was resolved;
        // synchronizeParcels depends on that.
        if (!replacementParcelIds.isEmpty() && (parcelReferenceChanged || initialParcelReference)) {
            synchronizeParcels(permitId, replacementParcelIds, text(previousParcelReference));
        }
        // The INSERT finds the evidence id by digest within the source's issuer and commune, so it
        // inserts nothing when no evidence row matches. ON CONFLICT on the permit and event key,
        // which is the digest, makes repeats a no-op. The before, after and change maps are
        // protected under contexts bound to the digest.
        if (newEvidence) {
            Map<String, Object> safeBefore = new LinkedHashMap<>(before);
            Map<String, Object> safeAfter = new LinkedHashMap<>(after);
            Map<String, Object> safeChanges = new LinkedHashMap<>(changes);
            jdbc.update("""
                            INSERT INTO permit_history_entries
                              (permit_id, source_id, run_id, status, source_record_reference, page_number,
                               record_location, evidence_id, event_key, event_kind, date_kind, before_values,
                               after_values, projection_changes, effective_date, document_version_id, observed_at,
                               retention_deadline, audit_retention_deadline)
                            SELECT ?, ?, ?, ?, ?, ?, ?, pe.id, ?, ?, ?, ?, ?, ?, ?, ?, ?,
                                (SELECT events_retention_deadline FROM source_documents WHERE id=?),
                                (SELECT audit_retention_deadline FROM source_documents WHERE id=?)
                              FROM permit_evidence pe WHERE pe.evidence_digest=? AND pe.issuer_key=? AND pe.commune_code=?
                            ON CONFLICT (permit_id, event_key) WHERE event_key IS NOT NULL DO NOTHING
                            """,
                    permitId, sourceId, runId, text(candidate.assertedFields().get("status")) == null ? "OBSERVED"
                            : text(candidate.assertedFields().get("status")), candidate.recordKey(),
                    candidate.pages().getFirst(), "page " + candidate.pages().getFirst(), evidenceDigest,
                    eventKind(documentKind).name(), candidate.dateKind(),
                    protectJson(safeBefore, "permit-history-before:v1:" + evidenceDigest),
                    protectJson(safeAfter, "permit-history-after:v1:" + evidenceDigest),
                    protectJson(safeChanges, "permit-history-changes:v1:" + evidenceDigest),
                    candidate.effectiveDate(), versionId, Timestamp.from(now), versionId, versionId,
                    evidenceDigest, sourceIssuerKey(sourceId), sourceCommuneCode(sourceId));
        }
        // Only reached without a conflict; changed reports whether the projected values differed
        // from the stored ones.
        return new ProjectionResult(!changes.isEmpty(), false);
    }

    private List<Long> resolveParcelIds(String parcelReference, long permitId) {
        return parcelReferences.resolve(parcelReference, permitId, true);
    }

    /**
     * Requires a non-empty replacement list. Obsolete parcels are those resolved from the previous
     * reference plus the current parcel_id, minus the replacements. Example: old reference
     * resolving to 10 and 11, parcel_id 10, replacements 11 and 12. Link 10 is archived, 11 and 12
     * are active, and parcel_id becomes 11.
     */
    private void synchronizeParcels(long permitId, List<Long> replacementParcelIds,
                                    String previousParcelReference) {
        Long previousParcelId = jdbc.queryForObject(
                "SELECT parcel_id FROM permit_records WHERE id=? FOR UPDATE", Long.class, permitId);
        // The permit type is carried over from the earliest ACTIVE link to the previous parcel, if
        // there is one.
        List<String> linkTypes = previousParcelId == null ? List.of() : jdbc.query("""
                SELECT permit_type FROM permit_links
                 WHERE permit_id=? AND parcel_id=? AND status='ACTIVE'
                 ORDER BY id LIMIT 1
                """, (rows, number) -> rows.getString(1), permitId, previousParcelId);
        String permitType = linkTypes.isEmpty() ? null : linkTypes.getFirst();
        Set<Long> obsoleteParcelIds = new LinkedHashSet<>(resolveParcelIds(previousParcelReference, permitId));
        if (previousParcelId != null) {
            obsoleteParcelIds.add(previousParcelId);
        }
        obsoleteParcelIds.removeAll(replacementParcelIds);
        if (!obsoleteParcelIds.isEmpty()) {
            // The ids are bound as one comma-joined parameter and split back into a bigint array
            // in SQL, so a set of any size needs only a single statement.
            String ids = obsoleteParcelIds.stream().map(String::valueOf)
                    .collect(java.util.stream.Collectors.joining(","));
            jdbc.update("""
                    UPDATE permit_links SET status='ARCHIVED', updated_at=CURRENT_TIMESTAMP
                     WHERE permit_id=? AND status='ACTIVE'
                       AND parcel_id=ANY(string_to_array(?, ',')::bigint[])
                    """, permitId, ids);
        }
        for (long parcelId : replacementParcelIds) {
            // Reactivates an existing link and keeps its own permit type when it has one; the
            // carried type fills only an empty value.
            jdbc.update("""
                    INSERT INTO permit_links(parcel_id, permit_id, status, permit_type)
                    VALUES (?, ?, 'ACTIVE', ?)
                    ON CONFLICT (parcel_id, permit_id) DO UPDATE
                        SET status='ACTIVE', permit_type=COALESCE(permit_links.permit_type, EXCLUDED.permit_type),
                            updated_at=CURRENT_TIMESTAMP
                    """, parcelId, permitId, permitType);
        }
        // The first replacement becomes the permit's primary parcel.
        jdbc.update("UPDATE permit_records SET parcel_id=? WHERE id=?",
                replacementParcelIds.getFirst(), permitId);
    }

    /**
     * Only for REMOTE publications. It compares this version with the most recent other COMPLETE
     * version of the same publication. A permit present there but absent here by both id and
     * normalized reference gets one PENDING REMOVED_RECORD event.
     */
    private void recordRemovedRecordEvents(PublicationRequest request,
                                           List<PermitDocumentExtractor.Candidate> currentCandidates,
                                           Instant now) {
        if (request.publicationId() == null || !"REMOTE".equals(request.origin())) {
            return;
        }
        // The current version is not yet COMPLETE at this point, and it is excluded by id in any
        // case. Ties on received_at are broken by the higher id.
        List<Long> previousVersions = jdbc.query("""
                SELECT id FROM source_documents
                 WHERE publication_id=? AND id<>? AND extraction_status='COMPLETE'
                 ORDER BY received_at DESC, id DESC LIMIT 1
                """, (row, number) -> row.getLong(1), request.publicationId(), request.versionId());
        if (previousVersions.isEmpty()) {
            return;
        }
        long previousVersionId = previousVersions.getFirst();
        Set<String> currentReferences = currentCandidates.stream()
                .map(PermitDocumentExtractor.Candidate::originalReference)
                .filter(reference -> reference != null && !reference.isBlank())
                .map(PermitIdentityResolver::normalizeReference)
                .collect(java.util.stream.Collectors.toSet());
        // Taken from provenance, so evidence stored earlier in this transaction counts. Staged NEW
        // candidates have no permit id and are protected only by their references.
        Set<Long> currentPermitIds = Set.copyOf(jdbc.query("""
                SELECT DISTINCT e.permit_id FROM permit_evidence_provenance p
                  JOIN permit_evidence e ON e.id=p.evidence_id
                 WHERE p.version_id=? AND e.permit_id IS NOT NULL
                """, (row, number) -> row.getLong(1), request.versionId()));
        List<RemovedRecord> previousRecords = jdbc.query("""
                        SELECT DISTINCT e.permit_id, e.original_reference
                          FROM permit_evidence_provenance p
                          JOIN permit_evidence e ON e.id=p.evidence_id
                         WHERE p.version_id=? AND e.permit_id IS NOT NULL
                        """,
                (row, number) -> new RemovedRecord(row.getLong("permit_id"),
                        row.getString("original_reference")), previousVersionId);
        // A permit counts as removed when neither its id nor its reference appears in the new version.
        for (RemovedRecord previous : previousRecords) {
            if (currentPermitIds.contains(previous.permitId())
                    || previous.originalReference() != null && currentReferences.contains(
                    PermitIdentityResolver.normalizeReference(previous.originalReference()))) {
                continue;
            }
            // The event key combines this version id with a digest of the decimal permit id. The
            // same permit removed again in a later version gets a new key, while re-running this
            // version conflicts on the key and inserts nothing.
            String recordDigest;
            try {
                recordDigest = PermitDocumentDigests.sha256(Long.toString(previous.permitId())
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException exception) {
                // The digest helper declares IOException; wrapping it unchecked lets it roll back
                // the publication.
                throw new UncheckedIOException("Could not create removed-record event key", exception);
            }
            String eventKey = "removed-record:" + request.versionId() + ":" + recordDigest;
            jdbc.update("""
                            INSERT INTO permit_document_events
                              (publication_id, document_version_id, permit_id, kind, event_key, observed_at, review_status,
                               audit_retention_deadline)
                            VALUES (?, ?, ?, 'REMOVED_RECORD', ?, ?, 'PENDING',
                                (SELECT audit_retention_deadline FROM source_documents WHERE id=?))
                            ON CONFLICT (publication_id, event_key) DO NOTHING
                            """,
                    request.publicationId(), request.versionId(), previous.permitId(), eventKey,
                    Timestamp.from(now), request.versionId());
        }
    }

    /**
     * The action is CREATE when no permit is known and UPDATE otherwise. For an UPDATE, the
     * permit's current projection_revision is captured. The proposal is the protected asserted
     * fields under a context of run id and record key. No work item is linked.
     */
    private void addReviewException(JdbcPermitCollectionRepository.Claim claim, PublicationRequest request,
                                     PermitDocumentExtractor.Candidate candidate, long evidenceId,
                                     Long permitId, String reasonCode) {
        byte[] proposal = protectJson(candidate.assertedFields(),
                "permit-review-proposal:v1:" + claim.runId() + ":" + candidate.recordKey());
        jdbc.update("""
                        INSERT INTO import_exceptions
                          (run_id, candidate_key, action, permit_id, candidate_payload, rejection_reason,
                           review_status, document_version_id, work_item_id, evidence_id, reason_code,
                           projection_revision, proposal, protected_proposal, audit_retention_deadline)
                        VALUES (?, ?, ?, ?, CAST(? AS JSONB), ?, 'PENDING', ?, NULL, ?, ?, ?, CAST(? AS JSONB), ?,
                            (SELECT audit_retention_deadline FROM source_documents WHERE id=?))
                        """,
                claim.runId(), candidate.recordKey(), permitId == null ? "CREATE" : "UPDATE",
                permitId, "{\"reviewRequired\":true}", "Automatic publication requires review",
                request.versionId(), evidenceId, reasonCode,
                permitId == null ? null : jdbc.queryForObject(
                        "SELECT projection_revision FROM permit_records WHERE id=?", Long.class, permitId),
                "{\"reasonCode\":\"" + reasonCode + "\"}", proposal, request.versionId());
    }

    /**
     * Inserts at most one ASSOCIATE exception per evidence. It does so only when the asserted
     * parcel reference is non-blank and equals the permit's stored reference after BTRIM. The
     * permit must also be published and have no ACTIVE link. Otherwise INSERT ... SELECT inserts
     * nothing, for example after synchronizeParcels has linked the permit.
     */
    private void addAssociationWarning(long runId, long versionId, PermitDocumentExtractor.Candidate candidate,
                                        long evidenceId, long permitId) {
        String reference = text(candidate.assertedFields().get("parcelReferenceOriginal"));
        if (reference == null || reference.isBlank()) {
            return;
        }
        byte[] proposal = protectJson(Map.of("parcelReferenceOriginal", reference),
                "permit-review-proposal:v1:" + runId + ":" + candidate.recordKey());
        jdbc.update("""
                        INSERT INTO import_exceptions
                          (run_id, candidate_key, action, permit_id, candidate_payload, rejection_reason,
                           review_status, document_version_id, evidence_id, reason_code,
                           projection_revision, proposal, protected_proposal, audit_retention_deadline)
                        SELECT ?, ?, 'ASSOCIATE', pr.id, '{"reviewRequired":true}', 'No demonstrated parcel association',
                               'PENDING', ?, ?, 'UNASSOCIATED_PARCEL', pr.projection_revision,
                               '{"reasonCode":"UNASSOCIATED_PARCEL"}', ?, sd.audit_retention_deadline
                          FROM permit_records pr
                          JOIN source_documents sd ON sd.id=?
                         WHERE pr.id=? AND pr.published=true
                           AND BTRIM(pr.parcel_reference_original)=BTRIM(?)
                           AND NOT EXISTS (SELECT 1 FROM permit_links pl WHERE pl.permit_id=pr.id AND pl.status='ACTIVE')
                           AND NOT EXISTS (SELECT 1 FROM import_exceptions ie
                             WHERE ie.evidence_id=? AND ie.action='ASSOCIATE' AND ie.reason_code='UNASSOCIATED_PARCEL')
                        """, runId, candidate.recordKey(), versionId, evidenceId, proposal, versionId,
                permitId, reference, evidenceId);
    }

    /**
     * Runs inside the transaction started by publish. It records the stage and reason with zero
     * counts, adds one REJECT exception per work item and reason, increments the matching document
     * counter and writes an audit event. Observability is called before the transaction commits.
     */
    private PublishResult recordNonPublishOutcome(JdbcPermitCollectionRepository.Claim claim,
                                                   PublicationRequest request, Instant now, String stage,
                                                   String reasonCode) {
        collectionRepository.recordWorkOutcome(claim, request.workKey(), request.manualUploadKey(),
                request.publicationId(), stage, reasonCode, "Document was not published", now);
        collectionRepository.recordWorkReport(claim, request.workKey(), request.versionId(), stage,
                new JdbcPermitCollectionRepository.DossierCounts(0, 0, 0, 0, 0, 0), now);
        // Nothing is inserted when no work item matches the run and work key, or when that work
        // item already has an exception with this reason.
        jdbc.update("""
                        INSERT INTO import_exceptions(run_id, candidate_key, action, candidate_payload,
                          rejection_reason, review_status, document_version_id, work_item_id, reason_code,
                          audit_retention_deadline)
                        SELECT ?, ?, 'REJECT', '{}', 'Document could not be completely interpreted', 'PENDING', ?, wi.id, ?,
                               (SELECT audit_retention_deadline FROM source_documents WHERE id=?)
                          FROM permit_collection_work_items wi WHERE wi.run_id=? AND wi.work_key=?
                           AND NOT EXISTS (SELECT 1 FROM import_exceptions ie
                             WHERE ie.run_id=wi.run_id AND ie.work_item_id=wi.id AND ie.reason_code=?)
                        """, claim.runId(), request.workKey(), request.versionId(), reasonCode,
                request.versionId(), claim.runId(), request.workKey(), reasonCode);
        // Stage UNSUPPORTED adds 1 to the unsupported count and FAILED adds 1 to the failed count.
        // The update only matches a RUNNING run under the claim's lease generation.
        jdbc.update("""
                        UPDATE permit_collection_runs
                           SET document_unsupported_count=document_unsupported_count+?,
                               document_failed_count=document_failed_count+?
                         WHERE run_id=? AND lease_generation=? AND status='RUNNING'
                        """, "UNSUPPORTED".equals(stage) ? 1 : 0, "FAILED".equals(stage) ? 1 : 0,
                claim.runId(), claim.leaseGeneration());
        audit.recordPermitCollectionEvent(request.actor(), "COLLECTION_PUBLICATION",
                request.correlationId(), Map.of("sourceId", claim.sourceId(), "runId", claim.runId(),
                        "versionId", request.versionId(), "outcome", reasonCode));
        observability.recordWorkStage(request.actorKind(), request.correlationId(), claim.sourceId(),
                claim.runId(), stage, 1);
        return new PublishResult(request.versionId(), 0, 0, 0, 0);
    }

    /**
     * Called by publish after the publishing transaction has rolled back, without
     * transactions.execute. It writes a FAILED outcome, a zero-count report, a failed-document
     * increment and an audit event.
     */
    private void recordFailure(JdbcPermitCollectionRepository.Claim claim, PublicationRequest request,
                                Instant now, String reasonCode) {
        collectionRepository.recordWorkOutcome(claim, request.workKey(), request.manualUploadKey(),
                request.publicationId(), "FAILED", reasonCode, "Document publication failed", now);
        collectionRepository.recordWorkReport(claim, request.workKey(), request.versionId(), "FAILED",
                new JdbcPermitCollectionRepository.DossierCounts(0, 0, 0, 0, 0, 0), now);
        jdbc.update("""
                        UPDATE permit_collection_runs SET document_failed_count=document_failed_count+1
                         WHERE run_id=? AND lease_generation=? AND status='RUNNING'
                        """, claim.runId(), claim.leaseGeneration());
        audit.recordPermitCollectionEvent(request.actor(), "COLLECTION_PUBLICATION",
                request.correlationId(), Map.of("sourceId", claim.sourceId(), "runId", claim.runId(),
                        "versionId", request.versionId(), "outcome", reasonCode));
    }

    /**
     * The version must belong to the claimed source, have a stored blob, and match the request's
     * checksum and origin. IS NOT DISTINCT FROM lets a null publication id or manual upload key
     * match a null column. Anything but exactly one row is a conflict.
     */
    private void verifyVersion(JdbcPermitCollectionRepository.Claim claim, PublicationRequest request) {
        Integer count = jdbc.queryForObject("""
                SELECT COUNT(*) FROM source_documents sd
                 WHERE sd.id=? AND sd.source_id=? AND sd.blob_id IS NOT NULL
                   AND sd.content_checksum=? AND sd.origin=?
                   AND sd.publication_id IS NOT DISTINCT FROM ?
                   AND sd.manual_upload_key IS NOT DISTINCT FROM ?
                """, Integer.class, request.versionId(), claim.sourceId(), request.contentChecksum(),
                request.origin(), request.publicationId(), request.manualUploadKey());
        if (count == null || count != 1) {
            throw new PermitCollectionException("DOCUMENT_VERSION_CONFLICT", HttpStatus.CONFLICT,
                    "Document version does not belong to the active publication");
        }
    }

    /**
     * Serializes the map to JSON bytes and protects them under the given context; a serialization
     * failure becomes an IllegalStateException and aborts the surrounding transaction.
     */
    private byte[] protectJson(Map<String, Object> value, String context) {
        try {
            return protection.protect(mapper.writeValueAsBytes(value), context);
        } catch (JacksonException exception) {
            throw new IllegalStateException("Protected document evidence could not be serialized",
                    exception);
        }
    }

    /**
     * Read for each history insert, to limit the digest lookup to evidence of this source's
     * issuer.
     */
    private String sourceIssuerKey(long sourceId) {
        return jdbc.queryForObject("SELECT issuer_key FROM permit_collection_sources WHERE source_id=?",
                String.class, sourceId);
    }

    /**
     * The untrimmed column value is used here, as it stands in the history insert's comparison
     * with permit_evidence.
     */
    private String sourceCommuneCode(long sourceId) {
        return jdbc.queryForObject("SELECT commune_code FROM permit_collection_sources WHERE source_id=?",
                String.class, sourceId);
    }

    /**
     * Only whitelisted fields present in after and differing from before count as changes, so a
     * field absent from after is not reported as removed. Example: before has status A and no
     * family; after has status B and family F. The changes are status B and family F, in Set.of
     * iteration order, which is unspecified.
     */
    private static Map<String, Object> changedValues(Map<String, Object> before, Map<String, Object> after) {
        Map<String, Object> changes = new LinkedHashMap<>();
        for (String field : PROJECTION_FIELDS) {
            if (!Objects.equals(before.get(field), after.get(field)) && after.containsKey(field)) {
                changes.put(field, after.get(field));
            }
        }
        return changes;
    }

    /**
     * Null values are skipped, and LocalDate values become their ISO-8601 text, so stored dates
     * compare equal to asserted date strings.
     */
    private static void put(Map<String, Object> values, String key, Object value) {
        if (value != null) {
            values.put(key, value instanceof LocalDate date ? date.toString() : value);
        }
    }

    /**
     * Accepts a LocalDate or any value whose text is an ISO-8601 local date; other text makes
     * LocalDate.parse throw DateTimeParseException.
     */
    private static Date asDate(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocalDate date) {
            return Date.valueOf(date);
        }
        return Date.valueOf(LocalDate.parse(value.toString()));
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Returns null for a document kind outside EVENT_KINDS.
     */
    private static PermitCollectionTypes.EvidenceEventKind eventKind(
            PermitDocumentExtractor.DocumentKind documentKind) {
        return EVENT_KINDS.get(documentKind);
    }

    /**
     * Only the STALE_COLLECTION_CLAIM code counts; every other failure, including Spring
     * data-access exceptions, is recorded as a publication failure.
     */
    private static boolean isStaleClaim(RuntimeException failure) {
        return failure instanceof PermitCollectionException exception
                && "STALE_COLLECTION_CLAIM".equals(exception.code());
    }

    private static PermitCollectionException staleClaim() {
        return new PermitCollectionException("STALE_COLLECTION_CLAIM", HttpStatus.CONFLICT,
                "The collection lease no longer owns this publication");
    }

    /**
     * The rules: a positive version id and a checksum of 64 lowercase hex characters. Origin is
     * REMOTE with a publication id and no upload key, or MANUAL with a non-blank upload key and no
     * publication id. actorKind is ADMIN or BACKGROUND. The actor, correlation id and work key
     * must be non-blank. The remaining context fields, the extraction and its document kind must
     * be present.
     */
    private static void validate(JdbcPermitCollectionRepository.Claim claim,
                                  PublicationRequest request, Instant now) {
        if (claim == null || request == null || now == null || request.versionId() <= 0
                || request.contentChecksum() == null
                || !request.contentChecksum().matches("[0-9a-f]{64}")
                || request.origin() == null || !Set.of("REMOTE", "MANUAL").contains(request.origin())
                || request.origin().equals("REMOTE") != (request.publicationId() != null)
                || request.origin().equals("MANUAL") != (request.manualUploadKey() != null)
                || request.manualUploadKey() != null && request.manualUploadKey().isBlank()
                || request.actorKind() == null
                || !Set.of("ADMIN", "BACKGROUND").contains(request.actorKind())
                || request.actor() == null || request.actor().isBlank() || request.correlationId() == null
                || request.correlationId().isBlank() || request.retentionDeadline() == null
                || request.retentionProfile() == null || request.workKey() == null
                || request.workKey().isBlank() || request.documentOutcome() == null
                || request.extraction() == null || request.extraction().documentKind() == null) {
            throw new IllegalArgumentException(
                    "Publication identity, retention and audit context are required");
        }
    }

    /**
     * Decides which document counter a fully published version increments, and CHANGED also
     * triggers a replacement event for remote publications.
     */
    public enum DocumentOutcome {NEW, CHANGED, UNCHANGED}

    public record PublicationRequest(long versionId, Long publicationId, String manualUploadKey,
                                     String contentChecksum,
                                     String origin, String workKey, String retentionProfile,
                                     Instant retentionDeadline,
                                     DocumentOutcome documentOutcome, String actorKind, String actor,
                                     String correlationId,
                                     PermitDocumentExtractor.ExtractionResult extraction) {
    }

    /**
     * Candidate counts for one version; all are zero when the document was not published.
     */
    public record PublishResult(long versionId, int created, int updated, int unchanged, int awaitingReview) {
    }

    private enum CandidateOutcome {CREATED, UPDATED, UNCHANGED, AWAITING_REVIEW}

    /**
     * permitId is null when a candidate was staged before any permit was resolved or created.
     */
    private record CandidateResult(CandidateOutcome kind, Long permitId) {
    }

    private record RemovedRecord(long permitId, String originalReference) {
    }

    private record CurrentProjection(Map<String, Object> values, LocalDate effectiveDate) {
    }

    /**
     * conflicted implies that nothing was written and that changed is false.
     */
    private record ProjectionResult(boolean changed, boolean conflicted) {
    }

    /**
     * The commune code is trimmed on read, and the publication policy may already be overridden to
     * TRUSTED_AUTOMATIC by the run.
     */
    private record SourceState(String issuerKey, String communeCode, String publicationPolicy,
                               String retentionProfile,
                               boolean collectionEnabled, boolean backingEnabled, long leaseGeneration,
                               UUID leaseOwner, Instant leaseExpiresAt) {
    }

    /**
     * The commune code is trimmed, and permitId is null for an unassigned CREATE proposal.
     */
    private record ReviewedEvidence(long evidenceId, Long permitId, long sourceId, long runId, long versionId,
                                     String issuerKey, String communeCode, String digest,
                                     PermitCollectionTypes.EvidenceEventKind eventKind,
                                     PermitDocumentExtractor.Candidate candidate) {
    }
}
