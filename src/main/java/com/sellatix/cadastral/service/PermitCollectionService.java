package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.legalview.LegalViewFailure;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Mode;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.RunStatus;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Scope;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Trigger;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Owns collection-run claims and processes them, synchronously or on the worker pool.
 * Failed runs are recorded without discarding previously published permit data.
 */
@Service
public class PermitCollectionService {

    private static final Logger logger = LoggerFactory.getLogger(PermitCollectionService.class);
    private static final Set<Trigger> FULL_DISCOVERY_TRIGGERS = Set.of(Trigger.INITIAL, Trigger.IMMEDIATE, Trigger.SCHEDULED);

    private final JdbcPermitCollectionRepository collections;
    private final JdbcPermitCollectionProcessingRepository processing;
    private final PermitCollectionConfigurationService configurations;
    private final PermitCollectionProcessor processor;
    private final PermitCollectionProperties properties;
    private final Clock clock;
    private final ScheduledExecutorService heartbeats;
    private final Executor workers;
    private final PermitCollectionIdempotencyService idempotency;

    @Autowired
    public PermitCollectionService(
            JdbcPermitCollectionRepository collections, JdbcPermitCollectionProcessingRepository processing,
            PermitCollectionConfigurationService configurations, PermitCollectionProcessor processor,
            PermitCollectionProperties properties,
            @Qualifier("permitCollectionHeartbeatExecutor") ScheduledExecutorService heartbeats,
            @Qualifier("permitCollectionExecutor") Executor workers, PermitCollectionIdempotencyService idempotency) {
        this(collections, processing, configurations, processor, properties, Clock.systemUTC(), heartbeats, workers, idempotency);
    }

    PermitCollectionService(
            JdbcPermitCollectionRepository collections, JdbcPermitCollectionProcessingRepository processing,
            PermitCollectionConfigurationService configurations, PermitCollectionProcessor processor,
            PermitCollectionProperties properties, Clock clock, ScheduledExecutorService heartbeats,
            Executor workers, PermitCollectionIdempotencyService idempotency) {
        this.collections = Objects.requireNonNull(collections);
        this.processing = Objects.requireNonNull(processing);
        this.configurations = Objects.requireNonNull(configurations);
        this.processor = Objects.requireNonNull(processor);
        this.properties = Objects.requireNonNull(properties);
        this.clock = Objects.requireNonNull(clock);
        this.heartbeats = Objects.requireNonNull(heartbeats);
        this.workers = Objects.requireNonNull(workers);
        this.idempotency = Objects.requireNonNull(idempotency);
    }

    /** Claims and synchronously processes one collection run, or throws a mapped failure. */
    public JdbcPermitCollectionRepository.Claim collect(
            long sourceId, Trigger trigger, Mode mode, String actor, String correlationId) throws IOException {
        if (sourceId <= 0 || trigger == null || mode == null || !FULL_DISCOVERY_TRIGGERS.contains(trigger)) {
            throw new IllegalArgumentException("A valid source and full-discovery trigger/mode are required");
        }
        requireActor(actor, correlationId);
        JdbcPermitCollectionRepository.Claim claim = claimFullDiscovery(sourceId, trigger, mode, correlationId);
        processClaim(claim, trigger, actor, correlationId);
        return claim;
    }

    /**
     * Synchronously reserves ownership before returning {@code 202 Accepted};
     * processing then continues on the worker pool after commit.
     */
    public PermitCollectionIdempotencyService.Response acceptImmediate(
            long sourceId, Mode mode, String actor, String idempotencyKey) {
        if (sourceId <= 0 || mode == null) throw new IllegalArgumentException("A positive source ID and collection mode are required");
        String correlationId = UUID.randomUUID().toString();
        requireActor(actor, correlationId);
        return idempotency.execute(actor, "collection-run-start", idempotencyKey,
                "{\"sourceId\":" + sourceId + ",\"mode\":\"" + mode.name() + "\"}", null, () -> {
                    JdbcPermitCollectionRepository.Claim claim =
                            claimFullDiscovery(sourceId, Trigger.IMMEDIATE, mode, correlationId);
                    String reportUrl = "/v2/admin/permit/collection-runs/" + claim.runId();
                    String body = "{\"runId\":" + claim.runId() + ",\"sourceId\":" + sourceId
                            + ",\"status\":\"RUNNING\",\"reportUrl\":\"" + reportUrl + "\",\"retryOfRunId\":null}";
                    PermitCollectionIdempotencyService.Response accepted =
                            new PermitCollectionIdempotencyService.Response(202, body, claim.runId());
                    dispatchAfterCommit(claim, Trigger.IMMEDIATE, actor, correlationId);
                    return accepted;
                });
    }

    /** Retries the unfinished work of a parent run. */
    public PermitCollectionIdempotencyService.Response acceptRetry(
            long parentRunId, String actor, String idempotencyKey) {
        if (parentRunId <= 0) throw new IllegalArgumentException("A positive parent run ID is required");
        return acceptRetry(parentRunId, null, 0, actor, idempotencyKey);
    }

    /** Retries the run targeted by a processing exception at the expected revision. */
    public PermitCollectionIdempotencyService.Response acceptExceptionRetry(
            long exceptionId, long revision, String actor, String idempotencyKey) {
        if (exceptionId <= 0 || revision < 0) throw new IllegalArgumentException("A valid exception revision is required");
        return acceptRetry(0, exceptionId, revision, actor, idempotencyKey);
    }

    private PermitCollectionIdempotencyService.Response acceptRetry(
            long parentRunId, Long exceptionId, long revision, String actor, String idempotencyKey) {
        String correlationId = UUID.randomUUID().toString();
        requireActor(actor, correlationId);
        String payload = exceptionId == null ? "{\"runId\":" + parentRunId + ",\"scope\":\"UNFINISHED\"}"
                : "{\"exceptionId\":" + exceptionId + ",\"expectedRevision\":" + revision + "}";
        return idempotency.execute(actor, exceptionId == null ? "collection-run-retry" : "collection-exception-retry",
                idempotencyKey, payload, null, () -> {
            long retryParent = exceptionId == null ? parentRunId
                    : collections.exceptionRetryTarget(exceptionId, revision).runId();
            JdbcPermitCollectionRepository.RunReport parent = collections.findRun(retryParent).orElseThrow(() ->
                    new PermitCollectionException("COLLECTION_RUN_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection run was not found"));
            JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(parent.sourceId())
                    .orElseThrow(() -> new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection configuration was not found"));
            boolean manual = collections.isManualRun(retryParent);
            if (!manual && !properties.isEnabled()) {
                throw new PermitCollectionException("COLLECTION_GLOBALLY_DISABLED", HttpStatus.CONFLICT, "Remote collection is globally disabled");
            }
            if (!(manual ? configurations.manualReadiness(source).ready() : source.enabled() && configurations.readiness(source).ready())) {
                throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.CONFLICT, "Collection is not ready for document processing");
            }
            JdbcPermitCollectionRepository.ClaimResult result = exceptionId == null
                    ? collections.claimRetry(retryParent, UUID.randomUUID(), clock.instant(), Duration.ofSeconds(properties.getLeaseSeconds()), correlationId)
                    : collections.claimExceptionRetry(exceptionId, revision, UUID.randomUUID(), clock.instant(), Duration.ofSeconds(properties.getLeaseSeconds()), correlationId);
            if (result.status() != JdbcPermitCollectionRepository.ClaimStatus.ACQUIRED || result.claim() == null) throw claimFailure(result.status());
            JdbcPermitCollectionRepository.Claim claim = result.claim();
            String body = "{\"runId\":" + claim.runId() + ",\"sourceId\":" + claim.sourceId() + ",\"status\":\"RUNNING\",\"reportUrl\":\"/v2/admin/permit/collection-runs/" + claim.runId() + "\",\"retryOfRunId\":" + retryParent + "}";
            dispatchAfterCommit(claim, Trigger.RETRY, actor, correlationId);
            return new PermitCollectionIdempotencyService.Response(202, body, claim.runId());
        });
    }

    private JdbcPermitCollectionRepository.Claim claimFullDiscovery(
            long sourceId, Trigger trigger, Mode mode, String correlationId) {
        if (!properties.isEnabled()) {
            throw new PermitCollectionException("COLLECTION_GLOBALLY_DISABLED", HttpStatus.CONFLICT, "Remote collection is globally disabled");
        }
        JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(sourceId)
                .orElseThrow(() -> new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection configuration was not found"));
        if (!source.enabled() || !configurations.readiness(source).ready()) {
            throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.CONFLICT, "Collection is not ready for remote work");
        }
        Mode expectedMode = source.lastCompleteSuccessAt() == null ? Mode.INITIAL : Mode.INCREMENTAL;
        if (mode != expectedMode) {
            throw new PermitCollectionException("COLLECTION_MODE_CONFLICT", HttpStatus.CONFLICT,
                "Requested collection mode does not match server-owned source history");
        }
        JdbcPermitCollectionRepository.ClaimResult result = collections.claim(sourceId, UUID.randomUUID(), trigger,
                Scope.FULL_DISCOVERY, mode, clock.instant(), Duration.ofSeconds(properties.getLeaseSeconds()), correlationId);
        if (result.status() != JdbcPermitCollectionRepository.ClaimStatus.ACQUIRED || result.claim() == null) {
            throw claimFailure(result.status());
        }
        return result.claim();
    }

    private void processClaim(
            JdbcPermitCollectionRepository.Claim claim, Trigger trigger, String actor, String correlationId)
            throws IOException {
        ScheduledFuture<?> heartbeatTask;
        try {
            heartbeatTask = heartbeats.scheduleAtFixedRate(() -> heartbeat(claim),
                    properties.getHeartbeatSeconds(), properties.getHeartbeatSeconds(), TimeUnit.SECONDS);
        } catch (RuntimeException schedulingFailure) {
            finishFailedClaim(claim, schedulingFailure);
            throw schedulingFailure;
        }
        try {
            processor.process(claim, new PermitCollectionProcessor.Actor(
                    trigger == Trigger.SCHEDULED || trigger == Trigger.CONTENT_VERIFICATION || trigger == Trigger.RECOVERY
                            ? "BACKGROUND" : "ADMIN", actor, correlationId));
        } catch (IOException | RuntimeException failure) {
            finishFailedClaim(claim, failure);
            throw failure;
        } finally {
            heartbeatTask.cancel(false);
        }
    }

    /** Dispatches an already claimed manual run after the surrounding transaction commits. */
    public void dispatchManualAfterCommit(JdbcPermitCollectionRepository.Claim claim, String actor, String correlationId) {
        if (claim == null || !collections.isManualClaim(claim)) {
            throw new IllegalArgumentException("Manual dispatch requires a manual claim");
        }
        requireActor(actor, correlationId);
        dispatchAfterCommit(claim, claim.scope() == Scope.MANUAL ? Trigger.MANUAL_UPLOAD : Trigger.RETRY, actor, correlationId);
    }

    private void dispatchAfterCommit(JdbcPermitCollectionRepository.Claim claim, Trigger trigger, String actor, String correlationId) {
        Runnable dispatch = () -> {
            try {
                workers.execute(() -> {
                    try {
                        processClaim(claim, trigger, actor, correlationId);
                    } catch (IOException | RuntimeException failure) {
                        String failureCode = failure instanceof LegalViewFailure legalViewFailure
                                ? legalViewFailure.code().name() : failure.getClass().getSimpleName();
                        String causeType = failure.getCause() == null ? "none" : failure.getCause().getClass().getSimpleName();
                        logger.error("Permit collection worker failed for source {} run {} correlation {} ({}, cause={})",
                                claim.sourceId(), claim.runId(), correlationId, failureCode, causeType);
                    }
                });
            } catch (RejectedExecutionException failure) {
                logger.error("Permit collection worker capacity rejected source {} run {}",
                        claim.sourceId(), claim.runId());
                try {
                    heartbeats.execute(() -> finishFailedClaim(claim, failure));
                } catch (RejectedExecutionException cleanupFailure) {
                    failure.addSuppressed(cleanupFailure);
                    logger.error("Failed to schedule cleanup for rejected collection run {}", claim.runId(), cleanupFailure);
                }
            }
        };
        if (TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override public void afterCommit() {
                    dispatch.run();
                }
            });
        } else {
            dispatch.run();
        }
    }

    public void collectNow(JdbcPermitCollectionRepository.CollectionSource source) {
        if (source == null) throw new IllegalArgumentException("Collection source is required");
        collectScheduled(source.sourceId());
    }

    /** Runs scheduled collection by reloading server-owned source settings at execution time. */
    public void collectScheduled(long sourceId) {
        JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(sourceId)
                .orElseThrow(() -> new PermitCollectionException("COLLECTION_NOT_FOUND",
                        HttpStatus.NOT_FOUND, "Collection configuration was not found"));
        Mode mode = source.lastCompleteSuccessAt() == null ? Mode.INITIAL : Mode.INCREMENTAL;
        try { collect(sourceId, Trigger.SCHEDULED, mode, "permit-collection-worker", UUID.randomUUID().toString()); } catch (IOException exception) {
            throw new IllegalStateException("Permit collection processing failed", exception);
        }
    }

    /**
     * Reclaims an expired active run through the repository and dispatches a recovery
     * worker after commit.
     */
    public boolean recoverExpiredClaim(long sourceId) {
        if (sourceId <= 0) throw new IllegalArgumentException("sourceId must be positive");
        JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(sourceId).orElse(null);
        if (source == null || source.activeRunId() == null) return false;
        boolean manual = collections.isManualRun(source.activeRunId());
        if (!(manual ? configurations.manualReadiness(source).ready()
                : properties.isEnabled() && source.enabled() && configurations.readiness(source).ready())) return false;
        String correlationId = UUID.randomUUID().toString();
        JdbcPermitCollectionRepository.ClaimResult result = collections.claimRecovery(sourceId,
                UUID.randomUUID(), clock.instant(), Duration.ofSeconds(properties.getLeaseSeconds()),
                correlationId, properties.isEnabled());
        if (result.status() == JdbcPermitCollectionRepository.ClaimStatus.ALREADY_RUNNING
                || result.status() == JdbcPermitCollectionRepository.ClaimStatus.DISABLED
                || result.status() == JdbcPermitCollectionRepository.ClaimStatus.NOT_READY) return false;
        if (result.status() != JdbcPermitCollectionRepository.ClaimStatus.ACQUIRED || result.claim() == null) {
            throw claimFailure(result.status());
        }
        dispatchAfterCommit(result.claim(), Trigger.RECOVERY, "permit-collection-recovery", correlationId);
        return true;
    }

    /** Synchronously verifies the known content of a source. */
    public JdbcPermitCollectionRepository.Claim collectContentVerification(long sourceId) {
        try {
            return collectContentVerification(sourceId, UUID.randomUUID().toString());
        } catch (IOException exception) {
            throw new IllegalStateException("Permit content verification failed", exception);
        }
    }

    JdbcPermitCollectionRepository.Claim collectContentVerification(long sourceId, String correlationId) throws IOException {
        if (sourceId <= 0) throw new IllegalArgumentException("A positive source ID is required");
        requireActor("permit-collection-worker", correlationId);
        if (!properties.isEnabled()) {
            throw new PermitCollectionException("COLLECTION_GLOBALLY_DISABLED", HttpStatus.CONFLICT, "Remote collection is globally disabled");
        }
        JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(sourceId)
                .orElseThrow(() -> new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection configuration was not found"));
        if (!source.enabled() || !configurations.readiness(source).ready()) {
            throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.CONFLICT, "Collection is not ready for remote work");
        }
        JdbcPermitCollectionRepository.ClaimResult result = collections.claim(sourceId, UUID.randomUUID(),
                Trigger.CONTENT_VERIFICATION, Scope.KNOWN_CONTENT, null, clock.instant(),
                Duration.ofSeconds(properties.getLeaseSeconds()), correlationId);
        if (result.status() != JdbcPermitCollectionRepository.ClaimStatus.ACQUIRED || result.claim() == null) {
            throw claimFailure(result.status());
        }
        processClaim(result.claim(), Trigger.CONTENT_VERIFICATION, "permit-collection-worker", correlationId);
        return result.claim();
    }

    private void finishFailedClaim(JdbcPermitCollectionRepository.Claim claim, Exception failure) {
        Instant now = clock.instant();
        final boolean owned;
        try {
            owned = collections.owns(claim, now);
        } catch (RuntimeException ownershipFailure) {
            failure.addSuppressed(ownershipFailure);
            return;
        }
        if (!owned) return;

        try {
            processing.recordFailure(claim, "COLLECTION_FAILED",
                    "Collection processing failed; previously published data was preserved", now);
        } catch (RuntimeException recordingFailure) {
            failure.addSuppressed(recordingFailure);
        }
        try {
            if (!collections.complete(claim, RunStatus.FAILED, false, false, now)) {
                throw new PermitCollectionException("LEASE_STALE", HttpStatus.CONFLICT,
                        "Collection ownership was lost before failed-run completion");
            }
        } catch (RuntimeException completionFailure) {
            failure.addSuppressed(completionFailure);
        }
    }

    private void heartbeat(JdbcPermitCollectionRepository.Claim claim) {
        try {
            boolean renewed = collections.heartbeat(claim, clock.instant(), Duration.ofSeconds(properties.getLeaseSeconds()));
            if (!renewed) {
                logger.warn("Collection lease heartbeat was rejected for source {} run {}", claim.sourceId(), claim.runId());
            }
        } catch (RuntimeException failure) {
            logger.error("Collection lease heartbeat failed for source {} run {} ({})",
                    claim.sourceId(), claim.runId(), failure.getClass().getSimpleName());
        }
    }

    static RuntimeException claimFailure(JdbcPermitCollectionRepository.ClaimStatus status) {
        return switch (status) {
            case ALREADY_RUNNING -> new PermitCollectionException("COLLECTION_ALREADY_RUNNING",
                    HttpStatus.CONFLICT, "A collection run is already active for this source");
            case DISABLED -> new PermitCollectionException("COLLECTION_DISABLED",
                    HttpStatus.CONFLICT, "Collection or its backing source is disabled");
            case NOT_READY -> new PermitCollectionException("COLLECTION_NOT_READY",
                    HttpStatus.CONFLICT, "Collection is not ready for document processing");
            case NOT_FOUND -> new PermitCollectionException("COLLECTION_NOT_FOUND",
                    HttpStatus.NOT_FOUND, "Collection configuration was not found");
            case ACQUIRED -> new IllegalStateException("An acquired collection claim was not returned");
        };
    }

    private static void requireActor(String actor, String correlationId) {
        if (actor == null || actor.isBlank() || actor.length() > 160
                || actor.chars().anyMatch(Character::isISOControl)
                || correlationId == null || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("A bounded actor and correlation ID are required");
        }
    }
}
