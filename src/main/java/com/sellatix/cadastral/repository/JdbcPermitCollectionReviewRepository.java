/*
 * Serves administrator review of import exceptions raised by permit collection runs. Reads go
 * through the shared QUERY, which joins each exception to its run, source, evidence and document
 * rows. mapException then turns each row into a CollectionException: it reveals the protected
 * asserted fields and works out which decisions are still permitted. proof reveals the retained
 * snippet only after checking that candidate, document version, source scope, retention and page
 * binding all agree. Writes rely on row locks taken inside a transaction plus optimistic checks on
 * review_revision and projection_revision; any mismatch raises the REVIEW_STALE conflict.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.ProtectedEvidencePayload;
import com.sellatix.cadastral.ingestion.reconciliation.PermitReviewEligibility;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

@Repository
public class JdbcPermitCollectionReviewRepository {
  /**
   * Whitelist of asserted-field keys that may appear in a proposal; any other key in the revealed
   * payload is dropped.
   */
  private static final Set<String> PROPOSED_FIELDS = Set.of("permitReference", "family", "status",
      "depositDate", "decisionDate", "workDescription", "parcelReferenceOriginal",
      "procedureCategory", "procedureCategoryOriginal");

  private final JdbcTemplate jdbc;
  private final ProtectedEvidencePayload protection;
  private final ObjectMapper mapper;
  private final JdbcPermitParcelReferenceRepository parcelReferences;
  private final JdbcPermitEvidenceRepository evidenceRepository;

  public JdbcPermitCollectionReviewRepository(JdbcTemplate jdbc, ProtectedEvidencePayload protection,
      ObjectMapper mapper, JdbcPermitParcelReferenceRepository parcelReferences,
      JdbcPermitEvidenceRepository evidenceRepository) {
    this.jdbc = jdbc;
    this.protection = protection;
    this.mapper = mapper;
    this.parcelReferences = parcelReferences;
    this.evidenceRepository = evidenceRepository;
  }

  /**
   * One timestamp is taken per call so every retention comparison in the mapping uses the same
   * instant; no matching row becomes a 404 rather than an empty result.
   */
  public CollectionException get(long exceptionId) {
    if (exceptionId <= 0) throw new IllegalArgumentException("Exception ID must be positive");
    var now = Instant.now();
    return jdbc.query(QUERY + " WHERE ie.id=?", (rs, i) -> mapException(rs, now), exceptionId).stream().findFirst()
        .orElseThrow(() -> new PermitCollectionException("COLLECTION_EXCEPTION_NOT_FOUND",
            HttpStatus.NOT_FOUND, "Collection exception was not found"));
  }

  /**
   * The caller supplies now, so retention is judged at the caller's instant rather than the
   * database clock.
   */
  public ExceptionProof proof(long exceptionId, Instant now) {
    if (exceptionId <= 0 || now == null) {
      throw new IllegalArgumentException("A valid exception and time are required");
    }
    return jdbc.query("""
        SELECT ie.id, ie.review_revision, cr.source_id, ie.evidence_id, ie.document_version_id,
               ep.evidence_id AS bound_evidence_id, ep.pages, ep.record_location, ep.protected_proof,
               ep.record_key, sd.page_count, ep.retention_deadline,
               e.issuer_key=pcs.issuer_key AND e.commune_code=pcs.commune_code AS scope_matches
          FROM import_exceptions ie
          JOIN permit_collection_runs cr ON cr.run_id=ie.run_id
          LEFT JOIN permit_collection_sources pcs ON pcs.source_id=cr.source_id
          LEFT JOIN permit_evidence e ON e.id=ie.evidence_id
          LEFT JOIN source_documents sd ON sd.id=ie.document_version_id AND sd.source_id=cr.source_id
          LEFT JOIN permit_evidence_provenance ep ON ep.evidence_id=ie.evidence_id
            AND ep.version_id=sd.id AND ep.source_id=cr.source_id AND ep.record_key=ie.candidate_key
         WHERE ie.id=?
        """, (rs, i) -> {
      // An exception without evidence has nothing to reveal and is reported as a conflict; a
      // broken binding further down is treated as an integrity fault instead.
      var evidenceId = rs.getObject("evidence_id", Long.class);
      if (evidenceId == null) throw new PermitCollectionException("REVIEW_PROOF_UNAVAILABLE",
          HttpStatus.CONFLICT, "This exception has no complete candidate proof");
      // bound_evidence_id is null when no provenance row matches the evidence, version, source and
      // candidate key. scope_matches reads as false when it is SQL NULL (missing source or
      // evidence), so both cases are refused.
      if (rs.getObject("bound_evidence_id", Long.class) == null || !rs.getBoolean("scope_matches")) {
        throw new IllegalStateException("Exception proof does not belong to its candidate, document and source");
      }
      var deadline = rs.getTimestamp("retention_deadline");
      // The deadline must be strictly after now; a deadline equal to now counts as expired, and so
      // does missing ciphertext.
      if (deadline == null || !deadline.toInstant().isAfter(now) || rs.getBytes("protected_proof") == null) {
        throw new PermitCollectionException("DOCUMENT_PURGED", HttpStatus.GONE,
            "Protected proof retention has expired");
      }
      var pageCount = rs.getObject("page_count", Integer.class);
      List<Integer> pages = List.of((Integer[]) rs.getArray("pages").getArray());
      // Pages must be unique and lie within 1..page_count. For example, with page_count 3, [1,3]
      // passes, while [0], [4] and [2,2] each fail.
      if (pageCount == null || pageCount < 1 || pages.isEmpty()
          || pages.stream().anyMatch(page -> page < 1 || page > pageCount)
          || Set.copyOf(pages).size() != pages.size()) {
        throw new IllegalStateException("Exception proof page binding is invalid");
      }
      var versionId = rs.getLong("document_version_id");
      // The stored bytes are revealed with a context string built from the evidence id, the
      // document version and the record key, i.e. the same triple that the provenance join
      // matched.
      var snippet = new String(protection.reveal(rs.getBytes("protected_proof"),
          "permit-evidence-proof:v1:" + evidenceId + ":" + versionId + ":"
              + rs.getString("record_key")), StandardCharsets.UTF_8);
      // A revealed snippet longer than 2,000 characters is refused instead of being truncated.
      if (snippet.length() > 2_000) throw new IllegalStateException("Exception proof exceeds the retained bound");
      // The classification is always the literal ADMIN_ONLY.
      return new ExceptionProof(exceptionId, rs.getLong("review_revision"), rs.getLong("source_id"),
          versionId, evidenceId, pageCount, pages, rs.getString("record_location"), snippet,
          "ADMIN_ONLY");
    }, exceptionId).stream().findFirst().orElseThrow(() -> new PermitCollectionException(
        "COLLECTION_EXCEPTION_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection exception was not found"));
  }

  /**
   * Expects a row shaped by QUERY. Throws IllegalStateException when linked evidence is not bound
   * to its document and source.
   */
  private CollectionException mapException(ResultSet rs, Instant now) throws SQLException {
    var evidenceId = rs.getObject("evidence_id", Long.class);
    var originalReference = rs.getString("original_reference");
    // For association exceptions only the parcel reference is surfaced, and only the association
    // route can make them approvable.
    var associationOnly = "ASSOCIATE".equals(rs.getString("action"));
    Map<String, Object> fields = new LinkedHashMap<>();
    var deadline = rs.getTimestamp("approval_retention_deadline");
    // Assertions count as retained only while the evidence deadline is strictly after now and the
    // ciphertext is still stored. Otherwise the proposal fields stay empty and the approval checks
    // below fail.
    var retainedAssertions = deadline != null && deadline.toInstant().isAfter(now)
        && rs.getBytes("asserted_fields") != null;
    if (evidenceId != null) {
      // Linked evidence needs both a digest (used as reveal context) and a bound provenance row;
      // missing either is an integrity error, not a review state.
      if (rs.getString("evidence_digest") == null || !rs.getBoolean("bound_evidence")) {
        throw new IllegalStateException("Exception evidence does not belong to its document and source");
      }
      if (retainedAssertions) {
        var assertions = mapper.readValue(protection.reveal(rs.getBytes("asserted_fields"),
            "permit-evidence-fields:v1:" + rs.getString("evidence_digest")), new TypeReference<Map<String, Object>>() {});
        assertions.forEach((field, value) -> {
          // Null values and non-whitelisted keys are skipped. When associationOnly is true, only
          // parcelReferenceOriginal passes.
          if (PROPOSED_FIELDS.contains(field) && value != null
              && (!associationOnly || "parcelReferenceOriginal".equals(field))) fields.put(field, value);
        });
      }
    }
    var decidedAt = rs.getTimestamp("reviewed_at") == null ? null : rs.getTimestamp("reviewed_at").toInstant();
    var reviewStatus = rs.getString("review_status");
    var permitId = rs.getObject("permit_id", Long.class);
    // The conditions short-circuit, so evidenceRepository.resolve runs only for a pending CREATE
    // with REFERENCE_AMBIGUOUS, retained assertions and matching scope. A true scope match implies
    // a non-null commune, which makes the trim call reachable only when the commune exists.
    var correctedReference = "PENDING".equals(reviewStatus) && !associationOnly
        && "CREATE".equals(rs.getString("action")) && retainedAssertions
        && rs.getBoolean("approval_scope_matches")
        && "REFERENCE_AMBIGUOUS".equals(rs.getString("reason_code"))
        && PermitReviewEligibility.correctedReferenceSpacing(rs.getString("reason_code"),
            rs.getString("confidence"), originalReference, permitId,
            evidenceRepository.resolve(rs.getString("approval_issuer"),
                rs.getString("approval_commune").trim(), originalReference));
    // Once correctedReference holds, the confidence is passed as DEMONSTRATED in place of the
    // stored value. Identity match, retained proof and retained assertions must hold as well.
    var retainedDemonstrated = rs.getBoolean("approval_identity_matches")
        && rs.getBoolean("approval_proof_retained") && retainedAssertions
        && PermitReviewEligibility.demonstratedRetainedEvidence(
        correctedReference ? "DEMONSTRATED" : rs.getString("confidence"),
        rs.getBoolean("approval_scope_matches"), rs.getString("approval_extraction_status"),
        deadline == null ? null : deadline.toInstant(), now);
    // Parcel choices are computed only for a pending UNASSOCIATED_PARCEL association on a known
    // permit. Reads pass lock=false; associate repeats the lookup with locks.
    List<Long> candidateParcels = associationOnly && retainedDemonstrated && permitId != null
        && "PENDING".equals(reviewStatus) && "UNASSOCIATED_PARCEL".equals(rs.getString("reason_code"))
        ? associationParcelChoices(permitId, fields.get("parcelReferenceOriginal"), rs.getString("approval_commune"),
            rs.getObject("projection_revision", Long.class), false) : List.of();
    // Approval is offered through exactly three routes, each requiring retainedDemonstrated: a
    // non-association ACCESS_POLICY_REVIEW, a corrected reference, or an association that has at
    // least one parcel choice.
    var approvalEligible = retainedDemonstrated && (("ACCESS_POLICY_REVIEW".equals(rs.getString("reason_code")) && !associationOnly)
        || correctedReference || (associationOnly && !candidateParcels.isEmpty()));
    // The message is chosen in order: lost retention first, then corrected reference, then
    // association, then the generic text. A non-pending exception gets no permitted decisions; an
    // ineligible one gets only REJECT. Every reviewed status other than APPROVED is reported as
    // REJECT.
    return new CollectionException(rs.getLong("id"), rs.getLong("run_id"), rs.getLong("source_id"),
        rs.getString("reason_code"), evidenceId != null && !retainedAssertions
        ? "Protected candidate retention is unavailable; approval is disabled" : correctedReference && approvalEligible
        ? "Reference spacing is now recognized; inspect retained proof before approving this new dossier" : associationOnly
        ? "Association warning does not block the published dossier" : "Document candidate requires administrator review",
        reviewStatus, rs.getLong("review_revision"), permitId,
        rs.getObject("document_version_id", Long.class), rs.getObject("work_item_id", Long.class),
        originalReference, permitId == null ? List.of() : List.of(permitId), evidenceId == null ? null
        : new Proposal(rs.getString("action"), Map.copyOf(fields), List.of(evidenceId),
        rs.getObject("projection_revision", Long.class), candidateParcels, !"PENDING".equals(reviewStatus)
        ? List.of() : approvalEligible ? List.of("APPROVE", "REJECT") : List.of("REJECT")),
        decidedAt == null ? null : new Review(rs.getString("reviewed_by"), decidedAt,
        "APPROVED".equals(reviewStatus) ? "APPROVE" : "REJECT", rs.getString("review_comment")));
  }

  /**
   * Returns an empty list when the reference is not a non-blank string or when commune or baseline
   * is null. Otherwise it returns choices only if the count below is exactly 1: a published permit
   * at the baseline revision in that commune, whose parcel reference matches after trimming and
   * upper-casing, and which has no ACTIVE link.
   */
  private List<Long> associationParcelChoices(long permitId, Object reference, String commune,
    Long baseline, boolean lock) {
  if (!(reference instanceof String text) || text.isBlank() || commune == null || baseline == null) return List.of();
  var eligible = jdbc.queryForObject("""
      SELECT COUNT(*) FROM permit_records pr
       WHERE pr.id=? AND pr.published=true AND pr.projection_revision=? AND pr.commune_code=?
         AND UPPER(BTRIM(pr.parcel_reference_original))=UPPER(BTRIM(?))
         AND NOT EXISTS (SELECT 1 FROM permit_links pl WHERE pl.permit_id=pr.id AND pl.status='ACTIVE')
      """, Integer.class, permitId, baseline, commune.trim(), text);
  // The lock flag is handed through to the parcel lookup, so callers inside a transaction can lock
  // the resolved parcels.
  return eligible == 1 ? parcelReferences.resolve(text, permitId, lock) : List.of();
}

/**
 * Re-checks under locks everything that mapException decided without locks, then writes the links,
 * the permit's parcel and the selection record in a single transaction.
 */
@Transactional
public long associate(CollectionException exception, List<Long> selectedParcelIds, Instant now) {
  // The proposal must still be an ASSOCIATE for UNASSOCIATED_PARCEL on a known permit, and the
  // caller must select at least one parcel.
  if (exception.proposal() == null || !"ASSOCIATE".equals(exception.proposal().action())
      || !"UNASSOCIATED_PARCEL".equals(exception.reasonCode()) || exception.permitId() == null
      || selectedParcelIds.isEmpty()) throw associationNotAllowed();
  // Inner joins: if any of the source, evidence, document or bound provenance rows is missing, the
  // list is empty and the size check below refuses.
  var binding = jdbc.query("""
      SELECT e.confidence, e.permit_id, e.issuer_key=pcs.issuer_key AND e.commune_code=pcs.commune_code AS scope_matches,
             pcs.commune_code, sd.extraction_status,
             LEAST(e.retention_deadline, ep.retention_deadline) AS retention_deadline,
             e.retention_deadline IS NOT NULL AND ep.retention_deadline IS NOT NULL
                 AND e.asserted_fields IS NOT NULL AND ep.protected_proof IS NOT NULL AS retained_payloads
        FROM import_exceptions ie JOIN permit_collection_runs cr ON cr.run_id=ie.run_id
        JOIN permit_collection_sources pcs ON pcs.source_id=cr.source_id
        JOIN permit_evidence e ON e.id=ie.evidence_id
        JOIN source_documents sd ON sd.id=ie.document_version_id AND sd.source_id=cr.source_id
        JOIN permit_evidence_provenance ep ON ep.evidence_id=e.id AND ep.version_id=sd.id
          AND ep.source_id=cr.source_id AND ep.record_key=ie.candidate_key
       WHERE ie.id=? FOR UPDATE OF e, sd, ep
      """, (rs, i) -> {
    // PostgreSQL LEAST returns the earlier of the two deadlines. retained_payloads also demands
    // that both deadlines and both payloads are non-null, so neither can be skipped. The mapper
    // returns the source commune for the parcel lookup.
    var deadline = rs.getTimestamp("retention_deadline");
    if (rs.getBoolean("retained_payloads") && exception.permitId().equals(rs.getObject("permit_id", Long.class))
        && PermitReviewEligibility.demonstratedRetainedEvidence(rs.getString("confidence"),
        rs.getBoolean("scope_matches"), rs.getString("extraction_status"),
        deadline == null ? null : deadline.toInstant(), now)) return rs.getString("commune_code");
    throw associationNotAllowed();
  }, exception.id());
  // Zero rows means one of the inner joins found nothing, which is refused like any other failed
  // check.
  if (binding.size() != 1) throw associationNotAllowed();
  // Choices are recomputed with lock=true from the stored proposal and the locked commune, not
  // taken from the caller.
  var choices = associationParcelChoices(exception.permitId(),
      exception.proposal().proposedFields().get("parcelReferenceOriginal"), binding.getFirst(),
      exception.proposal().baselineProjectionRevision(), true);
  // List.equals compares order too, so the selection must be the complete current set in resolved
  // order. Choices [7,9] against a selection of [9,7] is refused.
  if (!choices.equals(selectedParcelIds)) throw associationNotAllowed();
  // The first resolved parcel becomes the permit's primary parcel, while every choice receives a
  // link.
  var parcelId = choices.getFirst();
  for (var selectedParcelId : choices) {
    // Upserting reactivates a link that already exists instead of failing on the parcel/permit
    // key.
    jdbc.update("""
        INSERT INTO permit_links(parcel_id,permit_id,status) VALUES (?,?,'ACTIVE')
        ON CONFLICT (parcel_id,permit_id) DO UPDATE SET status='ACTIVE', updated_at=CURRENT_TIMESTAMP
        """, selectedParcelId, exception.permitId());
  }
  // This optimistic check matches only at the baseline revision and bumps the revision, so a
  // second approval of the same proposal finds no row and goes stale.
  var updated = jdbc.update("""
      UPDATE permit_records SET parcel_id=?, projection_revision=projection_revision+1,
        updated_at=CURRENT_TIMESTAMP WHERE id=? AND projection_revision=?
      """, parcelId, exception.permitId(), exception.proposal().baselineProjectionRevision());
  if (updated != 1) throw stale();
  // The JSONB concatenation adds or overwrites selectedParcelIds and keeps the other proposal
  // keys.
  jdbc.update("UPDATE import_exceptions SET proposal=proposal || CAST(? AS JSONB) WHERE id=?",
      mapper.writeValueAsString(Map.of("selectedParcelIds", choices)), exception.id());
  return exception.permitId();
}

/**
 * A single conflict is shared by every association refusal, so callers cannot tell which check
 * failed.
 */
private static PermitCollectionException associationNotAllowed() {
  return new PermitCollectionException("REVIEW_NOT_ALLOWED", HttpStatus.CONFLICT,
      "Association approval requires the complete current demonstrated communal parcel set and retained evidence");
}

  /**
   * pageSize must be 1 to 100 and page zero-based. A review status filter, when given, must be
   * PENDING, APPROVED or REJECTED.
   */
  public JdbcPermitCollectionRepository.Page<CollectionException> list(long runId, int page, int pageSize,
      String reviewStatus) {
    if (runId <= 0 || page < 0 || pageSize < 1 || pageSize > 100
        || reviewStatus != null && !Set.of("PENDING", "APPROVED", "REJECTED").contains(reviewStatus)) {
      throw new IllegalArgumentException("Exception run, pagination or review status is invalid");
    }
    // An unknown run gives 404 here, rather than an empty page.
    if (jdbc.queryForObject("SELECT COUNT(*) FROM permit_collection_runs WHERE run_id=?", Long.class, runId) != 1L) {
      throw new PermitCollectionException("COLLECTION_RUN_NOT_FOUND", HttpStatus.NOT_FOUND, "Collection run was not found");
    }
    // The count queries import_exceptions without an alias, while the page query uses the ie
    // alias, so the same condition is written twice.
    var filter = " WHERE run_id=?" + (reviewStatus == null ? "" : " AND review_status=?");
    var countArgs = reviewStatus == null ? new Object[] {runId} : new Object[] {runId, reviewStatus};
    // The offset is computed as a long; for example page 3 with pageSize 50 gives offset 150, and
    // large page numbers cannot overflow int.
    var args = reviewStatus == null ? new Object[] {runId, pageSize, (long) page * pageSize}
        : new Object[] {runId, reviewStatus, pageSize, (long) page * pageSize};
    var total = jdbc.queryForObject("SELECT COUNT(*) FROM import_exceptions" + filter, Long.class, countArgs);
    var resultFilter = " WHERE ie.run_id=?" + (reviewStatus == null ? "" : " AND ie.review_status=?");
    var now = Instant.now();
    // Pages are ordered by id descending, newest first, and the same now is used for every row on
    // the page.
    var results = jdbc.query(QUERY + resultFilter + " ORDER BY ie.id DESC LIMIT ? OFFSET ?",
        (rs, i) -> mapException(rs, now), args);
    return new JdbcPermitCollectionRepository.Page<>(results,
        new JdbcPermitCollectionRepository.Pagination(page, pageSize, total));
  }

  /**
   * Locking and the conditional update run in one transaction, so the locks are held until the
   * decision is written.
   */
  @Transactional
  public CollectionException reject(long exceptionId, long revision, String actor, String justification, Instant now) {
    lockPending(exceptionId, revision);
    return recordDecision(exceptionId, revision, "REJECTED", null, actor, justification, now);
  }

  /**
   * First reads the exception without locks, then locks the source row, the exception row and,
   * when one is linked, the permit row, in that order.
   */
  public CollectionException lockPending(long exceptionId, long revision) {
    var exception = get(exceptionId);
    jdbc.query("SELECT source_id FROM permit_collection_sources WHERE source_id=? FOR UPDATE",
        (rs, i) -> rs.getLong(1), exception.sourceId());
    var locked = jdbc.query("""
        SELECT ie.review_revision, ie.review_status, ie.projection_revision
          FROM import_exceptions ie
         WHERE ie.id=? FOR UPDATE OF ie
        """, (rs, i) -> new Revision(rs.getLong("review_revision"), rs.getString("review_status"),
        rs.getObject("projection_revision", Long.class)), exceptionId).getFirst();
    if (exception.permitId() != null) {
      var current = jdbc.queryForObject("SELECT projection_revision FROM permit_records WHERE id=? FOR UPDATE", Long.class, exception.permitId());
      // A linked permit whose projection moved since the exception was raised, or an exception
      // with no recorded projection revision, is stale.
      if (locked.projectionRevision() == null || !locked.projectionRevision().equals(current)) throw stale();
    }
    // The caller's revision must equal the locked one and the review must still be PENDING.
    if (locked.revision() != revision || !"PENDING".equals(locked.reviewStatus())) throw stale();
    return exception;
  }

  /**
   * Applies the decision only if the revision is unchanged and the review is still pending, and
   * bumps the revision. A null permitId keeps the existing link through COALESCE. Returns a fresh
   * read.
   */
  public CollectionException recordDecision(long exceptionId, long revision, String decision, Long permitId,
      String actor, String justification, Instant now) {
    var updated = jdbc.update("""
        UPDATE import_exceptions SET review_status=?, review_revision=review_revision+1,
          permit_id=COALESCE(?, permit_id), reviewed_by=?, reviewed_at=?, review_comment=?
         WHERE id=? AND review_revision=? AND review_status='PENDING'
        """, decision, permitId, actor, java.sql.Timestamp.from(now), justification, exceptionId, revision);
    if (updated != 1) throw stale();
    return get(exceptionId);
  }

  /**
   * Records the chosen permit only on a pending UPDATE/ACCESS_POLICY_REVIEW exception already
   * linked to that permit; any other state is reported as stale.
   */
  public void recordPermitSelection(long exceptionId, long permitId) {
    var updated = jdbc.update("""
        UPDATE import_exceptions SET proposal=proposal || CAST(? AS JSONB)
         WHERE id=? AND permit_id=? AND review_status='PENDING'
           AND action='UPDATE' AND reason_code='ACCESS_POLICY_REVIEW'
        """, mapper.writeValueAsString(Map.of("selectedPermitId", permitId)), exceptionId, permitId);
    if (updated != 1) throw stale();
  }

  private static PermitCollectionException stale() {
    return new PermitCollectionException("REVIEW_STALE", HttpStatus.CONFLICT,
        "Exception review or permit projection is stale; reload the current proposal");
  }

  /**
   * Callers append WHERE, ORDER and LIMIT clauses. Reviewer and comment are returned only while
   * the audit deadline is in the future, so a null deadline hides them. A missing reason code
   * defaults to IMPORT_REVIEW_REQUIRED. approval_proof_retained is judged on the database clock,
   * while assertion retention uses the Java instant.
   */
  private static final String QUERY = """
SELECT ie.id, ie.run_id, cr.source_id, COALESCE(ie.reason_code, 'IMPORT_REVIEW_REQUIRED') AS reason_code,
       ie.review_status, ie.review_revision, ie.permit_id, ie.document_version_id, ie.work_item_id,
       ie.action, ie.projection_revision,
       CASE WHEN ie.audit_retention_deadline>CURRENT_TIMESTAMP THEN ie.reviewed_by END AS reviewed_by,
       ie.reviewed_at,
       CASE WHEN ie.audit_retention_deadline>CURRENT_TIMESTAMP THEN ie.review_comment END AS review_comment,
       e.id AS evidence_id, e.original_reference, e.asserted_fields, e.evidence_digest, e.confidence,
       sd.extraction_status AS approval_extraction_status,
       e.retention_deadline AS approval_retention_deadline,
       EXISTS (SELECT 1 FROM permit_evidence_provenance ep
         WHERE ep.evidence_id=e.id AND ep.version_id=ie.document_version_id
           AND ep.source_id=cr.source_id AND ep.record_key=ie.candidate_key
           AND ep.protected_proof IS NOT NULL AND ep.retention_deadline>CURRENT_TIMESTAMP) AS approval_proof_retained,
       pcs.commune_code AS approval_commune,
       pcs.issuer_key AS approval_issuer,
       e.permit_id IS NOT DISTINCT FROM ie.permit_id AS approval_identity_matches,
       e.issuer_key=pcs.issuer_key AND e.commune_code=pcs.commune_code AS approval_scope_matches,
       EXISTS (SELECT 1 FROM permit_evidence_provenance ep
         JOIN source_documents sd ON sd.id=ep.version_id
         WHERE ep.evidence_id=e.id AND ep.version_id=ie.document_version_id
           AND ep.source_id=cr.source_id AND sd.source_id=cr.source_id
           AND ep.record_key=ie.candidate_key) AS bound_evidence
  FROM import_exceptions ie JOIN permit_collection_runs cr ON cr.run_id=ie.run_id
  LEFT JOIN permit_evidence e ON e.id=ie.evidence_id
  LEFT JOIN source_documents sd ON sd.id=ie.document_version_id AND sd.source_id=cr.source_id
  LEFT JOIN permit_collection_sources pcs ON pcs.source_id=cr.source_id
""";

  /**
   * Snapshot read from the locked exception row in lockPending.
   */
  private record Revision(long revision, String reviewStatus, Long projectionRevision) {}

  /**
   * candidatePermitIds holds either nothing or the single linked permit. proposal is null without
   * evidence, and review is null until reviewed_at is set.
   */
  public record CollectionException(long id, long runId, long sourceId, String reasonCode, String message,
      String reviewStatus, long revision, Long permitId, Long documentVersionId, Long workItemId,
      String originalReference, List<Long> candidatePermitIds, Proposal proposal, Review review) {}
  /**
   * permittedDecisions is empty once reviewed; candidateParcelIds is filled only for pending
   * associations.
   */
  public record Proposal(String action, Map<String, Object> proposedFields, List<Long> evidenceIds,
      Long baselineProjectionRevision, List<Long> candidateParcelIds, List<String> permittedDecisions) {}
  /**
   * The snippet is at most 2,000 characters, and pages are unique and within 1..pageCount.
   */
  public record ExceptionProof(long exceptionId, long revision, long sourceId, long documentVersionId,
      long evidenceId, int pageCount, List<Integer> pages, String recordLocation, String snippet,
      String classification) {}
  /**
   * decision is APPROVE only for APPROVED; actor and justification become null after the audit
   * retention deadline passes.
   */
  public record Review(String actor, Instant decidedAt, String decision, String justification) {}
}
