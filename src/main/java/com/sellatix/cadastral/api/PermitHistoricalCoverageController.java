/*
 * Returns historical coverage for one collection source or one permit. Each id is first checked by
 * PermitCollectionRequest.positiveId, then JdbcPermitCollectionReportRepository is read and the
 * result is wrapped together with the requested id.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.repository.JdbcPermitCollectionReportRepository;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PermitHistoricalCoverageController {

    private final JdbcPermitCollectionReportRepository reports;

    public PermitHistoricalCoverageController(JdbcPermitCollectionReportRepository reports) {
        this.reports = reports;
    }

    @GetMapping("/v2/admin/permit/collections/{sourceId}/history-coverage")
    public SourceCoverage source(@PathVariable long sourceId) {
        PermitCollectionRequest.positiveId(sourceId);
        return new SourceCoverage(sourceId, reports.sourceCoverage(sourceId));
    }

    @GetMapping("/v2/permits/{permitId}/history-coverage")
    public PermitCoverage permit(@PathVariable long permitId) {
        PermitCollectionRequest.positiveId(permitId);
        return new PermitCoverage(permitId, reports.permitCoverage(permitId));
    }

    /**
     * Both wrappers put the requested id next to the same HistoricalCoverage type, so source and
     * permit responses differ only in the name of the id field.
     */
    public record SourceCoverage(
            long sourceId,
            JdbcPermitCollectionReportRepository.HistoricalCoverage coverage
    ) {}

    public record PermitCoverage(
            long permitId,
            JdbcPermitCollectionReportRepository.HistoricalCoverage coverage
    ) {}
}
