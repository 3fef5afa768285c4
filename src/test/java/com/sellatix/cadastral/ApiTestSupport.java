/*
 * Boots the application once on a random port and gives subclasses HTTP helpers that talk to it as
 * a real client would. Static fields start three stub servers as child Java processes before
 * Spring reads any property. The property source then points the application's outbound URLs at
 * those ports. Before every test, fresh admin and viewer tokens are fetched. The send and
 * multipart helpers attach a token and return the raw response, and awaitParcelImport polls an
 * asynchronous import job until it leaves RUNNING.
 */
package com.sellatix.cadastral;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Runs the whole program on a random port against the real database, with the outside hosts
 * served by the stand-ins under stubs/, started once per test run on free ports. The provider
 * stand-in serves a copy of its catalogue, and documents are stored in a fresh directory.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ActiveProfiles({"stubs", "test"})
public abstract class ApiTestSupport {
    // One client is shared by every request from every subclass, so its connections can be reused.
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    // Static fields initialise in textual order, and PROVIDER_PORT reads CATALOGUE, so this line
    // must stay above it or class initialisation would fail with a NullPointerException.
    protected static final Path CATALOGUE = copyCatalogue();
    protected static final int GEO_PORT = startStub("FrenchGeoStub", "stubs/geo-data");
    protected static final int PROVIDER_PORT = startStub("LegalViewStub", CATALOGUE.toString());
    protected static final int PERMIT_API_PORT = startStub("PermitApiStub", "stubs/permit-api");

    // This runs before the context is created, which is why the ports must already be known from
    // the static fields. One geo stub answers the geo, WFS and cadastre settings; only the WFS one
    // gets a /wfs suffix.
    @DynamicPropertySource
    static void stubProperties(DynamicPropertyRegistry registry) throws IOException {
        String geo = "http://127.0.0.1:" + GEO_PORT;
        registry.add("cadastral.french.geo-api-url", () -> geo);
        registry.add("cadastral.french.administrative-wfs-url", () -> geo + "/wfs");
        registry.add("cadastral.french.cadastre-api-url", () -> geo);
        registry.add("permit.collection.provider-base-url", () -> "http://127.0.0.1:" + PROVIDER_PORT);
        // The temp directory is new each time this runs, but its blobs child is only resolved here
        // and is not created.
        Path storage = Files.createTempDirectory("permit-storage-test").resolve("blobs");
        registry.add("permit.collection.storage-directory", storage::toString);
    }

    @LocalServerPort
    protected int port;

    @Autowired
    protected ObjectMapper json;

    @Autowired
    protected JdbcTemplate jdbc;

    protected String adminToken;
    protected String viewerToken;

    // Both tokens are fetched again before every test, so the admin/admin and demo/demo accounts
    // must exist in the test database.
    @BeforeEach
    void signIn() throws Exception {
        adminToken = login("admin", "admin");
        viewerToken = login("demo", "demo");
    }

    // The request goes out without a token, and the access token is taken from the accessToken
    // field of the JSON reply.
    protected String login(String username, String password) throws Exception {
        HttpResponse<String> response = send("POST", "/v1/auth/login", null,
                json.writeValueAsString(Map.of("username", username, "password", password)));
        return json.readTree(response.body()).path("accessToken").asString();
    }

    protected HttpResponse<String> get(String path, String token) throws Exception {
        return send("GET", path, token, null);
    }

    /** headers: extra header names and values, in pairs. */
    protected HttpResponse<String> send(String method, String path, String token, String jsonBody, String... headers)
            throws Exception {
        // A null body becomes an empty body, so a GET and a bodiless POST travel through the same
        // path.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(jsonBody));
        // The builder rejects an odd number of header arguments, so pairs are required, and the
        // guard skips the call when no extras are given.
        if (headers.length > 0) {
            request.headers(headers);
        }
        // Content-Type is set only when there is a JSON body, which keeps GET requests free of it.
        if (jsonBody != null) {
            request.header("Content-Type", "application/json");
        }
        // A null token sends no Authorization header at all, which is how login reaches the server
        // anonymously.
        if (token != null) {
            request.header("Authorization", "Bearer " + token);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected HttpResponse<String> multipart(String path, String token, String fileName, String contentType,
                                             byte[] content, String... headers) throws Exception {
        // The boundary is fixed, so the uploaded content must never contain this exact text.
        String boundary = "----cadastral-test-boundary";
        // The part header and tail are encoded with the platform default charset, because getBytes
        // is called without one.
        byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
                + "\"\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes();
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes();
        // The body is the head, the content and the tail laid end to end; for a 100-byte head and
        // 5 bytes of content, the tail is copied at offset 105.
        byte[] body = new byte[head.length + content.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(content, 0, body, head.length, content.length);
        System.arraycopy(tail, 0, body, head.length + content.length, tail.length);
        // Unlike send, this always adds a bearer header, so callers must pass a token.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + token)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    protected JsonNode body(HttpResponse<String> response) {
        return json.readTree(response.body());
    }

    /** Polls a started parcel import job for up to ten seconds while it is RUNNING; returns it as last read. */
    protected JsonNode awaitParcelImport(JsonNode job) throws Exception {
        // The loop gives up after 100 sleeps of 100 ms, which is about ten seconds. A job that is
        // not RUNNING when passed in is returned at once, without any fetch.
        for (int attempt = 0; attempt < 100 && "RUNNING".equals(job.path("status").asString()); attempt++) {
            Thread.sleep(100);
            // Each poll reads the admin job endpoint with the admin token, whatever token started
            // the job.
            job = body(get("/v1/admin/parcels/import/" + job.path("id").asLong(), adminToken));
        }
        return job;
    }

    // Only the top-level entries are copied; Files.copy of a directory creates an empty directory
    // and does not copy its contents.
    private static Path copyCatalogue() {
        try {
            Path copy = Files.createTempDirectory("legalview-catalogue");
            try (var files = Files.list(Path.of("stubs/legalview-catalogue"))) {
                for (Path file : files.toList()) {
                    Files.copy(file, copy.resolve(file.getFileName()));
                }
            }
            return copy;
        } catch (IOException exception) {
            // A static initialiser cannot throw checked exceptions, so any failure here surfaces
            // as a class initialisation error for every subclass.
            throw new UncheckedIOException(exception);
        }
    }

    private static int startStub(String name, String dataDirectory) {
        try {
            int port;
            // Binding to port 0 lets the OS pick a free port, and the socket is closed right away
            // so the child process can bind it.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The child is started with the same JDK's launcher in single-file source mode. Its
            // paths are relative, so the tests must run from the project root.
            Path java = Path.of(System.getProperty("java.home"), "bin", "java");
            Process process = new ProcessBuilder(java.toString(), "stubs/" + name + ".java", String.valueOf(port),
                    dataDirectory).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // The hook kills the child when the test JVM exits; nothing stops it earlier.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            // Startup is polled for up to 200 × 100 ms, about twenty seconds, since compiling the
            // source file takes time.
            for (int attempt = 0; attempt < 200 && !listening(port); attempt++) {
                Thread.sleep(100);
            }
            if (!listening(port)) {
                throw new IllegalStateException("Stand-in " + name + " did not start on port " + port);
            }
            return port;
        } catch (IOException | InterruptedException exception) {
            throw new IllegalStateException("Cannot start stand-in " + name, exception);
        }
    }

    // A successful TCP connect is treated as proof that the stub is accepting requests; the socket
    // is closed at once.
    private static boolean listening(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
}
