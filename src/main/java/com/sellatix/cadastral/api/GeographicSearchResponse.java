/*
 * Wraps geographic area search results with the request's correlation id.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.model.GeographicArea;

import java.util.List;

public record GeographicSearchResponse(List<GeographicArea> results, String correlationId) {
}
