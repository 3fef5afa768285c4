/*
 * Immutable permit timeline event with provenance and optional field-level change maps. Every
 * constructor ends in the compact canonical one, which copies each list and each non-null map, so
 * the record holds unmodifiable snapshots. provenance and changedFields must be non-null. The
 * change-aware constructor derives changedFields from the keys of projectionChanges.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

public record PermitTimelineEvent(long id, LocalDate effectiveDate, Instant observedAt,
                                  String status, String eventKind, String dateKind, String sourceRecordReference,
                                  Integer pageNumber, String recordLocation,
                                  List<Provenance> provenance,
                                  List<String> changedFields,
                                  Map<String, Object> oldValues,
                                  Map<String, Object> newValues,
                                  Map<String, Object> projectionChanges) {

    /**
     * Plain status event: changedFields is empty and all three change maps are null.
     */
    public PermitTimelineEvent(long id, LocalDate effectiveDate, Instant observedAt,
                               String status, String eventKind, String dateKind,
                               String sourceRecordReference, Integer pageNumber, String recordLocation,
                               List<Provenance> provenance) {
        this(id, effectiveDate, observedAt, status, eventKind, dateKind, sourceRecordReference,
                pageNumber, recordLocation, provenance, List.of(), null, null, null);
    }

    /** Derives the changed fields from the sorted projection-change keys. */
    public PermitTimelineEvent(long id, LocalDate effectiveDate, Instant observedAt,
                               String status, String eventKind, String dateKind,
                               String sourceRecordReference, Integer pageNumber, String recordLocation,
                               List<Provenance> provenance,
                               Map<String, Object> oldValues,
                               Map<String, Object> newValues,
                               Map<String, Object> projectionChanges) {
        // changedFields becomes the projectionChanges keys in natural order. For example, keys
        // status and decisionDate give [decisionDate, status]. A null map yields an empty list
        // rather than null.
        this(id, effectiveDate, observedAt, status, eventKind, dateKind, sourceRecordReference,
                pageNumber, recordLocation, provenance,
                projectionChanges == null ? List.of() : projectionChanges.keySet().stream().sorted().toList(),
                oldValues, newValues, projectionChanges);
    }

    public PermitTimelineEvent {
        // List.copyOf and Map.copyOf throw NullPointerException on null elements, keys or values,
        // so a change map holding a null old or new value is rejected here.
        provenance = List.copyOf(provenance);
        changedFields = List.copyOf(changedFields);
        oldValues = oldValues == null ? null : Map.copyOf(oldValues);
        newValues = newValues == null ? null : Map.copyOf(newValues);
        projectionChanges = projectionChanges == null ? null : Map.copyOf(projectionChanges);
    }

    public record Provenance(long sourceId, String sourceName, String origin,
                             List<Integer> pages, String recordLocation) {
        public Provenance {
            // Copied the same way, so a null pages list or a null page number throws.
            pages = List.copyOf(pages);
        }
    }
}
