/*
 * Validates a work-stage event, then counts it per stage and logs it, wrapping the log in an
 * observation tagged with low-cardinality stage and actor kind and high-cardinality ids. When no
 * observation registry is set, the log is written bare. Validation keeps tag values within fixed
 * sets and a restricted correlation-id pattern.
 */
package com.sellatix.cadastral.service;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Records bounded collection-work telemetry.
 */
@Component
public final class PermitCollectionObservability {
    private static final Logger log = LoggerFactory.getLogger(PermitCollectionObservability.class);
    private static final Set<String> ACTOR_KINDS = Set.of("ADMIN", "BACKGROUND");
    private static final Set<String> STAGES = Set.of("PENDING", "FETCHING", "PARSING", "PUBLISHING",
            "COMPLETED", "AWAITING_REVIEW", "UNSUPPORTED", "FAILED", "CANCELLED");

    private final MeterRegistry meters;
    private final ObservationRegistry observations;

    /**
     * A missing meter registry leaves meters null and turns off counting, while a missing
     * observation registry is replaced by a new one. The package constructor accepts null for
     * either.
     */
    @Autowired
    public PermitCollectionObservability(ObjectProvider<MeterRegistry> meters,
            ObjectProvider<ObservationRegistry> observations) {
        this.meters = meters.getIfAvailable();
        this.observations = observations.getIfAvailable(ObservationRegistry::create);
    }

    PermitCollectionObservability(MeterRegistry meters, ObservationRegistry observations) {
        this.meters = meters;
        this.observations = observations;
    }

    public void recordWorkStage(String actorKind, String correlationId, long sourceId, long runId,
            String stage, long count) {
        // The correlation id must be 1 to 128 letters, digits or _ . : - characters, both ids must
        // be positive, and count must not be negative.
        if (actorKind == null || !ACTOR_KINDS.contains(actorKind) || correlationId == null
                || correlationId.isBlank() || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")
                || sourceId <= 0 || runId <= 0 || stage == null || !STAGES.contains(stage)
                || count < 0) {
            throw new IllegalArgumentException("Collection telemetry requires bounded identifiers and outcomes");
        }
        // A zero count is still logged and observed but leaves the counter untouched.
        if (meters != null && count > 0) {
            meters.counter("permit.collection.work", "stage", stage).increment(count);
        }
        if (observations != null) {
            // The log call runs inside the observation, so each valid call emits the line exactly
            // once in either branch.
            Observation.createNotStarted("permit.collection.work", observations)
                    .lowCardinalityKeyValue("stage", stage)
                    .lowCardinalityKeyValue("actor.kind", actorKind)
                    .highCardinalityKeyValue("source.id", Long.toString(sourceId))
                    .highCardinalityKeyValue("run.id", Long.toString(runId))
                    .highCardinalityKeyValue("correlation.id", correlationId)
                    .observe(() -> log.info("permit_collection_work actorKind={} correlationId={} sourceId={} runId={} stage={} count={}",
                            actorKind, correlationId, sourceId, runId, stage, count));
        } else {
            log.info("permit_collection_work actorKind={} correlationId={} sourceId={} runId={} stage={} count={}",
                    actorKind, correlationId, sourceId, runId, stage, count);
        }
    }
}
