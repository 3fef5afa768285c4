/*
 * Carries one page of parcel search results with its pagination figures and the request's
 * correlation id.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.model.Parcel;

import java.util.List;

public record ParcelSearchResponse(ParcelSearchResponse.Pagination pagination,
                                   List<Parcel> results,
                                   String correlationId) {
    public record Pagination(int page, int pageSize, int totalCount, int totalPages) {
    }
}
