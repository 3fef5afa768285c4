package com.sellatix.cadastral.ingestion.document;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

/**
 * Content-addressed storage boundary for original PDFs.
 */
public interface PermitDocumentStorage {

  BlobReference put(String issuerKey, String communeCode, byte[] content) throws IOException;

  byte[] open(BlobReference reference) throws IOException;

  void purge(BlobReference reference) throws IOException;

  /**
   * Returns at most limit files keyed after afterStorageKey, modified before cutoff.
   */
  List<OrphanFile> listOrphanFilesBefore(Instant cutoff, String afterStorageKey, int limit)
      throws IOException;

  /**
   * Takes the listing's cutoff together with the storage key.
   */
  boolean purgeOrphanFile(String storageKey, Instant cutoff) throws IOException;

  record BlobReference(
      String issuerKey,
      String communeCode,
      String sha256,
      long byteLength,
      String storageKey,
      String encryptionKeyId) {
  }

  record OrphanFile(String storageKey, Instant modifiedAt) {
  }

  /**
   * Adds a machine-readable code, while remaining an IOException for callers of these methods.
   */
  final class StorageException extends IOException {
    private final String code;

    public StorageException(String code, String message) {
      super(message);
      this.code = code;
    }

    public String code() {
      return code;
    }
  }
}
