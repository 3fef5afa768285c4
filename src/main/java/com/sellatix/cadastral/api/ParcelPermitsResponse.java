/*
 * Pairs a parcel id with its permits, possibly filtered by status.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.model.PermitLink;

import java.util.List;

public record ParcelPermitsResponse(long parcelId, List<PermitLink> permits) {
}
