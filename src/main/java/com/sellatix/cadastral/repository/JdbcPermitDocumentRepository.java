/*
 * Loads one source-document version in a single query, together with its source organization,
 * publication dates, collection-source codes, stored blob details and the content extraction
 * matching its parser. The result is flattened into an immutable record.
 */
package com.sellatix.cadastral.repository;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcPermitDocumentRepository {
    private final JdbcTemplate jdbc;

    public JdbcPermitDocumentRepository(JdbcTemplate jdbc) { this.jdbc = jdbc; }

    /** Load one document version together with its durable content addressability. */
    public Optional<DocumentVersion> findVersion(long versionId) {
        // A non-positive id returns empty instead of throwing, unlike the event repository's
        // lookups.
        if (versionId <= 0) return Optional.empty();
        // Only permit_sources is inner-joined, so the publication, collection settings, blob and
        // extraction may each be absent and leave their fields null. The title prefers the
        // publication's title. An extraction matches only when its parser profile and version
        // equal the document's. A missing blob row or availability value maps to STORAGE_ERROR.
        return jdbc.query("SELECT sd.id, sd.source_id, sd.publication_id, sd.origin, sd.file_name,\n"
                + "       COALESCE(p.title, sd.document_title) AS title, s.organization_name,\n"
                + "       pcs.issuer_key, pcs.commune_code, sd.content_checksum, sd.page_count,\n"
                + "       sd.received_at, p.published_at, p.provider_updated_at, sd.retention_deadline,\n"
                + "       sd.extraction_status, sd.parser_profile, sd.parser_version, b.byte_length,\n"
                + "       b.availability, b.storage_key, b.encryption_key_id, b.sha256,\n"
                + "       sd.blob_id AS content_id, pce.id AS extraction_id\n"
                + "  FROM source_documents sd\n"
                + "  JOIN permit_sources s ON s.id=sd.source_id\n"
                + "  LEFT JOIN permit_publications p ON p.id=sd.publication_id\n"
                + "  LEFT JOIN permit_collection_sources pcs ON pcs.source_id=sd.source_id\n"
                + "  LEFT JOIN permit_document_blobs b ON b.id=sd.blob_id\n"
                + "  LEFT JOIN permit_content_extractions pce\n"
                + "    ON pce.blob_id=sd.blob_id AND pce.parser_profile=sd.parser_profile\n"
                + "   AND pce.parser_version=sd.parser_version\n"
                + " WHERE sd.id=?\n", (rs, rowNum) -> new DocumentVersion(rs.getLong("id"),
                rs.getLong("source_id"), rs.getObject("publication_id", Long.class),
                rs.getString("origin"), rs.getString("title"), rs.getString("file_name"),
                rs.getString("organization_name"), rs.getString("issuer_key"),
                rs.getString("commune_code"), rs.getString("content_checksum"),
                rs.getObject("page_count", Integer.class),
                rs.getTimestamp("received_at").toInstant(),
                rs.getObject("published_at", LocalDate.class),
                rs.getTimestamp("provider_updated_at") == null ? null
                        : rs.getTimestamp("provider_updated_at").toInstant(),
                rs.getTimestamp("retention_deadline") == null ? null
                        : rs.getTimestamp("retention_deadline").toInstant(),
                rs.getString("extraction_status"), rs.getString("parser_profile"),
                rs.getString("parser_version"), rs.getObject("byte_length", Long.class),
                rs.getString("availability") == null ? "STORAGE_ERROR" : rs.getString("availability"),
                rs.getString("storage_key"), rs.getString("encryption_key_id"),
                rs.getString("sha256"), rs.getObject("content_id", Long.class),
                rs.getObject("extraction_id", Long.class)), versionId).stream().findFirst();
    }

    /**
     * checksum comes from the document row and blobChecksum from the blob's sha256; contentId is
     * the document's blob_id.
     */
    public record DocumentVersion(long id, long sourceId, Long publicationId, String origin,
                                  String title, String fileName, String organizationName,
                                  String issuerKey, String communeCode, String checksum,
                                  Integer pageCount, Instant receivedAt, LocalDate publishedAt,
                                  Instant providerUpdatedAt, Instant retentionDeadline,
                                  String extractionStatus, String parserProfile,
                                  String parserVersion, Long byteLength, String availability,
                                  String storageKey, String encryptionKeyId, String blobChecksum,
                                  Long contentId, Long extractionId) { }
}
