/*
 * Stores and fences permit collection work in SQL through Spring's JdbcTemplate. It keeps
 * per-source configuration guarded by a revision counter and a single lease per source that a
 * worker claims, renews and releases. It also holds the runs, work items, publications and
 * document versions that a leased worker writes. The permit_collection_sources row is the shared
 * lock and fencing point: each claim increments its lease_generation, and owns, heartbeat and
 * complete compare a Claim's generation, owner and expiry against it. A worker claims, heartbeats,
 * calls recordWorkOutcome before recordWorkReport for each work key, and finally calls complete.
 */
package com.sellatix.cadastral.repository;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Mode;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Origin;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.RunStatus;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Scope;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Trigger;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.WorkStage;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * recordWorkOutcome, recordWorkReport and complete each open a transaction, take the source row
 * lock with SELECT ... FOR UPDATE and re-run owns before writing, so they serialize with
 * claimLocked on the same row. heartbeat fences through the WHERE clauses of its updates instead
 * of taking that lock first.
 */
@Repository
public class JdbcPermitCollectionRepository {

    /**
     * Keys are ISO-8601 duration strings and are the only cadence values createConfiguration and
     * updateConfiguration accept; cadence() returns null for any other key. Map.of builds an
     * immutable map whose containsKey throws NullPointerException on a null key, which is why both
     * validators test cadence for null before calling containsKey. Example: cadence "P7D" applied
     * at instant t yields next_due_at of t plus seven days.
     */
    private static final Map<String, Duration> CADENCES = Map.of(
            "PT1H", Duration.ofHours(1), "P1D", Duration.ofDays(1),
            "P7D", Duration.ofDays(7), "P30D", Duration.ofDays(30));

    /**
     * Used for every statement and also passed to the static fenceRemoteSource, which works on
     * whatever transaction is current.
     */
    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;

    public JdbcPermitCollectionRepository(
            JdbcTemplate jdbc,
            PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        // A TransactionTemplate built this way uses Spring's default REQUIRED propagation. So when
        // claimExceptionRetry calls claimRetry, or prepareManualRetry calls recordWorkOutcome and
        // recordWorkReport, the inner execute joins the outer transaction, and a runtime exception
        // thrown anywhere inside rolls back the whole unit, including a run row that was just
        // inserted.
        transactions = new TransactionTemplate(transactionManager);
    }

    /**
     * claimLocked decides among these. NOT_FOUND means no source row. DISABLED means the backing
     * source is off, or remote collection is off for a non-manual claim. NOT_READY means
     * acknowledgement, retention profile or manual-source checks failed, or an UNFINISHED claim
     * has no parent. ALREADY_RUNNING means a live lease or a lost generation race. claimRecovery
     * also returns NOT_READY when no expired run exists and DISABLED for remote recovery that is
     * not allowed.
     */
    public enum ClaimStatus { ACQUIRED, ALREADY_RUNNING, NOT_FOUND, DISABLED, NOT_READY }

    /**
     * claim is non-null only together with ACQUIRED; every other status is built with a null
     * claim, which is why callers test both status() and claim() != null before using it.
     */
    public record ClaimResult(ClaimStatus status, Claim claim) {
    }

    /**
     * The fencing token for one run. sourceId, leaseGeneration and owner must still match the
     * source row, and runId must be the active RUNNING run of that generation, for owns() to hold.
     * leaseExpiresAt is the expiry computed at claim time; heartbeat moves the stored expiry but
     * cannot change this immutable field.
     */
    public record Claim(
            long sourceId,
            long runId,
            UUID owner,
            long leaseGeneration,
            Instant leaseExpiresAt,
            Scope scope,
            Mode mode) {
    }

    public record Pagination(int page, int pageSize, long totalCount) {
        /**
         * Jackson serializes this accessor as a totalPages property next to page, pageSize and
         * totalCount, so clients do not compute it themselves.
         */
        @JsonProperty("totalPages")
        public int totalPages() {
            // Ceiling division done in long: totalCount 45 and pageSize 20 give (45 + 19) / 20 =
            // 3, and totalCount 0 gives 0. validatePage keeps pageSize at least 1 on every path
            // that builds a Pagination here, so the division never sees zero.
            return (int) ((totalCount + pageSize - 1L) / pageSize);
        }
    }

    public record Page<T>(List<T> results, Pagination pagination) {
        public Page {
            // List.copyOf returns an unmodifiable copy and throws NullPointerException for a null
            // list or null element, so a Page never exposes the mapper's mutable list.
            results = List.copyOf(results);
        }
    }

    /**
     * Filled by findRun from RUN_QUERY, which joins the run with its import_runs row and its
     * source. startedAt, completedAt, errorSummary and publicationStatus come from import_runs,
     * while nextDueAt and lastCompleteSuccessAt are the source's current values, not values
     * captured when this run ended.
     */
    public record RunReport(
            long runId,
            long sourceId,
            Trigger trigger,
            Scope scope,
            Mode mode,
            boolean qualifiesCompleteSuccess,
            RunStatus status,
            String listingState,
            Long retryOfRunId,
            Integer observedTotal,
            Integer observedUnique,
            Integer pageCount,
            String reasonCode,
            int documentNewCount,
            int documentChangedCount,
            int documentUnchangedCount,
            int documentUnsupportedCount,
            int documentFailedCount,
            int documentAwaitingReviewCount,
            int dossierCreatedCount,
            int dossierUpdatedCount,
            int dossierUnchangedCount,
            int dossierRejectedCount,
            int dossierAwaitingReviewCount,
            int dossierUnassociatedCount,
            LocalDate publicationDateMin,
            LocalDate publicationDateMax,
            int unknownDateCount,
            Instant startedAt,
            Instant completedAt,
            String errorSummary,
            String correlationId,
            String publicationStatus,
            Instant nextDueAt,
            Instant lastCompleteSuccessAt,
            Instant listingVerifiedAt) {
    }

    /**
     * One permit_collection_work_items row as mapped by WORK_ROW. attemptCount rises on every
     * recordWorkOutcome call for the same run and work key, so it counts recorded stage changes,
     * not only retries; completedAt is non-null only while the stage is terminal.
     */
    public record WorkOutcome(
            long workItemId,
            long runId,
            long sourceId,
            Long publicationId,
            String manualUploadKey,
            String workKey,
            Long documentVersionId,
            Long retryOfWorkItemId,
            WorkStage stage,
            int attemptCount,
            String outcomeCode,
            String sanitizedDetail,
            Instant startedAt,
            Instant completedAt) {
    }

    public record DossierCounts(int created, int updated, int unchanged, int rejected,
            int awaitingReview, int unassociated) {
        /**
         * Rejects any negative counter. Because listDocumentReports builds one of these per row, a
         * negative stored counter makes that whole page request fail with
         * IllegalArgumentException.
         */
        public DossierCounts {
            if (created < 0 || updated < 0 || unchanged < 0 || rejected < 0
                    || awaitingReview < 0 || unassociated < 0) {
                throw new IllegalArgumentException("Dossier counters must be nonnegative");
            }
        }
    }

    /**
     * Built by listDocumentReports. title falls back from publication title to version file name
     * to a fixed text, outcome falls back from document_outcome to the stage name, and origin
     * falls back from the version to the publication to the run scope.
     */
    public record DocumentReport(
            long workItemId,
            Long publicationId,
            Long documentVersionId,
            String title,
            String outcome,
            WorkStage stage,
            Origin origin,
            DossierCounts dossierCounts,
            int attemptCount,
            String reasonCode,
            String message) {
    }

    /**
     * Mapped by PUBLICATION_ROW; archived and enableWeb are boxed Booleans so a NULL column stays
     * null instead of reading as false.
     */
    public record PublicationSummary(
            long publicationId,
            long sourceId,
            String providerDocumentId,
            Origin origin,
            String manualUploadKey,
            String title,
            String originalFileName,
            String documentType,
            LocalDate publishedAt,
            LocalDate expiresAt,
            Instant providerUpdatedAt,
            Boolean archived,
            Boolean enableWeb,
            String providerStatus,
            String metadataFingerprint,
            String versionHint,
            Instant firstSeenAt,
            Instant lastSeenAt,
            Long lastSeenCompleteRunId,
            Long latestVersionId,
            Instant lastContentVerifiedAt,
            String documentaryState,
            String contentMetadataFingerprint,
            String listingMetadataFingerprint,
            String detailMetadataFingerprint) {
    }

    /**
     * Mapped by VERSION_ROW. contentId repeats blobId through a column alias. byteLength and
     * availability are null when the version has no blob row, and extractionId is null when no
     * extraction matches the blob, parser profile and parser version together.
     */
    public record VersionSummary(
            long versionId,
            long sourceId,
            Long publicationId,
            Long blobId,
            String origin,
            String fileName,
            String contentChecksum,
            Long byteLength,
            String extractionStatus,
            String parserProfile,
            String parserVersion,
            Long contentId,
            Long extractionId,
            String availability,
            Instant receivedAt,
            Instant retentionDeadline) {
    }

    /**
     * Mapped by SOURCE_ROW. revision is the value callers pass as expectedRevision to acknowledge,
     * updateConfiguration and setCollectionEnabled. activeRunId is the newest active QUEUED or
     * RUNNING run, or null. organizationName comes from the joined permit_sources row.
     */
    public record CollectionSource(
            long sourceId,
            String organizationName,
            String provider,
            String organizationSlug,
            String themeId,
            String communeCode,
            String issuerKey,
            boolean enabled,
            String cadence,
            String publicationPolicy,
            String acknowledgedBy,
            Instant acknowledgedAt,
            String policyReference,
            String retentionProfile,
            Instant nextDueAt,
            Instant nextContentVerificationDueAt,
            Instant lastAttemptAt,
            Instant lastCompleteSuccessAt,
            Instant failureSince,
            Instant alertedAt,
            Instant recoveredAt,
            String healthCode,
            Long activeRunId,
            long revision) {
    }

    /**
     * The generated correlation id is a random UUID string, which satisfies the pattern below.
     */
    public ClaimResult claim(long sourceId, UUID owner, Trigger trigger, Scope scope,
            Mode mode, Instant now, Duration leaseDuration) {
        return claim(sourceId, owner, trigger, scope, mode, now, leaseDuration,
                UUID.randomUUID().toString());
    }

    /**
     * Validates the request before any transaction opens, then claims under the source row lock
     * with no requested parent. So an UNFINISHED scope reaches ACQUIRED here only when an expired
     * lease still had a running run to resume.
     */
    public ClaimResult claim(long sourceId, UUID owner, Trigger trigger, Scope scope,
            Mode mode, Instant now, Duration leaseDuration, String correlationId) {
        // The correlation id must be 1 to 128 letters, digits, underscores, dots, colons or
        // hyphens, and the lease must be strictly positive; a zero lease would make the lease
        // expire at the instant it is granted.
        if (sourceId <= 0 || owner == null || trigger == null || scope == null || now == null
                || leaseDuration == null || leaseDuration.isZero()
                || leaseDuration.isNegative() || correlationId == null
                || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException(
                    "Valid source ownership and lease parameters are required");
        }
        // mode must be non-null exactly for FULL_DISCOVERY. Example: FULL_DISCOVERY with a null
        // mode compares true != false and throws, and KNOWN_CONTENT with a mode compares false !=
        // true and throws.
        if ((scope == Scope.FULL_DISCOVERY) != (mode != null)) {
            throw new IllegalArgumentException(
                    "Only full discovery has an initial/incremental mode");
        }
        // MANUAL scope and the MANUAL_UPLOAD trigger must come together: MANUAL with any other
        // trigger, or MANUAL_UPLOAD with any other scope, makes the two sides differ and throws.
        if ((scope == Scope.MANUAL) != (trigger == Trigger.MANUAL_UPLOAD)) {
            throw new IllegalArgumentException(
                    "Manual scope requires the manual-upload trigger");
        }
        return transactions.execute(status -> claimLocked(sourceId, owner, trigger, scope,
                mode, now, leaseDuration, correlationId, null));
    }

    /**
     * Starts an UNFINISHED run with trigger RETRY whose retry_of_run_id is the given parent. For a
     * manual parent, it also copies the parent's retained inputs into the new run as PENDING work.
     */
    public ClaimResult claimRetry(long parentRunId, UUID owner, Instant now, Duration leaseDuration,
            String correlationId) {
        if (parentRunId <= 0 || owner == null || now == null || leaseDuration == null
                || leaseDuration.isZero() || leaseDuration.isNegative()
                || correlationId == null || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException(
                    "Valid retry ownership and lease parameters are required");
        }
        // Everything below shares one transaction, so a rejection thrown by prepareManualRetry
        // also discards the run and lease that claimLocked has just written.
        return transactions.execute(status -> {
            // This first read is unlocked and only finds which source to lock; a missing run is
            // reported as not found before any lock is taken.
            RunReport parent = findRun(parentRunId).orElseThrow(() -> new PermitCollectionException(
                    "COLLECTION_RUN_NOT_FOUND", HttpStatus.NOT_FOUND,
                    "Collection run was not found"));
            // Locks the source row so no concurrent claim, completion or recovery can change the
            // parent run until this transaction ends.
            jdbc.query("SELECT source_id FROM permit_collection_sources "
                            + "WHERE source_id=? FOR UPDATE",
                    (rs, rowNum) -> rs.getLong(1), parent.sourceId());
            // Re-reads the parent after the lock because its status may have changed between the
            // unlocked read and the lock, for example when a concurrent retry or completion
            // committed in between.
            parent = findRun(parentRunId).orElseThrow();
            // Only terminal failed, partial or cancelled runs are retryable; a SUCCEEDED, QUEUED
            // or RUNNING parent is rejected with CONFLICT.
            if (!Set.of(RunStatus.FAILED, RunStatus.PARTIAL, RunStatus.CANCELLED)
                    .contains(parent.status())) {
                throw new PermitCollectionException("RETRY_NOT_ALLOWED", HttpStatus.CONFLICT,
                        "Only a failed, partial or cancelled document run can be retried");
            }
            // Decided from the parent, not from the new run. isManualRun treats a parent as manual
            // when it has MANUAL scope or is an UNFINISHED run recorded as PDF_IMPORT, so a retry
            // of a manual retry stays manual.
            boolean manual = isManualRun(parentRunId);
            ClaimResult claimed = claimLocked(parent.sourceId(), owner, Trigger.RETRY,
                    Scope.UNFINISHED, null, now, leaseDuration, correlationId, parentRunId);
            // Inputs are copied only when the claim succeeded; any other status is returned
            // unchanged, with nothing written for the retry.
            if (manual && claimed.status() == ClaimStatus.ACQUIRED && claimed.claim() != null) {
                prepareManualRetry(claimed.claim(), parentRunId, now, false);
            }
            return claimed;
        });
    }

    /** Locks the source and claims a recovery run for the unfinished run behind its expired lease. */
    public ClaimResult claimRecovery(long sourceId, UUID owner, Instant now, Duration leaseDuration,
            String correlationId, boolean allowRemote) {
        // claimRecovery validates like the other claims, then under the source lock finds the
        // running run whose lease has expired and claims a RECOVERY run with that run as parent.
        if (sourceId <= 0 || owner == null || now == null || leaseDuration == null
                || leaseDuration.isZero() || leaseDuration.isNegative()
                || correlationId == null || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException(
                    "Valid recovery ownership and lease parameters are required");
        }
        return transactions.execute(status -> {
            jdbc.query("SELECT source_id FROM permit_collection_sources "
                            + "WHERE source_id=? FOR UPDATE",
                    (rs, row) -> rs.getLong(1), sourceId);
            // Matches only the run of the source's current lease generation that is still active
            // and RUNNING, with a held lease that expired at or before now. A live lease, or a
            // lease already released by complete, yields no row.
            List<Long> parents = jdbc.queryForList("""
                    SELECT cr.run_id FROM permit_collection_sources cs JOIN permit_collection_runs cr
                        ON cr.source_id=cs.source_id AND cr.lease_generation=cs.lease_generation
                    WHERE cs.source_id=? AND cs.lease_owner IS NOT NULL AND cs.lease_expires_at<=?
                        AND cr.active AND cr.status='RUNNING'
                    """, Long.class, sourceId, sqlTimestamp(now));
            if (parents.isEmpty()) {
                return new ClaimResult(ClaimStatus.NOT_READY, null);
            }
            // The first returned id is used as the parent; claimLocked below fails it as
            // interrupted before creating the recovery run.
            long parent = parents.getFirst();
            boolean manual = isManualRun(parent);
            // Manual runs are always recoverable. Remote runs are recovered only when allowRemote
            // is true, matching the filter in expiredClaimSourceIds.
            if (!manual && !allowRemote) {
                return new ClaimResult(ClaimStatus.DISABLED, null);
            }
            ClaimResult claimed = claimLocked(sourceId, owner, Trigger.RECOVERY,
                    Scope.UNFINISHED, null, now, leaseDuration, correlationId, parent);
            // recovering=true widens prepareManualRetry to items that had already reached
            // COMPLETED, AWAITING_REVIEW or UNSUPPORTED, so a recovery reprocesses every manual
            // input of the interrupted run, not only the unfinished ones.
            if (manual && claimed.status() == ClaimStatus.ACQUIRED && claimed.claim() != null) {
                prepareManualRetry(claimed.claim(), parent, now, true);
            }
            return claimed;
        });
    }

    public boolean isManualClaim(Claim claim) {
        // && binds tighter than ||, so this reads MANUAL or (UNFINISHED and manual lineage). Only
        // UNFINISHED claims cost a query.
        return claim.scope() == Scope.MANUAL
                || claim.scope() == Scope.UNFINISHED && isManualRun(claim.runId());
    }

    public boolean isManualRun(long runId) {
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        // claimLocked records run_type PDF_IMPORT for every manual claim, so an UNFINISHED run
        // with that type descends from manual work. A run id with no row, or no import_runs row,
        // yields false rather than an error.
        return Boolean.TRUE.equals(jdbc.queryForObject("""
                SELECT EXISTS (
                    SELECT 1 FROM permit_collection_runs cr JOIN import_runs ir ON ir.id=cr.run_id
                    WHERE cr.run_id=? AND (cr.scope='MANUAL' OR cr.scope='UNFINISHED' AND ir.run_type='PDF_IMPORT')
                )
                """, Boolean.class, runId));
    }

    /**
     * Copies a manual parent's retained inputs into the claimed run. It relies on the caller's
     * transaction and on the new claim still owning its lease, since recordWorkOutcome and
     * recordWorkReport re-check ownership.
     */
    private void prepareManualRetry(Claim claim, long parentRunId, Instant now, boolean recovering) {
        // available is true only when the input's version belongs to this source, is MANUAL with
        // no publication, and matches the work item's upload key and the source's current
        // retention profile. Its blob must also match the source's issuer and commune and be
        // AVAILABLE, and both retention deadlines must lie after now. With the LEFT JOINs a
        // missing version or blob makes the expression NULL, which rs.getBoolean reads as false.
        List<RetainedWork> inputs = jdbc.query("""
                SELECT wi.id, wi.work_key, wi.manual_upload_key, wi.document_version_id,
                    sd.source_id=wi.source_id AND sd.origin='MANUAL' AND sd.publication_id IS NULL
                        AND sd.manual_upload_key=wi.manual_upload_key AND sd.retention_profile=cs.retention_profile
                        AND b.issuer_key=cs.issuer_key AND b.commune_code=cs.commune_code
                        AND b.availability='AVAILABLE' AND b.retention_deadline>? AND sd.retention_deadline>? AS available
                FROM permit_collection_work_items wi
                JOIN permit_collection_sources cs ON cs.source_id=wi.source_id
                LEFT JOIN source_documents sd ON sd.id=wi.document_version_id
                LEFT JOIN permit_document_blobs b ON b.id=sd.blob_id
                WHERE wi.run_id=? AND wi.source_id=? AND wi.publication_id IS NULL
                    AND (wi.stage IN ('PENDING','FETCHING','PARSING','PUBLISHING','FAILED','CANCELLED')
                        OR ? AND wi.stage IN ('COMPLETED','AWAITING_REVIEW','UNSUPPORTED'))
                ORDER BY wi.id
                """, (rs, row) -> new RetainedWork(rs.getLong("id"), rs.getString("work_key"),
                        rs.getString("manual_upload_key"), rs.getObject("document_version_id", Long.class),
                        rs.getBoolean("available")),
                sqlTimestamp(now), sqlTimestamp(now), parentRunId, claim.sourceId(), recovering);
        // No eligible rows means nothing to redo; throwing here rolls back the claim made by the
        // caller.
        if (inputs.isEmpty()) {
            throw new PermitCollectionException("RETRY_NOT_ALLOWED", HttpStatus.CONFLICT,
                    "This manual run has no unfinished retained input eligible for retry");
        }
        // The retry inherits the parent's manual_automatic_publication setting so its outputs are
        // published the same way as the parent's.
        jdbc.update("""
                UPDATE permit_collection_runs retry SET manual_automatic_publication=parent.manual_automatic_publication
                FROM permit_collection_runs parent
                WHERE retry.run_id=? AND parent.run_id=? AND retry.source_id=parent.source_id
                """, claim.runId(), parentRunId);
        for (RetainedWork input : inputs) {
            // A single unavailable input rejects the whole retry, and the rollback also undoes
            // rows written for earlier inputs in this loop. available is false whenever versionId
            // is null, so the long parameter of recordWorkReport below never receives a null.
            if (!input.available()) {
                throw new PermitCollectionException("MANUAL_INPUT_UNAVAILABLE",
                        HttpStatus.CONFLICT, "The original manual input is unavailable, expired or "
                        + "outside the source's current protected scope");
            }
            // Recreates the work item under the same work key as PENDING. recordWorkReport needs
            // this row to exist, so the order of these two calls matters.
            recordWorkOutcome(claim, input.key(), input.uploadKey(), null,
                    WorkStage.PENDING.name(), null, null, now);
            // Binds the retained version to the new item with outcome NEW and zero dossier counts;
            // recordWorkReport keeps the version only if it matches the item's source, null
            // publication and upload key.
            recordWorkReport(claim, input.key(), input.versionId(), "NEW",
                    new DossierCounts(0, 0, 0, 0, 0, 0), now);
            // Points the new work item at the exact parent row, work item id input.id, by run and
            // work key.
            jdbc.update("UPDATE permit_collection_work_items SET retry_of_work_item_id=? "
                    + "WHERE run_id=? AND work_key=?", input.id(), claim.runId(), input.key());
        }
    }

    private record RetainedWork(long id, String key, String uploadKey, Long versionId,
            boolean available) {
    }

    public record ExceptionRetryTarget(long exceptionId, long runId, long sourceId,
            long publicationId) {
    }

    /**
     * Checks that an import exception can drive a retry and returns the run, source and
     * publication to retry. revision is the reviewer's expected review_revision. Every rejection
     * is thrown from inside the row mapper, so it propagates straight out of jdbc.query.
     */
    public ExceptionRetryTarget exceptionRetryTarget(long exceptionId, long revision) {
        if (exceptionId <= 0 || revision < 0) {
            throw new IllegalArgumentException("Valid exception revision is required");
        }
        // bound_document holds only when the work item, the exception's version and a REMOTE
        // publication all belong to the exception's run and source. Any LEFT JOIN that finds no
        // row turns it NULL, read as false.
        List<ExceptionRetryTarget> targets = jdbc.query("""
                SELECT ie.id, ie.run_id, cr.source_id, wi.publication_id, ie.review_revision,
                       ie.review_status, ie.reason_code, cr.status, cr.scope,
                       wi.document_version_id=ie.document_version_id AND wi.run_id=ie.run_id
                         AND sd.source_id=cr.source_id AND sd.publication_id=wi.publication_id
                         AND pp.source_id=cr.source_id AND pp.origin='REMOTE' AS bound_document,
                       wi.stage, ie.evidence_id
                  FROM import_exceptions ie
                  JOIN permit_collection_runs cr ON cr.run_id=ie.run_id
                  LEFT JOIN permit_collection_work_items wi ON wi.id=ie.work_item_id
                  LEFT JOIN source_documents sd ON sd.id=ie.document_version_id
                  LEFT JOIN permit_publications pp ON pp.id=wi.publication_id
                 WHERE ie.id=?
                """, (rs, rowNum) -> {
            // The revision check comes first, so a stale reviewer gets REVIEW_STALE even when the
            // exception would also fail the other checks.
            if (rs.getLong("review_revision") != revision) {
                throw new PermitCollectionException("REVIEW_STALE", HttpStatus.CONFLICT,
                        "Exception revision is stale; reload current proof");
            }
            // The exception must still be PENDING, have one of the two structural reason codes,
            // carry no evidence, be bound to remote document work, and its work item must have
            // ended in FAILED or UNSUPPORTED.
            if (!"PENDING".equals(rs.getString("review_status"))
                    || !("EXTRACTION_INCOMPLETE".equals(rs.getString("reason_code"))
                         || "UNSUPPORTED_DOCUMENT".equals(rs.getString("reason_code")))
                    || rs.getObject("evidence_id") != null
                    || !rs.getBoolean("bound_document")
                    || !("FAILED".equals(rs.getString("stage"))
                            || "UNSUPPORTED".equals(rs.getString("stage")))) {
                throw new PermitCollectionException("RETRY_NOT_ALLOWED", HttpStatus.CONFLICT,
                        "Only a pending structural exception with bound remote document work can be retried");
            }
            // Manual parents are refused here; they go through claimRetry or claimRecovery
            // instead. The parent run must be in a terminal failed, partial or cancelled state.
            if ("MANUAL".equals(rs.getString("scope"))
                    || !Set.of("FAILED", "PARTIAL", "CANCELLED").contains(rs.getString("status"))) {
                throw new PermitCollectionException("RETRY_NOT_ALLOWED", HttpStatus.CONFLICT,
                        "Exception retry requires a terminal failed, partial or cancelled remote parent");
            }
            return new ExceptionRetryTarget(rs.getLong("id"), rs.getLong("run_id"),
                    rs.getLong("source_id"), rs.getLong("publication_id"));
        }, exceptionId);
        // No row for the id yields NOT_FOUND; only one row can match because the filter is on the
        // exception's own id.
        return targets.stream().findFirst().orElseThrow(() -> new PermitCollectionException(
                "COLLECTION_EXCEPTION_NOT_FOUND", HttpStatus.NOT_FOUND,
                "Collection exception was not found"));
    }

    /**
     * Checks the exception before taking locks, then locks the source row and the exception row,
     * re-checks, and delegates to claimRetry inside the same transaction. Parameter validation
     * happens inside claimRetry, after the exception checks.
     */
    public ClaimResult claimExceptionRetry(long exceptionId, long revision, UUID owner,
            Instant now, Duration leaseDuration, String correlationId) {
        return transactions.execute(status -> {
            ExceptionRetryTarget target = exceptionRetryTarget(exceptionId, revision);
            jdbc.query("SELECT source_id FROM permit_collection_sources "
                            + "WHERE source_id=? FOR UPDATE",
                    (rs, rowNum) -> rs.getLong(1), target.sourceId());
            jdbc.query("SELECT id FROM import_exceptions WHERE id=? FOR UPDATE",
                    (rs, rowNum) -> rs.getLong(1), exceptionId);
            // The re-check under both locks catches a revision or status change committed between
            // the first check and the locks.
            target = exceptionRetryTarget(exceptionId, revision);
            ClaimResult result = claimRetry(target.runId(), owner, now, leaseDuration, correlationId);
            if (result.status() == ClaimStatus.ACQUIRED && result.claim() != null) {
                // Links the new run to the exception that caused it; exceptionRetryPublicationId
                // follows this link up the retry chain.
                jdbc.update("UPDATE permit_collection_runs SET retry_exception_id=? WHERE run_id=?",
                        exceptionId, result.claim().runId());
            }
            return result;
        });
    }

    /**
     * Finds the publication targeted by the nearest exception-driven retry in this run's ancestry.
     * Depth 0 is the run itself. Example: run 30 retries run 20, which retries run 10. If only run
     * 20 has a retry_exception_id, the result is that exception's work item publication.
     */
    public Optional<Long> exceptionRetryPublicationId(long runId) {
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        // The recursion follows retry_of_run_id upward and only to strictly smaller run ids, so it
        // ends even if links formed a loop. ORDER BY depth LIMIT 1 prefers the closest ancestor
        // carrying an exception.
        return jdbc.query("""
                WITH RECURSIVE ancestors AS (
                    SELECT run_id, retry_of_run_id, retry_exception_id, 0 AS depth
                      FROM permit_collection_runs WHERE run_id=?
                    UNION ALL
                    SELECT parent.run_id, parent.retry_of_run_id, parent.retry_exception_id, child.depth+1
                      FROM permit_collection_runs parent JOIN ancestors child ON parent.run_id=child.retry_of_run_id
                     WHERE parent.run_id<child.run_id
                )
                SELECT wi.publication_id FROM ancestors a
                  JOIN import_exceptions ie ON ie.id=a.retry_exception_id
                  JOIN permit_collection_work_items wi ON wi.id=ie.work_item_id
                 ORDER BY a.depth LIMIT 1
                """, (rs, rowNum) -> rs.getLong(1), runId).stream().findFirst();
    }

    /**
     * Defaults to including remote runs.
     */
    public List<Long> expiredClaimSourceIds(Instant now, int limit) {
        return expiredClaimSourceIds(now, limit, true);
    }

    /** Remote recovery may be disabled while manual retained-attempt recovery continues to run. */
    public List<Long> expiredClaimSourceIds(Instant now, int limit, boolean allowRemote) {
        // A limit below 1 or a null instant is rejected before any query.
        if (now == null || limit < 1) {
            throw new IllegalArgumentException(
                    "A recovery timestamp and positive result limit are required");
        }
        // Selects sources whose current-generation run is still active and RUNNING while the lease
        // expired at or before now, and whose backing permit source is enabled. AND binds tighter
        // than OR, so manual lineage always qualifies and remote runs qualify only when the flag
        // is true and collection is enabled. Oldest expiry comes first, with ties broken by source
        // id.
        return jdbc.query("""
                SELECT pcs.source_id
                  FROM permit_collection_sources pcs
                  JOIN permit_collection_runs pcr
                    ON pcr.source_id=pcs.source_id
                   AND pcr.lease_generation=pcs.lease_generation
                   AND pcr.active AND pcr.status='RUNNING'
                  JOIN permit_sources ps ON ps.id=pcs.source_id
                  JOIN import_runs ir ON ir.id=pcr.run_id
                 WHERE ps.enabled AND (pcr.scope='MANUAL' OR pcr.scope='UNFINISHED' AND ir.run_type='PDF_IMPORT'
                     OR ? AND pcs.collection_enabled)
                   AND pcs.lease_owner IS NOT NULL AND pcs.lease_expires_at<=?
                 ORDER BY pcs.lease_expires_at, pcs.source_id
                 LIMIT ?
                """, (rs, rowNum) -> rs.getLong(1), allowRemote, sqlTimestamp(now), limit);
    }

    /**
     * Lists publications the run must redo. These are publications whose work item in the run is
     * unfinished, failed or cancelled, plus remote publications seen in this run's complete scan
     * that lack a resolved item. Resolved means AWAITING_REVIEW, UNSUPPORTED, or COMPLETED with
     * NEW, CHANGED or UNCHANGED and a COMPLETE extraction of a version of that publication. The
     * same run id is bound to all three placeholders.
     */
    public List<Long> retryablePublicationIds(long runId) {
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        return jdbc.query("""
                WITH unfinished AS (
                    SELECT wi.publication_id
                      FROM permit_collection_work_items wi
                     WHERE wi.run_id=? AND wi.publication_id IS NOT NULL
                       AND wi.stage IN ('PENDING','FETCHING','PARSING','PUBLISHING','FAILED','CANCELLED')
                    UNION
                    SELECT pp.id
                      FROM permit_publications pp
                     WHERE pp.last_seen_complete_run_id=? AND pp.origin='REMOTE'
                       AND NOT EXISTS (SELECT 1 FROM permit_collection_work_items wi
                         WHERE wi.run_id=? AND wi.publication_id=pp.id
                           AND (wi.stage IN ('AWAITING_REVIEW','UNSUPPORTED')
                             OR (wi.stage='COMPLETED' AND wi.document_outcome IN ('NEW','CHANGED','UNCHANGED')
                               AND EXISTS (SELECT 1 FROM source_documents sd
                                 WHERE sd.id=wi.document_version_id AND sd.source_id=pp.source_id
                                   AND sd.publication_id=pp.id AND sd.extraction_status='COMPLETE'))))
                )
                SELECT DISTINCT publication_id FROM unfinished ORDER BY publication_id
                """, (rs, rowNum) -> rs.getLong(1), runId, runId, runId);
    }

    /**
     * Lists each publication touched by the run once, in ascending id order; manual items without
     * a publication are skipped.
     */
    public List<Long> workedPublicationIds(long runId) {
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        return jdbc.query("""
                SELECT DISTINCT publication_id FROM permit_collection_work_items
                 WHERE run_id=? AND publication_id IS NOT NULL ORDER BY publication_id
                """, (rs, rowNum) -> rs.getLong(1), runId);
    }

    /**
     * Marks sources whose failure started at least threshold ago and returns the ids newly marked.
     * Example: with a threshold of 6 hours and now 12:00, a failure since 05:00 satisfies 05:00 <=
     * 06:00 and is marked. Because alerted_at must be NULL, each failure episode is marked once;
     * complete clears alerted_at on a qualifying success, so a later failure can alert again.
     */
    public List<Long> markHealthAlertsDue(Instant now, Duration threshold) {
        if (now == null || threshold == null || threshold.isNegative() || threshold.isZero()) {
            throw new IllegalArgumentException(
                    "A health evaluation instant and positive alert threshold are required");
        }
        // UPDATE ... RETURNING yields a result set, so it runs through jdbc.query to collect the
        // updated source ids.
        return jdbc.query("""
                UPDATE permit_collection_sources
                   SET alerted_at=?, updated_at=?
                 WHERE failure_since IS NOT NULL AND alerted_at IS NULL
                   AND failure_since<=? AND health_code IS NOT NULL
                RETURNING source_id
                """, (rs, rowNum) -> rs.getLong(1), sqlTimestamp(now), sqlTimestamp(now),
                sqlTimestamp(now.minus(threshold)));
    }

    public CollectionSource createConfiguration(
            long sourceId,
            String organizationSlug,
            String themeId,
            String communeCode,
            String issuerKey,
            String cadence,
            Instant now) {
        // Only one literal organization slug, theme id and commune code pass, so this method can
        // configure only that single source. The issuer key must be 1 to 160 letters, digits,
        // dots, underscores or hyphens. cadence is null-checked before containsKey, which throws
        // on null for a Map.of map.
        if (sourceId <= 0
                || !"la-clusaz".equals(organizationSlug)
                || !"633590eacf48311e28be12e8".equals(themeId)
                || !"74080".equals(communeCode)
                || issuerKey == null || !issuerKey.matches("[A-Za-z0-9._-]{1,160}")
                || cadence == null
                || !CADENCES.containsKey(cadence)
                || now == null) {
            throw new IllegalArgumentException(
                    "Only the validated La Clusaz collection source can be configured");
        }
        // New sources start with collection_enabled false and a provider kind fixed in the SQL.
        // next_due_at is now plus the cadence; for example, "PT1H" gives one hour after now.
        // Enabling still requires acknowledge, a retention profile and setCollectionEnabled.
        jdbc.update("""
                INSERT INTO permit_collection_sources
                  (source_id, provider_kind, organization_slug, theme_id, commune_code, issuer_key,
                   collection_enabled, cadence, next_due_at)
                VALUES (?, 'LEGALVIEW', ?, ?, ?, ?, false, ?, ?)
                """, sourceId, organizationSlug, themeId, communeCode, issuerKey, cadence,
                sqlTimestamp(now.plus(cadence(cadence))));
        // Reads the row back so the caller sees database defaults such as revision and publication
        // policy.
        return findSource(sourceId).orElseThrow();
    }

    public CollectionSource acknowledge(long sourceId, long expectedRevision, String actor,
            String policyReference, Instant acknowledgedAt) {
        // expectedRevision below 1 is rejected up front. Only a row whose stored revision equals
        // it is updated, and the update increments the revision.
        if (sourceId <= 0 || expectedRevision < 1 || actor == null || actor.isBlank()
                || policyReference == null || policyReference.isBlank()
                || acknowledgedAt == null) {
            throw new IllegalArgumentException(
                    "A policy acknowledgement requires an authenticated actor and reference");
        }
        int updated = jdbc.update("""
                UPDATE permit_collection_sources
                   SET policy_acknowledged_by=?, policy_acknowledged_at=?, policy_reference=?,
                       revision=revision+1, updated_at=?
                 WHERE source_id=? AND revision=?
                """, actor, sqlTimestamp(acknowledgedAt), policyReference,
                sqlTimestamp(acknowledgedAt), sourceId, expectedRevision);
        // Zero rows means the revision moved or the source does not exist; both give the same
        // conflict.
        if (updated != 1) {
            throw new PermitCollectionException("REVISION_CONFLICT", HttpStatus.CONFLICT,
                    "Collection configuration revision is stale or missing");
        }
        return findSource(sourceId).orElseThrow();
    }

    public CollectionSource updateConfiguration(long sourceId, long expectedRevision,
            String cadence, String publicationPolicy, String retentionProfile, Instant now) {
        // Delegates with clearRetentionProfile false, so a null retentionProfile keeps the stored
        // one.
        return updateConfiguration(sourceId, expectedRevision, cadence, publicationPolicy,
                retentionProfile, false, now);
    }

    public CollectionSource updateConfiguration(long sourceId, long expectedRevision,
            String cadence, String publicationPolicy, String retentionProfile,
            boolean clearRetentionProfile, Instant now) {
        // null means keep for cadence, policy and profile. clearRetentionProfile sets the profile
        // to NULL and cannot be combined with a new profile. A call that changes nothing is
        // rejected. The policy must be one of the two listed names and a given profile must not be
        // blank.
        if (sourceId <= 0 || expectedRevision < 1 || now == null
                || cadence != null && !CADENCES.containsKey(cadence)
                || publicationPolicy != null
                && !Set.of("TRUSTED_AUTOMATIC", "REVIEW_REQUIRED").contains(publicationPolicy)
                || retentionProfile != null && retentionProfile.isBlank()
                || clearRetentionProfile && retentionProfile != null
                || cadence == null && publicationPolicy == null && retentionProfile == null
                && !clearRetentionProfile) {
            throw new IllegalArgumentException("Collection update is invalid or empty");
        }
        // Placeholders bind in order: cadence, policy, clear flag, profile, cadence again for the
        // null test, new next_due_at, now, source id, revision. The ::varchar cast gives the null
        // test a parameter type. next_due_at is recomputed only when a cadence is given; for
        // example, "P1D" at time t sets t plus one day.
        int updated = jdbc.update("""
                UPDATE permit_collection_sources
                   SET cadence=COALESCE(?, cadence),
                       publication_policy=COALESCE(?, publication_policy),
                       retention_profile=CASE WHEN ? THEN NULL ELSE COALESCE(?, retention_profile) END,
                       next_due_at=CASE WHEN ?::varchar IS NULL THEN next_due_at ELSE ? END,
                       revision=revision+1, updated_at=?
                 WHERE source_id=? AND revision=?
                """, cadence, publicationPolicy, clearRetentionProfile, retentionProfile, cadence,
                cadence == null ? null : sqlTimestamp(now.plus(cadence(cadence))),
                sqlTimestamp(now), sourceId, expectedRevision);
        if (updated != 1) {
            throw new PermitCollectionException("REVISION_CONFLICT", HttpStatus.CONFLICT,
                    "Collection configuration revision is stale or missing");
        }
        return findSource(sourceId).orElseThrow();
    }

    public CollectionSource setCollectionEnabled(long sourceId, long expectedRevision,
            boolean enabled, Instant now) {
        // Disabling needs only a valid revision; enabling also needs the readiness conditions in
        // the WHERE clause below.
        if (sourceId <= 0 || expectedRevision < 1 || now == null) {
            throw new IllegalArgumentException(
                    "Collection activation requires a valid source, revision, and time");
        }
        return transactions.execute(status -> {
            // The enabled value is bound twice: once as the new value and once for the readiness
            // test. When enabling, the row is updated only if the policy is acknowledged, a
            // retention profile is set and the backing permit source is enabled.
            int updated = jdbc.update("""
                    UPDATE permit_collection_sources
                       SET collection_enabled=?, revision=revision+1, updated_at=?
                     WHERE source_id=? AND revision=?
                       AND (?=false OR (policy_acknowledged_by IS NOT NULL AND retention_profile IS NOT NULL
                         AND EXISTS (SELECT 1 FROM permit_sources ps WHERE ps.id=source_id AND ps.enabled)))
                    """, enabled, sqlTimestamp(now), sourceId, expectedRevision, enabled);
            // A stale revision and a source that is not ready are indistinguishable here; both
            // report COLLECTION_NOT_READY.
            if (updated != 1) {
                throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.CONFLICT,
                        "Collection readiness or configuration revision is invalid");
            }
            if (!enabled) {
                // Fencing runs in the same transaction as the flag change, so no remote worker can
                // keep a lease once collection is disabled.
                fenceRemoteSource(jdbc, sourceId, now);
            }
            return findSource(sourceId).orElseThrow();
        });
    }

    /**
     * Stops remote work for a source without touching manual work, within the caller's
     * transaction. The order of the three statements matters.
     */
    static void fenceRemoteSource(JdbcTemplate jdbc, long sourceId, Instant now) {
        // Bumping lease_generation makes owns and heartbeat fail for the current remote holder.
        // The bump is skipped while an active PDF_IMPORT run exists, so a manual run keeps its
        // lease.
        jdbc.update("""
                UPDATE permit_collection_sources pcs
                   SET lease_generation=lease_generation+1, lease_owner=NULL, lease_expires_at=NULL
                 WHERE source_id=? AND NOT EXISTS (
                   SELECT 1 FROM permit_collection_runs pcr JOIN import_runs ir ON ir.id=pcr.run_id
                    WHERE pcr.source_id=pcs.source_id AND pcr.active AND ir.run_type='PDF_IMPORT')
                """, sourceId);
        // Cancels queued or running runs of remote type, outside MANUAL scope, with reason
        // SOURCE_DISABLED. This runs even when the lease bump above was skipped.
        jdbc.update("""
                UPDATE permit_collection_runs SET status='CANCELLED', active=false, reason_code='SOURCE_DISABLED'
                 WHERE source_id=? AND scope<>'MANUAL' AND status IN ('QUEUED','RUNNING')
                   AND run_id IN (SELECT id FROM import_runs WHERE run_type<>'PDF_IMPORT')
                """, sourceId);
        // Mirrors the cancellation onto import_runs. It selects runs already marked CANCELLED by
        // the previous statement, so it must run after it.
        jdbc.update("""
                UPDATE import_runs ir SET status='CANCELLED', completed_at=?, error_summary='SOURCE_DISABLED'
                 FROM permit_collection_runs pcr WHERE pcr.run_id=ir.id AND pcr.source_id=?
                   AND pcr.scope<>'MANUAL' AND ir.run_type<>'PDF_IMPORT'
                   AND pcr.status='CANCELLED' AND ir.status IN ('QUEUED','RUNNING')
                """, sqlTimestamp(now), sourceId);
    }

    public long upsertRemotePublication(
            long sourceId,
            String providerDocumentId,
            String title,
            LocalDate publishedAt,
            LocalDate expiresAt,
            Instant providerUpdatedAt,
            Boolean archived,
            Boolean enableWeb,
            String providerStatus,
            String metadataFingerprint,
            String versionHint,
            Instant observedAt,
            long fullScanRunId) {
        // The long fullScanRunId is boxed and never null, so this path always overwrites
        // last_seen_complete_run_id; call upsertObservedRemotePublication with null to keep the
        // stored value.
        return upsertObservedRemotePublication(sourceId, providerDocumentId, title, publishedAt,
                expiresAt, providerUpdatedAt, archived, enableWeb, providerStatus,
                metadataFingerprint, versionHint, observedAt, fullScanRunId);
    }

    public long upsertObservedRemotePublication(
            long sourceId,
            String providerDocumentId,
            String title,
            LocalDate publishedAt,
            LocalDate expiresAt,
            Instant providerUpdatedAt,
            Boolean archived,
            Boolean enableWeb,
            String providerStatus,
            String metadataFingerprint,
            String versionHint,
            Instant observedAt,
            Long fullScanRunId) {
        // Remote identity is source plus provider document id of at most 512 characters; the
        // observation time is required because it becomes last_seen_at.
        if (sourceId <= 0 || providerDocumentId == null || providerDocumentId.isBlank()
                || providerDocumentId.length() > 512 || observedAt == null) {
            throw new IllegalArgumentException(
                    "Remote publication identity and observation time are required");
        }
        // On a conflict with an existing REMOTE row for the same source and provider document id,
        // the provider metadata and last_seen_at are replaced. COALESCE keeps the previous
        // complete run id when the new one is null. RETURNING id yields the row id on both the
        // insert and the update path.
        return jdbc.queryForObject("""
                INSERT INTO permit_publications
                  (source_id, provider_document_id, origin, title, published_at, expires_at,
                   provider_updated_at, is_archived, enable_web, provider_processing_status,
                   metadata_fingerprint, last_version_hint, last_seen_at, last_seen_complete_run_id)
                VALUES (?, ?, 'REMOTE', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (source_id, provider_document_id) WHERE origin='REMOTE'
                DO UPDATE SET title=EXCLUDED.title, published_at=EXCLUDED.published_at,
                    expires_at=EXCLUDED.expires_at, provider_updated_at=EXCLUDED.provider_updated_at,
                    is_archived=EXCLUDED.is_archived, enable_web=EXCLUDED.enable_web,
                    provider_processing_status=EXCLUDED.provider_processing_status,
                    metadata_fingerprint=EXCLUDED.metadata_fingerprint,
                    last_version_hint=EXCLUDED.last_version_hint,
                    last_seen_at=EXCLUDED.last_seen_at,
                    last_seen_complete_run_id=COALESCE(EXCLUDED.last_seen_complete_run_id,
                        permit_publications.last_seen_complete_run_id)
                RETURNING id
                """, Long.class, sourceId, providerDocumentId, title, publishedAt, expiresAt,
                sqlTimestamp(providerUpdatedAt), archived, enableWeb, providerStatus,
                metadataFingerprint, versionHint, sqlTimestamp(observedAt), fullScanRunId);
    }

    public long addPublicationVersion(
            long sourceId,
            long runId,
            Long publicationId,
            Long blobId,
            String manualUploadKey,
            String fileName,
            String checksum,
            String origin,
            Instant receivedAt) {
        // Origin must be REMOTE or MANUAL, and file name, checksum and upload key are limited to
        // 512, 128 and 512 characters.
        if (sourceId <= 0 || runId <= 0 || fileName == null || fileName.isBlank()
                || checksum == null || checksum.isBlank() || receivedAt == null
                || origin == null || !Set.of("REMOTE", "MANUAL").contains(origin)
                || manualUploadKey != null && manualUploadKey.length() > 512
                || fileName.length() > 512
                || checksum.length() > 128) {
            throw new IllegalArgumentException("Document version metadata is invalid");
        }
        // REMOTE requires a publication id and no upload key, and MANUAL the reverse. Example:
        // REMOTE with publication 5 and no key gives false on both tests and passes. REMOTE with
        // no publication and key "k" fails the second test, because true differs from false.
        if ((publicationId == null) != (manualUploadKey != null)
                || origin.equals("REMOTE") != (publicationId != null)) {
            throw new IllegalArgumentException(
                    "Manual versions require an upload key and no remote publication ID");
        }
        // ON CONFLICT DO NOTHING makes a repeated version a no-op; inserted is 1 for a new row and
        // 0 when a matching row already existed.
        int inserted = jdbc.update("""
                INSERT INTO source_documents
                  (source_id, run_id, provider_document_id, file_name, content_checksum, publication_id,
                   blob_id, origin, manual_upload_key, received_at)
                VALUES (?, ?, NULL, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT DO NOTHING
                """, sourceId, runId, fileName, checksum, publicationId, blobId, origin,
                manualUploadKey, sqlTimestamp(receivedAt));
        if (inserted == 1) {
            // update() returns only a count, so the new id is selected back by checksum and owner.
            // With a null publication id, the publication branch cannot match and the upload-key
            // branch applies; the newest id is taken.
            return jdbc.queryForObject("""
                    SELECT id FROM source_documents WHERE source_id=? AND content_checksum=?
                      AND ((publication_id IS NOT NULL AND publication_id=?)
                        OR (publication_id IS NULL AND manual_upload_key=?))
                    ORDER BY id DESC LIMIT 1
                    """, Long.class, sourceId, checksum, publicationId, manualUploadKey);
        }
        // For an existing version the id is looked up by upload key or publication plus checksum;
        // queryForObject throws if that lookup finds no row or several.
        return publicationId == null
                ? jdbc.queryForObject("""
                    SELECT id FROM source_documents
                     WHERE source_id=? AND manual_upload_key=? AND content_checksum=?
                    """, Long.class, sourceId, manualUploadKey, checksum)
                : jdbc.queryForObject("""
                    SELECT id FROM source_documents WHERE publication_id=? AND content_checksum=?
                    """, Long.class, publicationId, checksum);
    }

    /**
     * Must run inside a transaction so the FOR UPDATE lock holds until commit. It checks state in
     * a fixed order, then fails any expired run, takes the next lease generation and inserts the
     * new run.
     */
    private ClaimResult claimLocked(long sourceId, UUID owner, Trigger trigger, Scope scope,
            Mode mode, Instant now, Duration leaseDuration, String correlationId,
            Long requestedParentRunId) {
        // Locks both the collection source row and its backing permit source row, so neither can
        // be toggled while this claim decides.
        List<SourceClaimState> sources = jdbc.query("""
                SELECT pcs.collection_enabled, pcs.policy_acknowledged_at, pcs.retention_profile,
                       pcs.lease_generation, pcs.lease_owner, pcs.lease_expires_at, ps.enabled
                  FROM permit_collection_sources pcs
                  JOIN permit_sources ps ON ps.id=pcs.source_id
                 WHERE pcs.source_id=? FOR UPDATE OF pcs, ps
                """, (rs, rowNum) -> new SourceClaimState(
                        rs.getBoolean("collection_enabled"),
                        rs.getTimestamp("policy_acknowledged_at") != null,
                        rs.getString("retention_profile"),
                        rs.getLong("lease_generation"),
                        rs.getObject("lease_owner", UUID.class),
                        rs.getTimestamp("lease_expires_at") == null
                                ? null : rs.getTimestamp("lease_expires_at").toInstant(),
                        rs.getBoolean("enabled")), sourceId);
        if (sources.isEmpty()) {
            return new ClaimResult(ClaimStatus.NOT_FOUND, null);
        }
        SourceClaimState source = sources.getFirst();
        // A claim is manual for MANUAL scope, or for UNFINISHED with a manual parent. An
        // UNFINISHED claim without an explicit parent counts as remote even if the expired run it
        // resumes was manual.
        boolean manual = scope == Scope.MANUAL || scope == Scope.UNFINISHED
                && requestedParentRunId != null && isManualRun(requestedParentRunId);
        // A disabled backing source blocks every claim; the collection flag blocks only non-manual
        // claims.
        if (!source.backingEnabled() || !(manual || source.collectionEnabled())) {
            return new ClaimResult(ClaimStatus.DISABLED, null);
        }
        // Reads as (not manual and not acknowledged) or blank retention profile: manual claims
        // skip the acknowledgement but still need a retention profile.
        if (!manual && !source.acknowledged()
                || source.retentionProfile() == null || source.retentionProfile().isBlank()) {
            return new ClaimResult(ClaimStatus.NOT_READY, null);
        }
        // Manual work also requires the backing source to be of type PDF with the same commune
        // code and a non-blank issuer key; COUNT must equal 1.
        if (manual && jdbc.queryForObject("""
                SELECT COUNT(*) FROM permit_sources ps JOIN permit_collection_sources pcs ON pcs.source_id=ps.id
                 WHERE ps.id=? AND ps.source_type='PDF' AND ps.commune_code=pcs.commune_code
                   AND pcs.issuer_key IS NOT NULL AND BTRIM(pcs.issuer_key)<>''
                """, Integer.class, sourceId) != 1) {
            return new ClaimResult(ClaimStatus.NOT_READY, null);
        }
        // isAfter is strict, so a lease expiring exactly at now counts as expired and can be taken
        // over.
        if (source.leaseOwner() != null && source.leaseExpiresAt() != null
                && source.leaseExpiresAt().isAfter(now)) {
            return new ClaimResult(ClaimStatus.ALREADY_RUNNING, null);
        }
        Long interruptedRunId = null;
        // The newest running run of the expired generation is captured before interruptExpiredRun
        // fails it, because afterwards it is no longer RUNNING. Example: lease expired 09:00,
        // claim at 09:05, run 41 running; run 41 becomes FAILED and a new UNFINISHED run records
        // 41 as its parent.
        if (source.leaseOwner() != null) {
            interruptedRunId = jdbc.query("""
                    SELECT run_id FROM permit_collection_runs
                     WHERE source_id=? AND lease_generation=? AND active AND status='RUNNING'
                     ORDER BY run_id DESC LIMIT 1
                    """, (rs, rowNum) -> rs.getLong(1), sourceId, source.leaseGeneration())
                    .stream().findFirst().orElse(null);
            interruptExpiredRun(sourceId, now);
        }
        // An explicitly requested parent wins over the interrupted run.
        Long retryParent = requestedParentRunId == null ? interruptedRunId : requestedParentRunId;
        if (scope == Scope.UNFINISHED && retryParent == null) {
            return new ClaimResult(ClaimStatus.NOT_READY, null);
        }
        // The next generation fences every earlier Claim, since owns and heartbeat compare
        // generations.
        long generation = source.leaseGeneration() + 1;
        Instant expires = now.plus(leaseDuration);
        // Compare-and-set on the generation read under the lock. Zero updated rows means another
        // claim advanced it, reported as ALREADY_RUNNING.
        int updated = jdbc.update("""
                UPDATE permit_collection_sources
                   SET lease_generation=?, lease_owner=?, lease_expires_at=?, last_attempt_at=?, revision=revision+1,
                       updated_at=?
                 WHERE source_id=? AND lease_generation=?
                """, generation, owner, sqlTimestamp(expires), sqlTimestamp(now), sqlTimestamp(now),
                sourceId, source.leaseGeneration());
        if (updated != 1) {
            return new ClaimResult(ClaimStatus.ALREADY_RUNNING, null);
        }
        // run_type PDF_IMPORT marks manual lineage and is read later by isManualRun,
        // expiredClaimSourceIds, fenceRemoteSource and interruptExpiredRun.
        long runId = jdbc.queryForObject("""
                INSERT INTO import_runs(source_id, run_type, status, requested_by, started_at)
                VALUES (?, ?, 'QUEUED', 'permit-collection-worker', ?) RETURNING id
                """, Long.class, sourceId, manual ? "PDF_IMPORT" : "API_SYNC", sqlTimestamp(now));
        // configuration_revision is copied from the source row, which already holds the revision
        // incremented above in this transaction. listing_state is NOT_APPLICABLE for MANUAL,
        // KNOWN_CONTENT and UNFINISHED, and NOT_STARTED otherwise. retry_of_run_id is set only for
        // UNFINISHED.
        jdbc.update("""
                INSERT INTO permit_collection_runs(run_id, source_id, trigger, scope, mode, status,
                  listing_state, lease_generation, heartbeat_at, configuration_revision, active, correlation_id,
                  retry_of_run_id)
                SELECT ?, ?, ?, ?, ?, 'RUNNING', ?, ?, ?, revision, true, ?, ?
                  FROM permit_collection_sources WHERE source_id=?
                """, runId, sourceId, trigger.name(), scope.name(), mode == null ? null : mode.name(),
                scope == Scope.MANUAL || scope == Scope.KNOWN_CONTENT || scope == Scope.UNFINISHED
                        ? "NOT_APPLICABLE" : "NOT_STARTED", generation, sqlTimestamp(now),
                correlationId, scope == Scope.UNFINISHED ? retryParent : null, sourceId);
        // import_runs is inserted as QUEUED and moved to RUNNING only after the collection run row
        // exists; complete later requires it to be RUNNING.
        jdbc.update("UPDATE import_runs SET status='RUNNING' WHERE id=?", runId);
        return new ClaimResult(ClaimStatus.ACQUIRED,
                new Claim(sourceId, runId, owner, generation, expires, scope, mode));
    }

    private void interruptExpiredRun(long sourceId, Instant now) {
        // Checked before the updates below, because once runs are FAILED they are no longer active
        // and the check would always be false.
        boolean remoteInterrupted = Boolean.TRUE.equals(jdbc.queryForObject("""
                SELECT EXISTS (
                    SELECT 1 FROM permit_collection_runs cr JOIN import_runs ir ON ir.id=cr.run_id
                    WHERE cr.source_id=? AND cr.active AND cr.status IN ('QUEUED','RUNNING')
                        AND ir.run_type<>'PDF_IMPORT'
                )
                """, Boolean.class, sourceId));
        // Fails every active queued or running run of the source, manual ones included, with
        // reason RUN_INTERRUPTED.
        int runUpdated = jdbc.update("""
                UPDATE permit_collection_runs
                   SET status='FAILED', active=false, reason_code='RUN_INTERRUPTED', heartbeat_at=?
                 WHERE source_id=? AND active AND status IN ('QUEUED','RUNNING')
                """, sqlTimestamp(now), sourceId);
        // Mirrors the failure onto import_runs rows still queued or running for the runs just
        // failed.
        jdbc.update("""
                UPDATE import_runs ir SET status='FAILED', completed_at=?, error_summary='RUN_INTERRUPTED'
                  FROM permit_collection_runs pcr
                 WHERE pcr.run_id=ir.id AND pcr.source_id=? AND pcr.status='FAILED'
                   AND pcr.reason_code='RUN_INTERRUPTED' AND ir.status IN ('QUEUED','RUNNING')
                """, sqlTimestamp(now), sourceId);
        // Health is degraded only when a remote run was interrupted. COALESCE keeps the earliest
        // failure_since so markHealthAlertsDue measures the whole failure episode.
        if (runUpdated > 0 && remoteInterrupted) {
            jdbc.update("""
                    UPDATE permit_collection_sources
                       SET failure_since=COALESCE(failure_since, ?), health_code='RUN_INTERRUPTED'
                     WHERE source_id=?
                    """, sqlTimestamp(now), sourceId);
        }
    }

    public boolean heartbeat(Claim claim, Instant now, Duration leaseDuration) {
        // Invalid input returns false instead of throwing, and the caller then treats the lease as
        // lost.
        if (claim == null || now == null || leaseDuration == null || leaseDuration.isNegative()
                || leaseDuration.isZero()) {
            return false;
        }
        return Boolean.TRUE.equals(transactions.execute(status -> {
            // Extends the lease only while it is still held and unexpired (lease_expires_at >
            // now), so an expired lease cannot be revived and needs a new claim. Example: expiry
            // 10:05, heartbeat at 10:04 with 5 minutes moves it to 10:09.
            int updated = jdbc.update("""
                    UPDATE permit_collection_sources
                       SET lease_expires_at=?, updated_at=?
                     WHERE source_id=? AND lease_generation=? AND lease_owner=? AND lease_expires_at>?
                    """, sqlTimestamp(now.plus(leaseDuration)), sqlTimestamp(now), claim.sourceId(),
                    claim.leaseGeneration(), claim.owner(), sqlTimestamp(now));
            if (updated != 1) {
                return false;
            }
            int runUpdated = jdbc.update("""
                    UPDATE permit_collection_runs SET heartbeat_at=?
                     WHERE run_id=? AND source_id=? AND lease_generation=? AND status='RUNNING'
                    """, sqlTimestamp(now), claim.runId(), claim.sourceId(), claim.leaseGeneration());
            // If the run is no longer RUNNING in this generation, the lease extension is rolled
            // back and false is returned, so a finished or fenced run cannot keep the source
            // leased.
            if (runUpdated != 1) {
                status.setRollbackOnly();
            }
            return runUpdated == 1;
        }));
    }

    public boolean owns(Claim claim, Instant now) {
        if (claim == null || now == null) {
            return false;
        }
        // Ownership needs the same generation and owner, an expiry strictly after now, and the
        // claim's run still active and RUNNING in that generation; at most one source row can
        // match.
        Integer count = jdbc.queryForObject("""
                SELECT COUNT(*) FROM permit_collection_sources
                 WHERE source_id=? AND lease_generation=? AND lease_owner=? AND lease_expires_at>?
                   AND EXISTS (SELECT 1 FROM permit_collection_runs cr
                        WHERE cr.source_id=permit_collection_sources.source_id AND cr.run_id=?
                          AND cr.lease_generation=permit_collection_sources.lease_generation
                          AND cr.active AND cr.status='RUNNING')
                """, Integer.class, claim.sourceId(), claim.leaseGeneration(), claim.owner(), sqlTimestamp(now), claim.runId());
        return count != null && count == 1;
    }

    public void recordWorkOutcome(
            Claim claim,
            String workKey,
            String manualUploadKey,
            Long publicationId,
            String stage,
            String outcomeCode,
            String sanitizedDetail,
            Instant now) {
        // Stage is validated twice: against null here and against the WorkStage names below, so an
        // unknown stage fails before any transaction opens.
        if (claim == null || workKey == null || workKey.isBlank() || stage == null || now == null) {
            throw new IllegalArgumentException("Work outcome identity and stage are required");
        }
        WorkStage nextStage;
        try {
            nextStage = WorkStage.valueOf(stage);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Unknown collection work stage", exception);
        }
        transactions.executeWithoutResult(status -> {
            // The source lock serializes this write with claims and completions, so the ownership
            // check cannot be invalidated before commit.
            lockSource(claim);
            if (!owns(claim, now)) {
                throw new IllegalStateException("Collection claim is stale");
            }
            // Locks the existing item so concurrent updates of one work key apply their
            // transitions one after another.
            String current = jdbc.query(
                    "SELECT stage FROM permit_collection_work_items "
                            + "WHERE run_id=? AND work_key=? FOR UPDATE",
                    (rs, rowNum) -> rs.getString(1), claim.runId(), workKey)
                    .stream().findFirst().orElse(null);
            // A first record for a work key skips the transition check, so it may start in any
            // stage, including a terminal one.
            if (current != null && !mayTransition(WorkStage.valueOf(current), nextStage)) {
                throw new IllegalStateException("Collection work stage transition is not allowed");
            }
            // For a retry run, links the new item to the parent run's item with the same work key;
            // for other runs the result is null.
            Long retryOfWorkItemId = jdbc.query("""
                    SELECT parent.id
                      FROM permit_collection_runs current_run
                      JOIN permit_collection_work_items parent
                        ON parent.run_id=current_run.retry_of_run_id AND parent.work_key=?
                     WHERE current_run.run_id=?
                    """, (rs, rowNum) -> rs.getLong(1), workKey, claim.runId()).stream()
                    .findFirst().orElse(null);
            // The first record inserts with attempt_count 1. Each later call increments it and
            // overwrites stage, outcome, detail and completed_at, while started_at, publication,
            // upload key and the retry link keep their first values. completed_at is set for
            // terminal stages and reset to null otherwise. Example: PENDING, FETCHING, PARSING
            // leaves attempt_count 3.
            jdbc.update("""
                    INSERT INTO permit_collection_work_items
                      (run_id, source_id, publication_id, manual_upload_key, work_key, stage,
                       attempt_count, outcome_code, sanitized_detail, started_at, completed_at, retry_of_work_item_id)
                    VALUES (?, ?, ?, ?, ?, ?, 1, ?, ?, ?, ?, ?)
                    ON CONFLICT (run_id, work_key) DO UPDATE SET
                      stage=EXCLUDED.stage, attempt_count=permit_collection_work_items.attempt_count+1,
                      outcome_code=EXCLUDED.outcome_code, sanitized_detail=EXCLUDED.sanitized_detail,
                      completed_at=EXCLUDED.completed_at
                    """, claim.runId(), claim.sourceId(), publicationId, manualUploadKey, workKey,
                    stage, outcomeCode, sanitizedDetail, sqlTimestamp(now),
                    isTerminal(stage) ? sqlTimestamp(now) : null, retryOfWorkItemId);
        });
    }

    public boolean reserveHostRequest(String host, Instant now, Duration minimumInterval) {
        // The host may hold 1 to 253 letters, digits, dots or hyphens, and the interval must be
        // positive.
        if (host == null || !host.matches("[A-Za-z0-9.-]{1,253}") || now == null
                || minimumInterval == null || minimumInterval.isNegative()
                || minimumInterval.isZero()) {
            throw new IllegalArgumentException(
                    "A validated request host and positive pacing interval are required");
        }
        // Atomic pacing per host. An unseen host is inserted and allowed. A known host is updated
        // only when next_allowed_at <= now, and an empty RETURNING means the request must wait.
        // Example: interval 2s, allowed at 10:00:00, so next is 10:00:02; a call at 10:00:01 is
        // refused and one at 10:00:02 is allowed.
        List<String> allowed = jdbc.query("""
                INSERT INTO permit_collection_host_budgets(host_name, next_allowed_at, updated_at)
                VALUES (?, ?, ?)
                ON CONFLICT (host_name) DO UPDATE
                   SET next_allowed_at=EXCLUDED.next_allowed_at, updated_at=EXCLUDED.updated_at
                 WHERE permit_collection_host_budgets.next_allowed_at <= ?
                RETURNING host_name
                """, (rs, rowNum) -> rs.getString(1), host, sqlTimestamp(now.plus(minimumInterval)),
                sqlTimestamp(now), sqlTimestamp(now));
        return !allowed.isEmpty();
    }

    private void lockSource(Claim claim) {
        // The row lock lasts until the surrounding transaction ends; each caller here runs it
        // inside transactions.execute.
        jdbc.query("SELECT source_id FROM permit_collection_sources WHERE source_id=? FOR UPDATE",
                (rs, row) -> rs.getLong(1), claim.sourceId());
    }

    private static boolean isTerminal(String stage) {
        // Names must match WorkStage constants; any other string counts as not terminal.
        return switch (stage) {
            case "COMPLETED", "AWAITING_REVIEW", "UNSUPPORTED", "FAILED", "CANCELLED" -> true;
            default -> false;
        };
    }

    /**
     * Repeating a stage is allowed only for non-terminal stages, and terminal stages accept no
     * change. FETCHING cannot jump to PUBLISHING or COMPLETED. The switch covers every WorkStage
     * with no default, so adding a constant stops compilation until a case is added.
     */
    private static boolean mayTransition(WorkStage current, WorkStage next) {
        if (current == next) {
            return !isTerminal(current.name());
        }
        return switch (current) {
            case PENDING -> Set.of(WorkStage.FETCHING, WorkStage.PARSING, WorkStage.PUBLISHING,
                    WorkStage.COMPLETED, WorkStage.AWAITING_REVIEW, WorkStage.UNSUPPORTED,
                    WorkStage.FAILED, WorkStage.CANCELLED).contains(next);
            case FETCHING -> Set.of(WorkStage.PARSING, WorkStage.UNSUPPORTED,
                    WorkStage.FAILED, WorkStage.CANCELLED).contains(next);
            case PARSING -> Set.of(WorkStage.PUBLISHING, WorkStage.COMPLETED,
                    WorkStage.AWAITING_REVIEW, WorkStage.UNSUPPORTED,
                    WorkStage.FAILED, WorkStage.CANCELLED).contains(next);
            case PUBLISHING -> Set.of(WorkStage.COMPLETED, WorkStage.AWAITING_REVIEW,
                    WorkStage.FAILED, WorkStage.CANCELLED).contains(next);
            case COMPLETED, AWAITING_REVIEW, UNSUPPORTED, FAILED, CANCELLED -> false;
        };
    }

    public Optional<CollectionSource> findSource(long sourceId) {
        if (sourceId <= 0) {
            throw new IllegalArgumentException("sourceId must be positive");
        }
        // Returns empty when either the collection source or its permit source row is missing,
        // because SOURCE_QUERY uses an inner join.
        return jdbc.query(SOURCE_QUERY + " WHERE pcs.source_id=?", SOURCE_ROW, sourceId)
                .stream().findFirst();
    }

    public Page<CollectionSource> listSources(int page, int pageSize) {
        validatePage(page, pageSize);
        // The count and the page are separate statements, so totalCount describes the table at
        // count time.
        long total = jdbc.queryForObject("SELECT COUNT(*) FROM permit_collection_sources",
                Long.class);
        // The offset is computed in long so page * pageSize cannot overflow an int, since page is
        // unbounded above.
        List<CollectionSource> results = jdbc.query(
                SOURCE_QUERY + " ORDER BY pcs.source_id LIMIT ? OFFSET ?",
                SOURCE_ROW, pageSize, (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public Optional<RunReport> findRun(long runId) {
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        // RUN_QUERY uses inner joins, so a run without its import_runs or source row reads as
        // absent. A null mode stays null, while the trigger, scope and status names must match
        // their enums.
        return jdbc.query(RUN_QUERY + " WHERE pcr.run_id=?", (rs, row) -> new RunReport(
                rs.getLong("run_id"), rs.getLong("source_id"),
                Trigger.valueOf(rs.getString("trigger")), Scope.valueOf(rs.getString("scope")),
                rs.getString("mode") == null ? null : Mode.valueOf(rs.getString("mode")),
                rs.getBoolean("qualifies_complete_success"),
                RunStatus.valueOf(rs.getString("status")), rs.getString("listing_state"),
                rs.getObject("retry_of_run_id", Long.class),
                rs.getObject("observed_total", Integer.class),
                rs.getObject("observed_unique", Integer.class),
                rs.getObject("page_count", Integer.class), rs.getString("reason_code"),
                rs.getInt("document_new_count"), rs.getInt("document_changed_count"),
                rs.getInt("document_unchanged_count"), rs.getInt("document_unsupported_count"),
                rs.getInt("document_failed_count"), rs.getInt("document_awaiting_review_count"),
                rs.getInt("dossier_created_count"), rs.getInt("dossier_updated_count"),
                rs.getInt("dossier_unchanged_count"), rs.getInt("dossier_rejected_count"),
                rs.getInt("dossier_awaiting_review_count"),
                rs.getInt("dossier_unassociated_count"),
                rs.getDate("publication_date_min") == null
                        ? null : rs.getDate("publication_date_min").toLocalDate(),
                rs.getDate("publication_date_max") == null
                        ? null : rs.getDate("publication_date_max").toLocalDate(),
                rs.getInt("unknown_date_count"),
                toInstant(rs.getTimestamp("started_at")), toInstant(rs.getTimestamp("completed_at")),
                rs.getString("error_summary"), rs.getString("correlation_id"),
                rs.getString("publication_status"), toInstant(rs.getTimestamp("next_due_at")),
                toInstant(rs.getTimestamp("last_complete_success_at")),
                toInstant(rs.getTimestamp("listing_verified_at"))), runId).stream().findFirst();
    }

    public Page<RunReport> listRuns(long sourceId, int page, int pageSize) {
        validatePage(page, pageSize);
        if (sourceId <= 0) {
            throw new IllegalArgumentException("sourceId must be positive");
        }
        long total = jdbc.queryForObject("SELECT COUNT(*) FROM permit_collection_runs WHERE source_id=?",
                Long.class, sourceId);
        // Newest runs first. Each id is re-read through findRun to reuse its mapping, which costs
        // one query per row; a run deleted in between makes orElseThrow fail.
        List<RunReport> results = jdbc.query("""
                SELECT pcr.run_id FROM permit_collection_runs pcr
                 WHERE pcr.source_id=? ORDER BY pcr.run_id DESC LIMIT ? OFFSET ?
                """, (rs, row) -> findRun(rs.getLong(1)).orElseThrow(),
                sourceId, pageSize, (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public Page<WorkOutcome> listWorkItems(long runId, int page, int pageSize) {
        validatePage(page, pageSize);
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        long total = jdbc.queryForObject(
                "SELECT COUNT(*) FROM permit_collection_work_items WHERE run_id=?", Long.class, runId);
        // WORK_QUERY selects unqualified columns from one table, so the appended filter uses bare
        // column names.
        List<WorkOutcome> results = jdbc.query(WORK_QUERY + " WHERE run_id=? ORDER BY id LIMIT ? OFFSET ?",
                WORK_ROW, runId, pageSize, (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public Optional<WorkOutcome> findWorkItem(long workItemId) {
        if (workItemId <= 0) {
            throw new IllegalArgumentException("workItemId must be positive");
        }
        return jdbc.query(WORK_QUERY + " WHERE id=?", WORK_ROW, workItemId)
                .stream().findFirst();
    }

    public Page<DocumentReport> listDocumentReports(long runId, int page, int pageSize) {
        validatePage(page, pageSize);
        if (runId <= 0) {
            throw new IllegalArgumentException("runId must be positive");
        }
        long total = jdbc.queryForObject(
                "SELECT COUNT(*) FROM permit_collection_work_items WHERE run_id=?", Long.class, runId);
        // origin falls back to the run scope when neither version nor publication gives one.
        // Example: a MANUAL run item with no version yet reports MANUAL; any other scope reports
        // REMOTE.
        List<DocumentReport> results = jdbc.query("""
                SELECT wi.id, wi.publication_id, wi.document_version_id,
                       COALESCE(pp.title, sd.file_name, 'No title provided') AS title,
                       COALESCE(wi.document_outcome, wi.stage) AS outcome, wi.stage, wi.attempt_count,
                       wi.outcome_code, wi.sanitized_detail,
                       COALESCE(sd.origin, pp.origin, CASE WHEN cr.scope='MANUAL' THEN 'MANUAL' ELSE 'REMOTE' END) AS origin,
                       wi.dossier_created_count, wi.dossier_updated_count, wi.dossier_unchanged_count,
                       wi.dossier_rejected_count, wi.dossier_awaiting_review_count, wi.dossier_unassociated_count
                  FROM permit_collection_work_items wi JOIN permit_collection_runs cr ON cr.run_id=wi.run_id
                  LEFT JOIN permit_publications pp ON pp.id=wi.publication_id
                  LEFT JOIN source_documents sd ON sd.id=wi.document_version_id
                 WHERE wi.run_id=? ORDER BY wi.id LIMIT ? OFFSET ?
                """, (rs, row) -> new DocumentReport(rs.getLong("id"),
                        rs.getObject("publication_id", Long.class),
                        rs.getObject("document_version_id", Long.class), rs.getString("title"),
                        rs.getString("outcome"), WorkStage.valueOf(rs.getString("stage")),
                        Origin.valueOf(rs.getString("origin")), new DossierCounts(
                                rs.getInt("dossier_created_count"), rs.getInt("dossier_updated_count"),
                                rs.getInt("dossier_unchanged_count"), rs.getInt("dossier_rejected_count"),
                                rs.getInt("dossier_awaiting_review_count"),
                                rs.getInt("dossier_unassociated_count")),
                        rs.getInt("attempt_count"), rs.getString("outcome_code"),
                        rs.getString("sanitized_detail")), runId, pageSize, (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public void recordWorkReport(Claim claim, String workKey, long versionId,
            String documentOutcome, DossierCounts counts, Instant now) {
        // The outcome must be one of seven names; NEW, CHANGED and UNCHANGED are the ones that
        // complete and retryablePublicationIds treat as resolved for COMPLETED items.
        if (claim == null || workKey == null || workKey.isBlank() || versionId <= 0 || counts == null
                || documentOutcome == null || now == null || !Set.of("NEW", "CHANGED", "UNCHANGED",
                        "AWAITING_REVIEW", "UNSUPPORTED", "FAILED", "CANCELLED").contains(documentOutcome)) {
            throw new IllegalArgumentException("A valid owned document report is required");
        }
        transactions.executeWithoutResult(status -> {
            lockSource(claim);
            if (!owns(claim, now)) {
                throw new PermitCollectionException("LEASE_STALE", HttpStatus.CONFLICT,
                        "The document report lease is expired or fenced");
            }
            // The version is kept only when it belongs to the item's source, publication and
            // upload key, compared with IS NOT DISTINCT FROM so two NULLs match. A mismatched id
            // stores NULL without failing. The item must already exist, so recordWorkOutcome must
            // run first for the work key, and the run must be RUNNING and active in the claim's
            // generation.
            int updated = jdbc.update("""
                    UPDATE permit_collection_work_items wi
                       SET document_version_id=(SELECT sd.id FROM source_documents sd
                             WHERE sd.id=? AND sd.source_id=wi.source_id
                               AND sd.publication_id IS NOT DISTINCT FROM wi.publication_id
                               AND sd.manual_upload_key IS NOT DISTINCT FROM wi.manual_upload_key),
                           document_outcome=?, dossier_created_count=?, dossier_updated_count=?,
                           dossier_unchanged_count=?, dossier_rejected_count=?,
                           dossier_awaiting_review_count=?, dossier_unassociated_count=?
                      FROM permit_collection_runs cr
                     WHERE wi.run_id=? AND wi.source_id=? AND wi.work_key=? AND cr.run_id=wi.run_id
                       AND cr.status='RUNNING' AND cr.active AND cr.lease_generation=?
                    """, versionId, documentOutcome, counts.created(), counts.updated(), counts
                            .unchanged(), counts.rejected(), counts.awaitingReview(), counts
                            .unassociated(), claim.runId(), claim.sourceId(), workKey,
                    claim
                            .leaseGeneration());
            // Zero rows means the work item is missing or the run was fenced; both are reported as
            // LEASE_STALE.
            if (updated != 1) {
                throw new PermitCollectionException("LEASE_STALE", HttpStatus.CONFLICT,
                        "The owned work item is missing or fenced");
            }
        });
    }

    public Page<PublicationSummary> listPublications(long sourceId, int page, int pageSize) {
        validatePage(page, pageSize);
        if (sourceId <= 0) {
            throw new IllegalArgumentException("sourceId must be positive");
        }
        long total = jdbc.queryForObject("SELECT COUNT(*) FROM permit_publications WHERE source_id=?",
                Long.class, sourceId);
        // Newest publications first; PUBLICATION_QUERY has a single table, so the filter uses bare
        // column names.
        List<PublicationSummary> results = jdbc.query(PUBLICATION_QUERY + " WHERE source_id=? "
                + "ORDER BY id DESC LIMIT ? OFFSET ?", PUBLICATION_ROW, sourceId, pageSize,
                (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public Optional<PublicationSummary> findPublication(long publicationId) {
        if (publicationId <= 0) {
            throw new IllegalArgumentException("publicationId must be positive");
        }
        return jdbc.query(PUBLICATION_QUERY + " WHERE id=?", PUBLICATION_ROW, publicationId)
                .stream().findFirst();
    }

    public Page<VersionSummary> listVersions(long publicationId, int page, int pageSize) {
        validatePage(page, pageSize);
        if (publicationId <= 0) {
            throw new IllegalArgumentException("publicationId must be positive");
        }
        long total = jdbc.queryForObject(
                "SELECT COUNT(*) FROM source_documents WHERE publication_id=?", Long.class, publicationId);
        // Newest versions first; the count and the page use the same publication filter.
        List<VersionSummary> results = jdbc.query(VERSION_QUERY + " WHERE sd.publication_id=? "
                + "ORDER BY sd.id DESC LIMIT ? OFFSET ?", VERSION_ROW, publicationId, pageSize,
                (long) page * pageSize);
        return new Page<>(results, new Pagination(page, pageSize, total));
    }

    public Optional<VersionSummary> findVersion(long versionId) {
        if (versionId <= 0) {
            throw new IllegalArgumentException("versionId must be positive");
        }
        return jdbc.query(VERSION_QUERY + " WHERE sd.id=?", VERSION_ROW, versionId)
                .stream().findFirst();
    }

    public boolean complete(Claim claim, RunStatus outcome, boolean stableCompleteManifest,
            boolean allPresentPublicationOutcomesResolved, Instant now) {
        // QUEUED and RUNNING are refused because complete writes a final status.
        if (claim == null || outcome == null || now == null || outcome == RunStatus.QUEUED
                || outcome == RunStatus.RUNNING) {
            throw new IllegalArgumentException("A terminal collection outcome is required");
        }
        return Boolean.TRUE.equals(transactions.execute(status -> {
            lockSource(claim);
            // A fenced or expired claim returns false without writing anything, so the caller
            // learns that another worker may own the source.
            if (!owns(claim, now)) {
                return false;
            }
            boolean fullDiscovery = claim.scope() == Scope.FULL_DISCOVERY;
            Instant nextDueAt = null;
            // Only full discovery schedules the next run, from the cadence configured now and not
            // the one at claim time.
            if (fullDiscovery) {
                String configuredCadence = jdbc.queryForObject(
                        "SELECT cadence FROM permit_collection_sources WHERE source_id=?",
                        String.class, claim.sourceId());
                nextDueAt = now.plus(cadence(configuredCadence));
            }
            boolean verifiedManifest = stableCompleteManifest;
            boolean resolvedOutcomes = allPresentPublicationOutcomesResolved;
            if (claim.scope() == Scope.FULL_DISCOVERY) {
                // The caller's manifest flag counts only if the stored run confirms it. The
                // listing must be COMPLETE, with a manifest hash, a verification time and a total,
                // and observed_unique must equal observed_total.
                verifiedManifest = stableCompleteManifest && Boolean.TRUE.equals(jdbc.queryForObject("""
                        SELECT listing_state='COMPLETE' AND scan_manifest_hash IS NOT NULL
                               AND listing_verified_at IS NOT NULL AND observed_total IS NOT NULL
                               AND observed_unique=observed_total
                          FROM permit_collection_runs WHERE run_id=?
                        """, Boolean.class, claim.runId()));
                // Outcomes are resolved only if this run saw exactly observed_unique publications
                // and each has a COMPLETED item with NEW, CHANGED or UNCHANGED and a COMPLETE
                // extraction. AWAITING_REVIEW and UNSUPPORTED items do not count here.
                resolvedOutcomes = allPresentPublicationOutcomesResolved
                        && Boolean.TRUE.equals(jdbc.queryForObject("""
                    SELECT cr.observed_unique=(SELECT COUNT(*) FROM permit_publications pp
                         WHERE pp.source_id=cr.source_id AND pp.last_seen_complete_run_id=cr.run_id)
                       AND NOT EXISTS (SELECT 1 FROM permit_publications pp
                         WHERE pp.source_id=cr.source_id AND pp.last_seen_complete_run_id=cr.run_id
                           AND NOT EXISTS (SELECT 1 FROM permit_collection_work_items wi
                             WHERE wi.run_id=cr.run_id AND wi.publication_id=pp.id AND wi.stage='COMPLETED'
                               AND wi.document_outcome IN ('NEW','CHANGED','UNCHANGED')
                               AND EXISTS (SELECT 1 FROM source_documents sd
                                 WHERE sd.id=wi.document_version_id AND sd.source_id=pp.source_id
                                   AND sd.publication_id=pp.id AND sd.extraction_status='COMPLETE')))
                  FROM permit_collection_runs cr WHERE cr.run_id=?
                """, Boolean.class, claim.runId()));
            }
            RunStatus effectiveOutcome = outcome;
            // A claimed success is downgraded to PARTIAL when the stored checks disagree. Example:
            // SUCCEEDED with a verified manifest but one publication still AWAITING_REVIEW becomes
            // PARTIAL with reason PRESENT_PUBLICATION_OUTCOME_BLOCKED.
            if (claim.scope() == Scope.FULL_DISCOVERY && outcome == RunStatus.SUCCEEDED
                    && (!verifiedManifest || !resolvedOutcomes)) {
                effectiveOutcome = RunStatus.PARTIAL;
            }
            boolean qualifies = claim.scope() == Scope.FULL_DISCOVERY
                    && effectiveOutcome == RunStatus.SUCCEEDED && verifiedManifest
                    && resolvedOutcomes;
            // UNFINISHED runs read their stored listing_state, which claimLocked writes as
            // NOT_APPLICABLE.
            boolean listingApplicable = claim.scope() != Scope.MANUAL
                    && claim.scope() != Scope.KNOWN_CONTENT
                    && (claim.scope() != Scope.UNFINISHED || !Boolean.TRUE.equals(jdbc.queryForObject(
                    "SELECT listing_state='NOT_APPLICABLE' FROM permit_collection_runs WHERE run_id=?",
                    Boolean.class, claim.runId())));
            // The reason is cleared on qualifying success. It becomes
            // PRESENT_PUBLICATION_OUTCOME_BLOCKED for a verified listing with unresolved outcomes,
            // and LISTING_INCOMPLETE when an applicable listing is unverified. Otherwise the
            // existing reason stays, as RUN_INTERRUPTED does. listing_state is NOT_APPLICABLE,
            // COMPLETE or INCOMPLETE, following the same flags.
            int runUpdated = jdbc.update("""
                    UPDATE permit_collection_runs
                       SET status=?, listing_state=?, qualifies_complete_success=?, active=false,
                           reason_code=CASE WHEN ? THEN NULL
                             WHEN ? THEN 'PRESENT_PUBLICATION_OUTCOME_BLOCKED'
                             WHEN ? THEN 'LISTING_INCOMPLETE' ELSE reason_code END
                     WHERE run_id=? AND source_id=? AND lease_generation=? AND status='RUNNING'
                    """, effectiveOutcome.name(),
                    !listingApplicable ? "NOT_APPLICABLE"
                            : verifiedManifest ? "COMPLETE" : "INCOMPLETE", qualifies, qualifies,
                    effectiveOutcome == RunStatus.PARTIAL && verifiedManifest
                            && !resolvedOutcomes,
                    effectiveOutcome == RunStatus.PARTIAL && listingApplicable
                            && !verifiedManifest, claim.runId(), claim.sourceId(), claim.leaseGeneration());
            if (runUpdated != 1) {
                return false;
            }
            // The matching import_runs row must also move from RUNNING; if not, the exception
            // rolls back the run update above.
            int legacyRunUpdated = jdbc.update(
                    "UPDATE import_runs SET status=?, completed_at=? WHERE id=? AND status='RUNNING'",
                    effectiveOutcome.name(), sqlTimestamp(now), claim.runId());
            if (legacyRunUpdated != 1) {
                throw new IllegalStateException(
                        "Collection run state could not be mirrored atomically");
            }
            if (qualifies) {
                // Within UPDATE SET, CASE reads the old failure_since, so recovered_at is stamped
                // only when a failure episode was open. The success also clears health and alerts,
                // releases the lease and bumps the revision.
                jdbc.update("""
                        UPDATE permit_collection_sources
                           SET last_complete_success_at=?, next_due_at=?, failure_since=NULL, alerted_at=NULL,
                               recovered_at=CASE WHEN failure_since IS NOT NULL THEN ? ELSE recovered_at END,
                               health_code=NULL, lease_owner=NULL, lease_expires_at=NULL,
                               updated_at=?, revision=revision+1
                         WHERE source_id=? AND lease_generation=?
                        """, sqlTimestamp(now), sqlTimestamp(nextDueAt),
                        sqlTimestamp(now), sqlTimestamp(now), claim.sourceId(),
                        claim.leaseGeneration());
            } else {
                // Only remote PARTIAL or FAILED runs degrade health. health_code takes the reason
                // just written to the run, or COLLECTION_FAILED when that is null.
                if (!isManualClaim(claim)
                        && (effectiveOutcome == RunStatus.PARTIAL || effectiveOutcome == RunStatus.FAILED)) {
                    jdbc.update("""
                            UPDATE permit_collection_sources
                               SET failure_since=COALESCE(failure_since, ?),
                                   health_code=COALESCE((SELECT reason_code FROM permit_collection_runs
                                     WHERE run_id=?), 'COLLECTION_FAILED')
                             WHERE source_id=? AND lease_generation=?
                            """, sqlTimestamp(now), claim.runId(), claim.sourceId(),
                            claim.leaseGeneration());
                }
                // Releases the lease without bumping the generation; owns then fails because
                // lease_owner is null. Only full discovery moves next_due_at.
                jdbc.update("""
                        UPDATE permit_collection_sources
                           SET lease_owner=NULL, lease_expires_at=NULL, updated_at=?,
                               next_due_at=CASE WHEN ? THEN ? ELSE next_due_at END
                         WHERE source_id=? AND lease_generation=?
                        """, sqlTimestamp(now), fullDiscovery, sqlTimestamp(nextDueAt),
                        claim.sourceId(), claim.leaseGeneration());
            }
            return true;
        }));
    }

    static Duration cadence(String cadence) {
        // Returns null for any cadence outside CADENCES; Instant.plus would then throw.
        return CADENCES.get(cadence);
    }

    private static void validatePage(int page, int pageSize) {
        // pageSize is capped at 100 and page starts at 0; the offset is page * pageSize.
        if (page < 0 || pageSize < 1 || pageSize > 100) {
            throw new IllegalArgumentException("Pagination requires page >= 0 and pageSize in [1, 100]");
        }
    }

    private static Instant toInstant(Timestamp timestamp) {
        return timestamp == null ? null : timestamp.toInstant();
    }

    /**
     * null stays null, so optional instants bind as SQL NULL.
     */
    private static Timestamp sqlTimestamp(Instant instant) {
        return instant == null ? null : Timestamp.from(instant);
    }

    /**
     * Joins each run with its import_runs row and its source; findRun appends the run filter.
     */
    private static final String RUN_QUERY = """
            SELECT pcr.run_id, pcr.source_id, pcr.trigger, pcr.scope, pcr.mode,
                   pcr.qualifies_complete_success, pcr.status, pcr.listing_state, pcr.retry_of_run_id,
                   pcr.observed_total, pcr.observed_unique, pcr.page_count, pcr.reason_code,
                   pcr.document_new_count, pcr.document_changed_count, pcr.document_unchanged_count,
                   pcr.document_unsupported_count, pcr.document_failed_count,
                   pcr.document_awaiting_review_count, pcr.dossier_created_count, pcr.dossier_updated_count,
                   pcr.dossier_unchanged_count, pcr.dossier_rejected_count,
                   pcr.dossier_awaiting_review_count, pcr.dossier_unassociated_count,
                   pcr.publication_date_min, pcr.publication_date_max, pcr.unknown_date_count,
                   pcr.correlation_id, ir.started_at, ir.completed_at, ir.error_summary,
                   ir.publication_status, pcs.next_due_at, pcs.last_complete_success_at, pcr.listing_verified_at
              FROM permit_collection_runs pcr JOIN import_runs ir ON ir.id=pcr.run_id
              JOIN permit_collection_sources pcs ON pcs.source_id=pcr.source_id
            """;

        /**
         * active_run_id is the newest active QUEUED or RUNNING run for the source, or NULL when
         * none exists.
         */
        private static final String SOURCE_QUERY = """
            SELECT pcs.source_id, ps.organization_name, pcs.provider_kind, pcs.organization_slug, pcs.theme_id,
                   pcs.commune_code, pcs.issuer_key, pcs.collection_enabled, pcs.cadence, pcs.publication_policy,
                   pcs.policy_acknowledged_by, pcs.policy_acknowledged_at, pcs.policy_reference,
                   pcs.retention_profile, pcs.next_due_at, pcs.next_content_verification_due_at,
                   pcs.last_attempt_at, pcs.last_complete_success_at, pcs.failure_since, pcs.alerted_at,
                   pcs.recovered_at, pcs.health_code, pcs.revision,
                   (SELECT pcr.run_id FROM permit_collection_runs pcr
                     WHERE pcr.source_id=pcs.source_id AND pcr.active
                       AND pcr.status IN ('QUEUED','RUNNING') ORDER BY pcr.run_id DESC LIMIT 1) AS active_run_id
              FROM permit_collection_sources pcs
              JOIN permit_sources ps ON ps.id=pcs.source_id
            """;

        private static final String WORK_QUERY = """
            SELECT id, run_id, source_id, publication_id, manual_upload_key, work_key, document_version_id,
                   retry_of_work_item_id, stage, attempt_count, outcome_code, sanitized_detail,
                   started_at, completed_at FROM permit_collection_work_items
            """;

        private static final String PUBLICATION_QUERY = """
            SELECT id, source_id, provider_document_id, origin, manual_upload_key, title, original_file_name,
                   document_type, published_at, expires_at, provider_updated_at, is_archived, enable_web,
                   provider_processing_status, metadata_fingerprint, last_version_hint, first_seen_at,
                   last_seen_at, last_seen_complete_run_id, latest_version_id, last_content_verified_at,
                   documentary_state, content_metadata_fingerprint,
                   listing_metadata_fingerprint, detail_metadata_fingerprint FROM permit_publications
                        """;

        /**
         * content_id re-exposes blob_id. The extraction is matched on blob, parser profile and
         * parser version, and the LEFT JOINs keep versions without a blob or extraction.
         */
        private static final String VERSION_QUERY = """
            SELECT sd.id, sd.source_id, sd.publication_id, sd.blob_id, sd.origin, sd.file_name,
                   sd.content_checksum, sd.extraction_status, sd.parser_profile, sd.parser_version,
                   sd.received_at, sd.retention_deadline, pdb.byte_length, pdb.availability,
                   sd.blob_id AS content_id, pce.id AS extraction_id
              FROM source_documents sd
              LEFT JOIN permit_document_blobs pdb ON pdb.id=sd.blob_id
              LEFT JOIN permit_content_extractions pce
                ON pce.blob_id=sd.blob_id AND pce.parser_profile=sd.parser_profile
               AND pce.parser_version=sd.parser_version
            """;

    /**
     * Argument order must follow the CollectionSource components; null timestamps become null
     * instants.
     */
    private static final RowMapper<CollectionSource> SOURCE_ROW = (rs, rowNum) ->
            new CollectionSource(rs.getLong("source_id"), rs.getString("organization_name"),
                    rs.getString("provider_kind"), rs.getString("organization_slug"),
                    rs.getString("theme_id"), rs.getString("commune_code"),
                    rs.getString("issuer_key"), rs.getBoolean("collection_enabled"),
                    rs.getString("cadence"), rs.getString("publication_policy"),
                    rs.getString("policy_acknowledged_by"),
                    toInstant(rs.getTimestamp("policy_acknowledged_at")),
                    rs.getString("policy_reference"), rs.getString("retention_profile"),
                    rs.getTimestamp("next_due_at") == null ? null
                            : rs.getTimestamp("next_due_at").toInstant(),
                    rs.getTimestamp("next_content_verification_due_at") == null ? null
                            : rs.getTimestamp("next_content_verification_due_at").toInstant(),
                    toInstant(rs.getTimestamp("last_attempt_at")),
                    rs.getTimestamp("last_complete_success_at") == null ? null
                            : rs.getTimestamp("last_complete_success_at").toInstant(),
                    toInstant(rs.getTimestamp("failure_since")),
                    toInstant(rs.getTimestamp("alerted_at")),
                    toInstant(rs.getTimestamp("recovered_at")), rs.getString("health_code"),
                    rs.getObject("active_run_id", Long.class), rs.getLong("revision"));

    private static final RowMapper<WorkOutcome> WORK_ROW = (rs, row) -> new WorkOutcome(
            rs.getLong("id"), rs.getLong("run_id"), rs.getLong("source_id"),
            rs.getObject("publication_id", Long.class), rs.getString("manual_upload_key"),
            rs.getString("work_key"), rs.getObject("document_version_id", Long.class),
            rs.getObject("retry_of_work_item_id", Long.class),
            WorkStage.valueOf(rs.getString("stage")), rs.getInt("attempt_count"),
            rs.getString("outcome_code"), rs.getString("sanitized_detail"),
            toInstant(rs.getTimestamp("started_at")), toInstant(rs.getTimestamp("completed_at")));

    /**
     * Origin.valueOf requires stored origins to be enum names; boxed reads keep NULL flags
     * distinct from false.
     */
    private static final RowMapper<PublicationSummary> PUBLICATION_ROW = (rs, row) -> new PublicationSummary(
            rs.getLong("id"), rs.getLong("source_id"), rs.getString("provider_document_id"),
            Origin.valueOf(rs.getString("origin")), rs.getString("manual_upload_key"),
            rs.getString("title"), rs.getString("original_file_name"), rs.getString("document_type"),
            rs.getDate("published_at") == null ? null : rs.getDate("published_at").toLocalDate(),
            rs.getDate("expires_at") == null ? null : rs.getDate("expires_at").toLocalDate(),
            toInstant(rs.getTimestamp("provider_updated_at")), rs.getObject("is_archived", Boolean.class),
            rs.getObject("enable_web", Boolean.class), rs.getString("provider_processing_status"),
            rs.getString("metadata_fingerprint"), rs.getString("last_version_hint"),
            toInstant(rs.getTimestamp("first_seen_at")), toInstant(rs.getTimestamp("last_seen_at")),
            rs.getObject("last_seen_complete_run_id", Long.class),
            rs.getObject("latest_version_id", Long.class),
            toInstant(rs.getTimestamp("last_content_verified_at")),
            rs.getString("documentary_state"), rs.getString("content_metadata_fingerprint"),
            rs.getString("listing_metadata_fingerprint"),
            rs.getString("detail_metadata_fingerprint"));

    private static final RowMapper<VersionSummary> VERSION_ROW = (rs, row) -> new VersionSummary(
            rs.getLong("id"), rs.getLong("source_id"), rs.getObject("publication_id", Long.class),
            rs.getObject("blob_id", Long.class), rs.getString("origin"), rs.getString("file_name"),
            rs.getString("content_checksum"), rs.getObject("byte_length", Long.class),
            rs.getString("extraction_status"), rs.getString("parser_profile"), rs.getString("parser_version"),
            rs.getObject("content_id", Long.class), rs.getObject("extraction_id", Long.class),
            rs.getString("availability"), toInstant(rs.getTimestamp("received_at")),
            toInstant(rs.getTimestamp("retention_deadline")));

    /**
     * A snapshot of the locked source and permit source rows that claimLocked reads once.
     * acknowledged is true when policy_acknowledged_at is set, and leaseExpiresAt is null when no
     * lease is held.
     */
    private record SourceClaimState(
            boolean collectionEnabled,
            boolean acknowledged,
            String retentionProfile,
            long leaseGeneration,
            UUID leaseOwner,
            Instant leaseExpiresAt,
            boolean backingEnabled) {
    }
}
