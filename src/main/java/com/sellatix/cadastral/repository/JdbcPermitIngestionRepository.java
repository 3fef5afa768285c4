/*
 * Persists the permit-ingestion side of the schema through one JdbcTemplate: permit source
 * configuration and health, due-time scheduling, import runs with their counters, permit records
 * with history entries and parcel links, and review items. startRun opens a run in RUNNING state
 * and completeRun closes it and stamps completed_at. Records written between those two calls carry
 * the run id. updateSource and setSourceEnabled lock the source rows first, and when a source ends
 * up disabled they pass it to JdbcPermitCollectionRepository.fenceRemoteSource in the same
 * transaction. Several statements rely on PostgreSQL syntax such as RETURNING, ON CONFLICT, FOR
 * UPDATE and jsonb casts.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.RawPermitRecord;
import com.sellatix.cadastral.model.ImportException;
import com.sellatix.cadastral.model.ImportRun;
import com.sellatix.cadastral.model.PermitSource;

import java.sql.PreparedStatement;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class JdbcPermitIngestionRepository implements PermitIngestionRepository {
    private final JdbcTemplate jdbc;

    /**
     * Creates a repository.
     *
     * @param jdbc JDBC execution template
     */
    public JdbcPermitIngestionRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /**
     * Records a successful source collection.
     *
     * @param sourceId source identifier
     */
    @Override
    public void recordSourceSuccess(long sourceId) {
        // Success ends a failure streak. Clearing last_failure_at restarts the failure clock, and
        // clearing health_alerted_at lets a later streak raise a new alert in recordSourceFailure.
        jdbc.update("""
            UPDATE permit_sources
            SET last_success_at = CURRENT_TIMESTAMP, last_failure_at = NULL, health_alerted_at = NULL,
                updated_at = CURRENT_TIMESTAMP
            WHERE id = ?
            """, sourceId);
    }

    /**
     * Records a source failure and atomically claims one repeated-failure alert.
     *
     * @param sourceId source identifier
     * @param alertAfter minimum continuous-failure duration before alerting
     */
    @Override
    public boolean recordSourceFailure(long sourceId, String error, Duration alertAfter) {
        // COALESCE keeps the first failure time of the current streak, and RETURNING sees that
        // kept value. The flag is therefore 1 only once the streak is at least alertAfter old and
        // no alert has been stamped. Example: alertAfter is 30 minutes and the first failure was
        // at 10:00; a failure at 10:31 compares 10:00 <= 10:01 and gives 1. An unknown sourceId
        // returns no row, which queryForObject reports as an exception.
        Integer alerted = jdbc.queryForObject("""
            UPDATE permit_sources
            SET last_failure_at = COALESCE(last_failure_at, CURRENT_TIMESTAMP), updated_at = CURRENT_TIMESTAMP
            WHERE id = ?
            RETURNING CASE WHEN health_alerted_at IS NULL
                AND last_failure_at <= CURRENT_TIMESTAMP - (? * INTERVAL '1 millisecond')
                THEN 1 ELSE 0 END
            """, Integer.class, sourceId, alertAfter.toMillis());
        // Of the callers that saw 1, only the one whose stamp lands on an unset health_alerted_at
        // returns true. Later failures in the same streak then return 0 until recordSourceSuccess
        // clears the stamp.
        if (Integer.valueOf(1).equals(alerted)) {
            return jdbc.update("UPDATE permit_sources SET health_alerted_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP WHERE id = ? AND health_alerted_at IS NULL", sourceId) == 1;
        }
        return false;
    }

    /**
     * Inserts a permit source.
     *
     * @param source source to insert
     * @return inserted source
     */
    @Override
    public PermitSource createSource(PermitSource source) {
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            // Naming the "id" column asks the driver to return only the generated id, so
            // key.getKey() yields a single number. A null schedule falls back to 'PT6H'.
            // next_sync_at is set to now, so an enabled API source is due at once in
            // findDueApiSources.
            PreparedStatement statement = connection.prepareStatement("""
                INSERT INTO permit_sources
                    (organization_name, source_type, endpoint_or_location, publication_policy, source_subtype, enabled, schedule, commune_code, next_sync_at)
                VALUES (?, ?, ?, ?, ?, ?, COALESCE(?, 'PT6H'), ?, CURRENT_TIMESTAMP)
                """, new String[]{"id"});
            statement.setString(1, source.organizationName());
            statement.setString(2, source.sourceType());
            statement.setString(3, source.endpointOrLocation());
            statement.setString(4, source.publicationPolicy());
            statement.setString(5, source.sourceSubtype());
            statement.setBoolean(6, source.enabled());
            statement.setString(7, source.schedule());
            statement.setString(8, source.communeCode());
            return statement;
        }, key);
        // The result is built from the argument plus the new id rather than read back, so a null
        // schedule stays null here even though the column holds 'PT6H'.
        return new PermitSource(key.getKey().longValue(), source.organizationName(), source.sourceType(),
                source.endpointOrLocation(), source.publicationPolicy(), source.sourceSubtype(), source.enabled(),
                source.schedule(), source.communeCode());
    }

    /**
     * Finds a permit source.
     *
     * @param id source identifier
     * @return source when present
     */
    @Override
    public Optional<PermitSource> findSource(long id) {
        // An unknown id gives an empty list, which findFirst turns into an empty Optional.
        return jdbc.query("""
                SELECT id, organization_name, source_type, endpoint_or_location, publication_policy,
                       source_subtype, enabled, schedule, commune_code FROM permit_sources WHERE id = ?
                """, (resultSet, rowNumber) -> new PermitSource(resultSet.getLong("id"),
                    resultSet.getString("organization_name"), resultSet.getString("source_type"),
                    resultSet.getString("endpoint_or_location"), resultSet.getString("publication_policy"),
                    resultSet.getString("source_subtype"), resultSet.getBoolean("enabled"), resultSet.getString("schedule"), resultSet.getString("commune_code")),
                id)
                .stream().findFirst();
    }

    /**
     * Returns permit sources.
     */
    @Override
    public List<PermitSource> findSources() {
        // Ordering by id keeps the listing stable. Unlike findDueApiSources, this query applies no
        // enabled or type filter.
        return jdbc.query("""
        SELECT id, organization_name, source_type, endpoint_or_location, publication_policy,
               source_subtype, enabled, schedule, commune_code FROM permit_sources ORDER BY id
        """, (resultSet, rowNumber) -> new PermitSource(resultSet.getLong("id"),
                resultSet.getString("organization_name"), resultSet.getString("source_type"),
                resultSet.getString("endpoint_or_location"), resultSet.getString("publication_policy"),
                resultSet.getString("source_subtype"), resultSet.getBoolean("enabled"),
                resultSet.getString("schedule"), resultSet.getString("commune_code")));
    }

    /**
     * Updates mutable source configuration and instantly fences disabled remote readers.
     *
     * @param source source configuration
     * @return updated source
     */
    @Override @Transactional
    public PermitSource updateSource(PermitSource source) {
        // Locking before the conflict check keeps another transaction from changing the source or
        // its collection row between the check and the update below.
        lockSource(source.id());
        // Counts this source's permit_collection_sources rows that the new values would
        // contradict: a different commune (IS DISTINCT FROM treats null as a value), a type other
        // than 'PDF', or a new organization name while publications exist. The name is compared
        // with the stored row, because the update has not run yet. A source with no collection row
        // always counts zero. Example: a collection row for commune 75056 and an update sending
        // 75057 give 1 and the conflict below.
        Long conflicts = jdbc.queryForObject("""
      SELECT COUNT(*) FROM permit_collection_sources pcs JOIN permit_sources ps ON ps.id=pcs.source_id
       WHERE pcs.source_id=? AND (
         pcs.commune_code IS DISTINCT FROM ? OR ?<>'PDF' OR
         (ps.organization_name IS DISTINCT FROM ? AND EXISTS (
           SELECT 1 FROM permit_publications pp WHERE pp.source_id=pcs.source_id)))
      """, Long.class, source.id(), source.communeCode(), source.sourceType(), source.organizationName());
        // The conflict maps to HTTP 409. It is thrown before the update, so only the locks have
        // been taken at this point.
        if (conflicts != null && conflicts > 0) throw new PermitCollectionException("SOURCE_IDENTITY_CONFLICT", HttpStatus.CONFLICT, "Collection evidence requires an unchanged source identity");
        // source_type is not in the SET list. The type passed in is used only by the check above
        // and never changes the stored type.
        jdbc.update("""
            UPDATE permit_sources
            SET organization_name = ?, endpoint_or_location = ?, publication_policy = ?,
                source_subtype = ?, enabled = ?, schedule = ?, commune_code = ?, updated_at = CURRENT_TIMESTAMP
            WHERE id = ?
            """, source.organizationName(), source.endpointOrLocation(), source.publicationPolicy(), source.sourceSubtype(),
            source.enabled(), source.schedule(), source.communeCode(), source.id());
        // Fencing runs after the enabled flag is written and inside the same transaction, so the
        // two commit or roll back together. Instant.now() comes from the application clock, not
        // the database.
        if (!source.enabled()) JdbcPermitCollectionRepository.fenceRemoteSource(jdbc, source.id(), Instant.now());
        // The argument is returned unchanged rather than re-read.
        return source;
    }

    /** Changes enablement synchronously so every disabled remote source is fenced before returning. */
    @Override @Transactional
    public void setSourceEnabled(long sourceId, boolean enabled) {
        // This is the same lock that updateSource takes, so an enablement change and a full update
        // on one source run one after the other. Unknown or non-positive ids throw before anything
        // is written.
        lockSource(sourceId);
        jdbc.update("UPDATE permit_sources SET enabled = ?, updated_at = CURRENT_TIMESTAMP WHERE id = ?", enabled, sourceId);
        // Only disabling fences. Enabling just flips the flag and leaves next_sync_at as it was.
        if (!enabled) JdbcPermitCollectionRepository.fenceRemoteSource(jdbc, sourceId, Instant.now());
    }

    /** Locks the collection-source and source rows for the current transaction; rejects unknown sources. */
    private void lockSource(long sourceId) {
        if (sourceId <= 0) throw new IllegalArgumentException("Source ID must be positive");
        // The result is discarded because the query exists only to take the row lock; a source
        // without a collection row simply locks nothing here. The locks last until the surrounding
        // transaction ends, and both callers in this class are @Transactional.
        jdbc.query("SELECT source_id FROM permit_collection_sources WHERE source_id=? FOR UPDATE", (rs, r)->rs.getLong("source_id"), sourceId);
        // The collection row is always locked before the source row, so both callers take the
        // locks in the same order. An empty result means there is no such source, and the runtime
        // exception rolls back the caller's transaction.
        if (jdbc.query("SELECT id FROM permit_sources WHERE id=? FOR UPDATE", (rs, r)->rs.getLong("id"), sourceId).isEmpty())
            throw new IllegalArgumentException("Unknown permit source");
    }

    /**
     * Returns enabled API sources due for collection.
     */
    @Override
    public List<PermitSource> findEnabledApiSources() { return findDueApiSources(); }

    /**
     * Returns enabled API sources due for collection.
     */
    @Override
    public List<PermitSource> findDueApiSources() {
        // A source is due when it is enabled, has type 'API', and either has never been scheduled
        // (next_sync_at is null) or was scheduled at or before the database's current time.
        // Ordering by id gives a stable processing order.
        return jdbc.query("""
                SELECT id, organization_name, source_type, endpoint_or_location, publication_policy,
                       source_subtype, enabled, schedule, commune_code FROM permit_sources
                WHERE enabled = TRUE AND source_type = 'API'
                  AND (next_sync_at IS NULL OR next_sync_at <= CURRENT_TIMESTAMP)
                ORDER BY id
                """, (resultSet, rowNumber) -> new PermitSource(resultSet.getLong("id"),
                resultSet.getString("organization_name"), resultSet.getString("source_type"),
                resultSet.getString("endpoint_or_location"), resultSet.getString("publication_policy"),
                resultSet.getString("source_subtype"), resultSet.getBoolean("enabled"), resultSet.getString("schedule"), resultSet.getString("commune_code")));
    }

    /**
     * Sets the next due time to now plus the collection cadence.
     *
     * @param sourceId source identifier
     * @param cadence collection cadence
     */
    @Override
    public void scheduleNextSync(long sourceId, Duration cadence) {
        // The cadence is passed as milliseconds and scaled by a one-millisecond interval. Example:
        // a 6-hour cadence is 21600000 ms, so next_sync_at becomes now plus 6 hours. Both
        // timestamps use the database clock.
        jdbc.update("""
                UPDATE permit_sources SET next_sync_at = CURRENT_TIMESTAMP + (? * INTERVAL '1 millisecond'),
                    updated_at = CURRENT_TIMESTAMP WHERE id = ?
                """, cadence.toMillis(), sourceId);
    }

    /**
     * Starts an import run.
     *
     * @param sourceId source identifier
     * @param type run type
     * @param requester actor identifier
     * @return started run
     */
    @Override
    public ImportRun startRun(long sourceId, String type, String requester) {
        GeneratedKeyHolder key = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            PreparedStatement statement = connection.prepareStatement(
                    """
                    INSERT INTO import_runs (source_id, run_type, status, requested_by)
                    VALUES (?, ?, 'RUNNING', ?)
                    """,
                    new String[]{"id"});
            statement.setLong(1, sourceId);
            statement.setString(2, type);
            statement.setString(3, requester);
            return statement;
        }, key);
        // The run is built in memory with RUNNING, NOT_PUBLISHED, zero counters and the
        // application clock as its start. Its start time can therefore differ from the stored
        // started_at, which findRun and completeRun read back.
        return new ImportRun(key.getKey().longValue(), sourceId, type, "RUNNING", "NOT_PUBLISHED", 0, 0, 0,
                java.time.Instant.now(), null, null);
    }

    /**
     * Completes an import run with counters.
     *
     * @param runId run identifier
     * @param status execution status
     * @param publication publication status
     * @param processed processed count
     * @param published published count
     * @param rejected rejected count
     * @param summary optional failure summary
     */
    @Override
    public ImportRun completeRun(long runId, String status, String publication, int processed, int published, int rejected, String summary) {
        // Overwrites all three counters and both statuses in one statement. summary may be null,
        // and completed_at uses the database clock.
        jdbc.update("""
                UPDATE import_runs
                SET completed_at = CURRENT_TIMESTAMP, status = ?, publication_status = ?,
                    processed_count = ?, published_count = ?, rejected_count = ?, error_summary = ?
                WHERE id = ?
                """, status, publication, processed, published, rejected, summary, runId);
        // The row is read back after the update so the caller sees stored values, including
        // started_at. An unknown runId matches no row, and orElseThrow then raises
        // NoSuchElementException, unlike the IllegalArgumentException from findRun.
        return jdbc.query("""
                SELECT id, source_id, run_type, status, publication_status, processed_count,
                       published_count, rejected_count, started_at, completed_at, error_summary
                FROM import_runs WHERE id = ?
                """, (resultSet, rowNumber) -> new ImportRun(resultSet.getLong("id"),
                        resultSet.getLong("source_id"), resultSet.getString("run_type"), resultSet.getString("status"),
                        resultSet.getString("publication_status"), resultSet.getInt("processed_count"),
                        resultSet.getInt("published_count"), resultSet.getInt("rejected_count"),
                        resultSet.getTimestamp("started_at").toInstant(),
                        resultSet.getTimestamp("completed_at") == null ? null : resultSet.getTimestamp("completed_at").toInstant(),
                        resultSet.getString("error_summary")), runId).stream().findFirst().orElseThrow();
    }

    /**
     * Upserts one source record and records its history entry.
     *
     * @param sourceId source identifier
     * @param runId run identifier
     * @param source permit source
     * @param record normalized source record
     * @param parcelId target parcel identifier
     * @param published whether the permit is published
     */
    @Override
    public int insertRecord(long sourceId, long runId, PermitSource source, RawPermitRecord record, Long parcelId, boolean published) {
        // Upserts on (source_id, source_record_reference). A first sighting inserts every column.
        // A repeat refreshes only the run, the status fields, the parcel, the published flag and
        // the observed and updated times, so descriptive fields keep their first values.
        // permit_reference is filled with the source record reference. PostgreSQL reports one
        // affected row on either path, and that count is what the method returns.
        int updated = jdbc.update("""
                INSERT INTO permit_records
                  (source_id, run_id, source_record_reference, permit_reference, procedure_category,
                   procedure_category_original, permit_family, issuing_organization, permit_type,
                   status, original_status, parcel_id, applicant_name, applicant_address, work_description,
                   site_address, parcel_reference_original, deposit_date, display_date, published)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (source_id, source_record_reference) DO UPDATE SET
                  run_id = EXCLUDED.run_id, status = EXCLUDED.status, original_status = EXCLUDED.original_status,
                  parcel_id = EXCLUDED.parcel_id,
                  observed_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP, published = EXCLUDED.published
                """, sourceId, runId, record.sourceRecordReference(), record.sourceRecordReference(), record.procedureCategory(),
                record.procedureCategoryOriginal(), record.permitFamily(), source.organizationName(),
                record.permitType(), record.status(), record.originalStatus(), parcelId, record.applicantName(),
                record.applicantAddress(), record.workDescription(), record.siteAddress(),
                record.parcelReferenceOriginal(), record.depositDate(), record.displayDate(), published);
        // Selects the id of the row just upserted, so the history entry needs no separate lookup,
        // and effective_at takes the deposit date. ON CONFLICT DO NOTHING skips an entry that a
        // unique constraint already holds instead of failing.
        jdbc.update("""
                INSERT INTO permit_history_entries
                  (permit_id, source_id, run_id, effective_at, status, original_status, source_record_reference, page_number, record_location)
                SELECT id, ?, ?, ?, ?, ?, ?, ?, ? FROM permit_records
                WHERE source_id = ? AND source_record_reference = ?
                ON CONFLICT DO NOTHING
                """, sourceId, runId, record.depositDate(), record.status(), record.originalStatus(),
                record.sourceRecordReference(), record.pageNumber(), record.recordLocation(), sourceId, record.sourceRecordReference());
        return updated;
    }

    /**
     * Persists one source record and links it to all resolved parcels.
     */
    @Override
    public int insertRecord(long sourceId, long runId, PermitSource source, RawPermitRecord record,
            Long primaryParcelId, List<Long> additionalParcelIds, boolean published) {
        // The single-parcel overload does the upsert and the history entry. This overload only
        // adds the links.
        int updated = insertRecord(sourceId, runId, source, record, primaryParcelId, published);
        // With no primary parcel no links are written, even when additional ids are given.
        if (primaryParcelId == null) return updated;
        // The id is read back by the natural key because the upsert above does not return it.
        Long permitId = jdbc.queryForObject("SELECT id FROM permit_records WHERE source_id = ? AND source_record_reference = ?",
                Long.class, sourceId, record.sourceRecordReference());
        // A null list of additional ids is treated as an empty one.
        List<Long> extra = additionalParcelIds == null ? List.of() : additionalParcelIds;
        // The primary parcel goes first, then the extras in list order. Each link starts ACTIVE
        // with the record's permit type. The conflict clause makes repeated parcel ids harmless,
        // so re-importing a record adds only the links that are new.
        Stream.concat(Stream.of(primaryParcelId), extra.stream()).forEach(parcelId -> jdbc.update("""
                INSERT INTO permit_links (parcel_id, permit_id, status, permit_type)
                VALUES (?, ?, 'ACTIVE', ?)
                ON CONFLICT (parcel_id, permit_id) DO NOTHING
                """, parcelId, permitId, record.permitType()));
        return updated;
    }

    /**
     * Looks up one run by id and throws IllegalArgumentException naming the id when no such run
     * exists. completed_at maps to null until completeRun has stamped it.
     */
    @Override
    public ImportRun findRun(long runId) {
        return jdbc.query("""
                SELECT id, source_id, run_type, status, publication_status, processed_count,
                       published_count, rejected_count, started_at, completed_at, error_summary
                FROM import_runs WHERE id = ?
                """, (resultSet, rowNumber) -> new ImportRun(resultSet.getLong("id"), resultSet.getLong("source_id"),
                        resultSet.getString("run_type"), resultSet.getString("status"),
                        resultSet.getString("publication_status"), resultSet.getInt("processed_count"),
                        resultSet.getInt("published_count"), resultSet.getInt("rejected_count"),
                        resultSet.getTimestamp("started_at").toInstant(),
                        resultSet.getTimestamp("completed_at") == null ? null : resultSet.getTimestamp("completed_at").toInstant(),
                        resultSet.getString("error_summary")), runId)
                .stream().findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown import run: " + runId));
    }

    /**
     * Records a candidate for later review.
     */
    @Override
    public void recordReviewItem(long runId, String candidateKey, String action, String candidatePayload, String rejectionReason) {
        // The ::jsonb cast makes the database parse candidatePayload, so text that is not valid
        // JSON fails the insert. permit_id and review_status are not supplied here.
        jdbc.update("""
                INSERT INTO import_exceptions (run_id, candidate_key, action, candidate_payload, rejection_reason)
                VALUES (?, ?, ?, ?::jsonb, ?)
                """, runId, candidateKey, action, candidatePayload, rejectionReason);
    }

    /**
     * Returns review items for one import run.
     */
    @Override
    public List<ImportException> findReviewItems(long runId) {
        // The payload is cast back to text so it reads as a plain string. permit_id is checked for
        // null first because getLong would turn a NULL into 0.
        return jdbc.query("""
                        SELECT id, run_id, candidate_key, action, permit_id, candidate_payload::text AS candidate_payload,
                               rejection_reason, review_status
                        FROM import_exceptions WHERE run_id = ? ORDER BY id
                        """,
                (resultSet, rowNumber) -> new ImportException(resultSet.getLong("id"), resultSet.getLong("run_id"),
                        resultSet.getString("candidate_key"), resultSet.getString("action"),
                        resultSet.getObject("permit_id") == null ? null : resultSet.getLong("permit_id"),
                        resultSet.getString("candidate_payload"), resultSet.getString("rejection_reason"),
                        resultSet.getString("review_status")), runId);
    }
}
