package com.sellatix.cadastral.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Resolves a source reference against the published dossier identities of one issuer.
 */
public final class PermitIdentityResolver {

    private static final Pattern SEPARATORS = Pattern.compile("[^A-Z0-9]+");
    /**
     * Java twin of JdbcPermitEvidenceRepository.normalizedReferenceSql: the same four rewrites,
     * applied in the same order, each replacing only its first (anchored) match.
     */
    private static final List<Rewrite> REWRITES = List.of(
            new Rewrite("^(PC|DP|PA|PD|AT) (0[0-9]{2}) ([0-9]{3}) ([0-9]{2}) ([A-Z0-9]+( [A-Z0-9]+)*)$",
                    "$1 $2$3 $4 $5"),
            new Rewrite("^(PC|DP|PA|PD|AT) ?(0[0-9]{5})([0-9]{2})([A-Z0-9][0-9]{4})([MT][0-9]{2})?(( [A-Z0-9]+)*)$",
                    "$1 $2 $3 $4$5$6"),
            new Rewrite("^(AT) ?(0[0-9]{5})([0-9]{2})([0-9]{4})([MT][0-9]{2})?(( [A-Z0-9]+)*)$",
                    "$1 $2 $3 $4$5$6"),
            new Rewrite("^((PC|DP|PA|PD|AT) (0[0-9]{5}|[0-9]{5}) [0-9]{2} [A-Z]?[0-9]{4,5})([MT][0-9]{2})(( [A-Z0-9]+)*)$",
                    "$1 $4$5"));
    /**
     * A complete normalized reference: family, commune block, year, serial and an optional
     * modification or transfer suffix, as the last rewrite recognises them.
     */
    private static final Pattern FULL_REFERENCE = Pattern.compile(
            "(PC|DP|PA|PD|AT) (0[0-9]{5}|[0-9]{5}) [0-9]{2} [A-Z]?[0-9]{4,5}( [MT][0-9]{2})?");

    public enum Outcome {EXACT, ALIAS, NEW, AMBIGUOUS, COMMUNE_MISMATCH}

    /**
     * permitId is set for EXACT and ALIAS; canonicalReference is the stored full reference for
     * those, and the normalized reference for NEW.
     */
    public record Resolution(Outcome outcome, Long permitId, String canonicalReference) {
    }

    public record Identity(long permitId, String issuerKey, String communeCode, String fullReference,
                           Set<String> aliases) {
    }

    /**
     * The identities are those of the issuer in any commune; commune matching happens here. A
     * match in the caller's commune wins; matches only elsewhere give COMMUNE_MISMATCH. Without a
     * match, only a complete reference is NEW.
     */
    public Resolution resolve(String issuerKey, String communeCode, String reference,
                              List<Identity> identities) {
        String normalized = reference == null ? "" : normalizeReference(reference);
        if (normalized.isEmpty()) {
            return new Resolution(Outcome.AMBIGUOUS, null, null);
        }
        Map<Long, Identity> local = new LinkedHashMap<>();
        boolean elsewhere = false;
        for (Identity identity : identities) {
            boolean full = normalized.equals(normalizeReference(identity.fullReference()));
            boolean alias = identity.aliases().stream()
                    .anyMatch(value -> normalized.equals(normalizeReference(value)));
            if (!(full || alias) || !Objects.equals(issuerKey, identity.issuerKey())) {
                continue;
            }
            if (!Objects.equals(communeCode, identity.communeCode())) {
                elsewhere = true;
            } else {
                local.put(identity.permitId(), identity);
            }
        }
        if (local.size() > 1) {
            return new Resolution(Outcome.AMBIGUOUS, null, null);
        }
        if (local.size() == 1) {
            Identity match = local.values().iterator().next();
            boolean exact = normalized.equals(normalizeReference(match.fullReference()));
            return new Resolution(exact ? Outcome.EXACT : Outcome.ALIAS, match.permitId(),
                    match.fullReference());
        }
        if (elsewhere) {
            return new Resolution(Outcome.COMMUNE_MISMATCH, null, null);
        }
        // An incomplete reference must never register a dossier.
        if (!FULL_REFERENCE.matcher(normalized).matches()) {
            return new Resolution(Outcome.AMBIGUOUS, null, null);
        }
        return new Resolution(Outcome.NEW, null, normalized);
    }

    /**
     * Must equal the SQL normalisation in JdbcPermitEvidenceRepository for the same text: upper
     * case, each run of other characters to one space, trim, then the four rewrites. Upper case is
     * taken per code point, as PostgreSQL's UPPER does ("ß" stays, where String.toUpperCase gives
     * "SS"). Null stays null, as in SQL.
     */
    public static String normalizeReference(String reference) {
        if (reference == null) {
            return null;
        }
        StringBuilder upper = new StringBuilder(reference.length());
        reference.codePoints().map(Character::toUpperCase).forEach(upper::appendCodePoint);
        String normalized = SEPARATORS.matcher(upper).replaceAll(" ").trim();
        for (Rewrite rewrite : REWRITES) {
            normalized = rewrite.pattern().matcher(normalized).replaceFirst(rewrite.replacement());
        }
        return normalized;
    }

    /**
     * True when the normalized reference is complete and differs from the raw text only in
     * spacing or separators, e.g. "PC 075 056 23 A0001" or "PC07505623A0001". An incomplete
     * reference, or one that also needs other changes such as upper-casing, is not correctable.
     */
    public static boolean hasCorrectableReferenceSpacing(String reference) {
        if (reference == null) {
            return false;
        }
        String normalized = normalizeReference(reference);
        return !normalized.equals(reference)
                && FULL_REFERENCE.matcher(normalized).matches()
                && SEPARATORS.matcher(reference).replaceAll("")
                .equals(SEPARATORS.matcher(normalized).replaceAll(""));
    }

    private record Rewrite(Pattern pattern, String replacement) {
        Rewrite(String regex, String replacement) {
            this(Pattern.compile(regex), replacement);
        }
    }
}
