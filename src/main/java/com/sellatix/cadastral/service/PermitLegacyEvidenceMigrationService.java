/*
 * Lists and adopts legacy permit records that a PDF import run published for a source and that no
 * collection run has claimed. getCandidates counts and pages these rows through the shared LEGACY
 * filter and classifies each one with candidate(). candidate() checks the row against the source's
 * issuer and commune and against the identity resolver's outcome. adopt validates a small
 * selection set, then, inside the idempotency service, locks the source rows, rechecks the
 * configuration revision and that no run is active, and locks each selected record in ascending id
 * order. It then rewrites each ELIGIBLE record and gives it a baseline history entry. Both paths
 * first pass context(), which requires a matching communal PDF source with a non-blank issuer key.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitEvidenceRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
public class PermitLegacyEvidenceMigrationService {
    /**
     * Shared FROM/WHERE tail; its only parameter is the source id. Callers prepend COUNT(*) or
     * columns() and append ordering or row locks, so the count, the page and the adoption lookup
     * all filter the same set of records.
     */
    private static final String LEGACY = """
            FROM permit_records pr JOIN import_runs ir ON ir.id=pr.run_id
            WHERE pr.source_id=? AND pr.published AND ir.run_type='PDF_IMPORT'
              AND NOT EXISTS(SELECT 1 FROM permit_collection_runs cr WHERE cr.run_id=pr.run_id)
            """;
    private final JdbcTemplate jdbc;
    private final JdbcPermitCollectionRepository collections;
    private final JdbcPermitEvidenceRepository evidence;
    private final PermitCollectionIdempotencyService idempotency;
    private final AuditLoggingService audit;
    private final ObjectMapper mapper;

    public PermitLegacyEvidenceMigrationService(JdbcTemplate jdbc,
            JdbcPermitCollectionRepository collections,
            JdbcPermitEvidenceRepository evidence,
            PermitCollectionIdempotencyService idempotency,
            AuditLoggingService audit, ObjectMapper mapper) {
        this.jdbc = jdbc; this.collections = collections; this.evidence = evidence;
        this.idempotency = idempotency; this.audit = audit; this.mapper = mapper;
    }

    public enum State { ELIGIBLE, ADOPTED, UNRESOLVED, DUPLICATE, REDIRECTED }

    /**
     * Echoes what the caller was shown; adopt rejects it when the record's current projection
     * revision or reference differs from these values.
     */
    public record Selection(long permitId, long projectionRevision, String permitReference) {}
    public record Candidate(long permitId, String permitReference, long projectionRevision,
            State state, String reasonCode) {}
    public record Pagination(int page, int pageSize, int totalCount, int totalPages) {}
    public record CandidatePage(long sourceId, long configurationRevision,
            List<Candidate> results, Pagination pagination, boolean exhaustive) {}
    /**
     * One row mapped by row() from columns(); the reference arrives cut to at most 513 characters.
     */
    private record LegacyRow(long id, String reference, String family, long revision, String issuer,
            String commune, String canonical, boolean redirected) {}
    private record AdoptionRequest(long sourceId, long expectedRevision, List<Selection> selections) {}

    public CandidatePage getCandidates(long sourceId, int page, int pageSize) {
        // Page is zero-based and pageSize is capped at 100, which keeps the LIMIT/OFFSET arguments
        // small.
        if (sourceId <= 0 || page < 0 || pageSize < 1 || pageSize > 100) {
            throw new IllegalArgumentException("A positive source and bounded pagination are required");
        }
        JdbcPermitCollectionRepository.CollectionSource source = context(sourceId);
        int total = jdbc.queryForObject("SELECT COUNT(*) " + LEGACY, Integer.class, sourceId);
        List<Candidate> results = jdbc.query(columns() + LEGACY
                        + " ORDER BY pr.id LIMIT ? OFFSET ?", this::row,
                sourceId, pageSize, (long) page * pageSize).stream()
                .map(record -> candidate(source, record)).toList();
        return new CandidatePage(sourceId, source.revision(), results,
                new Pagination(page, pageSize, total, (total + pageSize - 1) / pageSize), false);
    }

    public PermitCollectionIdempotencyService.Response adopt(long sourceId,
            long expectedRevision, List<Selection> selections, String actor, String key) {
        // Accepts 1 to 25 non-null selections, each with a positive id, a non-negative revision
        // and a non-blank reference of at most 512 characters; duplicate permit ids make the
        // distinct count smaller than the list size and are rejected.
        if (sourceId <= 0 || expectedRevision < 0 || selections == null || selections.isEmpty()
                || selections.size() > 25 || selections.stream().anyMatch(selection -> selection == null
                        || selection.permitId() <= 0 || selection.projectionRevision() < 0
                        || selection.permitReference() == null || selection.permitReference().isBlank()
                        || selection.permitReference().length() > 512)
                || selections.stream().map(Selection::permitId).distinct().count()
                != selections.size()) {
            throw new IllegalArgumentException(
                    "Select one to 25 distinct displayed legacy references and revisions");
        }
        String payload = mapper.writeValueAsString(
                new AdoptionRequest(sourceId, expectedRevision, selections));
        // The serialized request, actor, operation name and key go to the idempotency service,
        // which runs the lambda below.
        return idempotency.execute(actor, "legacy-baseline-adopt", key, payload, null, () -> {
            // Locks both the collection-source row and its permit_sources row before the context
            // is read, so the revision and active-run checks below act on locked rows.
            jdbc.query("""
                    SELECT cs.source_id FROM permit_collection_sources cs
                    JOIN permit_sources ps ON ps.id=cs.source_id
                    WHERE cs.source_id=? FOR UPDATE OF cs,ps""", (rs, rowNumber) -> rs.getLong(1),
                    sourceId);
            JdbcPermitCollectionRepository.CollectionSource source = context(sourceId);
            if (source.revision() != expectedRevision) throw conflict("COLLECTION_STALE",
                    "Reload the current source configuration");
            if (source.activeRunId() != null) throw conflict("COLLECTION_ALREADY_RUNNING",
                    "Legacy adoption must wait until the source's active document run finishes");
            int adopted = 0; int alreadyAdopted = 0;
            String correlation = UUID.randomUUID().toString();
            // Sorting by permit id makes overlapping requests lock records in the same order.
            for (Selection selection : selections.stream()
                    .sorted(Comparator.comparingLong(Selection::permitId)).toList()) {
                // Re-running the LEGACY filter for this id yields no row if the record left the
                // source, was unpublished or gained a collection run since it was displayed.
                List<LegacyRow> records = jdbc.query(columns() + LEGACY
                        + " AND pr.id=? FOR UPDATE OF pr", this::row, sourceId, selection.permitId());
                if (records.size() != 1) throw conflict("LEGACY_ADOPTION_NOT_ALLOWED",
                        "Selected legacy record is not eligible for this source");
                LegacyRow record = records.getFirst();
                if (record.revision() != selection.projectionRevision()
                        || !Objects.equals(record.reference(), selection.permitReference())) {
                    throw conflict("LEGACY_SELECTION_STALE",
                            "Reload the changed legacy reference before confirming it");
                }
                Candidate candidate = candidate(source, record);
                // Records already adopted are counted and skipped rather than failing the whole
                // batch.
                if (candidate.state() == State.ADOPTED) { alreadyAdopted++; continue; }
                if (candidate.state() != State.ELIGIBLE) throw conflict("LEGACY_ADOPTION_NOT_ALLOWED",
                        "Ambiguous, conflicting or redirected legacy records require separate documented review");
                String normalized = PermitIdentityResolver.normalizeReference(record.reference());
                evidence.registerIdentity(record.id(), source.issuerKey(), source.communeCode(),
                        normalized, record.family(), 1);
                // Raising projection_revision makes any Selection that still carries the previous
                // revision stale for later calls.
                jdbc.update("""
                        UPDATE permit_records SET canonical_reference=?,issuer_key=?,commune_code=?,projection_revision=projection_revision+1
                        WHERE id=?""", normalized, source.issuerKey(), source.communeCode(), record.id());
                // Existing history entries with no kind, evidence or document version are
                // relabelled as the legacy baseline.
                jdbc.update("""
                        UPDATE permit_history_entries SET event_kind='LEGACY_BASELINE'
                        WHERE permit_id=? AND event_kind IS NULL AND evidence_id IS NULL AND document_version_id IS NULL
                        """, record.id());
                // Only when the record has no history at all is one baseline entry copied from it,
                // keyed for example legacy-baseline-v1-42 for id 42.
                jdbc.update("""
                        INSERT INTO permit_history_entries(permit_id,source_id,run_id,status,observed_at,source_record_reference,event_kind,event_key)
                        SELECT id,source_id,run_id,status,observed_at,source_record_reference,'LEGACY_BASELINE','legacy-baseline-v1-'||id
                        FROM permit_records pr WHERE id=? AND NOT EXISTS(SELECT 1 FROM permit_history_entries h WHERE h.permit_id=pr.id)
                        """, record.id());
                // One audit event per adopted record, all sharing this call's correlation id.
                audit.recordPermitCollectionEvent(actor, "COLLECTION_REVIEW", correlation,
                        Map.of("sourceId", sourceId, "legacyPermitId", record.id(),
                                "reasonCode", "LEGACY_IDENTITY_ADOPTED"));
                adopted++;
            }
            String body = mapper.writeValueAsString(Map.of("sourceId", sourceId,
                    "adoptedCount", adopted, "alreadyAdoptedCount", alreadyAdopted,
                    "exhaustive", false));
            return new PermitCollectionIdempotencyService.Response(200, body, null);
        });
    }

    private JdbcPermitCollectionRepository.CollectionSource context(long sourceId) {
        // A missing source gives 404; a source whose permit_sources row is not PDF, has a
        // different commune code, or has a null or blank issuer key gives 409
        // LEGACY_CONTEXT_REQUIRED.
        JdbcPermitCollectionRepository.CollectionSource source = collections.findSource(sourceId)
                .orElseThrow(() -> new PermitCollectionException("COLLECTION_NOT_FOUND",
                        HttpStatus.NOT_FOUND, "Verified communal configuration was not found"));
        boolean valid = Boolean.TRUE.equals(jdbc.queryForObject("""
                SELECT EXISTS(SELECT 1 FROM permit_sources ps WHERE ps.id=? AND ps.source_type='PDF' AND ps.commune_code=?
                    AND ? IS NOT NULL AND BTRIM(?)<>'')
                """, Boolean.class, sourceId, source.communeCode(), source.issuerKey(), source.issuerKey()));
        if (!valid) throw conflict("LEGACY_CONTEXT_REQUIRED",
                "Legacy adoption requires a verified matching communal PDF context");
        return source;
    }

    /**
     * Checks run in order: a redirect wins, any unproven property leaves UNRESOLVED, an EXACT
     * resolution to this very record means ADOPTED, NEW with exactly one legacy id for the
     * reference means ELIGIBLE, other EXACT or NEW outcomes mean DUPLICATE, and any other outcome
     * stays UNRESOLVED.
     */
    private Candidate candidate(JdbcPermitCollectionRepository.CollectionSource source,
            LegacyRow record) {
        State state = State.UNRESOLVED; String reason = "LEGACY_REFERENCE_UNPROVEN";
        PermitIdentityResolver.Resolution resolved = new PermitIdentityResolver().resolve(
                source.issuerKey(), source.communeCode(), record.reference(),
                evidence.eligibleIdentities(source.issuerKey(), source.communeCode(), record.reference()));
        // normalized is null only for a null reference, and the startsWith test below is reached
        // only when the reference is non-null.
        String normalized = record.reference() == null ? null
                : PermitIdentityResolver.normalizeReference(record.reference());
        // A reference is unproven if it is null, longer than 512 characters, or non-ASCII, if a
        // stored issuer, commune or canonical value disagrees, or if the normalized form does not
        // begin with the family followed by a space.
        if (record.redirected()) { state = State.REDIRECTED; reason = "LEGACY_REVIEWED_REDIRECT"; }
        else if (record.reference() == null || record.reference().length() > 512
                || !record.reference().chars().allMatch(value -> value < 128)
                || (record.issuer() != null && !record.issuer().equals(source.issuerKey()))
                || (record.commune() != null && !record.commune().equals(source.communeCode()))
                || (record.canonical() != null && !record.canonical().equals(normalized))
                || !normalized.startsWith(record.family() + " ")) {
            // Unproven references stay unresolved
        } else if (resolved.outcome() == PermitIdentityResolver.Outcome.EXACT
                && Long.valueOf(record.id()).equals(resolved.permitId())) {
            state = State.ADOPTED; reason = null;
        } else if (resolved.outcome() == PermitIdentityResolver.Outcome.NEW
                && evidence.legacyReferenceIds(source.issuerKey(), source.communeCode(),
                record.reference()).size() == 1) {
            state = State.ELIGIBLE; reason = null;
        } else if (resolved.outcome() == PermitIdentityResolver.Outcome.EXACT
                || resolved.outcome() == PermitIdentityResolver.Outcome.NEW) {
            state = State.DUPLICATE; reason = "LEGACY_DUPLICATE_REFERENCE";
        }
        return new Candidate(record.id(), record.reference(), record.revision(), state, reason);
    }

    private String columns() {
        // LEFT(...,513) keeps one character past the 512 limit, so candidate() still sees an
        // overlong reference as too long without fetching all of it.
        return """
                SELECT pr.id,LEFT(pr.permit_reference,513) AS permit_reference,pr.permit_family,
                    pr.projection_revision,pr.issuer_key,pr.commune_code,pr.canonical_reference,
                    EXISTS(SELECT 1 FROM permit_record_redirects r WHERE r.legacy_permit_id=pr.id) AS redirected
                """;
    }

    private LegacyRow row(ResultSet rs, int rowNumber) throws SQLException {
        return new LegacyRow(rs.getLong("id"), rs.getString("permit_reference"),
                rs.getString("permit_family"), rs.getLong("projection_revision"),
                rs.getString("issuer_key"), rs.getString("commune_code") == null
                ? null : rs.getString("commune_code").trim(),
                rs.getString("canonical_reference"), rs.getBoolean("redirected"));
    }

    /**
     * Every rejection built here maps to HTTP 409.
     */
    private static PermitCollectionException conflict(String code, String message) {
        return new PermitCollectionException(code, HttpStatus.CONFLICT, message);
    }
}
