/*
 * Records audit entries for user reads (searches and parcel, permit and ownership views) and for
 * permit collection actions. Reads go through record, which writes to the repository when one was
 * injected and otherwise appends to an in-memory list. Collection events are stricter: they need a
 * repository, an allow-listed action, a token-shaped correlation ID and a detail map of
 * allow-listed keys with scalar values. That map is serialized to JSON and passed to
 * recordRequired with a retention deadline. When the caller gives no deadline, retentionDeadline
 * looks one up over JDBC from the first recognised ID in the details. All three dependencies are
 * resolved optionally, so each may be null and the code checks before using them.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.repository.AuditLogRepository;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

/**
 * Records privacy-bearing reads and permit collection events as audit entries.
 */
@Service
public class AuditLoggingService {

    // Log JSON serialization failures at WARN so audit anomalies are still visible without
    // tearing down the request.
    private static final Logger log = LoggerFactory.getLogger(AuditLoggingService.class);

    // Reusable JSON serializer for persisting search parameters.
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * recordPermitCollectionEvent rejects any action type outside this set with
     * IllegalArgumentException before touching the details.
     */
    private static final Set<String> COLLECTION_ACTIONS = Set.of(
            "COLLECTION_CONFIGURE", "COLLECTION_ACKNOWLEDGE", "COLLECTION_ACTIVATE", "COLLECTION_RUN",
            "COLLECTION_PUBLICATION", "COLLECTION_DOCUMENT_ACCESS", "COLLECTION_REVIEW", "COLLECTION_RETENTION");
    /**
     * Allow-list of detail keys for collection events; its size also serves as the upper bound on
     * how many entries a detail map may carry.
     */
    private static final Set<String> SAFE_COLLECTION_FIELDS = Set.of(
            "sourceId", "runId", "publicationId", "versionId", "workItemId", "permitId", "parcelId",
            "exceptionId", "blobId", "extractionId", "evidenceId", "provenanceId", "historyId", "auditLogId",
            "orphanKeyHash", "documentEventId", "legacyPermitId", "canonicalPermitId", "stage", "outcome",
            "reasonCode", "documentCount", "dossierCount", "changedFieldCount", "availability", "retentionProfile");

    /**
     * Null when no repository bean exists; reads then go to fallbackEvents, while collection
     * events are refused outright.
     */
    private final AuditLogRepository repository;
    /**
     * Null in the package-private constructor or when no JdbcTemplate bean exists, which makes
     * retentionDeadline return null without querying.
     */
    private final JdbcTemplate jdbc;
    /**
     * Only consulted for the sourceId lookup; when null, a details map whose only ID is sourceId
     * gets no derived deadline.
     */
    private final PermitCollectionRetentionPolicy retentionPolicy;
    // Keeps audit rows observable even if the repository bean is unavailable.
    private final List<AuditLogRepository.AuditEvent> fallbackEvents = new CopyOnWriteArrayList<>();

    /**
     * getIfAvailable yields null instead of failing startup when a bean is missing, which is why
     * every field below may be null.
     */
    @Autowired
    public AuditLoggingService(ObjectProvider<AuditLogRepository> repositoryProvider,
                               ObjectProvider<JdbcTemplate> jdbcProvider,
                               ObjectProvider<PermitCollectionRetentionPolicy> retentionPolicyProvider) {
        // Resolved once here; a bean registered later is not picked up by this instance.
        this.repository = repositoryProvider.getIfAvailable();
        this.jdbc = jdbcProvider.getIfAvailable();
        this.retentionPolicy = retentionPolicyProvider.getIfAvailable();
    }

    /**
     * Package-private constructor that wires only the repository, so collection events recorded
     * through it carry a deadline only when the caller passes one explicitly.
     */
    AuditLoggingService(AuditLogRepository repository) {
        this.repository = repository;
        this.jdbc = null;
        this.retentionPolicy = null;
    }

    /**
     * The query parameters become JSON through toJson, so a null or empty map is stored as a null
     * details value rather than "{}".
     */
    public void recordSearch(String userId, String correlationId, String ipAddress, Map<String, Object> queryParams, int resultCount) {
        record(new AuditLogRepository.AuditEvent(
                userId,
                "SEARCH",
                null,
                toJson(queryParams),
                resultCount,
                correlationId,
                ipAddress
        ));
    }

    /**
     * Stores the parcel ID with no details and no result count.
     */
    public void recordParcelView(String userId, String correlationId, String ipAddress, long parcelId) {
        record(new AuditLogRepository.AuditEvent(
                userId,
                "VIEW_DETAILS",
                parcelId,
                null,
                null,
                correlationId,
                ipAddress
        ));
    }

    /**
     * Uses the same action type as recordParcelView; the two differ only in that this one fills
     * the result-count slot with the number of permits shown.
     */
    public void recordPermitView(String userId, String correlationId, String ipAddress, long parcelId, int permitCount) {
        record(new AuditLogRepository.AuditEvent(
                userId,
                "VIEW_DETAILS",
                parcelId,
                null,
                permitCount,
                correlationId,
                ipAddress
        ));
    }

    public void recordOwnershipView(String userId,
                                    String correlationId,
                                    String ipAddress,
                                    long parcelId,
                                    boolean administrator) {
        // The administrator flag picks the action type, so the stored action code itself tells
        // whether the ownership data was shown in full or redacted.
        record(new AuditLogRepository.AuditEvent(
                userId,
                administrator ? "VIEW_OWNERSHIP_ADMIN" : "VIEW_OWNERSHIP_REDACTED",
                parcelId,
                null,
                null,
                correlationId,
                ipAddress));
    }

    public void recordPermitCollectionEvent(String actor, String actionType, String correlationId,
                                            Map<String, ?> safeDetails) {
        // Passing a null deadline makes the overload below derive it from the details map.
        recordPermitCollectionEvent(actor, actionType, correlationId, safeDetails, null);
    }

    public void recordPermitCollectionEvent(String actor, String actionType, String correlationId,
                                            Map<String, ?> safeDetails, Instant retentionDeadline) {
        // Rejects blank identities and correlation IDs outside 1 to 128 letters, digits or "_.:-";
        // for example "req-42" passes and "req 42" fails on the space. A null repository is
        // rejected here too, so collection events never land in the in-memory fallback.
        if (actor == null || actor.isBlank() || correlationId == null || correlationId.isBlank()
                || !correlationId.matches("[A-Za-z0-9_.:-]{1,128}")
                || !COLLECTION_ACTIONS.contains(actionType)
                || repository == null) {
            throw new IllegalArgumentException("Durable collection audit identity and action are required");
        }
        // The size test fails fast on oversized maps before each key is checked against the
        // allow-list; an empty map passes both tests.
        if (safeDetails == null || safeDetails.size() > SAFE_COLLECTION_FIELDS.size()
                || safeDetails.keySet().stream().anyMatch(key -> !SAFE_COLLECTION_FIELDS.contains(key))) {
            throw new IllegalArgumentException("Collection audit details contain unsupported fields");
        }
        // Defensively reject identifier-shaped PII. Collection payloads must carry stable
        // technical IDs and allow-listed codes only; free text such as names or addresses
        // is not valid audit metadata.
        for (Object value : safeDetails.values()) {
            // Strings must use the same token pattern as correlation IDs, so "ACCEPTED" passes
            // while "main street" fails on the space, as does an empty string because the pattern
            // needs at least one character.
            if (value instanceof String text && !text.matches("[A-Za-z0-9_.:-]{1,128}")) {
                throw new IllegalArgumentException("Collection audit details must be PII-safe identifiers or codes");
            }
            // Null values are allowed, but lists, maps or other objects are refused, which keeps
            // the serialized JSON flat.
            if (value != null && !(value instanceof String) && !(value instanceof Number)
                    && !(value instanceof Boolean)) {
                throw new IllegalArgumentException("Collection audit details must be scalar values");
            }
        }
        final String details;
        try {
            details = OBJECT_MAPPER.writeValueAsString(safeDetails);
        } catch (JacksonException exception) {
            // Serialization failure aborts the audit write with an unchecked exception instead of
            // storing partial details.
            throw new IllegalStateException("Collection audit details could not be serialized", exception);
        }
        // A deadline passed by the caller always wins; the database lookup runs only when none is
        // given.
        Instant deadline = retentionDeadline == null ? retentionDeadline(safeDetails) : retentionDeadline;
        // Collection events carry no parcel ID, result count or IP address; everything identifying
        // sits in the JSON details and the correlation ID.
        repository.recordRequired(new AuditLogRepository.AuditEvent(
                actor, actionType, null, details, null, correlationId, null, deadline));
    }

    /**
     * Checks ID keys in a fixed priority order and returns the deadline for the first one present
     * as a number; for details {runId: 3, versionId: 7}, only source_documents row 7 is read even
     * though runId is also set. Lookups that may join several document rows use MAX, so the latest
     * deadline among them applies, and an aggregate over no rows yields null.
     */
    private Instant retentionDeadline(Map<String, ?> details) {
        if (jdbc == null) {
            return null;
        }
        Long versionId = number(details.get("versionId"));
        if (versionId != null) {
            return timestamp("SELECT audit_retention_deadline FROM source_documents WHERE id=?", versionId);
        }
        Long exceptionId = number(details.get("exceptionId"));
        if (exceptionId != null) {
            return timestamp("SELECT audit_retention_deadline FROM import_exceptions WHERE id=?", exceptionId);
        }
        Long historyId = number(details.get("historyId"));
        if (historyId != null) {
            return timestamp("""
                    SELECT sd.audit_retention_deadline FROM permit_history_entries h
                      JOIN source_documents sd ON sd.id=h.document_version_id WHERE h.id=?
                    """, historyId);
        }
        Long documentEventId = number(details.get("documentEventId"));
        if (documentEventId != null) {
            return timestamp("""
                    SELECT audit_retention_deadline FROM permit_document_events WHERE id=?
                    """, documentEventId);
        }
        Long publicationId = number(details.get("publicationId"));
        if (publicationId != null) {
            return timestamp("""
                    SELECT sd.audit_retention_deadline FROM permit_publications p
                      JOIN source_documents sd ON sd.id=p.latest_version_id WHERE p.id=?
                    """, publicationId);
        }
        Long evidenceId = number(details.get("evidenceId"));
        if (evidenceId != null) {
            return timestamp("""
                    SELECT MAX(sd.audit_retention_deadline) FROM permit_evidence_provenance ep
                      JOIN source_documents sd ON sd.id=ep.version_id WHERE ep.evidence_id=?
                    """, evidenceId);
        }
        Long provenanceId = number(details.get("provenanceId"));
        if (provenanceId != null) {
            return timestamp("""
                    SELECT sd.audit_retention_deadline FROM permit_evidence_provenance ep
                      JOIN source_documents sd ON sd.id=ep.version_id WHERE ep.id=?
                    """, provenanceId);
        }
        Long blobId = number(details.get("blobId"));
        if (blobId != null) {
            return timestamp("""
                    SELECT MAX(audit_retention_deadline) FROM source_documents WHERE blob_id=?
                    """, blobId);
        }
        Long extractionId = number(details.get("extractionId"));
        if (extractionId != null) {
            return timestamp("""
                    SELECT MAX(sd.audit_retention_deadline) FROM permit_content_extractions e
                      JOIN source_documents sd ON sd.blob_id=e.blob_id WHERE e.id=?
                    """, extractionId);
        }
        Long permitId = number(details.get("permitId"));
        if (permitId != null) {
            return timestamp("""
                    SELECT MAX(sd.audit_retention_deadline) FROM permit_evidence e
                      JOIN permit_evidence_provenance ep ON ep.evidence_id=e.id
                      JOIN source_documents sd ON sd.id=ep.version_id WHERE e.permit_id=?
                    """, permitId);
        }
        Long runId = number(details.get("runId"));
        if (runId != null) {
            return timestamp("SELECT MAX(audit_retention_deadline) FROM source_documents WHERE run_id=?", runId);
        }
        Long sourceId = number(details.get("sourceId"));
        // Unlike the ID lookups, this branch computes a fresh deadline from the source's retention
        // profile and the current time rather than reading a stored one.
        if (sourceId != null && retentionPolicy != null) {
            // The extractor returns the first row's profile, or null when the source is unknown,
            // which then falls through to returning null.
            String profile = jdbc.query("""
                    SELECT retention_profile FROM permit_collection_sources WHERE source_id=?
                    """, (ResultSetExtractor<String>) (ResultSet rs) -> rs.next() ? rs.getString(1) : null, sourceId);
            if (profile != null) {
                return retentionPolicy.deadlines(profile, Instant.now()).audit();
            }
        }
        return null;
    }

    /**
     * Returns null both when no row matches and when the matched column is SQL NULL, so callers
     * cannot tell these cases apart.
     */
    private Instant timestamp(String sql, long id) {
        return jdbc.query(sql, (ResultSetExtractor<Instant>) rs -> {
            if (!rs.next()) {
                return null;
            }
            Timestamp value = rs.getTimestamp(1);
            return value == null ? null : value.toInstant();
        }, id);
    }

    /**
     * Only Number values count as IDs, so a string "7" is ignored and the next key is tried;
     * longValue truncates, so 7.9 becomes 7.
     */
    private static Long number(Object value) {
        return value instanceof Number number ? number.longValue() : null;
    }

    /**
     * Read events are kept in memory when no repository exists, so recording a view never fails
     * for lack of a repository.
     */
    private void record(AuditLogRepository.AuditEvent event) {
        if (repository != null) {
            repository.record(event);
        } else {
            fallbackEvents.add(event);
        }
    }

    /**
     * Serialization failure is logged and yields null details, so the search is still audited
     * without its parameters.
     */
    private String toJson(Map<String, Object> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(params);
        } catch (JacksonException e) {
            log.warn("Failed to serialize audit query params: {}", e.getMessage());
            return null;
        }
    }

    // Exposes the in-memory fallback list.
    List<AuditLogRepository.AuditEvent> fallbackEvents() {
        // Returns the live list, not a copy; because it is copy-on-write, iterating it sees a
        // snapshot while records keep arriving.
        return fallbackEvents;
    }
}
