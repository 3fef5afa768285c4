package com.sellatix.cadastral.service;

import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitDocumentEventRepository;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Lists and reviews documentary events. It must not depend on the collection service or
 * processor, which depend on it.
 */
@Service
public class PermitDocumentEventService {
    private final JdbcPermitDocumentEventRepository events;
    private final PermitCollectionIdempotencyService idempotency;
    private final AuditLoggingService audit;
    private final ObjectMapper mapper;

    public PermitDocumentEventService(JdbcPermitDocumentEventRepository events,
            PermitCollectionIdempotencyService idempotency, AuditLoggingService audit, ObjectMapper mapper) {
        this.events = events;
        this.idempotency = idempotency;
        this.audit = audit;
        this.mapper = mapper;
    }

    public JdbcPermitCollectionRepository.Page<JdbcPermitDocumentEventRepository.DocumentEvent> list(
            long sourceId, int page, int pageSize, String reviewStatus) {
        return events.listEvents(sourceId, page, pageSize, reviewStatus);
    }

    /**
     * Acknowledges or rejects one event. The decision, its audit event and the stored response
     * share the idempotent operation, so a replay returns the first answer.
     */
    public PermitCollectionIdempotencyService.Response decide(long eventId, long expectedRevision,
            String decision, String justification, String actor, String idempotencyKey) {
        // Fixed key order, so the same request always gives the same payload.
        Map<String, Object> request = new LinkedHashMap<>();
        request.put("eventId", eventId);
        request.put("revision", expectedRevision);
        request.put("decision", decision);
        request.put("justification", justification);
        return idempotency.execute(actor, "document-event-decision", idempotencyKey,
                mapper.writeValueAsString(request), null, () -> {
                    // The repository takes the actor before the justification.
                    JdbcPermitDocumentEventRepository.DocumentEvent event =
                            events.decide(eventId, expectedRevision, decision, actor, justification);
                    // documentEventId makes the audit row follow the event's retention deadline.
                    Map<String, Object> details = new LinkedHashMap<>();
                    details.put("documentEventId", event.id());
                    details.put("publicationId", event.publicationId());
                    details.put("outcome", event.reviewStatus());
                    audit.recordPermitCollectionEvent(actor, "COLLECTION_REVIEW",
                            UUID.randomUUID().toString(), details);
                    return new PermitCollectionIdempotencyService.Response(200,
                            mapper.writeValueAsString(event), null);
                });
    }

    public int recordMissingFromCompleteScan(JdbcPermitCollectionRepository.Claim claim, Instant now) {
        return events.markMissingFromCompleteScan(claim, now);
    }
}
