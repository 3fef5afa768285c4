package com.sellatix.cadastral.ingestion;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads a permit API source: GET on the source's endpoint answers a JSON array of objects shaped
 * like {@link RawPermitRecord} (ISO dates), the same form import exceptions keep as payload.
 */
@Component
public class ApiPermitSourceAdapter {
  private static final TypeReference<List<RawPermitRecord>> RECORDS = new TypeReference<>() {
  };

  private final ObjectMapper objectMapper;

  private final HttpClient httpClient;

  private final Duration requestTimeout;

  /**
   * The timeout is clamped to at least 100 ms and used for both connect and request.
   */
  public ApiPermitSourceAdapter(ObjectMapper objectMapper,
      @Value("${permit.sync.request-timeout-ms:10000}") long timeoutMs) {
    this.objectMapper = objectMapper;
    this.requestTimeout = Duration.ofMillis(Math.max(100, timeoutMs));
    this.httpClient = HttpClient.newBuilder().connectTimeout(requestTimeout).build();
  }

  /**
   * A non-2xx status throws IllegalStateException; a body that is not such an array throws a
   * JacksonException. Either fails the import run.
   */
  public List<RawPermitRecord> fetch(String endpointOrLocation) throws IOException, InterruptedException {
    HttpRequest request = HttpRequest.newBuilder(URI.create(endpointOrLocation)).timeout(requestTimeout)
        .header("Accept", "application/json").GET().build();
    HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() / 100 != 2)
      throw new IllegalStateException("Permit API returned HTTP " + response.statusCode());
    return objectMapper.readValue(response.body(), RECORDS);
  }
}
