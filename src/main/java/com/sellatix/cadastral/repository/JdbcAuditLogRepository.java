/*
 * Writes audit events as rows in audit_logs through JdbcTemplate, in two strengths. recordRequired
 * lets any database exception reach the caller, while record calls it and turns any exception into
 * a logged warning.
 */
package com.sellatix.cadastral.repository;

import java.sql.Timestamp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcAuditLogRepository implements AuditLogRepository {
    private static final Logger log = LoggerFactory.getLogger(JdbcAuditLogRepository.class);
    private final JdbcTemplate jdbcTemplate;

    public JdbcAuditLogRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void record(AuditEvent event) {
        try {
            recordRequired(event);
        } catch (Exception ex) {
            log.warn("Failed to persist audit log entry for action {}: {}",
                    event.actionType(), ex.getMessage());
        }
    }

    @Override
    public void recordRequired(AuditEvent event) {
        // query_params is cast to JSONB, so the text must be valid JSON or null or the insert
        // fails; a null retention deadline is stored as SQL NULL, otherwise the Instant becomes a
        // Timestamp.
        jdbcTemplate.update(
                "INSERT INTO audit_logs (user_id, action_type, parcel_id, query_params, result_count, "
                        + "correlation_id, ip_address, retention_deadline) VALUES (?, ?, ?, CAST(? AS JSONB), ?, ?, ?, ?)",
                event.userId(),
                event.actionType(),
                event.parcelId(),
                event.queryParams(),
                event.resultCount(),
                event.correlationId(),
                event.ipAddress(),
                event.retentionDeadline() == null ? null : Timestamp.from(event.retentionDeadline()));
    }
}
