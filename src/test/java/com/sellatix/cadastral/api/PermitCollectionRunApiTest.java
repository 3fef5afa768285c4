/*
 * Exercises a collection's run lifecycle through the API and the services behind it. The first
 * test covers an idempotent INITIAL run, an INCREMENTAL run made PARTIAL by a corrupt catalogue
 * document, a retry of its unfinished work, and the history-coverage report. The second test calls
 * the scheduler, recovery and health services directly, after moving due times, leases and failure
 * markers in SQL so each step fires on demand. runOf finds the runs those services start by
 * polling the collection's run list for a given trigger.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Mode;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Scope;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Trigger;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.service.PermitCollectionHealthService;
import com.sellatix.cadastral.service.PermitCollectionRecoveryService;
import com.sellatix.cadastral.service.PermitCollectionScheduler;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

class PermitCollectionRunApiTest extends PermitCollectionTestSupport {
    /**
     * Catalogue id used for a document that starts corrupt and is replaced with a valid PDF before
     * the retry.
     */
    private static final String BROKEN = "6650a1c2e4b0f1a2b3c4ff01";

    @Autowired
    PermitCollectionScheduler scheduler;
    @Autowired
    PermitCollectionRecoveryService recovery;
    @Autowired
    PermitCollectionHealthService health;
    @Autowired
    JdbcPermitCollectionRepository collections;

    @Test
    void initialRunPublishesIncrementalRunSeesNoChangeAndRetryFinishesTheRest() throws Exception {
        importParcels();
        long sourceId = readyCollection("TRUSTED_AUTOMATIC").path("sourceId").asLong();
        // The same Idempotency-Key is sent twice. The second POST must return the first response
        // body unchanged rather than start a second run.
        String key = UUID.randomUUID().toString();
        HttpResponse<String> started = post(COLLECTIONS + "/" + sourceId + "/runs", key, "{\"mode\":\"INITIAL\"}");
        assertThat(started.statusCode()).as(started.body()).isEqualTo(202);
        HttpResponse<String> replayed = post(COLLECTIONS + "/" + sourceId + "/runs", key, "{\"mode\":\"INITIAL\"}");
        assertThat(replayed.statusCode()).isEqualTo(202);
        assertThat(body(replayed)).isEqualTo(body(started));
        long runId = body(started).path("runId").asLong();
        JsonNode initial = awaitRun(runId);
        assertThat(initial.path("status").asString()).as(initial.toString()).isEqualTo("SUCCEEDED");
        assertThat(initial.path("listing").path("state").asString()).isEqualTo("COMPLETE");
        // The three catalogue documents are all listed and all NEW on the first scan.
        assertThat(initial.path("listing").path("observedTotal").asInt()).isEqualTo(3);
        assertThat(initial.path("documents").path("new").asInt()).isEqualTo(3);
        assertThat(body(get(COLLECTIONS + "/" + sourceId + "/runs", adminToken)).path("results")
                .findValuesAsString("runId")).contains(String.valueOf(runId));
        assertThat(body(get(RUNS + runId + "/documents", adminToken)).path("results")
                .findValuesAsString("outcome")).containsExactly("NEW", "NEW", "NEW");
        // Four distinct published permits come from three documents, so at least one document
        // carries more than one permit.
        assertThat(publishedPermits(runId)).isEqualTo(4);

        // With the corrupt document added, the incremental scan sees three unchanged documents and
        // one failure, which leaves the run PARTIAL.
        addCatalogueDocument(BROKEN, corruptPdf());
        try {
            JsonNode incremental = startRun(sourceId, "INCREMENTAL");
            assertThat(incremental.path("status").asString()).as(incremental.toString()).isEqualTo("PARTIAL");
            assertThat(incremental.path("documents").path("unchanged").asInt()).isEqualTo(3);
            assertThat(incremental.path("documents").path("failed").asInt()).isEqualTo(1);

            // The replacement bytes are kept so the stored file downloaded later can be compared
            // with them byte for byte.
            byte[] repaired = uniquePdf("arrete-74080.pdf");
            Files.write(CATALOGUE.resolve(BROKEN + ".pdf"), repaired);
            // Scope UNFINISHED retries the work the partial run left undone. The new run points
            // back to it through retryOfRunId.
            HttpResponse<String> retry = post(RUNS + incremental.path("runId").asLong() + "/retry",
                    UUID.randomUUID().toString(), "{\"scope\":\"UNFINISHED\"}");
            assertThat(retry.statusCode()).as(retry.body()).isEqualTo(202);
            JsonNode retried = awaitRun(body(retry).path("runId").asLong());
            assertThat(retried.path("retryOfRunId").asLong()).isEqualTo(incremental.path("runId").asLong());
            assertThat(retried.path("status").asString()).as(retried.toString()).isEqualTo("SUCCEEDED");

            // latest_version_id for the provider's document id leads to the version stored by the
            // successful retry.
            long versionId = jdbc.queryForObject("SELECT latest_version_id FROM permit_publications"
                    + " WHERE source_id=? AND provider_document_id=?", Long.class, sourceId, BROKEN);
            JsonNode version = body(get("/v2/admin/permit/document-versions/" + versionId, adminToken));
            assertThat(version.path("availability").asString()).isEqualTo("AVAILABLE");
            assertThat(version.path("extractionStatus").asString()).isEqualTo("COMPLETE");
            // download reads raw bytes, so the comparison also covers uniquePdf's random trailing
            // comment.
            HttpResponse<byte[]> file = download("/v2/admin/permit/document-versions/" + versionId + "/file");
            assertThat(file.statusCode()).isEqualTo(200);
            assertThat(Arrays.equals(file.body(), repaired)).isTrue();

            // Coverage counts four publications across the runs. The earlier partial run keeps it
            // not exhaustive, recorded as one incomplete remote run and one failed document
            // attempt.
            JsonNode coverage = body(get(COLLECTIONS + "/" + sourceId + "/history-coverage", adminToken)).path("coverage");
            assertThat(coverage.path("observedPublicationCount").asInt()).isEqualTo(4);
            assertThat(coverage.path("minPublicationDate").asString()).isEqualTo("2024-05-03");
            assertThat(coverage.path("maxPublicationDate").asString()).isEqualTo("2024-07-05");
            assertThat(coverage.path("incompleteRemoteRuns").asInt()).isEqualTo(1);
            assertThat(coverage.path("failedDocumentAttempts").asInt()).isEqualTo(1);
            assertThat(coverage.path("exhaustive").asBoolean()).isFalse();
        } finally {
            removeCatalogueDocument(BROKEN);
        }
    }

    @Test
    void dueWorkIsPolledExpiredClaimsRecoveredAndLongFailuresAlerted() throws Exception {
        importParcels();
        long sourceId = readyCollection("TRUSTED_AUTOMATIC").path("sourceId").asLong();
        // Earlier collections keep their due times out of the way of this poll.
        jdbc.update("UPDATE permit_collection_sources SET next_due_at=now()+interval '1 day',"
                + " next_content_verification_due_at=now()+interval '1 day' WHERE source_id<>?", sourceId);
        // This source alone is made overdue by one minute, so the next poll picks only it.
        jdbc.update("UPDATE permit_collection_sources SET next_due_at=now()-interval '1 minute' WHERE source_id=?", sourceId);
        scheduler.pollDueWork();
        // A first scheduled run on a fresh collection runs in INITIAL mode. runOf retries for up
        // to about ten seconds (100 tries of 100 ms) until the run is listed.
        JsonNode scheduled = awaitRun(runOf(sourceId, "SCHEDULED"));
        assertThat(scheduled.path("status").asString()).as(scheduled.toString()).isEqualTo("SUCCEEDED");
        assertThat(scheduled.path("mode").asString()).isEqualTo("INITIAL");

        // A due content verification plus publications last verified 30 days ago make the next
        // poll start a CONTENT_VERIFICATION run, which finds the three documents unchanged.
        jdbc.update("UPDATE permit_collection_sources SET next_content_verification_due_at=now()-interval '1 minute'"
                + " WHERE source_id=?", sourceId);
        jdbc.update("UPDATE permit_publications SET last_content_verified_at=now()-interval '30 days' WHERE source_id=?", sourceId);
        scheduler.pollDueWork();
        JsonNode verification = awaitRun(runOf(sourceId, "CONTENT_VERIFICATION"));
        assertThat(verification.path("status").asString()).as(verification.toString()).isEqualTo("SUCCEEDED");
        assertThat(verification.path("documents").path("unchanged").asInt()).isEqualTo(3);

        // A worker that died holding its claim: the lease is already expired.
        var abandoned = collections.claim(sourceId, UUID.randomUUID(), Trigger.IMMEDIATE, Scope.FULL_DISCOVERY,
                Mode.INCREMENTAL, Instant.now().minusSeconds(600), Duration.ofSeconds(120)).claim();
        // The claim began 600 s ago with a 120 s lease, so it lapsed 480 s ago. Recovery must
        // report at least one claim and queue a RECOVERY run that points back to the abandoned
        // run.
        assertThat(recovery.recoverExpiredClaims()).isPositive();
        JsonNode recovered = awaitRun(runOf(sourceId, "RECOVERY"));
        assertThat(recovered.path("retryOfRunId").asLong()).isEqualTo(abandoned.runId());
        assertThat(recovered.path("status").asString()).as(recovered.toString()).isEqualTo("SUCCEEDED");

        // Failing since 25 hours with a health code, the source must appear among the ids evaluate
        // returns, and its health state then reads ALERT.
        jdbc.update("UPDATE permit_collection_sources SET failure_since=now()-interval '25 hours',"
                + " health_code='LISTING_INCOMPLETE' WHERE source_id=?", sourceId);
        assertThat(health.evaluate()).contains(sourceId);
        assertThat(body(get(COLLECTIONS + "/" + sourceId, adminToken)).path("health").path("state").asString())
                .isEqualTo("ALERT");
    }

    /**
     * DISTINCT counts each published permit once, even when several provenance rows of the run
     * reach it.
     */
    private int publishedPermits(long runId) {
        return jdbc.queryForObject("SELECT count(DISTINCT r.id) FROM permit_evidence_provenance p JOIN permit_evidence e"
                + " ON e.id=p.evidence_id JOIN permit_records r ON r.id=e.permit_id WHERE p.run_id=? AND r.published",
                Integer.class, runId);
    }

    /**
     * Returns the first run in list order with the given trigger, polling up to 100 times at 100
     * ms. It fails with an AssertionError after about ten seconds.
     */
    private long runOf(long sourceId, String trigger) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            for (JsonNode run : body(get(COLLECTIONS + "/" + sourceId + "/runs", adminToken)).path("results")) {
                if (trigger.equals(run.path("trigger").asString())) {
                    return run.path("runId").asLong();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No " + trigger + " run for source " + sourceId);
    }
}
