/*
 * Registers stored permit document blobs in permit_document_blobs, keyed by issuer, commune,
 * SHA-256 and byte length. The code inserts a row when that key is new and then reads back
 * whichever row the table holds. Both statements run in one transaction through a
 * TransactionTemplate built from the injected manager.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;

import java.sql.Timestamp;
import java.time.Instant;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

@Repository
public class JdbcPermitDocumentBlobRepository {

    private final JdbcTemplate jdbc;
    private final TransactionTemplate transactions;

    public JdbcPermitDocumentBlobRepository(JdbcTemplate jdbc,PlatformTransactionManager transactionManager){
        this.jdbc=jdbc;this.transactions=new TransactionTemplate(transactionManager);
    }

    /**
     * Requires a deadline strictly after the receipt time. On a key conflict the existing row is
     * left as it is, so a repeated registration returns the first storage key, encryption key id
     * and availability, not the values passed in. The retention deadline is not extended.
     * availability is never written here.
     */
    public StoredBlob register(PermitDocumentStorage.BlobReference reference,Instant receipt,Instant deadline){
        if(reference==null||receipt==null||deadline==null||!deadline.isAfter(receipt))
            throw new IllegalArgumentException("Scoped content receipt and a positive retention deadline are required");
        return transactions.execute(status->{
            jdbc.update("""
                    INSERT INTO permit_document_blobs
                      (issuer_key, commune_code, sha256, byte_length, storage_key, encryption_key_id, created_at,
                       retention_deadline)
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT (issuer_key, commune_code, sha256, byte_length) DO NOTHING
                    """,reference.issuerKey(),reference.communeCode(),reference.sha256(),reference.byteLength(),
                    reference.storageKey(),reference.encryptionKeyId(),Timestamp.from(receipt),
                    Timestamp.from(deadline));
            // Looks the row up by the conflict key, so it finds the row whether the insert added
            // it or skipped it.
            return jdbc.queryForObject("""
                    SELECT id, issuer_key, commune_code, sha256, byte_length, storage_key, encryption_key_id, availability
                      FROM permit_document_blobs WHERE issuer_key=? AND commune_code=? AND sha256=? AND byte_length=?
                    """,(rs,row)->new StoredBlob(rs.getLong("id"),new PermitDocumentStorage.BlobReference(
                            rs.getString("issuer_key"),rs.getString("commune_code"),rs.getString("sha256"),
                            rs.getLong("byte_length"),rs.getString("storage_key"),
                            rs.getString("encryption_key_id")),rs.getString("availability")),
                    reference.issuerKey(),reference.communeCode(),reference.sha256(),reference.byteLength());
        });
    }

    public record StoredBlob(long blobId,PermitDocumentStorage.BlobReference reference,String availability){}
}
