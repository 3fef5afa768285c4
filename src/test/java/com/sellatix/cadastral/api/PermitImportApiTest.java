/*
 * Covers the v1 permit import paths: API sources synced on demand and by the scheduler, PDF notice
 * imports with their review exceptions, and failed runs kept for retry. Before each test the
 * commune 74080 parcels are imported, which permit linking needs. Each source gets a random
 * organization name, so sources from different tests stay distinct. Results are checked both in
 * API responses and directly in the import_runs, permit_records and permit_links tables.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;
import com.sellatix.cadastral.service.PermitSyncScheduler;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

class PermitImportApiTest extends ApiTestSupport {

    @Autowired
    PermitSyncScheduler scheduler;

    @BeforeEach
    void importLaClusazParcels() throws Exception {
        // Unlike the collection tests, this import is repeated before every test, with no
        // once-only flag.
        awaitParcelImport(body(send("POST", "/v1/admin/parcels/import", adminToken, "{\"communeCode\":\"74080\"}")));
    }

    /**
     * The JSON is built by concatenation, so none of the values may contain quotes.
     */
    private long createSource(String organization, String type, String endpoint, String policy) throws Exception {
        return body(send("POST", "/v1/admin/permit/sources", adminToken, "{\"organizationName\":\"" + organization
                + "\",\"sourceType\":\"" + type + "\",\"endpointOrLocation\":\"" + endpoint
                + "\",\"publicationPolicy\":\"" + policy + "\",\"enabled\":true}")).path("id").asLong();
    }

    /**
     * Each name maps to one path on the local permit API. A name it does not serve, such as
     * nowhere, leads to a 404 that the failed run reports.
     */
    private String api(String name) {
        return "http://127.0.0.1:" + PERMIT_API_PORT + "/sources/" + name;
    }

    /**
     * A sync answers with one outcome per source it processed, so the entry for one source is
     * picked out by sourceId.
     */
    private JsonNode outcome(JsonNode outcomes, long sourceId) {
        for (JsonNode outcome : outcomes) {
            if (outcome.path("sourceId").asLong() == sourceId) {
                return outcome;
            }
        }
        throw new AssertionError("no sync outcome for source " + sourceId);
    }

    /**
     * max(id) is the source's most recent import run.
     */
    private long runOf(long sourceId) {
        return jdbc.queryForObject("SELECT max(id) FROM import_runs WHERE source_id = ?", Long.class, sourceId);
    }

    private int published(long sourceId) {
        return jdbc.queryForObject("SELECT count(*) FROM permit_records WHERE source_id = ? AND published", Integer.class, sourceId);
    }

    private byte[] pdf(String name) throws Exception {
        try (InputStream stream = getClass().getResourceAsStream("/pdf/" + name)) {
            return stream.readAllBytes();
        }
    }

    @Test
    void manualAndScheduledSyncImportEachDueApiSource() throws Exception {
        long trusted = createSource("Mairie " + UUID.randomUUID(), "API", api("la-clusaz"), "TRUSTED_AUTOMATIC");
        HttpResponse<String> synced = send("POST", "/v1/admin/permit/sources/sync", adminToken, null);
        assertThat(synced.statusCode()).isEqualTo(202);
        JsonNode outcome = outcome(body(synced), trusted);
        assertThat(outcome.path("succeeded").asBoolean()).isTrue();
        // Five records are processed and four published, so one record of the trusted source stays
        // unpublished.
        assertThat(outcome.path("processedCount").asInt()).isEqualTo(5);
        JsonNode run = body(get("/v1/admin/permit/imports/" + runOf(trusted), adminToken));
        assertThat(run.path("runType").asString()).isEqualTo("API_SYNC");
        assertThat(run.path("publishedCount").asInt()).isEqualTo(4);
        assertThat(published(trusted)).isEqualTo(4);
        // The permit with this reference is linked to two parcels.
        long linked = jdbc.queryForObject("""
                SELECT count(*) FROM permit_links l JOIN permit_records r ON r.id = l.permit_id
                WHERE r.source_id = ? AND r.source_record_reference = 'PC 074080 24 00012'""", Long.class, trusted);
        assertThat(linked).isEqualTo(2);

        long reviewed = createSource("Mairie " + UUID.randomUUID(), "API", api("annecy"), "REVIEW_REQUIRED");
        // The scheduled sync imports the second source's two records, none of them published under
        // REVIEW_REQUIRED. The first source is not yet due, so it still has a single run.
        scheduler.scheduledSync();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM permit_records WHERE source_id = ?", Integer.class, reviewed))
                .isEqualTo(2);
        assertThat(published(reviewed)).isZero();
        // The first source is not due again before its schedule.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM import_runs WHERE source_id = ?", Integer.class, trusted)).isEqualTo(1);
    }

    @Test
    void pdfImportPublishesTheNoticeAndKeepsItsExceptions() throws Exception {
        // For a PDF source, the endpoint value is a location name rather than a URL.
        long source = createSource("Mairie " + UUID.randomUUID(), "PDF", "avis-de-depot", "REVIEW_REQUIRED");
        HttpResponse<String> imported = multipart("/v1/admin/permit/imports/pdf?source_id=" + source, adminToken,
                "avis.pdf", "application/pdf", pdf("avis-de-depot-74080.pdf"));
        assertThat(imported.statusCode()).isEqualTo(202);
        long runId = body(imported).path("id").asLong();
        JsonNode run = body(get("/v1/admin/permit/imports/" + runId, adminToken));
        assertThat(run.path("status").asString()).isEqualTo("SUCCEEDED");
        // Six processed records split into five published and one rejected.
        assertThat(run.path("processedCount").asInt()).isEqualTo(6);
        assertThat(run.path("publishedCount").asInt()).isEqualTo(5);
        assertThat(run.path("rejectedCount").asInt()).isEqualTo(1);
        assertThat(published(source)).isEqualTo(5);

        JsonNode exceptions = body(get("/v1/admin/permit/imports/" + runId + "/exceptions", adminToken));
        // The exceptions come back in this order. Only the third is rejected, for its procedure
        // category. The fifth has no cadastral reference and is still associated.
        assertThat(exceptions.findValuesAsString("candidateKey")).containsExactly("DP 074080 24 00031",
                "PA 074080 24 00002", "PD 074080 24 00004", "PC 074080 24 00013", "DP 074080 24 00032");
        assertThat(exceptions.findValuesAsString("action")).containsExactly("ASSOCIATE", "ASSOCIATE", "REJECT", "ASSOCIATE", "ASSOCIATE");
        assertThat(exceptions.get(2).path("rejectionReason").asString()).isEqualTo("Unrecognized procedure category: Permis de démolir");
        assertThat(exceptions.get(4).path("rejectionReason").asString()).isEqualTo("No cadastral reference supplied");
        // The review-items endpoint must return the same body as the exceptions endpoint.
        assertThat(body(get("/v1/admin/permit/imports/" + runId + "/review-items", adminToken))).isEqualTo(exceptions);

        // An empty upload is refused with 400. An unknown run id also answers 400.
        assertThat(multipart("/v1/admin/permit/imports/pdf?source_id=" + source, adminToken, "empty.pdf", "application/pdf",
                new byte[0]).statusCode()).isEqualTo(400);
        assertThat(get("/v1/admin/permit/imports/999999999", adminToken).statusCode()).isEqualTo(400);
    }

    @Test
    void failedRunsAreKeptAndRetried() throws Exception {
        String organization = "Mairie " + UUID.randomUUID();
        // A source pointing at an unserved path fails its sync. The failed run is kept with a
        // summary that mentions 404.
        long source = createSource(organization, "API", api("nowhere"), "TRUSTED_AUTOMATIC");
        JsonNode outcome = outcome(body(send("POST", "/v1/admin/permit/sources/sync", adminToken, null)), source);
        assertThat(outcome.path("succeeded").asBoolean()).isFalse();
        long failedRun = runOf(source);
        JsonNode failed = body(get("/v1/admin/permit/imports/" + failedRun, adminToken));
        assertThat(failed.path("status").asString()).isEqualTo("FAILED");
        assertThat(failed.path("errorSummary").asString()).contains("404");

        // The PUT points the source at a served path. The retry then creates a new run that has
        // already SUCCEEDED in the response, and retrying that successful run answers 400.
        send("PUT", "/v1/admin/permit/sources/" + source, adminToken, "{\"organizationName\":\"" + organization
                + "\",\"sourceType\":\"API\",\"endpointOrLocation\":\"" + api("la-clusaz")
                + "\",\"publicationPolicy\":\"TRUSTED_AUTOMATIC\",\"enabled\":true}");
        HttpResponse<String> retried = send("POST", "/v1/admin/permit/imports/" + failedRun + "/retry", adminToken, null);
        assertThat(retried.statusCode()).isEqualTo(202);
        assertThat(body(retried).path("status").asString()).isEqualTo("SUCCEEDED");
        assertThat(body(retried).path("id").asLong()).isNotEqualTo(failedRun);
        assertThat(published(source)).isEqualTo(4);
        assertThat(send("POST", "/v1/admin/permit/imports/" + body(retried).path("id").asLong() + "/retry", adminToken, null)
                .statusCode()).isEqualTo(400);

        long pdfSource = createSource("Mairie " + UUID.randomUUID(), "PDF", "avis-de-depot", "REVIEW_REQUIRED");
        // Non-PDF bytes fail the import with 500, yet a run is still recorded, since runOf finds
        // one. Retrying that run answers 409 with MANUAL_INPUT_UNAVAILABLE.
        assertThat(multipart("/v1/admin/permit/imports/pdf?source_id=" + pdfSource, adminToken, "avis.pdf", "application/pdf",
                "not a pdf".getBytes()).statusCode()).isEqualTo(500);
        HttpResponse<String> pdfRetry = send("POST", "/v1/admin/permit/imports/" + runOf(pdfSource) + "/retry", adminToken, null);
        assertThat(pdfRetry.statusCode()).isEqualTo(409);
        assertThat(body(pdfRetry).path("error").asString()).isEqualTo("MANUAL_INPUT_UNAVAILABLE");
    }
}
