package com.sellatix.cadastral.service;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Component;

/**
 * Lays asserted evidence over a permit's current projection, ordered by effective date.
 */
@Component
public class PermitEvidenceReconciler {

    /**
     * conflicts lists the fields whose same-date values disagree. projectedValues is the complete
     * new projection: the publisher writes every column from it, and a missing key becomes NULL.
     */
    public record Result(List<String> conflicts, Map<String, Object> projectedValues) {
    }

    /**
     * Newer evidence (or any evidence on a permit with no effective date) overwrites, and so does
     * an explicit correction of the evidence in force. Older or undated evidence only fills fields
     * the projection lacks. On the same date a differing value is a conflict. Values are kept as
     * given, so ISO dates stay strings.
     */
    public Result reconcile(Map<String, Object> currentValues, LocalDate currentEffectiveDate,
                            Map<String, Object> assertions, LocalDate assertedEffectiveDate,
                            boolean explicitCorrectionLineage) {
        boolean overwrite = explicitCorrectionLineage || currentEffectiveDate == null
                || assertedEffectiveDate != null && assertedEffectiveDate.isAfter(currentEffectiveDate);
        boolean sameDate = currentEffectiveDate != null && currentEffectiveDate.equals(assertedEffectiveDate);
        Map<String, Object> projected = new LinkedHashMap<>(currentValues);
        List<String> conflicts = new ArrayList<>();
        for (Map.Entry<String, Object> assertion : assertions.entrySet()) {
            Object current = currentValues.get(assertion.getKey());
            if (current == null || overwrite) {
                projected.put(assertion.getKey(), assertion.getValue());
            } else if (sameDate && !Objects.equals(current, assertion.getValue())) {
                conflicts.add(assertion.getKey());
            }
        }
        return new Result(List.copyOf(conflicts), Collections.unmodifiableMap(projected));
    }
}
