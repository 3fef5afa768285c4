/*
 * Exercises the v1 and v2 permit query endpoints against one deposit notice PDF, imported before
 * each test. Setup posts a parcel import for commune 74080, creates a PDF source under a random
 * organization name, and uploads the notice to that source. The tests then read database ids
 * through jdbc so that HTTP results can be compared by id. The v1 checks filter by this run's
 * organization to get fixed counts. Both tests compare admin and viewer responses to show which
 * fields a viewer is denied.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;

import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

/** Queries over the dossiers of one deposit notice imported for a source of its own. */
class PermitQueryApiTest extends ApiTestSupport {

    /**
     * Random for each setup run, so the organization filter matches only the dossiers imported
     * here, even though every test imports the same notice.
     */
    private String organization;
    /**
     * Id of the source created in setup. permit() filters on it because each setup run imports the
     * same references again under a new source.
     */
    private long sourceId;

    @BeforeEach
    void importNotice() throws Exception {
        // parcel() reads this commune's parcels by cadastral reference, so this import has to come
        // first. Its response body is handed to awaitParcelImport.
        awaitParcelImport(body(send("POST", "/v1/admin/parcels/import", adminToken, "{\"communeCode\":\"74080\"}")));
        organization = "Mairie " + UUID.randomUUID();
        // The JSON is built by string concatenation, so the organization name must hold no quotes;
        // "Mairie " plus a UUID never does.
        sourceId = body(send("POST", "/v1/admin/permit/sources", adminToken, "{\"organizationName\":\"" + organization
                + "\",\"sourceType\":\"PDF\",\"endpointOrLocation\":\"avis\",\"publicationPolicy\":\"REVIEW_REQUIRED\","
                + "\"enabled\":true}")).path("id").asLong();
        // Try-with-resources closes the classpath stream. A missing resource would leave pdf null
        // and fail at readAllBytes.
        try (InputStream pdf = getClass().getResourceAsStream("/pdf/avis-de-depot-74080.pdf")) {
            assertThat(multipart("/v1/admin/permit/imports/pdf?source_id=" + sourceId, adminToken, "avis.pdf",
                    "application/pdf", pdf.readAllBytes()).statusCode()).isEqualTo(202);
        }
    }

    /**
     * Id of the permit row this run's source produced for a reference. JdbcTemplate.queryForObject
     * throws unless exactly one row matches, so a failed import fails here.
     */
    private long permit(String reference) {
        return jdbc.queryForObject("SELECT id FROM permit_records WHERE source_id = ? AND source_record_reference = ?",
                Long.class, sourceId, reference);
    }

    /**
     * Looks a parcel up by cadastral reference alone, across all imports. Like permit(), it throws
     * unless exactly one row matches.
     */
    private long parcel(String reference) {
        return jdbc.queryForObject("SELECT id FROM parcels WHERE cadastral_reference = ?", Long.class, reference);
    }

    /**
     * Jackson's findValues collects every "id" field at any depth, not only those at the top level
     * of each record.
     */
    private List<Long> ids(JsonNode records) {
        return records.findValues("id").stream().map(JsonNode::asLong).toList();
    }

    @Test
    void v1SearchFiltersDetailHistoryAndParcelLookup() throws Exception {
        // Only spaces need encoding, since the UUID part is URL-safe.
        String mine = "/v1/permits?organization=" + organization.replace(" ", "%20");
        JsonNode all = body(get(mine + "&page_size=2", viewerToken));
        assertThat(all.path("pagination").path("totalCount").asInt()).isEqualTo(5);
        // Five dossiers at page_size 2 give ceil(5 / 2) = 3 pages.
        assertThat(all.path("pagination").path("totalPages").asInt()).isEqualTo(3);
        assertThat(all.path("correlationId").asString()).isNotBlank();
        long pc = permit("PC 074080 24 00012");
        // The free-text query matches part of a reference; "%20" stands for the space in "24
        // 00012".
        assertThat(ids(body(get(mine + "&query=24%2000012", viewerToken)).path("results"))).containsExactly(pc);
        // Only the PA row of the notice carries AUTORISATION_PREALABLE, hence a count of one.
        assertThat(body(get(mine + "&procedure_category=AUTORISATION_PREALABLE", viewerToken)).path("pagination")
                .path("totalCount").asInt()).isEqualTo(1);
        // Every dossier imported from the notice is listed as OBSERVED, so the status filter keeps
        // all five.
        assertThat(body(get(mine + "&status=OBSERVED", viewerToken)).path("pagination").path("totalCount").asInt()).isEqualTo(5);
        // Parcel AB0013 falls in the "AB 12-13" range written on the PC row, and no other row of
        // the notice names it.
        assertThat(ids(body(get(mine + "&parcel_id=" + parcel("74080000AB0013"), viewerToken)).path("results")))
                .containsExactly(pc);
        // No organization filter is needed here: the oversized page_size alone draws a 400.
        assertThat(get("/v1/permits?page_size=1001", viewerToken).statusCode()).isEqualTo(400);

        // The same dossier read with the admin token carries the applicant name, while the viewer
        // gets JSON null in that field.
        assertThat(body(get("/v1/permits/" + pc, adminToken)).path("applicantName").asString()).isNotBlank();
        JsonNode viewed = body(get("/v1/permits/" + pc, viewerToken));
        assertThat(viewed.path("permitReference").asString()).isEqualTo("PC 074080 24 00012");
        assertThat(viewed.path("applicantName").isNull()).isTrue();
        // The history holds a single entry, from this notice, located by page and row.
        JsonNode history = body(get("/v1/permits/" + pc + "/history", viewerToken));
        assertThat(history).hasSize(1);
        assertThat(history.get(0).path("recordLocation").asString()).isEqualTo("page 1, row 1");
        // AB0012 is also in "AB 12-13". contains is used because dossiers from other runs' imports
        // may link to the same parcel.
        assertThat(ids(body(get("/v1/permits/by-parcel/" + parcel("74080000AB0012"), viewerToken)))).contains(pc);

        // An id far above any created row serves as a missing permit. Detail and history both
        // answer 404, and the body carries the code PERMIT_NOT_FOUND.
        HttpResponse<String> missing = get("/v1/permits/999999999", viewerToken);
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(body(missing).path("error").asString()).isEqualTo("PERMIT_NOT_FOUND");
        assertThat(get("/v1/permits/999999999/history", viewerToken).statusCode()).isEqualTo(404);
    }

    @Test
    void v2SearchDetailProvenanceTimelineAndCoverage() throws Exception {
        long dp = permit("DP 074080 24 00031");
        JsonNode found = body(get("/v2/permits?query=074080%2024%2000031&procedure_category=DEPOT_DOSSIER_DECLARATION_PREALABLE"
                + "&page_size=100", viewerToken));
        // v2 is not filtered by organization, so earlier runs' copies also match; contains is used
        // instead of an exact list.
        assertThat(ids(found.path("results"))).contains(dp);
        // containsOnly over every procedureCategory in the results proves the category filter
        // excluded all other values.
        assertThat(found.path("results").findValuesAsString("procedureCategory")).containsOnly("DEPOT_DOSSIER_DECLARATION_PREALABLE");
        JsonNode paged = body(get("/v2/permits?query=074080%2024%2000031&page_size=1", viewerToken));
        assertThat(paged.path("results")).hasSize(1);
        // With one result per page, the page count equals the total count, however many copies
        // other runs added.
        assertThat(paged.path("totalPages").asInt()).isEqualTo(paged.path("totalCount").asInt());
        // A 201-character query and an unknown category value are both rejected with 400.
        assertThat(get("/v2/permits?query=" + "x".repeat(201), viewerToken).statusCode()).isEqualTo(400);
        assertThat(get("/v2/permits?procedure_category=unknown", viewerToken).statusCode()).isEqualTo(400);

        // Martin Claire is the applicant on the DP row of the notice. The viewer again gets null.
        assertThat(body(get("/v2/permits/" + dp, adminToken)).path("applicantName").asString()).isEqualTo("Martin Claire");
        assertThat(body(get("/v2/permits/" + dp, viewerToken)).path("applicantName").isNull()).isTrue();
        assertThat(get("/v2/permits/999999999", viewerToken).statusCode()).isEqualTo(404);
        // The expected ids are read straight from permit_records: every published record of this
        // run's source.
        assertThat(ids(body(get("/v2/permits/" + dp + "/provenance", viewerToken)))).containsExactlyInAnyOrderElementsOf(
                jdbc.queryForList("SELECT id FROM permit_records WHERE source_id = ? AND published", Long.class, sourceId));

        // The admin sees one LEGACY_BASELINE event, dated on the DP row's deposit date 2024-02-06,
        // with its oldValues.
        JsonNode adminTimeline = body(get("/v2/permits/" + dp + "/timeline", adminToken));
        assertThat(adminTimeline.path("pagination").path("totalCount").asInt()).isEqualTo(1);
        JsonNode event = adminTimeline.path("results").get(0);
        assertThat(event.path("eventKind").asString()).isEqualTo("LEGACY_BASELINE");
        assertThat(event.path("effectiveDate").asString()).isEqualTo("2024-02-06");
        assertThat(event.has("oldValues")).isTrue();
        JsonNode viewerEvent = body(get("/v2/permits/" + dp + "/timeline", viewerToken)).path("results").get(0);
        // For a viewer the same event carries none of the change fields oldValues, newValues or
        // projectionChanges.
        assertThat(viewerEvent.has("oldValues") || viewerEvent.has("newValues") || viewerEvent.has("projectionChanges")).isFalse();
        assertThat(get("/v2/permits/999999999/timeline", viewerToken).statusCode()).isEqualTo(404);

        long pc = permit("PC 074080 24 00012");
        assertThat(ids(body(get("/v2/permits/by-parcel/" + parcel("74080000AB0013"), viewerToken)))).contains(pc);
        // For the PC dossier, coverage reports a legacy baseline and zero observed publications.
        JsonNode coverage = body(get("/v2/permits/" + pc + "/history-coverage", viewerToken));
        assertThat(coverage.path("permitId").asLong()).isEqualTo(pc);
        assertThat(coverage.path("coverage").path("legacyBaseline").asBoolean()).isTrue();
        assertThat(coverage.path("coverage").path("observedPublicationCount").asLong()).isZero();
        assertThat(get("/v2/permits/999999999/history-coverage", viewerToken).statusCode()).isEqualTo(404);
    }
}
