/*
 * Stores parcel import jobs in parcel_import_jobs. start inserts a RUNNING row and returns its
 * generated ID, complete overwrites that row with the final status, counts and summary, and
 * findById reads the status and counts back. Status strings pass through unchecked, so callers
 * decide which values the column holds.
 */
package com.sellatix.cadastral.repository;

import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcParcelImportJobRepository implements ParcelImportJobRepository {
    private final JdbcTemplate jdbc;

    public JdbcParcelImportJobRepository(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public long start(String sourceSystem, String scope) {
        var key = new GeneratedKeyHolder();
        jdbc.update(connection -> {
            // Naming only the id column asks the driver to return just that key, which
            // GeneratedKeyHolder.getKey() needs since it fails when several keys come back.
            var statement = connection.prepareStatement("""
                    INSERT INTO parcel_import_jobs (source_system, scope, status)
                    VALUES (?, ?, 'RUNNING')
                    """, new String[]{"id"});
            statement.setString(1, sourceSystem);
            statement.setString(2, scope);
            return statement;
        }, key);
        // getKey() returns the generated id as a Number, narrowed here to long.
        return key.getKey().longValue();
    }

    @Override
    public void complete(long jobId, String status, int attempted, int inserted,
                         int updated, int errors, String summary) {
        // An unknown jobId matches no row and is ignored silently.
        jdbc.update("""
                UPDATE parcel_import_jobs
                SET status = ?, completed_at = CURRENT_TIMESTAMP, total_records_attempted = ?,
                    inserted_count = ?, updated_count = ?, error_count = ?, error_summary = ?
                WHERE id = ?
                """, status, attempted, inserted, updated, errors, summary, jobId);
    }

    @Override
    public Optional<ImportJob> findById(long jobId) {
        // query returns a list; taking its first element gives Optional.empty() when no job has
        // that ID.
        return jdbc.query("""
                SELECT id, source_system, scope, status, total_records_attempted,
                       inserted_count, updated_count, error_count
                FROM parcel_import_jobs WHERE id = ?
                """, (rs, row) -> new ImportJob(rs.getLong("id"), rs.getString("source_system"),
                rs.getString("scope"), rs.getString("status"),
                rs.getInt("total_records_attempted"), rs.getInt("inserted_count"),
                rs.getInt("updated_count"), rs.getInt("error_count")), jobId).stream().findFirst();
    }
}
