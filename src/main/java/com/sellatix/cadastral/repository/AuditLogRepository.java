package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.AuditLog;

import java.time.Instant;

public interface AuditLogRepository {
    void record(AuditEvent event);

    /**
     * Delegates to {@link #record} by default; implementations that must
     * propagate storage failures override this method.
     */
    default void recordRequired(AuditEvent event) {
        record(event);
    }

    record AuditEvent(String userId, String actionType, Long parcelId, String queryParams,
                      Integer resultCount, String correlationId, String ipAddress,
                      Instant retentionDeadline) {
        /** Creates an event without an explicit retention deadline. */
        public AuditEvent(String userId, String actionType, Long parcelId, String queryParams,
                          Integer resultCount, String correlationId, String ipAddress) {
            this(userId, actionType, parcelId, queryParams, resultCount, correlationId, ipAddress, null);
        }

        /**
         * The retention deadline is not passed into the model.
         */
        public AuditLog toModel() {
            return new AuditLog(userId, actionType, parcelId, queryParams, resultCount, correlationId, ipAddress);
        }
    }
}
