/*
 * Serves parcel ownership records and loads them in bulk from CSV parsed by the Majic source
 * adapter. Callers who are not administrators get a redacted record built from only the parcel id
 * and the land-use classification.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.ingestion.MajicSourceAdapter;
import com.sellatix.cadastral.model.ParcelOwnership;
import com.sellatix.cadastral.repository.ParcelOwnershipRepository;

import java.io.Reader;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ParcelOwnershipService {
    private final ParcelOwnershipRepository repository;

    public ParcelOwnershipService(ParcelOwnershipRepository repository) {
        this.repository = repository;
    }

    public Optional<ParcelOwnership> find(long parcelId, boolean administrator) {
        return repository.findByParcelId(parcelId).map(ownership ->
                administrator ? ownership : ParcelOwnership.redacted(parcelId, ownership.landUseClassification()));
    }

    /**
     * Each parsed record is saved one at a time through the repository, and the method returns the
     * number of records parsed.
     */
    public int importCsv(Reader source) {
        List<ParcelOwnership> records = new MajicSourceAdapter().read(source);
        records.forEach(repository::save);
        return records.size();
    }
}
