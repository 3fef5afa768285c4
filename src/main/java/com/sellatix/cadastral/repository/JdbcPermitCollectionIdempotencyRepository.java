/*
 * Makes a permit-collection operation idempotent per principal, operation and key, with one
 * database transaction around the whole exchange. The transaction takes an advisory lock on the
 * key and replays a stored response if one exists. Otherwise it runs the supplied operation,
 * checks the result, stores it and returns it. The lock is held while the supplier runs, so a
 * concurrent request with the same key waits, then finds the stored response.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.service.PermitCollectionIdempotencyService;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class JdbcPermitCollectionIdempotencyRepository {

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;

    public JdbcPermitCollectionIdempotencyRepository(JdbcTemplate jdbc, PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        // A runtime exception from the callback rolls back the whole unit. A failed or rejected
        // operation therefore stores nothing, and the key stays free for a retry.
        this.transactions = new TransactionTemplate(transactionManager);
    }

    public PermitCollectionIdempotencyService.Response execute(
            String principal,
            String operation,
            String key,
            String requestHash,
            Instant expiresAt,
            Supplier<PermitCollectionIdempotencyService.Response> operationResult) {
        return transactions.execute(status -> {
            // Transaction-scoped advisory lock serialises concurrent requests sharing the same key.
            String lockKey = principal + "\n" + operation + "\n" + key;
            // pg_advisory_xact_lock returns void, so the extractor only steps past its single row.
            // The lock is released at commit or rollback. hashtextextended with seed 0 turns the
            // joined key into the bigint the lock needs; different keys that hash alike only wait
            // on each other.
            jdbc.query(
                    "SELECT pg_advisory_xact_lock(hashtextextended(?, 0))",
                    resultSet -> {
                        resultSet.next();
                        return null;
                    },
                    lockKey);
            List<StoredResponse> previous = jdbc.query("""
                    SELECT request_hash, response_status, response_body::text AS response_body, linked_run_id
                      FROM permit_collection_idempotency
                     WHERE principal=? AND operation=? AND idempotency_key=?
                    """,
                    (rs, row) -> new StoredResponse(
                            rs.getString("request_hash"),
                            rs.getInt("response_status"),
                            rs.getString("response_body"),
                            rs.getObject("linked_run_id", Long.class)),
                    principal,
                    operation,
                    key);
            if (!previous.isEmpty()) {
                StoredResponse cached = previous.getFirst();
                // The same key with a different request hash is rejected with 409. A matching hash
                // replays the stored status, body and run id without calling the supplier.
                if (!cached.requestHash().equals(requestHash)) {
                    throw new PermitCollectionException(
                            "IDEMPOTENCY_CONFLICT",
                            HttpStatus.CONFLICT,
                            "The idempotency key was already used with a different request");
                }
                return new PermitCollectionIdempotencyService.Response(
                        cached.status(),
                        cached.body(),
                        cached.linkedRunId());
            }
            PermitCollectionIdempotencyService.Response response = operationResult.get();
            // Only a non-null 2xx response with a non-blank body is cached. Anything else throws,
            // which rolls back, so nothing is stored for the key.
            if (response == null || response.status() < 200 || response.status() >= 300
                    || response.body() == null || response.body().isBlank()) {
                throw new IllegalStateException("Idempotent operation must return a concrete successful response");
            }
            // A null expiresAt is stored as SQL NULL.
            jdbc.update("""
                    INSERT INTO permit_collection_idempotency
                      (idempotency_key, principal, operation, request_hash, response_status,
                       response_body, linked_run_id, created_at, expires_at)
                    VALUES (?, ?, ?, ?, ?, CAST(? AS JSONB), ?, CURRENT_TIMESTAMP, ?)
                    """,
                    key,
                    principal,
                    operation,
                    requestHash,
                    response.status(),
                    response.body(),
                    response.linkedRunId(),
                    expiresAt == null ? null : Timestamp.from(expiresAt));
            // The body is read back as jsonb text, which PostgreSQL normalises (whitespace, key
            // order). The first response therefore carries the same body that later replays
            // return.
            String persistedBody = jdbc.queryForObject("""
                    SELECT response_body::text FROM permit_collection_idempotency
                     WHERE principal=? AND operation=? AND idempotency_key=?
                    """,
                    String.class,
                    principal,
                    operation,
                    key);
            return new PermitCollectionIdempotencyService.Response(
                    response.status(),
                    persistedBody,
                    response.linkedRunId());
        });
    }

    /**
     * Row shape of a stored entry; linkedRunId is null when its column is null.
     */
    private record StoredResponse(String requestHash, int status, String body, Long linkedRunId) {}
}
