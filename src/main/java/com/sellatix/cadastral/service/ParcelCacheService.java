/*
 * Caches parcels in memory by normalised cadastral reference, each entry carrying an expiry fixed
 * when it was stored. Expired entries are evicted lazily, only when a read finds them, so getStats
 * can report stale entries still held. Invalidation clears everything regardless of the source
 * named.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.model.Parcel;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Short-lived in-memory cache for normalized parcels, keyed by cadastral reference.
 * Cache entries expire individually and can be invalidated as a whole.
 */
@Service
public class ParcelCacheService {

    private final Duration ttl;
    private final Map<String, CachedParcel> entries = new ConcurrentHashMap<>();

    @Autowired
    public ParcelCacheService(@Value("${cadastral.french.cache-ttl-hours:24}") long ttlHours) {
        // Clamps the configured hours to at least one, so a setting of 0 or -5 still caches for
        // one hour.
        this(Duration.ofHours(Math.max(1, ttlHours)));
    }

    ParcelCacheService(Duration ttl) {
        this.ttl = ttl;
    }

    /** Stores normalized parcels under their cadastral reference. */
    public void cacheParcels(List<Parcel> parcels) {
        // A single expiry time is shared by the whole batch; caching the same reference again
        // replaces the entry and its expiry.
        Instant expiresAt = Instant.now().plus(ttl);
        parcels.forEach(parcel ->
                entries.put(key(parcel.cadastralReference()), new CachedParcel(parcel, expiresAt)));
    }

    public Parcel getCachedParcel(String cadastralReference) {
        CachedParcel cached = entries.get(key(cadastralReference));
        if (cached == null) {
            return null;
        }
        // isBefore is strict, so an entry whose expiry equals the current instant is still
        // returned.
        if (cached.expiresAt().isBefore(Instant.now())) {
            // The two-argument remove deletes only this exact stale entry, so a fresh parcel
            // cached concurrently under the same key survives.
            entries.remove(key(cadastralReference), cached);
            return null;
        }
        return cached.parcel();
    }

    /**
     * Performs a conservative full invalidation; the source argument does not narrow it.
     */
    public void invalidateBySource(String source) {
        entries.clear();
    }

    public Stats getStats() {
        // Counts expired entries without removing them, so the total includes entries no read
        // would return.
        int stale = (int) entries.values().stream()
                .filter(entry -> entry.expiresAt().isBefore(Instant.now())).count();
        return new Stats(entries.size(), stale);
    }

    private String key(String reference) {
        // Trims and upper-cases so " ab12 " and "AB12" share one entry; a null reference maps to
        // the empty key.
        return reference == null ? "" : reference.trim().toUpperCase(Locale.ROOT);
    }

    public record Stats(int entries, int staleEntries) {}
    private record CachedParcel(Parcel parcel, Instant expiresAt) {}
}
