/*
 * Looks up a single parcel in a cadastre JSON HTTP API by commune, feuille, section and number. A
 * 404 becomes an empty Optional, and every other failure becomes IllegalStateException. find()
 * returns a descriptor with the geometry serialized back to JSON and the area. findParcel() builds
 * on find(): it parses that geometry again and builds a Parcel whose coordinates are nested lists
 * of doubles.
 */
package com.sellatix.cadastral.ingestion;

import com.sellatix.cadastral.model.Parcel;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Component
public class CadastreSourceAdapter {
  private final ObjectMapper objectMapper;

  private final HttpClient client;

  private final String baseUrl;

  private final Duration timeout;

  @Autowired
  public CadastreSourceAdapter(ObjectMapper objectMapper,
      @Value("${cadastral.french.cadastre-api-url:https://api.cadastre.gouv.fr}") String baseUrl,
      @Value("${cadastral.french.request-timeout-ms:2000}") long timeoutMs) {
    // Values below 100 ms are raised to 100 ms, for example 50 becomes 100; the same value is used
    // both as the connect timeout and as the per-request timeout.
    this(
        objectMapper, HttpClient.newBuilder().connectTimeout(Duration.ofMillis(Math.max(100, timeoutMs))).build(),
        baseUrl, Duration.ofMillis(Math.max(100, timeoutMs)));
  }

  CadastreSourceAdapter(ObjectMapper objectMapper, HttpClient client, String baseUrl, Duration timeout) {
    this.objectMapper = objectMapper;
    this.client = client;
    // Trailing slashes are stripped so that adding the path never produces "//".
    this.baseUrl = baseUrl.replaceAll("/+$", "");
    this.timeout = timeout;
  }

  public Optional<SourceDocumentDescriptor> find(String commune, int feuille, String section, int numero) {
    // Feuille and numero are zero-padded to four digits (7 becomes "0007"); commune and section
    // are inserted as given, without encoding.
    String path = "/api/parcelles/%s/%04d/%s/%04d".formatted(commune, feuille, section, numero);
    HttpRequest request = HttpRequest.newBuilder(URI.create(baseUrl + path)).timeout(timeout)
        .header("Accept", "application/json").GET().build();
    try {
      HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
      if (response.statusCode() == 404)
        return Optional.empty();
      // Rate limiting gets its own message, but like other non-2xx statuses it is thrown rather
      // than retried.
      if (response.statusCode() == 429)
        throw new IllegalStateException("Cadastre API rate limit exceeded");
      if (response.statusCode() / 100 != 2)
        throw new IllegalStateException("Cadastre API returned HTTP " + response.statusCode());
      JsonNode root = objectMapper.readTree(response.body());
      JsonNode properties = root.path("properties");
      JsonNode geometry = root.path("geometry");
      if (geometry.isMissingNode() || geometry.path("type").isMissingNode())
        throw new IllegalStateException("Cadastre API response is missing geometry");
      // When the reference property is absent, it is rebuilt from the same padded parts, for
      // example "75056-0003-AB-0012".
      String reference = properties.path("cadastral_reference")
          .asText("%s-%04d-%s-%04d".formatted(commune, feuille, section, numero));
      // A missing area reads as 0, so it is rejected by the check below.
      double area = properties.path("surface_parcelle_m2").asDouble();
      if (area <= 0)
        throw new IllegalStateException("Cadastre API response has non-positive area");
      return Optional.of(new SourceDocumentDescriptor(reference, commune, feuille, section, numero,
          objectMapper.writeValueAsString(geometry), area, Map.of("source", "CADASTRE")));
    } catch (InterruptedException exception) {
      // Restores the interrupt flag before wrapping, so callers can still see the interruption.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("Interrupted while querying Cadastre API", exception);
    } catch (IOException exception) {
      throw new IllegalStateException("Unable to query Cadastre API", exception);
    }
  }

  public Optional<Parcel> findParcel(String commune, int feuille, String section, int numero) {
    // Maps the descriptor into a Parcel with ID 0, a null slot, fixed "UNKNOWN" and "FRESH"
    // strings and an empty list.
    return find(commune, feuille, section, numero).map(d -> {
      JsonNode geometry = objectMapper.readTree(d.geometryJson());
      return new Parcel(
          0L,
          d.cadastralReference(),
          d.areaSqm(),
          null,
          "UNKNOWN",
          "FRESH",
          new Parcel.Geometry(geometry.path("type").asText(), coordinates(geometry.path("coordinates"))),
          List.of());
    });
  }

  /**
   * Converts arrays recursively, keeping the nesting depth; [[[1,2],[3,4]]] becomes a list holding
   * a list of two two-element lists of doubles. A non-array node gives an empty list.
   */
  private List<?> coordinates(JsonNode node) {
    if (!node.isArray())
      return List.of();
    return StreamSupport.stream(node.spliterator(), false).map(this::coordinateValue).toList();
  }

  private Object coordinateValue(JsonNode node) {
    return node.isArray() ? coordinates(node) : node.asDouble();
  }
}
