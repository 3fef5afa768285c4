/*
 * Immutable audit entry that cannot be built without a non-blank user, action type and correlation
 * id.
 */
package com.sellatix.cadastral.model;

public record AuditLog(
    String userId,
    String actionType,
    Long parcelId,
    String queryParams,
    Integer resultCount,
    String correlationId,
    String ipAddress
) {
    /**
     * ipAddress may be null but not blank. parcelId, queryParams and resultCount are not checked,
     * so null is accepted for them.
     */
    public AuditLog {
        if (userId == null || userId.isBlank()) throw new IllegalArgumentException("userId is required");
        if (actionType == null || actionType.isBlank()) throw new IllegalArgumentException("actionType is required");
        if (correlationId == null || correlationId.isBlank()) throw new IllegalArgumentException("correlationId is required");
        if (ipAddress != null && ipAddress.isBlank()) throw new IllegalArgumentException("ipAddress must not be blank");
    }
}
