/*
 * Summarises the historical publication coverage of one collection source, or of all sources
 * behind one published permit, in a single aggregate query. Each public method supplies a query
 * that yields the relevant source ids, and coverage wraps it as the sources CTE. From tables
 * joined to those sources it derives publication dates, manual document receipts, incomplete runs,
 * failed document attempts and a legacy-baseline flag. When no source is found it raises a
 * not-found error that fits the kind of target.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.exception.PermitNotFoundException;

import java.time.Instant;
import java.time.LocalDate;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcPermitCollectionReportRepository {

    private final JdbcTemplate jdbc;

    public JdbcPermitCollectionReportRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    public HistoricalCoverage sourceCoverage(long sourceId) {
        // Yields at most the one configured source id; a missing source leads to
        // COLLECTION_NOT_FOUND.
        return coverage("SELECT source_id FROM permit_collection_sources WHERE source_id=?", sourceId, false);
    }

    public HistoricalCoverage permitCoverage(long permitId) {
        // The sources are the published permit's own source plus each source recorded in
        // provenance for that permit's evidence, with duplicates removed by UNION. An unpublished
        // or unknown permit yields no rows and so leads to PermitNotFoundException.
        return coverage("""
                WITH target AS (SELECT id,source_id FROM permit_records WHERE id=? AND published)
                SELECT source_id FROM target
                UNION SELECT p.source_id FROM permit_evidence_provenance p
                    JOIN permit_evidence e ON e.id=p.evidence_id JOIN target t ON t.id=e.permit_id
                """, permitId, true);
    }

    private HistoricalCoverage coverage(String sourceQuery, long id, boolean permit) {
        // Ids of zero or below are rejected before any query runs; for example, 0 throws
        // IllegalArgumentException.
        if (id <= 0) {
            throw new IllegalArgumentException("Coverage target must be positive");
        }
        // Every column is a scalar subquery or aggregate, so exactly one row comes back even with
        // no sources. Only REMOTE publications count for dates; MIN and MAX skip nulls, which are
        // counted as unknown_dates. In the legacy test AND binds before OR, so it reads as kind
        // LEGACY_BASELINE, or no kind and no evidence. With a null permit filter, any published
        // permit of the sources counts.
        return jdbc.queryForObject("""
                WITH sources AS (
                """ + sourceQuery + """
                ), publications AS (
                    SELECT p.published_at FROM permit_publications p JOIN sources s ON s.source_id=p.source_id
                    WHERE p.origin='REMOTE'
                ), manual AS (
                    SELECT d.received_at FROM source_documents d JOIN sources s ON s.source_id=d.source_id
                    WHERE d.origin='MANUAL'
                ), runs AS (
                    SELECT r.scope,r.qualifies_complete_success,r.status,r.document_failed_count
                    FROM permit_collection_runs r JOIN sources s ON s.source_id=r.source_id
                )
                SELECT (SELECT COUNT(*) FROM sources) AS source_count,
                    (SELECT MIN(published_at) FROM publications) AS minimum_date,
                    (SELECT MAX(published_at) FROM publications) AS maximum_date,
                    (SELECT COUNT(*) FROM publications WHERE published_at IS NULL) AS unknown_dates,
                    (SELECT COUNT(*) FROM publications) AS publication_count,
                    (SELECT COUNT(*) FROM manual) AS manual_count,
                    (SELECT MIN(received_at) FROM manual) AS first_receipt,
                    (SELECT MAX(received_at) FROM manual) AS last_receipt,
                    (SELECT COUNT(*) FROM runs WHERE scope='FULL_DISCOVERY' AND NOT qualifies_complete_success
                        AND status IN ('PARTIAL','FAILED','CANCELLED')) AS incomplete_runs,
                    (SELECT COALESCE(SUM(document_failed_count),0) FROM runs) AS failed_attempts,
                    EXISTS(SELECT 1 FROM permit_records pr JOIN sources s ON s.source_id=pr.source_id
                        WHERE pr.published AND (?::bigint IS NULL OR pr.id=?)
                        AND (pr.canonical_reference IS NULL OR EXISTS(
                            SELECT 1 FROM permit_history_entries h WHERE h.permit_id=pr.id
                            AND (h.event_kind='LEGACY_BASELINE' OR h.event_kind IS NULL AND h.evidence_id IS NULL))))
                        AS legacy_baseline
                """,
                (rs, row) -> {
                    // The query always returns its single row, so a source_count of 0 is the
                    // not-found signal. Permit and source targets report it with different
                    // exceptions.
                    if (rs.getLong("source_count") == 0) {
                        if (permit) {
                            throw new PermitNotFoundException(id);
                        }
                        throw new PermitCollectionException(
                                "COLLECTION_NOT_FOUND",
                                HttpStatus.NOT_FOUND,
                                "Collection configuration was not found");
                    }
                    // failed_attempts is coalesced to 0 when there are no runs, while dates and
                    // receipt instants stay null when nothing matched. exhaustive is always built
                    // as false here.
                    return new HistoricalCoverage(
                            rs.getObject("minimum_date", LocalDate.class),
                            rs.getObject("maximum_date", LocalDate.class),
                            rs.getLong("unknown_dates"),
                            rs.getLong("publication_count"),
                            rs.getLong("manual_count"),
                            rs.getTimestamp("first_receipt") == null
                                    ? null : rs.getTimestamp("first_receipt").toInstant(),
                            rs.getTimestamp("last_receipt") == null
                                    ? null : rs.getTimestamp("last_receipt").toInstant(),
                            rs.getLong("incomplete_runs"),
                            rs.getLong("failed_attempts"),
                            rs.getBoolean("legacy_baseline"),
                            false);
                },
                // The source query binds the id; the permit filter is bound only for permit coverage.
                id,
                permit ? id : null,
                permit ? id : null);
    }

    /**
     * Result of one coverage query; each count covers all resolved sources together.
     */
    public record HistoricalCoverage(LocalDate minPublicationDate,
            LocalDate maxPublicationDate, long unknownDateCount, long observedPublicationCount,
            long manualDocumentCount, Instant firstManualReceivedAt, Instant lastManualReceivedAt,
            long incompleteRemoteRuns, long failedDocumentAttempts, boolean legacyBaseline, boolean exhaustive) {}
}
