/*
 * Covers the permit collection setup workflow through its admin endpoints, using helpers inherited
 * from the permit test support class. One test walks a collection from creation through patching,
 * policy acknowledgement and activation. Every change must carry the current revision, and
 * activation is refused until the readiness checks pass. The other test uploads a generated PDF
 * notice through the v1 import, then lists that permit as a legacy-baseline candidate and adopts
 * it.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class PermitCollectionConfigurationApiTest extends PermitCollectionTestSupport {

    @Test
    void configuresAcknowledgesAndActivatesOnlyWhenReady() throws Exception {
        long sourceId = createPdfSource();
        // A creation request with only these fields is refused with 400.
        assertThat(send("POST", COLLECTIONS, adminToken, "{\"sourceId\":" + sourceId + ",\"provider\":\"LEGALVIEW\","
                + "\"organizationSlug\":\"annecy\",\"themeId\":\"633590eacf48311e28be12e8\",\"communeCode\":\"74080\"}")
                .statusCode()).isEqualTo(400);
        HttpResponse<String> created = createCollection(sourceId, ",\"cadence\":\"P7D\"");
        assertThat(created.statusCode()).as(created.body()).isEqualTo(201);
        JsonNode collection = body(created);
        // A new collection starts disabled, and its health state reflects that.
        assertThat(collection.path("enabled").asBoolean()).isFalse();
        assertThat(collection.path("health").path("state").asString()).isEqualTo("DISABLED");
        assertThat(body(createCollection(sourceId, "")).path("error").asString()).isEqualTo("COLLECTION_EXISTS");
        assertThat(body(get(COLLECTIONS + "/" + sourceId, adminToken)).path("cadence").asString()).isEqualTo("P7D");
        // With page_size=1, totalCount equals the number of pages. Pages count from zero, so page
        // total - 1 is the last one; with 5 collections that is page=4, which must hold the one
        // just created.
        long total = body(get(COLLECTIONS + "?page_size=1", adminToken)).path("pagination").path("totalCount").asLong();
        JsonNode newest = body(get(COLLECTIONS + "?page_size=1&page=" + (total - 1), adminToken)).path("results").get(0);
        assertThat(newest.path("sourceId").asLong()).isEqualTo(sourceId);
        // A viewer token is forbidden to read collection configuration.
        assertThat(get(COLLECTIONS + "/" + sourceId, viewerToken).statusCode()).isEqualTo(403);

        long revision = collection.path("revision").asLong();
        // Activation right after creation fails with 409 and lists the codes for the checks that
        // are not yet met.
        HttpResponse<String> blocked = send("PUT", COLLECTIONS + "/" + sourceId + "/activation", adminToken,
                "{\"expectedRevision\":" + revision + ",\"enabled\":true}");
        assertThat(blocked.statusCode()).isEqualTo(409);
        assertThat(body(blocked).path("error").asString()).isEqualTo("COLLECTION_NOT_READY");
        assertThat(body(blocked).path("blockingCodes").toString())
                .contains("ACCESS_POLICY_NOT_ACKNOWLEDGED", "RETENTION_PROFILE_UNAPPROVED");

        JsonNode patched = body(send("PATCH", COLLECTIONS + "/" + sourceId, adminToken,
                "{\"expectedRevision\":" + revision + ",\"retentionProfile\":\"local\",\"publicationPolicy\":\"REVIEW_REQUIRED\"}"));
        // Every successful change raises the revision, and later calls must send the new value.
        assertThat(patched.path("revision").asLong()).isGreaterThan(revision);
        assertThat(patched.path("publicationPolicy").asString()).isEqualTo("REVIEW_REQUIRED");
        // Reusing the revision from before the patch is refused as a conflict, so updates cannot
        // silently overwrite each other.
        HttpResponse<String> stale = send("PATCH", COLLECTIONS + "/" + sourceId, adminToken,
                "{\"expectedRevision\":" + revision + ",\"cadence\":\"P1D\"}");
        assertThat(stale.statusCode()).isEqualTo(409);
        assertThat(body(stale).path("error").asString()).isEqualTo("REVISION_CONFLICT");

        // The acknowledgement must carry the revision returned by the patch. The acknowledging
        // user is taken from the admin token.
        JsonNode acknowledged = body(send("POST", COLLECTIONS + "/" + sourceId + "/acknowledgement", adminToken,
                "{\"expectedRevision\":" + patched.path("revision").asLong()
                        + ",\"accepted\":true,\"policyReference\":\"https://www.la-clusaz.fr/mentions-legales\"}"));
        assertThat(acknowledged.path("acknowledgement").path("acknowledgedBy").asString()).isEqualTo("admin");
        assertThat(acknowledged.path("readiness").path("ready").asBoolean()).as(acknowledged.toString()).isTrue();
        // Activation uses the revision returned by the acknowledgement, and it now succeeds
        // because readiness reports ready.
        JsonNode active = body(send("PUT", COLLECTIONS + "/" + sourceId + "/activation", adminToken,
                "{\"expectedRevision\":" + acknowledged.path("revision").asLong() + ",\"enabled\":true}"));
        assertThat(active.path("enabled").asBoolean()).isTrue();
        assertThat(active.path("health").path("state").asString()).isEqualTo("NOT_STARTED");
    }

    @Test
    void legacyBaselineAdoptsPermitsImportedThroughV1() throws Exception {
        importParcels();
        long sourceId = createPdfSource();
        // nextInt(90000) gives 0 to 89999, so the suffix is a five-digit number from 10000 to
        // 99999; this keeps the reference unlikely to repeat in a database that persists between
        // runs.
        String reference = "PC 074080 25 " + (10000 + ThreadLocalRandom.current().nextInt(90000));
        HttpResponse<String> imported = multipart("/v1/admin/permit/imports/pdf?source_id=" + sourceId, adminToken,
                "avis.pdf", "application/pdf", depositNotice(reference));
        // 202 shows the PDF import is accepted for processing rather than finished in the request.
        assertThat(imported.statusCode()).as(imported.body()).isEqualTo(202);
        JsonNode collection = body(createCollection(sourceId, ""));

        String baseline = COLLECTIONS + "/" + sourceId + "/legacy-baseline";
        JsonNode candidates = body(get(baseline, adminToken));
        // Exactly one candidate is expected for this freshly created source: the permit just
        // uploaded.
        assertThat(candidates.path("results")).hasSize(1);
        JsonNode candidate = candidates.path("results").get(0);
        assertThat(candidate.path("permitReference").asString()).isEqualTo(reference);
        assertThat(candidate.path("state").asString()).isEqualTo("ELIGIBLE");
        // Each selection repeats the candidate's permit id, projection revision and reference, and
        // the call sends a fresh random UUID each time.
        HttpResponse<String> adopted = post(baseline, UUID.randomUUID().toString(), "{\"expectedRevision\":"
                + collection.path("revision").asLong() + ",\"confirmed\":true,\"selections\":[{\"permitId\":"
                + candidate.path("permitId").asLong() + ",\"projectionRevision\":" + candidate.path("projectionRevision").asLong()
                + ",\"permitReference\":\"" + reference + "\"}]}");
        assertThat(adopted.statusCode()).as(adopted.body()).isEqualTo(200);
        assertThat(body(adopted).path("adoptedCount").asInt()).isEqualTo(1);
        // After adoption, the same candidate is listed again with state ADOPTED.
        assertThat(body(get(baseline, adminToken)).path("results").get(0).path("state").asString()).isEqualTo("ADOPTED");
    }

    /** A one-row deposit notice in the table layout the v1 PDF import reads. */
    private static byte[] depositNotice(String reference) throws Exception {
        // Both the document and the buffer are closed by try-with-resources, and the bytes are
        // taken before that happens.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 10);
                // The first row is the column header and the second is the single permit row; the
                // text is plain ASCII, which the standard Helvetica encoding can show.
                String[][] lines = {{"Dossier", "Date de depot", "Procedure"},
                        {reference, "12/03/2025", "Declaration prealable"}};
                for (int line = 0; line < lines.length; line++) {
                    for (int column = 0; column < 3; column++) {
                        content.beginText();
                        // PDF coordinates start at the bottom left, so each row sits 14 points
                        // lower; column 2 of row 1 is drawn at (350, 686).
                        content.newLineAtOffset(50 + 150 * column, 700 - 14 * line);
                        content.showText(lines[line][column]);
                        content.endText();
                    }
                }
            }
            // The page content stream has already been closed by its try block, which must happen
            // before the document is saved.
            document.save(out);
            return out.toByteArray();
        }
    }
}
