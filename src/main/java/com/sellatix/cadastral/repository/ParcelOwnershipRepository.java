package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.ParcelOwnership;

import java.util.Optional;

/**
 * Only findByParcelId is required; read-only implementations inherit the throwing save.
 */
public interface ParcelOwnershipRepository {
    Optional<ParcelOwnership> findByParcelId(long parcelId);

    /** Stores an ownership observation; unsupported unless an implementation overrides it. */
    default void save(ParcelOwnership ownership) {
        throw new UnsupportedOperationException("Ownership persistence is not available");
    }
}
