/*
 * Administers permit collection configurations tied to a backing PDF source: creating them for one
 * fixed publisher context, patching cadence, publication policy and retention profile, recording
 * access-policy acknowledgement, and toggling remote activation. For an existing configuration,
 * each mutating method checks the actor, loads the row and compares its revision with the caller's
 * expected revision before writing through the collection repository with that revision and the
 * clock's instant. Readiness merges global blocking codes with per-source checks on the backing
 * source, acknowledgement and retention profile, and activation is refused unless it reports
 * ready. Each successful mutation ends with an audit event carrying the current correlation id.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.CorrelationIdHolder;
import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.config.PermitCollectionReadiness;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.model.PermitSource;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.PermitIngestionRepository;

import java.time.Clock;
import java.util.ArrayList;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PermitCollectionConfigurationService {
    private final JdbcPermitCollectionRepository collections;
    private final PermitIngestionRepository sources;
    private final PermitCollectionProperties properties;
    private final PermitCollectionReadiness readiness;
    /**
     * Source of every timestamp written; the public constructor uses the UTC system clock, while
     * the package-private one accepts a fixed clock.
     */
    private final Clock clock;
    private final AuditLoggingService audit;

    @Autowired
    public PermitCollectionConfigurationService(JdbcPermitCollectionRepository collections,
            PermitIngestionRepository sources, PermitCollectionProperties properties,
            PermitCollectionReadiness readiness, AuditLoggingService audit) {
        this(collections, sources, properties, readiness, Clock.systemUTC(), audit);
    }

    PermitCollectionConfigurationService(JdbcPermitCollectionRepository collections,
            PermitIngestionRepository sources, PermitCollectionProperties properties,
            PermitCollectionReadiness readiness, Clock clock, AuditLoggingService audit) {
        this.collections = collections; this.sources = sources; this.properties = properties;
        this.readiness = readiness; this.clock = clock; this.audit = audit;
    }

    /**
     * Enables or disables remote collection at the expected revision. Readiness is evaluated only
     * when enabling, so disabling succeeds even while blockers exist. A not-ready enable fails
     * with 409 and puts the blocking codes in the error details.
     */
    @Transactional
    public JdbcPermitCollectionRepository.CollectionSource activate(long sourceId,
            long expectedRevision, boolean enabled, String actor) {
        requireActor(actor);
        var source = checkedRevision(sourceId, expectedRevision);
        Readiness sourceReadiness = enabled ? readiness(source) : null;
        if (enabled && !sourceReadiness.ready()) {
            throw new PermitCollectionException("COLLECTION_NOT_READY", HttpStatus.CONFLICT,
                    "Collection is not ready for remote activation",
                    java.util.Map.of("blockingCodes", sourceReadiness.blockingCodes()));
        }
        var changed = collections.setCollectionEnabled(sourceId, expectedRevision, enabled, clock.instant());
        audit(actor, "COLLECTION_ACTIVATE", sourceId);
        return changed;
    }

    /**
     * Accepts only one hard-coded provider, organization slug, theme id and commune code. Any
     * other value, a null request or a non-positive source id is rejected before any lookup.
     */
    @Transactional
    public JdbcPermitCollectionRepository.CollectionSource create(Create request, String actor) {
        requireActor(actor);
        if (request == null || request.sourceId() <= 0 || !"LEGALVIEW".equals(request.provider())
                || !"la-clusaz".equals(request.organizationSlug())
                || !"633590eacf48311e28be12e8".equals(request.themeId())
                || !"74080".equals(request.communeCode())) {
            throw new IllegalArgumentException("Only the approved La Clusaz publisher context can be configured");
        }
        // The backing source must exist (404 otherwise), be of type PDF and lie in the requested
        // commune, and no configuration may exist for it yet (409).
        PermitSource backing = sources.findSource(request.sourceId()).orElseThrow(() ->
                new PermitCollectionException("SOURCE_NOT_FOUND", HttpStatus.NOT_FOUND, "Backing source was not found"));
        if (!"PDF".equals(backing.sourceType()) || !request.communeCode().equals(backing.communeCode())) {
            throw new IllegalArgumentException("Collection requires a PDF source in the same commune");
        }
        if (collections.findSource(request.sourceId()).isPresent()) {
            throw new PermitCollectionException("COLLECTION_EXISTS", HttpStatus.CONFLICT,
                    "A collection is already configured for this source");
        }
        // Defaults apply only when a field is null: policy becomes TRUSTED_AUTOMATIC and cadence
        // P1D. A supplied value must be in the allowed set.
        validateProfile(request.retentionProfile());
        String policy = request.publicationPolicy() == null ? "TRUSTED_AUTOMATIC" : request.publicationPolicy();
        validatePolicy(policy);
        String cadence = request.cadence() == null ? "P1D" : request.cadence();
        validateCadence(cadence);
        // The insert carries no policy or retention profile, so a follow-up update runs only when
        // one differs from the default, using the new row's revision. For example, profile null
        // with policy REVIEW_REQUIRED updates with cadence null and that policy.
        var created = collections.createConfiguration(request.sourceId(), request.organizationSlug(),
                request.themeId(), request.communeCode(), "la-clusaz", cadence, clock.instant());
        if (request.retentionProfile() != null || !"TRUSTED_AUTOMATIC".equals(policy)) {
            created = collections.updateConfiguration(created.sourceId(), created.revision(), null,
                    policy, request.retentionProfile(), clock.instant());
        }
        audit(actor, "COLLECTION_CONFIGURE", request.sourceId());
        return created;
    }

    /**
     * Cadence and policy are validated only when non-null, and all three fields are passed to the
     * repository as given, nulls included.
     */
    @Transactional
    public JdbcPermitCollectionRepository.CollectionSource patch(long sourceId, Patch request, String actor) {
        requireActor(actor);
        if (request == null) {
            throw new IllegalArgumentException("Collection update is required");
        }
        // The revision is checked first, so a stale revision reports a conflict even if the patch
        // values are also invalid.
        checkedRevision(sourceId, request.expectedRevision());
        if (request.cadence() != null) {
            validateCadence(request.cadence());
        }
        if (request.publicationPolicy() != null) {
            validatePolicy(request.publicationPolicy());
        }
        validateProfile(request.retentionProfile());
        var changed = collections.updateConfiguration(sourceId, request.expectedRevision(), request.cadence(),
                request.publicationPolicy(), request.retentionProfile(), clock.instant());
        audit(actor, "COLLECTION_CONFIGURE", sourceId);
        return changed;
    }

    /**
     * Remote readiness blocks until acknowledgement fields are present. This call requires
     * accepted to be true and a non-blank reference of at most 2048 characters without control
     * characters.
     */
    @Transactional
    public JdbcPermitCollectionRepository.CollectionSource acknowledge(long sourceId,
            long expectedRevision, boolean accepted, String policyReference, String actor) {
        requireActor(actor);
        checkedRevision(sourceId, expectedRevision);
        if (!accepted || policyReference == null || policyReference.isBlank() || policyReference.length() > 2048
                || policyReference.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("An explicit policy acceptance and bounded reference are required");
        }
        var changed = collections.acknowledge(sourceId, expectedRevision, actor, policyReference, clock.instant());
        audit(actor, "COLLECTION_ACKNOWLEDGE", sourceId);
        return changed;
    }

    public JdbcPermitCollectionRepository.Page<JdbcPermitCollectionRepository.CollectionSource> list(int page, int pageSize) {
        return collections.listSources(page, pageSize);
    }

    /**
     * Copies the global blocking codes because the list is appended to. It adds
     * COLLECTION_GLOBALLY_DISABLED once when properties disable collection, then applies
     * per-source checks that include acknowledgement.
     */
    public Readiness readiness(JdbcPermitCollectionRepository.CollectionSource source) {
        ArrayList<String> blockers = new ArrayList<>(readiness.blockingCodes());
        if (!properties.isEnabled() && !blockers.contains("COLLECTION_GLOBALLY_DISABLED")) {
            blockers.add("COLLECTION_GLOBALLY_DISABLED");
        }
        return sourceReadiness(source, blockers, true);
    }

    /**
     * Evaluates the source with the manual blocking codes, without requiring an access policy acknowledgement.
     */
    public Readiness manualReadiness(JdbcPermitCollectionRepository.CollectionSource source) {
        return sourceReadiness(source, new ArrayList<>(readiness.manualBlockingCodes()), false);
    }

    /**
     * Appends per-source codes to the given list. A missing backing source yields only
     * BACKING_SOURCE_DISABLED, because the context check needs the row. The retention checks are
     * exclusive: a null or unlisted profile is unapproved, and only an approved one can be
     * incomplete. Ready means no code was inherited or added.
     */
    private Readiness sourceReadiness(
            JdbcPermitCollectionRepository.CollectionSource source,
            ArrayList<String> blockers,
            boolean remote) {
        var backing = sources.findSource(source.sourceId());
        if (backing.isEmpty() || !backing.get().enabled()) {
            blockers.add("BACKING_SOURCE_DISABLED");
        }
        if (backing.isPresent() && (!"PDF".equals(backing.get().sourceType())
                || !source.communeCode().equals(backing.get().communeCode()))) {
            blockers.add("SOURCE_CONTEXT_MISMATCH");
        }
        if (remote && (source.acknowledgedBy() == null || source.acknowledgedAt() == null
                || source.policyReference() == null)) {
            blockers.add("ACCESS_POLICY_NOT_ACKNOWLEDGED");
        }
        if (source.retentionProfile() == null || !properties.getApprovedRetentionProfiles().contains(source.retentionProfile())) {
            blockers.add("RETENTION_PROFILE_UNAPPROVED");
        } else if (!properties.hasCompleteRetentionProfile(source.retentionProfile())) {
            blockers.add("RETENTION_PROFILE_INCOMPLETE");
        }
        return new Readiness(blockers.isEmpty(), java.util.List.copyOf(blockers));
    }

    /**
     * Rejects non-positive ids before the lookup; an absent row gives 404 COLLECTION_NOT_FOUND.
     */
    public JdbcPermitCollectionRepository.CollectionSource get(long sourceId) {
        if (sourceId <= 0) {
            throw new IllegalArgumentException("Source ID must be positive");
        }
        return collections.findSource(sourceId).orElseThrow(() ->
                new PermitCollectionException("COLLECTION_NOT_FOUND", HttpStatus.NOT_FOUND,
                        "Collection configuration was not found"));
    }

    /**
     * Optimistic check: the revision must be at least 1 and equal the stored value, or the call
     * fails with 409. For example, expected 3 against stored 4 fails. Returns the loaded row for
     * reuse.
     */
    private JdbcPermitCollectionRepository.CollectionSource checkedRevision(long sourceId, long revision) {
        if (revision < 1) {
            throw new IllegalArgumentException("Expected revision must be positive");
        }
        var source = get(sourceId);
        if (source.revision() != revision) {
            throw new PermitCollectionException("REVISION_CONFLICT", HttpStatus.CONFLICT,
                    "Collection configuration revision is stale");
        }
        return source;
    }

    /**
     * Null means no profile and passes; otherwise the profile must be both approved and complete.
     */
    private void validateProfile(String profile) {
        if (profile != null && (!properties.getApprovedRetentionProfiles().contains(profile) ||
                !properties.hasCompleteRetentionProfile(profile))) {
            throw new IllegalArgumentException("Retention profile must be approved and define positive deployment-validated durations");
        }
    }

    private static void validatePolicy(String policy) {
        if (!java.util.List.of("TRUSTED_AUTOMATIC", "REVIEW_REQUIRED").contains(policy)) {
            throw new IllegalArgumentException("Publication policy is unsupported");
        }
    }

    /**
     * ISO-8601 durations for hourly, daily, weekly and 30-day discovery.
     */
    private static void validateCadence(String cadence) {
        if (!java.util.List.of("PT1H", "P1D", "P7D", "P30D").contains(cadence)) {
            throw new IllegalArgumentException("Discovery cadence is unsupported");
        }
    }

    /**
     * The actor must be non-blank, at most 160 characters and free of control characters;
     * acknowledge also stores this string.
     */
    private static void requireActor(String actor) {
        if (actor == null || actor.isBlank() || actor.length() > 160
                || actor.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("An authenticated administrator is required");
        }
    }

    /**
     * The payload holds only the source id, and the correlation id is read from the holder at call
     * time.
     */
    private void audit(String actor, String action, long sourceId) {
        audit.recordPermitCollectionEvent(actor, action, CorrelationIdHolder.current(),
                java.util.Map.of("sourceId", sourceId));
    }

    /**
     * sourceId must be positive; a null cadence or publication policy takes its default in create.
     */
    public record Create(long sourceId, String provider, String organizationSlug, String themeId,
            String communeCode, String cadence, String publicationPolicy, String retentionProfile) {}
    public record Patch(long expectedRevision, String cadence, String publicationPolicy, String retentionProfile) {}
    public record Readiness(boolean ready, java.util.List<String> blockingCodes) {}
}
