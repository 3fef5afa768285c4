/*
 * Checks the AES-GCM protection used for evidence payloads. A sealed payload opens only under the
 * context string it was sealed with, and a digest is 64 hex characters and stays the same for the
 * same payload and context. With no key configured, every operation fails. All tests share one
 * base64 key and a small JSON payload.
 */
package com.sellatix.cadastral.ingestion.document;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class AesGcmProtectedEvidencePayloadTest {

    /**
     * A base64-encoded 32-byte value, the length of an AES-256 key.
     */
    private static final String KEY = Base64.getEncoder().encodeToString(new byte[32]);
    private final byte[] payload = "{\"status\":\"GRANTED\"}".getBytes(StandardCharsets.UTF_8);

    @Test
    void revealsOnlyUnderItsOwnContext() {
        var protection = new AesGcmProtectedEvidencePayload(KEY);
        // Revealing under a context that differs by a single character throws
        // IllegalStateException.
        byte[] sealed = protection.protect(payload, "permit-evidence-fields:v1:abc");

        assertArrayEquals(payload, protection.reveal(sealed, "permit-evidence-fields:v1:abc"));
        assertThrows(IllegalStateException.class,
                () -> protection.reveal(sealed, "permit-evidence-fields:v1:abd"));
    }

    @Test
    void digestIsStableForPayloadAndContext() {
        var protection = new AesGcmProtectedEvidencePayload(KEY);
        String digest = protection.digest(payload, "permit-evidence-digest:v1");

        // 64 hex characters make 32 bytes. A second instance with the same key gives the same
        // digest, and a different context gives a different one.
        assertTrue(digest.matches("[0-9a-f]{64}"));
        assertEquals(digest, new AesGcmProtectedEvidencePayload(KEY).digest(payload, "permit-evidence-digest:v1"));
        assertNotEquals(digest, protection.digest(payload, "permit-evidence-digest:v2"));
    }

    @Test
    void refusesEveryOperationWithoutAKey() {
        var protection = new AesGcmProtectedEvidencePayload("");
        var refusal = assertThrows(IllegalStateException.class, () -> protection.protect(payload, "c"));
        // The refusal message names the configuration property permit.collection.encryption-key.
        // reveal and digest are refused as well.
        assertTrue(refusal.getMessage().contains("permit.collection.encryption-key"));
        assertThrows(IllegalStateException.class, () -> protection.reveal(payload, "c"));
        assertThrows(IllegalStateException.class, () -> protection.digest(payload, "c"));
    }
}
