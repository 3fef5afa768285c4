package com.sellatix.cadastral.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellatix.cadastral.repository.JdbcPermitEvidenceRepository;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermitIdentityResolverTest {

    /**
     * JdbcPermitEvidenceRepository's own rewrites, around the pre-step of legacyReferenceIds with
     * the column replaced by the parameter.
     */
    private static String sqlNormalization() throws Exception {
        Method rewrites = JdbcPermitEvidenceRepository.class.getDeclaredMethod("normalizedReferenceSql", String.class);
        rewrites.setAccessible(true);
        return "SELECT " + rewrites.invoke(null, "BTRIM(REGEXP_REPLACE(UPPER(?), '[^A-Z0-9]+', ' ', 'g'))");
    }

    private final PermitIdentityResolver resolver = new PermitIdentityResolver();

    @Test
    void normalizeReferenceAgreesWithTheSqlNormalisation() throws Exception {
        List<String> references = List.of("PC 075 056 23 A0001", "PC07505623A0001",
                "AT 075056 23 0001", "AT075056230001M02", "PC 075056 23 A0001M01",
                "pc-075056-23-a0001", "dp 75056 23 a0001m01 bis", "PC 075056 23 A0001 straße");
        try (Connection connection = DriverManager.getConnection(
                "jdbc:postgresql://localhost:5432/cadastral", "cadastral", "cadastral");
             PreparedStatement statement = connection.prepareStatement(sqlNormalization())) {
            for (String reference : references) {
                statement.setString(1, reference);
                try (ResultSet row = statement.executeQuery()) {
                    row.next();
                    assertEquals(row.getString(1), PermitIdentityResolver.normalizeReference(reference),
                            reference);
                }
            }
        }
        assertEquals("PC 075056 23 A0001", PermitIdentityResolver.normalizeReference("PC 075 056 23 A0001"));
        assertEquals("AT 075056 23 0001 M02", PermitIdentityResolver.normalizeReference("AT075056230001M02"));
    }

    @Test
    void resolveGivesEachOutcome() {
        var stored = new PermitIdentityResolver.Identity(1, "metropole", "75056", "PC 075056 23 A0001",
                Set.of("PC 075056 22 A0099"));
        var elsewhere = new PermitIdentityResolver.Identity(2, "metropole", "69123", "PC 075056 23 A0007",
                Set.of());
        var duplicate = new PermitIdentityResolver.Identity(3, "metropole", "75056", "PC 075056 23 A0008",
                Set.of("PC 075056 23 A0001"));
        List<PermitIdentityResolver.Identity> identities = List.of(stored, elsewhere);

        assertEquals(new PermitIdentityResolver.Resolution(PermitIdentityResolver.Outcome.EXACT, 1L,
                "PC 075056 23 A0001"), resolver.resolve("metropole", "75056", "pc-075056-23-a0001", identities));
        assertEquals(new PermitIdentityResolver.Resolution(PermitIdentityResolver.Outcome.ALIAS, 1L,
                "PC 075056 23 A0001"), resolver.resolve("metropole", "75056", "PC07505622A0099", identities));
        assertEquals(new PermitIdentityResolver.Resolution(PermitIdentityResolver.Outcome.NEW, null,
                "PC 075056 23 A0002"), resolver.resolve("metropole", "75056", "PC 075 056 23 A0002", identities));
        assertEquals(PermitIdentityResolver.Outcome.AMBIGUOUS, resolver.resolve("metropole", "75056",
                "PC 075056 23 A0001", List.of(stored, duplicate)).outcome());
        assertEquals(PermitIdentityResolver.Outcome.AMBIGUOUS,
                resolver.resolve("metropole", "75056", "PC 075056 23", identities).outcome());
        assertEquals(PermitIdentityResolver.Outcome.COMMUNE_MISMATCH,
                resolver.resolve("metropole", "75056", "PC 075056 23 A0007", identities).outcome());
    }

    @Test
    void correctableSpacingIsToldFromAnIncompleteReference() {
        assertTrue(PermitIdentityResolver.hasCorrectableReferenceSpacing("PC 075 056 23 A0001"));
        assertTrue(PermitIdentityResolver.hasCorrectableReferenceSpacing("PC07505623A0001"));
        assertFalse(PermitIdentityResolver.hasCorrectableReferenceSpacing("PC 075056 23 A0001"));
        assertFalse(PermitIdentityResolver.hasCorrectableReferenceSpacing("PC 075 056 23"));
    }
}
