/*
 * Contract for permit sources and their import runs: sources are created, listed and looked up, a
 * run is opened with startRun, records and review items are stored under its run id, and
 * completeRun closes it with the processed, published and rejected counts. Several methods have
 * defaults that do nothing, return empty lists or throw UnsupportedOperationException, so an
 * implementation must override each one its callers rely on.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.ingestion.RawPermitRecord;
import com.sellatix.cadastral.model.ImportException;
import com.sellatix.cadastral.model.ImportRun;
import com.sellatix.cadastral.model.PermitSource;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/** Defines the platform data access operation Permit Ingestion Repository. */
public interface PermitIngestionRepository {
    /**
     * Default does nothing, so a success leaves no trace unless overridden.
     */
    default void recordSourceSuccess(long sourceId) {
    }

    /**
     * Default stores nothing and returns true for every call.
     */
    default boolean recordSourceFailure(long sourceId, String error, Duration alertAfter) {
        return true;
    }

    PermitSource createSource(PermitSource source);

    default List<PermitSource> findSources() {
        return List.of();
    }

    default PermitSource updateSource(PermitSource source) {
        throw new UnsupportedOperationException();
    }

    default void setSourceEnabled(long sourceId, boolean enabled) {
        throw new UnsupportedOperationException();
    }

    Optional<PermitSource> findSource(long sourceId);

    List<PermitSource> findEnabledApiSources();

    /** Returns API sources due for sync; by default all enabled API sources. */
    default List<PermitSource> findDueApiSources() {
        return findEnabledApiSources();
    }

    /**
     * Default ignores the cadence and schedules nothing.
     */
    default void scheduleNextSync(long sourceId, Duration cadence) {
    }

    ImportRun startRun(long sourceId, String type, String requester);

    ImportRun completeRun(
            long runId,
            String status,
            String publication,
            int processed,
            int published,
            int rejected,
            String summary);

    int insertRecord(
            long sourceId,
            long runId,
            PermitSource source,
            RawPermitRecord record,
            Long parcelId,
            boolean published);

    /**
     * Default drops additionalParcelIds and delegates to the six-argument overload, so only
     * parcelId is kept unless an implementation overrides this.
     */
    default int insertRecord(long sourceId, long runId, PermitSource source, RawPermitRecord record,
                             Long parcelId, List<Long> additionalParcelIds, boolean published) {
        return insertRecord(sourceId, runId, source, record, parcelId, published);
    }

    ImportRun findRun(long runId);

    /**
     * Default always throws, so publishing a run needs an overriding implementation.
     */
    default ImportRun publishRun(long runId, String publishedBy) {
        throw new UnsupportedOperationException("Manual publication is no longer used for file imports");
    }

    void recordReviewItem(long runId, String candidateKey, String action, String candidatePayload, String rejectionReason);

    List<ImportException> findReviewItems(long runId);
}
