package com.sellatix.cadastral.ingestion.reconciliation;

import com.sellatix.cadastral.service.PermitIdentityResolver;

import java.time.Instant;

/**
 * Shared admission rules for human identity review.
 */
public final class PermitReviewEligibility {

    private PermitReviewEligibility() {}

    /**
     * True when the confidence is demonstrated, the scope matches, extraction is complete
     * and the retention deadline has not passed.
     */
    public static boolean demonstratedRetainedEvidence(
            String confidence, boolean scopeMatches, String extractionStatus,
            Instant retentionDeadline, Instant now) {
        // Literals on the left make null strings simply false. A deadline equal to now is already
        // expired, because isAfter is strict.
        return "DEMONSTRATED".equals(confidence)
                && scopeMatches
                && "COMPLETE".equals(extractionStatus)
                && retentionDeadline != null
                && retentionDeadline.isAfter(now);
    }

    /** True for an unlinked ambiguous reference whose spacing is correctable and that resolves as new. */
    public static boolean correctedReferenceSpacing(
            String reasonCode,
            String confidence,
            String originalReference,
            Long permitId,
            PermitIdentityResolver.Resolution resolution) {
        // Short-circuiting means resolution is only dereferenced after every earlier check passes.
        return "REFERENCE_AMBIGUOUS".equals(reasonCode)
                && "AMBIGUOUS".equals(confidence)
                && permitId == null
                && PermitIdentityResolver.hasCorrectableReferenceSpacing(originalReference)
                && resolution.outcome() == PermitIdentityResolver.Outcome.NEW;
    }
}
