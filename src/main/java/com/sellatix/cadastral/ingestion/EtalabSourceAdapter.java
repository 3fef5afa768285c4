/*
 * Loads parcel GeoJSON from a file: URI, an http(s) URL or a plain filesystem path. It unwraps
 * gzip or the first .geojson entry of a ZIP and maps each feature to a SourceDocumentDescriptor,
 * optionally filtered by commune and section. A feature that throws IllegalArgumentException is
 * logged and skipped. A failure to load or parse the whole payload becomes IllegalStateException.
 */
package com.sellatix.cadastral.ingestion;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component
public class EtalabSourceAdapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(EtalabSourceAdapter.class);

  private final ObjectMapper objectMapper;

  private final HttpClient httpClient;

  private final Duration requestTimeout;

  public EtalabSourceAdapter(ObjectMapper objectMapper) {
    // Defaults to a 2000 ms timeout when none is supplied.
    this(objectMapper, 2_000L);
  }

  @Autowired
  public EtalabSourceAdapter(ObjectMapper objectMapper,
      @Value("${cadastral.french.request-timeout-ms:2000}") long timeoutMs) {
    this.objectMapper = objectMapper;
    // Values below 100 ms are raised to 100 ms, and the result serves both as the connect timeout
    // and as the per-request timeout.
    this.requestTimeout = Duration.ofMillis(Math.max(100, timeoutMs));
    this.httpClient = HttpClient.newBuilder().connectTimeout(requestTimeout).build();
  }

  public List<SourceDocumentDescriptor> read(String location, String communeCode) {
    return read(location, communeCode, null);
  }

  /**
   * A null or blank filter disables that filter; the commune must match exactly, while the section
   * is compared ignoring case.
   */
  public List<SourceDocumentDescriptor> read(String location, String communeCode, String sectionFilter) {
    try {
      JsonNode root = objectMapper.readTree(extractGeoJson(load(location)));
      List<SourceDocumentDescriptor> documents = new ArrayList<>();
      for (JsonNode feature : root.path("features")) {
        try {
          JsonNode properties = feature.path("properties");
          // The first of these three keys that is present supplies the commune; if none is present
          // the feature is skipped.
          String commune = text(properties, "code_commune", "code_commune_niv2", "commune");
          if (communeCode != null && !communeCode.isBlank() && !communeCode.equals(commune))
            continue;
          String section = text(properties, "section");
          if (sectionFilter != null && !sectionFilter.isBlank() && !sectionFilter.equalsIgnoreCase(section))
            continue;
          // Feuille is optional; a non-numeric value throws NumberFormatException, a subclass of
          // IllegalArgumentException, so the feature is skipped.
          Integer feuille = optionalInteger(properties, "feuille");
          int numero = integer(properties, "numero");
          String geometry = objectMapper.writeValueAsString(feature.path("geometry"));
          String geometryType = feature.path("geometry").path("type").asText();
          // Only Polygon and MultiPolygon features are kept.
          if (!"Polygon".equals(geometryType) && !"MultiPolygon".equals(geometryType)) {
            throw new IllegalArgumentException("Unsupported Etalab geometry type: " + geometryType);
          }
          // The area comes from surface_parcelle, falling back to contenance and then to 0, which
          // is rejected below.
          double area = properties.path("surface_parcelle").asDouble(properties.path("contenance").asDouble(0.0));
          if (area <= 0)
            throw new IllegalArgumentException("Etalab record has non-positive parcel area");
          String sourceId = textOrNull(properties, "id");
          // An "id" property wins; otherwise commune 75056, feuille 3, section AB, numero 12 gives
          // "75056-0003-AB-0012", and without a feuille the result is "75056-000-AB-0012".
          String cadastralReference =
              sourceId == null ? "%s-%s-%s-%04d".formatted(commune, feuille == null ? "000" : "%04d".formatted(feuille), section, numero)
                  : sourceId;
          documents.add(new SourceDocumentDescriptor(cadastralReference, commune, feuille, section, numero, geometry, area, nodeMap(properties)));
        } catch (IllegalArgumentException malformedRecord) {
          LOGGER.warn("Skipping malformed Etalab record for commune {}: {}", communeCode, malformedRecord.getMessage());
        }
      }
      return documents;
    } catch (InterruptedException exception) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while reading Etalab GeoJSON from " + location, exception);
    } catch (IOException | JacksonException exception) {
      throw new IllegalStateException("Unable to read Etalab GeoJSON from " + location, exception);
    }
  }

  private byte[] load(String location) throws IOException, InterruptedException {
    if (location.startsWith("file:"))
      return Files.readAllBytes(Path.of(URI.create(location)));
    if (location.startsWith("http://") || location.startsWith("https://")) {
      HttpRequest request = HttpRequest.newBuilder(URI.create(location)).timeout(requestTimeout)
          .header("Accept", "application/geo+json, application/json, application/zip").GET().build();
      HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
      if (response.statusCode() / 100 != 2)
        throw new IllegalStateException("Etalab returned HTTP " + response.statusCode());
      return response.body();
    }
    // Any other location is treated as a local path, relative to the working directory if not
    // absolute.
    return Files.readAllBytes(Path.of(location));
  }

  /**
   * The format is detected from the leading bytes only; anything that is neither gzip nor ZIP is
   * returned as is and parsed as plain JSON.
   */
  private byte[] extractGeoJson(byte[] payload) throws IOException {
    // gzip magic bytes
    if (payload.length >= 2 && (payload[0] & 0xff) == 0x1f && (payload[1] & 0xff) == 0x8b) {
      try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(payload))) {
        return gzip.readAllBytes();
      }
    }
    // ZIP archives start with "PK"; the first .geojson entry is used
    if (payload.length >= 4 && payload[0] == 'P' && payload[1] == 'K') {
      // Entries are scanned in archive order; entries before the first .geojson file are skipped
      // and later ones are ignored.
      try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(payload))) {
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".geojson"))
            return zip.readAllBytes();
        }
        throw new IOException("Etalab ZIP does not contain a .geojson file");
      }
    }
    return payload;
  }

  /**
   * The first key present in the object wins, even if its value is not text; a missing key in
   * every case throws, which skips the feature.
   */
  private String text(JsonNode properties, String... names) {
    for (String name : names) {
      if (!properties.path(name).isMissingNode())
        return properties.path(name).asText();
    }
    throw new IllegalArgumentException("Etalab record is missing " + String.join(" or ", names));
  }

  private String textOrNull(JsonNode properties, String name) {
    return properties.path(name).isMissingNode() ? null : properties.path(name).asText();
  }

  /**
   * Parses the value's text form, so "12" is accepted but "12.0" or an empty string throws.
   */
  private int integer(JsonNode properties, String name) {
    JsonNode value = properties.path(name);
    if (value.isMissingNode())
      throw new IllegalArgumentException("Etalab record is missing numeric " + name);
    try {
      return Integer.parseInt(value.asText());
    } catch (NumberFormatException exception) {
      throw new IllegalArgumentException("Etalab record has invalid numeric " + name, exception);
    }
  }

  private Integer optionalInteger(JsonNode properties, String... names) {
    for (String name : names) {
      if (!properties.path(name).isMissingNode()) {
        int value = Integer.parseInt(properties.path(name).asText());
        // A zero value under the key "prefixe" is treated as absent; any other key returns its
        // parsed value, and a parse error is thrown unwrapped.
        return "prefixe".equals(name) && value == 0 ? null : value;
      }
    }
    return null;
  }

  /**
   * Every property value is stored as its text form in a mutable HashMap, so key order is not
   * preserved.
   */
  private HashMap<String, Object> nodeMap(JsonNode properties) {
    HashMap<String, Object> values = new HashMap<>();
    properties.properties().forEach(entry -> values.put(entry.getKey(), entry.getValue().asText()));
    return values;
  }
}
