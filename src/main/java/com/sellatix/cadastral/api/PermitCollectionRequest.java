/*
 * Holds static checks shared by the permit admin controllers; each one returns the parsed value or
 * throws IllegalArgumentException, naming the field where there is one.
 */
package com.sellatix.cadastral.api;

import java.util.Set;

import tools.jackson.databind.JsonNode;

final class PermitCollectionRequest {
    private PermitCollectionRequest() {}

    /**
     * Rejects only keys outside the allowed list and requires none of them, so presence is
     * enforced by the value readers below. A null or non-object body, such as a JSON array, fails
     * first.
     */
    static void fields(JsonNode request, String... allowedFields) {
        if (request == null || !request.isObject()) throw new IllegalArgumentException("A JSON request object is required");
        Set<String> allowed = Set.of(allowedFields);
        for (String field : request.propertyNames()) {
            if (!allowed.contains(field)) throw new IllegalArgumentException("Request contains unsupported fields");
        }
    }
    static long positiveLong(JsonNode request, String field) {
        JsonNode node = request.get(field);
        // Needs an integral JSON number that fits in a long: 7 passes, while 0, -3, 7.0, "7" and
        // 2^64 all fail.
        if (node == null || !node.isIntegralNumber() || !node.canConvertToLong() || node.longValue() <= 0)
            throw new IllegalArgumentException(field + " must be a positive integer");
        return node.longValue();
    }
    static long nonnegativeLong(JsonNode request, String field) {
        JsonNode node = request.get(field);
        // Same test as positiveLong, except that 0 is accepted.
        if (node == null || !node.isIntegralNumber() || !node.canConvertToLong() || node.longValue() < 0)
            throw new IllegalArgumentException(field + " must be a nonnegative integer");
        return node.longValue();
    }
    static boolean requiredBoolean(JsonNode request, String field) {
        JsonNode node = request.get(field);
        if (node == null || !node.isBoolean()) throw new IllegalArgumentException(field + " must be a boolean");
        return node.booleanValue();
    }
    static String text(JsonNode request, String field, boolean required) {
        JsonNode node = request.get(field);
        // Absent and JSON null are treated alike, and an optional field returns null in both
        // cases.
        if (node == null || node.isNull()) {
            if (required) throw new IllegalArgumentException(field + " is required");
            return null;
        }
        // A present value must be a nonblank string of at most 2048 UTF-16 chars even when
        // optional, so "  " or a number fails instead of becoming null.
        if (!node.isString() || node.stringValue().isBlank() || node.stringValue().length() > 2048)
            throw new IllegalArgumentException(field + " must be bounded nonblank text");
        return node.stringValue();
    }
    static void positiveId(long id) {
        if (id <= 0) throw new IllegalArgumentException("Resource ID must be positive");
    }
    static void pagination(int page, int pageSize) {
        // page_size must be 1 to 100, and page must be zero or more.
        if (page < 0 || pageSize < 1 || pageSize > 100) throw new IllegalArgumentException("Pagination is invalid");
    }
}
