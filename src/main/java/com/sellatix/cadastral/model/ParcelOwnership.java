package com.sellatix.cadastral.model;

import java.time.Instant;

/**
 * Ownership metadata for a parcel.
 * <p>
 * {@code redacted} is true for a restricted view; in that case only the parcel
 * identifier and {@code landUseClassification} are populated — owner name
 * and address are withheld.
 */
public record ParcelOwnership(
        long parcelId,
        String ownerName,
        String ownerAddress,
        String landUseClassification,
        String landUseLabel,
        Instant lastSyncAt,
        String visibleToRole,
        boolean redacted
) {
    /** Builds an admin view synced now, without a land-use label. */
    public ParcelOwnership(long parcelId, String ownerName, String ownerAddress,
                           String landUseClassification, boolean redacted) {
        // Always stamps the current time and role "ADMIN", even when redacted is true.
        this(parcelId, ownerName, ownerAddress, landUseClassification, null, Instant.now(), "ADMIN", redacted);
    }

    /** Build a redacted view — only role-agnostic metadata preserved. */
    public static ParcelOwnership redacted(long parcelId, String classification) {
        // Keeps only the classification. Label, owner and address are null, and the role is
        // "VIEWER".
        return new ParcelOwnership(parcelId, null, null, classification, null, Instant.now(), "VIEWER", true);
    }
}
