/*
 * Persists each step of a permit-collection worker run against PostgreSQL tables, from run start
 * through discovery scans, publication observations, stored document versions, extraction results,
 * outcomes carried over from earlier runs, failures and the final run totals. Every public method
 * except dueSources runs its SQL through owned, which opens a transaction, locks the source row
 * and checks the worker's lease before any write, so a worker whose lease has lapsed cannot change
 * anything. Scope checks repeat in the SQL itself: each write is limited to the claim's source,
 * and content to the source's issuer and commune. dueSources is the read-only poll that chooses
 * which sources a worker should claim next.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.service.PermitCollectionRetentionPolicy;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One instance holds the shared JdbcTemplate and a TransactionTemplate built once from the
 * transaction manager, and delegates run and work-item bookkeeping to the collection, blob and
 * document-event repositories.
 */
@Repository
public class JdbcPermitCollectionProcessingRepository {
  private final JdbcTemplate jdbc;
  private final JdbcPermitCollectionRepository collections;
  private final TransactionTemplate transactions;
  private final JdbcPermitDocumentBlobRepository blobs;
  private final JdbcPermitDocumentEventRepository documentEvents;

  public JdbcPermitCollectionProcessingRepository(JdbcTemplate jdbc,
      JdbcPermitCollectionRepository collections,
      PlatformTransactionManager transactionManager,
      JdbcPermitDocumentBlobRepository blobs,
      JdbcPermitDocumentEventRepository documentEvents) {
    this.jdbc = jdbc;
    this.collections = collections;
    // The template uses default propagation, so nested owned calls join the caller's transaction
    // instead of opening a second one.
    this.transactions = new TransactionTemplate(transactionManager);
    this.blobs = blobs;
    this.documentEvents = documentEvents;
  }

  public JdbcPermitCollectionRepository.CollectionSource initialize(
      JdbcPermitCollectionRepository.Claim claim,
      String actor,
      String correlationId,
      Instant now) {
    // The actor must be non-blank, at most 160 characters and free of control characters. The
    // correlation ID must be 1 to 100 characters drawn from letters, digits, dot, underscore and
    // hyphen; "run-42" passes and "run 42" fails on the space.
    if (actor == null || actor.isBlank() || actor.length() > 160 || actor.chars().anyMatch(Character::isISOControl)
        || correlationId == null || !correlationId.matches("[A-Za-z0-9._-]{1,100}")) {
      throw new IllegalArgumentException("A bounded worker actor and correlation ID are required");
    }
    return owned(claim, now, () -> {
      // orElseThrow raises NoSuchElementException if the source row is gone, which rolls the
      // transaction back.
      var source = collections.findSource(claim.sourceId()).orElseThrow();
      // Stamps the run with the source revision read inside the lock, so the run records exactly
      // the configuration it started with.
      jdbc.update("""
          UPDATE permit_collection_runs SET correlation_id=?, configuration_revision=? WHERE run_id=?
          """, correlationId, source.revision(), claim.runId());
      // import_runs is keyed by the same ID as the collection run, so a single run ID updates both
      // tables.
      jdbc.update("UPDATE import_runs SET requested_by=?, started_at=? WHERE id=?",
          actor, java.sql.Timestamp.from(now), claim.runId());
      // Only a full discovery moves next_due_at forward, by the source's cadence from now; other
      // scopes leave the discovery schedule as it was.
      if (claim.scope() == PermitCollectionTypes.Scope.FULL_DISCOVERY) {
        jdbc.update("UPDATE permit_collection_sources SET next_due_at=? WHERE source_id=?",
            java.sql.Timestamp.from(now.plus(JdbcPermitCollectionRepository.cadence(source.cadence()))),
            claim.sourceId());
      }
      // Re-read after the update so the caller sees the new next_due_at rather than the value from
      // before.
      return collections.findSource(claim.sourceId()).orElseThrow();
    });
  }

  public void recordScan(JdbcPermitCollectionRepository.Claim claim, ScanObservation scan, Instant now) {
    // A complete scan needs a 64-character lowercase hex manifest hash, a non-null page count of
    // at least 1, and an observed total equal to the unique count; for example total 120 with
    // unique 118 is rejected. An incomplete scan must carry no hash. Only FULL_DISCOVERY and
    // UNFINISHED runs may record a scan.
    if (scan == null || claim == null || (claim.scope() != PermitCollectionTypes.Scope.FULL_DISCOVERY
        && claim.scope() != PermitCollectionTypes.Scope.UNFINISHED)
        || scan.unknownDateCount() < 0 || negative(scan.observedTotal()) || negative(scan.observedUnique())
        || negative(scan.pageCount())
        || scan.complete() && (scan.manifestHash() == null || !scan.manifestHash().matches("[0-9a-f]{64}")
            || scan.observedTotal() == null || !scan.observedTotal().equals(scan.observedUnique())
            || scan.pageCount() == null || scan.pageCount() < 1)
        || !scan.complete() && scan.manifestHash() != null) {
      throw new IllegalArgumentException("A coherent discovery observation is required");
    }
    owned(claim, now, () -> {
      // listing_verified_at is set only for a complete scan; an incomplete scan writes null over
      // any earlier value for this run.
      jdbc.update("""
          UPDATE permit_collection_runs SET listing_state=?, scan_manifest_hash=?, listing_verified_at=?,
              observed_total=?, observed_unique=?, page_count=?, publication_date_min=?,
              publication_date_max=?, unknown_date_count=? WHERE run_id=?
          """, scan.complete() ? "COMPLETE" : "INCOMPLETE", scan.manifestHash(),
          scan.complete() ? java.sql.Timestamp.from(now) : null, scan.observedTotal(), scan.observedUnique(),
          scan.pageCount(), scan.minPublicationDate(), scan.maxPublicationDate(), scan.unknownDateCount(),
          claim.runId());
      return null;
    });
  }

  public void attachPublicationMetadata(JdbcPermitCollectionRepository.Claim claim, long publicationId,
      String documentType, String originalFileName, Instant now) {
    // Null type and file name are allowed and clear the stored values; only their length is
    // bounded, 40 and 512 characters.
    if (publicationId <= 0 || documentType != null && documentType.length() > 40
        || originalFileName != null && originalFileName.length() > 512) {
      throw new IllegalArgumentException("Publication metadata exceeds its bounded shape");
    }
    owned(claim, now, () -> {
      var updated = jdbc.update("""
          UPDATE permit_publications SET document_type=?, original_file_name=?
           WHERE id=? AND source_id=?
          """, documentType, originalFileName, publicationId, claim.sourceId());
      // The update is limited to the claim's source, so a publication ID owned by another source
      // matches no row and is reported as not found rather than as a conflict.
      if (updated != 1) {
        throw new PermitCollectionException("PUBLICATION_NOT_FOUND", HttpStatus.NOT_FOUND,
            "Publication does not belong to this collection");
      }
      return null;
    });
  }

  public long observePublication(JdbcPermitCollectionRepository.Claim claim, PublicationObservation observation,
      boolean completeManifest, Instant now, Duration interval) {
    // The interval is checked before the observation because refreshByteClock later multiplies it
    // into a SQL interval.
    validateInterval(interval);
    // The metadata fingerprint is required, while listing and detail fingerprints are optional;
    // any fingerprint given must be 64 lowercase hex characters. A complete manifest is accepted
    // only from FULL_DISCOVERY or UNFINISHED runs.
    if (observation == null || observation.metadataFingerprint() == null
        || !observation.metadataFingerprint().matches("[0-9a-f]{64}")
        || observation.listingFingerprint() != null
            && !observation.listingFingerprint().matches("[0-9a-f]{64}")
        || observation.detailFingerprint() != null
            && !observation.detailFingerprint().matches("[0-9a-f]{64}")
        || completeManifest && claim.scope() != PermitCollectionTypes.Scope.FULL_DISCOVERY
        && claim.scope() != PermitCollectionTypes.Scope.UNFINISHED) {
      throw new IllegalArgumentException("A verified publication observation is required");
    }
    return owned(claim, now, () -> {
      // The run ID is passed only for a complete manifest, so publications seen during a partial
      // listing are not tied to this run's manifest.
      var id = collections.upsertObservedRemotePublication(claim.sourceId(), observation.providerDocumentId(),
          observation.title(), observation.publishedAt(), observation.expiresAt(),
          observation.providerUpdatedAt(), observation.archived(), observation.enableWeb(),
          observation.providerStatus(), observation.metadataFingerprint(), observation.versionHint(),
          now, completeManifest ? claim.runId() : null);
      // This nested call goes through owned again and joins the same transaction; it repeats the
      // lock and lease check, then sets type and file name on the row just upserted.
      attachPublicationMetadata(claim, id, observation.documentType(), observation.originalFileName(), now);
      // COALESCE keeps the stored listing or detail fingerprint whenever this observation has
      // none, so a listing-only pass does not erase a fingerprint taken from the detail page.
      jdbc.update("""
          UPDATE permit_publications SET listing_metadata_fingerprint=COALESCE(?, listing_metadata_fingerprint),
              detail_metadata_fingerprint=COALESCE(?, detail_metadata_fingerprint) WHERE id=? AND source_id=?
          """, observation.listingFingerprint(), observation.detailFingerprint(), id, claim.sourceId());
      documentEvents.observePublication(claim, id, observation.archived(), observation.expiresAt(), now);
      // Observing a publication can change its document type or add a remote row, so the source's
      // next byte-verification time is recomputed in the same transaction.
      refreshByteClock(claim.sourceId(), now, interval);
      return id;
    });
  }

  public long registerVersion(JdbcPermitCollectionRepository.Claim claim, long publicationId,
      JdbcPermitDocumentBlobRepository.StoredBlob blob, String filename, Instant receipt, String profile,
      Instant documentDeadline, Instant now) {
    // The receipt must not be later than now and the document deadline must be strictly after the
    // receipt; a deadline equal to the receipt is rejected.
    if (blob == null || publicationId <= 0 || profile == null || profile.isBlank() || receipt == null
        || now == null || receipt.isAfter(now) || documentDeadline == null || !documentDeadline.isAfter(receipt)) {
      throw new IllegalArgumentException("Owned content, receipt and document retention are required");
    }
    return owned(claim, now, () -> {
      // The join must return exactly one row: the source must use the given retention profile, the
      // publication must be a REMOTE one of this source, and the blob must share the source's
      // issuer and commune, match hash and length, and be AVAILABLE.
      var bound = jdbc.queryForObject("""
          SELECT COUNT(*) FROM permit_collection_sources pcs
            JOIN permit_publications pp ON pp.source_id=pcs.source_id
            JOIN permit_document_blobs b ON b.issuer_key=pcs.issuer_key AND b.commune_code=pcs.commune_code
           WHERE pcs.source_id=? AND pcs.retention_profile=? AND pp.id=? AND pp.origin='REMOTE'
             AND b.id=? AND b.sha256=? AND b.byte_length=? AND b.availability='AVAILABLE'
          """, Integer.class, claim.sourceId(), profile, publicationId, blob.blobId(), blob.reference().sha256(),
          blob.reference().byteLength());
      if (bound != 1) {
        throw new PermitCollectionException("DOCUMENT_VERSION_CONFLICT", HttpStatus.CONFLICT,
            "Content is not available in this publication's issuer and commune scope");
      }
      // Remote versions carry no manual upload key and take the receipt instant as their received
      // time.
      var version = collections.addPublicationVersion(claim.sourceId(), claim.runId(), publicationId,
          blob.blobId(), null, filename, blob.reference().sha256(), "REMOTE", receipt);
      // An existing retention profile is kept. LEAST means the retention deadline can only move
      // earlier; PostgreSQL's LEAST skips NULL, so a row without a deadline takes the new one.
      jdbc.update("""
          UPDATE source_documents SET retention_profile=COALESCE(retention_profile, ?),
              retention_deadline=LEAST(retention_deadline, ?) WHERE id=?
          """, profile, java.sql.Timestamp.from(documentDeadline), version);
      return version;
    });
  }

  public void snapshotRetention(JdbcPermitCollectionRepository.Claim claim, long versionId,
      PermitCollectionRetentionPolicy.Deadlines deadlines, Instant now) {
    // Each of the three deadlines must be strictly after now; a single missing or past deadline
    // rejects the whole snapshot.
    if (versionId <= 0 || now == null || deadlines == null || deadlines.evidence() == null
        || deadlines.audit() == null || deadlines.events() == null
        || !deadlines.evidence().isAfter(now) || !deadlines.audit().isAfter(now)
        || !deadlines.events().isAfter(now)) {
      throw new IllegalArgumentException("Complete approved version retention deadlines are required");
    }
    owned(claim, now, () -> {
      // COALESCE fills only deadlines that are still missing, so the first snapshot wins. The
      // write is limited to versions created by this run.
      jdbc.update("""
          UPDATE source_documents SET
              evidence_retention_deadline=COALESCE(evidence_retention_deadline,?),
              audit_retention_deadline=COALESCE(audit_retention_deadline,?),
              events_retention_deadline=COALESCE(events_retention_deadline,?)
          WHERE id=? AND source_id=? AND run_id=?
          """, java.sql.Timestamp.from(deadlines.evidence()), java.sql.Timestamp.from(deadlines.audit()),
          java.sql.Timestamp.from(deadlines.events()), versionId, claim.sourceId(), claim.runId());
      // This check drops the run filter, so a version from an earlier run passes when its earlier
      // snapshot is already complete, even though the update above changed nothing for it.
      var retained = jdbc.queryForObject("""
          SELECT COUNT(*) FROM source_documents WHERE id=? AND source_id=?
              AND evidence_retention_deadline IS NOT NULL AND audit_retention_deadline IS NOT NULL
              AND events_retention_deadline IS NOT NULL
          """, Integer.class, versionId, claim.sourceId());
      if (retained != 1) {
        throw new PermitCollectionException("RETENTION_SNAPSHOT_UNAVAILABLE", HttpStatus.CONFLICT,
            "The original version has no complete approved retention snapshot");
      }
      return null;
    });
  }

  public Instant evidenceRetentionDeadline(JdbcPermitCollectionRepository.Claim claim, long versionId, Instant now) {
    return owned(claim, now, () -> {
      // Spring's queryForObject throws when no row matches, so an unknown or foreign version fails
      // before the null check.
      var deadline = jdbc.queryForObject("""
          SELECT evidence_retention_deadline FROM source_documents WHERE id=? AND source_id=?
          """, java.sql.Timestamp.class, versionId, claim.sourceId());
      // The deadline must be strictly after now; a deadline equal to now already counts as expired
      // and yields 410 GONE.
      if (deadline == null || !deadline.toInstant().isAfter(now)) {
        throw new PermitCollectionException("EVIDENCE_PURGED", HttpStatus.GONE,
            "Original approved evidence retention is unavailable or expired");
      }
      return deadline.toInstant();
    });
  }

  public JdbcPermitDocumentBlobRepository.StoredBlob registerContent(
      JdbcPermitCollectionRepository.Claim claim, PermitDocumentStorage.BlobReference reference, Instant receipt,
      Instant documentDeadline, Instant now) {
    return owned(claim, now, () -> {
      var source = collections.findSource(claim.sourceId()).orElseThrow();
      // The source is read inside the lock so the issuer and commune comparison uses current
      // values; a null reference also fails here, as a conflict.
      if (reference == null || !source.issuerKey().equals(reference.issuerKey())
          || !source.communeCode().equals(reference.communeCode())) {
        throw new PermitCollectionException("DOCUMENT_VERSION_CONFLICT", HttpStatus.CONFLICT,
            "Content does not belong to this issuer and commune");
      }
      return blobs.register(reference, receipt, documentDeadline);
    });
  }

  public long registerManualVersion(JdbcPermitCollectionRepository.Claim claim, String fileName,
      JdbcPermitDocumentBlobRepository.StoredBlob blob, Instant documentsDeadline, Instant now) {
    // Only the claim's scope is checked before the lock; blob scope and retention are checked
    // inside the transaction.
    if (claim.scope() != PermitCollectionTypes.Scope.MANUAL) {
      throw new IllegalArgumentException("Manual admission requires a manual run");
    }
    return owned(claim, now, () -> {
      var source = collections.findSource(claim.sourceId()).orElseThrow();
      var reference = blob.reference();
      // Besides scope, hash and length, the blob's own retention must still run past now, so bytes
      // about to expire are refused.
      var scoped = jdbc.queryForObject("""
          SELECT COUNT(*) FROM permit_document_blobs
          WHERE id=? AND issuer_key=? AND commune_code=? AND availability='AVAILABLE'
              AND sha256=? AND byte_length=? AND retention_deadline>?
          """, Long.class, blob.blobId(), source.issuerKey(), source.communeCode(), reference.sha256(),
          reference.byteLength(), java.sql.Timestamp.from(now));
      // The reference's issuer and commune are compared to the source as well, because the query
      // matches blob rows by ID and does not read the reference's own scope fields.
      if (scoped == null || scoped != 1 || !reference.issuerKey().equals(source.issuerKey())
          || !reference.communeCode().equals(source.communeCode())) {
        throw new IllegalArgumentException("Manual bytes must be available in the source's retained scope");
      }
      // The upload key comes from the content hash, so identical bytes always produce the same
      // work and upload key; it serves as both when the work item is recorded.
      var uploadKey = "manual-" + reference.sha256();
      // A manual version has no publication and takes now as its received time.
      var versionId = collections.addPublicationVersion(claim.sourceId(), claim.runId(), null,
          blob.blobId(), uploadKey, fileName, reference.sha256(), "MANUAL", now);
      // The inner COALESCE fills a missing deadline before LEAST, so the stored deadline ends up
      // no later than documentsDeadline whether or not one existed; the source's profile is used
      // only when the version has none.
      jdbc.update("""
          UPDATE source_documents SET retention_profile=COALESCE(retention_profile,?),
              retention_deadline=LEAST(COALESCE(retention_deadline,?),?)
          WHERE id=? AND source_id=?
          """, source.retentionProfile(), java.sql.Timestamp.from(documentsDeadline),
          java.sql.Timestamp.from(documentsDeadline), versionId, claim.sourceId());
      // The new work item starts in PENDING, which is one of the stages manualInputs returns.
      collections.recordWorkOutcome(claim, uploadKey, uploadKey, null, "PENDING", null, null, now);
      // A new manual upload is reported as NEW with every dossier count at zero until processing
      // fills them in.
      collections.recordWorkReport(claim, uploadKey, versionId, "NEW",
          new JdbcPermitCollectionRepository.DossierCounts(0, 0, 0, 0, 0, 0), now);
      return versionId;
    });
  }

  /**
   * One manual work item ready to parse, carrying the stored blob reference needed to read its
   * bytes.
   */
  public record ManualInput(String workKey, long versionId, long blobId, Instant receivedAt,
      PermitDocumentStorage.BlobReference reference) {}

  public List<ManualInput> manualInputs(JdbcPermitCollectionRepository.Claim claim, Instant now) {
    // Eligibility comes from collections.isManualClaim rather than the claim's scope field.
    if (!collections.isManualClaim(claim)) {
      throw new IllegalArgumentException("Manual inputs require a manual run");
    }
    // Returns only PENDING or PARSING work items whose manual version matches on upload key, whose
    // blob lies in the source's issuer and commune with the source's retention profile, and whose
    // blob and version retention both run past now. Items come in work-item ID order, so repeated
    // calls list them in the same order.
    return owned(claim, now, () -> jdbc.query("""
        SELECT wi.work_key, sd.id AS version_id, sd.received_at, b.id AS blob_id,
            b.issuer_key, b.commune_code, b.sha256, b.byte_length, b.storage_key, b.encryption_key_id
        FROM permit_collection_work_items wi
        JOIN source_documents sd ON sd.id=wi.document_version_id AND sd.source_id=wi.source_id
            AND sd.origin='MANUAL' AND sd.publication_id IS NULL AND sd.manual_upload_key=wi.manual_upload_key
        JOIN permit_collection_sources cs ON cs.source_id=wi.source_id
        JOIN permit_document_blobs b ON b.id=sd.blob_id AND b.issuer_key=cs.issuer_key
            AND b.commune_code=cs.commune_code AND sd.retention_profile=cs.retention_profile
        WHERE wi.run_id=? AND wi.source_id=? AND wi.stage IN ('PENDING','PARSING')
            AND b.availability='AVAILABLE' AND b.retention_deadline>?
            AND sd.retention_deadline>?
        ORDER BY wi.id
        """, (rs, row) -> new ManualInput(rs.getString("work_key"), rs.getLong("version_id"),
        rs.getLong("blob_id"), rs.getTimestamp("received_at").toInstant(),
        new PermitDocumentStorage.BlobReference(rs.getString("issuer_key"), rs.getString("commune_code"),
            rs.getString("sha256"), rs.getLong("byte_length"), rs.getString("storage_key"),
            rs.getString("encryption_key_id"))), claim.runId(), claim.sourceId(),
        java.sql.Timestamp.from(now), java.sql.Timestamp.from(now)));
  }

  public void recordExtraction(JdbcPermitCollectionRepository.Claim claim, long publicationId, long versionId,
      PermitDocumentExtractor.ExtractionResult result, Instant now) {
    // Remote extraction needs a positive publication ID and is refused on manual claims, the
    // reverse of the check in recordManualExtraction.
    if (publicationId <= 0 || collections.isManualClaim(claim)) {
      throw new IllegalArgumentException("Remote extraction requires its publication");
    }
    recordBoundExtraction(claim, publicationId, versionId, result, now);
  }

  public void recordManualExtraction(JdbcPermitCollectionRepository.Claim claim, long versionId,
      PermitDocumentExtractor.ExtractionResult result, Instant now) {
    if (!collections.isManualClaim(claim)) {
      throw new IllegalArgumentException("Manual extraction requires a manual run");
    }
    recordBoundExtraction(claim, null, versionId, result, now);
  }

  private void recordBoundExtraction(JdbcPermitCollectionRepository.Claim claim, Long publicationId, long versionId,
      PermitDocumentExtractor.ExtractionResult result, Instant now) {
    // Every typed field of the result is required and the extracted document must report at least
    // one page.
    if (result == null || result.completeness() == null || result.parserProfile() == null
        || result.parserVersion() == null || result.pageCount() < 1 || versionId <= 0) {
      throw new IllegalArgumentException("A bound version and typed extraction outcome are required");
    }
    owned(claim, now, () -> {
      // IS NOT DISTINCT FROM lets a null publication ID match manual rows, and the origin is
      // chosen from the same null test. A manual call (null, MANUAL) therefore can never update a
      // remote version, and the other way round.
      var updated = jdbc.update("""
          UPDATE source_documents SET extraction_status=?, parser_profile=?, parser_version=?, page_count=?
           WHERE id=? AND publication_id IS NOT DISTINCT FROM ? AND source_id=? AND origin=?
          """, result.completeness().name(), result.parserProfile(), result.parserVersion(),
          result.pageCount(), versionId, publicationId, claim.sourceId(), publicationId == null ? "MANUAL" : "REMOTE");
      if (updated != 1) {
        throw new PermitCollectionException("DOCUMENT_VERSION_CONFLICT", HttpStatus.CONFLICT,
            "Extraction version does not belong to this publication");
      }
      return null;
    });
  }

  public boolean carryManualReviewOutcome(JdbcPermitCollectionRepository.Claim claim, long versionId,
      String workKey, Instant now) {
    if (!collections.isManualClaim(claim)) {
      throw new IllegalArgumentException("Manual review replay requires manual input");
    }
    return owned(claim, now, () -> {
      // A version counts as reviewed when it has an import exception that is not ASSOCIATE and
      // that either carries evidence, has no reason code, or has a reason other than
      // EXTRACTION_INCOMPLETE or UNSUPPORTED_DOCUMENT, the same filter the review counts use.
      var reviewed = Boolean.TRUE.equals(jdbc.queryForObject("""
          SELECT EXISTS(
              SELECT 1 FROM import_exceptions ie JOIN source_documents sd ON sd.id=ie.document_version_id
              WHERE sd.id=? AND sd.source_id=? AND sd.origin='MANUAL' AND ie.action<>'ASSOCIATE'
                AND (ie.evidence_id IS NOT NULL OR ie.reason_code IS NULL
                  OR ie.reason_code NOT IN ('EXTRACTION_INCOMPLETE','UNSUPPORTED_DOCUMENT'))
          )
          """, Boolean.class, versionId, claim.sourceId()));
      // Versions with no such exception are left untouched and false tells the caller to process
      // them normally.
      if (reviewed) {
        carryRetainedVersionOutcome(claim, null, versionId, workKey, now);
      }
      return reviewed;
    });
  }

  public PermitCollectionTypes.WorkStage carryVersionOutcome(JdbcPermitCollectionRepository.Claim claim,
      long publicationId, long versionId, String workKey, Instant now) {
    // Remote entry point; the boxed publication ID is never null here, so the manual checks in the
    // shared method do not apply.
    return carryRetainedVersionOutcome(claim, publicationId, versionId, workKey, now);
  }

  private PermitCollectionTypes.WorkStage carryRetainedVersionOutcome(JdbcPermitCollectionRepository.Claim claim,
      Long publicationId, long versionId, String workKey, Instant now) {
    return owned(claim, now, () -> {
      var version = collections.findVersion(versionId).orElseThrow();
      // The version must belong to the claim's source and to the same publication, with null
      // matching only null. A null publication additionally requires a MANUAL version on a manual
      // claim.
      if (version.sourceId() != claim.sourceId() || !java.util.Objects.equals(publicationId, version.publicationId())
          || publicationId == null && (!"MANUAL".equals(version.origin()) || !collections.isManualClaim(claim))) {
        throw new PermitCollectionException("DOCUMENT_VERSION_CONFLICT", HttpStatus.CONFLICT,
            "Reused version does not belong to this publication");
      }
      // Picks the newest terminal work item for this version from any other run, ordered by
      // highest run ID and then highest item ID; null if the version never reached a terminal
      // stage elsewhere.
      var previous = jdbc.query("""
          SELECT stage, outcome_code FROM permit_collection_work_items WHERE source_id=? AND publication_id IS NOT DISTINCT FROM ?
            AND document_version_id=? AND run_id<>? AND stage IN
              ('COMPLETED','AWAITING_REVIEW','UNSUPPORTED','FAILED','CANCELLED')
           ORDER BY run_id DESC, id DESC LIMIT 1
          """, (rs, row) -> new PreviousOutcome(rs.getString(1), rs.getString(2)), claim.sourceId(),
          publicationId, versionId, claim.runId()).stream().findFirst().orElse(null);
      // Exceptions are first folded per candidate key: any REJECTED makes the candidate rejected,
      // otherwise any PENDING makes it pending, otherwise it is approved. all_approved is false
      // when no candidate exists, because of the COUNT check.
      var reviews = jdbc.queryForObject("""
          SELECT COUNT(*) FILTER (WHERE disposition='PENDING') AS pending,
                 COUNT(*) FILTER (WHERE disposition='REJECTED') AS rejected,
                 COUNT(*)>0 AND BOOL_AND(disposition='APPROVED') AS all_approved
            FROM (
              SELECT candidate_key,
                CASE WHEN BOOL_OR(review_status='REJECTED') THEN 'REJECTED'
                     WHEN BOOL_OR(review_status='PENDING') THEN 'PENDING' ELSE 'APPROVED' END AS disposition
                FROM import_exceptions WHERE document_version_id=? AND action<>'ASSOCIATE'
                  AND (evidence_id IS NOT NULL OR reason_code IS NULL
                    OR reason_code NOT IN ('EXTRACTION_INCOMPLETE','UNSUPPORTED_DOCUMENT'))
              GROUP BY candidate_key
            ) candidate_reviews
          """, (rs, row) -> new ReviewCounts(rs.getInt("pending"), rs.getInt("rejected"),
          rs.getBoolean("all_approved")), versionId);
      var previousStage = previous == null ? null : previous.stage();
      // Review blocks first: any pending or rejected candidate, or an earlier AWAITING_REVIEW not
      // yet fully approved, stays AWAITING_REVIEW. Otherwise COMPLETED needs a complete extraction
      // plus either an earlier COMPLETED or full approval; then an earlier UNSUPPORTED is kept;
      // everything else becomes FAILED. For example, an earlier AWAITING_REVIEW with no candidates
      // gives allApproved false and so stays AWAITING_REVIEW.
      var stage = reviews.pending() > 0 || reviews.rejected() > 0
          || "AWAITING_REVIEW".equals(previousStage) && !reviews.allApproved() ? PermitCollectionTypes.WorkStage.AWAITING_REVIEW
          : ("COMPLETED".equals(previousStage) || reviews.allApproved())
              && "COMPLETE".equals(version.extractionStatus()) ? PermitCollectionTypes.WorkStage.COMPLETED
              : "UNSUPPORTED".equals(previousStage) ? PermitCollectionTypes.WorkStage.UNSUPPORTED
              : PermitCollectionTypes.WorkStage.FAILED;
      // Accepted counts distinct record keys whose evidence has a permit and no blocking
      // unapproved exception; unassociated counts those of them whose permit has no ACTIVE link.
      // Other stages report all zeros.
      var counts = stage == PermitCollectionTypes.WorkStage.COMPLETED || stage == PermitCollectionTypes.WorkStage.AWAITING_REVIEW
          ? jdbc.queryForObject("""
              SELECT COUNT(DISTINCT ep.record_key) AS accepted,
                COUNT(DISTINCT ep.record_key) FILTER (WHERE NOT EXISTS
                    (SELECT 1 FROM permit_links pl WHERE pl.permit_id=e.permit_id AND pl.status='ACTIVE')) AS unassociated
              FROM permit_evidence_provenance ep JOIN permit_evidence e ON e.id=ep.evidence_id
             WHERE ep.version_id=? AND e.permit_id IS NOT NULL AND NOT EXISTS
               (SELECT 1 FROM import_exceptions ie WHERE ie.document_version_id=ep.version_id
                 AND ie.candidate_key=ep.record_key AND ie.review_status<>'APPROVED'
                 AND ie.action<>'ASSOCIATE'
                 AND (ie.evidence_id IS NOT NULL OR ie.reason_code IS NULL
                   OR ie.reason_code NOT IN ('EXTRACTION_INCOMPLETE','UNSUPPORTED_DOCUMENT')))
              """, (rs, row) -> new JdbcPermitCollectionRepository.DossierCounts(0, 0,
              rs.getInt("accepted"), reviews.rejected(), reviews.pending(), rs.getInt("unassociated")), versionId)
          : new JdbcPermitCollectionRepository.DossierCounts(0, 0, 0, 0, 0, 0);
      // Rejection takes precedence over a pending review, then the earlier run's reason is reused,
      // and the generic blocked code is used only when none applies.
      var reasonCode = stage == PermitCollectionTypes.WorkStage.COMPLETED ? null
          : reviews.rejected() > 0 ? "REJECTED_PROPOSAL_BLOCKED"
          : reviews.pending() > 0 ? "CANDIDATE_REVIEW_REQUIRED"
          : previous != null && previous.reason() != null ? previous.reason() : "PREVIOUS_PUBLICATION_OUTCOME_BLOCKED";
      // For a manual version the work key also serves as the manual upload key, matching how
      // registerManualVersion stored it.
      collections.recordWorkOutcome(claim, workKey, publicationId == null ? workKey : null, publicationId,
          stage.name(), reasonCode, stage == PermitCollectionTypes.WorkStage.COMPLETED ? null
              : "Previous publication outcome remains unresolved", now);
      // A completed carry-over is reported as UNCHANGED, because no new content was processed.
      collections.recordWorkReport(claim, workKey, versionId, stage == PermitCollectionTypes.WorkStage.COMPLETED
          ? "UNCHANGED" : stage.name(), counts, now);
      return stage;
    });
  }

  public boolean recordProcessingFailure(JdbcPermitCollectionRepository.Claim claim, long publicationId,
      String workKey, String code, Instant now) {
    // The code must start with an uppercase letter and be 2 to 80 characters of uppercase letters,
    // digits or underscores, so "PARSE_ERROR" passes and "parse-error" fails.
    if (publicationId <= 0 || code == null || !code.matches("[A-Z][A-Z0-9_]{1,79}")) {
      throw new IllegalArgumentException("An owned publication and sanitized failure code are required");
    }
    return owned(claim, now, () -> {
      var stage = jdbc.query("""
          SELECT stage FROM permit_collection_work_items WHERE run_id=? AND publication_id=? AND work_key=?
          """, (rs, row) -> rs.getString(1), claim.runId(), publicationId, workKey).stream().findFirst()
          .orElse(null);
      // A work item already in a terminal stage keeps its outcome and false is returned. A missing
      // item, or one still in progress, is marked FAILED.
      if (stage != null && Set.of("COMPLETED", "AWAITING_REVIEW", "UNSUPPORTED", "FAILED", "CANCELLED").contains(stage)) {
        return false;
      }
      collections.recordWorkOutcome(claim, workKey, null, publicationId, "FAILED", code,
          "Document processing failed; previously published data was preserved", now);
      return true;
    });
  }

  public void summarizeWork(JdbcPermitCollectionRepository.Claim claim, Instant now) {
    owned(claim, now, () -> {
      // Recounts this run's work items from scratch rather than adding to stored values, so
      // calling it again gives the same totals. COALESCE turns sums over an empty run into 0.
      jdbc.update("""
          UPDATE permit_collection_runs cr SET
              document_new_count=counts.new_count, document_changed_count=counts.changed_count,
              document_unchanged_count=counts.unchanged_count, document_unsupported_count=counts.unsupported_count,
              document_failed_count=counts.failed_count, document_awaiting_review_count=counts.review_count,
              dossier_created_count=counts.created, dossier_updated_count=counts.updated,
              dossier_unchanged_count=counts.unchanged, dossier_rejected_count=counts.rejected,
              dossier_awaiting_review_count=counts.awaiting_review, dossier_unassociated_count=counts.unassociated
          FROM (SELECT COUNT(*) FILTER (WHERE stage='COMPLETED' AND document_outcome='NEW') AS new_count,
              COUNT(*) FILTER (WHERE stage='COMPLETED' AND document_outcome='CHANGED') AS changed_count,
              COUNT(*) FILTER (WHERE stage='COMPLETED' AND document_outcome='UNCHANGED') AS unchanged_count,
              COUNT(*) FILTER (WHERE stage='UNSUPPORTED') AS unsupported_count,
              COUNT(*) FILTER (WHERE stage IN ('FAILED','CANCELLED')) AS failed_count,
              COUNT(*) FILTER (WHERE stage='AWAITING_REVIEW') AS review_count,
              COALESCE(SUM(dossier_created_count),0) AS created, COALESCE(SUM(dossier_updated_count),0) AS updated,
              COALESCE(SUM(dossier_unchanged_count),0) AS unchanged, COALESCE(SUM(dossier_rejected_count),0) AS rejected,
              COALESCE(SUM(dossier_awaiting_review_count),0) AS awaiting_review,
              COALESCE(SUM(dossier_unassociated_count),0) AS unassociated
              FROM permit_collection_work_items WHERE run_id=?) counts WHERE cr.run_id=?
          """, claim.runId(), claim.runId());
      // Must follow the first update because it reads the run counters just written in the same
      // transaction. With created 2, updated 1, unchanged 4, rejected 0 and awaiting review 1,
      // processed is 8 and published is 3; unassociated dossiers are not part of processed. Any
      // AWAITING_REVIEW item outranks COMPLETED for the publication status.
      jdbc.update("""
          UPDATE import_runs ir SET
            processed_count=cr.dossier_created_count+cr.dossier_updated_count+cr.dossier_unchanged_count
              +cr.dossier_rejected_count+cr.dossier_awaiting_review_count,
            published_count=cr.dossier_created_count+cr.dossier_updated_count,
            updated_count=cr.dossier_updated_count, skipped_count=cr.dossier_unchanged_count,
            rejected_count=cr.dossier_rejected_count,
            publication_status=CASE
            WHEN EXISTS(SELECT 1 FROM permit_collection_work_items WHERE run_id=? AND stage='AWAITING_REVIEW')
              THEN 'AWAITING_REVIEW'
            WHEN EXISTS(SELECT 1 FROM permit_collection_work_items WHERE run_id=? AND stage='COMPLETED')
              THEN 'PUBLISHED' ELSE 'NOT_PUBLISHED' END
            FROM permit_collection_runs cr WHERE ir.id=? AND cr.run_id=ir.id
          """, claim.runId(), claim.runId(), claim.runId());
      return null;
    });
  }

  public void recordByteVerification(JdbcPermitCollectionRepository.Claim claim, long publicationId,
      long versionId, Instant now, Duration interval) {
    validateInterval(interval);
    if (publicationId <= 0 || versionId <= 0) {
      throw new IllegalArgumentException("Publication and bounded byte-verification interval are required");
    }
    owned(claim, now, () -> {
      // The update succeeds only if the version belongs to this remote publication. It copies the
      // current metadata fingerprint as the verified content fingerprint, so a later metadata
      // change can be compared against it.
      var updated = jdbc.update("""
          UPDATE permit_publications pp SET last_content_verified_at=?,
              content_metadata_fingerprint=metadata_fingerprint, latest_version_id=?
           WHERE id=? AND source_id=? AND origin='REMOTE' AND EXISTS (SELECT 1 FROM source_documents sd
              WHERE sd.id=? AND sd.source_id=pp.source_id AND sd.publication_id=pp.id)
          """, java.sql.Timestamp.from(now), versionId, publicationId, claim.sourceId(), versionId);
      if (updated != 1) {
        throw new PermitCollectionException("PUBLICATION_NOT_FOUND", HttpStatus.NOT_FOUND,
            "Remote publication does not belong to this collection");
      }
      refreshByteClock(claim.sourceId(), now, interval);
      return null;
    });
  }

  /**
   * Sets the source's next byte-verification time to the earliest due time among its remote pdf
   * publications: now for any never verified, otherwise last verification plus the interval. With
   * a 2-day interval and a last check at T, that publication is due at T plus 172800 seconds. MIN
   * gives NULL when the source has no such publications, which clears the due time.
   */
  private void refreshByteClock(long sourceId, Instant now, Duration interval) {
    jdbc.update("""
        UPDATE permit_collection_sources SET next_content_verification_due_at=(
            SELECT MIN(CASE WHEN last_content_verified_at IS NULL THEN ?::timestamptz
                ELSE last_content_verified_at + (? * INTERVAL '1 second') END)
              FROM permit_publications WHERE source_id=? AND origin='REMOTE' AND document_type='pdf')
         WHERE source_id=?
        """, java.sql.Timestamp.from(now), interval.toSeconds(), sourceId, sourceId);
  }

  public void defer(JdbcPermitCollectionRepository.Claim claim, Instant notBefore, Instant now) {
    if (notBefore == null || now == null || !notBefore.isAfter(now)) {
      throw new IllegalArgumentException("Remote deferral must be in the future");
    }
    owned(claim, now, () -> {
      // GREATEST never moves an existing deferral earlier; in PostgreSQL it skips NULL, so an
      // unset value takes notBefore.
      jdbc.update("UPDATE permit_collection_sources SET remote_not_before=GREATEST(remote_not_before, ?)\n"
          + " WHERE source_id=?\n", java.sql.Timestamp.from(notBefore), claim.sourceId());
      return null;
    });
  }

  public void preserveV1ManualPublication(JdbcPermitCollectionRepository.Claim claim, Instant now) {
    // Requires a MANUAL scope and only sets the manual_automatic_publication flag on this run.
    if (claim == null || claim.scope() != PermitCollectionTypes.Scope.MANUAL) {
      throw new IllegalArgumentException("Only a newly admitted manual upload can preserve v1 publication policy");
    }
    owned(claim, now, () -> {
      jdbc.update("UPDATE permit_collection_runs SET manual_automatic_publication=true WHERE run_id=?",
          claim.runId());
      return null;
    });
  }

  public void recordFailure(JdbcPermitCollectionRepository.Claim claim, String code, String summary, Instant now) {
    // The code follows the same pattern as recordProcessingFailure; the summary must be non-blank,
    // at most 500 characters and free of control characters.
    if (code == null || !code.matches("[A-Z][A-Z0-9_]{1,79}") || summary == null || summary.isBlank()
        || summary.length() > 500 || summary.chars().anyMatch(Character::isISOControl)) {
      throw new IllegalArgumentException("Failure code and summary must be bounded and sanitized");
    }
    owned(claim, now, () -> {
      jdbc.update("UPDATE permit_collection_runs SET reason_code=? WHERE run_id=?",
          code, claim.runId());
      jdbc.update("UPDATE import_runs SET error_summary=? WHERE id=?", summary, claim.runId());
      // Manual runs do not affect source health. COALESCE keeps the time of the first failure,
      // while health_code always takes the latest code.
      if (!collections.isManualClaim(claim)) {
        jdbc.update("UPDATE permit_collection_sources SET failure_since=COALESCE(failure_since, ?), health_code=?\n"
            + " WHERE source_id=?\n", java.sql.Timestamp.from(now), code, claim.sourceId());
      }
      return null;
    });
  }

  public List<Long> dueSources(Instant now, Duration contentLead, int limit) {
    // The content lead must be at least one hour and strictly below seven days, and at most two
    // sources are returned per poll.
    if (now == null || contentLead == null || contentLead.compareTo(Duration.ofHours(1)) < 0
        || contentLead.compareTo(Duration.ofDays(7)) >= 0 || limit < 1 || limit > 2) {
      throw new IllegalArgumentException("Bounded source polling and verification lead are required");
    }
    // Read-only and outside owned, so it takes no lock. A source qualifies when it is enabled, has
    // an acknowledged policy and a retention profile, has a free or expired lease, is not
    // deferred, and either its discovery is due now or its content verification falls due within
    // the lead. Sources due for discovery sort first, then by their earlier due time, with source
    // ID breaking ties.
    return jdbc.query("""
        SELECT pcs.source_id FROM permit_collection_sources pcs JOIN permit_sources ps ON ps.id=pcs.source_id
         WHERE pcs.collection_enabled AND ps.enabled AND pcs.policy_acknowledged_at IS NOT NULL
           AND pcs.retention_profile IS NOT NULL AND (pcs.lease_owner IS NULL OR pcs.lease_expires_at<=?)
           AND (pcs.remote_not_before IS NULL OR pcs.remote_not_before<=?)
           AND (pcs.next_due_at<=? OR pcs.next_content_verification_due_at<=?)
         ORDER BY CASE WHEN pcs.next_due_at<=? THEN 0 ELSE 1 END,
                  LEAST(pcs.next_due_at, pcs.next_content_verification_due_at), pcs.source_id LIMIT ?
        """, (rs, row) -> rs.getLong(1), java.sql.Timestamp.from(now), java.sql.Timestamp.from(now),
        java.sql.Timestamp.from(now), java.sql.Timestamp.from(now.plus(contentLead)),
        java.sql.Timestamp.from(now), limit);
  }

  // Runs the action in a transaction after locking the source row and confirming the lease is still held.
  private <T> T owned(JdbcPermitCollectionRepository.Claim claim, Instant now, Supplier<T> action) {
    // Checked before opening the transaction, so a missing claim or clock never takes a lock.
    if (claim == null || now == null) throw new IllegalArgumentException("Owned work and a clock instant are required");
    return transactions.execute(status -> {
      // The row lock makes concurrent writers on one source wait, so the lease check and the
      // action see the same state until commit.
      jdbc.query("SELECT source_id FROM permit_collection_sources WHERE source_id=? FOR UPDATE",
          (rs, row) -> rs.getLong(1), claim.sourceId());
      // Any exception thrown here or by the action rolls back the whole transaction, including
      // writes made by nested owned calls.
      if (!collections.owns(claim, now)) {
        throw new PermitCollectionException("LEASE_STALE", HttpStatus.CONFLICT, "Collection work is expired or fenced");
      }
      return action.get();
    });
  }

  /**
   * Null counts as not negative; complete scans are checked separately to require non-null values.
   */
  private static boolean negative(Integer value) {
    return value != null && value < 0;
  }

  private static void validateInterval(Duration interval) {
    // Both bounds are inclusive: exactly one day and exactly seven days are accepted.
    if (interval == null || interval.compareTo(Duration.ofDays(1)) < 0
        || interval.compareTo(Duration.ofDays(7)) > 0) {
      throw new IllegalArgumentException("A one-to-seven-day byte-verification interval is required");
    }
  }

  /**
   * Counts are boxed so that an incomplete scan can leave them null; only unknownDateCount is
   * always present.
   */
  public record ScanObservation(boolean complete, String manifestHash, Integer observedTotal,
      Integer observedUnique, Integer pageCount, LocalDate minPublicationDate, LocalDate maxPublicationDate,
      int unknownDateCount) {}

  public record PublicationObservation(String providerDocumentId, String title, LocalDate publishedAt,
      LocalDate expiresAt, Instant providerUpdatedAt, Boolean archived, Boolean enableWeb, String providerStatus,
      String metadataFingerprint, String versionHint, String documentType, String originalFileName,
      String listingFingerprint, String detailFingerprint) {
    /**
     * Leaves both optional fingerprints null, so observePublication keeps whatever listing and
     * detail fingerprints are already stored.
     */
    public PublicationObservation(String providerDocumentId, String title, LocalDate publishedAt,
        LocalDate expiresAt, Instant providerUpdatedAt, Boolean archived, Boolean enableWeb,
        String providerStatus, String metadataFingerprint, String versionHint, String documentType,
        String originalFileName) {
      this(providerDocumentId, title, publishedAt, expiresAt, providerUpdatedAt, archived, enableWeb,
          providerStatus, metadataFingerprint, versionHint, documentType, originalFileName, null, null);
    }
  }
}
