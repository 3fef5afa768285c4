/*
 * Immutable parcel with its geometry and linked permits. There is no compact constructor, so the
 * permits list is stored as given.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;
import java.util.List;

public record Parcel(long id, String cadastralReference, double areaSqm, String ownerName,
                     String zoneCode, String dataFreshnessStatus, Instant lastSyncedAt,
                     Geometry geometry, List<PermitLink> permits) {

    /**
     * Delegates to the canonical constructor with lastSyncedAt set to null.
     */
    public Parcel(long id, String cadastralReference, double areaSqm, String ownerName,
                  String zoneCode, String dataFreshnessStatus, Geometry geometry,
                  List<PermitLink> permits) {
        this(id, cadastralReference, areaSqm, ownerName, zoneCode, dataFreshnessStatus, null, geometry, permits);
    }

    /**
     * Coordinates are typed List<?>, so their elements are unchecked and the nesting depth is left
     * to the caller.
     */
    public record Geometry(String type, List<?> coordinates) {
    }
}
