/*
 * Opens per-claim sessions around a LegalView document client, and every fetch made through that
 * client is fenced by the collection claim. open checks that collection is enabled and that the
 * claim is still owned. It then opens a remote transport whose deferral callback records a
 * not-before time for the claim in the processing repository. The client's fetch function rejects
 * calls once the session is closed, rechecks ownership before and after each request, and caps the
 * deadline. Closing the session runs the transport's close action at most once.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.legalview.LegalViewDocumentClient;
import com.sellatix.cadastral.ingestion.legalview.LegalViewHttpTransport;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;

import java.time.Clock;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

@Service
public class PermitCollectionClientFactory {
  private final JdbcPermitCollectionRepository collections;
  private final JdbcPermitCollectionProcessingRepository processing;
  private final PermitCollectionProperties properties;
  private final ObjectMapper mapper;
  private final Clock clock;
  private final TransportFactory transports;

  @Autowired
  public PermitCollectionClientFactory(
      JdbcPermitCollectionRepository collections,
      JdbcPermitCollectionProcessingRepository processing,
      PermitCollectionProperties properties,
      ObjectMapper mapper) {
    // The production transport factory builds a LegalViewHttpTransport from the properties and the
    // provider base URL, and uses the transport's own close as the release action.
    this(
        collections,
        processing,
        properties,
        mapper,
        Clock.systemUTC(),
        (deferral, userAgent) -> {
          LegalViewHttpTransport transport =
              LegalViewHttpTransport.production(
                  collections, Clock.systemUTC(), deferral::accept, userAgent, properties, properties.getProviderBaseUrl());
          return new RemoteTransport(transport, transport::close);
        });
  }

  /**
   * Lets the clock and transport factory be supplied; every argument must be non-null.
   */
  PermitCollectionClientFactory(
      JdbcPermitCollectionRepository collections,
      JdbcPermitCollectionProcessingRepository processing,
      PermitCollectionProperties properties,
      ObjectMapper mapper,
      Clock clock,
      TransportFactory transports) {
    this.collections = Objects.requireNonNull(collections);
    this.processing = Objects.requireNonNull(processing);
    this.properties = Objects.requireNonNull(properties);
    this.mapper = Objects.requireNonNull(mapper);
    this.clock = Objects.requireNonNull(clock);
    this.transports = Objects.requireNonNull(transports);
  }

  public Session open(JdbcPermitCollectionRepository.Claim claim) {
    Objects.requireNonNull(claim, "Collection claim is required");
    requireOwnership(claim);
    AtomicBoolean closed = new AtomicBoolean();
    // Each deferral is stamped with the clock's current instant at the moment it happens, not when
    // the session was opened.
    RemoteTransport transport =
        transports.open(
            notBefore -> processing.defer(claim, notBefore, clock.instant()),
            properties.getUserAgent());
    LegalViewDocumentClient client =
        new LegalViewDocumentClient(
            (uri, representation, deadline) -> {
              // Calls made after release fail with a COLLECTION_SESSION_CLOSED conflict.
              if (closed.get()) {
                throw new PermitCollectionException(
                    "COLLECTION_SESSION_CLOSED",
                    HttpStatus.CONFLICT,
                    "The collection transport session is closed");
              }
              requireOwnership(claim);
              // The cap is now plus the smaller of 30 seconds and the configured download
              // deadline, and the caller's deadline is used only when it is earlier: with 45000 ms
              // configured, the cap is now+30s, and a caller deadline 10 s away is kept.
              Instant cap =
                  clock.instant().plusMillis(Math.min(30000L, properties.getDownloadDeadlineMs()));
              Instant boundedDeadline = deadline.isBefore(cap) ? deadline : cap;
              LegalViewHttpTransport.Response response =
                  transport.delegate().get(uri, representation, boundedDeadline);
              // Ownership is checked again after the download, so a claim lost during the request
              // discards the response with LEASE_STALE.
              requireOwnership(claim);
              return response;
            },
            mapper);
    return new Session(
        client,
        () -> {
          // compareAndSet makes repeated or concurrent closes run the transport's close action at
          // most once.
          if (closed.compareAndSet(false, true)) {
            transport.close().run();
          }
        });
  }

  private void requireOwnership(JdbcPermitCollectionRepository.Claim claim) {
    // The global switch is checked before the lease, so GLOBALLY_DISABLED takes precedence over
    // LEASE_STALE.
    if (!properties.isEnabled()) {
      throw new PermitCollectionException(
          "COLLECTION_GLOBALLY_DISABLED", HttpStatus.CONFLICT, "Remote collection is globally disabled");
    }
    if (!collections.owns(claim, clock.instant())) {
      throw new PermitCollectionException(
          "LEASE_STALE", HttpStatus.CONFLICT, "Collection work is expired or fenced");
    }
  }

  public record Session(LegalViewDocumentClient client, Runnable release)
      implements AutoCloseable {
    @Override
    public void close() {
      release.run();
    }
  }

  record RemoteTransport(LegalViewDocumentClient.Transport delegate, Runnable close) {
    RemoteTransport {
      Objects.requireNonNull(delegate);
      Objects.requireNonNull(close);
    }
  }

  @FunctionalInterface
  interface TransportFactory {
    RemoteTransport open(Consumer<Instant> deferral, String userAgent);
  }
}
