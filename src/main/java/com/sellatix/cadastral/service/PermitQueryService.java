/*
 * Answers read-side queries over published permit records: paged, filtered search, lookup by id or
 * by parcel, and change history. search validates paging before running a count and a page query
 * with the same filters. find turns a missing published permit into either a conflict carrying the
 * v2 resource path or a not-found error, and history reuses find for that check.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.exception.PermitNotFoundException;
import com.sellatix.cadastral.model.PermitHistoryEntry;
import com.sellatix.cadastral.model.PermitRecord;
import com.sellatix.cadastral.repository.PermitRecordRepository;

import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

@Service
public class PermitQueryService {
    private final PermitRecordRepository repository;

    public PermitQueryService(PermitRecordRepository repository) { this.repository = repository; }

    public SearchPage search(String query, Long parcelId, String organization, String status,
            String procedureCategory, int page, int pageSize) {
        // Rejects negative pages and page sizes outside 1 to 1000 before any repository call.
        if (page < 0 || pageSize < 1 || pageSize > 1_000) {
            throw new IllegalArgumentException("page must be >= 0 and pageSize must be between 1 and 1000");
        }
        // The count uses the same five filters as the page query, so totalCount covers every page,
        // not just this one.
        long total = repository.count(query, parcelId, organization, status, procedureCategory);
        return new SearchPage(
                repository.search(query, parcelId, organization, status, procedureCategory, page, pageSize),
                page, pageSize, total);
    }

    public PermitRecord find(long id) {
        return repository.findPublishedById(id).orElseGet(() -> {
            if (repository.requiresV2(id)) {
                throw new PermitCollectionException("V2_REQUIRED", HttpStatus.CONFLICT,
                        "This permit requires the v2 API",
                        Map.of("v2ResourcePath", "/v2/permits/" + id));
            }
            throw new PermitNotFoundException(id);
        });
    }

    /** Published permits linked to the parcel. */
    public List<PermitRecord> findByParcelId(long parcelId) {
        if (parcelId < 1) {
            throw new IllegalArgumentException("parcelId must be positive");
        }
        return repository.findPublishedByParcelId(parcelId);
    }

    /**
     * find is called only for its exceptions, so an unknown or unpublished id fails the same way
     * before any history is read.
     */
    public List<PermitHistoryEntry> history(long id) { find(id); return repository.history(id); }

    public record SearchPage(
            List<PermitRecord> results, int page, int pageSize, long totalCount) {
        public int totalPages() {
            // Ceiling division: 25 results at 10 per page give (25 + 9) / 10 = 3 pages; zero
            // results give zero pages.
            return totalCount == 0 ? 0 : (int) ((totalCount + pageSize - 1) / pageSize);
        }
    }
}
