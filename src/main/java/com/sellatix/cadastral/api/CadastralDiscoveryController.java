/*
 * Serves read-only lookups of administrative geography: the communes of a department, the child
 * areas of a level under an optional parent, and a single area by id, all delegated to
 * AdministrativeAreaService. The areas listing caps its size and reports in response headers how
 * many areas existed and whether the list was cut.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.model.CommuneSummary;
import com.sellatix.cadastral.model.GeographicArea;
import com.sellatix.cadastral.model.GeographicLevel;
import com.sellatix.cadastral.service.AdministrativeAreaService;

import java.util.List;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v1/cadastral")
public class CadastralDiscoveryController {

    private final AdministrativeAreaService administrativeAreaService;

    public CadastralDiscoveryController(AdministrativeAreaService administrativeAreaService) {
        this.administrativeAreaService = administrativeAreaService;
    }

    @GetMapping("/departments/{departmentCode}/communes")
    public List<CommuneSummary> communes(@PathVariable String departmentCode) {
        return administrativeAreaService.findCommunes(departmentCode);
    }

    @GetMapping("/areas")
    public ResponseEntity<List<GeographicArea>> areas(@RequestParam GeographicLevel level,
                                                      @RequestParam(name = "parent_id", required = false) String parentId,
                                                      @RequestParam(defaultValue = "500") int limit) {
        // The range check runs before the service is called, so a limit of 0 or 501 never reaches
        // it; the default of 500 is the largest value allowed.
        if (limit < 1 || limit > 500) {
            throw new IllegalArgumentException("limit must be between 1 and 500");
        }
        AdministrativeAreaService.ChildrenPage page = administrativeAreaService.findChildrenPage(level, parentId, limit);
        // X-Total-Available and X-Truncated carry the page totals as strings, so the body stays a
        // bare JSON array of areas.
        return ResponseEntity.ok()
                .header("X-Total-Available", String.valueOf(page.totalAvailable()))
                .header("X-Truncated", String.valueOf(page.truncated()))
                .body(page.areas());
    }

    @GetMapping("/areas/{areaId}")
    public GeographicArea area(@PathVariable String areaId) {
        return administrativeAreaService.findArea(areaId);
    }
}
