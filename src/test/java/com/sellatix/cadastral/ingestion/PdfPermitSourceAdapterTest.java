/*
 * Parses the test deposit notice with the PDF source adapter and checks the rows it yields, then
 * runs those rows through PermitNormalizationService to see which are accepted. The parsing test
 * pins one row per dossier in document order across both pages, including blank cells and one
 * row's long text fields. The normalization test copies each row with an issuing organization
 * added before normalizing it. A decision document, which has no deposit table, yields no rows.
 */
package com.sellatix.cadastral.ingestion;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;

import com.sellatix.cadastral.repository.ParcelRepository;
import com.sellatix.cadastral.service.PermitNormalizationService;

import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;

class PdfPermitSourceAdapterTest {

  private final PdfPermitSourceAdapter adapter = new PdfPermitSourceAdapter();

  @Test
  void readsOneRowPerDossierInDocumentOrder() throws IOException {
    List<RawPermitRecord> rows = parse("avis-de-depot-74080.pdf");

    // Rows keep document order: four on page 1 and two on page 2. The PD row has no derived
    // category, and the second PC row has no deposit date.
    assertThat(rows).extracting(RawPermitRecord::sourceRecordReference, RawPermitRecord::permitFamily,
        RawPermitRecord::pageNumber, RawPermitRecord::depositDate, RawPermitRecord::procedureCategory)
        .containsExactly(
            tuple("PC 074080 24 00012", "PC", 1, LocalDate.of(2024, 2, 5), "DEPOT_DOSSIER_DECLARATION_PREALABLE"),
            tuple("DP 074080 24 00031", "DP", 1, LocalDate.of(2024, 2, 6), "DEPOT_DOSSIER_DECLARATION_PREALABLE"),
            tuple("PA 074080 24 00002", "PA", 1, LocalDate.of(2024, 2, 8), "AUTORISATION_PREALABLE"),
            tuple("PD 074080 24 00004", "PD", 1, LocalDate.of(2024, 2, 9), null),
            tuple("PC 074080 24 00013", "PC", 2, null, "DEPOT_DOSSIER_DECLARATION_PREALABLE"),
            tuple("DP 074080 24 00032", "DP", 2, LocalDate.of(2024, 2, 12), "DEPOT_DOSSIER_DECLARATION_PREALABLE"));
    // Every text field of the second row is checked whole, including its long work description and
    // its location "page 1, row 2".
    RawPermitRecord wrapped = rows.get(1);
    assertThat(wrapped.workDescription()).isEqualTo("Pose de panneaux photovoltaïques en toiture");
    assertThat(wrapped.procedureCategoryOriginal()).isEqualTo("Déclaration préalable");
    assertThat(wrapped.applicantName()).isEqualTo("Martin Claire");
    assertThat(wrapped.siteAddress()).isEqualTo("3 impasse des Chalets");
    assertThat(wrapped.parcelReferenceOriginal()).isEqualTo("AC 145");
    assertThat(wrapped.displayDate()).isEqualTo(LocalDate.of(2024, 2, 12));
    assertThat(wrapped.recordLocation()).isEqualTo("page 1, row 2");
    // The demolition wording is kept as original text even though no category was derived from it.
    assertThat(rows.get(3).procedureCategoryOriginal()).isEqualTo("Permis de démolir");
    // The last row has no parcel reference, and the field is null.
    assertThat(rows.get(5).parcelReferenceOriginal()).isNull();
  }

  @Test
  void normalisationRejectsOrQueuesTheRowsItCannotTakeAsIs() throws IOException {
    // An unstubbed Mockito mock returns empty or null defaults, so no database is involved.
    PermitNormalizationService normalization = new PermitNormalizationService(mock(ParcelRepository.class));
    // Each row is copied with only issuingOrganization changed, to "Mairie de La Clusaz"; every
    // other field is passed on as parsed.
    List<PermitNormalizationService.NormalizedPermit> outcomes = parse("avis-de-depot-74080.pdf").stream()
        .map(row -> normalization.normalize(new RawPermitRecord(row.sourceRecordReference(),
            row.procedureCategory(), row.procedureCategoryOriginal(), row.permitFamily(), "Mairie de La Clusaz",
            row.permitType(), row.status(), row.originalStatus(), row.applicantName(), row.applicantAddress(),
            row.workDescription(), row.siteAddress(), row.parcelReferenceOriginal(), row.depositDate(),
            row.displayDate(), row.pageNumber(), row.recordLocation())))
        .toList();

    // Only the PD row is rejected, and its single reason quotes the wording that was not
    // recognized.
    assertThat(outcomes).extracting(PermitNormalizationService.NormalizedPermit::accepted)
        .containsExactly(true, true, true, false, true, true);
    assertThat(outcomes.get(3).rejectionReasons())
        .containsExactly("Unrecognized procedure category: Permis de démolir");
    // The last row is still accepted. Its missing parcel reference is recorded as a note on the
    // parcel association instead.
    assertThat(outcomes.get(5).parcelAssociation().note()).isEqualTo("No cadastral reference supplied");
  }

  @Test
  void documentWithoutDepositTableGivesNoRows() throws IOException {
    // The decision PDF has no deposit table, so parsing gives an empty list rather than an error.
    assertThat(parse("arrete-74080.pdf")).isEmpty();
  }

  /**
   * Opens a test PDF from the classpath and closes it once parsing returns.
   */
  private List<RawPermitRecord> parse(String name) throws IOException {
    try (InputStream pdf = getClass().getResourceAsStream("/pdf/" + name)) {
      return adapter.parse(pdf);
    }
  }

  /**
   * Wraps values in an AssertJ Tuple; only assertThat is imported statically.
   */
  private static org.assertj.core.groups.Tuple tuple(Object... values) {
    return org.assertj.core.groups.Tuple.tuple(values);
  }
}
