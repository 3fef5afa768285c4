/*
 * Turns one PDF's bytes into a versioned ExtractionResult of permit candidates and issues. After
 * bounding page count and text size, it extracts per-page text with PDFBox and first tries the
 * individual-decision extractor. Any outcome other than UNSUPPORTED is final and is labelled a
 * correction when correction wording appears anywhere in the text. Otherwise the table adapter
 * reparses the same bytes, and each row with a deposit date becomes a deposit-notice candidate.
 * Every return goes through result, and any IOException or RuntimeException yields
 * PDF_PARSE_FAILED.
 */
package com.sellatix.cadastral.ingestion.document;

import com.sellatix.cadastral.ingestion.PdfPermitSourceAdapter;
import com.sellatix.cadastral.ingestion.RawPermitRecord;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * PDF evidence parser. Parsing is bounded by page and text limits; it recognizes
 * individual permit decisions and a municipal tabular deposit-notice layout.
 */
public final class PermitDocumentExtractor {

  public static final String PROFILE = "municipal-table";
  public static final String VERSION = "1.0";
  private static final int MAX_PROOF_LENGTH = 2_000;
  /**
   * Applied by isExplicitCorrection to accent-stripped uppercase text.
   */
  private static final Pattern EXPLICIT_CORRECTION = Pattern.compile(
      "\\b(?:ARRETE\\s+RECTIFICATIF|DECISION\\s+RECTIFICATIVE|RECTIFICATIF|RECTIFICATION"
          + "|ANNULE\\s+ET\\s+REMPLACE)\\b");

  private final PdfPermitSourceAdapter tableAdapter;
  private final PermitDecisionExtractor decisionExtractor;

  public PermitDocumentExtractor() {
    this(new PdfPermitSourceAdapter(), new PermitDecisionExtractor());
  }

  /**
   * Package-private constructors let either collaborator be replaced.
   */
  PermitDocumentExtractor(PdfPermitSourceAdapter tableAdapter) {
    this(tableAdapter, new PermitDecisionExtractor());
  }

  PermitDocumentExtractor(PdfPermitSourceAdapter tableAdapter,
      PermitDecisionExtractor decisionExtractor) {
    this.tableAdapter = tableAdapter;
    this.decisionExtractor = decisionExtractor;
  }

  public enum DocumentKind {DEPOSIT_NOTICE, DECISION, CORRECTION, UNKNOWN}

  public enum Completeness {COMPLETE, INCOMPLETE, UNSUPPORTED}

  /**
   * Field names in {@code assertedFields} must match {@code presentFields}.
   * Values must not be treated as trusted markup.
   */
  public record Candidate(
      String recordKey,
      String originalReference,
      String procedureCategory,
      String procedureCategoryOriginal,
      LocalDate effectiveDate,
      String dateKind,
      Set<String> presentFields,
      Map<String, Object> assertedFields,
      List<Integer> pages,
      String proofText,
      Long correctionTargetId) {
    public Candidate(
        String recordKey,
        String originalReference,
        String procedureCategory,
        String procedureCategoryOriginal,
        LocalDate effectiveDate,
        String dateKind,
        Set<String> presentFields,
        Map<String, Object> assertedFields,
        List<Integer> pages,
        String proofText) {
      this(recordKey, originalReference, procedureCategory, procedureCategoryOriginal,
          effectiveDate, dateKind, presentFields, assertedFields, pages, proofText, null);
    }

    /**
     * Set.copyOf and Map.copyOf reject nulls, so every asserted field needs a non-null value. The
     * key set must equal presentFields; callers here pass fields.keySet() together with fields, so
     * the two always agree.
     */
    public Candidate {
      presentFields = Set.copyOf(presentFields);
      assertedFields = Map.copyOf(assertedFields);
      pages = List.copyOf(pages);
      if (!assertedFields.keySet().equals(presentFields)) {
        throw new IllegalArgumentException("Candidate presence markers must match asserted fields");
      }
      // Null means no correction target, and the ten-argument constructor always passes null.
      if (correctionTargetId != null && correctionTargetId <= 0) {
        throw new IllegalArgumentException("Correction target must be a positive evidence ID");
      }
    }
  }

  public record Issue(String code, String message) {
  }

  public record ExtractionResult(
      int protocolVersion,
      String workId,
      DocumentKind documentKind,
      Completeness completeness,
      int pageCount,
      String parserProfile,
      String parserVersion,
      List<Candidate> candidates,
      List<Issue> issues) {
    public ExtractionResult {
      candidates = List.copyOf(candidates);
      issues = List.copyOf(issues);
    }
  }

  public ExtractionResult extract(byte[] pdf, String workId) {
    // Applies a default limit of 100 pages.
    return extract(pdf, workId, 100);
  }

  public ExtractionResult extract(byte[] pdf, String workId, int maxPages) {
    if (pdf == null || pdf.length == 0 || workId == null || workId.isBlank() || maxPages < 1) {
      throw new IllegalArgumentException("A bounded PDF, work ID and positive page limit are required");
    }
    // Try-with-resources closes the loaded document on every return path.
    try (PDDocument document = Loader.loadPDF(pdf)) {
      int pageCount = document.getNumberOfPages();
      // Checked before any text is extracted; a zero-page document is refused too.
      if (pageCount < 1 || pageCount > maxPages) {
        return result(workId, DocumentKind.UNKNOWN, Completeness.INCOMPLETE, pageCount, List.of(),
            List.of(new Issue("PAGE_LIMIT", "PDF page count is outside the accepted limit")));
      }
      PDFTextStripper stripper = new PDFTextStripper();
      // The full text is extracted once to test the 2,000,000-character limit before the per-page
      // pass. It is reused later for correction and notice wording.
      String documentText = stripper.getText(document);
      if (documentText.length() > 2_000_000) {
        return result(workId, DocumentKind.UNKNOWN, Completeness.INCOMPLETE, pageCount, List.of(),
            List.of(new Issue("TEXT_LIMIT", "Extracted text exceeds the parser limit")));
      }
      List<String> pageTexts = new ArrayList<>();
      for (int page = 1; page <= pageCount; page++) {
        // Start and end pages are 1-based and inclusive, so setting both to page makes each
        // getText call return that page alone; pageTexts.get(0) is page 1.
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        pageTexts.add(stripper.getText(document));
      }
      PermitDecisionExtractor.Result decision = decisionExtractor.extract(pageTexts);
      boolean correction = isExplicitCorrection(documentText);
      // AMBIGUOUS, INCOMPLETE and COMPLETE all stop here; only UNSUPPORTED falls through to the
      // table layout.
      if (decision.completeness() != PermitDecisionExtractor.Completeness.UNSUPPORTED) {
        return decisionResult(workId, pageCount, decision,
            correction ? DocumentKind.CORRECTION : DocumentKind.DECISION);
      }
      // A fresh stream over the original bytes, because the adapter parses the PDF itself.
      List<RawPermitRecord> parsedRows = tableAdapter.parseEvidence(new ByteArrayInputStream(pdf));
      if (parsedRows.isEmpty()) {
        return result(workId, DocumentKind.UNKNOWN, Completeness.UNSUPPORTED, pageCount, List.of(),
            List.of(new Issue("NO_SUPPORTED_RECORDS",
                "No supported municipal table records were found")));
      }
      List<Candidate> candidates = new ArrayList<>();
      List<Issue> issues = new ArrayList<>();
      // Record keys use the row's position in parsedRows, skipped rows included. If row 2 lacks a
      // deposit date, the keys are record-1 and record-3.
      for (int index = 0; index < parsedRows.size(); index++) {
        RawPermitRecord row = parsedRows.get(index);
        if (row.depositDate() == null) {
          issues.add(new Issue("UNINTERPRETABLE_RECORD",
              "A recognized table row has no interpretable deposit date"));
          continue;
        }
        // LinkedHashMap keeps insertion order. Optional fields are added only when present and
        // non-blank, and the original category only alongside a category.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("permitReference", row.sourceRecordReference());
        fields.put("family", row.permitFamily());
        fields.put("status", "OBSERVED");
        fields.put("depositDate", row.depositDate().toString());
        if (row.workDescription() != null && !row.workDescription().isBlank()) {
          fields.put("workDescription", row.workDescription());
        }
        if (row.parcelReferenceOriginal() != null && !row.parcelReferenceOriginal().isBlank()) {
          fields.put("parcelReferenceOriginal", row.parcelReferenceOriginal());
        }
        String category = row.procedureCategory();
        String originalCategory = row.procedureCategoryOriginal();
        if (category != null) {
          fields.put("procedureCategory", category);
          if (originalCategory != null) {
            fields.put("procedureCategoryOriginal", originalCategory);
          }
        }
        // The proof is the row's work description bounded to MAX_PROOF_LENGTH, and the page is the
        // row's own page.
        candidates.add(new Candidate("record-" + (index + 1), row.sourceRecordReference(),
            category, originalCategory, row.depositDate(), "DEPOSIT_DATE", fields.keySet(), fields,
            List.of(row.pageNumber()), boundedProof(row.workDescription())));
      }
      if (candidates.isEmpty()) {
        // Accents are stripped and the text lowercased, so "Avis de dépôt" matches "avis de
        // depot".
        String normalizedText = Normalizer.normalize(documentText, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        // Rows were recognized but none had a usable date, so the result is an incomplete deposit
        // notice carrying the per-row issues.
        if (!issues.isEmpty() && normalizedText.contains("avis de depot")) {
          return result(workId, DocumentKind.DEPOSIT_NOTICE, Completeness.INCOMPLETE, pageCount,
              List.of(), issues);
        }
        return result(workId, DocumentKind.UNKNOWN, Completeness.UNSUPPORTED, pageCount, List.of(),
            List.of(new Issue("UNSUPPORTED_DOCUMENT", "Document has no supported tabular deposit records")));
      }
      // One skipped row makes the whole notice INCOMPLETE even when other candidates were built.
      return result(workId, DocumentKind.DEPOSIT_NOTICE,
          issues.isEmpty() ? Completeness.COMPLETE : Completeness.INCOMPLETE, pageCount,
          candidates, issues);
    } catch (IOException | RuntimeException exception) {
      // An unreadable file counts as one page, the least the worker protocol and version records accept.
      return result(workId, DocumentKind.UNKNOWN, Completeness.INCOMPLETE, 1, List.of(),
          List.of(new Issue("PDF_PARSE_FAILED", "PDF structure could not be safely parsed")));
    }
  }

  /**
   * Null becomes the empty string; longer values are cut to MAX_PROOF_LENGTH characters.
   */
  private static String boundedProof(String value) {
    if (value == null) {
      return "";
    }
    return value.substring(0, Math.min(value.length(), MAX_PROOF_LENGTH));
  }

  /**
   * Searches the whole document, so correction wording on any page marks the decision as
   * CORRECTION.
   */
  private static boolean isExplicitCorrection(String text) {
    String normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
    return EXPLICIT_CORRECTION.matcher(normalized).find();
  }

  /**
   * A complete decision becomes one candidate keyed decision-1 with no procedure category. The
   * decisionDate field and the DECISION_DATE kind appear only when a date was found.
   */
  private static ExtractionResult decisionResult(String workId, int pageCount,
      PermitDecisionExtractor.Result parsed, DocumentKind documentKind) {
    if (parsed.completeness() == PermitDecisionExtractor.Completeness.COMPLETE
        && parsed.decision() != null) {
      PermitDecisionExtractor.Decision decision = parsed.decision();
      Map<String, Object> fields = new LinkedHashMap<>();
      fields.put("permitReference", decision.reference());
      fields.put("family", decision.family());
      fields.put("status", decision.status());
      if (decision.effectiveDate() != null) {
        fields.put("decisionDate", decision.effectiveDate().toString());
      }
      return result(workId, documentKind, Completeness.COMPLETE, pageCount,
          List.of(new Candidate("decision-1", decision.reference(), null, null,
              decision.effectiveDate(), decision.effectiveDate() == null ? null : "DECISION_DATE",
              fields.keySet(), fields, decision.pages(), decision.proofText())), List.of());
    }
    // A parsed outcome that is neither COMPLETE nor UNSUPPORTED, AMBIGUOUS included, maps to
    // INCOMPLETE. Each issue code is kept with a generic message.
    Completeness completeness = parsed.completeness()
        == PermitDecisionExtractor.Completeness.UNSUPPORTED
            ? Completeness.UNSUPPORTED : Completeness.INCOMPLETE;
    List<Issue> issues = parsed.issueCodes().stream()
        .map(code -> new Issue(code, "Individual decision could not be safely recognized"))
        .toList();
    return result(workId, documentKind, completeness, pageCount, List.of(), issues);
  }

  /**
   * Stamps protocol version 1, PROFILE and VERSION on every result, decision results included.
   */
  private static ExtractionResult result(String workId, DocumentKind kind, Completeness completeness,
      int pageCount, List<Candidate> candidates, List<Issue> issues) {
    return new ExtractionResult(1, workId, kind, completeness, pageCount, PROFILE, VERSION,
        candidates, issues);
  }
}
