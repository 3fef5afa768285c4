package com.sellatix.cadastral.ingestion.document;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Content digests shared by storage, collection and publication.
 */
public final class PermitDocumentDigests {

    private PermitDocumentDigests() {}

    /**
     * 32 digest bytes give 64 lowercase hex characters, the form every checksum validator expects.
     */
    public static String sha256(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IllegalArgumentException("Digest input is required");
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is not available", exception);
        }
    }
}
