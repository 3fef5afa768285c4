/*
 * Drives the review side of permit collection through the admin HTTP API. Exceptions raised by a
 * REVIEW_REQUIRED run are inspected, approved, rejected and retried. Manual uploads to a
 * TRUSTED_AUTOMATIC collection either publish or end PARTIAL. A document removed from the
 * catalogue between two scans surfaces as a MISSING event to acknowledge. Every decision sends the
 * expectedRevision read from a listing, so repeating a decision with that revision is answered
 * with 409. Tests that change the shared catalogue directory undo the change in finally blocks.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class PermitCollectionReviewApiTest extends PermitCollectionTestSupport {
    /**
     * Catalogue id for a document whose PDF starts out corrupt and is overwritten with a valid PDF
     * before the retry.
     */
    private static final String BROKEN = "6650a1c2e4b0f1a2b3c4ff02";
    private static final String EXCEPTIONS = "/v2/admin/permit/collection-exceptions/";

    @Test
    void reviewersApproveRejectInspectProofAndRetryAnIncompleteExtraction() throws Exception {
        importParcels();
        long sourceId = readyCollection("REVIEW_REQUIRED").path("sourceId").asLong();
        // The corrupt PDF is added before the run starts, so the run meets it and raises the
        // EXTRACTION_INCOMPLETE exception that is retried below.
        addCatalogueDocument(BROKEN, corruptPdf());
        try {
            JsonNode run = startRun(sourceId, "INITIAL");
            long runId = run.path("runId").asLong();
            assertThat(run.path("documents").path("awaitingReview").asInt()).as(run.toString()).isEqualTo(3);
            List<JsonNode> pending = new ArrayList<>();
            // page_size=100 keeps every pending exception on one page. The list must hold one
            // EXTRACTION_INCOMPLETE entry and at least two ACCESS_POLICY_REVIEW proposals.
            body(get(RUNS + runId + "/exceptions?review_status=PENDING&page_size=100", adminToken)).path("results")
                    .forEach(pending::add);
            // orElseThrow fails the test if the corrupt PDF did not yield an incomplete
            // extraction.
            JsonNode incomplete = pending.stream().filter(e -> "EXTRACTION_INCOMPLETE".equals(e.path("reasonCode").asString()))
                    .findFirst().orElseThrow();
            List<JsonNode> proposals = pending.stream()
                    .filter(e -> "ACCESS_POLICY_REVIEW".equals(e.path("reasonCode").asString())).toList();
            // Two distinct proposals are needed: the first is approved and the second rejected,
            // and this check guards the get(1) below.
            assertThat(proposals).hasSizeGreaterThanOrEqualTo(2);

            JsonNode approved = proposals.get(0);
            assertThat(body(get(EXCEPTIONS + approved.path("id").asLong(), adminToken)).path("proposal")
                    .path("proposedFields").path("permitReference").asString()).isNotBlank();
            // The proof must be classified ADMIN_ONLY and sent with no-store. orElse("") turns a
            // missing header into a failed contains rather than an exception.
            HttpResponse<String> proof = get(EXCEPTIONS + approved.path("id").asLong() + "/proof", adminToken);
            assertThat(proof.statusCode()).as(proof.body()).isEqualTo(200);
            assertThat(body(proof).path("classification").asString()).isEqualTo("ADMIN_ONLY");
            assertThat(proof.headers().firstValue("Cache-Control").orElse("")).contains("no-store");

            HttpResponse<String> approval = decide(approved, "APPROVE");
            assertThat(approval.statusCode()).as(approval.body()).isEqualTo(200);
            assertThat(body(approval).path("reviewStatus").asString()).isEqualTo("APPROVED");
            assertThat(body(approval).path("review").path("actor").asString()).isEqualTo("admin");
            // approved still carries the revision from before its approval, so this second
            // decision on an already decided exception is refused with 409.
            assertThat(decide(approved, "REJECT").statusCode()).isEqualTo(409);
            HttpResponse<String> rejection = decide(proposals.get(1), "REJECT");
            assertThat(rejection.statusCode()).as(rejection.body()).isEqualTo(200);
            assertThat(body(rejection).path("reviewStatus").asString()).isEqualTo("REJECTED");

            // The corrupt PDF is overwritten with a valid one before the retry, so the retried run
            // can extract it.
            Files.write(CATALOGUE.resolve(BROKEN + ".pdf"), uniquePdf("arrete-74080.pdf"));
            // The retry targets the exception rather than the run, and it sends the exception's
            // revision. 202 means a new run was queued, and that run is then awaited.
            HttpResponse<String> retry = post(EXCEPTIONS + incomplete.path("id").asLong() + "/retry",
                    UUID.randomUUID().toString(), "{\"expectedRevision\":" + incomplete.path("revision").asLong() + "}");
            assertThat(retry.statusCode()).as(retry.body()).isEqualTo(202);
            JsonNode retried = awaitRun(body(retry).path("runId").asLong());
            assertThat(retried.path("retryOfRunId").asLong()).isEqualTo(runId);
            // The retried run links back to the first run and reports one document awaiting
            // review, where the first run reported three.
            assertThat(retried.path("documents").path("awaitingReview").asInt()).as(retried.toString()).isEqualTo(1);
        } finally {
            // Removing the extra document in finally keeps the catalogue as other tests expect it,
            // even when an assertion above fails.
            removeCatalogueDocument(BROKEN);
        }
    }

    @Test
    void manualUploadsPublishAndACorruptPdfEndsIncompleteForReview() throws Exception {
        importParcels();
        long sourceId = readyCollection("TRUSTED_AUTOMATIC").path("sourceId").asLong();
        HttpResponse<String> uploaded = upload(sourceId, "arrete.pdf", uniquePdf("arrete-74080.pdf"));
        assertThat(uploaded.statusCode()).as(uploaded.body()).isEqualTo(202);
        JsonNode manual = awaitRun(body(uploaded).path("runId").asLong());
        assertThat(manual.path("status").asString()).as(manual.toString()).isEqualTo("SUCCEEDED");
        assertThat(manual.path("trigger").asString()).isEqualTo("MANUAL_UPLOAD");
        // The manual run's document list holds exactly one entry, and it reached stage COMPLETED.
        assertThat(body(get(RUNS + manual.path("runId").asLong() + "/documents", adminToken)).path("results")
                .findValuesAsString("stage")).containsExactly("COMPLETED");
        assertThat(manual.path("publicationStatus").asString()).isEqualTo("PUBLISHED");
        // The published permit is reached through provenance, evidence and permit record.
        // queryForObject requires exactly one published record for this run.
        assertThat(jdbc.queryForObject("SELECT r.canonical_reference FROM permit_evidence_provenance p JOIN permit_evidence e"
                + " ON e.id=p.evidence_id JOIN permit_records r ON r.id=e.permit_id WHERE p.run_id=? AND r.published",
                String.class, manual.path("runId").asLong())).isEqualTo("PC 074080 24 00012");

        // A non-PDF upload is refused at request time with 400. corruptPdf starts with a PDF
        // header, so it is accepted with 202 and fails only during extraction, ending the run
        // PARTIAL.
        assertThat(upload(sourceId, "notes.txt", "not a pdf".getBytes()).statusCode()).isEqualTo(400);
        HttpResponse<String> corrupt = upload(sourceId, "broken.pdf", corruptPdf());
        assertThat(corrupt.statusCode()).as(corrupt.body()).isEqualTo(202);
        JsonNode incomplete = awaitRun(body(corrupt).path("runId").asLong());
        assertThat(incomplete.path("status").asString()).as(incomplete.toString()).isEqualTo("PARTIAL");
        assertThat(body(get(RUNS + incomplete.path("runId").asLong() + "/exceptions", adminToken)).path("results")
                .findValuesAsString("reasonCode")).containsExactly("EXTRACTION_INCOMPLETE");

        // The v1 PDF import endpoint also accepts a collection source. The id it returns is
        // awaited on the collection-runs endpoint, and that run reports scope MANUAL.
        HttpResponse<String> v1 = multipart("/v1/admin/permit/imports/pdf?source_id=" + sourceId, adminToken,
                "arrete-v1.pdf", "application/pdf", uniquePdf("arrete-74080.pdf"));
        assertThat(v1.statusCode()).as(v1.body()).isEqualTo(202);
        JsonNode legacy = awaitRun(body(v1).path("id").asLong());
        assertThat(legacy.path("status").asString()).as(legacy.toString()).isEqualTo("SUCCEEDED");
        assertThat(legacy.path("scope").asString()).isEqualTo("MANUAL");
    }

    @Test
    void aDocumentGoneFromACompleteScanIsReportedMissingForAcknowledgement() throws Exception {
        importParcels();
        long sourceId = readyCollection("TRUSTED_AUTOMATIC").path("sourceId").asLong();
        // The INITIAL scan first records every catalogue document as a publication, which the
        // INCREMENTAL scan can then find missing.
        assertThat(startRun(sourceId, "INITIAL").path("status").asString()).isEqualTo("SUCCEEDED");
        String gone = "6650a1c2e4b0f1a2b3c40003";
        // The document's JSON and PDF are read before removal so that finally can write them back
        // even if the incremental run throws.
        String json = Files.readString(CATALOGUE.resolve(gone + ".json"));
        byte[] pdf = Files.readAllBytes(CATALOGUE.resolve(gone + ".pdf"));
        removeCatalogueDocument(gone);
        try {
            // The incremental run is not asserted on directly; its effect is checked through the
            // pending document events below.
            startRun(sourceId, "INCREMENTAL");
        } finally {
            Files.write(CATALOGUE.resolve(gone + ".pdf"), pdf);
            Files.writeString(CATALOGUE.resolve(gone + ".json"), json);
        }
        // The event must point at the publication recorded for the removed document during the
        // INITIAL scan.
        long publicationId = jdbc.queryForObject("SELECT id FROM permit_publications WHERE source_id=?"
                + " AND provider_document_id=?", Long.class, sourceId, gone);
        JsonNode events = body(get(COLLECTIONS + "/" + sourceId + "/document-events?review_status=PENDING", adminToken));
        // Only one document was removed, so exactly one pending event is expected.
        assertThat(events.path("results")).hasSize(1);
        JsonNode missing = events.path("results").get(0);
        assertThat(missing.path("kind").asString()).isEqualTo("MISSING");
        assertThat(missing.path("publicationId").asLong()).isEqualTo(publicationId);

        // The same body, carrying the pre-acknowledgement revision, is posted twice. The second
        // post is therefore stale and answers 409.
        String decision = "{\"expectedRevision\":" + missing.path("revision").asLong()
                + ",\"decision\":\"ACKNOWLEDGE\",\"justification\":\"Withdrawn by the commune\"}";
        HttpResponse<String> acknowledged = post("/v2/admin/permit/document-events/" + missing.path("id").asLong()
                + "/decision", UUID.randomUUID().toString(), decision);
        assertThat(acknowledged.statusCode()).as(acknowledged.body()).isEqualTo(200);
        assertThat(body(acknowledged).path("reviewStatus").asString()).isEqualTo("ACKNOWLEDGED");
        HttpResponse<String> stale = post("/v2/admin/permit/document-events/" + missing.path("id").asLong()
                + "/decision", UUID.randomUUID().toString(), decision);
        assertThat(stale.statusCode()).isEqualTo(409);
    }

    /**
     * Each call uses a fresh Idempotency-Key, so a repeated decision is judged as a new request
     * with the revision the exception had when it was listed, rather than being replayed.
     */
    private HttpResponse<String> decide(JsonNode exception, String decision) throws Exception {
        return post(EXCEPTIONS + exception.path("id").asLong() + "/decision", UUID.randomUUID().toString(),
                "{\"expectedRevision\":" + exception.path("revision").asLong() + ",\"decision\":\"" + decision
                        + "\",\"justification\":\"Checked against the published notice\"}");
    }
}
