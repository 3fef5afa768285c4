package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.CadastralSection;
import com.sellatix.cadastral.model.Parcel;

import java.util.List;
import java.util.Optional;

/** Defines the platform data access operation Parcel Repository. */
public interface ParcelRepository {

    /**
     * The filterless search and count back the defaults below, which drop zoneCode and
     * activePermit. Override the filtered search and count together so totals match the pages.
     */
    List<Parcel> search(String reference);

    /**
     * Searches parcels with page/size pagination.
     */
    List<Parcel> search(String reference, int page, int pageSize);

    /** Returns the total parcel row count for the same logical reference filter used by search. */
    long count(String reference);

    /**
     * Searches parcels by reference with optional zone-code and active-permit filters,
     * paginated by page/pageSize where supported.
     *
     * @param reference parcel reference search (optional)
     * @param zoneCode zone code filter (optional)
     * @param activePermit active-permit filter; null = no filter
     * @param page zero-based page index
     * @param pageSize max results per page
     */
    default List<Parcel> search(String reference, String zoneCode, Boolean activePermit,
                                int page, int pageSize) {
        // Default: ignore additional filters.
        return search(reference, page, pageSize);
    }

    /**
     * Counts parcels matching the same filters as
     * {@link #search(String, String, Boolean, int, int)}.
     */
    default long count(String reference, String zoneCode, Boolean activePermit) {
        // Default: ignore additional filters.
        return count(reference);
    }

    Optional<Parcel> findById(long id);

    /**
     * Bounded lookup of parcels in a commune section.
     *
     * <p>The default returns no matches.</p>
     */
    default List<Parcel> findByCommuneAndSection(String communeCode, String section, int page, int pageSize) {
        // An empty result from a default means the lookup isn't implemented, which callers can't
        // tell apart from no matches.
        return List.of();
    }

    default List<Parcel> findByCommuneSectionAndNumero(String communeCode, String section, int numero) {
        return List.of();
    }

    default List<CadastralSection> findSectionsByCommune(String communeCode) {
        return List.of();
    }

    /**
     * distanceMetres is measured from the queried latitude and longitude.
     */
    record NearbyParcel(Parcel parcel, double distanceMetres) {
    }

    /**
     * Returns empty for any radius unless overridden.
     */
    default List<NearbyParcel> findNearby(double latitude, double longitude,
                                          double radiusMetres, int page, int pageSize) {
        // Default: no spatial search, so no results.
        return List.of();
    }
}
