/*
 * Shared helpers for the collection API tests. They create a PDF permit source and a collection on
 * it, and they take the collection through acknowledgement and activation. They also send requests
 * with idempotency keys, upload and download documents, poll runs until they leave QUEUED and
 * RUNNING, and edit the shared catalogue directory. Each readyCollection call creates a new
 * source, so collections are not shared between tests. The parcel import flag and the catalogue
 * directory are shared by every subclass.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

import tools.jackson.databind.JsonNode;

/** Configures collections of the La Clusaz publisher, each on a fresh backing PDF source. */
abstract class PermitCollectionTestSupport extends ApiTestSupport {
    static final String COLLECTIONS = "/v2/admin/permit/collections";
    static final String RUNS = "/v2/admin/permit/collection-runs/";
    private static final String FIRST_DOCUMENT = "6650a1c2e4b0f1a2b3c40001";
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Being static, the flag is shared by every test instance and subclass within one JVM.
     */
    private static boolean parcelsImported;

    /** The 74080 parcels, which permit linking needs, imported once per test run. */
    void importParcels() throws Exception {
        if (parcelsImported) {
            return;
        }
        // The flag is set only after the import has finished, so an import that throws is
        // attempted again by the next test.
        awaitParcelImport(body(send("POST", "/v1/admin/parcels/import", adminToken, "{\"communeCode\":\"74080\"}")));
        parcelsImported = true;
    }

    /**
     * Requires 201 and returns the new source id, which createCollection uses as the collection's
     * sourceId.
     */
    long createPdfSource() throws Exception {
        HttpResponse<String> created = send("POST", "/v1/admin/permit/sources", adminToken, "{\"organizationName\":\"La Clusaz\","
                + "\"sourceType\":\"PDF\",\"endpointOrLocation\":\"https://www.saas-legalview.fr/la-clusaz\","
                + "\"publicationPolicy\":\"TRUSTED_AUTOMATIC\",\"enabled\":true,\"communeCode\":\"74080\"}");
        assertThat(created.statusCode()).isEqualTo(201);
        return body(created).path("id").asLong();
    }

    /**
     * extraFields is spliced in verbatim before the closing brace, so it must be empty or start
     * with a comma.
     */
    HttpResponse<String> createCollection(long sourceId, String extraFields) throws Exception {
        return send("POST", COLLECTIONS, adminToken, "{\"sourceId\":" + sourceId + ",\"provider\":\"LEGALVIEW\","
                + "\"organizationSlug\":\"la-clusaz\",\"themeId\":\"633590eacf48311e28be12e8\",\"communeCode\":\"74080\""
                + extraFields + "}");
    }

    /** A collection that passes remote readiness: retention profile, acknowledgement, activation. */
    JsonNode readyCollection(String publicationPolicy) throws Exception {
        long sourceId = createPdfSource();
        JsonNode collection = body(createCollection(sourceId,
                ",\"retentionProfile\":\"local\",\"publicationPolicy\":\"" + publicationPolicy + "\""));
        // Each step returns the collection with a new revision, and the next step sends that
        // revision as expectedRevision, so the steps must run in this order.
        collection = body(send("POST", COLLECTIONS + "/" + sourceId + "/acknowledgement", adminToken,
                "{\"expectedRevision\":" + collection.path("revision").asLong()
                        + ",\"accepted\":true,\"policyReference\":\"https://www.la-clusaz.fr/mentions-legales\"}"));
        HttpResponse<String> activated = send("PUT", COLLECTIONS + "/" + sourceId + "/activation", adminToken,
                "{\"expectedRevision\":" + collection.path("revision").asLong() + ",\"enabled\":true}");
        assertThat(activated.statusCode()).as(activated.body()).isEqualTo(200);
        return body(activated);
    }

    /**
     * Every POST through this helper carries an Idempotency-Key. Callers pass a fresh UUID unless
     * they are testing replay.
     */
    HttpResponse<String> post(String path, String idempotencyKey, String jsonBody) throws Exception {
        return send("POST", path, adminToken, jsonBody, "Idempotency-Key", idempotencyKey);
    }

    /**
     * Uses its own client with a byte-array body handler, because the file endpoint returns binary
     * content. It sends the same bearer token as the other helpers.
     */
    HttpResponse<byte[]> download(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Authorization", "Bearer " + adminToken).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /**
     * Every upload is labelled application/pdf whatever its name, so type checks rest on the
     * server reading the content. Each upload gets a fresh Idempotency-Key.
     */
    HttpResponse<String> upload(long sourceId, String fileName, byte[] content) throws Exception {
        return multipart(COLLECTIONS + "/" + sourceId + "/manual-documents", adminToken, fileName, "application/pdf",
                content, "Idempotency-Key", UUID.randomUUID().toString());
    }

    JsonNode startRun(long sourceId, String mode) throws Exception {
        HttpResponse<String> started = post(COLLECTIONS + "/" + sourceId + "/runs", UUID.randomUUID().toString(),
                "{\"mode\":\"" + mode + "\"}");
        assertThat(started.statusCode()).as(started.body()).isEqualTo(202);
        return awaitRun(body(started).path("runId").asLong());
    }

    /** The run's report once it has left QUEUED and RUNNING. */
    JsonNode awaitRun(long runId) throws Exception {
        JsonNode report = body(get(RUNS + runId, adminToken));
        // Polls up to 600 times at 100 ms, about one minute. If the run is still active after
        // that, the assertion fails and prints the last report.
        for (int attempt = 0; attempt < 600 && isActive(report); attempt++) {
            Thread.sleep(100);
            report = body(get(RUNS + runId, adminToken));
        }
        assertThat(isActive(report)).as(report.toString()).isFalse();
        return report;
    }

    private static boolean isActive(JsonNode report) {
        return "RUNNING".equals(report.path("status").asString()) || "QUEUED".equals(report.path("status").asString());
    }

    /**
     * Adds a document to the provider's catalogue, with the metadata of catalogue document 0001.
     * The PDF goes first: the stand-in refuses a catalogue whose JSON has no PDF.
     */
    void addCatalogueDocument(String id, byte[] pdf) throws Exception {
        Files.write(CATALOGUE.resolve(id + ".pdf"), pdf);
        // Every occurrence of the first document's id in its JSON is replaced with the new id, so
        // the copy describes the new document.
        Files.writeString(CATALOGUE.resolve(id + ".json"), Files.readString(CATALOGUE.resolve(FIRST_DOCUMENT + ".json"))
                .replace(FIRST_DOCUMENT, id));
    }

    void removeCatalogueDocument(String id) throws Exception {
        // The JSON is deleted before the PDF, the reverse of the order in add. deleteIfExists
        // makes removing an absent document a no-op.
        Files.deleteIfExists(CATALOGUE.resolve(id + ".json"));
        Files.deleteIfExists(CATALOGUE.resolve(id + ".pdf"));
    }

    /**
     * A sample PDF with a unique trailing comment: stored blobs are shared by content across runs,
     * while each test run stores files in a fresh directory.
     */
    byte[] uniquePdf(String name) throws Exception {
        byte[] pdf = samplePdf(name);
        // The trailer is a PDF comment line holding a random UUID, appended after the sample's
        // last byte so the sample's own bytes are left unchanged.
        byte[] trailer = ("%" + UUID.randomUUID() + "\n").getBytes();
        byte[] unique = Arrays.copyOf(pdf, pdf.length + trailer.length);
        System.arraycopy(trailer, 0, unique, pdf.length, trailer.length);
        return unique;
    }

    /**
     * Starts with a PDF header but holds only a catalog object, so it passes upload checks and
     * fails at extraction. The UUID makes each call's bytes unique.
     */
    static byte[] corruptPdf() {
        return ("%PDF-1.7\n1 0 obj << /Type /Catalog >> " + UUID.randomUUID()).getBytes();
    }

    private byte[] samplePdf(String name) throws Exception {
        try (var in = getClass().getResourceAsStream("/pdf/" + name)) {
            return in.readAllBytes();
        }
    }
}
