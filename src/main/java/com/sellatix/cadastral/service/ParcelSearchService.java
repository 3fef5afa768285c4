/*
 * Answers parcel queries by reference, by commune and section, or by position, using the
 * repository when one is wired and otherwise a fixed in-memory list of two sample parcels.
 * Reference lookups check a time-limited parcel cache before the repository, and they cache
 * whatever the repository returns. The real-time variants first ask a live source, either the
 * cadastre adapter or the Etalab adapter, and fall back to the local path when the answer is empty
 * or a runtime exception is thrown. Live Etalab documents are paged in memory and turned into
 * parcels by parsing their geometry JSON. Automatic commune imports go through the import service,
 * and their job ids are remembered per commune so that a job still running is reused.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.ParcelNotFoundException;
import com.sellatix.cadastral.ingestion.CadastreSourceAdapter;
import com.sellatix.cadastral.ingestion.EtalabSourceAdapter;
import com.sellatix.cadastral.ingestion.SourceDocumentDescriptor;
import com.sellatix.cadastral.model.CadastralSection;
import com.sellatix.cadastral.model.Parcel;
import com.sellatix.cadastral.model.PermitLink;
import com.sellatix.cadastral.repository.ParcelImportJobRepository;
import com.sellatix.cadastral.repository.ParcelRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

@Service
public class ParcelSearchService {
  private static final Logger LOGGER = LoggerFactory.getLogger(ParcelSearchService.class);

  private final ParcelRepository repository;
  private final ParcelCacheService cache;
  private final CadastreSourceAdapter cadastre;
  private final EtalabSourceAdapter etalab;
  private final ParcelImportService importTrigger;
  private final String etalabBaseUrl;
  private final ObjectMapper objectMapper;
  /**
   * Maps a five-digit commune code to the id of the last automatic import job started for it.
   * Entries are only read and overwritten, never removed, and the map is concurrent so parallel
   * callers can share it.
   */
  private final Map<String, Long> activeCommuneImports = new ConcurrentHashMap<>();
  /**
   * Used only when no repository is available. The first sample carries one ACTIVE permit and the
   * second carries none, so both branches of the activePermit filter can match.
   */
  private final List<Parcel> fallbackParcels =
      List.of(
          new Parcel(
              1001L,
              "12-345-001",
              5000.5,
              "John Smith",
              "RESIDENTIAL",
              "FRESH",
              new Parcel.Geometry(
                  "Polygon",
                  List.of(
                      List.of(
                          List.of(-87.12, 32.45),
                          List.of(-87.11, 32.45),
                          List.of(-87.11, 32.44),
                          List.of(-87.12, 32.44),
                          List.of(-87.12, 32.45)))),
              List.of(
                  new PermitLink(
                      5001L,
                      1001L,
                      9999L,
                      "ACTIVE",
                      "BUILDING",
                      Instant.parse("2026-08-15T10:00:00Z"),
                      "Extension d'une maison individuelle",
                      "DEPOSITED"))),
          new Parcel(
              1002L,
              "12-345-002",
              3500.0,
              "Jane Doe",
              "COMMERCIAL",
              "FRESH",
              new Parcel.Geometry(
                  "Polygon",
                  List.of(
                      List.of(
                          List.of(-87.13, 32.45),
                          List.of(-87.12, 32.45),
                          List.of(-87.12, 32.44),
                          List.of(-87.13, 32.44),
                          List.of(-87.13, 32.45)))),
              List.of()));

  /**
   * Every collaborator is optional, so the repository, cadastre, etalab and importTrigger fields
   * may be null. The cache is the exception: when none is available it falls back to a fresh cache
   * with a 24-hour duration.
   */
  @Autowired
  public ParcelSearchService(
      ObjectProvider<ParcelRepository> repositoryProvider,
      ObjectProvider<ParcelCacheService> cacheProvider,
      ObjectProvider<CadastreSourceAdapter> cadastreProvider,
      ObjectProvider<EtalabSourceAdapter> etalabProvider,
      ObjectProvider<ParcelImportService> importTriggerProvider,
      @Value("${cadastral.french.cadastre-api-url:https://cadastre.data.gouv.fr}") String etalabBaseUrl,
      ObjectMapper objectMapper) {
    this.repository = repositoryProvider.getIfAvailable();
    this.cache =
        cacheProvider.getIfAvailable(() -> new ParcelCacheService(Duration.ofHours(24)));
    this.cadastre = cadastreProvider.getIfAvailable();
    this.etalab = etalabProvider.getIfAvailable();
    this.importTrigger = importTriggerProvider.getIfAvailable();
    // Trailing slashes are stripped because every location built later appends a path that starts
    // with "/"; a base ending in "//" loses both slashes.
    this.etalabBaseUrl = etalabBaseUrl.replaceAll("/+$", "");
    this.objectMapper = objectMapper;
  }

  /**
   * Chains to the three-argument constructor, leaving etalab and importTrigger null.
   */
  ParcelSearchService(ParcelRepository repository) {
    this(repository, null);
  }

  ParcelSearchService(ParcelRepository repository, EtalabSourceAdapter etalab) {
    this(repository, etalab, null);
  }

  /**
   * The cadastre adapter is always null here, so the real-time reference search never goes live
   * through these constructors. It uses the default base URL and a plain JsonMapper.
   */
  ParcelSearchService(
      ParcelRepository repository, EtalabSourceAdapter etalab, ParcelImportService importTrigger) {
    this.repository = repository;
    this.cache = new ParcelCacheService(Duration.ofHours(24));
    this.cadastre = null;
    this.etalab = etalab;
    this.importTrigger = importTrigger;
    this.etalabBaseUrl = "https://cadastre.data.gouv.fr";
    this.objectMapper = JsonMapper.builder().build();
  }

  /**
   * With a repository, an exact reference is answered from the cache on a hit, while null or
   * wildcard references always reach the repository, and every repository result is cached.
   * Without a repository, a null or blank reference returns both samples; anything else is matched
   * as a prefix.
   */
  public List<Parcel> search(String reference) {
    if (repository != null) {
      Parcel cached =
          reference == null || reference.contains("*") ? null : cache.getCachedParcel(reference);
      if (cached != null) {
        return List.of(cached);
      }
      List<Parcel> results = repository.search(reference);
      cache.cacheParcels(results);
      return results;
    }
    if (reference == null || reference.isBlank()) {
      return fallbackParcels;
    }
    // Every "*" is removed and the rest is compared case-insensitively as a prefix: "12-345*"
    // matches both samples, "12-345-001" matches only the first, and "*" alone becomes an empty
    // prefix that matches all.
    String pattern = reference.trim().toLowerCase(java.util.Locale.ROOT).replace("*", "");
    return fallbackParcels.stream()
        .filter(
            parcel ->
                parcel.cadastralReference().toLowerCase(java.util.Locale.ROOT).startsWith(pattern))
        .toList();
  }

  public SearchPage search(String reference, int page, int pageSize) {
    return search(reference, null, null, page, pageSize);
  }

  public SearchPage search(
      String reference, String zoneCode, Boolean activePermit, int page, int pageSize) {
    // Without a repository, an out-of-range argument would otherwise only give an empty page
    // rather than an error.
    if (page < 0 || pageSize < 1 || pageSize > 1000) {
      throw new IllegalArgumentException("page must be >= 0 and pageSize must be between 1 and 1000");
    }
    if (repository != null) {
      // Count and page come from two separate repository queries.
      long totalCount = repository.count(reference, zoneCode, activePermit);
      List<Parcel> results = repository.search(reference, zoneCode, activePermit, page, pageSize);
      return new SearchPage(results, page, pageSize, totalCount);
    }
    // In sample mode, filtering happens after search(reference). A null or blank zoneCode disables
    // the zone filter. activePermit true keeps parcels with at least one permit whose status is
    // ACTIVE in any case; false keeps those with none.
    List<Parcel> results =
        search(reference).stream()
            .filter(
                parcel ->
                    zoneCode == null
                        || zoneCode.isBlank()
                        || zoneCode.equalsIgnoreCase(parcel.zoneCode()))
            .filter(
                parcel ->
                    activePermit == null
                        || activePermit
                            == parcel.permits().stream()
                                .anyMatch(permit -> "ACTIVE".equalsIgnoreCase(permit.status())))
            .toList();
    // Both bounds are clamped to the list size, so a page past the end gives an empty slice, not
    // an exception: with 2 results, page 1 and pageSize 5 give from=min(5,2)=2 and to=2, while
    // totalCount stays 2.
    int from = Math.min(page * pageSize, results.size());
    int to = Math.min(from + pageSize, results.size());
    return new SearchPage(results.subList(from, to), page, pageSize, results.size());
  }

  public SearchPage search(
      String reference,
      String zoneCode,
      Boolean activePermit,
      int page,
      int pageSize,
      boolean realTime) {
    // The live path needs realTime, a non-null reference and a cadastre adapter. A live hit is
    // cached and returned as a one-result page numbered 0 with pageSize 1, ignoring the requested
    // page and the zone and permit filters. A miss or a runtime exception falls through to the
    // local search.
    if (realTime && reference != null && cadastre != null) {
      try {
        Optional<CadastralReference> parsed = parseReference(reference);
        if (parsed.isEmpty()) {
          return search(reference, zoneCode, activePermit, page, pageSize);
        }
        Optional<Parcel> live =
            cadastre.findParcel(
                parsed.get().commune(),
                parsed.get().feuille(),
                parsed.get().section(),
                parsed.get().numero());
        if (live.isPresent()) {
          cache.cacheParcels(List.of(live.get()));
          return new SearchPage(List.of(live.get()), 0, 1, 1);
        }
      } catch (RuntimeException exception) {
        LOGGER.warn(
            "Cadastre real-time lookup failed for reference {}; using local fallback", reference, exception);
      }
      return search(reference, zoneCode, activePermit, page, pageSize);
    }
    return search(reference, zoneCode, activePermit, page, pageSize);
  }

  /**
   * Expects a five-digit commune, a three- or four-digit feuille, a one- to three-character
   * section and a one- to four-digit numero, joined by single hyphens or spaces. "75056 000 ab 12"
   * gives commune "75056", feuille 0, section "AB" and numero 12. The sample form "12-345-001"
   * does not match, so it goes straight to the local search.
   */
  private java.util.Optional<CadastralReference> parseReference(String reference) {
    Matcher matcher =
        Pattern.compile(
                "^(\\d{5})[- ](\\d{3,4})[- ]([A-Za-z0-9]{1,3})[- ](\\d{1,4})$")
            .matcher(reference.trim());
    if (!matcher.matches()) {
      return java.util.Optional.empty();
    }
    return java.util.Optional.of(
        new CadastralReference(
            matcher.group(1),
            Integer.parseInt(matcher.group(2)),
            matcher.group(3).toUpperCase(java.util.Locale.ROOT),
            Integer.parseInt(matcher.group(4))));
  }

  private record CadastralReference(String commune, int feuille, String section, int numero) {}

  /**
   * Throws ParcelNotFoundException for an unknown id in both repository and sample mode.
   */
  public Parcel findById(long id) {
    if (repository != null) {
      return repository.findById(id).orElseThrow(() -> new ParcelNotFoundException(id));
    }
    return fallbackParcels.stream()
        .filter(parcel -> parcel.id() == id)
        .findFirst()
        .orElseThrow(() -> new ParcelNotFoundException(id));
  }

  /**
   * Checks the cache first, then takes the first result of search(reference). In sample mode a
   * prefix or wildcard therefore returns the first matching sample.
   */
  public Parcel findOne(String reference) {
    return Optional.ofNullable(cache.getCachedParcel(reference))
        .or(() -> search(reference).stream().findFirst())
        .orElseThrow(() -> new ParcelNotFoundException(reference));
  }

  public List<Parcel> findByCommuneAndSection(
      String communeCode, String section, int page, int pageSize) {
    return findByCommuneAndSection(communeCode, section, page, pageSize, false);
  }

  public List<Parcel> findByCommuneAndSection(
      String communeCode,
      String section,
      int page,
      int pageSize,
      boolean realTime) {
    // Arguments are validated before any live or local lookup, so bad input fails the same way
    // whatever realTime is.
    if (communeCode == null || !communeCode.matches("\\d{5}")) {
      throw new IllegalArgumentException("communeCode must be a five-digit INSEE code");
    }
    if (section == null || !section.matches("[A-Za-z0-9]{1,3}")) {
      throw new IllegalArgumentException("section must contain one to three letters or digits");
    }
    if (page < 0 || pageSize < 1 || pageSize > 1000) {
      throw new IllegalArgumentException("page must be >= 0 and pageSize must be between 1 and 1000");
    }
    // An empty live list is treated like a failure and falls back to local data. Without a
    // repository the fallback is an empty list.
    if (realTime && etalab != null) {
      try {
        List<Parcel> live = liveParcelsByCommuneAndSection(communeCode, section, page, pageSize);
        if (!live.isEmpty()) {
          return live;
        }
      } catch (RuntimeException exception) {
        LOGGER.warn(
            "Etalab real-time parcel lookup failed for commune {} section {}; falling back to local data",
            communeCode,
            section,
            exception);
      }
    }
    return repository == null
        ? List.of()
        : repository.findByCommuneAndSection(communeCode, section, page, pageSize);
  }

  /**
   * The adapter receives both the commune and the section, and its whole result is sliced in
   * memory: 250 documents with page 2 and pageSize 100 give indexes 200 to 250.
   */
  private List<Parcel> liveParcelsByCommuneAndSection(
      String communeCode, String section, int page, int pageSize) {
    String location =
        etalabBaseUrl + "/bundler/cadastre-etalab/communes/" + communeCode + "/geojson/parcelles";
    List<SourceDocumentDescriptor> documents = etalab.read(location, communeCode, section);
    int from = Math.min(page * pageSize, documents.size());
    int to = Math.min(from + pageSize, documents.size());
    return documents.subList(from, to).stream().map(this::toParcel).toList();
  }

  /**
   * Live parcels get id 0, no owner, zone "UNKNOWN", status "FRESH" and no permits. The geometry
   * JSON is parsed with path(), so a missing field yields a missing node instead of null.
   */
  private Parcel toParcel(SourceDocumentDescriptor document) {
    JsonNode geometry = objectMapper.readTree(document.geometryJson());
    return new Parcel(
        0L,
        document.cadastralReference(),
        document.areaSqm(),
        null,
        "UNKNOWN",
        "FRESH",
        new Parcel.Geometry(
            geometry.path("type").asText(), coordinates(geometry.path("coordinates"))),
        List.of());
  }

  /**
   * Converts nested JSON arrays into nested lists of the same depth, so a Polygon's [[[x,y],...]]
   * becomes a list of lists of coordinate pairs. A non-array node gives an empty list.
   */
  private List<?> coordinates(JsonNode node) {
    if (!node.isArray()) {
      return List.of();
    }
    return java.util.stream.StreamSupport.stream(node.spliterator(), false).map(this::coordinateValue).toList();
  }

  /**
   * Recurses into arrays and turns each leaf into a double with asDouble.
   */
  private Object coordinateValue(JsonNode node) {
    return node.isArray() ? coordinates(node) : node.asDouble();
  }

  public List<CadastralSection> findSectionsByCommune(String communeCode) {
    return findSectionsByCommune(communeCode, false);
  }

  /**
   * Uses the same pattern as the commune-and-section lookup: validate the code, try Etalab when
   * realTime is set, fall back on an empty result or an exception, and return an empty list when
   * there is no repository.
   */
  public List<CadastralSection> findSectionsByCommune(String communeCode, boolean realTime) {
    if (communeCode == null || !communeCode.matches("\\d{5}")) {
      throw new IllegalArgumentException("communeCode must be a five-digit INSEE code");
    }
    if (realTime && etalab != null) {
      try {
        List<CadastralSection> live = liveSectionsByCommune(communeCode);
        if (!live.isEmpty()) {
          return live;
        }
      } catch (RuntimeException exception) {
        LOGGER.warn(
            "Etalab real-time section lookup failed for commune {}; falling back to local data",
            communeCode,
            exception);
      }
    }
    return repository == null ? List.of() : repository.findSectionsByCommune(communeCode);
  }

  private List<CadastralSection> liveSectionsByCommune(String communeCode) {
    String location =
        etalabBaseUrl + "/bundler/cadastre-etalab/communes/" + communeCode + "/geojson/parcelles";
    List<SourceDocumentDescriptor> documents = etalab.read(location, communeCode);
    // Documents without a section are skipped. TreeMap keeps the sections in ascending string
    // order, so sections A, B, A give (A,2) then (B,1).
    java.util.Map<String, Long> countsBySection =
        documents.stream()
            .filter(document -> document.section() != null && !document.section().isBlank())
            .collect(
                java.util.stream.Collectors.groupingBy(
                    SourceDocumentDescriptor::section,
                    TreeMap::new,
                    java.util.stream.Collectors.counting()));
    return countsBySection.entrySet().stream()
        .map(
            entry ->
                new CadastralSection(communeCode, entry.getKey(), entry.getValue()))
        .toList();
  }

  /**
   * Returns null when there is no import service or the commune code is not five digits. A prior
   * job whose status is still RUNNING is returned as is; any other status, or a failure reading
   * that job, starts a new import that replaces the map entry.
   */
  public Long triggerAutomaticCommuneImport(String communeCode) {
    if (importTrigger == null || communeCode == null || !communeCode.matches("\\d{5}")) {
      return null;
    }
    Long inFlightJobId = activeCommuneImports.get(communeCode);
    if (inFlightJobId != null) {
      try {
        if ("RUNNING".equals(importTrigger.findJob(inFlightJobId).status())) {
          return inFlightJobId;
        }
      } catch (RuntimeException exception) {
        LOGGER.debug(
            "Could not read prior automatic import job {} for commune {}; retriggering",
            inFlightJobId,
            communeCode,
            exception);
      }
    }
    String location =
        etalabBaseUrl + "/bundler/cadastre-etalab/communes/" + communeCode + "/geojson/parcelles";
    ParcelImportJobRepository.ImportJob job = importTrigger.startEtalabImport(location, communeCode, null);
    activeCommuneImports.put(communeCode, job.id());
    return job.id();
  }

  /**
   * Throws IllegalStateException when no import service is wired; otherwise it delegates the
   * lookup.
   */
  public ParcelImportJobRepository.ImportJob findImportJob(long jobId) {
    if (importTrigger == null) {
      throw new IllegalStateException("Automatic import tracking is not available");
    }
    return importTrigger.findJob(jobId);
  }

  public List<ParcelRepository.NearbyParcel> findNearby(
      double latitude, double longitude, double radiusMetres, int page, int pageSize) {
    // Latitude and longitude bounds are inclusive. The radius must be above 0 and at most 10000
    // metres, and these checks run even when there is no repository.
    if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) {
      throw new IllegalArgumentException(
          "latitude must be between -90 and 90 and longitude between -180 and 180");
    }
    if (radiusMetres <= 0 || radiusMetres > 10000 || page < 0 || pageSize < 1 || pageSize > 1000) {
      throw new IllegalArgumentException(
          "radius must be between 0 and 10000 metres and pagination must be valid");
    }
    if (repository == null) {
      return List.of();
    }
    return repository.findNearby(latitude, longitude, radiusMetres, page, pageSize);
  }

  /**
   * totalPages is a ceiling division: totalCount 2501 with pageSize 1000 gives (2501+999)/1000 =
   * 3, and a zero count gives 0.
   */
  public record SearchPage(
      List<Parcel> results, int page, int pageSize, long totalCount) {
    public int totalPages() {
      if (totalCount == 0) {
        return 0;
      }
      return (int) ((totalCount + pageSize - 1) / pageSize);
    }
  }
}
