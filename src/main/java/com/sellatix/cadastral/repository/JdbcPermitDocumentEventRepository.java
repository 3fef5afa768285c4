/*
 * Keeps the documentary event log for permit publications. It lists and reads events through the
 * shared EVENT_QUERY and EVENT_ROW, and lets a reviewer settle a pending event with a
 * compare-and-set on its revision. Under a collection claim, it moves a publication's
 * documentary_state between MISSING, PRESENT, ARCHIVED, EXPIRED and REPLACED and appends an event
 * for each change. Every claim-based write runs in one transaction in a fixed order: lock the
 * source row, confirm the claim through collections.owns, then lock the publication rows. Events
 * are deduplicated per publication by event_key through ON CONFLICT DO NOTHING.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class JdbcPermitDocumentEventRepository {
    private final JdbcTemplate jdbc;
    private final JdbcPermitCollectionRepository collections;
    /**
     * Runs decide and the claim-based writes, so each one's locks, updates and event inserts
     * commit or roll back together.
     */
    private final TransactionTemplate transactions;
    public JdbcPermitDocumentEventRepository(
            JdbcTemplate jdbc, JdbcPermitCollectionRepository collections,
            PlatformTransactionManager transactionManager) {
        this.jdbc = jdbc;
        this.collections = collections;
        transactions = new TransactionTemplate(transactionManager);
    }

    /** Return a bounded page of documentary observations for one configured source. */
    public JdbcPermitCollectionRepository.Page<DocumentEvent> listEvents(
            long sourceId, int page, int pageSize, String reviewStatus) {
        // Pages start at 0 and hold 1 to 100 rows. A null reviewStatus means no status filter, and
        // any other value must be one of the three stored statuses.
        if (sourceId <= 0 || page < 0 || pageSize < 1 || pageSize > 100
                || reviewStatus != null && !Set.of(
                "PENDING", "ACKNOWLEDGED", "REJECTED").contains(reviewStatus))
            throw new IllegalArgumentException("Event source, pagination or review status is invalid");
        // An unknown source gives a 404 error instead of an empty page, which the listing query
        // alone could not tell apart from a source with no events.
        if (collections.findSource(sourceId).isEmpty())
            throw new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND,
                    "Collection configuration was not found");
        // The same WHERE clause feeds both the count and the page query, so total counts exactly
        // the rows being paged over.
        String filter = " WHERE pp.source_id=?"
                + (reviewStatus == null ? "" : " AND de.review_status=?");
        Object[] countArgs = reviewStatus == null ? new Object[]{sourceId}
                : new Object[]{sourceId, reviewStatus};
        long total = jdbc.queryForObject("SELECT COUNT(*) FROM permit_document_events de "
                + "JOIN permit_publications pp ON pp.id=de.publication_id" + filter, Long.class, countArgs);
        // The offset is computed in long, so a large page number cannot overflow int; page 3 with
        // pageSize 50 gives offset 150.
        Object[] args = reviewStatus == null
                ? new Object[]{sourceId, pageSize, (long) page * pageSize}
                : new Object[]{sourceId, reviewStatus, pageSize, (long) page * pageSize};
        // The id tiebreak keeps page boundaries stable when several events share one observed_at.
        List<DocumentEvent> result = jdbc.query(EVENT_QUERY + filter
                + " ORDER BY de.observed_at DESC, de.id DESC LIMIT ? OFFSET ?", EVENT_ROW, args);
        return new JdbcPermitCollectionRepository.Page<>(result,
                new JdbcPermitCollectionRepository.Pagination(page, pageSize, total));
    }

    /** Return one documentary observation without changing it. */
    public Optional<DocumentEvent> findEvent(long eventId) {
        if (eventId <= 0) throw new IllegalArgumentException("Event ID must be positive");
        // EVENT_QUERY inner-joins permit_publications, so an event whose publication row is gone
        // is reported as absent.
        return jdbc.query(EVENT_QUERY + " WHERE de.id=?", EVENT_ROW, eventId).stream().findFirst();
    }

    /**
     * Acknowledge or reject an event only when the reviewer actor, revision and reason are
     * supplied. The operation is compare-and-set so a concurrent reviewer cannot silently
     * overwrite another decision.
     */
    public DocumentEvent decide(long eventId, long expectedRevision, String decision,
                                String actor, String justification) {
        // The actor may hold at most 255 characters and the justification at most 2048, neither
        // may be blank, and neither may contain control characters.
        if (eventId <= 0 || expectedRevision <= 0 || decision == null
                || !Set.of("ACKNOWLEDGE", "REJECT").contains(decision) || actor == null
                || actor.isBlank() || actor.length() > 255
                || actor.chars().anyMatch(Character::isISOControl)
                || justification == null || justification.isBlank()
                || justification.length() > 2048
                || justification.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException(
                    "A bounded event decision, actor, revision and justification are required");
        return transactions.execute(status -> {
            // The event's source is looked up only so its row can be locked; an unknown event
            // fails here with 404.
            List<Long> sources = jdbc.query("SELECT pp.source_id FROM permit_document_events de\n"
                    + "  JOIN permit_publications pp ON pp.id=de.publication_id WHERE de.id=?\n", (rs, rowNum) -> rs.getLong(1), eventId);
            if (sources.isEmpty()) throw new PermitCollectionException(
                    "DOCUMENT_EVENT_NOT_FOUND", HttpStatus.NOT_FOUND,
                    "Documentary event was not found");
            // This takes the same permit_collection_sources row lock as lockSource, so a decision
            // is serialized with claim-based writers on that source.
            jdbc.query("SELECT source_id FROM permit_collection_sources "
                    + "WHERE source_id=? FOR UPDATE", (rs, rowNum) -> rs.getLong(1), sources.getFirst());
            // This is the compare-and-set step. It only matches while the revision equals the
            // caller's and the status is still PENDING. With expectedRevision 3 and a stored
            // revision of 3, the row moves to revision 4; a second reviewer also sending 3 then
            // updates 0 rows.
            int changed = jdbc.update("UPDATE permit_document_events SET review_status=?, "
                    + "revision=revision+1,\n  review_actor=?, review_justification=?\n"
                    + " WHERE id=? AND revision=? AND review_status='PENDING'\n", "ACKNOWLEDGE".equals(decision)
                    ? "ACKNOWLEDGED" : "REJECTED", actor, justification, eventId, expectedRevision);
            if (changed != 1) throw new PermitCollectionException(
                    "REVIEW_STALE", HttpStatus.CONFLICT,
                    "Documentary review is stale; reload the current event");
            // The event is re-read inside the transaction so the caller sees the new revision. Its
            // review is null unless the event's audit_retention_deadline lies in the future.
            return findEvent(eventId).orElseThrow();
        });
    }

    /**
     * Marks as MISSING every remote publication that a verified complete listing did not include,
     * and returns how many candidates were found.
     */
    public int markMissingFromCompleteScan(
            JdbcPermitCollectionRepository.Claim claim, Instant now) {
        // Only FULL_DISCOVERY and UNFINISHED claims qualify; the scope checks bind inside the
        // trailing OR.
        if (claim == null || now == null || claim.scope() != PermitCollectionTypes.Scope.FULL_DISCOVERY
                && claim.scope() != PermitCollectionTypes.Scope.UNFINISHED)
            throw new IllegalArgumentException("A discovery claim and observation time are required");
        return transactions.execute(status -> {
            lockSource(claim);
            // Ownership is checked while the source row lock is held, so the claim check and the
            // writes below see the same locked state.
            if (!collections.owns(claim, now)) throw new IllegalStateException("Collection claim is stale");
            // A listing counts as complete only if the run is COMPLETE, has a manifest hash and
            // verification time, saw no duplicates, and its unique count equals the publications
            // stamped with this run. A NULL comparison yields false or null, and both are rejected
            // below; a missing run row makes queryForObject throw.
            Boolean complete = jdbc.queryForObject("SELECT listing_state='COMPLETE' "
                    + "AND scan_manifest_hash IS NOT NULL\n" + "       AND listing_verified_at IS NOT NULL "
                    + "AND observed_total=observed_unique\n" + "       AND observed_unique="
                    + "(SELECT COUNT(*) FROM permit_publications pp\n"
                    + "         WHERE pp.source_id=cr.source_id "
                    + "AND pp.last_seen_complete_run_id=cr.run_id)\n"
                    + "  FROM permit_collection_runs cr WHERE run_id=? AND source_id=?\n",
                    Boolean.class, claim.runId(), claim.sourceId());
            if (!Boolean.TRUE.equals(complete))
                throw new IllegalStateException("Missing events require a complete stable listing");
            // IS DISTINCT FROM also selects publications whose last_seen_complete_run_id is NULL.
            // Rows are locked in id order.
            List<Long> missing = jdbc.query("SELECT id FROM permit_publications\n"
                    + " WHERE source_id=? AND origin='REMOTE' AND documentary_state<>'MISSING'\n"
                    + "   AND last_seen_complete_run_id IS DISTINCT FROM ?\n"
                    + " ORDER BY id FOR UPDATE\n", (rs, rowNum) -> rs.getLong(1), claim.sourceId(), claim.runId());
            for (long id : missing) {
                jdbc.update("UPDATE permit_publications SET documentary_state='MISSING'\n"
                        + " WHERE id=? AND source_id=? AND documentary_state<>'MISSING'\n", id, claim.sourceId());
                // The event carries the run id. Its key is computed before this insert, so it
                // reflects the previous newest event.
                insertEvent(id, null, null, claim.runId(), "MISSING", transitionKey(id, "missing"), now);
            }
            return missing.size();
        });
    }

    public void observePublication(JdbcPermitCollectionRepository.Claim claim, long publicationId,
                                   Boolean archived, LocalDate expiresAt, Instant now) {
        // MANUAL claims are rejected because only remote observations update these states.
        if (claim == null || publicationId <= 0 || now == null
                || claim.scope() == PermitCollectionTypes.Scope.MANUAL)
            throw new IllegalArgumentException("A remote publication observation and claim are required");
        transactions.executeWithoutResult(status -> {
            lockSource(claim);
            if (!collections.owns(claim, now)) throw new IllegalStateException("Collection claim is stale");
            // This locks the publication row and fails if the publication is not a REMOTE one of
            // the claimed source.
            String state = jdbc.query("SELECT documentary_state FROM permit_publications\n"
                    + " WHERE id=? AND source_id=? AND origin='REMOTE' FOR UPDATE\n",
                    (rs, rowNum) -> rs.getString(1), publicationId, claim.sourceId()).stream()
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Publication is outside this source"));
            // Seeing a MISSING publication again records REAPPEARED and restores PRESENT before
            // the archive and expiry checks run.
            if ("MISSING".equals(state)) {
                insertEvent(publicationId, null, null, null, "REAPPEARED", transitionKey(publicationId, "reappeared"), now);
                jdbc.update("UPDATE permit_publications SET documentary_state='PRESENT'\n"
                        + " WHERE id=? AND source_id=? AND documentary_state='MISSING'\n", publicationId, claim.sourceId());
                state = "PRESENT";
            }
            // This undoes a stale terminal state without writing an event. Only an explicit false
            // clears ARCHIVED, because null means unknown. EXPIRED is cleared only by an expiry
            // date after today's UTC date.
            if ("ARCHIVED".equals(state) && Boolean.FALSE.equals(archived)
                    || "EXPIRED".equals(state) && expiresAt != null
                    && expiresAt.isAfter(LocalDate.ofInstant(now, ZoneOffset.UTC))) {
                jdbc.update("UPDATE permit_publications SET documentary_state='PRESENT' WHERE id=?", publicationId);
                state = "PRESENT";
            }
            // Archiving wins over expiry, and an archived publication is never marked expired.
            // Expiry applies when the date is today or earlier in UTC.
            if (Boolean.TRUE.equals(archived) && !"ARCHIVED".equals(state))
                transition(publicationId, claim.sourceId(), state, "ARCHIVED", "ARCHIVED",
                        transitionKey(publicationId, "archived"), now);
            else if (expiresAt != null && !expiresAt.isAfter(LocalDate.ofInstant(now, ZoneOffset.UTC))
                    && !"EXPIRED".equals(state) && !"ARCHIVED".equals(state))
                transition(publicationId, claim.sourceId(), state, "EXPIRED", "EXPIRED",
                        transitionKey(publicationId, "expired"), now);
        });
    }

    public void recordReplacement(JdbcPermitCollectionRepository.Claim claim,
                                  long publicationId, long versionId, Instant now) {
        // Every identifier must be positive and now must be present before any lock is taken.
        if (claim == null || publicationId <= 0 || versionId <= 0 || now == null)
            throw new IllegalArgumentException("A replacement document and publication identity are required");
        transactions.executeWithoutResult(status -> {
            lockSource(claim);
            if (!collections.owns(claim, now)) throw new IllegalStateException("Collection claim is stale");
            // The version must be a REMOTE document of this source bound to this very publication.
            Integer boundVersion = jdbc.queryForObject("SELECT COUNT(*) FROM source_documents\n"
                    + " WHERE id=? AND source_id=? AND publication_id=? AND origin='REMOTE'\n", Integer.class,
                    versionId, claim.sourceId(), publicationId);
            if (boundVersion == null || boundVersion != 1)
                throw new IllegalArgumentException("Replacement version is outside this publication");
            Integer priorVersions = jdbc.queryForObject("SELECT COUNT(*) FROM source_documents\n"
                    + " WHERE publication_id=? AND id<>? AND origin='REMOTE'\n", Integer.class,
                    publicationId, versionId);
            // With no other remote version this is the publication's first document, so nothing is
            // replaced and no event is written.
            if (priorVersions == null || priorVersions == 0) return;
            // Lock the publication row before recording the replacement.
            String state = jdbc.query("SELECT documentary_state FROM permit_publications\n"
                    + " WHERE id=? AND source_id=? AND origin='REMOTE' FOR UPDATE\n",
                    (rs, rowNum) -> rs.getString(1), publicationId, claim.sourceId())
                    .stream().findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Publication is outside this source"));
            // The key depends only on versionId, so one version yields at most one REPLACED event
            // per publication, however many other events follow.
            insertEvent(publicationId, versionId, null, null, "REPLACED", "replaced:" + versionId, now);
            // ARCHIVED, EXPIRED and MISSING keep precedence over REPLACED, but the event is still
            // logged.
            if (!"ARCHIVED".equals(state) && !"EXPIRED".equals(state) && !"MISSING".equals(state))
                jdbc.update("UPDATE permit_publications SET documentary_state='REPLACED'\n"
                        + " WHERE id=? AND source_id=?\n", publicationId, claim.sourceId());
        });
    }

    /**
     * Builds a key tied to the newest existing event. With a maximum event id of 41 the key is
     * "missing:after:41", and with no events it is "missing:after:0". Repeating a transition
     * before any new event reproduces the same key, so the insert is skipped.
     */
    private String transitionKey(long publicationId, String kind) {
        Long previousEvent = jdbc.queryForObject("SELECT COALESCE(MAX(id), 0) "
                        + "FROM permit_document_events WHERE publication_id=?", Long.class,
                publicationId);
        return kind + ":after:" + previousEvent;
    }

    /**
     * The update only succeeds from the expected current state, and an event is written only when
     * exactly one row changed. A concurrent change therefore produces neither a state change nor
     * an event.
     */
    private void transition(long publicationId, long sourceId, String current, String next,
                            String kind, String eventKey, Instant now) {
        int updated = jdbc.update("UPDATE permit_publications SET documentary_state=?\n"
                + " WHERE id=? AND source_id=? AND documentary_state=?\n", next, publicationId, sourceId, current);
        if (updated == 1) insertEvent(publicationId, null, null, null, kind, eventKey, now);
    }

    private void insertEvent(long publicationId, Long versionId, Long permitId, Long completeScanRunId,
                             String kind, String eventKey, Instant now) {
        // The audit deadline is copied from the source_documents row for versionId. When versionId
        // is null the subquery yields NULL, and EVENT_QUERY then hides that event's review fields.
        jdbc.update("INSERT INTO permit_document_events\n"
                + "  (publication_id, document_version_id, permit_id, complete_scan_run_id, kind, event_key, observed_at,\n"
                + "   audit_retention_deadline)\n"
                + "VALUES (?, ?, ?, ?, ?, ?, ?,\n"
                + "    (SELECT audit_retention_deadline FROM source_documents WHERE id=?))\n"
                + "ON CONFLICT (publication_id, event_key) DO NOTHING\n", publicationId, versionId, permitId,
                completeScanRunId, kind, eventKey, Timestamp.from(now), versionId);
    }

    /**
     * The selected value is discarded; the query exists only to hold the source row lock until the
     * transaction ends.
     */
    private void lockSource(JdbcPermitCollectionRepository.Claim claim) {
        jdbc.query("SELECT source_id FROM permit_collection_sources WHERE source_id=? FOR UPDATE",
                (rs, rowNum) -> rs.getLong(1), claim.sourceId());
    }

    /**
     * Review actor and justification are returned only while the audit deadline is in the future.
     * The query ends after its join so callers can append WHERE and ORDER clauses.
     */
    private static final String EVENT_QUERY = "SELECT de.id, de.publication_id, de.document_version_id, "
            + "de.permit_id, de.complete_scan_run_id,\n"
            + "       de.kind, de.observed_at, de.review_status, de.revision,\n"
            + "       CASE WHEN de.audit_retention_deadline>CURRENT_TIMESTAMP THEN de.review_actor END AS review_actor,\n"
            + "       CASE WHEN de.audit_retention_deadline>CURRENT_TIMESTAMP\n"
            + "            THEN de.review_justification END AS review_justification\n"
            + "  FROM permit_document_events de JOIN permit_publications pp ON pp.id=de.publication_id\n";

    /**
     * Nullable ids are read with getObject so SQL NULL stays null instead of 0. A Review exists
     * only when the actor column is non-null.
     */
    private static final RowMapper<DocumentEvent> EVENT_ROW = (rs, rowNum) -> new DocumentEvent(
            rs.getLong("id"), rs.getLong("publication_id"),
            rs.getObject("document_version_id", Long.class), rs.getObject("permit_id", Long.class),
            rs.getString("kind"), rs.getTimestamp("observed_at").toInstant(),
            rs.getObject("complete_scan_run_id", Long.class), rs.getString("review_status"),
            rs.getLong("revision"), rs.getString("review_actor") == null ? null
                    : new Review(rs.getString("review_actor"), rs.getString("review_justification")));

    /**
     * revision is the token a caller passes back to decide as expectedRevision.
     */
    public record DocumentEvent(long id, long publicationId, Long documentVersionId, Long permitId,
                                String kind, Instant observedAt, Long completeScanRunId,
                                String reviewStatus, long revision, Review review) { }

    public record Review(String actor, String justification) { }
}
