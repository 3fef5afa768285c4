/*
 * Receives the result of a cadastral synchronization when it fails.
 */
package com.sellatix.cadastral.service;

public interface SyncAlertNotifier {
    void notifyFailure(CadastralSyncService.SyncResult result);
}
