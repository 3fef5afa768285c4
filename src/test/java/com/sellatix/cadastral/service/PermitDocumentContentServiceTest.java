package com.sellatix.cadastral.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.StaticListableBeanFactory;

class PermitDocumentContentServiceTest {
    private static final byte[] PDF = "%PDF-1.7 test".getBytes();

    @TempDir
    Path directory;

    @Test
    void failingRegistrationLeavesNoNewFile() throws IOException {
        var content = new PermitDocumentContentService(new StaticListableBeanFactory(
                Map.of("storage", new DirectoryStorage(directory))).getBeanProvider(PermitDocumentStorage.class));

        assertThrows(IllegalStateException.class, () -> content.store("issuer", "74080", PDF, reference -> {
            throw new IllegalStateException("registration failed");
        }));
        try (var files = Files.list(directory)) {
            assertEquals(0, files.count());
        }
    }

    @Test
    void missingStorageIsUnavailable() {
        var content = new PermitDocumentContentService(
                new StaticListableBeanFactory().getBeanProvider(PermitDocumentStorage.class));

        var store = assertThrows(PermitCollectionException.class,
                () -> content.store("issuer", "74080", PDF, reference -> null));
        var open = assertThrows(PermitCollectionException.class, () -> content.open(
                new PermitDocumentStorage.BlobReference("issuer", "74080", "a".repeat(64), 13, "k.enc", "k1")));
        assertEquals("STORAGE_UNAVAILABLE", store.code());
        assertEquals("STORAGE_UNAVAILABLE", open.code());
    }

    /** Plain files named by storage key. */
    private record DirectoryStorage(Path root) implements PermitDocumentStorage {
        @Override
        public BlobReference put(String issuerKey, String communeCode, byte[] content) throws IOException {
            String key = UUID.randomUUID() + ".enc";
            Files.write(root.resolve(key), content);
            return new BlobReference(issuerKey, communeCode, "a".repeat(64), content.length, key, "k1");
        }

        @Override
        public byte[] open(BlobReference reference) throws IOException {
            return Files.readAllBytes(root.resolve(reference.storageKey()));
        }

        @Override
        public void purge(BlobReference reference) throws IOException {
            Files.deleteIfExists(root.resolve(reference.storageKey()));
        }

        @Override
        public List<OrphanFile> listOrphanFilesBefore(Instant cutoff, String afterStorageKey, int limit) {
            return List.of();
        }

        @Override
        public boolean purgeOrphanFile(String storageKey, Instant cutoff) {
            return false;
        }
    }
}
