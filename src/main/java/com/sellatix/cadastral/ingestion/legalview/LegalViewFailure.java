/*
 * Unchecked failure that carries a Code and, optionally, either a cause or an earliest-retry
 * instant. Each public constructor sets at most one of the two, so a failure never has both a
 * cause and a notBefore.
 */
package com.sellatix.cadastral.ingestion.legalview;

import java.time.Instant;

/**
 * Error from LegalView document discovery or retrieval.
 */
public final class LegalViewFailure extends RuntimeException {
    /**
     * The bounded executor in this package raises RESOURCE_LIMIT when no permit or queue slot is
     * free, and DEADLINE_EXCEEDED when work is timed out, interrupted or started with an expired
     * deadline.
     */
    public enum Code {
        SOURCE_SCHEMA_CHANGED,
        LISTING_LIMIT,
        LISTING_INCOMPLETE,
        INVALID_DOCUMENT_ID,
        HTTP_FAILURE,
        RESPONSE_TOO_LARGE,
        TRUNCATED_BODY,
        UNSAFE_TARGET,
        INVALID_REDIRECT,
        DEADLINE_EXCEEDED,
        LOCAL_IO_FAILURE,
        PACING_FAILURE,
        NON_PDF,
        RATE_LIMIT_DEFERRED,
        DEFERRAL_PERSISTENCE_FAILED,
        EXCHANGE_FAILURE,
        RESOURCE_LIMIT,
        TRANSPORT_FAILURE
    }

    private final Code code;
    private final Instant notBefore;

    public LegalViewFailure(Code code, String message) {
        this(code, message, null, null);
    }

    public LegalViewFailure(Code code, String message, Throwable cause) {
        this(code, message, null, cause);
    }

    /**
     * Only this constructor sets notBefore. Because the third parameter is overloaded on Instant
     * and Throwable, a literal null there is ambiguous and needs a cast.
     */
    public LegalViewFailure(Code code, String message, Instant notBefore) {
        this(code, message, notBefore, null);
    }

    /**
     * A null cause passed to RuntimeException makes getCause() return null.
     */
    private LegalViewFailure(Code code, String message, Instant notBefore, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.notBefore = notBefore;
    }

    public Code code() {
        return code;
    }

    /** Earliest allowed continuation, or null when none was given. */
    public Instant notBefore() {
        return notBefore;
    }
}
