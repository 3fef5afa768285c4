/*
 * Stores parser output per document blob, parser profile and parser version, and records attempts
 * that did not finish completely. findOrCompute ties these together: it reuses a complete stored
 * result if one exists, otherwise runs the supplied computation once. A complete result is saved
 * through storeComplete, while failures and non-complete outcomes go to recordAttempt. Results
 * returned from storage carry the caller's work ID in place of the stored one.
 */
package com.sellatix.cadastral.ingestion.document;

import java.io.IOException;
import java.time.Instant;
import java.util.Optional;

/** Stores extractor output. */
public interface PermitContentExtractionStore {

    Optional<PermitDocumentExtractor.ExtractionResult> findComplete(
            long documentBlobId,
            String parserProfile,
            String parserVersion
    ) throws IOException;

    /**
     * Persists a complete result and returns the stored result.
     */
    PermitDocumentExtractor.ExtractionResult storeComplete(
            long documentBlobId,
            String parserProfile,
            String parserVersion,
            PermitDocumentExtractor.ExtractionResult result,
            Instant retentionDeadline
    ) throws IOException;

    /**
     * Called by findOrCompute after a thrown or null extraction, and after an outcome that is not
     * COMPLETE.
     */
    void recordAttempt(
            long documentBlobId,
            String parserProfile,
            String parserVersion,
            PermitDocumentExtractor.Completeness completeness,
            String reasonCode
    );

    /**
     * Returns a stored complete result, or runs the extraction, then stores a
     * complete result or records the non-complete outcome. Failed extractions
     * are recorded as attempts before the failure is rethrown.
     */
    default PermitDocumentExtractor.ExtractionResult findOrCompute(
            long documentBlobId,
            String parserProfile,
            String parserVersion,
            String workId,
            Instant retentionDeadline,
            ExtractionComputation computation
    ) throws IOException {
        // The work ID is checked before any lookup or extraction.
        if (workId == null || workId.isBlank()) {
            throw new IllegalArgumentException("A worker work ID is required");
        }
        Optional<PermitDocumentExtractor.ExtractionResult> reusable =
                findComplete(documentBlobId, parserProfile, parserVersion);
        if (reusable.isPresent()) {
            PermitDocumentExtractor.ExtractionResult result = reusable.get();
            // Reused results carry the caller's work ID.
            return new PermitDocumentExtractor.ExtractionResult(
                    result.protocolVersion(), workId, result.documentKind(),
                    result.completeness(), result.pageCount(), result.parserProfile(),
                    result.parserVersion(), result.candidates(), result.issues()
            );
        }
        PermitDocumentExtractor.ExtractionResult result;
        try {
            result = computation.extract();
            // A null outcome is thrown inside the try, so it is recorded as a failed attempt like
            // any other exception.
            if (result == null) {
                throw new IllegalStateException("Extraction computation returned no outcome");
            }
        } catch (IOException | RuntimeException exception) {
            try {
                recordAttempt(
                        documentBlobId,
                        parserProfile,
                        parserVersion,
                        PermitDocumentExtractor.Completeness.INCOMPLETE,
                        "EXTRACTION_FAILED"
                );
            } catch (RuntimeException persistenceFailure) {
                // A failure while recording is attached to the extraction error rather than
                // replacing it, so the caller still sees why extraction failed.
                exception.addSuppressed(persistenceFailure);
            }
            throw exception;
        }
        if (result.completeness() == PermitDocumentExtractor.Completeness.COMPLETE) {
            // The stored version of the result is used for the reply; an exception here propagates
            // and no attempt is recorded.
            result = storeComplete(
                    documentBlobId, parserProfile, parserVersion, result, retentionDeadline
            );
            return new PermitDocumentExtractor.ExtractionResult(
                    result.protocolVersion(), workId, result.documentKind(),
                    result.completeness(), result.pageCount(), result.parserProfile(),
                    result.parserVersion(), result.candidates(), result.issues()
            );
        }
        // The reason code is the first issue's code, or the completeness name when there are no
        // issues.
        String reasonCode = result.issues().isEmpty()
                ? result.completeness().name()
                : result.issues().getFirst().code();
        recordAttempt(
                documentBlobId, parserProfile, parserVersion, result.completeness(),
                reasonCode
        );
        // A non-complete result is returned as the computation produced it, without replacing its
        // work ID.
        return result;
    }

    /**
     * The deferred extraction, run only when no complete result is already stored.
     */
    @FunctionalInterface
    interface ExtractionComputation {
        PermitDocumentExtractor.ExtractionResult extract() throws IOException;
    }
}
