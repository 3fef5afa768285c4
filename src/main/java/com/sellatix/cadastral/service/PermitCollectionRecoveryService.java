/*
 * Runs a recurring recovery pass for sources whose permit collection claims have expired. Each
 * pass asks the collection repository for expired-claim source IDs as of the clock's current
 * instant, passing the configured concurrency limit and enabled flag. It then hands each ID to the
 * collection service's recoverExpiredClaim and counts the sources it reports as recovered.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.time.Clock;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class PermitCollectionRecoveryService {
    private static final Logger logger = LoggerFactory.getLogger(PermitCollectionRecoveryService.class);

    private final JdbcPermitCollectionRepository collections;
    private final PermitCollectionService service;
    private final PermitCollectionProperties properties;
    private final Clock clock;

    @Autowired
    public PermitCollectionRecoveryService(JdbcPermitCollectionRepository collections, PermitCollectionService service, PermitCollectionProperties properties) {
        this(collections, service, properties, Clock.systemUTC());
    }

    /**
     * Lets a fixed Clock be supplied; the public constructor uses the UTC system clock.
     */
    PermitCollectionRecoveryService(JdbcPermitCollectionRepository collections, PermitCollectionService service, PermitCollectionProperties properties, Clock clock) {
        this.collections = collections;
        this.service = service;
        this.properties = properties;
        this.clock = clock;
    }

    /**
     * Runs with a fixed delay taken from permit.collection.poll-interval-ms (60000 ms when unset)
     * and discards the recovered count.
     */
    @Scheduled(fixedDelayString = "${permit.collection.poll-interval-ms:60000}")
    public void recoverExpiredClaimsOnSchedule() {
        recoverExpiredClaims();
    }

    /**
     * Returns how many sources the service reported as recovered; for three IDs where one returns
     * true, one false and one throws, the result is 1.
     */
    public int recoverExpiredClaims() {
        List<Long> sourceIds = collections.expiredClaimSourceIds(
                clock.instant(), properties.getMaxConcurrentSources(), properties.isEnabled());
        int recovered = 0;
        for (long sourceId : sourceIds) {
            try {
                if (service.recoverExpiredClaim(sourceId)) {
                    recovered++;
                }
            } catch (RuntimeException failure) {
                // Only the exception type is logged; the remaining sources are still processed.
                logger.error("Failed to recover expired permit collection for source {} ({})",
                        sourceId, failure.getClass().getSimpleName());
            }
        }
        return recovered;
    }
}
