/*
 * Immutable row for an import candidate with its action, payload, rejection reason and review
 * status.
 */
package com.sellatix.cadastral.model;

public record ImportException(long id, long runId, String candidateKey, String action, Long permitId,
                              String candidatePayload, String rejectionReason, String reviewStatus) {
}
