/*
 * Serves stored document versions to admins: one endpoint returns metadata, the other returns the
 * protected file content read from PermitDocumentStorage. Both look up the version first and
 * answer 404 if it is missing. Before reading bytes, the file endpoint refuses purged or expired
 * content with 410, and incomplete storage references or storage failures with 503. Each
 * successful access is audited as COLLECTION_DOCUMENT_ACCESS with the actor and a correlation id,
 * and the request fails if no correlation id is found. The stored file name goes through one
 * sanitizer for both the metadata response and the download header.
 */
package com.sellatix.cadastral.api;

import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;
import com.sellatix.cadastral.repository.JdbcPermitDocumentRepository;
import com.sellatix.cadastral.service.AuditLoggingService;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.CacheControl;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/v2/admin/permit/document-versions")
public class PermitDocumentController {

    private final JdbcPermitDocumentRepository documents;
    /**
     * Through ObjectProvider the controller can be created even when no PermitDocumentStorage bean
     * is defined; file then answers 503.
     */
    private final ObjectProvider<PermitDocumentStorage> storageProvider;
    private final AuditLoggingService audit;
    /**
     * The clock is used only to compare against the retention deadline.
     */
    private final Clock clock;

    /**
     * Spring uses this constructor, which fixes the clock to system UTC. The package-private one
     * below accepts any Clock, so retention checks can run against a chosen instant.
     */
    @Autowired
    public PermitDocumentController(
            JdbcPermitDocumentRepository documents,
            ObjectProvider<PermitDocumentStorage> storageProvider,
            AuditLoggingService audit
    ) {
        this(documents, storageProvider, audit, Clock.systemUTC());
    }

    PermitDocumentController(
            JdbcPermitDocumentRepository documents,
            ObjectProvider<PermitDocumentStorage> storageProvider,
            AuditLoggingService audit,
            Clock clock
    ) {
        this.documents = documents;
        this.storageProvider = storageProvider;
        this.audit = audit;
        this.clock = clock;
    }

    @GetMapping("/{versionId}")
    public ResponseEntity<DocumentVersionMetadata> metadata(
            @PathVariable long versionId, Authentication authentication, HttpServletRequest request) {
        var version = requireVersion(versionId);
        // Metadata reads are audited before the response is built, so an audit failure, such as a
        // missing correlation id, turns the whole request into an error.
        audit(version, authentication, request);
        return ResponseEntity.ok()
                .header(HttpHeaders.CACHE_CONTROL, "private, no-store")
                .body(DocumentVersionMetadata.from(version));
    }

    @GetMapping("/{versionId}/file")
    public ResponseEntity<byte[]> file(
            @PathVariable long versionId, Authentication authentication, HttpServletRequest request) {
        var version = requireVersion(versionId);
        // The order of checks sets the status: a purged version answers 410 even when its storage
        // fields are also missing.
        if ("PURGED".equals(version.availability())) {
            throw new PermitCollectionException("DOCUMENT_PURGED", HttpStatus.GONE,
                    "Protected document content has been purged");
        }
        // A null deadline counts as expired, and so does a deadline equal to now, because isAfter
        // is strict. For example, a deadline of 10:00:00 checked at 10:00:00 gives 410.
        if (version.retentionDeadline() == null || !version.retentionDeadline().isAfter(clock.instant())) {
            throw new PermitCollectionException("DOCUMENT_PURGED", HttpStatus.GONE,
                    "Protected document retention has expired");
        }
        // All six blob reference fields must be present, and the blob checksum must equal the
        // version checksum; any miss here answers 503.
        if (!"AVAILABLE".equals(version.availability())
                || version.storageKey() == null || version.encryptionKeyId() == null
                || version.issuerKey() == null || version.communeCode() == null
                || version.blobChecksum() == null || version.byteLength() == null
                || !version.blobChecksum().equals(version.checksum())) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document content is unavailable");
        }
        // getIfAvailable returns null when no storage bean is defined.
        var storage = storageProvider.getIfAvailable();
        if (storage == null) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document storage is unavailable");
        }
        byte[] bytes;
        // Both storage exceptions map to the same code, status and message, so the client cannot
        // tell them apart.
        try {
            bytes = storage.open(new PermitDocumentStorage.BlobReference(
                    version.issuerKey(), version.communeCode(), version.blobChecksum(),
                    version.byteLength(), version.storageKey(), version.encryptionKeyId()));
        } catch (PermitDocumentStorage.StorageException exception) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document content is unavailable");
        } catch (IOException exception) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document content is unavailable");
        }
        // An empty byte array counts as unavailable content.
        if (bytes.length == 0) {
            throw new PermitCollectionException("STORAGE_UNAVAILABLE", HttpStatus.SERVICE_UNAVAILABLE,
                    "Protected document content is unavailable");
        }
        // Auditing happens only after the content has been read, so refused or failed downloads
        // are not recorded as access. An audit exception here still discards the bytes.
        audit(version, authentication, request);
        HttpHeaders headers = new HttpHeaders();
        // The content type is always PDF, whatever the stored file, and nosniff asks browsers not
        // to guess another type.
        headers.setContentType(MediaType.APPLICATION_PDF);
        // With a UTF-8 charset, Spring writes the name in an encoded filename* parameter, so
        // non-ASCII characters survive.
        headers.setContentDisposition(ContentDisposition.attachment()
                .filename(safeFilename(version.fileName()), StandardCharsets.UTF_8).build());
        headers.setCacheControl(CacheControl.noStore().cachePrivate());
        headers.set("X-Content-Type-Options", "nosniff");
        return new ResponseEntity<>(bytes, headers, HttpStatus.OK);
    }

    private JdbcPermitDocumentRepository.DocumentVersion requireVersion(long versionId) {
        return documents.findVersion(versionId).orElseThrow(() -> new PermitCollectionException(
                "DOCUMENT_NOT_FOUND", HttpStatus.NOT_FOUND, "Document version was not found"));
    }

    private void audit(
            JdbcPermitDocumentRepository.DocumentVersion version,
            Authentication authentication,
            HttpServletRequest request
    ) {
        // Without an Authentication the actor is recorded as null.
        var actor = authentication == null ? null : authentication.getName();
        // The request header wins, and the MDC value is the fallback. A blank value counts as
        // missing in both places.
        var correlationId = request.getHeader("X-Correlation-Id");
        if (correlationId == null || correlationId.isBlank()) {
            correlationId = MDC.get("correlationId");
        }
        if (correlationId == null || correlationId.isBlank()) {
            throw new IllegalStateException("Document access requires a correlation ID");
        }
        // Map.of rejects null values, so the version's availability must be non-null when this
        // runs.
        audit.recordPermitCollectionEvent(actor, "COLLECTION_DOCUMENT_ACCESS", correlationId,
                Map.of("sourceId", version.sourceId(), "versionId", version.id(),
                       "availability", version.availability()));
    }

    // Replaces path separators, control characters and quotes, and keeps at most the last 180 characters.
    private static String safeFilename(String input) {
        // Replacement runs before trim, so trim removes only leading and trailing spaces. Example:
        // ../x"y.pdf becomes .._x_y.pdf, because the slash and the quote are each replaced with an
        // underscore.
        String value = input == null ? "" : input.replaceAll("[\\\\/\\p{Cntrl}\\\\\"]", "_").trim();
        // An empty name, or one that is exactly . or .., falls back to a fixed default name.
        if (value.isEmpty() || value.equals(".") || value.equals("..")) {
            value = "permit-document.pdf";
        }
        // Example: a 200-character name keeps characters 20 through 199, so a trailing extension
        // survives. This step runs after the fallback check.
        if (value.length() > 180) {
            value = value.substring(value.length() - 180);
        }
        return value;
    }

    /**
     * Public view of a version. Only filename is changed, through safeFilename; every other
     * component is copied.
     */
    public record DocumentVersionMetadata(
            long id, Long publicationId, String origin, String title, String filename, long sourceId,
            String organizationName, String issuerKey, String communeCode, String checksum,
            Integer pageCount, Long byteLength, Instant receivedAt, LocalDate publishedAt,
            Instant providerUpdatedAt, String availability, Instant retentionDeadline,
            String extractionStatus, String parserProfile, String parserVersion, Long contentId,
            Long extractionId
    ) {
        /**
         * Uses the same safeFilename as the download header, so the filename here matches the one
         * in the file endpoint's Content-Disposition.
         */
        static DocumentVersionMetadata from(JdbcPermitDocumentRepository.DocumentVersion version) {
            return new DocumentVersionMetadata(version.id(), version.publicationId(), version.origin(),
                    version.title(), safeFilename(version.fileName()), version.sourceId(), version.organizationName(),
                    version.issuerKey(), version.communeCode(), version.checksum(), version.pageCount(),
                    version.byteLength(), version.receivedAt(), version.publishedAt(), version.providerUpdatedAt(),
                    version.availability(), version.retentionDeadline(), version.extractionStatus(),
                    version.parserProfile(), version.parserVersion(), version.contentId(), version.extractionId());
        }
    }
}
