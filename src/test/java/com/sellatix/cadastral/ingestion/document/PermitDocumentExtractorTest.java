/*
 * Runs PermitDocumentExtractor over the two test PDFs and checks how each document is classified
 * and what is extracted. The deposit notice is recognized as such: its dated rows become
 * candidates keyed by row position, and a row it cannot interpret is skipped and reported as an
 * issue. The decision yields a single candidate with status GRANTED and a decision date.
 */
package com.sellatix.cadastral.ingestion.document;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor.Candidate;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor.Completeness;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor.DocumentKind;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor.ExtractionResult;
import com.sellatix.cadastral.ingestion.document.PermitDocumentExtractor.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PermitDocumentExtractorTest {

  private final PermitDocumentExtractor extractor = new PermitDocumentExtractor();

  @Test
  void depositNoticeGivesOneCandidatePerDatedRow() throws IOException {
    ExtractionResult result = extractor.extract(pdf("avis-de-depot-74080.pdf"), "work-1", 10);

    assertThat(result.documentKind()).isEqualTo(DocumentKind.DEPOSIT_NOTICE);
    // The row dated 31/02/2024 is skipped and reported, so the notice is incomplete.
    assertThat(result.completeness()).isEqualTo(Completeness.INCOMPLETE);
    // The page count covers the whole notice, including page 2, which holds the last rows.
    assertThat(result.pageCount()).isEqualTo(2);
    assertThat(result.issues()).extracting(Issue::code).containsExactly("UNINTERPRETABLE_RECORD");
    // Record keys follow row position, so the skipped fifth row leaves a gap between record-4 and
    // record-6.
    assertThat(result.candidates()).extracting(Candidate::recordKey, Candidate::originalReference, Candidate::pages)
        .containsExactly(
            org.assertj.core.groups.Tuple.tuple("record-1", "PC 074080 24 00012", List.of(1)),
            org.assertj.core.groups.Tuple.tuple("record-2", "DP 074080 24 00031", List.of(1)),
            org.assertj.core.groups.Tuple.tuple("record-3", "PA 074080 24 00002", List.of(1)),
            org.assertj.core.groups.Tuple.tuple("record-4", "PD 074080 24 00004", List.of(1)),
            org.assertj.core.groups.Tuple.tuple("record-6", "DP 074080 24 00032", List.of(2)));
    // isEqualTo against Map.of demands exactly these eight entries, so any further asserted field
    // would fail the test. A notice row is asserted as OBSERVED.
    assertThat(result.candidates().get(0).assertedFields()).isEqualTo(Map.of(
        "permitReference", "PC 074080 24 00012", "family", "PC", "status", "OBSERVED",
        "depositDate", "2024-02-05", "workDescription", "Construction d'une maison individuelle",
        "parcelReferenceOriginal", "AB 12-13", "procedureCategory", "DEPOT_DOSSIER_DECLARATION_PREALABLE",
        "procedureCategoryOriginal", "Dépôt de dossier"));
    // Uninterpreted wording is neither a category nor asserted.
    Candidate demolition = result.candidates().get(3);
    // The PD row still becomes a candidate, but with a null category.
    assertThat(demolition.procedureCategory()).isNull();
    assertThat(demolition.presentFields()).doesNotContain("procedureCategory", "procedureCategoryOriginal");
  }

  @Test
  void decisionGivesItsPermitGranted() throws IOException {
    ExtractionResult result = extractor.extract(pdf("arrete-74080.pdf"), "work-2", 10);

    assertThat(result.documentKind()).isEqualTo(DocumentKind.DECISION);
    assertThat(result.completeness()).isEqualTo(Completeness.COMPLETE);
    // Unlike notice candidates, this candidate's effective date is typed DECISION_DATE.
    assertThat(result.candidates()).singleElement().satisfies(candidate -> {
      assertThat(candidate.originalReference()).isEqualTo("PC 074080 24 00012");
      assertThat(candidate.effectiveDate()).isEqualTo(LocalDate.of(2024, 3, 20));
      assertThat(candidate.dateKind()).isEqualTo("DECISION_DATE");
      assertThat(candidate.pages()).containsExactly(1);
      assertThat(candidate.assertedFields()).containsEntry("family", "PC").containsEntry("status", "GRANTED");
    });
  }

  /**
   * Reads the whole test PDF, because the extractor takes bytes rather than a stream.
   */
  private byte[] pdf(String name) throws IOException {
    try (InputStream stream = getClass().getResourceAsStream("/pdf/" + name)) {
      return stream.readAllBytes();
    }
  }
}
