/*
 * Declares a parcel sync run: start it, freshen parcels, then complete or fail it.
 */
package com.sellatix.cadastral.repository;

public interface CadastralSyncRepository {
    long startRun();

    int freshenParcels();

    void completeRun(long runId, int recordsUpdated);

    void failRun(long runId, String errorMessage);
}
