/*
 * Serves read-only permit search, detail, history and by-parcel lookups. Every PermitRecord
 * returned by search, detail and by-parcel passes through visible, which blanks two fields unless
 * the caller holds ROLE_PERMIT_ADMIN. Search turns the service's page into a PermitSearchResponse
 * with pagination numbers and the current correlation id from CorrelationIdHolder. History entries
 * are returned as the service gives them, with no role check here.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.config.CorrelationIdHolder;
import com.sellatix.cadastral.model.PermitHistoryEntry;
import com.sellatix.cadastral.model.PermitRecord;
import com.sellatix.cadastral.service.PermitQueryService;

import java.util.List;

import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/** Authenticated permit query and detail response. */
@RestController
@RequestMapping("/v1/permits")
public class PermitQueryController {
    private final PermitQueryService service;

    public PermitQueryController(PermitQueryService service) {
        this.service = service;
    }

    @GetMapping
    public PermitSearchResponse search(@RequestParam(required = false) String query,
                                       @RequestParam(required = false, name = "parcel_id") Long parcelId,
                                       @RequestParam(required = false) String organization,
                                       @RequestParam(required = false) String status,
                                       @RequestParam(required = false, name = "procedure_category")
                                       String procedureCategory,
                                       @RequestParam(defaultValue = "0") int page,
                                       @RequestParam(defaultValue = "25", name = "page_size") int pageSize,
                                       Authentication authentication) {
        // Every filter is optional and passed on as given, null included. Page defaults to 0 and
        // page_size to 25.
        PermitQueryService.SearchPage result = service.search(query, parcelId, organization, status,
                procedureCategory, page, pageSize);
        // totalCount is cast to int because Pagination holds int fields. Results are masked one by
        // one, and the correlation id is read at response time.
        return new PermitSearchResponse(new PermitSearchResponse.Pagination(result.page(), result.pageSize(),
                (int) result.totalCount(), result.totalPages()), result.results().stream()
                .map(record -> visible(record, authentication)).toList(), CorrelationIdHolder.current());
    }

    @GetMapping("/{id}")
    public PermitRecord detail(@PathVariable long id, Authentication authentication) {
        return visible(service.find(id), authentication);
    }

    @GetMapping("/{id}/history")
    public List<PermitHistoryEntry> history(@PathVariable long id) {
        // Returns history entries without passing them through visible.
        return service.history(id);
    }

    @GetMapping("/by-parcel/{parcelId}")
    public List<PermitRecord> byParcel(@PathVariable long parcelId, Authentication authentication) {
        // Masks each record on the parcel the same way as search.
        return service.findByParcelId(parcelId).stream().map(r -> visible(r, authentication)).toList();
    }

    private PermitRecord visible(PermitRecord record, Authentication authentication) {
        // Runs once per record and needs an exact match on the authority string
        // "ROLE_PERMIT_ADMIN". Other permit roles count as non-admin.
        boolean admin = authentication.getAuthorities().stream().anyMatch(authority -> "ROLE_PERMIT_ADMIN".equals(authority.getAuthority()));
        // Copies every component in constructor order except the two after decisionDate, which
        // become null. Adding or reordering PermitRecord components means this argument list must
        // change to match.
        return admin ? record : new PermitRecord(record.id(), record.sourceId(), record.runId(), record.parcelId(),
                record.permitReference(), record.sourceRecordReference(), record.procedureCategory(), record.procedureCategoryOriginal(), record.permitFamily(), record.issuingOrganization(), record.permitType(), record.status(), record.originalStatus(), record.parcelReferenceOriginal(), record.depositDate(), record.decisionDate(), null, null, record.workDescription(), record.siteAddress(), record.displayDate(), record.observedAt());
    }

    /** Paged search results with the request's correlation id. */
    public record PermitSearchResponse(Pagination pagination, List<PermitRecord> results, String correlationId) {
        /**
         * Pagination holds the page numbers as reported by the service, not as requested, with
         * totalCount narrowed to int.
         */
        public record Pagination(int page, int pageSize, int totalCount, int totalPages) {
        }
    }
}
