package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.PermitLink;

import java.util.List;

/** Defines the platform data access operation Permit Link Repository. */
public interface PermitLinkRepository {
  /**
   * Returns links for the parcel; this interface imposes no status filter.
   */
  List<PermitLink> findByParcelId(long parcelId);
}
