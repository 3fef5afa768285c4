/*
 * Performs one HTTP GET for each call against the publisher's public API, and each attempt passes
 * three gates in order: a deferral check, a strict check of the target address, and a host-budget
 * reservation through the permit collection repository shared across sessions. The exchange runs
 * on a LegalViewExecution bounded by the caller's deadline, and the body is read up to a size cap.
 * A 429 or 503 answer with a usable Retry-After is stored in deferredUntil, handed to the deferral
 * consumer and turned into a RATE_LIMIT_DEFERRED failure. After that, calls fail without using the
 * network until that instant.
 */
package com.sellatix.cadastral.ingestion.legalview;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * One paced, deadline-bounded HTTP GET per call to LegalView's public API. Requests are paced per
 * host through the shared host budget, bodies are capped, and a rate-limit answer is recorded as
 * a deferral before it fails the call.
 */
public final class LegalViewHttpTransport implements LegalViewDocumentClient.Transport, AutoCloseable {

    /**
     * Chooses both the Accept header and which size cap applies to the body.
     */
    public enum Representation { JSON, PDF }

    /** A completed exchange. header() ignores case and returns null when the header is absent. */
    public record Response(int statusCode, Map<String, List<String>> headers, byte[] body) {
        /**
         * Returns the first value of the first key that matches; a key with an empty value list is
         * skipped.
         */
        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().getFirst();
                }
            }
            return null;
        }
    }

    /** The only origin the client may address; every path lies under BASE_PATH. */
    private static final String TRUSTED_HOST = "www.saas-legalview.fr";
    /**
     * target() rejects any raw path outside this prefix, for example /api/public/other.
     */
    private static final String BASE_PATH = "/api/public/legalview/";
    /**
     * pace() waits at most this long between reservation attempts, and less when the deadline is
     * nearer.
     */
    private static final Duration PACING_POLL = Duration.ofMillis(100);
    /**
     * One exchange at a time per session, plus room for the cleanup of an aborted one.
     */
    private static final int WORKERS = 2;

    private final JdbcPermitCollectionRepository collections;
    private final Clock clock;
    /**
     * Receives the not-before instant of a rate-limit answer; if it throws, the call fails with
     * DEFERRAL_PERSISTENCE_FAILED.
     */
    private final Consumer<Instant> deferral;
    private final String userAgent;
    /** Scheme and authority that replace the provider's; null sends requests to the provider. */
    private final String providerBase;
    private final Duration minimumInterval;
    private final long maxJsonBytes;
    private final long maxPdfBytes;
    /**
     * Total attempts, including the first.
     */
    private final int maxAttempts;
    private final HttpClient http;
    private final LegalViewExecution execution;
    /** Set by a rate-limit answer; calls before it fail without touching the network. */
    private volatile Instant deferredUntil;

    /**
     * Private: only production() builds an instance, after checking its inputs.
     */
    private LegalViewHttpTransport(JdbcPermitCollectionRepository collections, Clock clock,
            Consumer<Instant> deferral, String userAgent, PermitCollectionProperties properties,
            String providerBase) {
        this.collections = collections;
        this.clock = clock;
        this.deferral = deferral;
        this.userAgent = userAgent;
        this.providerBase = providerBase;
        this.minimumInterval = Duration.ofMillis(properties.getMinHostRequestIntervalMs());
        this.maxJsonBytes = properties.getMaxJsonBytes();
        this.maxPdfBytes = properties.getMaxPdfBytes();
        this.maxAttempts = properties.getMaxHttpAttempts();
        // Redirects are never followed, so a 3xx answer reaches exchange() and becomes
        // INVALID_REDIRECT instead of being sent to another address.
        this.http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofMillis(properties.getConnectTimeoutMs()))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        // Created for each transport and released by close().
        this.execution = new LegalViewExecution(WORKERS, "legalview-http");
    }

    /**
     * An empty providerBaseUrl keeps the provider's address; otherwise requests go to that http(s)
     * origin (for the local stand-in) with the same path and query.
     */
    public static LegalViewHttpTransport production(JdbcPermitCollectionRepository collections,
            Clock clock, Consumer<Instant> deferral, String userAgent,
            PermitCollectionProperties properties, String providerBaseUrl) {
        // The user agent is sent as a header value, so blank values or values with control
        // characters are refused.
        if (collections == null || clock == null || deferral == null || properties == null
                || userAgent == null || userAgent.isBlank()
                || userAgent.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("Pacing, clock, deferral and user agent are required");
        }
        // Caps must stay below Integer.MAX_VALUE because exchange() reads cap + 1 bytes. A cap of
        // Integer.MAX_VALUE would overflow that int.
        if (properties.getMinHostRequestIntervalMs() < 1 || properties.getConnectTimeoutMs() < 1
                || properties.getMaxJsonBytes() < 1 || properties.getMaxJsonBytes() >= Integer.MAX_VALUE
                || properties.getMaxPdfBytes() < 1 || properties.getMaxPdfBytes() >= Integer.MAX_VALUE
                || properties.getMaxHttpAttempts() < 1) {
            throw new IllegalArgumentException("Positive transport limits are required");
        }
        return new LegalViewHttpTransport(collections, clock, deferral, userAgent, properties,
                providerBase(providerBaseUrl));
    }

    @Override
    public Response get(URI uri, Representation representation, Instant deadline) {
        // A missing deadline or representation is reported as DEADLINE_EXCEEDED.
        if (deadline == null || representation == null) {
            throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                    "A request deadline is required");
        }
        // The volatile field is read once, so the check and the failure carry the same instant.
        Instant until = deferredUntil;
        if (until != null && clock.instant().isBefore(until)) {
            throw new LegalViewFailure(LegalViewFailure.Code.RATE_LIMIT_DEFERRED,
                    "Publisher requests are deferred", until);
        }
        // The target is checked before pacing, so a rejected address uses no host budget. Pacing
        // uses the target's host, which is the replacement host when providerBase is set.
        URI target = target(uri);
        long cap = representation == Representation.PDF ? maxPdfBytes : maxJsonBytes;
        Response response = null;
        // Only failures before any answer arrived are retried; each attempt is paced again.
        for (int attempt = 1; response == null; attempt++) {
            pace(target.getHost(), deadline);
            // Holds the stream opened inside the exchange so that the cleanup callback given to
            // run() can close it.
            AtomicReference<InputStream> body = new AtomicReference<>();
            try {
                // The time allowed is what remains of the deadline after pacing.
                response = execution.run(() -> exchange(target, representation, cap, deadline, body),
                        Duration.between(clock.instant(), deadline),
                        () -> closeLater(body.get()));
            } catch (LegalViewFailure failure) {
                if (failure.code() != LegalViewFailure.Code.TRANSPORT_FAILURE || attempt >= maxAttempts) {
                    throw failure;
                }
            }
        }
        // deferredUntil is set before the consumer runs, so even if recording fails this transport
        // refuses calls until that instant.
        Instant notBefore = rateLimit(response);
        if (notBefore != null) {
            deferredUntil = notBefore;
            try {
                deferral.accept(notBefore);
            } catch (RuntimeException exception) {
                throw new LegalViewFailure(LegalViewFailure.Code.DEFERRAL_PERSISTENCE_FAILED,
                        "Publisher rate-limit deferral could not be recorded", exception);
            }
            throw new LegalViewFailure(LegalViewFailure.Code.RATE_LIMIT_DEFERRED,
                    "Publisher asked to retry later", notBefore);
        }
        // Any other status, including 4xx, or a 5xx without a usable Retry-After, is returned to
        // the caller as is.
        return response;
    }

    /** Interrupts any exchange in progress and releases the HTTP client. */
    @Override
    public void close() {
        // The execution is closed first, then the client is shut down.
        execution.close();
        http.shutdownNow();
    }

    private Response exchange(URI target, Representation representation, long cap, Instant deadline,
            AtomicReference<InputStream> bodyHolder) {
        // Recomputed here because time may have passed since get(), and also used as the request
        // timeout.
        Duration remaining = Duration.between(clock.instant(), deadline);
        if (remaining.isZero() || remaining.isNegative()) {
            throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                    "LegalView request deadline expired");
        }
        HttpRequest request = HttpRequest.newBuilder(target).GET().timeout(remaining)
                .header("Accept", representation == Representation.PDF ? "application/pdf" : "application/json")
                .header("User-Agent", userAgent)
                .build();
        HttpResponse<InputStream> response;
        try {
            response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException exception) {
            throw new LegalViewFailure(LegalViewFailure.Code.TRANSPORT_FAILURE,
                    "LegalView request could not be sent", exception);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                    "LegalView request was interrupted", exception);
        }
        // -1 when there is no Content-Length or it is not a number.
        long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        // The body is closed on every return or throw. The holder gives the cleanup path a
        // reference to it from outside.
        try (InputStream body = response.body()) {
            bodyHolder.set(body);
            int status = response.statusCode();
            if (status >= 300 && status < 400) {
                throw new LegalViewFailure(LegalViewFailure.Code.INVALID_REDIRECT,
                        "Publisher redirects are not followed");
            }
            // A rate-limit answer's body is not read; only its status and headers matter.
            if ((status == 429 || status == 503) && response.headers().firstValue("Retry-After").isPresent()) {
                return new Response(status, response.headers().map(), new byte[0]);
            }
            // Rejects an oversized body from its declared length alone, before reading it.
            if (declared > cap) {
                throw tooLarge();
            }
            // Reading one byte past the cap detects an oversized body without reading all of it.
            // With a cap of 1000, 1001 bytes fail and 1000 pass.
            byte[] bytes = body.readNBytes(Math.toIntExact(cap) + 1);
            if (bytes.length > cap) {
                throw tooLarge();
            }
            // Fewer bytes than declared means the body was cut off.
            if (declared >= 0 && bytes.length < declared) {
                throw truncated(null);
            }
            return new Response(status, response.headers().map(), bytes);
        } catch (IOException exception) {
            // With a declared length, a body that breaks off early is a truncated body.
            if (declared >= 0) {
                throw truncated(exception);
            }
            // Without a declared length, a read error is EXCHANGE_FAILURE, which get() does not
            // retry.
            throw new LegalViewFailure(LegalViewFailure.Code.EXCHANGE_FAILURE,
                    "LegalView response could not be read", exception);
        }
    }

    /**
     * Polls the shared host budget until a request is granted. Each wait is the smaller of 100 ms
     * and the time left, but at least 1 ms. With 40 ms left it sleeps 40 ms, and the next pass
     * then fails on the deadline.
     */
    private void pace(String host, Instant deadline) {
        while (true) {
            Instant now = clock.instant();
            if (!now.isBefore(deadline)) {
                throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                        "LegalView request deadline expired while waiting for the host budget");
            }
            boolean granted;
            try {
                // Asks the repository whether this host may be called now under minimumInterval; a
                // repository error becomes PACING_FAILURE.
                granted = collections.reserveHostRequest(host, now, minimumInterval);
            } catch (RuntimeException exception) {
                throw new LegalViewFailure(LegalViewFailure.Code.PACING_FAILURE,
                        "LegalView host budget could not be reserved", exception);
            }
            if (granted) {
                return;
            }
            try {
                Thread.sleep(Math.max(1L, Math.min(PACING_POLL.toMillis(),
                        Duration.between(now, deadline).toMillis())));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new LegalViewFailure(LegalViewFailure.Code.DEADLINE_EXCEEDED,
                        "LegalView request was interrupted while waiting for the host budget", exception);
            }
        }
    }

    /**
     * Returns when a 429 or 503 answer allows the next request: Retry-After in seconds or as an
     * HTTP date, at least one second ahead. Null when the answer is not a rate limit.
     */
    private Instant rateLimit(Response response) {
        // Needs both a 429 or 503 status and a Retry-After header.
        String retryAfter = response.header("Retry-After");
        if ((response.statusCode() != 429 && response.statusCode() != 503) || retryAfter == null) {
            return null;
        }
        Instant now = clock.instant();
        Instant notBefore;
        String value = retryAfter.trim();
        // At most nine digits, so the value parses as a long and the sum stays in range: "120"
        // means 120 seconds from now.
        if (value.matches("[0-9]{1,9}")) {
            notBefore = now.plusSeconds(Long.parseLong(value));
        } else {
            try {
                // Any other value must be an RFC 1123 HTTP date.
                notBefore = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            } catch (DateTimeParseException exception) {
                // With an unparseable value, no deferral is recorded, and get() returns the 429 or
                // 503 response to the caller.
                return null;
            }
        }
        // "0" or a date in the past still defers the next call by one second.
        Instant earliest = now.plusSeconds(1);
        return notBefore.isBefore(earliest) ? earliest : notBefore;
    }

    /**
     * Accepts only https on the fixed host, on port 443 or the default, with no user info, no
     * fragment, and a raw path under BASE_PATH with no dot segments.
     */
    private URI target(URI uri) {
        // normalize() differs from the path only when it holds "." or ".." segments.
        if (uri == null || !"https".equals(uri.getScheme()) || !TRUSTED_HOST.equals(uri.getHost())
                || uri.getRawUserInfo() != null || (uri.getPort() != -1 && uri.getPort() != 443)
                || uri.getRawFragment() != null || uri.getRawPath() == null
                || !uri.getRawPath().startsWith(BASE_PATH)
                || !uri.getRawPath().equals(uri.normalize().getRawPath())) {
            throw new LegalViewFailure(LegalViewFailure.Code.UNSAFE_TARGET,
                    "Only the public LegalView API may be requested");
        }
        if (providerBase == null) {
            return uri;
        }
        return URI.create(providerBase + uri.getRawPath()
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
    }

    private static String providerBase(String providerBaseUrl) {
        if (providerBaseUrl == null || providerBaseUrl.isBlank()) {
            return null;
        }
        URI base;
        try {
            base = URI.create(providerBaseUrl.trim());
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Provider base URL is invalid", exception);
        }
        if ((!"http".equals(base.getScheme()) && !"https".equals(base.getScheme()))
                || base.getHost() == null || base.getRawUserInfo() != null
                || base.getRawQuery() != null || base.getRawFragment() != null
                || !(base.getRawPath() == null || base.getRawPath().isEmpty() || base.getRawPath().equals("/"))) {
            throw new IllegalArgumentException("Provider base URL must be an http(s) origin");
        }
        // Uses the raw authority, so a port in the setting is kept.
        return base.getScheme() + "://" + base.getRawAuthority();
    }

    /**
     * Closing runs as a cleanup task on the execution's workers, which is why WORKERS leaves room
     * beside the exchange.
     */
    private void closeLater(InputStream body) {
        if (body != null) {
            execution.submitCleanup(() -> {
                try {
                    body.close();
                } catch (IOException ignored) {
                    // Best effort: the exchange has already failed on its deadline.
                }
            });
        }
    }

    private static LegalViewFailure tooLarge() {
        return new LegalViewFailure(LegalViewFailure.Code.RESPONSE_TOO_LARGE,
                "LegalView response exceeds its size limit");
    }

    private static LegalViewFailure truncated(IOException cause) {
        return new LegalViewFailure(LegalViewFailure.Code.TRUNCATED_BODY,
                "LegalView response ended before its declared length", cause);
    }
}
