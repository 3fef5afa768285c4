/*
 * Holds four retention durations; complete() is true only when each one is non-null and strictly
 * positive, so a zero duration counts as incomplete.
 */
package com.sellatix.cadastral.config;

import java.time.Duration;
import java.util.stream.Stream;

public record PermitRetentionProfile(Duration documents,
                                     Duration evidence,
                                     Duration audit,
                                     Duration events) {
    public boolean complete() {
        return Stream.of(documents, evidence, audit, events)
                .allMatch(value -> value != null && value.isPositive());
    }
}
