package com.sellatix.cadastral.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Default notifier that writes structured alerts to the application log. Deployments can add
 * a bean implementing {@link SyncAlertNotifier} to route the same failure payload elsewhere
 * without changing the synchronization scheduler.
 */
@Component
public class LoggingSyncAlertNotifier implements SyncAlertNotifier {

    private static final Logger logger = LoggerFactory.getLogger(LoggingSyncAlertNotifier.class);

    @Override
    public void notifyFailure(CadastralSyncService.SyncResult result) {
        // runId and recordsUpdated are omitted: after exhausted attempts they are always null and
        // 0.
        logger.error("CADASTRAL_SYNC_ALERT status=FAILED startedAt={} completedAt={} error={}",
                result.startedAt(), result.completedAt(), result.errorMessage());
    }
}
