/*
 * Lists and adopts legacy baseline candidates for one collection source. GET pages the candidates;
 * page defaults to 0 and page_size to 25. POST checks the whole body up front, maps each Selected
 * to the service's Selection, and hands them to the service with the expected revision, the
 * caller's name and the Idempotency-Key header. The service's Response decides both the HTTP
 * status and the JSON body, which is sent unchanged.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.service.PermitCollectionIdempotencyService;
import com.sellatix.cadastral.service.PermitLegacyEvidenceMigrationService;

import java.security.Principal;
import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2/admin/permit/collections/{sourceId}/legacy-baseline")
public class PermitLegacyEvidenceMigrationController {
    private final PermitLegacyEvidenceMigrationService service;

    public PermitLegacyEvidenceMigrationController(PermitLegacyEvidenceMigrationService service) {
        this.service = service;
    }

    @GetMapping
    public PermitLegacyEvidenceMigrationService.CandidatePage candidates(@PathVariable long sourceId,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(name = "page_size", defaultValue = "25") int pageSize) {
        PermitCollectionRequest.positiveId(sourceId);
        return service.getCandidates(sourceId, page, pageSize);
    }

    @PostMapping
    public ResponseEntity<String> adopt(@PathVariable long sourceId,
            @RequestBody Adoption request,
            @RequestHeader("Idempotency-Key") String key,
            Principal principal) {
        PermitCollectionRequest.positiveId(sourceId);
        // All of these must hold before any work starts. expectedRevision must be present and at
        // least 0, and confirmed must be exactly true, so null or false is rejected. There must be
        // 1 to 25 selections, so 26 selections fail here. Every case gives the same message.
        if (request.expectedRevision() == null || request.expectedRevision() < 0
                || !Boolean.TRUE.equals(request.confirmed())
                || request.selections() == null || request.selections().isEmpty()
                || request.selections().size() > 25) {
            throw new IllegalArgumentException("Confirm bounded displayed legacy selections with the current source revision");
        }
        // Checks every selection before the service is called, so one bad entry (null, a permitId
        // of 0 or less, or a negative projectionRevision) rejects the whole request.
        // permitReference is not checked and passes through as given.
        List<PermitLegacyEvidenceMigrationService.Selection> selections = request.selections().stream().map(selection -> {
            if (selection == null || selection.permitId() == null || selection.permitId() <= 0
                    || selection.projectionRevision() == null || selection.projectionRevision() < 0) {
                throw new IllegalArgumentException("Each selection requires a displayed permit ID and projection revision");
            }
            return new PermitLegacyEvidenceMigrationService.Selection(selection.permitId(),
                    selection.projectionRevision(), selection.permitReference());
        }).toList();
        // A missing principal becomes a null actor here, not "unknown". The key goes with the call
        // so the service can recognise a repeated request.
        PermitCollectionIdempotencyService.Response result = service.adopt(sourceId, request.expectedRevision(), selections,
                principal == null ? null : principal.getName(), key);
        // The body is already a JSON string, so the content type is set by hand for clients to
        // parse it as JSON.
        return ResponseEntity.status(result.status())
                .contentType(MediaType.APPLICATION_JSON)
                .body(result.body());
    }

    /**
     * Boxed fields let a missing JSON value arrive as null, which adopt then rejects instead of
     * reading it as 0.
     */
    public record Selected(Long permitId, Long projectionRevision, String permitReference) {
    }

    /**
     * confirmed is a Boolean, not a boolean, so an absent flag stays null and fails the
     * Boolean.TRUE check.
     */
    public record Adoption(Long expectedRevision, Boolean confirmed, java.util.List<Selected> selections) {
    }
}
