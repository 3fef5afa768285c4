/*
 * Extracts permit rows from a deposit-notice PDF in two passes. First, a PDFBox text stripper
 * collects each printed line as a list of positioned words. Then rows() walks those lines, finds
 * the header, assigns each word to a column by its x position, and turns the collected rows into
 * RawPermitRecord objects. Between lines, the stripper's word and line buffers and the rows()
 * loop's open row, current columns and previous line carry the state. A posting date found
 * anywhere in the document is stamped on every row.
 */
package com.sellatix.cadastral.ingestion;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.springframework.stereotype.Component;

/**
 * Reads a municipal deposit-notice table ("avis de dépôt"). A header line names the columns
 * (N° dossier, Date de dépôt, Procédure, Demandeur, Adresse du terrain, Parcelle(s), Nature des
 * travaux; only the first two are required) and each following line whose dossier cell holds a
 * PC/DP/PA/PD/AT reference starts one row. Words belong to the column whose header starts at or
 * left of them, and a line just below a row with an empty dossier cell continues that row. No
 * Spring collaborators: the PDF worker creates it directly.
 */
@Component
public class PdfPermitSourceAdapter {

  /**
   * Matched against the whole upper-cased dossier cell: a family prefix, optional separators, then
   * a digit and more reference characters. So "pc 075 123 24 A0012" matches with family PC, while
   * "PCX12" does not.
   */
  private static final Pattern REFERENCE =
      Pattern.compile("(PC|DP|PA|PD|AT)[\\s/-]*\\d[0-9A-Z\\s/-]*");
  private static final Pattern DATE = Pattern.compile("\\b\\d{1,2}/\\d{1,2}/\\d{4}\\b");
  /**
   * Finds the date that follows AFFICHE LE or AFFICHEE LE in folded text.
   */
  private static final Pattern DISPLAY_DATE =
      Pattern.compile("\\bAFFICHEE?\\s+LE\\s+(\\d{1,2}/\\d{1,2}/\\d{4})\\b");
  /**
   * STRICT resolution with uuuu rejects impossible days, so the 31st of February gives null from
   * date() instead of rolling over into March.
   */
  private static final DateTimeFormatter DATE_FORMAT =
      DateTimeFormatter.ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT);
  /** Header start tolerance, in points, for cells drawn slightly left of their header. */
  private static final float COLUMN_TOLERANCE = 2f;

  /**
   * OTHER marks header cells that match no known heading; cells() drops their words.
   */
  private enum Column {
    REFERENCE, DEPOSIT_DATE, CATEGORY, APPLICANT, APPLICANT_ADDRESS, SITE_ADDRESS, PARCEL, WORK, OTHER
  }

  public PdfPermitSourceAdapter() {
  }

  /** Rows of an uploaded notice for the v1 import. */
  public List<RawPermitRecord> parse(InputStream pdf) throws IOException {
    return parseEvidence(pdf);
  }

  /**
   * Rows in document order; empty when the document holds no deposit-notice table. Rows keep a
   * null deposit date or category when the cell cannot be interpreted.
   */
  public List<RawPermitRecord> parseEvidence(InputStream pdf) throws IOException {
    LineStripper stripper = new LineStripper();
    // The whole stream is read into memory before loading. The document is closed before rows()
    // runs, because the stripper already holds every line.
    try (PDDocument document = Loader.loadPDF(pdf.readAllBytes())) {
      // Position sorting makes lines come out top to bottom and words left to right, which the
      // header gap and column tests rely on.
      stripper.setSortByPosition(true);
      // Output goes to a null writer; LineStripper captures the lines through its overrides.
      stripper.writeText(document, Writer.nullWriter());
    }
    return rows(stripper.lines);
  }

  private static List<RawPermitRecord> rows(List<Line> lines) {
    // The first posting date anywhere, even below the table, applies to every row. If that date is
    // invalid, the search still stops and every row gets null.
    LocalDate displayDate = null;
    for (Line line : lines) {
      Matcher matcher = DISPLAY_DATE.matcher(fold(line.text()));
      if (matcher.find()) {
        displayDate = date(matcher.group(1));
        break;
      }
    }
    List<RawPermitRecord> records = new ArrayList<>();
    List<HeaderCell> columns = null;
    Row open = null;
    Line previous = null;
    // Counts only matched rows, per page, for the record location, so a table spanning two pages
    // restarts at row 1.
    int rowOnPage = 0;
    for (Line line : lines) {
      if (previous == null || previous.page() != line.page()) {
        rowOnPage = 0;
      }
      List<HeaderCell> header = header(line);
      // A repeated header, such as one at the top of each page, closes the open row and may shift
      // the column positions.
      if (header != null) {
        columns = header;
        open = close(open, records, displayDate);
      } else if (columns != null) {
        Map<Column, String> cells = cells(line, columns);
        String reference = cells.get(Column.REFERENCE);
        if (reference != null) {
          open = close(open, records, displayDate);
          Matcher matcher = REFERENCE.matcher(reference.toUpperCase(Locale.ROOT));
          // A dossier cell that does not match leaves no open row, so the lines under it are
          // dropped until the next reference.
          if (matcher.matches()) {
            open = new Row(matcher.group(1), line.page(), ++rowOnPage, cells);
          }
        } else if (open != null && continues(previous, line)) {
          open.append(cells);
        } else {
          open = close(open, records, displayDate);
        }
      }
      previous = line;
    }
    // The last row has no following line to close it.
    close(open, records, displayDate);
    return records;
  }

  private static Row close(Row row, List<RawPermitRecord> records, LocalDate displayDate) {
    if (row != null) {
      records.add(row.toRecord(displayDate));
    }
    return null;
  }

  /** A continuation line sits on the same page within two font sizes of the line above. */
  private static boolean continues(Line previous, Line line) {
    // With fonts of 9 and 10 points, a line whose y is at most 20 points from the previous line's
    // y continues the row.
    return previous != null && previous.page() == line.page()
        && line.y() - previous.y() <= 2 * Math.max(line.fontSize(), previous.fontSize());
  }

  /** The header's cells, or null when the line does not name both a dossier and a deposit date. */
  private static List<HeaderCell> header(Line line) {
    List<HeaderCell> cells = new ArrayList<>();
    StringBuilder text = new StringBuilder();
    float start = 0;
    Token last = null;
    for (Token token : line.tokens()) {
      // A gap wider than twice the space width, counted as at least 1 point, ends a header cell.
      // With a space width of 2.5, words 6 points apart split into two columns, while words 4
      // points apart stay in one.
      if (last != null && token.x() - last.endX() > 2 * Math.max(last.spaceWidth(), 1f)) {
        cells.add(new HeaderCell(start, column(fold(text.toString()))));
        text.setLength(0);
      }
      if (text.isEmpty()) {
        start = token.x();
      } else {
        text.append(' ');
      }
      text.append(token.text());
      last = token;
    }
    if (!text.isEmpty()) {
      cells.add(new HeaderCell(start, column(fold(text.toString()))));
    }
    // Both a dossier heading and a deposit-date heading are required, so body text or a line
    // holding only other headings is not taken as a header.
    boolean reference = cells.stream().anyMatch(cell -> cell.column() == Column.REFERENCE);
    boolean deposit = cells.stream().anyMatch(cell -> cell.column() == Column.DEPOSIT_DATE);
    return reference && deposit ? cells : null;
  }

  private static Column column(String heading) {
    // Order matters. "Date de dépôt du dossier" maps to the deposit date because that test runs
    // first, and the applicant test runs before the bare address test.
    if (heading.contains("DEPOT") && heading.contains("DATE")) return Column.DEPOSIT_DATE;
    if (heading.contains("DOSSIER")) return Column.REFERENCE;
    if (heading.contains("PROCEDURE")) return Column.CATEGORY;
    if (heading.contains("DEMANDEUR")) {
      return heading.contains("ADRESSE") ? Column.APPLICANT_ADDRESS : Column.APPLICANT;
    }
    if (heading.contains("ADRESSE") || heading.contains("TERRAIN")) return Column.SITE_ADDRESS;
    if (heading.contains("PARCELLE") || heading.contains("CADASTR")) return Column.PARCEL;
    if (heading.contains("TRAVAUX") || heading.contains("OBJET")) return Column.WORK;
    return Column.OTHER;
  }

  /** Text per column; words left of the first header go to the first column. */
  private static Map<Column, String> cells(Line line, List<HeaderCell> columns) {
    Map<Column, String> cells = new EnumMap<>(Column.class);
    for (Token token : line.tokens()) {
      HeaderCell target = columns.get(0);
      // Keeps the rightmost header that starts at or left of the word plus the tolerance; headers
      // are in left-to-right order. A word at x 99 under a header at 100 lands in that header's
      // column.
      for (HeaderCell candidate : columns) {
        if (candidate.x() <= token.x() + COLUMN_TOLERANCE) {
          target = candidate;
        }
      }
      if (target.column() != Column.OTHER) {
        // Several words in one column are joined with single spaces.
        cells.merge(target.column(), token.text(), (before, word) -> before + " " + word);
      }
    }
    return cells;
  }

  private static String category(String wording) {
    if (wording == null) return null;
    String folded = fold(wording);
    // The original wording stays in the record even when no category matches and the category is
    // null.
    if (folded.contains("DECLARATION PREALABLE") || folded.contains("DEPOT DE DOSSIER")) {
      return "DEPOT_DOSSIER_DECLARATION_PREALABLE";
    }
    if (folded.contains("AUTORISATION PREALABLE")) return "AUTORISATION_PREALABLE";
    return null;
  }

  private static LocalDate date(String text) {
    if (text == null) return null;
    Matcher matcher = DATE.matcher(text);
    // Only the first date-shaped text in the cell is used; a cell without one gives null.
    if (!matcher.find()) return null;
    try {
      return LocalDate.parse(matcher.group(), DATE_FORMAT);
    } catch (DateTimeException exception) {
      return null;
    }
  }

  /** Accent-stripped, upper-case, single-spaced. */
  private static String fold(String text) {
    // NFD splits letters from their accents, so removing the marks turns DÉPÔT into DEPOT.
    return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
        .toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
  }

  private record Token(String text, float x, float endX, float spaceWidth) {
  }

  private record Line(int page, float y, float fontSize, List<Token> tokens) {
    String text() {
      return String.join(" ", tokens.stream().map(Token::text).toList());
    }
  }

  private record HeaderCell(float x, Column column) {
  }

  private static final class Row {
    private final String family;
    private final int page;
    private final int rowOnPage;
    private final Map<Column, String> cells;

    Row(String family, int page, int rowOnPage, Map<Column, String> cells) {
      this.family = family;
      this.page = page;
      this.rowOnPage = rowOnPage;
      // Copies into its own EnumMap so that appending never alters the map that cells() returned.
      this.cells = new EnumMap<>(Column.class);
      this.cells.putAll(cells);
    }

    void append(Map<Column, String> more) {
      // Continuation words are joined to each column's text with a space.
      more.forEach((column, text) -> cells.merge(column, text, (before, word) -> before + " " + word));
    }

    RawPermitRecord toRecord(LocalDate displayDate) {
      String wording = cells.get(Column.CATEGORY);
      // The reference is never null here, because a row only opens on a non-null dossier cell.
      // Issuer, type and both statuses are left null.
      return new RawPermitRecord(cells.get(Column.REFERENCE).toUpperCase(Locale.ROOT),
          category(wording), wording, family, null, null, null, null,
          cells.get(Column.APPLICANT), cells.get(Column.APPLICANT_ADDRESS), cells.get(Column.WORK),
          cells.get(Column.SITE_ADDRESS), cells.get(Column.PARCEL),
          date(cells.get(Column.DEPOSIT_DATE)), displayDate, page,
          "page " + page + ", row " + rowOnPage);
    }
  }

  /** Collects each line's words with their positions instead of writing text. */
  private static final class LineStripper extends PDFTextStripper {
    private final List<Line> lines = new ArrayList<>();
    private final List<Token> tokens = new ArrayList<>();
    private StringBuilder word;
    private float wordX;
    private float wordEndX;
    private float spaceWidth;
    private float lineY;
    private float fontSize;

    @Override
    protected void writeString(String text, List<TextPosition> positions) {
      for (TextPosition position : positions) {
        // Blank characters end the current word, so words are separated even without a word
        // separator call.
        if (position.getUnicode().isBlank()) {
          endWord();
          continue;
        }
        if (word == null) {
          word = new StringBuilder();
          wordX = position.getXDirAdj();
          // The line's y comes from the first letter of its first word.
          if (tokens.isEmpty()) {
            lineY = position.getYDirAdj();
          }
        }
        word.append(position.getUnicode());
        wordEndX = position.getXDirAdj() + position.getWidthDirAdj();
        // The last letter's space width feeds the header gap test, and the line's largest font
        // size feeds the continuation test.
        spaceWidth = position.getWidthOfSpace();
        fontSize = Math.max(fontSize, position.getFontSizeInPt());
      }
      // A word never spans two writeString calls.
      endWord();
    }

    @Override
    protected void writeWordSeparator() {
      endWord();
    }

    @Override
    protected void writeLineSeparator() {
      endLine();
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
      // Flushes the page's final line so that it keeps this page's number.
      endLine();
      super.endPage(page);
    }

    private void endWord() {
      if (word != null) {
        // NFC recombines letters and accents that the PDF gave as separate code points.
        tokens.add(new Token(Normalizer.normalize(word, Normalizer.Form.NFC), wordX, wordEndX,
            spaceWidth));
        word = null;
      }
    }

    private void endLine() {
      endWord();
      if (!tokens.isEmpty()) {
        lines.add(new Line(getCurrentPageNo(), lineY, fontSize, List.copyOf(tokens)));
        tokens.clear();
      }
      // Reset for each line so that one large heading does not widen the continuation test for the
      // lines below it.
      fontSize = 0;
    }
  }
}
