/*
 * Turns an approved retention profile and a receipt instant into four retention deadlines:
 * documents, evidence, audit and events. The configured properties are checked in order: the
 * profile must be listed as approved, and then its durations must be complete. Only then is the
 * definition read and each deadline computed by adding its duration to the receipt instant. Each
 * rejection is a PermitCollectionException with CONFLICT status and its own code.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.config.PermitRetentionProfile;
import com.sellatix.cadastral.exception.PermitCollectionException;

import java.time.DateTimeException;
import java.time.Instant;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PermitCollectionRetentionPolicy {
    private final PermitCollectionProperties properties;

    public PermitCollectionRetentionPolicy(PermitCollectionProperties properties) {
        this.properties = properties;
    }

    public Deadlines deadlines(String profile, Instant receivedAt) {
        // A missing instant is treated as a caller error and raises IllegalArgumentException, not
        // the CONFLICT-mapped exception.
        if (receivedAt == null) {
            throw new IllegalArgumentException("Receipt instant is required");
        }
        if (profile == null || !properties.getApprovedRetentionProfiles().contains(profile)) {
            throw new PermitCollectionException(
                    "RETENTION_PROFILE_UNAPPROVED",
                    HttpStatus.CONFLICT,
                    "An approved retention profile is required"
            );
        }
        // The completeness check runs before the lookup below, so definition is only read for
        // profiles the properties report as fully defined.
        if (!properties.hasCompleteRetentionProfile(profile)) {
            throw new PermitCollectionException(
                    "RETENTION_PROFILE_INCOMPLETE",
                    HttpStatus.CONFLICT,
                    "Retention profile durations are missing or invalid"
            );
        }
        PermitRetentionProfile definition = properties.getRetentionProfiles().get(profile);
        // Each deadline is receivedAt plus the matching duration, so a 30-day documents duration
        // yields receivedAt plus 30 days; a result past the Instant range or an arithmetic
        // overflow becomes RETENTION_PROFILE_INVALID.
        try {
            return new Deadlines(
                    receivedAt.plus(definition.documents()),
                    receivedAt.plus(definition.evidence()),
                    receivedAt.plus(definition.audit()),
                    receivedAt.plus(definition.events())
            );
        } catch (DateTimeException | ArithmeticException exception) {
            throw new PermitCollectionException(
                    "RETENTION_PROFILE_INVALID",
                    HttpStatus.CONFLICT,
                    "Retention deadlines cannot be represented"
            );
        }
    }

    /**
     * The four computed instants, in the same order as the profile's durations.
     */
    public record Deadlines(
            Instant documents,
            Instant evidence,
            Instant audit,
            Instant events
    ) {
    }
}
