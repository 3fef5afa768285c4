package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitNotFoundException;
import com.sellatix.cadastral.model.PermitRecord;
import com.sellatix.cadastral.model.PermitTimelineEvent;
import com.sellatix.cadastral.repository.JdbcPermitDetailV2Repository;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * v2 reads of published permits, including those without a procedure category. Request checks
 * (query length, category, pagination) are made by the controller; the repository checks the
 * timeline's id and pagination.
 */
@Service
public class PermitDetailV2Service {
    private final JdbcPermitDetailV2Repository repository;
    private final AuditLoggingService audit;

    public PermitDetailV2Service(JdbcPermitDetailV2Repository repository, AuditLoggingService audit) {
        this.repository = repository;
        this.audit = audit;
    }

    public JdbcPermitDetailV2Repository.SearchResult search(String query, String procedureCategory,
            int page, int pageSize) {
        return repository.searchV2(query, procedureCategory, page, pageSize);
    }

    /** A missing or unpublished id gives PermitNotFoundException. */
    public PermitRecord findById(long id) {
        PermitRecord record = repository.findV2ById(id);
        if (record == null) {
            throw new PermitNotFoundException(id);
        }
        return record;
    }

    /** Published records of the same source; an unknown id gives an empty list. */
    public List<PermitRecord> findProvenance(long id) {
        return repository.findProvenance(id);
    }

    /**
     * Protected values are decoded for admins only, and each entry whose values are revealed is
     * audited as a document access by the actor under the correlation id.
     */
    public TimelinePage timeline(long id, int page, int pageSize, boolean admin, String actor,
            String correlationId) {
        JdbcPermitDetailV2Repository.TimelineResult result = repository.timeline(id, page, pageSize, admin);
        for (PermitTimelineEvent event : result.results()) {
            if (event.oldValues() != null || event.newValues() != null || event.projectionChanges() != null) {
                audit.recordPermitCollectionEvent(actor, "COLLECTION_DOCUMENT_ACCESS", correlationId,
                        Map.of("permitId", id, "historyId", event.id(),
                                "changedFieldCount", event.changedFields().size()));
            }
        }
        JdbcPermitDetailV2Repository.Pagination pagination = result.pagination();
        return new TimelinePage(result.results(), new Pagination(pagination.page(), pagination.pageSize(),
                pagination.totalCount(), pagination.totalPages()));
    }

    /** Published permits with an ACTIVE link to the parcel. */
    public List<PermitRecord> findByParcelId(long parcelId) {
        return repository.findV2ByParcelId(parcelId);
    }

    public record Pagination(int page, int pageSize, int totalCount, int totalPages) {}

    public record TimelinePage(List<PermitTimelineEvent> results, Pagination pagination) {}
}
