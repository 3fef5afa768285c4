/*
 * Runs permit imports for every API source the repository reports as due, on a fixed-size thread
 * pool, either on a fixed-delay schedule or on demand. Each source task waits for its per-source
 * rate-limit slot, imports and records success or failure. It raises an alert when the repository
 * reports that the failure threshold is reached, and in every case schedules its next sync. Slot
 * reservations are shared across tasks in a concurrent map of atomic timestamps keyed by source
 * id. The pool lives as long as the bean and is shut down when the bean is destroyed.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitSourceConfiguration;
import com.sellatix.cadastral.model.ImportRun;
import com.sellatix.cadastral.model.PermitSource;
import com.sellatix.cadastral.repository.PermitIngestionRepository;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnProperty(name = "permit.sync.enabled", havingValue = "true", matchIfMissing = true)
public class PermitSyncScheduler {
    /**
     * Passed to the repository on each failure; the alert fires only when recordSourceFailure
     * returns true.
     */
    private static final Duration SOURCE_FAILURE_ALERT_AFTER = Duration.ofHours(24);
    private static final Logger logger = LoggerFactory.getLogger(PermitSyncScheduler.class);
    private final PermitIngestionRepository repository;
    private final PermitImportService importService;
    private final PermitSyncAlertNotifier alertNotifier;
    private final ExecutorService executor;
    private final long minRequestIntervalMs;
    /**
     * For each source id, the latest reserved request time in epoch milliseconds; entries are
     * never removed.
     */
    private final ConcurrentHashMap<Long, AtomicLong> lastRequestAt = new ConcurrentHashMap<>();

    public PermitSyncScheduler(PermitIngestionRepository repository,
            PermitImportService importService, PermitSourceConfiguration configuration,
            PermitSyncAlertNotifier alertNotifier) {
        this.repository = repository;
        this.importService = importService;
        this.alertNotifier = alertNotifier;
        this.minRequestIntervalMs = configuration.getMinRequestIntervalMs();
        // A configured value of zero or less still yields one worker.
        this.executor = Executors.newFixedThreadPool(
                Math.max(1, configuration.getMaxConcurrentSources()));
    }

    /**
     * The defaults are 21600000 ms, six hours between the end of one run and the start of the
     * next, with the first run 120000 ms (two minutes) after startup.
     */
    @Scheduled(fixedDelayString = "${permit.sync.interval-ms:21600000}",
               initialDelayString = "${permit.sync.initial-delay-ms:120000}")
    public void scheduledSync() { syncNow("scheduler"); }

    /**
     * On-demand calls without a requester are labeled the same as scheduled runs.
     */
    public List<SyncOutcome> syncNow() { return syncNow("scheduler"); }

    /**
     * Synchronizes every due API source on the bounded executor, spacing
     * requests per source by the minimum request interval. A failed source
     * never blocks the others.
     */
    public List<SyncOutcome> syncNow(String requestedBy) {
        List<PermitSource> sources = repository.findDueApiSources();
        List<Future<SyncOutcome>> futures = new ArrayList<>();
        for (PermitSource source : sources) {
            // Every task is submitted before any is awaited, so sources run in parallel up to the
            // pool size.
            futures.add(executor.submit(() -> syncSource(source, requestedBy)));
        }
        List<SyncOutcome> outcomes = new ArrayList<>();
        for (Future<SyncOutcome> future : futures) {
            try {
                // Results come back in submission order. A task that throws is logged and dropped,
                // so the list can be shorter than the source list.
                outcomes.add(future.get());
            } catch (Exception exception) {
                logger.error("Permit source synchronization task failed unexpectedly", exception);
            }
        }
        return outcomes;
    }

    private SyncOutcome syncSource(PermitSource source, String requestedBy) {
        try {
            throttle(source.id());
            ImportRun result = importService.importApi(source.id(), requestedBy);
            repository.recordSourceSuccess(source.id());
            logger.info("PERMIT_SYNC_OK sourceId={} organizationName={} processed={} "
                    + "published={} rejected={}",
                    source.id(), source.organizationName(), result.processedCount(),
                    result.publishedCount(), result.rejectedCount());
            return new SyncOutcome(source.id(), true, result.processedCount(), null);
        } catch (Exception exception) {
            logger.warn("Permit source synchronization failed for sourceId={}: {}",
                    source.id(), exception.getMessage(), exception);
            if (repository.recordSourceFailure(source.id(), exception.getMessage(),
                    SOURCE_FAILURE_ALERT_AFTER)) {
                alertNotifier.notifyFailure(source, exception.getMessage());
            }
            return new SyncOutcome(source.id(), false, 0, exception.getMessage());
        } finally {
            // reschedule regardless of the outcome
            repository.scheduleNextSync(source.id(), cadence(source));
        }
    }

    private void throttle(long sourceId) {
        // Reserves a start time with compare-and-set: each caller takes the later of now and the
        // previous reservation plus the interval, so concurrent callers for one source get
        // successive slots. Example: with an interval of 1000 ms, a previous reservation at 5000
        // and now at 4200, the slot is 6000 and the sleep is 1800 ms.
        AtomicLong previous = lastRequestAt.computeIfAbsent(sourceId, ignored -> new AtomicLong(0));
        long prior;
        long now;
        long allowed;
        do {
            prior = previous.get();
            now = System.currentTimeMillis();
            allowed = Math.max(now, prior + minRequestIntervalMs);
        } while (!previous.compareAndSet(prior, allowed));
        long wait = allowed - now;
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before failing, so the worker thread still sees the
                // interruption.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Source rate-limit wait interrupted", exception);
            }
        }
    }

    private Duration cadence(PermitSource source) {
        // The schedule is read as an ISO-8601 duration such as "PT2H"; a missing, blank or
        // unparsable value falls back to six hours.
        if (source.schedule() == null || source.schedule().isBlank()) return Duration.ofHours(6);
        try {
            return Duration.parse(source.schedule());
        } catch (DateTimeParseException exception) {
            logger.warn("Invalid cadence for sourceId={}, using six hours", source.id());
            return Duration.ofHours(6);
        }
    }

    @PreDestroy
    public void shutdown() {
        // Lets running imports finish for up to five seconds, then interrupts them.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) executor.shutdownNow();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
    }

    public record SyncOutcome(
            long sourceId, boolean succeeded, int processedCount, String errorMessage) {}
}
