/*
 * Reads and writes one ownership row per parcel in parcel_ownership. Owner name and address pass
 * through OwnershipEncryptionService on the way in and out, while land-use values are stored as
 * given. save upserts on parcel_id, so a second save for the same parcel replaces the row instead
 * of failing, and findByParcelId decrypts the stored values when reading.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.ParcelOwnership;
import com.sellatix.cadastral.service.OwnershipEncryptionService;

import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcParcelOwnershipRepository implements ParcelOwnershipRepository {
    private final JdbcTemplate jdbc;
    private final OwnershipEncryptionService encryption;

    public JdbcParcelOwnershipRepository(JdbcTemplate jdbc, OwnershipEncryptionService encryption) {
        this.jdbc = jdbc;
        this.encryption = encryption;
    }

    @Override
    public Optional<ParcelOwnership> findByParcelId(long parcelId) {
        // Yields Optional.empty() when the parcel has no ownership row; each built ownership gets
        // false as its last argument.
        return jdbc.query("""
                SELECT parcel_id, owner_name, owner_address, land_use_classification,
                       land_use_label, last_sync_at, visible_to_role
                FROM parcel_ownership WHERE parcel_id = ?
                """, (rs, row) -> new ParcelOwnership(rs.getLong("parcel_id"),
                encryption.decrypt(rs.getString("owner_name")),
                encryption.decrypt(rs.getString("owner_address")),
                rs.getString("land_use_classification"), rs.getString("land_use_label"),
                rs.getTimestamp("last_sync_at").toInstant(),
                rs.getString("visible_to_role"), false), parcelId).stream().findFirst();
    }

    @Override
    public void save(ParcelOwnership ownership) {
        // The role and source columns come from the statement's literals, not from the ownership
        // object, and the update clause copies those same literals through EXCLUDED, so every
        // saved row carries them; last_sync_at and updated_at use the database clock.
        jdbc.update("""
                INSERT INTO parcel_ownership
                    (parcel_id, owner_name, owner_address, land_use_classification, land_use_label,
                     last_sync_at, visible_to_role, source_system, updated_at)
                VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP, 'ADMIN', 'MAJIC', CURRENT_TIMESTAMP)
                ON CONFLICT (parcel_id) DO UPDATE SET owner_name = EXCLUDED.owner_name,
                    owner_address = EXCLUDED.owner_address,
                    land_use_classification = EXCLUDED.land_use_classification,
                    land_use_label = EXCLUDED.land_use_label, last_sync_at = CURRENT_TIMESTAMP,
                    visible_to_role = EXCLUDED.visible_to_role,
                    source_system = EXCLUDED.source_system, updated_at = CURRENT_TIMESTAMP
                """, ownership.parcelId(), encryption.encrypt(ownership.ownerName()),
                encryption.encrypt(ownership.ownerAddress()),
                ownership.landUseClassification(), ownership.landUseLabel());
    }
}
