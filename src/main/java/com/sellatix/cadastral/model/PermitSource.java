/*
 * Immutable permit source configuration. Two shorter constructors leave the trailing optional
 * fields null.
 */
package com.sellatix.cadastral.model;

public record PermitSource(long id, String organizationName, String sourceType, String endpointOrLocation,
                           String publicationPolicy, String sourceSubtype, boolean enabled, String schedule,
                           String communeCode) {
    /**
     * Leaves both schedule and communeCode null.
     */
    public PermitSource(long id, String organizationName, String sourceType, String endpointOrLocation,
                        String publicationPolicy, String sourceSubtype, boolean enabled) {
        this(id, organizationName, sourceType, endpointOrLocation, publicationPolicy, sourceSubtype, enabled, null, null);
    }

    /**
     * Leaves only communeCode null.
     */
    public PermitSource(long id, String organizationName, String sourceType, String endpointOrLocation,
                        String publicationPolicy, String sourceSubtype, boolean enabled, String schedule) {
        this(id, organizationName, sourceType, endpointOrLocation, publicationPolicy, sourceSubtype, enabled, schedule, null);
    }
}
