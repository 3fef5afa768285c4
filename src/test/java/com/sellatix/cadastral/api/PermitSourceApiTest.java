/*
 * Exercises the admin endpoints for permit sources: creation, listing, update, enabling, endpoint
 * validation and the cadastre import job a source can start. source() builds the JSON bodies.
 * listed() finds a source again in the full admin list, which is how the tests read back the
 * effect of each change. Endpoints are validated against the local permit API on PERMIT_API_PORT,
 * where the la-clusaz path answers 200 and an unknown path answers 404.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class PermitSourceApiTest extends ApiTestSupport {

    /**
     * Builds a source body. extra is spliced in before the closing brace, so it must be empty or
     * start with a comma. No value is escaped.
     */
    private String source(String organization, String type, String endpoint, String extra) {
        return "{\"organizationName\":\"" + organization + "\",\"sourceType\":\"" + type + "\",\"endpointOrLocation\":\""
                + endpoint + "\",\"publicationPolicy\":\"REVIEW_REQUIRED\",\"enabled\":true" + extra + "}";
    }

    /**
     * Scans the whole list for the id. A miss throws AssertionError, so it fails the test like any
     * assertion would.
     */
    private JsonNode listed(long id) throws Exception {
        for (JsonNode source : body(get("/v1/admin/permit/sources", adminToken))) {
            if (source.path("id").asLong() == id) {
                return source;
            }
        }
        throw new AssertionError("source " + id + " not listed");
    }

    @Test
    void sourcesAreCreatedUpdatedToggledAndValidatedAgainstTheirEndpoint() throws Exception {
        String organization = "Mairie " + UUID.randomUUID();
        // Source endpoints are URLs on the local server listening on PERMIT_API_PORT.
        String api = "http://127.0.0.1:" + PERMIT_API_PORT + "/sources/";
        HttpResponse<String> created = send("POST", "/v1/admin/permit/sources", adminToken,
                source(organization, "API", api + "la-clusaz", ""));
        assertThat(created.statusCode()).isEqualTo(201);
        long id = body(created).path("id").asLong();
        // No schedule was sent, and the listed source shows PT6H.
        assertThat(listed(id).path("schedule").asString()).isEqualTo("PT6H");
        // validate takes no body. The status field of its response holds the HTTP status the
        // source's endpoint returned: 200 here, and 404 once the update points it at "nowhere".
        assertThat(body(send("POST", "/v1/admin/permit/sources/" + id + "/validate", adminToken, null))
                .path("status").asInt()).isEqualTo(200);

        // One PUT replaces the name, endpoint and schedule together and returns the same id.
        JsonNode updated = body(send("PUT", "/v1/admin/permit/sources/" + id, adminToken,
                source(organization + " (API)", "API", api + "nowhere", ",\"schedule\":\"P1D\"")));
        assertThat(updated.path("id").asLong()).isEqualTo(id);
        assertThat(listed(id).path("organizationName").asString()).isEqualTo(organization + " (API)");
        assertThat(listed(id).path("schedule").asString()).isEqualTo("P1D");
        assertThat(body(send("POST", "/v1/admin/permit/sources/" + id + "/validate", adminToken, null))
                .path("status").asInt()).isEqualTo(404);

        // Disabling answers 204 with no body, so the result is read back through listed().
        assertThat(send("PATCH", "/v1/admin/permit/sources/" + id + "/enabled", adminToken, "{\"enabled\":false}")
                .statusCode()).isEqualTo(204);
        assertThat(listed(id).path("enabled").asBoolean()).isFalse();

        // A body without organizationName draws a 400.
        assertThat(send("POST", "/v1/admin/permit/sources", adminToken,
                "{\"sourceType\":\"PDF\",\"endpointOrLocation\":\"x\",\"publicationPolicy\":\"REVIEW_REQUIRED\"}").statusCode())
                .isEqualTo(400);
        // FTP is not an accepted sourceType, and the error code is INVALID_REQUEST.
        HttpResponse<String> unknownType = send("POST", "/v1/admin/permit/sources", adminToken, source(organization, "FTP", "x", ""));
        assertThat(unknownType.statusCode()).isEqualTo(400);
        assertThat(body(unknownType).path("error").asString()).isEqualTo("INVALID_REQUEST");
        // PT2H is refused, while PT6H and P1D are accepted elsewhere in this test.
        assertThat(send("POST", "/v1/admin/permit/sources", adminToken, source(organization, "PDF", "x", ",\"schedule\":\"PT2H\""))
                .statusCode()).isEqualTo(400);
        // Updating an id that does not exist gives 400 rather than 404.
        assertThat(send("PUT", "/v1/admin/permit/sources/999999999", adminToken, source(organization, "PDF", "x", ""))
                .statusCode()).isEqualTo(400);
        // The viewer token gets 403 on the admin list.
        assertThat(get("/v1/admin/permit/sources", viewerToken).statusCode()).isEqualTo(403);
    }

    @Test
    void aSourceForACommuneWithoutParcelsStartsItsCadastreImport() throws Exception {
        // 74999 is unknown to the geo stand-in, so its import never adds sections and every run triggers a job.
        long id = body(send("POST", "/v1/admin/permit/sources", adminToken,
                source("Mairie " + UUID.randomUUID(), "PDF", "notices", ",\"communeCode\":\"74999\""))).path("id").asLong();
        // Creating a source with a communeCode links an import job whose id is positive.
        assertThat(body(get("/v1/admin/permit/sources/" + id + "/import-job", adminToken)).path("importJobId").asLong())
                .isPositive();
        // A retry answers 202 with a job id. Retrying for an unknown source gives 400.
        HttpResponse<String> retried = send("POST", "/v1/admin/permit/sources/" + id + "/import-job/retry", adminToken, null);
        assertThat(retried.statusCode()).isEqualTo(202);
        assertThat(body(retried).path("importJobId").asLong()).isPositive();
        assertThat(send("POST", "/v1/admin/permit/sources/999999999/import-job/retry", adminToken, null).statusCode())
                .isEqualTo(400);

        // With no communeCode, no job is linked, and the import-job response body is empty.
        long withoutCommune = body(send("POST", "/v1/admin/permit/sources", adminToken,
                source("Mairie " + UUID.randomUUID(), "PDF", "notices", ""))).path("id").asLong();
        assertThat(body(get("/v1/admin/permit/sources/" + withoutCommune + "/import-job", adminToken)).isEmpty()).isTrue();
    }
}
