/*
 * Immutable permit as imported from one source during one run. parcelId is a Long and may be null.
 * procedureCategory, status and the parcel reference each sit beside a field holding their
 * original source value.
 */
package com.sellatix.cadastral.model;

import java.time.Instant;
import java.time.LocalDate;

public record PermitRecord(long id, long sourceId, long runId, Long parcelId, String permitReference,
                           String sourceRecordReference, String procedureCategory,
                           String procedureCategoryOriginal, String permitFamily, String issuingOrganization,
                           String permitType, String status, String originalStatus, String parcelReferenceOriginal,
                           LocalDate depositDate, LocalDate decisionDate, String applicantName,
                           String applicantAddress, String workDescription, String siteAddress,
                           LocalDate displayDate, Instant observedAt) {
}
