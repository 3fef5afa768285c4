package com.sellatix.cadastral.ingestion.document;

/**
 * Boundary between document extraction and public evidence persistence.
 * Implementations receive only caller-owned working memory and must avoid
 * logging, debug rendering, and retaining copies of payloads.
 */
public interface ProtectedEvidencePayload {
    /**
     * All three operations take a context; the boundary rules above apply to every array here.
     */
    byte[] protect(byte[] plaintext, String context);
    byte[] reveal(byte[] protectedPayload, String context);
    String digest(byte[] payload, String context);
}
