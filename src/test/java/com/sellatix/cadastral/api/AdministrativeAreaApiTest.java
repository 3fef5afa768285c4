/*
 * Checks the administrative-area endpoints against the geo stub's data, all with the viewer token.
 * It covers free-text search by name or code, the communes of a department, paged listing by level
 * and parent, and lookup by id. For each endpoint it also checks the 400 or 404 reply to bad
 * input.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class AdministrativeAreaApiTest extends ApiTestSupport {

    @Test
    void geographicSearchMatchesNamesAndCodes() throws Exception {
        // Lower-case "clusaz" matching exactly commune 74080 shows that name matching ignores case
        // and can hit part of a name.
        JsonNode byName = body(get("/v1/parcels/search/geographic?query=clusaz", viewerToken));
        assertThat(byName.path("results").findValuesAsString("code")).containsExactly("74080");
        JsonNode byCode = body(get("/v1/parcels/search/geographic?query=74", viewerToken));
        // contains, not containsExactly, is used because the query "74" may also return other
        // codes beyond the department and these three communes.
        assertThat(byCode.path("results").findValuesAsString("code")).contains("74", "74080", "74010", "74056");
        // %20 decodes to a single space, and that blank query must be refused.
        assertThat(get("/v1/parcels/search/geographic?query=%20", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void departmentCommunes() throws Exception {
        JsonNode communes = body(get("/v1/cadastral/departments/01/communes", viewerToken));
        assertThat(communes.findValuesAsString("code")).containsExactly("01053");
        // A department code containing a letter in this position is rejected before any lookup.
        assertThat(get("/v1/cadastral/departments/1A/communes", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void areasByLevelAndParent() throws Exception {
        HttpResponse<String> departments = get("/v1/cadastral/areas?level=DEPARTMENT&parent_id=84", viewerToken);
        assertThat(body(departments).findValuesAsString("code")).containsExactlyInAnyOrder("01", "74");
        // The header reports the total count before any limit, here equal to the two departments
        // returned.
        assertThat(departments.headers().firstValue("X-Total-Available")).contains("2");
        // limit=2 caps the list even though the department has more communes.
        JsonNode communes = body(get("/v1/cadastral/areas?level=COMMUNE&parent_id=74&limit=2", viewerToken));
        assertThat(communes).hasSize(2);
        JsonNode sections = body(get("/v1/cadastral/areas?level=SECTION&parent_id=74080", viewerToken));
        assertThat(sections.findValuesAsString("id")).contains("74080-AB");
        // CANTON is not an accepted level, and a COMMUNE query without parent_id is refused just
        // the same.
        assertThat(get("/v1/cadastral/areas?level=CANTON", viewerToken).statusCode()).isEqualTo(400);
        assertThat(get("/v1/cadastral/areas?level=COMMUNE", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void oneAreaById() throws Exception {
        JsonNode commune = body(get("/v1/cadastral/areas/74080", viewerToken));
        assertThat(commune.path("name").asString()).isEqualTo("La Clusaz");
        assertThat(commune.path("level").asString()).isEqualTo("COMMUNE");
        HttpResponse<String> unknown = get("/v1/cadastral/areas/99999", viewerToken);
        assertThat(unknown.statusCode()).isEqualTo(404);
        // A missing area gives 404 plus an error code in the JSON body, not an empty reply.
        assertThat(body(unknown).path("error").asString()).isEqualTo("AREA_NOT_FOUND");
    }
}
