/*
 * Decides whether page texts hold exactly one permit decision and returns its reference, family,
 * status, optional date, pages and a bounded proof. Pages are accent-stripped and uppercased, then
 * checked in order: decision wording, one reference, one operative status, at most one distinct
 * date. The first failed check returns a Result with no Decision and a single issue code. Proof
 * lines and pages are gathered only when every check passes.
 */
package com.sellatix.cadastral.ingestion.document;

import java.text.Normalizer;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic, bounded extractor for an unambiguous individual permit decision.
 *
 * <p>It accepts only source-proved permit references and explicit operative text.
 */
public final class PermitDecisionExtractor {
  /**
   * Matched against raw page text, hence the case flags. Groups are the family, a 6-digit number
   * starting with 0 or a 5-digit one, two digits, an identifier and an optional modification
   * suffix; "PC 075056 21 A0001" yields family PC.
   */
  private static final Pattern REFERENCE = Pattern.compile(
      "\\b(PC|DP|PA|PD|AT)[\\s/-]+(0\\d{5}|\\d{5})[\\s/-]+(\\d{2})[\\s/-]+([A-Z0-9]+)"
          + "(?:[\\s/-]+((?:MOD|M|MODIFICATIF)[\\s/-]+[A-Z0-9]+))?\\b",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  private static final Pattern REFERENCE_PREFIX = Pattern.compile(
      "\\b(?:PC|DP|PA|PD|AT)\\s+(?:\\d{1,6}|[A-Z0-9]+)");
  /**
   * This and the later patterns run on normalize output, so they are written uppercase without
   * accents.
   */
  private static final Pattern DECISION_DOCUMENT =
      Pattern.compile("\\b(ARRETE|DECISION|DECIDE|ARTICLE\\s+(?:PREMIER|1(?:ER)?))\\b");
  private static final Pattern OPERATIVE_LINE =
      Pattern.compile("\\b(?:ARTICLE\\s+(?:PREMIER|\\d+(?:ER)?)|DECIDE)\\b");
  private static final Pattern DATE_ASSERTION = Pattern.compile("\\b(?:FAIT\\s+LE|"
      + "SIGNEE?\\s+LE|DATEE?\\s+DU|DECISION\\s+DU|EN\\s+DATE\\s+DU)\\s+"
      + "(\\d{1,2}[/-]\\d{1,2}[/-]\\d{4})\\b");
  private static final Pattern GRANTED =
      Pattern.compile("\\b(?:ACCORD(?:E|EE|ES|EES)?|AUTORISE(?:E|ES)?|DELIVRE(?:E|ES)?)\\b");
  private static final Pattern REFUSED =
      Pattern.compile("\\b(?:REFUS(?:E|EE|ES|EES)?|REJETE?(?:E|ES)?)\\b");
  private static final Pattern WITHDRAWN = Pattern.compile("\\b(?:RETIRE|RETIRER|RETRAIT)\\b");
  private static final Pattern EXPIRED = Pattern.compile("\\b(?:EXPIRE|EXPIRATION)\\b");
  private static final int MAX_PROOF_LENGTH = 2_000;

  public enum Completeness {COMPLETE, INCOMPLETE, UNSUPPORTED, AMBIGUOUS}

  public record Decision(String reference, String family, String status, LocalDate effectiveDate,
      List<Integer> pages, String proofText) {
    public Decision {
      pages = List.copyOf(pages);
    }
  }

  public record Result(Completeness completeness, Decision decision, List<String> issueCodes) {
    public Result {
      issueCodes = List.copyOf(issueCodes);
    }
  }

  /**
   * Rejects a null or empty list or any null page; list index i is reported as page i+1.
   */
  public Result extract(List<String> pageTexts) {
    if (pageTexts == null || pageTexts.isEmpty() || pageTexts.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("A non-empty list of page texts is required");
    }
    List<String> normalizedPages = pageTexts.stream().map(PermitDecisionExtractor::normalize)
        .toList();
    String document = String.join("\n", normalizedPages);
    if (!DECISION_DOCUMENT.matcher(document).find()) {
      return new Result(Completeness.UNSUPPORTED, null, List.of("NO_DECISION_STRUCTURE"));
    }

    // Keys are normalized matches, so case and accent variants of one reference collapse to the
    // first spelling seen. Separators stay in the key, so "PC 075056 21 A0001" and
    // "PC-075056-21-A0001" count as two. Every match, repeats included, records its page.
    LinkedHashMap<String, String> references = new LinkedHashMap<>();
    List<Integer> referencePages = new ArrayList<>();
    for (int index = 0; index < normalizedPages.size(); index++) {
      Matcher matcher = REFERENCE.matcher(pageTexts.get(index));
      while (matcher.find()) {
        references.putIfAbsent(normalize(matcher.group()), matcher.group());
        referencePages.add(index + 1);
      }
    }
    if (references.size() != 1) {
      // Zero or several references land here; a loose prefix match decides whether the reference
      // is reported as ambiguous or absent.
      boolean partial = REFERENCE_PREFIX.matcher(document).find();
      return new Result(Completeness.AMBIGUOUS, null,
          List.of(partial ? "REFERENCE_AMBIGUOUS" : "REFERENCE_NOT_DEMONSTRATED"));
    }

    // Only lines with an ARTICLE heading or DECIDE count; status words elsewhere are ignored.
    List<String> operativeLines = normalizedPages.stream().flatMap(page -> page.lines())
        .map(String::trim).filter(line -> OPERATIVE_LINE.matcher(line).find()).toList();
    // A line may add several statuses, and exactly one must remain across all operative lines.
    // "ARTICLE 1 : LE PERMIS EST ACCORDE" alone gives GRANTED, while a further "ARTICLE 2 : ...
    // REFUSE" makes a conflict.
    LinkedHashSet<String> statuses = new LinkedHashSet<>();
    for (String line : operativeLines) {
      if (GRANTED.matcher(line).find()) {
        statuses.add("GRANTED");
      }
      if (REFUSED.matcher(line).find()) {
        statuses.add("REFUSED");
      }
      if (WITHDRAWN.matcher(line).find()) {
        statuses.add("WITHDRAWN");
      }
      if (EXPIRED.matcher(line).find()) {
        statuses.add("EXPIRED");
      }
    }
    if (statuses.size() != 1) {
      return new Result(statuses.isEmpty() ? Completeness.UNSUPPORTED : Completeness.AMBIGUOUS, null,
          List.of(statuses.isEmpty() ? "OPERATIVE_STATUS_UNPROVEN" : "OPERATIVE_STATUS_CONFLICT"));
    }

    List<LocalDate> dates = new ArrayList<>();
    boolean invalidDate = false;
    // Dates come from every line, but only after an asserting phrase such as FAIT LE.
    for (String line : normalizedPages.stream().flatMap(page -> page.lines()).toList()) {
      Matcher date = DATE_ASSERTION.matcher(line);
      while (date.find()) {
        try {
          // Dashes become slashes so 05-03-2024 and 5/3/2024 both parse; STRICT with uuuu rejects
          // impossible dates such as 31/02/2024.
          dates.add(LocalDate.parse(date.group(1).replace('-', '/'), DateTimeFormatter
              .ofPattern("d/M/uuuu").withResolverStyle(ResolverStyle.STRICT)));
        } catch (DateTimeException exception) {
          invalidDate = true;
        }
      }
    }
    // One date repeated is accepted; a second distinct date or any unparsable one stops
    // extraction, while no date leaves effectiveDate null.
    if (invalidDate || new LinkedHashSet<>(dates).size() > 1) {
      return new Result(Completeness.INCOMPLETE, null,
          List.of(invalidDate ? "DECISION_DATE_INVALID" : "DECISION_DATE_CONFLICT"));
    }

    String reference = references.values().iterator().next();
    String normalizedReference = normalize(reference);
    Matcher referenceMatcher = REFERENCE.matcher(reference);
    if (!referenceMatcher.find()) {
      return new Result(Completeness.AMBIGUOUS, null,
          List.of("REFERENCE_NOT_DEMONSTRATED"));
    }
    String family = referenceMatcher.group(1).toUpperCase(Locale.ROOT);
    List<String> proofLines = new ArrayList<>();
    // Proof lines keep the raw text with its case and accents, tagged with a 1-based page. A line
    // qualifies by containing the reference, being operative or asserting a date.
    for (int page = 0; page < pageTexts.size(); page++) {
      for (String line : pageTexts.get(page).lines().toList()) {
        String normalizedLine = normalize(line);
        if (normalizedLine.contains(normalizedReference) || OPERATIVE_LINE.matcher(normalizedLine)
            .find() || DATE_ASSERTION.matcher(normalizedLine).find()) {
          proofLines.add("page " + (page + 1) + ": " + line);
        }
      }
    }
    List<Integer> pages = referencePages.stream().distinct().sorted().toList();
    if (pages.isEmpty()) {
      pages = List.of(1);
    }
    // Adds the page of the first operative line, so pages cover reference and operative text,
    // sorted without duplicates.
    int operativePage = pageContaining(normalizedPages, operativeLines.getFirst());
    if (operativePage > 0 && !pages.contains(operativePage)) {
      ArrayList<Integer> copy = new ArrayList<>(pages);
      copy.add(operativePage);
      pages = copy.stream().distinct().sorted().toList();
    }
    String proof = String.join("\n", proofLines);
    Decision decision = new Decision(reference, family, statuses.iterator().next(),
        dates.isEmpty() ? null : dates.getFirst(), pages,
        proof.substring(0, Math.min(MAX_PROOF_LENGTH, proof.length())));
    return new Result(Completeness.COMPLETE, decision, List.of());
  }

  /**
   * Returns the 1-based index of the first page with a trimmed line equal to the given one, or 0.
   */
  private static int pageContaining(List<String> pages, String line) {
    for (int index = 0; index < pages.size(); index++) {
      if (pages.get(index).lines().anyMatch(value -> value.trim().equals(line))) {
        return index + 1;
      }
    }
    return 0;
  }

  /**
   * NFD splits accented letters into base letter plus combining mark; the marks are removed and
   * the rest uppercased, so "Arrêté" becomes "ARRETE".
   */
  private static String normalize(String text) {
    return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
        .toUpperCase(Locale.ROOT);
  }
}
