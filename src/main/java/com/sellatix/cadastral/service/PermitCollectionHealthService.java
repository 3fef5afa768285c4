/*
 * Asks the collection repository to mark sources with an unresolved failure older than 24 hours,
 * and logs a warning for each source id it returns.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.time.Clock;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermitCollectionHealthService {
    private static final Logger logger = LoggerFactory.getLogger(PermitCollectionHealthService.class);
    /**
     * Passed to the repository as the age limit and printed in hours, so the log reads 24.
     */
    private static final Duration ALERT_AFTER = Duration.ofHours(24);
    private final JdbcPermitCollectionRepository collections;
    private final Clock clock;

    @Autowired public PermitCollectionHealthService(JdbcPermitCollectionRepository collections) {
        this(collections, Clock.systemUTC());
    }
    PermitCollectionHealthService(JdbcPermitCollectionRepository collections, Clock clock) {
        this.collections = collections; this.clock = clock;
    }

    /** Logs a warning for each source newly marked as having a failure older than the alert threshold. */
    public List<Long> evaluate() {
        // The same id list is both logged and returned to the caller unchanged; an empty list logs
        // nothing.
        var newlyAlerted = collections.markHealthAlertsDue(clock.instant(), ALERT_AFTER);
        newlyAlerted.forEach(sourceId -> logger.warn(
                "Permit collection source {} has an unresolved failure older than {} hours",
                sourceId, ALERT_AFTER.toHours()));
        return newlyAlerted;
    }
}
