/*
 * Checks that the API source adapter fetches a JSON array of permit records over HTTP and maps
 * each one to a RawPermitRecord, and that a 404 answer raises an IllegalStateException naming the
 * status. Each test starts a fresh JDK HttpServer on a free loopback port with a single route, and
 * url() builds addresses from the port the server was actually given.
 */
package com.sellatix.cadastral.ingestion;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class ApiPermitSourceAdapterTest {

  /**
   * One record whose dates are ISO strings. In the expected record, JSON nulls stay null and the
   * dates become LocalDate values.
   */
  private static final String BODY = """
      [{"sourceRecordReference":"PC 074080 24 00012","procedureCategory":null,
        "procedureCategoryOriginal":"Dépôt de dossier","permitFamily":"PC","issuingOrganization":null,
        "permitType":"Permis de construire","status":"DEPOSITED","originalStatus":"Déposé",
        "applicantName":"SCI Les Aravis","applicantAddress":null,"workDescription":"Maison individuelle",
        "siteAddress":"12 route du Col des Aravis","parcelReferenceOriginal":"AB 12-13",
        "depositDate":"2024-02-05","displayDate":"2024-02-12","pageNumber":null,"recordLocation":"item 1"}]
      """;

  private HttpServer server;
  private final ApiPermitSourceAdapter adapter = new ApiPermitSourceAdapter(JsonMapper.builder().build(), 10_000L);

  @BeforeEach
  void start() throws Exception {
    // Port 0 lets the OS pick a free port, so runs do not collide. Backlog 0 means the system
    // default.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/sources/la-clusaz", exchange -> {
      byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
      // The exact body length is sent as Content-Length before the bytes are written.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  @AfterEach
  void stop() {
    // Stops without delay so the port is freed before the next test starts.
    server.stop(0);
  }

  @Test
  void readsTheSourcesRecordArray() throws Exception {
    assertThat(adapter.fetch(url("/sources/la-clusaz"))).containsExactly(new RawPermitRecord(
        "PC 074080 24 00012", null, "Dépôt de dossier", "PC", null, "Permis de construire", "DEPOSITED",
        "Déposé", "SCI Les Aravis", null, "Maison individuelle", "12 route du Col des Aravis", "AB 12-13",
        LocalDate.of(2024, 2, 5), LocalDate.of(2024, 2, 12), null, "item 1"));
  }

  @Test
  void failsOnANonSuccessStatus() {
    // No context matches /sources/unknown, so HttpServer answers with its own 404, and the adapter
    // puts that status in its message.
    assertThatThrownBy(() -> adapter.fetch(url("/sources/unknown")))
        .isInstanceOf(IllegalStateException.class).hasMessage("Permit API returned HTTP 404");
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }
}
