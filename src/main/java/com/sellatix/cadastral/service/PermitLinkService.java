/*
 * Returns the permit links for a parcel from the repository and rejects parcel ids below 1; an
 * optional status filter is applied in memory and compared case-insensitively.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.model.PermitLink;
import com.sellatix.cadastral.repository.PermitLinkRepository;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class PermitLinkService {
    private final PermitLinkRepository repository;

    public PermitLinkService(PermitLinkRepository repository) {
        this.repository = repository;
    }

    public List<PermitLink> findByParcelId(long parcelId) {
        if (parcelId < 1) {
            throw new IllegalArgumentException("parcelId must be positive");
        }
        return repository.findByParcelId(parcelId);
    }

    public List<PermitLink> findByParcelIdAndStatus(long parcelId, String status) {
        // A null or blank status means no filter; the parcel id is still validated either way.
        if (status == null || status.isBlank()) {
            return findByParcelId(parcelId);
        }
        return findByParcelId(parcelId).stream().filter(permit -> status.equalsIgnoreCase(permit.status())).toList();
    }
}
