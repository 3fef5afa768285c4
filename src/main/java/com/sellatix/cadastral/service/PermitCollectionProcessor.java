/*
 * Runs one claimed permit-collection run to completion, either from the remote document provider
 * or from retained manual uploads. process validates the claim, initializes the run and then
 * branches. Manual claims go to processManual. Remote claims first pick the publications to work
 * on: from a full listing scan, from known PDFs due for verification, or from an interrupted
 * parent run. Each target then goes through processDocument, which fetches, stores, extracts and
 * publishes it. Before each slow step, boundary re-checks lease ownership, the feature switch and
 * a three-hour deadline. Each run ends by summarizing its work and completing the run as SUCCEEDED
 * or PARTIAL.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitContentExtractionStore;
import com.sellatix.cadastral.ingestion.document.PermitDocumentDigests;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;
import com.sellatix.cadastral.ingestion.document.PermitPdfWorkerRunner;
import com.sellatix.cadastral.ingestion.legalview.LegalViewDocumentClient;
import com.sellatix.cadastral.ingestion.legalview.LegalViewDocumentClient.Publication;
import com.sellatix.cadastral.ingestion.legalview.LegalViewDocumentClient.ScanResult;
import com.sellatix.cadastral.ingestion.legalview.LegalViewFailure;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.RunStatus;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Scope;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository.ManualInput;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository.PublicationObservation;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository.ScanObservation;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.Claim;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.CollectionSource;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.PublicationSummary;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.RunReport;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.VersionSummary;
import com.sellatix.cadastral.repository.JdbcPermitDocumentBlobRepository;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Processes one claimed document-collection run, remote or manual. */
@Service
public class PermitCollectionProcessor {
  private final JdbcPermitCollectionRepository collections;
  private final JdbcPermitCollectionProcessingRepository processing;
  private final PermitCollectionConfigurationService configurations;
  private final PermitCollectionProperties properties;
  private final PermitCollectionClientFactory clients;
  private final PermitDocumentContentService content;
  private final PermitContentExtractionStore extractions;
  private final PermitPdfWorkerRunner worker;
  private final PermitVersionPublisher publisher;
  private final PermitDocumentVersionService versions;
  private final PermitCollectionRetentionPolicy retention;
  private final PermitCollectionObservability telemetry;
  private final PermitDocumentEventService documentEvents;
  /**
   * Every timestamp and the run deadline come from this clock; the public constructor supplies the
   * UTC system clock.
   */
  private final Clock clock;

  @Autowired
  public PermitCollectionProcessor(
      JdbcPermitCollectionRepository collections,
      JdbcPermitCollectionProcessingRepository processing,
      PermitCollectionConfigurationService configurations,
      PermitCollectionProperties properties,
      PermitCollectionClientFactory clients,
      PermitDocumentContentService content,
      PermitContentExtractionStore extractions,
      PermitPdfWorkerRunner worker,
      PermitVersionPublisher publisher,
      PermitDocumentVersionService versions,
      PermitCollectionRetentionPolicy retention,
      PermitCollectionObservability telemetry,
      PermitDocumentEventService documentEvents) {
    this(
        collections,
        processing,
        configurations,
        properties,
        clients,
        content,
        extractions,
        worker,
        publisher,
        versions,
        retention,
        telemetry,
        documentEvents,
        Clock.systemUTC());
  }

  /**
   * Package-private constructor that takes an explicit clock, so the deadline and recorded
   * instants can be pinned.
   */
  PermitCollectionProcessor(
      JdbcPermitCollectionRepository collections,
      JdbcPermitCollectionProcessingRepository processing,
      PermitCollectionConfigurationService configurations,
      PermitCollectionProperties properties,
      PermitCollectionClientFactory clients,
      PermitDocumentContentService content,
      PermitContentExtractionStore extractions,
      PermitPdfWorkerRunner worker,
      PermitVersionPublisher publisher,
      PermitDocumentVersionService versions,
      PermitCollectionRetentionPolicy retention,
      PermitCollectionObservability telemetry,
      PermitDocumentEventService documentEvents,
      Clock clock) {
    this.collections = collections;
    this.processing = processing;
    this.configurations = configurations;
    this.properties = properties;
    this.clients = clients;
    this.content = content;
    this.extractions = extractions;
    this.worker = worker;
    this.publisher = publisher;
    this.versions = versions;
    this.retention = retention;
    this.telemetry = telemetry;
    this.documentEvents = documentEvents;
    this.clock = clock;
  }

  /**
   * Entry point for one claim; throws when the claim or actor is invalid, when remote collection
   * is not ready, when the lease is lost, or when the deadline passes.
   */
  public void process(Claim claim, Actor actor) throws IOException {
    if (claim == null
        || actor == null
        || (claim.scope() != Scope.FULL_DISCOVERY
            && claim.scope() != Scope.KNOWN_CONTENT
            && claim.scope() != Scope.UNFINISHED
            && claim.scope() != Scope.MANUAL)) {
      throw new IllegalArgumentException(
          "A supported document-processing claim and actor are required");
    }
    // The deadline is fixed once, three hours after start, and every boundary check compares
    // against this same instant.
    Instant deadline = clock.instant().plus(Duration.ofHours(3));
    CollectionSource source =
        processing.initialize(claim, actor.name(), actor.correlationId(), clock.instant());
    // Manual claims branch off before the remote readiness check, so manual imports do not depend
    // on the remote collection switch.
    if (collections.isManualClaim(claim)) {
      processManual(claim, source, actor, deadline);
      return;
    }
    // Remote work needs both the global switch and a ready source configuration; otherwise the
    // request fails with a conflict before any scan or fetch.
    if (!properties.isEnabled() || !configurations.readiness(source).ready()) {
      throw new PermitCollectionException(
          "COLLECTION_NOT_READY",
          HttpStatus.CONFLICT,
          "Collection is not ready for remote work");
    }
    // The already-known remote publications are loaded once and keyed by provider id; scan and
    // verification paths use them to find each publication's prior state.
    Map<String, PublicationSummary> known = knownPublications(claim, deadline);
    Long retryOfRunId = null;
    boolean recoveryNeedsScan = false;
    List<Long> recoveryWorkToRetry = List.of();
    Set<Long> recoveryWorkAlreadyTracked = Set.of();
    Long exceptionPublicationId = null;
    // Recovery of unfinished work: the current run must name the interrupted parent run whose work
    // it resumes.
    if (claim.scope() == Scope.UNFINISHED) {
      RunReport currentRun = collections.findRun(claim.runId()).orElseThrow();
      retryOfRunId = currentRun.retryOfRunId();
      if (retryOfRunId == null) {
        throw new IllegalStateException("An unfinished-work claim must reference its parent run");
      }
      RunReport interruptedRun = collections.findRun(retryOfRunId).orElseThrow();
      // When the run targets a single exception publication, only that publication is retried and
      // it is reparsed even if unchanged.
      exceptionPublicationId = collections.exceptionRetryPublicationId(claim.runId()).orElse(null);
      // A fresh scan is repeated only for a general recovery whose parent listing was left
      // unfinished; for example, a parent listing state of COMPLETE skips the scan.
      recoveryNeedsScan =
          exceptionPublicationId == null
              && !"COMPLETE".equals(interruptedRun.listingState())
              && !"NOT_APPLICABLE".equals(interruptedRun.listingState());
      recoveryWorkToRetry =
          exceptionPublicationId == null
              ? collections.retryablePublicationIds(retryOfRunId)
              : List.of(exceptionPublicationId);
      if (recoveryNeedsScan) {
        // Publications the parent already worked on are remembered so the repeated scan does not
        // redo them.
        recoveryWorkAlreadyTracked = Set.copyOf(collections.workedPublicationIds(retryOfRunId));
      }
    }
    boolean stable = false;
    boolean processingFailed = false;
    // The provider session stays open for the scan and every document fetch, and is closed before
    // the run is finalized.
    try (PermitCollectionClientFactory.Session session = clients.open(claim)) {
      List<Target> targets = new ArrayList<>();
      if (claim.scope() == Scope.FULL_DISCOVERY || recoveryNeedsScan) {
        ScanResult scan = session.client().scan(deadline);
        // Only dated publications are sorted to find the earliest and latest dates. For example,
        // with 5 publications of which 3 are dated, the range comes from those 3 and 2 are
        // reported as undated.
        List<LocalDate> dates =
            scan.publications().stream()
                .map(LegalViewDocumentClient.Publication::publishDate)
                .filter(Objects::nonNull)
                .sorted()
                .toList();
        // Only a complete scan counts as stable, which later decides whether the listing is
        // resolved.
        stable = scan.complete();
        processing.recordScan(
            claim,
            new ScanObservation(
                stable,
                scan.manifestHash(),
                scan.observedTotal(),
                scan.observedUnique(),
                scan.pageCount(),
                dates.isEmpty() ? null : dates.getFirst(),
                dates.isEmpty() ? null : dates.getLast(),
                scan.publications().size() - dates.size()),
            clock.instant());
        for (LegalViewDocumentClient.Publication publication : scan.publications()) {
          // The lease and deadline are checked per listed publication because a long listing can
          // outlive either.
          boundary(claim, deadline);
          PublicationSummary old = known.get(publication.id());
          // The scan only carries the listing fingerprint, so the last known detail fingerprint is
          // combined with it to form the stored fingerprint.
          String detailFingerprint = old == null ? null : old.detailMetadataFingerprint();
          long id =
              processing.observePublication(
                  claim,
                  observation(
                      publication,
                      fingerprint(publication.metadataFingerprint(), detailFingerprint),
                      publication.metadataFingerprint(),
                      null),
                  stable,
                  clock.instant(),
                  versions.verificationInterval());
          // During a recovery scan, a publication the parent already worked on is skipped unless
          // it is also on the retry list; new and retryable ones are kept.
          if (claim.scope() == Scope.UNFINISHED
              && recoveryWorkAlreadyTracked.contains(id)
              && !recoveryWorkToRetry.contains(id)) {
            continue;
          }
          targets.add(new Target(id, publication.id(), publication.metadataFingerprint(), old));
          // Each target is recorded as PENDING under its work key before any document work starts,
          // so the run report sees the full set up front.
          collections.recordWorkOutcome(
              claim, workKey(id), null, id, "PENDING", null, null, clock.instant());
        }
        // Missing documents are recorded only after a complete scan, since a partial listing
        // cannot show that a publication disappeared.
        if (stable) {
          documentEvents.recordMissingFromCompleteScan(claim, clock.instant());
        }
      } else if (claim.scope() == Scope.KNOWN_CONTENT) {
        for (PublicationSummary publication : known.values()) {
          // Known-content runs do no scan; they revisit only stored PDFs whose verification
          // interval has lapsed, so stable stays false here.
          if ("pdf".equals(publication.documentType())
              && versions.isVerificationDue(publication, clock.instant())) {
            targets.add(
                new Target(
                    publication.publicationId(),
                    publication.providerDocumentId(),
                    publication.listingMetadataFingerprint(),
                    publication));
            collections.recordWorkOutcome(
                claim,
                workKey(publication.publicationId()),
                null,
                publication.publicationId(),
                "PENDING",
                null,
                null,
                clock.instant());
          }
        }
      } else {
        // Recovery without a scan resolves the retry ids against the known publications, indexed
        // by internal publication id.
        Map<Long, PublicationSummary> byId = new LinkedHashMap<>();
        known.values().forEach(publication -> byId.put(publication.publicationId(), publication));
        for (long publicationId : recoveryWorkToRetry) {
          PublicationSummary publication = byId.get(publicationId);
          // A retry id that no longer matches a known remote publication is recorded as a failure
          // and marks the run as failed, but the other ids still proceed.
          if (publication == null) {
            processingFailed = true;
            processing.recordFailure(
                claim,
                "RETRY_PUBLICATION_MISSING",
                "An unfinished publication is no longer available for recovery",
                clock.instant());
            continue;
          }
          targets.add(
              new Target(
                  publication.publicationId(),
                  publication.providerDocumentId(),
                  publication.listingMetadataFingerprint(),
                  publication));
          collections.recordWorkOutcome(
              claim,
              workKey(publication.publicationId()),
              null,
              publication.publicationId(),
              "PENDING",
              null,
              null,
              clock.instant());
        }
      }
      for (Target target : targets) {
        boundary(claim, deadline);
        try {
          // Reparse is forced only for an exception-publication retry.
          processDocument(claim, source, actor, session.client(), target, deadline, exceptionPublicationId != null);
        } catch (IOException | RuntimeException failure) {
          // Lease, claim, switch and deadline failures abort the whole run; any other failure is
          // confined to this document.
          if (fenced(failure)) {
            throw failure;
          }
          // A per-document failure keeps earlier published data, records the failure code against
          // the publication and the run, and forces the run to PARTIAL.
          processingFailed = true;
          processing.recordProcessingFailure(
              claim,
              target.publicationId(),
              workKey(target.publicationId()),
              failureCode(failure),
              clock.instant());
          processing.recordFailure(
              claim,
              failureCode(failure),
              "Document processing failed; previously published data was preserved",
              clock.instant());
          telemetry.recordWorkStage(
              actor.kind(), actor.correlationId(), claim.sourceId(), claim.runId(), "FAILED", 1);
        }
        // Work is summarized after each target so run counters stay current even if a later target
        // aborts the run.
        processing.summarizeWork(claim, clock.instant());
      }
    }
    // The lease and deadline are checked again after the session closes, before final counts are
    // written.
    boundary(claim, deadline);
    processing.summarizeWork(claim, clock.instant());
    RunReport report = collections.findRun(claim.runId()).orElseThrow();
    // The run is resolved only when no failure was seen here and the report shows no failed,
    // unsupported or awaiting-review documents.
    boolean resolved =
        !processingFailed
            && report.documentFailedCount() == 0
            && report.documentUnsupportedCount() == 0
            && report.documentAwaitingReviewCount() == 0;
    // A listing is required only when this run scanned.
    boolean listingRequired =
        claim.scope() == Scope.FULL_DISCOVERY || recoveryNeedsScan;
    // For example, a full discovery whose scan came back incomplete gives a listingResolved of
    // false, so the run records LISTING_INCOMPLETE and completes as PARTIAL.
    boolean listingResolved =
        stable
            || !listingRequired
            || claim.scope() == Scope.KNOWN_CONTENT;
    if (!resolved || !listingResolved) {
      processing.recordFailure(
          claim,
          listingResolved ? "PRESENT_PUBLICATION_OUTCOME_BLOCKED" : "LISTING_INCOMPLETE",
          "Collection is incomplete; previously published data was preserved",
          clock.instant());
    }
    // Completion returns false when the claim no longer owns the run, and that is raised as a
    // stale-lease conflict instead of being ignored.
    if (!collections.complete(
        claim,
        (resolved && listingResolved) ? RunStatus.SUCCEEDED : RunStatus.PARTIAL,
        stable,
        resolved,
        clock.instant())) {
      throw new PermitCollectionException(
          "LEASE_STALE", HttpStatus.CONFLICT, "The collection no longer owns run completion");
    }
  }

  /**
   * Processes each retained manual input in turn: it carries a reviewed outcome or extracts and
   * publishes the version, then completes the run. Manual runs never record a stable listing.
   */
  private void processManual(
      Claim claim, CollectionSource source, Actor actor, Instant deadline) throws IOException {
    // Manual import has its own readiness check, separate from remote collection readiness.
    if (!configurations.manualReadiness(source).ready()) {
      throw new PermitCollectionException(
          "COLLECTION_NOT_READY",
          HttpStatus.CONFLICT,
          "Manual import is not ready for protected document processing");
    }
    List<ManualInput> inputs = processing.manualInputs(claim, clock.instant());
    // An empty input list means the retained upload is gone or has expired, so the run fails
    // instead of completing with nothing.
    if (inputs.isEmpty()) {
      throw new PermitCollectionException(
          "MANUAL_INPUT_UNAVAILABLE",
          HttpStatus.CONFLICT,
          "The retained manual input is unavailable or expired");
    }
    for (ManualInput input : inputs) {
      boundary(claim, deadline);
      // When a review outcome can be carried over, the input is skipped without reading its bytes.
      if (processing.carryManualReviewOutcome(claim, input.versionId(), input.workKey(), clock.instant())) {
        continue;
      }
      byte[] bytes = content.open(input.reference());
      collections.recordWorkOutcome(
          claim, input.workKey(), input.workKey(), null, "PARSING", null, null, clock.instant());
      // Extraction evidence for a manual version is kept until the version's evidence retention
      // deadline.
      Instant evidenceDeadline =
          processing.evidenceRetentionDeadline(claim, input.versionId(), clock.instant());
      // Work id example: run 7 and version 42 give "run-7-manual-42".
      String work = "run-" + claim.runId() + "-manual-" + input.versionId();
      VersionSummary previous = collections.findVersion(input.versionId()).orElseThrow();
      // Extraction is keyed by blob id and a fixed extractor name and version; the supplier runs
      // the PDF worker on the bytes only when findOrCompute calls it.
      PermitDocumentExtractor.ExtractionResult result =
          extractions.findOrCompute(
              input.blobId(), "municipal-table", "1.0", work, evidenceDeadline,
              () -> worker.run(bytes, work));
      // Extraction can be slow, so ownership and deadline are checked again before writing
      // results.
      boundary(claim, deadline);
      processing.recordManualExtraction(claim, input.versionId(), result, clock.instant());
      publisher.publish(
          claim,
          new PermitVersionPublisher.PublicationRequest(
              input.versionId(),
              null,
              input.workKey(),
              input.reference().sha256(),
              "MANUAL",
              input.workKey(),
              source.retentionProfile(),
              evidenceDeadline,
              "COMPLETE".equals(previous.extractionStatus())
                  ? PermitVersionPublisher.DocumentOutcome.UNCHANGED
                  : PermitVersionPublisher.DocumentOutcome.NEW,
              actor.kind(),
              actor.name(),
              actor.correlationId(),
              result),
          clock.instant());
    }
    boundary(claim, deadline);
    processing.summarizeWork(claim, clock.instant());
    RunReport report = collections.findRun(claim.runId()).orElseThrow();
    // Manual resolution depends only on the report counters; manual runs have no listing to
    // resolve.
    boolean resolved =
        report.documentFailedCount() == 0
            && report.documentUnsupportedCount() == 0
            && report.documentAwaitingReviewCount() == 0;
    if (!resolved) {
      processing.recordFailure(
          claim,
          "MANUAL_DOCUMENT_OUTCOME_BLOCKED",
          "Manual document processing needs attention; previously published data was preserved",
          clock.instant());
    }
    if (!collections.complete(
        claim,
        resolved ? RunStatus.SUCCEEDED : RunStatus.PARTIAL,
        false,
        resolved,
        clock.instant())) {
      throw new PermitCollectionException(
          "LEASE_STALE", HttpStatus.CONFLICT, "The manual import no longer owns run completion");
    }
  }

  /**
   * Handles one remote target: refreshes its metadata, rejects non-PDFs, and carries the prior
   * version when no fetch or new bytes are needed. Otherwise it stores the bytes as a new version,
   * extracts tables and publishes the outcome. A fenced or deadline exception escapes to process,
   * which aborts the run.
   */
  private void processDocument(
      Claim claim,
      CollectionSource source,
      Actor actor,
      LegalViewDocumentClient client,
      Target target,
      Instant deadline,
      boolean forceReparse)
      throws IOException {
    // Detail metadata is fetched per document so the stored fingerprint reflects both the listing
    // and detail views.
    Publication metadata = client.fetchMetadata(target.providerId(), deadline);
    // Example: listing fingerprint "abc" with no detail fingerprint hashes the text
    // "listing:abc\ndetail:unknown".
    String fingerprint = fingerprint(target.listingFingerprint(), metadata.metadataFingerprint());
    processing.observePublication(
        claim,
        observation(metadata, fingerprint, null, metadata.metadataFingerprint()),
        false,
        clock.instant(),
        versions.verificationInterval());
    // A non-PDF publication is marked UNSUPPORTED and stops here; that count later keeps the run
    // from resolving.
    if (!metadata.isPdf()) {
      collections.recordWorkOutcome(
          claim,
          workKey(target.publicationId()),
          null,
          target.publicationId(),
          "UNSUPPORTED",
          "UNSUPPORTED_DOCUMENT",
          "Publication is not a supported PDF",
          clock.instant());
      return;
    }
    // The prior version is looked up only when the known summary names a latest version; new
    // publications have none.
    VersionSummary previous =
        target.previous() == null || target.previous().latestVersionId() == null
            ? null
            : collections.findVersion(target.previous().latestVersionId()).orElseThrow();
    PermitDocumentVersionService.Decision decision =
        versions.decide(
            claim.mode(), target.previous(), previous, fingerprint, clock.instant());
    // When the version decision needs no fetch and no reparse is forced, the prior version's
    // outcome is carried into this run.
    if (!forceReparse && !decision.fetchRequired()) {
      processing.carryVersionOutcome(
          claim, target.publicationId(), previous.versionId(), workKey(target.publicationId()), clock.instant());
      return;
    }
    collections.recordWorkOutcome(
        claim,
        workKey(target.publicationId()),
        null,
        target.publicationId(),
        "FETCHING",
        null,
        null,
        clock.instant());
    // Downloading the bytes can take a while, so the boundary is re-checked right after.
    byte[] bytes = client.fetchMainDocumentBytes(target.providerId(), deadline);
    boundary(claim, deadline);
    // One receipt instant is shared by retention deadlines, content registration and byte
    // verification.
    Instant receipt = clock.instant();
    String checksum = PermitDocumentDigests.sha256(bytes);
    collections.recordWorkOutcome(
        claim,
        workKey(target.publicationId()),
        null,
        target.publicationId(),
        "PARSING",
        null,
        null,
        clock.instant());
    // When the prior version can be reused with these bytes, only the verification time is renewed
    // and no new blob or version is created.
    if (!forceReparse && versions.canReuse(previous, checksum, decision)) {
      processing.recordByteVerification(
          claim, target.publicationId(), previous.versionId(), receipt, versions.verificationInterval());
      processing.carryVersionOutcome(
          claim, target.publicationId(), previous.versionId(), workKey(target.publicationId()), clock.instant());
      return;
    }
    PermitCollectionRetentionPolicy.Deadlines deadlines =
        retention.deadlines(source.retentionProfile(), receipt);
    // The store callback registers the content reference with the same receipt and document
    // retention deadline.
    JdbcPermitDocumentBlobRepository.StoredBlob blob =
        content.store(
            source.issuerKey(),
            source.communeCode(),
            bytes,
            reference -> processing.registerContent(claim, reference, receipt, deadlines.documents(), clock.instant()));
    boundary(claim, deadline);
    // A missing provider file name falls back to a generated one; for example, publication 42 gets
    // "publication-42.pdf".
    long versionId =
        processing.registerVersion(
            claim,
            target.publicationId(),
            blob,
            metadata.originalFileName() == null
                ? "publication-" + target.publicationId() + ".pdf"
                : metadata.originalFileName(),
            receipt,
            source.retentionProfile(),
            deadlines.documents(),
            clock.instant());
    // Retention deadlines are snapshotted for the new version before its evidence deadline is read
    // back.
    processing.snapshotRetention(claim, versionId, deadlines, clock.instant());
    processing.recordByteVerification(
        claim, target.publicationId(), versionId, receipt, versions.verificationInterval());
    Instant evidenceDeadline = processing.evidenceRetentionDeadline(claim, versionId, clock.instant());
    // Work id example: run 7 and publication 42 give "run-7-publication-42".
    String work = "run-" + claim.runId() + "-publication-" + target.publicationId();
    PermitDocumentExtractor.ExtractionResult result =
        extractions.findOrCompute(
            blob.blobId(), "municipal-table", "1.0", work, evidenceDeadline, () -> worker.run(bytes, work));
    boundary(claim, deadline);
    processing.recordExtraction(claim, target.publicationId(), versionId, result, clock.instant());
    // The outcome class comes from comparing the new checksum with the prior version.
    PermitVersionPublisher.DocumentOutcome outcome = versions.outcome(previous, checksum);
    publisher.publish(
        claim,
        new PermitVersionPublisher.PublicationRequest(
            versionId,
            target.publicationId(),
            null,
            checksum,
            "REMOTE",
            workKey(target.publicationId()),
            source.retentionProfile(),
            evidenceDeadline,
            outcome,
            actor.kind(),
            actor.name(),
            actor.correlationId(),
            result),
        clock.instant());
  }

  /**
   * Pages through stored publications 100 at a time from page 0, keeping only REMOTE ones keyed by
   * provider document id; a repeated id keeps the later entry. It stops once the next page index
   * reaches totalPages, so a total of 0 or 1 reads a single page.
   */
  private Map<String, PublicationSummary> knownPublications(Claim claim, Instant deadline) {
    Map<String, PublicationSummary> result = new LinkedHashMap<>();
    int page = 0;
    while (true) {
      boundary(claim, deadline);
      var publications = collections.listPublications(claim.sourceId(), page, 100);
      publications.results().stream()
          .filter(value -> value.origin() == PermitCollectionTypes.Origin.REMOTE)
          .forEach(value -> result.put(value.providerDocumentId(), value));
      if (page + 1 >= publications.pagination().totalPages()) return result;
      page++;
    }
  }

  /**
   * Check run before each slow or write step; it throws a fenced exception that process rethrows
   * rather than recording as a document failure.
   */
  private void boundary(Claim claim, Instant deadline) {
    // The global switch only fences remote claims; lease ownership is checked for every claim.
    if ((!collections.isManualClaim(claim) && !properties.isEnabled())
        || !collections.owns(claim, clock.instant())) {
      throw new PermitCollectionException(
          "LEASE_STALE", HttpStatus.CONFLICT, "Collection work is expired or fenced");
    }
    // The deadline is exclusive: a check at exactly the deadline instant already fails.
    if (!clock.instant().isBefore(deadline)) {
      throw new PermitCollectionException(
          "RUN_DEADLINE",
          HttpStatus.SERVICE_UNAVAILABLE,
          "Collection exceeded its bounded run deadline");
    }
  }

  /**
   * Maps provider metadata to a stored observation; any PDF is recorded with type "pdf", and the
   * version number is kept as text.
   */
  private static PublicationObservation observation(
      Publication publication, String fingerprint, String listingFingerprint, String detailFingerprint) {
    return new PublicationObservation(
        publication.id(),
        publication.title(),
        publication.publishDate(),
        publication.expirationDate(),
        publication.providerUpdatedAt(),
        publication.isArchived(),
        publication.enableWeb(),
        publication.processingStatus(),
        fingerprint,
        publication.lastVersionNumber() == null ? null : publication.lastVersionNumber().toString(),
        publication.isPdf() ? "pdf" : publication.documentType(),
        publication.originalFileName(),
        listingFingerprint,
        detailFingerprint);
  }

  /**
   * Hashes listing and detail fingerprints together, using "unknown" for either missing part, so
   * one changed side changes the result.
   */
  private static String fingerprint(String listing, String detail) throws IOException {
    return PermitDocumentDigests.sha256(
        ("listing:"
                + Objects.requireNonNullElse(listing, "unknown")
                + "\ndetail:"
                + Objects.requireNonNullElse(detail, "unknown"))
            .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Work key example: publication 42 becomes "publication-42".
   */
  private static String workKey(long publicationId) {
    return "publication-" + publicationId;
  }

  /**
   * These codes mean the run lost ownership, was disabled or ran out of time, so continuing with
   * other documents would be pointless.
   */
  private static boolean fenced(Exception failure) {
    return failure instanceof PermitCollectionException exception
        && Set.of(
                "LEASE_STALE",
                "STALE_COLLECTION_CLAIM",
                "COLLECTION_GLOBALLY_DISABLED",
                "RUN_DEADLINE")
            .contains(exception.code());
  }

  /**
   * Uses the provider failure's enum name, a collection or storage exception's own code, and
   * otherwise a generic code.
   */
  private static String failureCode(Exception failure) {
    return failure instanceof LegalViewFailure remote
        ? remote.code().name()
        : failure instanceof PermitCollectionException collection
            ? collection.code()
            : failure instanceof PermitDocumentStorage.StorageException storage
                ? storage.code()
                : "DOCUMENT_PROCESSING_FAILED";
  }

  /**
   * Who triggered the run, with a correlation id that is passed to run initialization, telemetry
   * and publication.
   */
  public record Actor(String kind, String name, String correlationId) {
    public Actor {
      // Kind must be ADMIN or BACKGROUND, name non-blank, and correlation id 1 to 100 letters,
      // digits, dots, underscores or hyphens.
      if (kind == null
          || !Set.of("ADMIN", "BACKGROUND").contains(kind)
          || name == null
          || name.isBlank()
          || correlationId == null
          || !correlationId.matches("[A-Za-z0-9._-]{1,100}")) {
        throw new IllegalArgumentException(
            "A bounded administrator/background actor and correlation are required");
      }
    }
  }

  /**
   * One document to process: internal and provider ids, the listing fingerprint seen for it, and
   * its prior stored summary, which is null for a newly listed publication.
   */
  private record Target(
      long publicationId,
      String providerId,
      String listingFingerprint,
      PublicationSummary previous) {}
}
