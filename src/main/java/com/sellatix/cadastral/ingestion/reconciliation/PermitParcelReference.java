package com.sellatix.cadastral.ingestion.reconciliation;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bare cadastral reference without an INSEE commune prefix.
 */
public record PermitParcelReference(String section, List<Integer> numbers) {

    /**
     * Section is one or two letters, then an optional single space or hyphen, then numbers of one
     * to five digits separated by spaces or hyphens.
     */
    private static final Pattern BARE_SECTION_NUMERO =
            Pattern.compile("([A-Za-z]{1,2})[\\s-]?(\\d{1,5}(?:[\\s-]+\\d{1,5})*)");

    /**
     * List.copyOf also rejects a null list or null elements.
     */
    public PermitParcelReference {
        // Defensive copy -- callers cannot mutate the parsed component list.
        numbers = List.copyOf(numbers);
    }

    /**
     * Parses a reference without a commune-code prefix, such as {@code "BC 000 42"}.
     * Returns empty unless the whole normalized value matches.
     */
    public static Optional<PermitParcelReference> parseBare(String reference) {
        if (reference == null) {
            return Optional.empty();
        }
        // NBSP is mapped first because neither strip nor \s treats it as whitespace.
        String normalized = reference.replace('\u00A0', ' ').strip().replaceAll("\\s+", " ");
        Matcher match = BARE_SECTION_NUMERO.matcher(normalized);
        if (!match.matches()) {
            return Optional.empty();
        }
        // "bc 000-42" gives section "BC" and numbers [0, 42]. Leading zeros are lost, and five
        // digits always fit in an int.
        return Optional.of(new PermitParcelReference(
                match.group(1).toUpperCase(Locale.ROOT),
                Arrays.stream(match.group(2).split("[\\s-]+")).map(Integer::parseInt).toList()));
    }
}
