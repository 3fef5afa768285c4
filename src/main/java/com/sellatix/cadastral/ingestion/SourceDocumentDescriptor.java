package com.sellatix.cadastral.ingestion;

import java.util.Map;

/**
 * One source parcel as a source adapter reads it: reference, cadastral key (feuille may be
 * absent), GeoJSON geometry, area and the raw attributes.
 */
public record SourceDocumentDescriptor(
    String cadastralReference,
    String communeCode,
    Integer feuille,
    String section,
    int numero,
    String geometryJson,
    double areaSqm,
    Map<String, Object> attributes) {
}
