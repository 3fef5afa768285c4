/*
 * Takes a multipart upload of a manual document for one collection source and passes the file, the
 * caller's name (null when there is no principal) and the Idempotency-Key header to the import
 * service. The reply uses the service's status and JSON body unchanged. It adds a Location header
 * that points to the collection run the service links to the upload.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.service.PermitCollectionIdempotencyService;
import com.sellatix.cadastral.service.PermitManualDocumentImportService;

import java.net.URI;
import java.security.Principal;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v2/admin/permit/collections")
public class PermitManualDocumentController {
    private final PermitManualDocumentImportService service;

    public PermitManualDocumentController(PermitManualDocumentImportService service) {
        this.service = service;
    }

    @PostMapping(path = "/{sourceId}/manual-documents", consumes = "multipart/form-data")
    public ResponseEntity<String> upload(@PathVariable long sourceId,
            @RequestPart("file") MultipartFile file,
            @RequestHeader("Idempotency-Key") String idempotencyKey,
            Principal principal) {
        PermitCollectionRequest.positiveId(sourceId);
        // The idempotency key lets the service tell a repeated upload from a new one. Whatever it
        // decides comes back as the status, body and linked run id.
        PermitCollectionIdempotencyService.Response accepted = service.accept(sourceId, file, principal == null ? null : principal.getName(), idempotencyKey);
        // The Location path adds the run id to a fixed prefix, so run 42 gives
        // /v2/admin/permit/collection-runs/42. The body is already JSON text, so its content type
        // is set by hand.
        return ResponseEntity.status(accepted.status())
                .location(URI.create("/v2/admin/permit/collection-runs/" + accepted.linkedRunId()))
                .contentType(MediaType.APPLICATION_JSON)
                .body(accepted.body());
    }
}
