/*
 * Stores and checks permit dossier identities, reference aliases, reviewed redirects between
 * duplicate permit records, and deduplicated evidence with its provenance, all through SQL against
 * PostgreSQL. Lookups (resolve, eligibleIdentities, legacyReferenceIds) compare references after
 * the same normalization rewrites that the Java resolver applies to the input. Writes validate
 * their scope first, then take row locks with FOR UPDATE before checking and inserting. Those
 * locks last only for the caller's transaction, and only addReviewedRedirect opens its own.
 * storeEvidence fingerprints a command, inserts or reuses the matching evidence row, then adds a
 * provenance row bound to that evidence id.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.ProtectedEvidencePayload;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.service.AuditLoggingService;
import com.sellatix.cadastral.service.PermitIdentityResolver;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Persistence primitives for canonical identity and deduplicated evidence.
 */
@Repository
public class JdbcPermitEvidenceRepository {

    /**
     * Runs every query and update; nothing is cached between calls.
     */
    private final JdbcTemplate jdbc;
    /**
     * Protects payloads and proof text before they are stored, and computes evidence digests; each
     * use passes its own context string.
     */
    private final ProtectedEvidencePayload protection;
    private final ObjectMapper mapper;
    /**
     * Null when built through the package-private constructor, in which case addReviewedRedirect
     * refuses to run.
     */
    private final AuditLoggingService audit;

    /**
     * Spring constructor injection; this is the only constructor that supplies an audit service.
     */
    @Autowired
    public JdbcPermitEvidenceRepository(
            JdbcTemplate jdbc,
            ProtectedEvidencePayload protection,
            tools.jackson.databind.ObjectMapper mapper,
            AuditLoggingService audit) {
        this.jdbc = jdbc;
        this.protection = protection;
        this.mapper = mapper;
        this.audit = audit;
    }

    /**
     * Builds a repository without audit logging: identity and evidence methods work, but
     * addReviewedRedirect throws IllegalStateException.
     */
    JdbcPermitEvidenceRepository(
            JdbcTemplate jdbc,
            ProtectedEvidencePayload protection,
            tools.jackson.databind.ObjectMapper mapper) {
        this(jdbc, protection, mapper, null);
    }

    /**
     * A blank reference yields AMBIGUOUS with no identity rather than an exception. Otherwise a
     * fresh resolver weighs the candidates from eligibleIdentities, and a NEW outcome is
     * downgraded to AMBIGUOUS whenever a matching legacy PDF record exists.
     */
    public PermitIdentityResolver.Resolution resolve(String issuerKey, String communeCode, String reference) {
        if (reference == null || reference.isBlank()) {
            return new PermitIdentityResolver.Resolution(PermitIdentityResolver.Outcome.AMBIGUOUS, null, null);
        }
        PermitIdentityResolver.Resolution identity = new PermitIdentityResolver().resolve(
                issuerKey, communeCode, reference, eligibleIdentities(issuerKey, communeCode, reference));
        if (identity.outcome() == PermitIdentityResolver.Outcome.NEW
                && !legacyReferenceIds(issuerKey, communeCode, reference).isEmpty()) {
            // Do not infer that a known source-local legacy dossier is absent from
            // the canonical index; block autonomous registration for manual review.
            return new PermitIdentityResolver.Resolution(PermitIdentityResolver.Outcome.AMBIGUOUS, null, null);
        }
        return identity;
    }

    /**
     * Finds published records from PDF_IMPORT runs whose PDF source belongs to the given issuer
     * and commune, that came from no collection run and are not yet redirected. The stored
     * reference is uppercased, each run of other characters becomes one space, and the result is
     * trimmed before the shared rewrites. Unlike resolve, a blank reference throws here. Results
     * are ordered by id.
     */
    public List<Long> legacyReferenceIds(String issuerKey, String communeCode, String reference) {
        validateScope(issuerKey, communeCode);
        if (reference == null || reference.isBlank()) {
            throw new IllegalArgumentException("A legacy reference is required");
        }
        return jdbc.query("""
                SELECT pr.id FROM permit_records pr
                JOIN permit_sources ps ON ps.id=pr.source_id
                JOIN permit_collection_sources cs ON cs.source_id=pr.source_id
                JOIN import_runs ir ON ir.id=pr.run_id
                WHERE pr.published AND ps.source_type='PDF' AND ps.commune_code=cs.commune_code
                  AND cs.issuer_key=? AND cs.commune_code=? AND ir.run_type='PDF_IMPORT'
                  AND NOT EXISTS(SELECT 1 FROM permit_collection_runs cr WHERE cr.run_id=pr.run_id)
                  AND NOT EXISTS(SELECT 1 FROM permit_record_redirects r WHERE r.legacy_permit_id=pr.id)
                  AND %s=?
                ORDER BY pr.id
                """.formatted(normalizedReferenceSql(
                        "BTRIM(REGEXP_REPLACE(UPPER(pr.permit_reference), '[^A-Z0-9]+', ' ', 'g'))")),
                (rs, row) -> rs.getLong(1), issuerKey, communeCode,
                PermitIdentityResolver.normalizeReference(reference));
    }

    /**
     * Matches on issuer only, not commune, so each identity carries its trimmed commune code back
     * to the resolver. A permit qualifies when its record is published and either its full
     * reference or any alias for the issuer normalizes to the input. For example, an input that
     * normalizes to "PC 075123 24 A0001" finds both a dossier stored under that text and one
     * holding it as an alias. Trimming lets the commune compare equal to the five-character codes
     * checked by validateScope.
     */
    public List<PermitIdentityResolver.Identity> eligibleIdentities(
            String issuerKey, String communeCode, String reference) {
        validateScope(issuerKey, communeCode);
        if (reference == null || reference.isBlank()) {
            return List.of();
        }

        String normalized = PermitIdentityResolver.normalizeReference(reference);
        List<IdentityRow> rows = jdbc.query("""
                SELECT permit_id, issuer_key, commune_code, normalized_full_reference
                  FROM permit_dossier_identities pdi
                 WHERE issuer_key=? AND EXISTS (
                     SELECT 1 FROM permit_records pr WHERE pr.id=pdi.permit_id AND pr.published=TRUE
                 ) AND (%s=? OR permit_id IN (
                     SELECT permit_id FROM permit_reference_aliases
                      WHERE issuer_key=? AND %s=?
                 ))
                 ORDER BY permit_id
                """.formatted(
                        normalizedReferenceSql("normalized_full_reference"),
                        normalizedReferenceSql("normalized_alias")),
                (rs, rowNum) -> new IdentityRow(
                        rs.getLong("permit_id"),
                        rs.getString("issuer_key"),
                        rs.getString("commune_code").trim(),
                        rs.getString("normalized_full_reference")),
                issuerKey, normalized, issuerKey, normalized);

        // One alias query runs per matched row, so cost grows with the number of candidates.
        List<PermitIdentityResolver.Identity> identities = new ArrayList<>(rows.size());
        for (IdentityRow row : rows) {
            // Loads every alias of the permit, whatever its issuer; the ORDER BY has no effect
            // once the rows become a set.
            Set<String> aliases = Set.copyOf(jdbc.query("""
                    SELECT normalized_alias FROM permit_reference_aliases
                     WHERE permit_id=? ORDER BY normalized_alias
                    """, (rs, rowNum) -> rs.getString(1), row.permitId()));
            identities.add(new PermitIdentityResolver.Identity(
                    row.permitId(), row.issuerKey(), row.communeCode(), row.fullReference(), aliases));
        }
        // Returns an unmodifiable list in permit id order.
        return List.copyOf(identities);
    }

    /** Wraps the given SQL expression in the reference normalization rewrites. */
    private static String normalizedReferenceSql(String expression) {
        // Applies four rewrites, innermost first, to text that is already uppercased with single
        // spaces. The doubled backslashes become single ones in the text block, giving PostgreSQL
        // back-references. Traced on "PC07512324A0001M01 X": the first rewrite needs spaced groups
        // and leaves it alone; the second splits it into "PC 075123 24 A0001M01 X"; the AT-only
        // third does not match; the fourth detaches the M or T suffix, giving "PC 075123 24 A0001
        // M01 X". The spaced form "PC 075 123 24 A0001" is joined to "PC 075123 24 A0001" by the
        // first rewrite.
        return """
                REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(REGEXP_REPLACE(%s,
                  '^(PC|DP|PA|PD|AT) (0[0-9]{2}) ([0-9]{3}) ([0-9]{2}) ([A-Z0-9]+( [A-Z0-9]+)*)$',
                  '\\1 \\2\\3 \\4 \\5'),
                  '^(PC|DP|PA|PD|AT) ?(0[0-9]{5})([0-9]{2})([A-Z0-9][0-9]{4})([MT][0-9]{2})?(( [A-Z0-9]+)*)$',
                  '\\1 \\2 \\3 \\4\\5\\6'),
                  '^(AT) ?(0[0-9]{5})([0-9]{2})([0-9]{4})([MT][0-9]{2})?(( [A-Z0-9]+)*)$',
                  '\\1 \\2 \\3 \\4\\5\\6'),
                  '^((PC|DP|PA|PD|AT) (0[0-9]{5}|[0-9]{5}) [0-9]{2} [A-Z]?[0-9]{4,5})([MT][0-9]{2})(( [A-Z0-9]+)*)$',
                  '\\1 \\4\\5')
                """.formatted(expression);
    }

    /** Registers only from an already demonstrated complete source reference. */
    public long registerIdentity(
            long permitId, String issuerKey, String communeCode, String fullReference,
            String family, int normalizationVersion) {
        // Accepts only positive ids, normalization version 1 or higher, a non-blank reference and
        // one of the five listed families.
        if (permitId <= 0
                || normalizationVersion < 1
                || fullReference == null || fullReference.isBlank()
                || family == null
                || !Set.of("PC", "DP", "PA", "PD", "AT").contains(family)) {
            throw new IllegalArgumentException("A demonstrated full identity and supported family are required");
        }
        // The permit row lock makes concurrent registrations for the same permit wait.
        // queryForObject throws if the permit record does not exist.
        validateScope(issuerKey, communeCode);
        // Lock the permit row before registering its identity.
        jdbc.queryForObject("SELECT id FROM permit_records WHERE id=? FOR UPDATE",
                Long.class, permitId);
        String normalized = PermitIdentityResolver.normalizeReference(fullReference);
        // The conflict key leaves out permit_id, so the insert does nothing when any dossier
        // already holds this issuer, commune and normalized reference.
        int inserted = jdbc.update("""
                INSERT INTO permit_dossier_identities
                  (permit_id, issuer_key, commune_code, normalized_full_reference, family, normalization_version)
                VALUES (?, ?, ?, ?, ?, ?)
                ON CONFLICT (issuer_key, commune_code, normalized_full_reference) DO NOTHING
                """,
                permitId, issuerKey, communeCode, normalized, family, normalizationVersion);
        // A fresh insert returns the permit id unchanged; the method never returns any other
        // value.
        if (inserted == 1) {
            return permitId;
        }
        List<Long> matches = jdbc.query("""
                SELECT permit_id FROM permit_dossier_identities
                 WHERE issuer_key=? AND commune_code=? AND normalized_full_reference=?
                """, (rs, rowNum) -> rs.getLong(1), issuerKey, communeCode, normalized);
        // Registering the same reference again for the same permit is idempotent. A match held by
        // a different permit throws instead.
        if (matches.size() == 1 && matches.getFirst().equals(permitId)) {
            return permitId;
        }
        throw new IllegalStateException("Canonical permit identity already belongs to another dossier");
    }

    /** Records a reviewed known alias without inventing structural truncations. */
    public void addReviewedAlias(
            long permitId, String issuerKey, String communeCode, String originalAlias,
            String aliasKind, Long evidenceId) {
        // The alias kind must start with an uppercase letter and be at most 30 characters of
        // uppercase letters, digits and underscores.
        if (permitId <= 0
                || originalAlias == null || originalAlias.isBlank()
                || aliasKind == null || !aliasKind.matches("[A-Z][A-Z0-9_]{0,29}")) {
            throw new IllegalArgumentException("Alias requires a reviewed dossier reference and kind");
        }
        validateScope(issuerKey, communeCode);
        // A reference made only of separators normalizes to blank and is rejected before any
        // query.
        String normalized = PermitIdentityResolver.normalizeReference(originalAlias);
        if (normalized.isBlank()) {
            throw new IllegalArgumentException("Alias normalizes to an empty reference");
        }
        // Locks the permit's identity row. This requires the permit to be registered already and
        // keeps concurrent alias writes for the same permit in order within a transaction.
        List<Scope> identity = jdbc.query(
                """
                SELECT issuer_key, commune_code FROM permit_dossier_identities
                 WHERE permit_id=? FOR UPDATE
                """,
                (rs, rowNum) -> new Scope(
                        rs.getString("issuer_key"),
                        rs.getString("commune_code").trim()),
                permitId);
        // Zero or several identity rows, or a different issuer or commune, rejects the alias.
        if (identity.size() != 1
                || !identity.getFirst().issuerKey().equals(issuerKey)
                || !identity.getFirst().communeCode().equals(communeCode)) {
            throw new IllegalArgumentException("Alias scope must match the canonical permit identity");
        }
        // Inserts only when the same permit, normalized alias and kind are not already present;
        // the same alias with a different kind adds a second row. evidenceId may be null.
        jdbc.update("""
                INSERT INTO permit_reference_aliases
                  (permit_id, issuer_key, commune_code, normalized_alias, alias_kind, evidence_id)
                SELECT ?, ?, ?, ?, ?, ?
                 WHERE NOT EXISTS (
                     SELECT 1 FROM permit_reference_aliases
                      WHERE permit_id=? AND normalized_alias=? AND alias_kind=?
                 )
                """,
                permitId, issuerKey, communeCode, normalized, aliasKind, evidenceId,
                permitId, normalized, aliasKind);
    }

    /**
     * Redirects a reviewed, scope-identical legacy duplicate to its canonical
     * dossier. Both records remain retained.
     */
    @Transactional
    public void addReviewedRedirect(
            long legacyPermitId, long canonicalPermitId,
            String reviewedBy, String justification, String correlationId) {
        // Ids must be positive and distinct. reviewedBy is limited to 255 characters and
        // justification to 2000, both checked before trimming. The correlation id allows 1 to 128
        // characters from a restricted set.
        if (legacyPermitId <= 0 || canonicalPermitId <= 0 || legacyPermitId == canonicalPermitId
                || reviewedBy == null || reviewedBy.isBlank() || reviewedBy.length() > 255
                || justification == null || justification.isBlank() || justification.length() > 2000
                || correlationId == null || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")) {
            throw new IllegalArgumentException("A reviewed redirect requires valid permit IDs and audit details");
        }
        // Checked before any lock, so a missing audit service leaves the database untouched.
        if (audit == null) {
            throw new IllegalStateException("Reviewed permit redirects require durable audit logging");
        }
        // Lock both endpoint records before checking chains. Ascending order
        // keeps concurrent reciprocal requests from deadlocking.
        List<RedirectPermit> permits = jdbc.query("""
                SELECT pr.id, pr.published, pr.issuer_key,
                       COALESCE(pr.commune_code, ps.commune_code) AS commune_code
                  FROM permit_records pr JOIN permit_sources ps ON ps.id=pr.source_id
                 WHERE pr.id IN (?, ?)
                 ORDER BY pr.id
                 FOR UPDATE OF pr
                """, (rs, rowNum) -> new RedirectPermit(
                        rs.getLong("id"), rs.getBoolean("published"),
                        rs.getString("issuer_key"),
                        trimToNull(rs.getString("commune_code"))),
                legacyPermitId, canonicalPermitId);
        // Because the ids differ, two rows mean both records exist.
        if (permits.size() != 2) {
            throw new IllegalArgumentException("Both reviewed permit records must exist");
        }
        // Reads each endpoint from the locked rows by id, since the query returns them in id order
        // rather than argument order.
        RedirectPermit legacy = permits.stream().filter(row -> row.id() == legacyPermitId).findFirst().orElseThrow();
        RedirectPermit canonical = permits.stream().filter(row -> row.id() == canonicalPermitId).findFirst().orElseThrow();
        // Both records must be published.
        if (!legacy.published() || !canonical.published()) {
            throw new IllegalArgumentException("Only published duplicate records can be redirected");
        }
        // The canonical record needs a registered identity whose commune equals the record's own
        // commune.
        Scope canonicalScope = identityScope(canonicalPermitId);
        if (canonicalScope == null || canonical.communeCode() == null
                || !canonicalScope.communeCode().equals(canonical.communeCode())) {
            throw new IllegalArgumentException("The canonical permit must have a verified issuer and commune");
        }
        // The legacy record's registered identity takes precedence; without one, its record
        // columns supply the scope.
        Scope legacyIdentity = identityScope(legacyPermitId);
        String legacyCommune = legacyIdentity != null ? legacyIdentity.communeCode() : legacy.communeCode();
        String legacyIssuer = legacyIdentity != null ? legacyIdentity.issuerKey() : legacy.issuerKey();
        // A null legacy issuer skips the issuer check, but a null commune rejects. For example, a
        // legacy record in commune 75056 cannot redirect to a canonical identity in 69123.
        if (legacyCommune == null || !canonicalScope.communeCode().equals(legacyCommune)
                || (legacyIssuer != null && !canonicalScope.issuerKey().equals(legacyIssuer))) {
            throw new IllegalArgumentException("Reviewed permit redirects cannot cross issuer or commune scope");
        }

        // Requesting an existing redirect again returns without inserting and without a second
        // audit event. A different existing target throws.
        List<Long> priorRedirect = jdbc.query("""
                SELECT canonical_permit_id FROM permit_record_redirects
                 WHERE legacy_permit_id=?
                """, (rs, rowNum) -> rs.getLong(1), legacyPermitId);
        if (!priorRedirect.isEmpty()) {
            if (priorRedirect.getFirst() == canonicalPermitId) {
                return;
            }
            throw new IllegalArgumentException("The legacy permit already redirects to another dossier");
        }
        // A target that itself redirects elsewhere resolves to another id and is refused, which
        // keeps chains one step long.
        if (resolveCanonicalPermitId(canonicalPermitId) != canonicalPermitId) {
            throw new IllegalArgumentException("A redirect target must be a canonical permit");
        }
        // Nor may the legacy record be the target of an earlier redirect, which would then point
        // onward.
        if (jdbc.queryForObject("SELECT EXISTS(SELECT 1 FROM permit_record_redirects WHERE canonical_permit_id=?)",
                Boolean.class, legacyPermitId)) {
            throw new IllegalArgumentException("A redirect target cannot itself be redirected");
        }
        // Stores the trimmed reviewer and justification, matching what is audited.
        jdbc.update("""
                INSERT INTO permit_record_redirects
                  (legacy_permit_id, canonical_permit_id, reviewed_by, justification)
                VALUES (?, ?, ?, ?)
                """, legacyPermitId, canonicalPermitId, reviewedBy.trim(), justification.trim());
        // Runs inside the same transaction, so when the method runs through the Spring proxy, an
        // unchecked exception from the audit call also rolls back the redirect insert.
        audit.recordPermitCollectionEvent(
                reviewedBy.trim(), "COLLECTION_REVIEW", correlationId,
                Map.of("legacyPermitId", legacyPermitId,
                        "canonicalPermitId", canonicalPermitId,
                        "reasonCode", "LEGACY_REDIRECT"));
    }

    /**
     * Follows redirects until a record has none. For example, with 7→5 and 5→3, resolving 7
     * returns 3. With 7→5 and 5→7, id 7 cannot be added to the visited set a second time, and the
     * loop ends with the cycle error.
     */
    public long resolveCanonicalPermitId(long permitId) {
        if (permitId <= 0) {
            throw new IllegalArgumentException("Permit ID must be positive");
        }
        long current = permitId;
        Set<Long> visited = new HashSet<>();
        while (visited.add(current)) {
            List<Long> targets = jdbc.query("""
                    SELECT canonical_permit_id FROM permit_record_redirects WHERE legacy_permit_id=?
                    """, (rs, rowNum) -> rs.getLong(1), current);
            if (targets.isEmpty()) {
                return current;
            }
            current = targets.getFirst();
        }
        throw new IllegalStateException("A cycle exists in reviewed permit redirects");
    }

    /**
     * Locks and returns the permit's identity scope with the commune trimmed, or null when the
     * permit has no registered identity.
     */
    private Scope identityScope(long permitId) {
        List<Scope> scopes = jdbc.query("""
                SELECT issuer_key, commune_code FROM permit_dossier_identities
                 WHERE permit_id=? FOR UPDATE
                """, (rs, rowNum) -> new Scope(
                        rs.getString("issuer_key"), rs.getString("commune_code").trim()), permitId);
        return scopes.isEmpty() ? null : scopes.getFirst();
    }

    /** Stores one deduplicated assertion and records its provenance. */
    public EvidenceResult storeEvidence(
            EvidenceCommand command, Instant retentionDeadline, Instant now) {
        // Validation comes first, so an invalid command reaches no query.
        validateCommand(command);
        // The deadline must be strictly later than now; an equal instant is rejected.
        if (retentionDeadline == null || now == null || !retentionDeadline.isAfter(now)) {
            throw new IllegalArgumentException("Evidence retention must be future at publication");
        }
        // Issuer and commune are joined with a newline into one string so a single comparison
        // checks both. Evidence without a permit id skips this check.
        if (command.permitId() != null) {
            List<String> scopes = jdbc.query("""
                    SELECT issuer_key || E'\\n' || commune_code FROM permit_dossier_identities
                     WHERE permit_id=? FOR UPDATE
                    """, (rs, rowNum) -> rs.getString(1), command.permitId());
            if (scopes.size() != 1
                    || !scopes.getFirst().equals(command.issuerKey() + "\n" + command.communeCode())) {
                throw new IllegalArgumentException("Evidence identity must match its issuer and commune");
            }
        }
        Long correctionTargetId = command.candidate().correctionTargetId();
        if (correctionTargetId != null) {
            // SQL equality with NULL never matches, so a correction target combined with a null
            // permit id always counts zero and is rejected.
            Integer targetCount = jdbc.queryForObject("""
                    SELECT COUNT(*) FROM permit_evidence
                     WHERE id=? AND issuer_key=? AND commune_code=? AND permit_id=?
                       AND event_kind IN ('DEPOSIT', 'DECISION', 'CORRECTION')
                    """, Integer.class, correctionTargetId, command.issuerKey(),
                    command.communeCode(), command.permitId());
            // Only a corresponding deposit, decision, or correction establishes
            // the effective timeline that this correction may supersede.
            if (targetCount == null || targetCount != 1) {
                throw new IllegalArgumentException("Correction target must belong to the same permit and scope");
            }
        }
        // The digest is computed first because it both keys deduplication and appears in the
        // protection context of the asserted fields.
        String digest = evidenceDigest(command);
        byte[] assertionPayload = protectedJson(command.candidate().assertedFields(),
                "permit-evidence-fields:v1:" + digest);
        // RETURNING yields no row when the conflict clause skips the insert, so an empty list
        // means the same assertion already exists.
        List<Long> inserted = jdbc.query("""
                INSERT INTO permit_evidence
                  (issuer_key, commune_code, permit_id, original_reference, event_kind, family,
                   procedure_category, procedure_category_original, asserted_fields, present_fields,
                   effective_date, date_kind, correction_target_id, evidence_digest, confidence, parser_profile, parser_version,
                   retention_deadline)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (issuer_key, commune_code, evidence_digest) DO NOTHING
                RETURNING id
                """, (rs, rowNum) -> rs.getLong(1),
                command.issuerKey(), command.communeCode(), command.permitId(),
                command.candidate().originalReference(), command.candidate().eventKind().name(),
                command.candidate().family(), command.candidate().procedureCategory(),
                command.candidate().procedureCategoryOriginal(), assertionPayload,
                command.candidate().presentFields().toArray(String[]::new),
                command.candidate().effectiveDate(), command.candidate().dateKind(), correctionTargetId,
                digest, command.candidate().confidence().name(),
                command.parserProfile(), command.parserVersion(),
                Timestamp.from(retentionDeadline));

        boolean created = !inserted.isEmpty();
        // Reuses the existing row under a lock. A purged payload, or a deadline at or before now,
        // raises 410 GONE instead of reviving the evidence. A null deadline counts as unexpired.
        // The existing deadline is never extended.
        long evidenceId = created ? inserted.getFirst() : jdbc.queryForObject("""
                SELECT id, asserted_fields IS NOT NULL AS payload_retained, retention_deadline
                FROM permit_evidence WHERE issuer_key=? AND commune_code=? AND evidence_digest=? FOR UPDATE
                """, (rs, row) -> {
                    Timestamp deadline = rs.getTimestamp("retention_deadline");
                    if (!rs.getBoolean("payload_retained")
                            || (deadline != null && !deadline.toInstant().isAfter(now))) {
                        throw new PermitCollectionException("EVIDENCE_PURGED", HttpStatus.GONE,
                                "Expired protected evidence cannot be restored by replaying its original input");
                    }
                    return rs.getLong("id");
                },
                command.issuerKey(), command.communeCode(), digest);
        // The proof is protected only after the evidence id is known, because the id, version and
        // record key form its context.
        byte[] protectedProof = protection.protect(command.candidate().proofText().getBytes(StandardCharsets.UTF_8),
                "permit-evidence-proof:v1:" + evidenceId + ":" + command.versionId()
                        + ":" + command.candidate().recordKey());
        // Provenance is keyed by evidence, version and record key, so replaying the same source
        // record adds nothing, while each new version or record key adds a provenance row to the
        // shared evidence.
        jdbc.update("""
                INSERT INTO permit_evidence_provenance
                  (evidence_id, version_id, run_id, source_id, record_key, pages, record_location, protected_proof, retention_deadline)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
                ON CONFLICT (evidence_id, version_id, record_key) DO NOTHING
                """, evidenceId, command.versionId(), command.runId(), command.sourceId(),
                command.candidate().recordKey(), command.candidate().pages().toArray(Integer[]::new),
                command.recordLocation(), protectedProof, Timestamp.from(retentionDeadline));
        // created is false when the assertion was deduplicated onto an existing row.
        return new EvidenceResult(evidenceId, digest, created, correctionTargetId);
    }

    /** True only for same-dossier, same-date events that a correction may supersede. */
    public boolean isCorrectionTargetForDate(
            long permitId, long targetEvidenceId, LocalDate effectiveDate) {
        // Invalid input answers false rather than throwing.
        if (permitId <= 0 || targetEvidenceId <= 0 || effectiveDate == null) {
            return false;
        }
        // Scoped by permit id alone; the target must be a deposit, decision or correction on
        // exactly that date.
        Integer matches = jdbc.queryForObject("""
                SELECT COUNT(*) FROM permit_evidence
                 WHERE id=? AND permit_id=? AND event_kind IN ('DEPOSIT', 'DECISION', 'CORRECTION')
                   AND effective_date=?
                """, Integer.class, targetEvidenceId, permitId, effectiveDate);
        return matches != null && matches == 1;
    }

    /** The digest covers the strict API scope, not storage-only retention metadata. */
    private String evidenceDigest(EvidenceCommand command) {
        // Insertion order fixes the JSON key order so equal commands serialize to identical bytes.
        // Confidence, procedure category, proof, pages, parser and retention are left out, so
        // commands that differ only in those share one evidence row, and the values from the first
        // insert are kept.
        Map<String, Object> canonical = new LinkedHashMap<>();
        canonical.put("issuerKey", command.issuerKey());
        canonical.put("communeCode", command.communeCode());
        canonical.put("normalizedFullReference", command.candidate().normalizedFullReference());
        // Normalize the original reference so an incidental source spelling does
        // not create a second retained assertion for the same dossier.
        canonical.put("originalReference",
                PermitIdentityResolver.normalizeReference(command.candidate().originalReference()));
        canonical.put("eventKind", command.candidate().eventKind().name());
        canonical.put("family", command.candidate().family());
        canonical.put("effectiveDate", command.candidate().effectiveDate() == null ? null
                : command.candidate().effectiveDate().toString());
        canonical.put("dateKind", command.candidate().dateKind());
        // Sorting the present fields and keying asserted fields with a TreeMap make the digest
        // independent of input ordering.
        canonical.put("presentFields", command.candidate().presentFields().stream().sorted().toList());
        canonical.put("assertedFields", new TreeMap<>(command.candidate().assertedFields()));
        canonical.put("correctionTargetId", command.candidate().correctionTargetId());
        try {
            // The fixed context string separates these digests from any other digest the
            // protection service computes.
            return protection.digest(mapper.writeValueAsBytes(canonical), "permit-evidence-digest:v1");
        } catch (JacksonException exception) {
            throw new IllegalStateException("Canonical permit evidence could not be fingerprinted", exception);
        }
    }

    /**
     * Serializes the map to JSON bytes and protects them under the given context; a serialization
     * failure becomes IllegalStateException.
     */
    private byte[] protectedJson(Map<String, Object> value, String context) {
        try {
            return protection.protect(mapper.writeValueAsBytes(value), context);
        } catch (tools.jackson.core.JacksonException exception) {
            throw new IllegalStateException("Permit evidence could not be serialized for protected storage", exception);
        }
    }

    /**
     * The version and source ids must be positive; the run and permit ids may be null but not zero
     * or negative. Parser profile and version take 1 to 80 safe characters, and a record location
     * takes up to 200.
     */
    private static void validateCommand(EvidenceCommand command) {
        if (command == null || command.versionId() <= 0 || command.sourceId() <= 0
                || (command.runId() != null && command.runId() <= 0)
                || (command.permitId() != null && command.permitId() <= 0)
                || command.parserProfile() == null
                || !command.parserProfile().matches("[A-Za-z0-9._-]{1,80}")
                || command.parserVersion() == null
                || !command.parserVersion().matches("[A-Za-z0-9._-]{1,80}")
                || (command.recordLocation() != null
                        && !command.recordLocation().matches("[A-Za-z0-9 _.:/-]{1,200}"))) {
            throw new IllegalArgumentException("Evidence provenance identity is invalid");
        }
        validateScope(command.issuerKey(), command.communeCode());
        var candidate = command.candidate();
        // Requires a proof of at most 2000 characters, at least one page and a record key of at
        // most 256 characters.
        if (candidate == null || candidate.eventKind() == null || candidate.confidence() == null
                || candidate.proofText() == null || candidate.proofText().length() > 2000
                || candidate.pages().isEmpty() || candidate.recordKey().length() > 256) {
            throw new IllegalArgumentException("Evidence assertions and bounded provenance are required");
        }
    }

    /**
     * The commune must be exactly five uppercase letters or digits, so a lowercase code is
     * rejected rather than uppercased.
     */
    private static void validateScope(String issuerKey, String communeCode) {
        if (issuerKey == null || !issuerKey.matches("[A-Za-z0-9._-]{1,160}")
                || communeCode == null || !communeCode.matches("[0-9A-Z]{5}")) {
            throw new IllegalArgumentException("Evidence requires a validated issuer and five-character commune");
        }
    }

    /**
     * Input for storeEvidence; permitId and runId may be null, while versionId and sourceId must
     * be positive.
     */
    public record EvidenceCommand(
            String issuerKey,
            String communeCode,
            Long permitId,
            long versionId,
            Long runId,
            long sourceId,
            String parserProfile,
            String parserVersion,
            PermitCollectionTypes.EvidenceCandidate candidate,
            String recordLocation) {
    }

    /**
     * The stored or reused evidence id, its digest, whether a row was created, and the correction
     * target carried over from the candidate.
     */
    public record EvidenceResult(
            long evidenceId,
            String digest,
            boolean created,
            Long correctionTargetId) {
    }

    /**
     * One identity row before its aliases are attached.
     */
    private record IdentityRow(
            long permitId, String issuerKey, String communeCode, String fullReference) {
    }

    /**
     * Issuer and commune pair read from a dossier identity, with the commune trimmed.
     */
    private record Scope(String issuerKey, String communeCode) {
    }

    /**
     * A locked permit record as seen by addReviewedRedirect, with its commune already trimmed to
     * null when blank.
     */
    private record RedirectPermit(
            long id, boolean published, String issuerKey, String communeCode) {
    }

    /**
     * Turns null, empty or all-whitespace text into null so a blank commune column fails the scope
     * checks.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
