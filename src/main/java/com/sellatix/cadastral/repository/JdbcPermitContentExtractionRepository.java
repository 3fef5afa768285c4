/*
 * Caches complete permit document extraction results in the permit_content_extractions table,
 * keyed by blob id, parser profile and parser version, and logs incomplete attempts in a separate
 * table. storeComplete checks the result, serializes it to JSON and passes it through
 * protection.protect with a context string built from the key. It then inserts the row inside a
 * transaction, and on a key conflict reads the stored row back through findComplete. findComplete
 * reverses these steps and re-checks the decoded result against the key. Every public method first
 * runs the key through validateKey.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitContentExtractionStore;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor;
import com.sellatix.cadastral.ingestion.document.ProtectedEvidencePayload;

import java.io.IOException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Repository
public class JdbcPermitContentExtractionRepository
        implements PermitContentExtractionStore {

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;
    private final ObjectMapper mapper;
    private final ProtectedEvidencePayload protection;

    public JdbcPermitContentExtractionRepository(
            JdbcTemplate jdbc, PlatformTransactionManager transactionManager,
            ObjectMapper mapper, ProtectedEvidencePayload protection) {
        this.jdbc = jdbc;
        // The template is built here from the injected manager and is used only by storeComplete.
        this.transactions = new TransactionTemplate(transactionManager);
        this.mapper = mapper;
        this.protection = protection;
    }

    @Override
    public Optional<PermitDocumentExtractor.ExtractionResult> findComplete(
            long blobId, String parserProfile, String parserVersion) {
        validateKey(blobId, parserProfile, parserVersion);
        // Only COMPLETE rows are read, and the insert's conflict target on these three columns
        // means at most one row can match, so getFirst takes that row.
        List<StoredResult> rows = jdbc.query("""
                SELECT protected_payload, retention_deadline
                  FROM permit_content_extractions
                 WHERE blob_id=? AND parser_profile=? AND parser_version=? AND completeness='COMPLETE'
                """, (rs, i) -> new StoredResult(rs.getBytes("protected_payload"),
                        rs.getTimestamp("retention_deadline") == null ? null
                                : rs.getTimestamp("retention_deadline").toInstant()),
                blobId, parserProfile, parserVersion);
        if (rows.isEmpty()) {
            return Optional.empty();
        }
        var stored = rows.getFirst();
        // A missing or past deadline counts as a cache miss, not an error; because isAfter is
        // strict, a deadline exactly equal to now is already expired.
        if (stored.retentionDeadline() == null || !stored.retentionDeadline().isAfter(Instant.now())) {
            return Optional.empty();
        }
        try {
            // The context must equal the one storeComplete passed to protect for the same key.
            var json = protection.reveal(stored.payload(), context(blobId, parserProfile, parserVersion));
            var result = mapper.readValue(json,
                    PermitDocumentExtractor.ExtractionResult.class);
            // A payload that decodes but is not COMPLETE, or names another profile or version, is
            // reported as an integrity error rather than a miss.
            if (result == null || result.completeness() != PermitDocumentExtractor.Completeness.COMPLETE
                    || !parserProfile.equals(result.parserProfile())
                    || !parserVersion.equals(result.parserVersion())) {
                throw new PermitCollectionException(
                        "STORAGE_INTEGRITY_ERROR", HttpStatus.SERVICE_UNAVAILABLE,
                        "Reusable document extraction failed integrity validation");
            }
            return Optional.of(result);
        } catch (JacksonException e) {
            throw new PermitCollectionException(
                    "STORAGE_INTEGRITY_ERROR", HttpStatus.SERVICE_UNAVAILABLE,
                    "Reusable document extraction failed integrity validation");
        }
    }

    @Override
    public PermitDocumentExtractor.ExtractionResult storeComplete(
            long blobId, String parserProfile, String parserVersion,
            PermitDocumentExtractor.ExtractionResult result, Instant retentionDeadline)
            throws IOException {
        validateKey(blobId, parserProfile, parserVersion);
        // Same invariants findComplete re-checks, plus a non-blank workId and a deadline strictly
        // in the future, so a result that would read back as expired is never stored.
        if (result == null || result.completeness() != PermitDocumentExtractor.Completeness.COMPLETE
                || !parserProfile.equals(result.parserProfile())
                || !parserVersion.equals(result.parserVersion())
                || result.workId() == null || result.workId().isBlank()
                || retentionDeadline == null || !retentionDeadline.isAfter(Instant.now())) {
            throw new IllegalArgumentException(
                    "Only a matching complete extraction with approved retention may be cached");
        }
        final byte[] protectedPayload;
        try {
            // Serialization and protection happen before the transaction opens, so the transaction
            // only holds database work.
            protectedPayload = protection.protect(mapper.writeValueAsBytes(result),
                    context(blobId, parserProfile, parserVersion));
        } catch (JacksonException e) {
            throw new IOException("Complete extraction could not be serialized for protected storage", e);
        }
        // Insert, deadline update and read-back share one transaction.
        return transactions.execute(status -> {
            int inserted = jdbc.update("""
                    INSERT INTO permit_content_extractions
                      (blob_id, parser_profile, parser_version, completeness, protected_payload, retention_deadline)
                    VALUES (?, ?, ?, 'COMPLETE', ?, ?)
                    ON CONFLICT (blob_id, parser_profile, parser_version) DO NOTHING
                    """, blobId, parserProfile, parserVersion, protectedPayload,
                    Timestamp.from(retentionDeadline));
            // ON CONFLICT DO NOTHING makes the count 0 when the key already exists, and 1 on a
            // fresh insert.
            if (inserted == 1) {
                return result;
            }
            // Row already exists: keep the earlier retention deadline and return the stored result.
            jdbc.update("""
                    UPDATE permit_content_extractions
                       SET retention_deadline=LEAST(retention_deadline, ?)
                     WHERE blob_id=? AND parser_profile=? AND parser_version=? AND completeness='COMPLETE'
                    """, Timestamp.from(retentionDeadline), blobId, parserProfile, parserVersion);
            // On conflict the caller receives the stored result, not its own argument. LEAST keeps
            // a stored deadline of day 10 over a new day 20. If the kept deadline has already
            // passed, or the existing row is not COMPLETE, findComplete is empty and this throws
            // STORAGE_UNAVAILABLE.
            return findComplete(blobId, parserProfile, parserVersion)
                    .orElseThrow(() -> new PermitCollectionException(
                            "STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                            "Reusable document extraction is unavailable"));
        });
    }

    @Override
    public void recordAttempt(long blobId, String parserProfile, String parserVersion,
            PermitDocumentExtractor.Completeness completeness, String reasonCode) {
        validateKey(blobId, parserProfile, parserVersion);
        // Attempts record only non-complete outcomes; the reason code must be 1 to 80 chars
        // starting with an uppercase letter, so "OCR_TIMEOUT" passes and "ocr" fails. The insert
        // has no conflict clause.
        if (completeness == null || completeness == PermitDocumentExtractor.Completeness.COMPLETE
                || reasonCode == null || !reasonCode.matches("[A-Z][A-Z0-9_]{0,79}")) {
            throw new IllegalArgumentException(
                    "Extraction attempts require an explicit incomplete outcome code");
        }
        jdbc.update("""
                INSERT INTO permit_content_extraction_attempts
                  (blob_id, parser_profile, parser_version, completeness, reason_code)
                VALUES (?, ?, ?, ?, ?)
                """, blobId, parserProfile, parserVersion, completeness.name(), reasonCode);
    }

    /**
     * The key patterns exclude ':', so each key yields one distinct string; blob 42, profile
     * "pdf", version "1.2" gives "permit-content-extraction:v1:42:pdf:1.2".
     */
    private static String context(long blobId, String parserProfile, String parserVersion) {
        return "permit-content-extraction:v1:" + blobId + ":" + parserProfile + ":" + parserVersion;
    }

    private static void validateKey(long blobId, String parserProfile, String parserVersion) {
        // blobId must be positive, and profile and version must be 1 to 80 chars of letters,
        // digits, '.', '_' or '-'.
        if (blobId <= 0 || parserProfile == null || !parserProfile.matches("[A-Za-z0-9._-]{1,80}")
                || parserVersion == null || !parserVersion.matches("[A-Za-z0-9._-]{1,80}")) {
            throw new IllegalArgumentException(
                    "Extraction cache key must be a scoped blob and stable parser version");
        }
    }

    /**
     * The deadline is null when the column is null, which findComplete treats as expired.
     */
    private record StoredResult(byte[] payload, Instant retentionDeadline) {}
}
