/*
 * Read contract for permit records: search and count take the same five filters, so a caller can
 * page results and get the total, while the other methods fetch one permit, a parcel's permits or
 * a permit's history.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.PermitHistoryEntry;
import com.sellatix.cadastral.model.PermitRecord;

import java.util.List;
import java.util.Optional;

/** Defines the platform data access operation Permit Record Repository. */
public interface PermitRecordRepository {
  List<PermitRecord> search(
      String query,
      Long parcelId,
      String organization,
      String status,
      String procedureCategory,
      int page,
      int pageSize);

  long count(String query, Long parcelId, String organization, String status, String procedureCategory);

  Optional<PermitRecord> findPublishedById(long id);

  /**
   * Default returns false for every id.
   */
  default boolean requiresV2(long id) {
    return false;
  }

  List<PermitRecord> findPublishedByParcelId(long parcelId);

  List<PermitHistoryEntry> history(long permitId);
}
