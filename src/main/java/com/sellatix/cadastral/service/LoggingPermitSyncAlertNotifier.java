/*
 * Reports a failed permit source synchronization as a single ERROR line in key=value form.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.model.PermitSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Default structured-log alert notifier for failed permit source synchronization runs.
 */
@Component
public class LoggingPermitSyncAlertNotifier implements PermitSyncAlertNotifier {

    private static final Logger logger = LoggerFactory.getLogger(LoggingPermitSyncAlertNotifier.class);

    @Override
    public void notifyFailure(PermitSource source, String errorMessage) {
        // The fixed PERMIT_SYNC_ALERT prefix makes these lines searchable, and the source's ID and
        // organization name identify which source failed.
        logger.error("PERMIT_SYNC_ALERT status=FAILED sourceId={} organizationName={} error={}",
                source.id(), source.organizationName(), errorMessage);
    }
}
