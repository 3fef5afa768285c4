package com.sellatix.cadastral.ingestion.document;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A protected value is a 12-byte random nonce followed by AES-256-GCM ciphertext with its 16-byte
 * tag. The context is the associated data, so a value reveals only under the context it was
 * protected with. Digests are HMAC-SHA-256 under a key derived from the same setting.
 * Without a valid key the bean still exists, so the application starts, but every operation is
 * refused; readiness reports the missing key.
 */
@Component
public class AesGcmProtectedEvidencePayload implements ProtectedEvidencePayload {

    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * Derivation label of the digest key. Changing it changes every evidence digest, so stored
     * evidence would stop deduplicating.
     */
    private static final byte[] DIGEST_KEY_LABEL =
            "permit-evidence-digest-key:v1".getBytes(StandardCharsets.UTF_8);

    private final SecretKeySpec key;
    private final SecretKeySpec digestKey;
    private final SecureRandom random = new SecureRandom();

    public AesGcmProtectedEvidencePayload(
            @Value("${permit.collection.encryption-key:}") String encodedKey) {
        byte[] decoded = decode(encodedKey);
        this.key = decoded == null ? null : new SecretKeySpec(decoded, "AES");
        this.digestKey = decoded == null ? null
                : new SecretKeySpec(hmac(decoded, DIGEST_KEY_LABEL), "HmacSHA256");
    }

    @Override
    public byte[] protect(byte[] plaintext, String context) {
        validate(plaintext, context);
        byte[] nonce = new byte[NONCE_BYTES];
        // A fresh nonce for every value; reusing one under the same GCM key would expose plaintext.
        random.nextBytes(nonce);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[NONCE_BYTES + cipher.getOutputSize(plaintext.length)];
            System.arraycopy(nonce, 0, result, 0, NONCE_BYTES);
            cipher.doFinal(plaintext, 0, plaintext.length, result, NONCE_BYTES);
            return result;
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Evidence payload could not be protected", exception);
        }
    }

    @Override
    public byte[] reveal(byte[] protectedPayload, String context) {
        validate(protectedPayload, context);
        if (protectedPayload.length < NONCE_BYTES + TAG_BITS / Byte.SIZE) {
            throw new IllegalStateException("Protected evidence payload failed integrity validation");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_BITS, protectedPayload, 0, NONCE_BYTES));
            cipher.updateAAD(context.getBytes(StandardCharsets.UTF_8));
            return cipher.doFinal(protectedPayload, NONCE_BYTES, protectedPayload.length - NONCE_BYTES);
        } catch (GeneralSecurityException exception) {
            // Tampering, another key or another context all fail the tag check.
            throw new IllegalStateException("Protected evidence payload failed integrity validation");
        }
    }

    @Override
    public String digest(byte[] payload, String context) {
        validate(payload, context);
        byte[] contextBytes = context.getBytes(StandardCharsets.UTF_8);
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(digestKey);
            // The length prefix keeps the context and payload boundary unambiguous.
            mac.update(ByteBuffer.allocate(Integer.BYTES).putInt(contextBytes.length).array());
            mac.update(contextBytes);
            return HexFormat.of().formatHex(mac.doFinal(payload));
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Evidence digest could not be computed", exception);
        }
    }

    private void validate(byte[] value, String context) {
        if (key == null) {
            throw new IllegalStateException(
                    "Protected evidence requires permit.collection.encryption-key (Base64 of 32 bytes)");
        }
        if (value == null || context == null || context.isBlank()) {
            throw new IllegalArgumentException("Protected evidence requires a payload and a context");
        }
    }

    /**
     * Returns null for a blank key, text that is not Base64, or a length other than 32 bytes,
     * as the storage condition treats them all as not configured.
     */
    private static byte[] decode(String encodedKey) {
        if (encodedKey == null || encodedKey.isBlank()) {
            return null;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(encodedKey);
            return decoded.length == 32 ? decoded : null;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static byte[] hmac(byte[] keyBytes, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keyBytes, "HmacSHA256"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("HMAC-SHA-256 is not available", exception);
        }
    }
}
