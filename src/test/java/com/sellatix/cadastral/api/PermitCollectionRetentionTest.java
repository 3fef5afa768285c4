/*
 * Exercises the retention purge end to end. A manual upload is collected to completion, and the
 * test reads the ids its run wrote. It then backdates the retention deadlines of that upload's
 * extraction, proof and blob rows and calls purgeExpired directly. Finally it checks the remaining
 * rows, the blob's availability, the file endpoint and the audit trail. The ids can only be read
 * once awaitRun has returned a finished run.
 */
package com.sellatix.cadastral.api;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.service.PermitCollectionRetentionService;

import java.net.http.HttpResponse;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import tools.jackson.databind.JsonNode;

class PermitCollectionRetentionTest extends PermitCollectionTestSupport {

    @Autowired
    PermitCollectionRetentionService retention;

    @Test
    void purgeRemovesExpiredExtractionsProofsAndBlobsAndAuditsEachOne() throws Exception {
        importParcels();
        long sourceId = readyCollection("TRUSTED_AUTOMATIC").path("sourceId").asLong();
        // uniquePdf gives this upload content of its own, so the blob about to be expired is not
        // one that uploads in other tests resolve to.
        HttpResponse<String> uploaded = upload(sourceId, "arrete.pdf", uniquePdf("arrete-74080.pdf"));
        JsonNode run = awaitRun(body(uploaded).path("runId").asLong());
        assertThat(run.path("status").asString()).as(run.toString()).isEqualTo("SUCCEEDED");
        // The chain run to version to blob to extraction yields the three ids the purge must act
        // on. Each queryForObject fails if it finds zero rows or more than one.
        long versionId = jdbc.queryForObject("SELECT id FROM source_documents WHERE run_id=?", Long.class,
                run.path("runId").asLong());
        long blobId = jdbc.queryForObject("SELECT blob_id FROM source_documents WHERE id=?", Long.class, versionId);
        long extractionId = jdbc.queryForObject("SELECT id FROM permit_content_extractions WHERE blob_id=?", Long.class, blobId);

        // Only rows of this upload's own content expire; evidence is shared with other runs.
        jdbc.update("UPDATE permit_content_extractions SET retention_deadline=now()-interval '1 second' WHERE blob_id=?", blobId);
        // Proofs are expired by document version rather than by blob, matching the assertion below
        // that counts proofs per version.
        jdbc.update("UPDATE permit_evidence_provenance SET retention_deadline=now()-interval '1 second' WHERE version_id=?", versionId);
        jdbc.update("UPDATE permit_document_blobs SET retention_deadline=now()-interval '1 second' WHERE id=?", blobId);
        // The purge is called in-process rather than through HTTP, so its effects can be asserted
        // as soon as it returns, with no polling.
        retention.purgeExpired(100, "system-retention", UUID.randomUUID().toString());

        assertThat(jdbc.queryForObject("SELECT count(*) FROM permit_content_extractions WHERE blob_id=?", Integer.class,
                blobId)).isZero();
        // Provenance rows may remain; only those still holding a protected_proof are counted, and
        // none may be left.
        assertThat(jdbc.queryForObject("SELECT count(*) FROM permit_evidence_provenance WHERE version_id=?"
                + " AND protected_proof IS NOT NULL", Integer.class, versionId)).isZero();
        // The blob row is kept and marked PURGED rather than deleted, and the version's file
        // endpoint then answers 410 Gone.
        assertThat(jdbc.queryForObject("SELECT availability FROM permit_document_blobs WHERE id=?", String.class, blobId))
                .isEqualTo("PURGED");
        HttpResponse<String> file = get("/v2/admin/permit/document-versions/" + versionId + "/file", adminToken);
        assertThat(file.statusCode()).isEqualTo(410);
        // Audit entries are matched by any of the three ids stored in the query_params JSON.
        // contains rather than containsExactly tolerates extra entries, such as one per provenance
        // row.
        assertThat(jdbc.queryForList("SELECT query_params->>'reasonCode' FROM audit_logs WHERE action_type='COLLECTION_RETENTION'"
                + " AND (query_params->>'blobId'=? OR query_params->>'extractionId'=?"
                + " OR query_params->>'provenanceId' IN (SELECT id::text FROM permit_evidence_provenance WHERE version_id=?))",
                String.class, String.valueOf(blobId), String.valueOf(extractionId), versionId))
                .contains("DOCUMENT_RETENTION_EXPIRED", "EXTRACTION_RETENTION_EXPIRED", "PROOF_RETENTION_EXPIRED");
    }
}
