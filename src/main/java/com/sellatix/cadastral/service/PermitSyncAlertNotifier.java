/*
 * Receives a permit source and a message when that source's synchronization fails.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.model.PermitSource;

public interface PermitSyncAlertNotifier {
    void notifyFailure(PermitSource source, String message);
}
