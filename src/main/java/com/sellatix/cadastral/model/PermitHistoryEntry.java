/*
 * Immutable permit status observation, keeping the source's original status and the page and
 * location where it was recorded.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;

public record PermitHistoryEntry(long id, long permitId, Instant effectiveAt, Instant observedAt,
                                 String status, String originalStatus, String sourceRecordReference,
                                 Integer pageNumber, String recordLocation) {
}
