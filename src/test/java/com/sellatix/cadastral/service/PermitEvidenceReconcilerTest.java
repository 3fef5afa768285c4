package com.sellatix.cadastral.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PermitEvidenceReconcilerTest {

    private static final LocalDate DEPOSIT = LocalDate.of(2023, 1, 10);
    private static final LocalDate DECISION = LocalDate.of(2023, 3, 1);

    private final PermitEvidenceReconciler reconciler = new PermitEvidenceReconciler();

    @Test
    void newerEvidenceIsLaidOverTheCompleteProjection() {
        var result = reconciler.reconcile(Map.of("status", "OBSERVED", "depositDate", "2023-01-10"), DEPOSIT,
                Map.of("status", "GRANTED", "decisionDate", "2023-03-01"), DECISION, false);

        assertTrue(result.conflicts().isEmpty());
        assertEquals(Map.of("status", "GRANTED", "depositDate", "2023-01-10", "decisionDate", "2023-03-01"),
                result.projectedValues());
    }

    @Test
    void olderEvidenceOnlyFillsMissingFields() {
        var result = reconciler.reconcile(Map.of("status", "GRANTED", "decisionDate", "2023-03-01"), DECISION,
                Map.of("status", "OBSERVED", "depositDate", "2023-01-10"), DEPOSIT, false);

        assertTrue(result.conflicts().isEmpty());
        assertEquals(Map.of("status", "GRANTED", "decisionDate", "2023-03-01", "depositDate", "2023-01-10"),
                result.projectedValues());
    }

    @Test
    void sameDateDisagreementConflictsUnlessExplicitlyCorrected() {
        Map<String, Object> current = Map.of("status", "GRANTED", "decisionDate", "2023-03-01");
        Map<String, Object> assertions = Map.of("status", "REFUSED", "decisionDate", "2023-03-01");

        assertEquals(List.of("status"),
                reconciler.reconcile(current, DECISION, assertions, DECISION, false).conflicts());
        var corrected = reconciler.reconcile(current, DECISION, assertions, DECISION, true);
        assertTrue(corrected.conflicts().isEmpty());
        assertEquals(assertions, corrected.projectedValues());
    }
}
