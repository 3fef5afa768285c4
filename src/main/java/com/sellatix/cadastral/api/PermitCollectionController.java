/*
 * Serves the admin REST resource for permit collection sources: paging through them, reading one,
 * creating one, changing its schedule and policy fields, recording a policy acknowledgement and
 * switching it on or off. Each handler first checks path IDs and the JSON body shape with
 * PermitCollectionRequest, then calls the configuration service, and builds the Collection
 * response by passing the returned row through view. Writing handlers take the caller's name from
 * the Principal through actor, and all but create also send the body's expectedRevision to the
 * service. view folds the row's flags and timestamps into one health state and asks the service
 * for both readiness values.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.service.PermitCollectionConfigurationService;

import java.security.Principal;
import java.time.Instant;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.JsonNode;

@RestController
@RequestMapping("/v2/admin/permit/collections")
public class PermitCollectionController {
    private final PermitCollectionConfigurationService service;
    public PermitCollectionController(PermitCollectionConfigurationService service) { this.service = service; }

    /**
     * Pagination is checked before the service call, so page=-1 or page_size=101 fails without
     * reaching the service; the defaults are page 0 and 25 rows. Each row is mapped through view
     * while the service's pagination object is returned unchanged.
     */
    @GetMapping public JdbcPermitCollectionRepository.Page<Collection> list(@RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize) {
        PermitCollectionRequest.pagination(page, pageSize);
        var raw = service.list(page, pageSize);
        return new JdbcPermitCollectionRepository.Page<>(raw.results().stream().map(this::view).toList(), raw.pagination());
    }
    @GetMapping("/{sourceId}") public Collection get(@PathVariable long sourceId) {
        PermitCollectionRequest.positiveId(sourceId);
        return view(service.get(sourceId));
    }
    /**
     * Unknown body keys are rejected. sourceId must be a positive integer and provider,
     * organizationSlug, themeId and communeCode must be nonblank text, while cadence,
     * publicationPolicy and retentionProfile may be absent or null and reach the service as null.
     * Success answers 201.
     */
    @PostMapping @ResponseStatus(HttpStatus.CREATED) public Collection create(@RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.fields(request, "sourceId", "provider", "organizationSlug", "themeId", "communeCode",
                "cadence", "publicationPolicy", "retentionProfile");
        return view(service.create(new PermitCollectionConfigurationService.Create(
                PermitCollectionRequest.positiveLong(request, "sourceId"),
                requiredText(request, "provider"), requiredText(request, "organizationSlug"), requiredText(request, "themeId"), requiredText(request, "communeCode"),
                text(request, "cadence"), text(request, "publicationPolicy"), text(request, "retentionProfile")),
                actor(principal)));
    }
    @PatchMapping("/{sourceId}") public Collection patch(@PathVariable long sourceId, @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(sourceId);
        PermitCollectionRequest.fields(request, "expectedRevision", "cadence", "publicationPolicy", "retentionProfile");
        // hasNonNull treats a key sent as JSON null like a missing one, so a body such as
        // {"expectedRevision":3,"cadence":null} passes the field check but is rejected here as an
        // empty update.
        if (!request.hasNonNull("cadence") && !request.hasNonNull("publicationPolicy") && !request.hasNonNull("retentionProfile"))
            throw new IllegalArgumentException("Collection update is empty");
        return view(service.patch(sourceId, new PermitCollectionConfigurationService.Patch(
                PermitCollectionRequest.positiveLong(request, "expectedRevision"), text(request, "cadence"),
                text(request, "publicationPolicy"), text(request, "retentionProfile")), actor(principal)));
    }
    @PostMapping("/{sourceId}/acknowledgement") public Collection acknowledge(@PathVariable long sourceId,
            @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(sourceId);
        // accepted must be a JSON boolean, so the string "true" fails; policyReference is required
        // text.
        PermitCollectionRequest.fields(request, "expectedRevision", "accepted", "policyReference");
        return view(service.acknowledge(sourceId, PermitCollectionRequest.positiveLong(request, "expectedRevision"),
                PermitCollectionRequest.requiredBoolean(request, "accepted"), requiredText(request, "policyReference"), actor(principal)));
    }
    @PutMapping("/{sourceId}/activation") public Collection activate(@PathVariable long sourceId,
            @RequestBody JsonNode request, Principal principal) {
        PermitCollectionRequest.positiveId(sourceId);
        // enabled must be a JSON boolean; true and false both go through the same service call
        // along with the expected revision.
        PermitCollectionRequest.fields(request, "expectedRevision", "enabled");
        return view(service.activate(sourceId, PermitCollectionRequest.positiveLong(request, "expectedRevision"),
                PermitCollectionRequest.requiredBoolean(request, "enabled"), actor(principal)));
    }

    private Collection view(JdbcPermitCollectionRepository.CollectionSource source) {
        // An acknowledgement is shown only when acknowledgedAt is set, whatever acknowledgedBy or
        // policyReference hold.
        Acknowledgement acknowledgement = source.acknowledgedAt() == null ? null : new Acknowledgement(source.acknowledgedBy(), source.acknowledgedAt(), source.policyReference());
        // The checks run in priority order. A disabled row is DISABLED even while alerted, and an
        // enabled row with both alertedAt and failureSince set reports ALERT. An enabled row with
        // neither of those and no lastCompleteSuccessAt is NOT_STARTED, and only one with a
        // completed success and no failure or alert is HEALTHY.
        String state = !source.enabled() ? "DISABLED" : source.alertedAt() != null ? "ALERT" : source.failureSince() != null ? "DEGRADED"
                : source.lastCompleteSuccessAt() == null ? "NOT_STARTED" : "HEALTHY";
        return new Collection(source.sourceId(), source.organizationName(), source.provider(), source.organizationSlug(), source.themeId(),
                source.communeCode(), source.cadence(), source.publicationPolicy(), source.enabled(), source.revision(), acknowledgement,
                source.retentionProfile(), service.readiness(source), service.manualReadiness(source), source.nextDueAt(), source.nextContentVerificationDueAt(),
                source.lastAttemptAt(), source.lastCompleteSuccessAt(), source.activeRunId(),
                new Health(state, source.failureSince(), source.alertedAt(), source.recoveredAt(), source.healthCode()));
    }
    /**
     * Called as the last argument of each service call, so a missing principal fails after the
     * body checks but before the service method runs.
     */
    private static String actor(Principal principal) {
        if (principal == null) throw new IllegalArgumentException("An authenticated administrator is required");
        return principal.getName();
    }
    /**
     * Optional text: absent or JSON null yields null, but anything present must still be valid
     * text.
     */
    private static String text(JsonNode request, String field) { return PermitCollectionRequest.text(request, field, false); }
    private static String requiredText(JsonNode request, String field) { return PermitCollectionRequest.text(request, field, true); }
    public record Acknowledgement(String acknowledgedBy, Instant acknowledgedAt, String policyReference) {}
    /**
     * reasonCode is filled from the row's healthCode in view.
     */
    public record Health(String state, Instant failureSince, Instant alertedAt, Instant recoveredAt, String reasonCode) {}
    public record Collection(long sourceId, String organizationName, String provider, String organizationSlug, String themeId,
            String communeCode, String cadence, String publicationPolicy, boolean enabled, long revision,
            Acknowledgement acknowledgement, String retentionProfile, PermitCollectionConfigurationService.Readiness readiness,
            PermitCollectionConfigurationService.Readiness manualReadiness, Instant nextDueAt, Instant nextContentVerificationDueAt, Instant lastAttemptAt, Instant lastCompleteSuccessAt,
            Long activeRunId, Health health) {}
}
