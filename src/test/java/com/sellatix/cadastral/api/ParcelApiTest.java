/*
 * Exercises the parcel endpoints against a persistent test database. Before each test, commune
 * 74080 is imported through the admin job endpoint and the job is awaited, so every test can rely
 * on its seven parcels. The tests then cover re-import counts, partial failures, search paging and
 * wildcards, live queries that go to the cadastre stub, detail and reverse lookup, export formats,
 * ownership redaction, the scheduled sync and audit rows. Because data survives across runs, some
 * expectations are read back from the database rather than fixed.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ApiTestSupport;
import com.sellatix.cadastral.service.CadastralSyncService;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

class ParcelApiTest extends ApiTestSupport {

    /**
     * Injected so one test can call the scheduled sync directly instead of waiting for its
     * schedule.
     */
    @Autowired
    CadastralSyncService syncService;

    @BeforeEach
    void importLaClusaz() throws Exception {
        importCommune("{\"communeCode\":\"74080\"}");
    }

    /**
     * The job must come back RUNNING at first, which means the endpoint starts the import
     * asynchronously and returns at once.
     */
    private JsonNode importCommune(String request) throws Exception {
        JsonNode job = body(send("POST", "/v1/admin/parcels/import", adminToken, request));
        assertThat(job.path("status").asString()).isEqualTo("RUNNING");
        return awaitParcelImport(job);
    }

    /**
     * queryForObject throws when no row matches, so a missing reference fails the test here rather
     * than returning zero.
     */
    private long parcelId(String reference) {
        return jdbc.queryForObject("SELECT id FROM parcels WHERE cadastral_reference = ?", Long.class, reference);
    }

    @Test
    void importingACommuneAgainUpdatesItsParcels() throws Exception {
        // The setup has already imported 74080, so all seven rows of this second run are updates
        // and none are inserts.
        JsonNode again = importCommune("{\"communeCode\":\"74080\"}");
        assertThat(again.path("status").asString()).isEqualTo("SUCCEEDED");
        assertThat(again.path("attempted").asInt()).isEqualTo(7);
        assertThat(again.path("inserted").asInt()).isZero();
        assertThat(again.path("updated").asInt()).isEqualTo(7);
        // The count staying at seven proves a re-import does not duplicate parcels.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM parcels WHERE commune_code = '74080'", Integer.class)).isEqualTo(7);
        // The viewer reads the same job through a separate, non-admin endpoint.
        JsonNode viewerView = body(get("/v1/parcels/import-jobs/" + again.path("id").asLong(), viewerToken));
        assertThat(viewerView.path("status").asString()).isEqualTo("SUCCEEDED");
    }

    @Test
    void importReadsAGivenGeojsonUrl() throws Exception {
        // The scope string records both the commune and the section filter passed in the request.
        JsonNode job = importCommune("{\"communeCode\":\"74010\",\"section\":\"BK\",\"geojsonUrl\":"
                + "\"http://127.0.0.1:" + GEO_PORT + "/bundler/cadastre-etalab/communes/74010/geojson/parcelles\"}");
        assertThat(job.path("status").asString()).isEqualTo("SUCCEEDED");
        assertThat(job.path("attempted").asInt()).isEqualTo(3);
        assertThat(job.path("scope").asString()).isEqualTo("commune=74010,section=BK");
    }

    @Test
    void aRowThatFailsToStoreIsCountedAndTheOthersAreKept() throws Exception {
        // %s takes the geometry and %d the parcel number, which %2$d reuses for numero;
        // formatted(geom, 2) gives id 74998000ZZ0002 and numero "2".
        String feature = "{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":%s},"
                + "\"properties\":{\"id\":\"74998000ZZ000%d\",\"commune\":\"74998\",\"section\":\"ZZ\",\"numero\":\"%2$d\",\"contenance\":100}}";
        Path geojson = Files.createTempFile("parcelles", ".json");
        // The first geometry has one ordinate per position, which PostGIS refuses.
        Files.writeString(geojson, "{\"type\":\"FeatureCollection\",\"features\":[" + feature.formatted("[[[6.9],[6.91]]]", 1)
                + "," + feature.formatted("[[[6.9,45.9],[6.901,45.9],[6.901,45.901],[6.9,45.9]]]", 2) + "]}");
        // The geojsonUrl here is a plain local file path, not an HTTP URL.
        JsonNode job = importCommune("{\"communeCode\":\"74998\",\"geojsonUrl\":\"" + geojson + "\"}");
        assertThat(job.path("status").asString()).isEqualTo("PARTIAL_FAILURE");
        assertThat(job.path("errors").asInt()).isEqualTo(1);
        // Inserted and updated are summed because the good parcel may already exist from an
        // earlier run against the same database.
        assertThat(job.path("inserted").asInt() + job.path("updated").asInt()).isEqualTo(1);
        assertThat(parcelId("74998000ZZ0002")).isPositive();
    }

    @Test
    void searchMatchesPrefixesWildcardsAndZonesAndPages() throws Exception {
        // A lower-case prefix still matches the three AB parcels; with page_size 2, that makes
        // ceil(3 / 2) = 2 pages, and the first holds two rows.
        JsonNode prefix = body(get("/v1/parcels/search?cadastral_reference=74080000ab&page_size=2", viewerToken));
        assertThat(prefix.path("pagination").path("totalCount").asInt()).isEqualTo(3);
        assertThat(prefix.path("pagination").path("totalPages").asInt()).isEqualTo(2);
        assertThat(prefix.path("results")).hasSize(2);
        assertThat(prefix.path("correlationId").asString()).isNotBlank();

        // Each * matches any run of characters, so this selects the two ZK parcels.
        JsonNode wildcard = body(get("/v1/parcels/search?cadastral_reference=74080*ZK*", viewerToken));
        assertThat(wildcard.path("pagination").path("totalCount").asInt()).isEqualTo(2);
        JsonNode zone = body(get("/v1/parcels/search?cadastral_reference=74080&zone_code=UNKNOWN", viewerToken));
        // zone_code=UNKNOWN still leaves all seven parcels in the result.
        assertThat(zone.path("pagination").path("totalCount").asInt()).isEqualTo(7);
        JsonNode active = body(get("/v1/parcels/search?cadastral_reference=74080&active_permits_only=true", viewerToken));
        // Permit tests link permits to these parcels, so the expected count is read from the database.
        assertThat(active.path("pagination").path("totalCount").asInt()).isEqualTo(jdbc.queryForObject("""
                SELECT count(DISTINCT l.parcel_id) FROM permit_links l JOIN permit_records r ON r.id = l.permit_id
                JOIN parcels p ON p.id = l.parcel_id WHERE p.commune_code = '74080' AND l.status = 'ACTIVE'
                AND r.published AND r.status IN ('OBSERVED', 'DEPOSITED')""", Integer.class));

        // page_size is capped at 1000, and one more is refused.
        assertThat(get("/v1/parcels/search?page_size=1001", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void realTimeSearchAsksTheCadastreApi() throws Exception {
        // real_time=true takes the dash-separated reference to the cadastre stub, not to the
        // database.
        JsonNode live = body(get("/v1/parcels/search?cadastral_reference=74080-0001-AC-0101&real_time=true", viewerToken));
        assertThat(live.path("pagination").path("totalCount").asInt()).isEqualTo(1);
        assertThat(live.path("results").get(0).path("areaSqm").asDouble()).isPositive();
    }

    @Test
    void detailPermitsAndReverseLookup() throws Exception {
        long id = parcelId("74080000AB0012");
        JsonNode parcel = body(get("/v1/parcels/" + id, viewerToken));
        assertThat(parcel.path("cadastralReference").asString()).isEqualTo("74080000AB0012");
        assertThat(parcel.path("geometry").path("type").asString()).isEqualTo("Polygon");
        HttpResponse<String> missing = get("/v1/parcels/999999999", viewerToken);
        assertThat(missing.statusCode()).isEqualTo(404);
        assertThat(body(missing).path("error").asString()).isEqualTo("PARCEL_NOT_FOUND");

        JsonNode permits = body(get("/v1/parcels/" + id + "/permits", viewerToken));
        assertThat(permits.path("parcelId").asLong()).isEqualTo(id);
        assertThat(permits.path("permits").isArray()).isTrue();

        // GeoJSON positions are [lon, lat], so index 1 of the first ring point is the latitude and
        // index 0 the longitude.
        JsonNode reverse = body(get("/v1/parcels/reverse?lat=" + parcel.path("geometry").path("coordinates").get(0).get(0).get(1).asDouble()
                + "&lon=" + parcel.path("geometry").path("coordinates").get(0).get(0).get(0).asDouble() + "&radius_m=200", viewerToken));
        // The query point sits on this parcel's own boundary, so it must come first.
        assertThat(reverse.path("results").get(0).path("parcel").path("id").asLong()).isEqualTo(id);
        // Starting below zero lets the first distance pass; the loop then checks that distances
        // never decrease and stay within the 200 m radius.
        double previous = -1;
        for (JsonNode result : reverse.path("results")) {
            assertThat(result.path("distanceMetres").asDouble()).isGreaterThanOrEqualTo(previous).isLessThanOrEqualTo(200);
            previous = result.path("distanceMetres").asDouble();
        }
    }

    @Test
    void exportsCsvAndGeojsonOnly() throws Exception {
        long id = parcelId("74080000AB0013");
        HttpResponse<String> csv = send("POST", "/v1/parcels/export", viewerToken, "{\"parcelIds\":[" + id + "],\"format\":\"csv\"}");
        assertThat(csv.headers().firstValue("Content-Type").orElse("")).startsWith("text/csv");
        // The CSV header row is fixed, and the reference is written quoted.
        assertThat(csv.body()).startsWith("cadastral_reference,area_sqm,coordinates,permit_count\n\"74080000AB0013\",");
        JsonNode geojson = body(send("POST", "/v1/parcels/export", viewerToken, "{\"parcelIds\":[" + id + "],\"format\":\"geojson\"}"));
        assertThat(geojson.path("features").get(0).path("properties").path("cadastral_reference").asString()).isEqualTo("74080000AB0013");
        // Only csv and geojson are accepted; any other format is a 400.
        assertThat(send("POST", "/v1/parcels/export", viewerToken, "{\"parcelIds\":[" + id + "],\"format\":\"kml\"}").statusCode()).isEqualTo(400);
    }

    @Test
    void sectionsFromTheDatabaseAndLive() throws Exception {
        JsonNode sections = body(get("/v1/parcels/communes/74080/sections", viewerToken));
        // Sections come back once each, in this order, although AB has three parcels.
        assertThat(sections.findValuesAsString("section")).containsExactly("AB", "AC", "ZK");
        // Section letters are matched regardless of case.
        JsonNode parcels = body(get("/v1/parcels/communes/74080/sections/ab/parcels", viewerToken));
        assertThat(parcels.findValuesAsString("cadastralReference")).containsExactly("74080000AB0012", "74080000AB0013", "74080000AB0014");

        // Commune 74056 is never imported, so the live query answers from the stub and reports
        // through headers that it started an import job.
        HttpResponse<String> live = get("/v1/parcels/communes/74056/sections?real_time=true", viewerToken);
        assertThat(body(live).findValuesAsString("section")).containsExactly("AH", "BD", "E");
        assertThat(live.headers().firstValue("X-Import-Status")).contains("TRIGGERED");
        assertThat(live.headers().firstValue("X-Import-Job-Id")).isPresent();
        JsonNode liveParcels = body(get("/v1/parcels/communes/74056/sections/BD/parcels?real_time=true", viewerToken));
        assertThat(liveParcels).hasSize(2);
        // A four-letter section code is refused.
        assertThat(get("/v1/parcels/communes/74056/sections/ABCD/parcels", viewerToken).statusCode()).isEqualTo(400);
    }

    @Test
    void ownershipIsStoredEncryptedAndRedactedForViewers() throws Exception {
        long id = parcelId("74080000AB0014");
        // The owner name contains a comma, so it is quoted in the CSV.
        String csv = "parcel_id,owner_name,owner_address,land_use_classification,land_use_label\n"
                + id + ",\"Dupont, Marie\",12 route du Col,AB,Agricole\n";
        HttpResponse<String> imported = multipart("/v1/admin/parcels/ownership/import", adminToken, "owners.csv", "text/csv",
                csv.getBytes(StandardCharsets.UTF_8));
        assertThat(body(imported).path("imported").asInt()).isEqualTo(1);
        // The stored column must not hold the plain name, proving it is written encrypted.
        assertThat(jdbc.queryForObject("SELECT owner_name FROM parcel_ownership WHERE parcel_id = ?", String.class, id))
                .doesNotContain("Dupont");

        JsonNode admin = body(get("/v1/parcels/" + id + "/ownership", adminToken));
        assertThat(admin.path("ownerName").asString()).isEqualTo("Dupont, Marie");
        assertThat(admin.path("landUseLabel").asString()).isEqualTo("Agricole");
        // A viewer gets a null owner name and a redacted flag, but the land-use fields stay
        // visible.
        JsonNode viewer = body(get("/v1/parcels/" + id + "/ownership", viewerToken));
        assertThat(viewer.path("redacted").asBoolean()).isTrue();
        assertThat(viewer.path("ownerName").isNull()).isTrue();
        assertThat(viewer.path("landUseClassification").asString()).isEqualTo("AB");
    }

    @Test
    void scheduledSyncMarksStaleParcelsFreshAndRecordsItsRun() {
        // The parcels are forced stale so the sync has work to do. Runs are counted first because
        // earlier runs persist in the database.
        jdbc.update("UPDATE parcels SET data_freshness_status = 'STALE', last_synced_at = NULL WHERE commune_code = '74080'");
        long runsBefore = jdbc.queryForObject("SELECT count(*) FROM cadastral_sync_runs WHERE status = 'SUCCEEDED'", Long.class);
        syncService.scheduledSync();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM parcels WHERE commune_code = '74080' AND data_freshness_status = 'FRESH'"
                + " AND last_synced_at IS NOT NULL", Integer.class)).isEqualTo(7);
        assertThat(jdbc.queryForObject("SELECT count(*) FROM cadastral_sync_runs WHERE status = 'SUCCEEDED'", Long.class))
                .isEqualTo(runsBefore + 1);
    }

    @Test
    void searchesAndDetailViewsAreAudited() throws Exception {
        long id = parcelId("74080000AB0012");
        HttpResponse<String> search = get("/v1/parcels/search?cadastral_reference=74080", viewerToken);
        HttpResponse<String> detail = get("/v1/parcels/" + id, viewerToken);
        for (HttpResponse<String> response : java.util.List.of(search, detail)) {
            String correlationId = response.headers().firstValue("X-Correlation-Id").orElseThrow();
            assertThat(jdbc.queryForObject("SELECT user_id FROM audit_logs WHERE correlation_id = ?", String.class, correlationId))
                    .isEqualTo("demo");
        }
        assertThat(jdbc.queryForObject("SELECT action_type FROM audit_logs WHERE correlation_id = ?", String.class,
                detail.headers().firstValue("X-Correlation-Id").orElseThrow())).isEqualTo("VIEW_DETAILS");
    }
}
