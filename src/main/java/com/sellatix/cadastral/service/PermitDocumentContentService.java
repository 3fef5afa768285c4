package com.sellatix.cadastral.service;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;
import com.sellatix.cadastral.repository.JdbcPermitDocumentBlobRepository;

import java.io.IOException;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Puts original PDFs into protected storage and reads them back. The storage bean is optional,
 * so it is looked up on each call and its absence is reported as STORAGE_UNAVAILABLE.
 */
@Service
public class PermitDocumentContentService {
    private static final Logger logger = LoggerFactory.getLogger(PermitDocumentContentService.class);

    private final ObjectProvider<PermitDocumentStorage> storageProvider;

    public PermitDocumentContentService(ObjectProvider<PermitDocumentStorage> storageProvider) {
        this.storageProvider = storageProvider;
    }

    /**
     * Writes a new file, then lets the registration record its blob. The new file is removed when
     * the registration fails, or when it returns an existing blob stored under another key.
     */
    public JdbcPermitDocumentBlobRepository.StoredBlob store(String issuerKey, String communeCode,
            byte[] content,
            Function<PermitDocumentStorage.BlobReference, JdbcPermitDocumentBlobRepository.StoredBlob> registration)
            throws IOException {
        PermitDocumentStorage storage = storage();
        PermitDocumentStorage.BlobReference reference = storage.put(issuerKey, communeCode, content);
        JdbcPermitDocumentBlobRepository.StoredBlob stored;
        try {
            stored = registration.apply(reference);
        } catch (RuntimeException | Error failure) {
            try {
                storage.purge(reference);
            } catch (IOException | RuntimeException cleanup) {
                failure.addSuppressed(cleanup);
            }
            throw failure;
        }
        if (!reference.storageKey().equals(stored.reference().storageKey())) {
            // The same content was already registered; a file left behind here is also removed
            // later by the orphan cleanup, so a failed purge does not fail the store.
            try {
                storage.purge(reference);
            } catch (IOException | RuntimeException cleanup) {
                logger.warn("Unreferenced protected document file could not be removed", cleanup);
            }
        }
        return stored;
    }

    public byte[] open(PermitDocumentStorage.BlobReference reference) throws IOException {
        return storage().open(reference);
    }

    private PermitDocumentStorage storage() {
        PermitDocumentStorage storage = storageProvider.getIfAvailable();
        if (storage == null) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document storage is unavailable");
        }
        return storage;
    }
}
