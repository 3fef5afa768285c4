/*
 * Groups the enums and immutable records that carry typed permit-collection state. Each record
 * checks its components in a compact constructor, so an inconsistent value can never be built, and
 * every failed rule throws IllegalArgumentException. Two private helpers, requirePositive and
 * blank, hold the ID and text checks the constructors share.
 */
package com.sellatix.cadastral.model.collection;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Immutable transport types for typed permit-collection state. */
public final class PermitCollectionTypes {
    private PermitCollectionTypes() {
    }

    public enum Origin { REMOTE, MANUAL }
    public enum Trigger { SCHEDULED, IMMEDIATE, INITIAL, RETRY, MANUAL_UPLOAD, RECOVERY, CONTENT_VERIFICATION }
    public enum Scope { FULL_DISCOVERY, UNFINISHED, KNOWN_CONTENT, MANUAL }
    public enum Mode { INITIAL, INCREMENTAL }
    public enum RunStatus { QUEUED, RUNNING, SUCCEEDED, PARTIAL, FAILED, CANCELLED }
    public enum ListingState { NOT_STARTED, COMPLETE, INCOMPLETE, NOT_APPLICABLE }
    public enum DocumentKind { DEPOSIT_NOTICE, DECISION, CORRECTION, LEGACY_BASELINE, UNKNOWN }
    public enum EvidenceEventKind { DEPOSIT, DECISION, CORRECTION, LEGACY_BASELINE }
    public enum EvidenceConfidence { DEMONSTRATED, AMBIGUOUS, UNSUPPORTED }
    public enum WorkStage { PENDING, FETCHING, PARSING, PUBLISHING, COMPLETED, AWAITING_REVIEW, UNSUPPORTED, FAILED, CANCELLED }
    public enum Availability { AVAILABLE, PURGED, STORAGE_ERROR }

    /**
     * A collection run for one source; mode and heartbeatAt may be null, and leaseGeneration may
     * be zero.
     */
    public record Run(long runId, long sourceId, Trigger trigger, Scope scope, Mode mode,
                      boolean qualifiesCompleteSuccess, RunStatus status, ListingState listingState,
                      long leaseGeneration, Instant heartbeatAt) {
        public Run {
            requirePositive(runId, "runId");
            requirePositive(sourceId, "sourceId");
            if (trigger == null || scope == null || status == null || listingState == null || leaseGeneration < 0) {
                throw new IllegalArgumentException("Run requires valid typed state and nonnegative lease generation");
            }
            // Both sides must agree: FULL_DISCOVERY requires a mode and every other scope requires
            // null. For example scope UNFINISHED with mode INCREMENTAL gives false != true, so the
            // run is rejected.
            if ((scope == Scope.FULL_DISCOVERY) != (mode != null)) {
                throw new IllegalArgumentException("Only full discovery has an initial/incremental mode");
            }
            // qualifiesCompleteSuccess may be true only with FULL_DISCOVERY; with any other scope
            // it must be false.
            if (qualifiesCompleteSuccess && scope != Scope.FULL_DISCOVERY) {
                throw new IllegalArgumentException("Only full discovery may qualify as complete source success");
            }
        }
    }

    /**
     * Identifies a document by provider ID (REMOTE) or by upload key (MANUAL); the dates, update
     * time and title are not checked and may be null.
     */
    public record Publication(long sourceId, Origin origin, String providerDocumentId,
                              String manualUploadKey, LocalDate publishedAt,
                              LocalDate expiresAt, Instant providerUpdatedAt, String title) {
        public Publication {
            requirePositive(sourceId, "sourceId");
            if (origin == null) throw new IllegalArgumentException("Publication origin is required");
            // For REMOTE only the provider ID is checked, so a manual upload key may appear
            // alongside it.
            if (origin == Origin.REMOTE && blank(providerDocumentId)) {
                throw new IllegalArgumentException("Remote publications require a provider document ID");
            }
            // MANUAL refuses any provider ID, even an empty string, because the test is against
            // null rather than blank; the upload key must contain non-whitespace text.
            if (origin == Origin.MANUAL && (providerDocumentId != null || blank(manualUploadKey))) {
                throw new IllegalArgumentException("Manual publications require an upload key, not a provider ID");
            }
        }
    }

    public record PublicationVersion(long versionId, long publicationId, long blobId, String contentChecksum,
                                     Origin origin, Availability availability) {
        public PublicationVersion {
            requirePositive(versionId, "versionId");
            requirePositive(publicationId, "publicationId");
            requirePositive(blobId, "blobId");
            // String.matches needs the whole checksum to match, so it must be exactly 64 lowercase
            // hex digits; uppercase digits or surrounding whitespace are rejected.
            if (contentChecksum == null || !contentChecksum.matches("[0-9a-f]{64}") ||
                    origin == null || availability == null) {
                throw new IllegalArgumentException("Version checksum, origin, and availability are required");
            }
        }
    }

    /**
     * normalizedFullReference, the two category strings and proofText are not validated and may be
     * null.
     */
    public record EvidenceCandidate(String recordKey, String originalReference,
                                    String normalizedFullReference, String family,
                                    String procedureCategory, String procedureCategoryOriginal,
                                    EvidenceEventKind eventKind, EvidenceConfidence confidence,
                                    Map<String, Object> assertedFields, Set<String> presentFields,
                                    LocalDate effectiveDate, String dateKind, List<Integer> pages,
                                    String proofText, Long correctionTargetId) {
        /** Creates a candidate without a correction target. */
        public EvidenceCandidate(String recordKey, String originalReference,
                                 String normalizedFullReference, String family,
                                 String procedureCategory, String procedureCategoryOriginal,
                                 EvidenceEventKind eventKind, EvidenceConfidence confidence,
                                 Map<String, Object> assertedFields, Set<String> presentFields,
                                 LocalDate effectiveDate, String dateKind,
                                 List<Integer> pages, String proofText) {
            // Passes null as correctionTargetId, which the checks allow for every event kind.
            this(recordKey, originalReference, normalizedFullReference, family,
                    procedureCategory, procedureCategoryOriginal, eventKind, confidence,
                    assertedFields, presentFields, effectiveDate, dateKind, pages, proofText,
                    null);
        }

        public EvidenceCandidate {
            if (blank(recordKey) || blank(originalReference)) {
                throw new IllegalArgumentException("Evidence key/reference required");
            }
            if (eventKind == null || confidence == null) {
                throw new IllegalArgumentException("Evidence requires a supported event kind and confidence");
            }
            if (assertedFields == null || presentFields == null || pages == null) {
                throw new IllegalArgumentException("Evidence presence and provenance collections are required");
            }
            // family is optional, but when present it must equal one of the five codes exactly,
            // with case and whitespace counting.
            if (family != null && !Set.of("PC", "DP", "PA", "PD", "AT").contains(family)) {
                throw new IllegalArgumentException("Evidence family is unsupported");
            }
            // presentFields must hold exactly the asserted map's keys; for example asserted
            // {area=12} with present {area, owner} is rejected because owner has no asserted
            // value.
            if (!assertedFields.keySet().equals(presentFields)) {
                throw new IllegalArgumentException("Presence markers must exactly identify asserted fields");
            }
            // Pages may repeat and come in any order; only null, zero and negative numbers are
            // refused.
            if (pages.stream().anyMatch(page -> page == null || page <= 0)) {
                throw new IllegalArgumentException("Evidence page numbers must be positive");
            }
            // && binds tighter than ||, so this reads as (no date but a kind) or (a date but a
            // blank kind); a null date with kind "" still fails, since the first clause tests for
            // non-null, not non-blank.
            if ((effectiveDate == null) && dateKind != null || effectiveDate != null && blank(dateKind)) {
                throw new IllegalArgumentException("Official effective dates require an explicit date kind");
            }
            // A target is optional even on CORRECTION events, but when given it must be positive
            // and the event must be CORRECTION.
            if (correctionTargetId != null && (correctionTargetId <= 0 ||
                    eventKind != EvidenceEventKind.CORRECTION)) {
                throw new IllegalArgumentException("Correction lineage requires a positive target on a correction event");
            }
            // Map.copyOf throws NullPointerException on a null key or value, so an asserted field
            // cannot map to null; the copies also stop later changes to the caller's collections
            // from reaching the record.
            assertedFields = Map.copyOf(assertedFields);
            presentFields = Set.copyOf(presentFields);
            pages = List.copyOf(pages);
        }
    }

    /**
     * Zero is rejected along with negative values.
     */
    private static void requirePositive(long value, String field) {
        if (value <= 0) throw new IllegalArgumentException(field + " must be a positive generated ID");
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
