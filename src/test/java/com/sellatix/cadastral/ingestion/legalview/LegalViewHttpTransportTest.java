package com.sellatix.cadastral.ingestion.legalview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LegalViewHttpTransportTest {
    private static final String API = "https://www.saas-legalview.fr/api/public/legalview/";
    private static final byte[] PDF = "%PDF-1.7 body".getBytes();

    private final List<String> pacedHosts = new CopyOnWriteArrayList<>();
    private final List<Instant> deferrals = new CopyOnWriteArrayList<>();
    private final AtomicInteger limitedCalls = new AtomicInteger();
    private HttpServer server;
    private LegalViewHttpTransport transport;

    @BeforeEach
    void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/public/legalview/json", exchange -> answer(exchange, 200,
                exchange.getRequestHeaders().getFirst("Accept"), "{\"ok\":true}".getBytes()));
        server.createContext("/api/public/legalview/file", exchange -> answer(exchange, 200,
                exchange.getRequestHeaders().getFirst("Accept"), PDF));
        server.createContext("/api/public/legalview/large", exchange -> answer(exchange, 200,
                "application/json", new byte[65]));
        server.createContext("/api/public/legalview/limited", exchange -> {
            limitedCalls.incrementAndGet();
            exchange.getResponseHeaders().set("Retry-After", "120");
            answer(exchange, 429, "application/json", new byte[0]);
        });
        server.start();
        PermitCollectionProperties properties = new PermitCollectionProperties();
        properties.setMaxJsonBytes(64);
        JdbcPermitCollectionRepository pacing = new JdbcPermitCollectionRepository(null, null) {
            @Override
            public boolean reserveHostRequest(String host, Instant now, Duration minimumInterval) {
                pacedHosts.add(host);
                return true;
            }
        };
        transport = LegalViewHttpTransport.production(pacing, Clock.systemUTC(), deferrals::add,
                "cadastral-test (ops@sellatix.test)", properties,
                "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        transport.close();
        server.stop(0);
    }

    @Test
    void returnsPacedJsonAndPdfAnswers() {
        var json = transport.get(URI.create(API + "json"), LegalViewHttpTransport.Representation.JSON, deadline());
        var pdf = transport.get(URI.create(API + "file"), LegalViewHttpTransport.Representation.PDF, deadline());

        assertEquals(200, json.statusCode());
        assertEquals("application/json", json.header("content-type"));
        assertEquals("{\"ok\":true}", new String(json.body()));
        assertEquals("application/pdf", pdf.header("Content-Type"));
        assertArrayEquals(PDF, pdf.body());
        assertEquals(List.of("127.0.0.1", "127.0.0.1"), pacedHosts);
    }

    @Test
    void refusesBodiesOverTheCap() {
        var failure = assertThrows(LegalViewFailure.class, () -> transport.get(
                URI.create(API + "large"), LegalViewHttpTransport.Representation.JSON, deadline()));

        assertEquals(LegalViewFailure.Code.RESPONSE_TOO_LARGE, failure.code());
    }

    @Test
    void rateLimitRecordsDeferralAndHoldsLaterCalls() {
        Instant before = Instant.now();
        var first = assertThrows(LegalViewFailure.class, () -> transport.get(
                URI.create(API + "limited"), LegalViewHttpTransport.Representation.JSON, deadline()));
        var second = assertThrows(LegalViewFailure.class, () -> transport.get(
                URI.create(API + "json"), LegalViewHttpTransport.Representation.JSON, deadline()));

        assertEquals(LegalViewFailure.Code.RATE_LIMIT_DEFERRED, first.code());
        assertEquals(List.of(first.notBefore()), deferrals);
        assertTrue(!first.notBefore().isBefore(before.plusSeconds(120)));
        assertEquals(LegalViewFailure.Code.RATE_LIMIT_DEFERRED, second.code());
        assertEquals(1, limitedCalls.get());
        assertEquals(1, pacedHosts.size());
    }

    private static Instant deadline() {
        return Instant.now().plusSeconds(10);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String type,
            byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
