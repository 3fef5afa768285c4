/*
 * Clears personal and protected data whose retention deadline has passed, then purges expired
 * document blobs and orphaned storage files, both on a schedule and on demand. purgeExpired takes
 * one timestamp and runs the stages in a fixed order, and their counts come back in a Purged
 * record. Each stage first lists up to batchSize candidate ids without locks. It then handles each
 * id in its own transaction that re-checks the same conditions under FOR UPDATE SKIP LOCKED, so a
 * row already changed or held by another worker is skipped and not counted. Inside that
 * transaction an audit event is recorded before the row changes, and orphan cleanup keeps its
 * place across runs in a single cursor row.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Holds no per-call state beyond its injected collaborators, so concurrent callers rely on the row
 * locks, not on instance fields, to keep two runs off the same row.
 */
@Service
public class PermitCollectionRetentionService {
    private static final Logger logger =
        LoggerFactory.getLogger(PermitCollectionRetentionService.class);
    private final JdbcTemplate jdbc;
    /**
     * Built in the constructor from the injected manager with default settings, so each per-row
     * callback commits when it returns and rolls back if it throws, joining any transaction the
     * caller already has.
     */
    private final TransactionTemplate transactions;
    /**
     * Resolved lazily through getIfAvailable, which returns null when no storage bean exists; the
     * stages that need storage turn that null into STORAGE_UNAVAILABLE.
     */
    private final ObjectProvider<PermitDocumentStorage> storageProvider;
    private final AuditLoggingService audit;
    /**
     * How old a storage file must be before orphan cleanup may touch it, measured back from the
     * run's timestamp.
     */
    private final Duration orphanGracePeriod;

    public PermitCollectionRetentionService(JdbcTemplate jdbc,
            PlatformTransactionManager transactionManager,
            ObjectProvider<PermitDocumentStorage> storageProvider,
            AuditLoggingService audit,
            @Value("${permit.collection.storage.orphan-grace-period:PT24H}")
            Duration orphanGracePeriod) {
        // A zero or negative period would put the cutoff at or after the run's own timestamp,
        // letting files written moments ago count as orphans; null would fail later in now.minus.
        if (orphanGracePeriod == null || orphanGracePeriod.isNegative() || orphanGracePeriod.isZero()) {
            throw new IllegalArgumentException("Orphan storage grace period must be positive");
        }
        this.jdbc = jdbc;
        this.transactions = new TransactionTemplate(transactionManager);
        this.storageProvider = storageProvider;
        this.audit = audit;
        this.orphanGracePeriod = orphanGracePeriod;
    }

    /**
     * fixedDelay counts from the end of one run to the start of the next, so runs never overlap on
     * one instance; the first run also waits the interval after startup, 60000 ms by default.
     */
    @Scheduled(fixedDelayString =
        "${permit.collection.poll-interval-ms:60000}",
        initialDelayString =
        "${permit.collection.poll-interval-ms:60000}")
    public void purgeExpiredOnSchedule() {
        try {
            // A random UUID string is 36 hex digits and hyphens, which passes the correlation
            // pattern; 100 is the largest batch purgeExpired accepts.
            purgeExpired(100, "system-retention", UUID.randomUUID().toString());
        } catch (RuntimeException failure) {
            // Catching here keeps the scheduler thread alive for the next tick and logs only the
            // exception's class name, not its message; rows already committed stay done and the
            // rest are picked up next time.
            logger.error("Permit retention cleanup failed; expired targets remain retryable ({})",
                failure.getClass().getSimpleName());
        }
    }

    /**
     * Runs every stage once with at most batchSize candidates per query. A STORAGE_UNAVAILABLE
     * failure in the blob or orphan stage propagates and ends the call, while transactions already
     * committed for earlier rows are kept.
     */
    public Purged purgeExpired(int batchSize, String actor, String correlation) {
        // Example: batchSize 0 or 101, a blank actor, an actor containing a newline, or a
        // correlation containing a space all fail here before any query runs.
        if (batchSize < 1 || batchSize > 100 || actor == null || actor.isBlank()
                || actor.length() > 255 || actor.chars().anyMatch(Character::isISOControl)
                || correlation == null || !correlation.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("A bounded retention batch and audit identity are required");
        }
        // Taken once so every stage compares deadlines against the same instant; a row whose
        // deadline falls during the run waits for the next call.
        Instant now = Instant.now();
        int purgedExtractions = purgeExtractions(batchSize, actor, correlation, now);
        int purgedEvidence = purgeEvidence(batchSize, actor, correlation, now);
        int purgedProofs = purgeProofs(batchSize, actor, correlation, now);
        int purgedHistory = purgeHistory(batchSize, actor, correlation, now);
        int purgedAuditEvents =
            purgeAuditEvents(batchSize, actor, correlation, now);
        int purgedReviewValues =
            purgeReviewValues(batchSize, actor, correlation, now);
        int purgedPersonalProjections =
            purgePersonalProjections(batchSize, actor, correlation, now);
        // This list is read outside any transaction and may be stale by the time each id is
        // handled, hence the locked re-check below.
        List<Long> blobs = jdbc.queryForList("""
            SELECT id FROM permit_document_blobs
            WHERE retention_deadline<=? AND availability<>'PURGED' ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, Timestamp.from(now), batchSize);
        int purgedBlobs = 0;
        for (long id : blobs) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                // Repeats the deadline and availability test and locks the row; SKIP LOCKED
                // returns nothing if another worker holds it, so concurrent runs never purge the
                // same blob twice.
                List<PermitDocumentStorage.BlobReference> targets = jdbc.query("""
                    SELECT issuer_key,commune_code,sha256,byte_length,storage_key,encryption_key_id
                    FROM permit_document_blobs WHERE id=? AND retention_deadline<=? AND availability<>'PURGED'
                    FOR UPDATE SKIP LOCKED
                    """, (rs, row) -> new PermitDocumentStorage.BlobReference(rs.getString("issuer_key"),
                        rs.getString("commune_code").trim(), rs.getString("sha256"), rs.getLong("byte_length"),
                        rs.getString("storage_key"), rs.getString("encryption_key_id")),
                    id, Timestamp.from(now));
                // False leaves purgedBlobs unchanged, because the row was already purged, is
                // locked elsewhere or no longer matches.
                if (targets.isEmpty()) return false;
                PermitDocumentStorage storage = storageProvider.getIfAvailable();
                // Storage is looked up only once there is a locked row to purge, so a missing
                // storage bean does not fail runs with no expired blobs; throwing rolls back this
                // row's transaction.
                if (storage == null) throw storageUnavailable();
                // Recorded before the file is removed, inside the same transaction as the status
                // update below.
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("blobId", id, "availability", "PURGED",
                        "reasonCode", "DOCUMENT_RETENTION_EXPIRED"));
                try {
                    // The file goes first and the row is marked PURGED only after storage.purge
                    // returns; if it throws, the rollback leaves availability unchanged and the
                    // blob is chosen again next run.
                    storage.purge(targets.getFirst());
                } catch (IOException failure) {
                    throw storageUnavailable();
                }
                jdbc.update("UPDATE permit_document_blobs SET availability='PURGED' WHERE id=?", id);
                return true;
            }))) purgedBlobs++;
        }
        // Runs last and fetches storage unconditionally, so a missing storage bean makes
        // purgeExpired throw even when every earlier stage succeeded.
        int purgedOrphans = purgeOrphanFiles(batchSize, actor, correlation, now);
        return new Purged(purgedBlobs, purgedExtractions, purgedEvidence,
            purgedProofs, purgedHistory, purgedAuditEvents,
            purgedReviewValues, purgedPersonalProjections, purgedOrphans);
    }

    /**
     * Nulls the three value columns of history entries past their retention deadline while keeping
     * the row. With all three null the row fails the IS NOT NULL test and is never selected again.
     */
    private int purgeHistory(int batchSize, String actor,
            String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        List<Long> ids = jdbc.queryForList("""
            SELECT id FROM permit_history_entries WHERE retention_deadline<=?
                AND (before_values IS NOT NULL OR after_values IS NOT NULL OR projection_changes IS NOT NULL)
            ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, deadline, batchSize);
        int count = 0;
        for (long id : ids) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Long> targets = jdbc.queryForList("""
                    SELECT id FROM permit_history_entries WHERE id=? AND retention_deadline<=?
                        AND (before_values IS NOT NULL OR after_values IS NOT NULL OR projection_changes IS NOT NULL)
                    FOR UPDATE SKIP LOCKED
                    """, Long.class, id, deadline);
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("historyId", id,
                        "reasonCode", "HISTORY_RETENTION_EXPIRED"));
                jdbc.update("""
                    UPDATE permit_history_entries SET before_values=NULL,after_values=NULL,projection_changes=NULL WHERE id=?
                    """, id);
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Replaces user_id with the marker 'retention-expired' and nulls ip_address and query_params
     * on audit rows past their deadline. That exact combination fails the selection condition, so
     * a row is counted once. A row with a NULL user_id matches only while ip_address or
     * query_params is still set, because NULL<>'retention-expired' is not true in SQL.
     */
    private int purgeAuditEvents(int batchSize, String actor,
            String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        List<Long> ids = jdbc.queryForList("""
            SELECT id FROM audit_logs WHERE retention_deadline<=?
                AND (user_id<>'retention-expired' OR ip_address IS NOT NULL OR query_params IS NOT NULL)
            ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, deadline, batchSize);
        int count = 0;
        for (long id : ids) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Instant> targets = jdbc.query("""
                    SELECT retention_deadline FROM audit_logs WHERE id=? AND retention_deadline<=?
                        AND (user_id<>'retention-expired' OR ip_address IS NOT NULL OR query_params IS NOT NULL)
                    FOR UPDATE SKIP LOCKED
                    """, (rs, row) -> {
                    Timestamp value = rs.getTimestamp(1);
                    return value == null ? null : value.toInstant();
                }, id, deadline);
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("auditLogId", id,
                        "reasonCode", "AUDIT_RETENTION_EXPIRED"));
                jdbc.update("""
                    UPDATE audit_logs SET user_id='retention-expired',ip_address=NULL,query_params=NULL WHERE id=?
                    """, id);
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Clears reviewer identity and review content from import_exceptions, permit_history_entries
     * and permit_document_events in turn, each driven by its own audit_retention_deadline. Each
     * table gets its own batch of up to batchSize, so one call can count up to three times
     * batchSize.
     */
    private int purgeReviewValues(int batchSize, String actor,
            String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        int count = 0;
        // candidate_payload and proposal are reset to an empty jsonb object rather than NULL, and
        // the comparison with '{}'::jsonb is what recognises an already cleared row.
        List<Long> exceptionIds = jdbc.queryForList("""
            SELECT ie.id FROM import_exceptions ie
             WHERE ie.audit_retention_deadline<=?
               AND (ie.reviewed_by IS NOT NULL OR ie.review_comment IS NOT NULL
                    OR ie.candidate_payload<>'{}'::jsonb OR ie.proposal<>'{}'::jsonb OR ie.protected_proposal IS NOT NULL)
             ORDER BY ie.audit_retention_deadline,ie.id LIMIT ?
            """, Long.class, deadline, batchSize);
        for (long id : exceptionIds) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Instant> deadlines = jdbc.query("""
                    SELECT ie.audit_retention_deadline FROM import_exceptions ie
                     WHERE ie.id=? AND ie.audit_retention_deadline<=?
                       AND (ie.reviewed_by IS NOT NULL OR ie.review_comment IS NOT NULL
                            OR ie.candidate_payload<>'{}'::jsonb OR ie.proposal<>'{}'::jsonb
                            OR ie.protected_proposal IS NOT NULL)
                     FOR UPDATE OF ie SKIP LOCKED
                    """, (rs, row) -> rs.getTimestamp(1).toInstant(), id,
                    deadline
                );
                if (deadlines.isEmpty()) return false;
                // Unlike the other stages, this call also passes the row's own audit retention
                // deadline along with the event.
                audit.recordPermitCollectionEvent(actor,
                    "COLLECTION_RETENTION", correlation,
                    Map.of("exceptionId", id,
                        "reasonCode", "REVIEW_RETENTION_EXPIRED"),
                    deadlines.getFirst()
                );
                jdbc.update("""
                    UPDATE import_exceptions SET reviewed_by=NULL,review_comment=NULL,candidate_payload='{}'::jsonb,
                        proposal='{}'::jsonb,protected_proposal=NULL WHERE id=?
                    """, id);
                return true;
            }))) count++;
        }
        // Only review_actor is cleared here; the value columns of the same table are handled by
        // purgeHistory under the separate retention_deadline.
        List<Long> historyIds = jdbc.queryForList("""
            SELECT h.id FROM permit_history_entries h
             WHERE h.audit_retention_deadline<=? AND h.review_actor IS NOT NULL
             ORDER BY h.audit_retention_deadline,h.id LIMIT ?
            """, Long.class, deadline, batchSize);
        for (long id : historyIds) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Instant> deadlines = jdbc.query("""
                    SELECT h.audit_retention_deadline FROM permit_history_entries h
                     WHERE h.id=? AND h.audit_retention_deadline<=? AND h.review_actor IS NOT NULL
                     FOR UPDATE OF h SKIP LOCKED
                    """, (rs, row) -> rs.getTimestamp(1).toInstant(), id,
                    deadline
                );
                if (deadlines.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor,
                    "COLLECTION_RETENTION", correlation,
                    Map.of("historyId", id,
                        "reasonCode", "REVIEW_RETENTION_EXPIRED"),
                    deadlines.getFirst()
                );
                jdbc.update("UPDATE permit_history_entries SET review_actor=NULL WHERE id=?", id);
                return true;
            }))) count++;
        }
        // A document event matches while either review column is still set, and both are nulled
        // together.
        List<Long> eventIds = jdbc.queryForList("""
            SELECT de.id FROM permit_document_events de
             WHERE de.audit_retention_deadline<=?
               AND (de.review_actor IS NOT NULL OR de.review_justification IS NOT NULL)
             ORDER BY de.audit_retention_deadline,de.id LIMIT ?
            """, Long.class, deadline, batchSize);
        for (long id : eventIds) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Instant> deadlines = jdbc.query("""
                    SELECT de.audit_retention_deadline FROM permit_document_events de
                     WHERE de.id=? AND de.audit_retention_deadline<=?
                       AND (de.review_actor IS NOT NULL OR de.review_justification IS NOT NULL)
                     FOR UPDATE OF de SKIP LOCKED
                    """, (rs, row) -> rs.getTimestamp(1).toInstant(), id,
                    deadline
                );
                if (deadlines.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor,
                    "COLLECTION_RETENTION", correlation,
                    Map.of("documentEventId", id,
                        "reasonCode", "REVIEW_RETENTION_EXPIRED"),
                    deadlines.getFirst()
                );
                jdbc.update("""
                    UPDATE permit_document_events SET review_actor=NULL,review_justification=NULL WHERE id=?
                    """, id);
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Each of the four personal columns on permit_records has its own deadline, and a permit
     * qualifies when at least one column is past its deadline and still set. Candidates are
     * ordered by id alone since no single deadline applies.
     */
    private int purgePersonalProjections(int batchSize, String actor,
            String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        List<Long> permitIds = jdbc.queryForList("""
            SELECT id FROM permit_records WHERE
                (applicant_name_retention_deadline<=? AND applicant_name IS NOT NULL)
                OR (applicant_address_retention_deadline<=? AND applicant_address IS NOT NULL)
                OR (work_description_retention_deadline<=? AND work_description IS NOT NULL)
                OR (site_address_retention_deadline<=? AND site_address IS NOT NULL)
            ORDER BY id LIMIT ?
            """, Long.class, deadline, deadline, deadline, deadline, batchSize);
        int count = 0;
        for (long id : permitIds) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Long> targets = jdbc.query("""
                    SELECT id FROM permit_records WHERE id=? AND (
                        (applicant_name_retention_deadline<=? AND applicant_name IS NOT NULL)
                        OR (applicant_address_retention_deadline<=? AND applicant_address IS NOT NULL)
                        OR (work_description_retention_deadline<=? AND work_description IS NOT NULL)
                        OR (site_address_retention_deadline<=? AND site_address IS NOT NULL))
                    FOR UPDATE SKIP LOCKED
                    """, (rs, row) -> rs.getLong(1), id, deadline, deadline,
                    deadline, deadline
                );
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor,
                    "COLLECTION_RETENTION", correlation,
                    Map.of("permitId", id,
                        "reasonCode", "PERSONAL_PROJECTION_EXPIRED"));
                // Only the columns whose own deadline has passed are cleared
                jdbc.update("""
                    UPDATE permit_records SET
                        applicant_name=CASE WHEN applicant_name_retention_deadline<=? THEN NULL ELSE applicant_name END,
                        applicant_address=CASE WHEN applicant_address_retention_deadline<=? THEN NULL ELSE applicant_address END,
                        work_description=CASE WHEN work_description_retention_deadline<=? THEN NULL ELSE work_description END,
                        site_address=CASE WHEN site_address_retention_deadline<=? THEN NULL ELSE site_address END
                     WHERE id=?
                    """, deadline, deadline, deadline, deadline, id);
                // Counted once per permit however many columns were cleared. Example: with the
                // name deadline past and the site address deadline still ahead, applicant_name is
                // nulled, site_address stays, and the permit qualifies again once that later
                // deadline passes.
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Drops asserted_fields from evidence past its deadline and, in the same transaction, clears
     * protected_proposal on every import exception that references that evidence, so both are
     * removed together or not at all.
     */
    private int purgeEvidence(int batchSize, String actor, String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        List<Long> ids = jdbc.queryForList("""
            SELECT id FROM permit_evidence WHERE retention_deadline<=? AND asserted_fields IS NOT NULL
            ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, deadline, batchSize);
        int count = 0;
        for (long id : ids) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Long> targets = jdbc.queryForList("""
                    SELECT id FROM permit_evidence WHERE id=? AND retention_deadline<=? AND asserted_fields IS NOT NULL
                    FOR UPDATE SKIP LOCKED
                    """, Long.class, id, deadline);
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("evidenceId", id,
                        "reasonCode", "EVIDENCE_RETENTION_EXPIRED"));
                jdbc.update("UPDATE import_exceptions SET protected_proposal=NULL WHERE evidence_id=?", id);
                jdbc.update("UPDATE permit_evidence SET asserted_fields=NULL WHERE id=?", id);
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Nulls protected_proof on provenance rows past their deadline; the row stays, and the null
     * keeps it out of later selections.
     */
    private int purgeProofs(int batchSize, String actor, String correlation, Instant now) {
        Timestamp deadline = Timestamp.from(now);
        List<Long> ids = jdbc.queryForList("""
            SELECT id FROM permit_evidence_provenance WHERE retention_deadline<=? AND protected_proof IS NOT NULL
            ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, deadline, batchSize);
        int count = 0;
        for (long id : ids) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Long> targets = jdbc.queryForList("""
                    SELECT id FROM permit_evidence_provenance WHERE id=? AND retention_deadline<=? AND protected_proof IS NOT NULL
                    FOR UPDATE SKIP LOCKED
                    """, Long.class, id, deadline);
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("provenanceId", id,
                        "reasonCode", "PROOF_RETENTION_EXPIRED"));
                jdbc.update("UPDATE permit_evidence_provenance SET protected_proof=NULL WHERE id=?", id);
                return true;
            }))) count++;
        }
        return count;
    }

    /**
     * Deletes whole extraction rows rather than nulling columns, so the deadline is its only
     * condition and a deleted row cannot be selected again.
     */
    private int purgeExtractions(int batchSize, String actor, String correlation, Instant now) {
        List<Long> extractions = jdbc.queryForList("""
            SELECT id FROM permit_content_extractions WHERE retention_deadline<=?
            ORDER BY retention_deadline,id LIMIT ?
            """, Long.class, Timestamp.from(now), batchSize);
        int purgedExtractions = 0;
        for (long id : extractions) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                List<Long> targets = jdbc.query("""
                    SELECT id FROM permit_content_extractions WHERE id=? AND retention_deadline<=?
                    FOR UPDATE SKIP LOCKED
                    """, (rs, row) -> rs.getLong(1), id, Timestamp.from(now));
                if (targets.isEmpty()) return false;
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("extractionId", id,
                        "reasonCode", "EXTRACTION_RETENTION_EXPIRED"));
                jdbc.update("DELETE FROM permit_content_extractions WHERE id=?", id);
                return true;
            }))) purgedExtractions++;
        }
        return purgedExtractions;
    }

    /**
     * Deletes storage files older than the cutoff that no permit_document_blobs row references,
     * walking the listing from the stored cursor in batches of batchSize. Example: with the
     * default PT24H and a run at 12:00, only files from before 12:00 the previous day are
     * considered.
     */
    private int purgeOrphanFiles(int batchSize, String actor,
            String correlation, Instant now) {
        PermitDocumentStorage storage = storageProvider.getIfAvailable();
        if (storage == null) throw storageUnavailable();
        Instant cutoff = now.minus(orphanGracePeriod);
        List<PermitDocumentStorage.OrphanFile> orphans;
        try {
            // queryForObject expects exactly one row with id 1 and throws if it is missing; a NULL
            // last_storage_key means the scan starts from the beginning.
            String cursor = jdbc.queryForObject("""
                SELECT last_storage_key FROM permit_storage_orphan_cleanup_cursor WHERE id=1
                """, String.class);
            // An IOException from either listing call becomes STORAGE_UNAVAILABLE before any file
            // is touched.
            orphans = storage.listOrphanFilesBefore(cutoff, cursor, batchSize);
            // Past the end of the listing: restart the scan from the beginning
            if (orphans.isEmpty() && cursor != null) {
                jdbc.update("UPDATE permit_storage_orphan_cleanup_cursor SET last_storage_key=NULL WHERE id=1");
                orphans = storage.listOrphanFilesBefore(cutoff, null, batchSize);
            }
        } catch (IOException failure) {
            throw storageUnavailable();
        }
        int purged = 0;
        for (var orphan : orphans) {
            if (Boolean.TRUE.equals(transactions.execute(status -> {
                // A file may have gained a blob row after it was listed; it is kept and not
                // counted, but the cursor still moves past it so the scan does not stall there.
                if (Boolean.TRUE.equals(jdbc.queryForObject(
                    "SELECT EXISTS(SELECT 1 FROM permit_document_blobs WHERE storage_key=?)",
                    Boolean.class, orphan.storageKey()))) {
                    advanceOrphanCursor(orphan.storageKey());
                    return false;
                }
                // Only a hash of the key goes into the audit event, as 64 lowercase hex
                // characters.
                String keyHash = sha256(orphan.storageKey());
                audit.recordPermitCollectionEvent(actor, "COLLECTION_RETENTION",
                    correlation, Map.of("orphanKeyHash", keyHash,
                        "reasonCode", "ORPHAN_STORAGE_PURGED"));
                try {
                    // The same cutoff is passed on; a false result is not counted, though the
                    // cursor still advances past the key.
                    boolean deleted = storage.purgeOrphanFile(
                        orphan.storageKey(), cutoff);
                    advanceOrphanCursor(orphan.storageKey());
                    return deleted;
                } catch (IOException failure) {
                    // Throwing rolls back this file's transaction, cursor advance included, so the
                    // same key is offered again next run and the remaining orphans in this batch
                    // are not tried.
                    throw storageUnavailable();
                }
            }))) purged++;
        }
        return purged;
    }

    // Moves the stored cursor forward only, never back to an earlier key
    private void advanceOrphanCursor(String storageKey) {
        // The comparison uses the database's string ordering; example: with the cursor at 'b/2',
        // advancing to 'a/9' keeps 'b/2' while advancing to 'c/1' stores 'c/1'.
        jdbc.update("""
            UPDATE permit_storage_orphan_cleanup_cursor
               SET last_storage_key=CASE
                   WHEN last_storage_key IS NULL OR last_storage_key<? THEN ? ELSE last_storage_key END
             WHERE id=1
            """, storageKey, storageKey);
    }

    /**
     * Hashes the UTF-8 bytes and formats them as lowercase hex; every Java platform must provide
     * SHA-256, so the catch only satisfies the checked exception.
     */
    private static String sha256(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(bytes);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(
                "SHA-256 is unavailable for storage audit identifiers", exception);
        }
    }

    /**
     * Builds rather than throws the 503 failure, so every storage path raises it with the same
     * code and message.
     */
    private static PermitCollectionException storageUnavailable() {
        return new PermitCollectionException("STORAGE_UNAVAILABLE",
            HttpStatus.SERVICE_UNAVAILABLE,
            "Expired document cleanup could not access protected storage; retry is required");
    }

    /**
     * Counts of rows or files actually changed in one call; reviewValues sums all three review
     * tables, and skipped or locked rows are not included.
     */
    public record Purged(int blobs, int extractions, int evidence,
            int proofs, int history, int auditEvents, int reviewValues,
            int personalProjections, int orphanFiles) {}
}
