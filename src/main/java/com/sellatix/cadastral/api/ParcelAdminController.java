/*
 * Admin endpoints for loading parcel data: a multipart CSV upload of ownership records, starting
 * an Etalab parcel GeoJSON import job, and polling that job's status. When no GeoJSON URL is
 * given, the import location is built from the configured cadastre base URL and the commune code.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.repository.ParcelImportJobRepository;
import com.sellatix.cadastral.service.ParcelImportService;
import com.sellatix.cadastral.service.ParcelOwnershipService;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/v1/admin/parcels")
public class ParcelAdminController {
    private final ParcelImportService importService;
    private final ParcelOwnershipService ownershipService;
    private final String etalabBaseUrl;

    public ParcelAdminController(ParcelImportService importService, ParcelOwnershipService ownershipService,
                                 @Value("${cadastral.french.cadastre-api-url:https://cadastre.data.gouv.fr}") String etalabBaseUrl) {
        this.importService = importService;
        this.ownershipService = ownershipService;
        this.etalabBaseUrl = etalabBaseUrl;
    }

    @PostMapping(value = "/ownership/import", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
    public Map<String, Object> importOwnership(@RequestPart("file") MultipartFile file) throws IOException {
        // The upload is decoded as UTF-8 and handed to the ownership service as a reader; the
        // response is a single-entry map whose value is whatever importCsv returns.
        return Map.of("imported", ownershipService.importCsv(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)));
    }

    @PostMapping("/import")
    public ParcelImportJobRepository.ImportJob importEtalab(@Valid @RequestBody ImportRequest request) {
        String location = request.geojsonUrl();
        // A supplied geojsonUrl takes precedence over the commune code, and the commune code and
        // section are passed to the import either way.
        if (location == null || location.isBlank()) {
            if (request.communeCode() == null || request.communeCode().isBlank()) {
                throw new IllegalArgumentException("communeCode is required when geojsonUrl is not provided");
            }
            // For example, commune 75056 yields the base URL followed by
            // /bundler/cadastre-etalab/communes/75056/geojson/parcelles.
            location = etalabBaseUrl + "/bundler/cadastre-etalab/communes/" + request.communeCode() + "/geojson/parcelles";
        }
        return importService.startEtalabImport(location, request.communeCode(), request.section());
    }

    @GetMapping("/import/{jobId}")
    public ParcelImportJobRepository.ImportJob importStatus(@PathVariable long jobId) {
        return importService.findJob(jobId);
    }

    public record ImportRequest(String geojsonUrl, @NotBlank String communeCode, String section) {
    }
}
