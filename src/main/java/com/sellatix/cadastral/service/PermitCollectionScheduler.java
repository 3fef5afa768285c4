/*
 * Polls on a configurable delay for sources that are due for discovery or content verification,
 * and runs each due source's collection on the injected executor. A shared set of active source
 * IDs acts as a reservation table. A source is reserved on the polling thread and released when
 * its task finishes, when queuing fails, or when the poll decides nothing is due. A separate fixed
 * 60-second schedule triggers health evaluation.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Dispatches due permit collection sources to a background executor,
 * keeping at most the configured number of sources active at once.
 */
@Service
public class PermitCollectionScheduler {
    private static final Logger logger = LoggerFactory.getLogger(PermitCollectionScheduler.class);

    private final JdbcPermitCollectionProcessingRepository processing;
    private final JdbcPermitCollectionRepository collections;
    private final PermitCollectionService collectionService;
    private final PermitCollectionHealthService healthService;
    private final PermitCollectionProperties properties;
    private final Executor executor;
    private final Clock clock;
    /**
     * Concurrent set shared between the polling thread and executor threads; an ID stays in it
     * from reservation until its task ends.
     */
    private final Set<Long> activeSources = ConcurrentHashMap.newKeySet();

    @Autowired
    public PermitCollectionScheduler(
            JdbcPermitCollectionProcessingRepository processing,
            JdbcPermitCollectionRepository collections,
            PermitCollectionService collectionService,
            PermitCollectionHealthService healthService,
            PermitCollectionProperties properties,
            @Qualifier("permitCollectionExecutor") Executor executor
    ) {
        this(processing, collections, collectionService, healthService, properties, executor, Clock.systemUTC());
    }

    PermitCollectionScheduler(
            JdbcPermitCollectionProcessingRepository processing,
            JdbcPermitCollectionRepository collections,
            PermitCollectionService collectionService,
            PermitCollectionHealthService healthService,
            PermitCollectionProperties properties,
            Executor executor,
            Clock clock
    ) {
        this.processing = Objects.requireNonNull(processing);
        this.collections = Objects.requireNonNull(collections);
        this.collectionService = Objects.requireNonNull(collectionService);
        this.healthService = Objects.requireNonNull(healthService);
        this.properties = Objects.requireNonNull(properties);
        this.executor = Objects.requireNonNull(executor);
        this.clock = Objects.requireNonNull(clock);
    }

    @Scheduled(fixedDelay = 60_000)
    public void pollHealth() {
        healthService.evaluate();
    }

    @Scheduled(fixedDelayString = "${permit.collection.poll-interval-ms:60000}")
    public void pollDueWork() {
        // When collection is disabled, nothing is queried or reserved on this poll.
        if (!properties.isEnabled()) {
            return;
        }
        Instant now = clock.instant();
        List<Long> sourceIds = processing.dueSources(
                now,
                Duration.ofMillis(properties.getContentRecheckLeadMs()),
                properties.getMaxConcurrentSources()
        );
        // Content verification may run early: with a 300000 ms lead, a verification due up to five
        // minutes after now already counts as due.
        Instant contentVerificationCutoff = now.plusMillis(properties.getContentRecheckLeadMs());
        for (long sourceId : sourceIds) {
            if (!reserve(sourceId)) {
                continue;
            }
            // Stays false when the source is missing, disabled or not actually due, so the finally
            // block frees the reservation; once dispatch is called, dispatch owns the release.
            boolean taskQueued = false;
            try {
                JdbcPermitCollectionRepository.CollectionSource source =
                        collections.findSource(sourceId).orElse(null);
                if (source == null || !source.enabled()) {
                    // The source may have been removed or disabled since the due query ran.
                    if (source == null) {
                        logger.warn("Due poll referenced missing permit collection source {}", sourceId);
                    }
                    continue;
                }
                // A due time at or before now counts as due, and a null due time never does.
                boolean discoveryDue = source.nextDueAt() != null && !source.nextDueAt().isAfter(now);
                boolean contentVerificationDue = source.nextContentVerificationDueAt() != null
                        && !source.nextContentVerificationDueAt().isAfter(contentVerificationCutoff);
                // Discovery takes precedence over content verification.
                if (discoveryDue) {
                    dispatch(sourceId, false);
                    taskQueued = true;
                } else if (contentVerificationDue) {
                    dispatch(sourceId, true);
                    taskQueued = true;
                }
            } finally {
                if (!taskQueued) {
                    activeSources.remove(sourceId);
                }
            }
        }
    }

    /**
     * Synchronized so that the size check and the add happen together; otherwise two callers could
     * both pass the check and exceed the limit. With a limit of 2 and {1, 2} active, source 3 is
     * refused, and an ID already present is refused because add returns false.
     */
    private synchronized boolean reserve(long sourceId) {
        return activeSources.size() < properties.getMaxConcurrentSources() && activeSources.add(sourceId);
    }

    private void dispatch(long sourceId, boolean contentVerification) {
        try {
            executor.execute(() -> {
                try {
                    if (contentVerification) {
                        collectionService.collectContentVerification(sourceId);
                    } else {
                        collectionService.collectScheduled(sourceId);
                    }
                } catch (RuntimeException failure) {
                    // Only the exception type is logged.
                    logger.error(
                            "Scheduled permit collection failed for source {} ({})",
                            sourceId,
                            failure.getClass().getSimpleName()
                    );
                } finally {
                    // Releasing in finally frees the slot even when collection throws.
                    activeSources.remove(sourceId);
                }
            });
        } catch (RuntimeException rejected) {
            // If the executor refuses the task, the reservation is released here, because the
            // caller has already marked the task as queued.
            activeSources.remove(sourceId);
            logger.warn(
                    "Scheduled permit collection was not queued for source {} ({})",
                    sourceId,
                    rejected.getClass().getSimpleName()
            );
        }
    }
}
