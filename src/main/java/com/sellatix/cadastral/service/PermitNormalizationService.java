/*
 * Validates raw permit records, canonicalizes their category, whitespace and status, and links
 * each accepted permit to cadastral parcels. normalize gathers every rejection reason before
 * returning, so a caller sees all problems at once. Only records with a source reference, an
 * issuing organization and a recognized category reach parcel resolution. resolveParcel first runs
 * the registry search on two spellings of the reference. Only when nothing matches does it fall
 * back to a commune, section and numero lookup, taking the commune code from the dossier
 * reference. The two nested records carry the outcome, and only accepted permits have a parcel
 * association.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.ingestion.RawPermitRecord;
import com.sellatix.cadastral.ingestion.reconciliation.PermitParcelReference;
import com.sellatix.cadastral.model.Parcel;
import com.sellatix.cadastral.repository.ParcelRepository;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class PermitNormalizationService {
    /**
     * Matches any run of whitespace, so normalizeWhitespace turns tabs, newlines and repeated
     * spaces into a single space.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Canonical codes that mapProcedureCategory returns unchanged; any other value has to be
     * recognized from its free text.
     */
    private static final List<String> KNOWN_CATEGORIES = List.of(
            "AUTORISATION_PREALABLE",
            "DEPOT_DOSSIER_DECLARATION_PREALABLE"
    );
    /**
     * Needs one of the listed prefixes at the very start, case-sensitive, then captures eight or
     * more digits that may be separated by whitespace; for example "PC 075 0562 300012" captures
     * "075 0562 300012", and deriveCommuneCode later strips the spaces.
     */
    private static final Pattern DOSSIER_DIGITS =
            Pattern.compile("^(?:PC|AT|DP|PA|PD)\\s*((?:\\d\\s*){8,})");
    private final ParcelRepository parcelRepository;

    public PermitNormalizationService(ParcelRepository parcelRepository) {
        this.parcelRepository = parcelRepository;
    }

    /**
     * A null record is rejected at once. Otherwise a blank reference, a blank organization and an
     * unmappable category each add a reason, and any reason rejects the record before the parcel
     * repository is touched.
     */
    public NormalizedPermit normalize(RawPermitRecord raw) {
        if (raw == null) return NormalizedPermit.rejected(List.of("Missing record"));
        List<String> reasons = new ArrayList<>();
        if (isBlank(raw.sourceRecordReference())) reasons.add("Missing source record reference");
        if (isBlank(raw.issuingOrganization())) reasons.add("Missing issuing organization");

        String category = mapProcedureCategory(raw.procedureCategory(), raw.procedureCategoryOriginal());
        if (category == null) {
            // Quotes the original wording when present so the message shows the text that failed
            // to map; when both fields are null the message ends in "null".
            String original = raw.procedureCategoryOriginal() != null
                    ? raw.procedureCategoryOriginal() : raw.procedureCategory();
            reasons.add("Unrecognized procedure category: " + original);
        }
        if (!reasons.isEmpty()) return NormalizedPermit.rejected(reasons);

        // Rebuilds the record with a trimmed, single-spaced reference and organization and the
        // canonical category. The original category text is kept alongside it, and the status
        // defaults to OBSERVED. The original status falls back to the raw status, and every other
        // field passes through unchanged.
        RawPermitRecord clean = new RawPermitRecord(
                normalizeWhitespace(raw.sourceRecordReference()),
                category,
                raw.procedureCategoryOriginal() != null ? raw.procedureCategoryOriginal()
                        : raw.procedureCategory(),
                raw.permitFamily(),
                normalizeWhitespace(raw.issuingOrganization()),
                raw.permitType(),
                raw.status() != null ? raw.status() : "OBSERVED",
                raw.originalStatus() != null ? raw.originalStatus() : raw.status(),
                raw.applicantName(),
                raw.applicantAddress(),
                raw.workDescription(),
                raw.siteAddress(),
                raw.parcelReferenceOriginal(),
                raw.depositDate(),
                raw.displayDate(),
                raw.pageNumber(),
                raw.recordLocation()
        );
        // Resolution receives the raw parcel reference and raw source reference, not the cleaned
        // copies; each helper normalizes what it needs.
        ParcelAssociation association = resolveParcel(raw.parcelReferenceOriginal(),
                raw.sourceRecordReference());
        return NormalizedPermit.accepted(clean, association);
    }

    /**
     * Resolves the cadastral reference to the internal parcel registry. Searches
     * both the whitespace-normalized and the compact form and keeps parcels whose
     * compact reference matches, then falls back to parsing a bare
     * section+numero reference scoped to the commune derived from the dossier
     * reference. Ambiguity is surfaced as an explicit unassociated note rather
     * than silently picking one parcel.
     */
    private ParcelAssociation resolveParcel(String parcelReferenceOriginal,
            String sourceRecordReference) {
        if (isBlank(parcelReferenceOriginal)) {
            return ParcelAssociation.unassociated("No cadastral reference supplied");
        }
        // Example: "ab  -  0123" normalizes to "ab - 0123" and compacts to "AB0123", so registry
        // parcels stored as "AB0123" or "ab-0123" both pass the filter below.
        String normalized = normalizeWhitespace(parcelReferenceOriginal);
        String compact = compactReference(normalized);
        // Both spellings are searched, and the first distinct avoids searching twice when they are
        // identical. The filter keeps only hits whose compacted reference equals the compacted
        // input, so a loose search hit is discarded, and the final distinct drops an equal parcel
        // returned by both searches.
        List<Parcel> matches = Stream.of(normalized, compact).distinct()
                .flatMap(reference -> parcelRepository.search(reference).stream())
                .filter(parcel -> parcel.cadastralReference() != null
                        && compactReference(parcel.cadastralReference()).equalsIgnoreCase(compact))
                .distinct()
                .toList();
        if (matches.size() == 1) {
            return ParcelAssociation.resolved(matches.get(0).id());
        }
        // The commune fallback runs only when nothing matched. A null fallback means the reference
        // was not bare or no commune code could be derived, and it yields the generic not-found
        // note.
        if (matches.isEmpty()) {
            ParcelAssociation fallback = resolveViaCommuneSectionNumero(normalized,
                    sourceRecordReference);
            return fallback != null ? fallback
                    : ParcelAssociation.unassociated(
                            "No parcel found for reference " + parcelReferenceOriginal);
        }
        return ParcelAssociation.unassociated(
                "Ambiguous parcel reference " + parcelReferenceOriginal
                        + " (" + matches.size() + " matches)");
    }

    /**
     * Fallback for a bare section+numero reference (possibly listing several
     * numeros). Every numero is looked up by commune + section + numero, the
     * commune being derived from the source record reference; without it the
     * reference stays unresolved here. Uniform success links every numero;
     * a single resolved parcel is attached with a note about the gap; otherwise
     * a multi-parcel note is returned.
     */
    private ParcelAssociation resolveViaCommuneSectionNumero(String reference,
            String sourceRecordReference) {
        // parseBare decides whether the text is a bare section plus numero list; only its section
        // and numbers are used here.
        Optional<PermitParcelReference> bare = PermitParcelReference.parseBare(reference);
        if (bare.isEmpty()) {
            return null; // not a bare section-numero reference
        }
        String section = bare.get().section();
        List<Integer> numeros = bare.get().numbers();
        String communeCode = deriveCommuneCode(sourceRecordReference);
        if (communeCode == null) {
            return null; // cannot safely scope to a commune; refuse to guess
        }
        // Each numero is looked up separately and maps to a parcel id only when its lookup returns
        // exactly one parcel, otherwise to null. Example: for numeros 12, 13 and 14, if 14 finds
        // nothing, two distinct ids remain and the result is unassociated with "(2 found)". If
        // only 12 resolved, its parcel becomes the primary one, with a note.
        if (numeros.size() > 1) {
            List<Long> resolved = numeros.stream()
                    .map(numero -> {
                        List<Parcel> found = parcelRepository.findByCommuneSectionAndNumero(
                                communeCode, section, numero);
                        return found.size() == 1 ? Long.valueOf(found.get(0).id()) : null;
                    })
                    .toList();
            List<Long> resolvedDistinct = resolved.stream()
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            // Every lookup must succeed and no two numeros may share a parcel; duplicate numeros,
            // or two numeros landing on one parcel, fail this even though each one resolved.
            boolean uniform = resolved.stream().allMatch(Objects::nonNull)
                    && resolvedDistinct.size() == numeros.size();
            if (uniform) {
                return ParcelAssociation.resolvedToAll(resolvedDistinct);
            }
            if (resolvedDistinct.size() == 1) {
                return new ParcelAssociation(resolvedDistinct.get(0), List.of(),
                        "Multiple cadastral parcels referenced (" + reference
                                + "); only one was found in the cadastre, others require manual"
                                + " review");
            }
            return ParcelAssociation.unassociated(
                    "Multiple cadastral parcels referenced (" + reference
                            + "); manual multi-parcel linking required ("
                            + resolvedDistinct.size() + " found)");
        }
        // A single numero gets the same one, none or many treatment as the registry search, with
        // notes naming the commune, section and numero.
        List<Parcel> matches = parcelRepository.findByCommuneSectionAndNumero(
                communeCode, section, numeros.get(0));
        if (matches.size() == 1) {
            return ParcelAssociation.resolved(matches.get(0).id());
        }
        if (matches.isEmpty()) {
            return ParcelAssociation.unassociated(
                    "No parcel found for commune " + communeCode + " section " + section
                            + " numero " + numeros.get(0));
        }
        return ParcelAssociation.unassociated(
                "Ambiguous parcel reference for commune " + communeCode + " section " + section
                        + " numero " + numeros.get(0) + " (" + matches.size() + " matches)");
    }

    /**
     * Derives the 5-digit commune code from a dossier reference whose digit
     * block is 13 digits long and starts with 0: the code is the five digits
     * after the leading 0. Returns null when no such block is present.
     */
    private static String deriveCommuneCode(String sourceRecordReference) {
        if (isBlank(sourceRecordReference)) {
            return null;
        }
        Matcher matcher = DOSSIER_DIGITS.matcher(sourceRecordReference);
        if (!matcher.find()) {
            return null;
        }
        String digits = matcher.group(1).replaceAll("\\s+", "");
        // Example: "PC 0750562300012" gives 13 digits starting with 0, so the code returned is
        // "75056"; twelve or fourteen digits, or a first digit other than 0, give null.
        if (digits.length() != 13 || digits.charAt(0) != '0') {
            return null;
        }
        return digits.substring(1, 6);
    }

    /**
     * An exact canonical code wins. Otherwise the original text, or the category when there is no
     * original, is stripped of accents, lower-cased and searched for key phrases. The declaration
     * check runs first, so text containing both phrases maps to
     * DEPOT_DOSSIER_DECLARATION_PREALABLE; "Déclaration Préalable" folds to "declaration
     * prealable" and maps there.
     */
    private String mapProcedureCategory(String category, String original) {
        if (category != null && KNOWN_CATEGORIES.contains(category)) return category;
        String candidate = original != null ? original : category;
        if (isBlank(candidate)) return null;
        String fold = stripAccents(candidate).toLowerCase(Locale.ROOT);
        if (fold.contains("declaration prealable") || fold.contains("depot de dossier")) {
            return "DEPOT_DOSSIER_DECLARATION_PREALABLE";
        }
        if (fold.contains("autorisation prealable")) return "AUTORISATION_PREALABLE";
        return null;
    }

    private static String stripAccents(String value) {
        // NFD splits an accented letter into its base letter and a combining mark, and \p{M}
        // removes the marks, so "é" becomes "e".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String normalizeWhitespace(String value) {
        // Trims first so no leading or trailing space survives, then collapses inner runs; "
        // A\t\tB " becomes "A B". Null is passed through as null.
        return value == null ? null : WHITESPACE.matcher(value.trim()).replaceAll(" ");
    }

    private static String compactReference(String value) {
        // Keeps only ASCII letters and digits and upper-cases them. The argument must not be null,
        // which is why the parcel filter checks the stored reference first.
        return value.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    }

    private static boolean isBlank(String value) { return value == null || value.isBlank(); }

    /**
     * An accepted permit has a record, an association and no reasons; a rejected one has reasons
     * but a null record and a null association.
     */
    public record NormalizedPermit(boolean accepted, RawPermitRecord record,
            ParcelAssociation parcelAssociation, List<String> rejectionReasons) {
        static NormalizedPermit accepted(RawPermitRecord record, ParcelAssociation association) {
            return new NormalizedPermit(true, record, association, List.of());
        }
        static NormalizedPermit rejected(List<String> reasons) {
            // Copies the reasons, so later changes to the caller's mutable list do not reach the
            // result.
            return new NormalizedPermit(false, null, null, List.copyOf(reasons));
        }
    }

    public record ParcelAssociation(Long parcelId, List<Long> additionalParcelIds, String note) {
        /**
         * Turns a null additional list into an empty one and otherwise stores an unmodifiable
         * copy.
         */
        public ParcelAssociation {
            additionalParcelIds = additionalParcelIds == null ? List.of()
                    : List.copyOf(additionalParcelIds);
        }
        static ParcelAssociation resolved(long parcelId) {
            return new ParcelAssociation(parcelId, List.of(), null);
        }
        /** The first id becomes the primary parcel, the rest are additional parcels. */
        static ParcelAssociation resolvedToAll(List<Long> parcelIds) {
            // The list must be non-empty. The constructor copies the sublist, so the result no
            // longer views the argument.
            return new ParcelAssociation(parcelIds.get(0),
                    parcelIds.subList(1, parcelIds.size()), null);
        }
        static ParcelAssociation unassociated(String note) {
            return new ParcelAssociation(null, List.of(), note);
        }

        /** Every resolved parcel, the primary one first. */
        public List<Long> allParcelIds() {
            // Returns nothing without a primary parcel, even if additional ids were given;
            // otherwise it returns a new mutable list.
            if (parcelId == null) {
                return List.of();
            }
            List<Long> all = new ArrayList<>();
            all.add(parcelId);
            all.addAll(additionalParcelIds);
            return all;
        }
    }
}
