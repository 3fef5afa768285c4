/*
 * Unchecked collection error carrying a machine code, an HTTP status and an unmodifiable attribute
 * map. The constructor validates its input and throws IllegalArgumentException instead of building
 * an invalid instance.
 */
package com.sellatix.cadastral.exception;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.http.HttpStatus;

public final class PermitCollectionException extends RuntimeException {
    private final String code;
    private final HttpStatus status;
    private final Map<String, Object> safeAttributes;

    public PermitCollectionException(String code, HttpStatus status, String safeMessage) {
        this(code, status, safeMessage, Map.of());
    }

    public PermitCollectionException(String code,
                                     HttpStatus status,
                                     String safeMessage,
                                     Map<String, Object> safeAttributes) {
        super(safeMessage);
        // The code must be an uppercase letter followed by 1 to 79 uppercase letters, digits or
        // underscores, so 2 to 80 characters in all; "STORAGE_UNAVAILABLE" passes, "x" fails.
        if (code == null || !code.matches("[A-Z][A-Z0-9_]{1,79}")) {
            throw new IllegalArgumentException("Invalid collection error code");
        }
        this.code = code;
        this.status = Objects.requireNonNull(status);
        // Map.copyOf takes a snapshot and rejects null keys and values with NullPointerException.
        this.safeAttributes = Map.copyOf(safeAttributes);
        // Only these six statuses are accepted; a status such as INTERNAL_SERVER_ERROR is rejected
        // after the fields are already set.
        if (!Set.of(HttpStatus.BAD_REQUEST, HttpStatus.NOT_FOUND, HttpStatus.CONFLICT,
                HttpStatus.GONE, HttpStatus.PAYLOAD_TOO_LARGE, HttpStatus.SERVICE_UNAVAILABLE)
                .contains(status)) {
            throw new IllegalArgumentException("Unsupported collection error status");
        }
    }

    public String code() {
        return code;
    }

    public HttpStatus status() {
        return status;
    }

    public Map<String, Object> safeAttributes() {
        return safeAttributes;
    }
}
