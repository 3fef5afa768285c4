package com.sellatix.cadastral.service;

import com.sellatix.cadastral.repository.CadastralSyncRepository;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Scheduled cadastral data synchronization service.
 *
 * Refreshes parcel data through the repository on a configurable fixed delay,
 * records each run, retries failed attempts and raises an alert once all
 * attempts are exhausted.
 *
 * Configure via:
 *   cadastral.sync.enabled=true
 *   cadastral.sync.max-attempts=3
 *   cadastral.sync.interval-ms=86400000
 *   cadastral.sync.initial-delay-ms=60000
 */
@Service
@ConditionalOnProperty(name = "cadastral.sync.enabled", havingValue = "true", matchIfMissing = true)
public class CadastralSyncService {

    private static final Logger logger = LoggerFactory.getLogger(CadastralSyncService.class);

    private final CadastralSyncRepository repository;
    private final SyncAlertNotifier alertNotifier;
    private final int maxAttempts;

    /**
     * Holds the latest success or exhausted failure. Null until the first sync finishes.
     */
    private final AtomicReference<SyncResult> lastResult = new AtomicReference<>();

    @Autowired
    public CadastralSyncService(CadastralSyncRepository repository,
                                @Value("${cadastral.sync.max-attempts:3}") int maxAttempts,
                                SyncAlertNotifier alertNotifier) {
        this.repository = repository;
        // Values below 1 become 1. This guarantees one attempt, so lastFailure is set before it is
        // thrown.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.alertNotifier = alertNotifier;
    }

    public CadastralSyncService(CadastralSyncRepository repository) {
        // No-op notifier, so exhausted retries only log.
        this(repository, 3, result -> {});
    }

    public CadastralSyncService(CadastralSyncRepository repository, int maxAttempts) {
        this(repository, maxAttempts, result -> {});
    }

    /**
     * Scheduled sync entry point. Runs with a configurable fixed delay (default: one day).
     */
    @Scheduled(fixedDelayString = "${cadastral.sync.interval-ms:86400000}", initialDelayString = "${cadastral.sync.initial-delay-ms:60000}")
    public void scheduledSync() {
        syncNow();
    }

    /**
     * Trigger a synchronization immediately and return the result.
     * Retries up to the configured maximum number of attempts.
     */
    public SyncResult syncNow() {
        Instant startedAt = Instant.now();
        RuntimeException lastFailure = null;
        // Each attempt opens its own run. Two failures followed by a success leave three run
        // records. There is no delay between attempts.
        for (int attempt = 1; attempt <= maxAttempts; attempt++) {
            long runId = repository.startRun();
            try {
                int recordsUpdated = repository.freshenParcels();
                repository.completeRun(runId, recordsUpdated);
                SyncResult result = new SyncResult(runId, startedAt, Instant.now(), recordsUpdated, null);
                lastResult.set(result);
                return result;
            } catch (RuntimeException ex) {
                lastFailure = ex;
                // If failRun itself throws, it escapes the loop, and no further attempts or alert
                // happen.
                repository.failRun(runId, ex.getMessage());
                logger.warn("Cadastral synchronization attempt {} of {} failed: {}", attempt, maxAttempts, ex.getMessage());
            }
        }
        logger.error("Cadastral synchronization exhausted {} attempts", maxAttempts, lastFailure);
        // runId is null because several runs may have been opened. recordsUpdated is 0.
        SyncResult result = new SyncResult(null, startedAt, Instant.now(), 0, lastFailure.getMessage());
        lastResult.set(result);
        // lastResult is stored before alerting. An exception from the notifier would replace
        // lastFailure for the caller.
        alertNotifier.notifyFailure(result);
        throw lastFailure;
    }

    /**
     * Returns the result of the most recent synchronization attempt.
     */
    public SyncResult lastResult() {
        return lastResult.get();
    }

    /** Outcome of a synchronization run. */
    public record SyncResult(
            Long runId,
            Instant startedAt,
            Instant completedAt,
            int recordsUpdated,
            String errorMessage
    ) {}
}
