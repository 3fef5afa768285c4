/*
 * Immutable area in a level hierarchy whose constructor validates required text fields and a
 * four-element bounds list.
 */
package com.sellatix.cadastral.model;

import java.util.List;

import tools.jackson.databind.JsonNode;

public record GeographicArea(
        String id,
        GeographicLevel level,
        String name,
        String parentId,
        String code,
        List<Double> bounds,
        int childCount,
        JsonNode geometry) {
    public GeographicArea {
        // Null or blank id, name or code, bounds not of size four, or a negative childCount all
        // throw. parentId and geometry may be null.
        if (id == null || id.isBlank() || name == null || name.isBlank()
                || code == null || code.isBlank() || bounds == null || bounds.size() != 4
                || childCount < 0) {
            throw new IllegalArgumentException("Invalid geographic area");
        }
        // Copying after the size check keeps later changes to the caller's list out of the record.
        // A null element makes List.copyOf throw.
        bounds = List.copyOf(bounds);
    }
}
