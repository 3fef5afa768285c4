/*
 * Records parcel sync runs in cadastral_sync_runs and refreshes parcel freshness flags with plain
 * SQL. startRun inserts a RUNNING row and returns its generated ID, which completeRun or failRun
 * needs to close that row with a timestamp and outcome.
 */
package com.sellatix.cadastral.repository;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcCadastralSyncRepository implements CadastralSyncRepository {
    private final JdbcTemplate jdbcTemplate;

    public JdbcCadastralSyncRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public long startRun() {
        // INSERT ... RETURNING yields exactly one row, which queryForObject requires.
        return jdbcTemplate.queryForObject(
                "INSERT INTO cadastral_sync_runs (started_at, status) VALUES (CURRENT_TIMESTAMP, 'RUNNING') RETURNING id",
                Long.class);
    }

    @Override
    public int freshenParcels() {
        // Returns the number of rows changed; for example 3 STALE parcels plus 1 FRESH parcel
        // lacking last_synced_at gives 4, while FRESH parcels with a timestamp stay untouched.
        return jdbcTemplate.update("""
                UPDATE parcels
                SET last_synced_at = CURRENT_TIMESTAMP, data_freshness_status = 'FRESH'
                WHERE data_freshness_status IN ('STALE', 'UNKNOWN')
                   OR last_synced_at IS NULL
                """);
    }

    @Override
    public void completeRun(long runId, int recordsUpdated) {
        // An unknown runId updates no row and raises no error, since the count from update is
        // discarded.
        jdbcTemplate.update("""
                UPDATE cadastral_sync_runs
                SET completed_at = CURRENT_TIMESTAMP, status = 'SUCCEEDED', records_updated = ?
                WHERE id = ?
                """, recordsUpdated, runId);
    }

    @Override
    public void failRun(long runId, String errorMessage) {
        jdbcTemplate.update("""
                UPDATE cadastral_sync_runs
                SET completed_at = CURRENT_TIMESTAMP, status = 'FAILED', error_message = ?
                WHERE id = ?
                """, errorMessage, runId);
    }
}
