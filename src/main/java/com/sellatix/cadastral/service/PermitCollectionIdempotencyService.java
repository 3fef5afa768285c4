/*
 * Validates an idempotent request and delegates to the repository with the principal, operation,
 * key, a SHA-256 fingerprint of the canonical payload, a retention expiry and the supplier that
 * produces the response. The expiry is at least 30 days after the clock's instant, and is
 * stretched to a later linked nonterminal expiry when one is given.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.repository.JdbcPermitCollectionIdempotencyRepository;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PermitCollectionIdempotencyService {
    private static final Duration MINIMUM_RETENTION = Duration.ofDays(30);

    private final JdbcPermitCollectionIdempotencyRepository repository;
    private final Clock clock;

    @Autowired
    public PermitCollectionIdempotencyService(JdbcPermitCollectionIdempotencyRepository repository) {
        this(repository, Clock.systemUTC());
    }

    PermitCollectionIdempotencyService(JdbcPermitCollectionIdempotencyRepository repository,
            Clock clock) {
        this.repository = Objects.requireNonNull(repository);
        this.clock = Objects.requireNonNull(clock);
    }

    /**
     * The key must be 1 to 128 characters in the range 0x20 to 0x7e, so a space is allowed. For
     * expiry, now plus 30 days against a linked expiry 45 days ahead gives 45 days; a linked
     * expiry 10 days ahead is ignored.
     */
    public Response execute(String principal, String operation, String key, String canonicalPayload,
            Instant linkedNonterminalExpiry, Supplier<Response> operationResult) {
        validateToken(principal, "principal");
        validateToken(operation, "operation");
        if (key == null || key.length() < 1 || key.length() > 128 || !key.chars().allMatch(c -> c >= 0x20 && c <= 0x7e)) {
            throw new IllegalArgumentException("Idempotency-Key must contain 1–128 visible ASCII characters");
        }
        if (canonicalPayload == null || canonicalPayload.isBlank() || operationResult == null) {
            throw new IllegalArgumentException("Canonical request payload and operation are required");
        }
        Instant retentionExpiry = clock.instant().plus(MINIMUM_RETENTION);
        if (linkedNonterminalExpiry != null && linkedNonterminalExpiry.isAfter(retentionExpiry)) {
            retentionExpiry = linkedNonterminalExpiry;
        }
        return repository.execute(principal, operation, key, fingerprint(canonicalPayload), retentionExpiry,
                operationResult);
    }

    /**
     * Returns 64 lowercase hex characters from the SHA-256 of the UTF-8 bytes. Unlike execute,
     * this method hashes a blank payload instead of rejecting it.
     */
    public String fingerprint(String canonicalPayload) {
        if (canonicalPayload == null) {
            throw new IllegalArgumentException("Canonical request payload is required");
        }
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(canonicalPayload.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is not available", exception);
        }
    }

    /**
     * Applies to principal and operation: each must be non-blank, at most 255 characters and free
     * of control characters. The error message names the field.
     */
    private static void validateToken(String value, String field) {
        if (value == null || value.isBlank() || value.length() > 255 || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException(field + " is invalid");
        }
    }

    public record Response(int status, String body, Long linkedRunId) {}
}
