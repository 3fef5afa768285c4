/*
 * Static checks for French department and commune codes, plus normalisation of section identifiers
 * to trimmed upper case.
 */
package com.sellatix.cadastral.service;

import java.util.Locale;

/** Shared validation for official DGFiP cadastral administrative identifiers. */
public final class CadastralReferenceValidator {
    private CadastralReferenceValidator() {}
    public static boolean isDepartmentCode(String value) {
        // Accepts two digits, 2A or 2B, or three digits starting 97 or 98, ignoring case, so "2a"
        // and "974" pass.
        return value != null && value.toUpperCase(Locale.ROOT).matches("(?:\\d{2}|2[AB]|97\\d|98\\d)");
    }
    public static boolean isCommuneCode(String value) {
        // A commune code is a two-character department prefix (digits, 2A or 2B) followed by three
        // digits.
        return value != null && value.toUpperCase(Locale.ROOT).matches("(?:\\d{2}|2[AB])\\d{3}");
    }
    /** Returns a canonical one-, two-, or three-character DGFiP section identifier. */
    public static String normalizeSection(String value) {
        if (value == null) return null;
        String normalized = value.trim().toUpperCase(Locale.ROOT);
        // Null passes through unchanged, but any other input outside one to three letters or
        // digits after trimming throws.
        if (!normalized.matches("[A-Z0-9]{1,3}")) throw new IllegalArgumentException("section must contain one to three letters or digits");
        return normalized;
    }
}
