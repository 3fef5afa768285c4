/*
 * Contract for tracking parcel import jobs: start returns a long id, which complete and findById
 * later take as jobId.
 */
package com.sellatix.cadastral.repository;

import java.util.Optional;

public interface ParcelImportJobRepository {
    long start(String sourceSystem, String scope);

    void complete(long jobId, String status, int attempted, int inserted, int updated, int errors, String errorMessage);

    Optional<ImportJob> findById(long jobId);

    /**
     * Status and row counters of one job as findById returns it.
     */
    record ImportJob(long id, String sourceSystem, String scope, String status,
                     int attempted, int inserted, int updated, int errors) {
    }
}
