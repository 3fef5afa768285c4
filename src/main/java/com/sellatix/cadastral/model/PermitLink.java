/*
 * Immutable link between a parcel and a permit. The shorter constructors fill the trailing fields
 * with null.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;

public record PermitLink(long id, long parcelId, long permitId, String status, String permitType,
                         Instant linkedDate, String workDescription, String permitStatus) {

    /**
     * Omits permitStatus, which becomes null.
     */
    public PermitLink(long id, long parcelId, long permitId, String status, String permitType,
                      Instant linkedDate, String workDescription) {
        this(id, parcelId, permitId, status, permitType, linkedDate, workDescription, null);
    }

    /**
     * Omits workDescription and permitStatus; both become null.
     */
    public PermitLink(long id, long parcelId, long permitId, String status, String permitType,
                      Instant linkedDate) {
        this(id, parcelId, permitId, status, permitType, linkedDate, null, null);
    }
}
