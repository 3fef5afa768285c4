package com.sellatix.cadastral.ingestion;

import java.time.LocalDate;

/**
 * One permit row as a source gives it, before normalisation. Written as JSON into
 * import_exceptions.candidate_payload and read in the same form from permit APIs.
 */
public record RawPermitRecord(
        String sourceRecordReference,
        String procedureCategory,
        String procedureCategoryOriginal,
        String permitFamily,
        String issuingOrganization,
        String permitType,
        String status,
        String originalStatus,
        String applicantName,
        String applicantAddress,
        String workDescription,
        String siteAddress,
        String parcelReferenceOriginal,
        LocalDate depositDate,
        LocalDate displayDate,
        Integer pageNumber,
        String recordLocation) {
}
