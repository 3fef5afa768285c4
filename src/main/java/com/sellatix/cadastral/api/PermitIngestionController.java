/*
 * Serves the admin HTTP endpoints for permit sources and import runs. Most operations go to
 * PermitImportService, and the sync endpoint goes to PermitSyncScheduler. Create and update build
 * a PermitSource from the same JSON fields through requiredText and optionalText; they differ only
 * in the id they pass. Endpoints that act for a user read the caller's name from the servlet
 * principal and use "unknown" when there is none. The two import-job endpoints return an empty map
 * when the service has no job id.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.model.ImportException;
import com.sellatix.cadastral.model.ImportRun;
import com.sellatix.cadastral.model.PermitSource;
import com.sellatix.cadastral.service.PermitImportService;
import com.sellatix.cadastral.service.PermitSyncScheduler;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.databind.JsonNode;

/** Administrative permit ingestion workflow. */
@RestController
@RequestMapping("/v1/admin/permit")
public class PermitIngestionController {
    private final PermitImportService service;
    private final com.sellatix.cadastral.service.PermitSyncScheduler syncScheduler;

    public PermitIngestionController(PermitImportService service, com.sellatix.cadastral.service.PermitSyncScheduler syncScheduler) { this.service = service; this.syncScheduler = syncScheduler; }

    @PostMapping("/sources")
    @ResponseStatus(HttpStatus.CREATED)
    public PermitSource createSource(@RequestBody JsonNode request) {
        // Id 0 marks a new source. The four required fields throw IllegalArgumentException when
        // they are missing, null or blank. "enabled" comes from path().asBoolean(), so a body
        // without that field creates a disabled source.
        return service.createSource(new PermitSource(0L,
                requiredText(request,"organizationName"),
                requiredText(request,"sourceType"), requiredText(request,"endpointOrLocation"),
                requiredText(request,"publicationPolicy"),optionalText(request,"sourceSubtype"),request.path("enabled").asBoolean(),optionalText(request,"schedule"),
                optionalText(request,"communeCode")));
    }
    @GetMapping("/sources") public List<PermitSource> sources() { return service.findSources(); }
    /**
     * The null check must come before Map.of, because Map.of rejects null values. With no
     * triggered job the client gets {}; otherwise it gets {"importJobId": id}.
     */
    @GetMapping("/sources/{sourceId}/import-job") public Map<String,Object> sourceImportJob(@PathVariable long sourceId){ Long id=service.findTriggeredImportJobId(sourceId); return id==null?Map.of():Map.of("importJobId",id); }
    /**
     * Uses the same {} or {"importJobId": id} shape as the lookup above, but returns 202 because
     * the retry is only requested here.
     */
    @PostMapping("/sources/{sourceId}/import-job/retry") @ResponseStatus(HttpStatus.ACCEPTED) public Map<String,Object> retrySourceImportJob(@PathVariable long sourceId){ Long id=service.retryCommuneImport(sourceId); return id==null?Map.of():Map.of("importJobId",id); }
    /**
     * Passes the caller's name, or "unknown" for an anonymous request, so the scheduler can
     * attribute the sync. It returns one SyncOutcome per entry the scheduler reports.
     */
    @PostMapping("/sources/sync") @ResponseStatus(HttpStatus.ACCEPTED) public List<com.sellatix.cadastral.service.PermitSyncScheduler.SyncOutcome> syncSources(HttpServletRequest request) { Principal principal=request.getUserPrincipal(); return syncScheduler.syncNow(principal==null?"unknown":principal.getName()); }
    @PutMapping("/sources/{sourceId}")
    public PermitSource updateSource(@PathVariable long sourceId, @RequestBody JsonNode request) {
        // Parses the fields exactly as createSource does but keeps the path id. Every field is
        // replaced, so leaving out "enabled" or an optional field sends false or null for it.
        return service.updateSource(new PermitSource(sourceId,
                requiredText(request,"organizationName"),
                requiredText(request,"sourceType"), requiredText(request,"endpointOrLocation"),
                requiredText(request,"publicationPolicy"),optionalText(request,"sourceSubtype"),request.path("enabled").asBoolean(),optionalText(request,"schedule"),
                optionalText(request,"communeCode")));
    }
    @PatchMapping("/sources/{sourceId}/enabled")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void setSourceEnabled(@PathVariable long sourceId, @RequestBody JsonNode request) {
        // A body without a boolean "enabled" field reads as false and disables the source.
        service.setSourceEnabled(sourceId, request.path("enabled").asBoolean());
    }
    @PostMapping("/sources/{sourceId}/validate")
    public Map<String,Object> validateSource(@PathVariable long sourceId){return Map.of("status",service.validateSourceConnectivity(sourceId));}
    @PostMapping(value="/imports/pdf",consumes="multipart/form-data")
    @ResponseStatus(HttpStatus.ACCEPTED)
    public ImportRun importPdf(@RequestParam("source_id") long sourceId,
                               @RequestPart("file") MultipartFile file,HttpServletRequest request) {
        // getUserPrincipal is null for an unauthenticated request, so the actor falls back to
        // "unknown".
        Principal principal=request.getUserPrincipal();
        return service.importPdf(sourceId,file,principal==null?"unknown":principal.getName());
    }
    /**
     * Returns the run as the service gives it.
     */
    @GetMapping("/imports/{runId}") public ImportRun run(@PathVariable long runId){return service.findRun(runId);}
    /**
     * Lists the exceptions recorded against a run.
     */
    @GetMapping("/imports/{runId}/exceptions") public List<ImportException> exceptions(@PathVariable long runId){return service.findImportExceptions(runId);}
    @Deprecated @GetMapping("/imports/{runId}/review-items") public List<ImportException> reviewItems(@PathVariable long runId){return service.findReviewItems(runId);}
    /**
     * Attributes the publish to the caller's name, or to "unknown" when there is no principal.
     */
    @Deprecated @PostMapping("/imports/{runId}/publish") public ImportRun publish(@PathVariable long runId,HttpServletRequest request){ Principal principal=request.getUserPrincipal(); return service.publishRun(runId,principal==null?"unknown":principal.getName()); }
    /**
     * Retries the run under the caller's name and returns 202 with the run the service gives back.
     */
    @PostMapping("/imports/{runId}/retry") @ResponseStatus(HttpStatus.ACCEPTED) public ImportRun retry(@PathVariable long runId,HttpServletRequest request){ Principal principal=request.getUserPrincipal(); return service.retry(runId,principal==null?"unknown":principal.getName()); }

    /**
     * Builds on optionalText, so a missing field, an explicit JSON null and a whitespace-only
     * value all fail alike. For example, {"sourceType":"  "} throws "sourceType is required".
     */
    private String requiredText(JsonNode request,String field){String value=optionalText(request,field);if(value==null||value.isBlank())throw new IllegalArgumentException(field+" is required");return value;}
    /**
     * path() never returns null, so both a missing node and a JSON null map to Java null. Any
     * other node is turned into text.
     */
    private String optionalText(JsonNode request,String field){JsonNode value=request.path(field);return value.isMissingNode()||value.isNull()?null:value.asText();}
}
