/*
 * Immutable snapshot of one import run: statuses, processed, published and rejected counts, start
 * and completion times.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;

public record ImportRun(long id, long sourceId, String runType, String status, String publicationStatus,
                        int processedCount, int publishedCount, int rejectedCount, Instant startedAt,
                        Instant completedAt, String errorSummary) {
}
