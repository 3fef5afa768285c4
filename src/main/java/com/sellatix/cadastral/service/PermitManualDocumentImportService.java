/*
 * Takes a user-uploaded PDF for a source and reads it whole, within the configured byte limit,
 * before any work that depends on the idempotency key. Under the idempotency service it checks
 * readiness, claims a manual-upload run lease and stores the bytes. A callback registers the
 * content, initializes processing, records the manual version and retention snapshot, writes an
 * audit event and hands the run to the collection service. The caller gets 202 with the run id; an
 * already active run yields 409 carrying that run's id. acceptForV1 also preserves manual
 * publication on the claim before storage.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.exception.PermitCollectionException;
import com.sellatix.cadastral.ingestion.document.PermitDocumentDigests;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.repository.JdbcPermitCollectionProcessingRepository;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository;
import com.sellatix.cadastral.repository.JdbcPermitDocumentBlobRepository;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import tools.jackson.databind.ObjectMapper;

/** Bounded user-supplied document submission for manual source-scoped processing. */
@Service
public class PermitManualDocumentImportService {
    private final JdbcPermitCollectionRepository collections;
    private final JdbcPermitCollectionProcessingRepository processing;
    private final PermitCollectionConfigurationService configurations;
    private final PermitCollectionProperties properties;
    private final PermitCollectionIdempotencyService idempotency;
    private final PermitDocumentContentService content;
    private final PermitCollectionRetentionPolicy retention;
    private final PermitCollectionService dispatcher;
    private final AuditLoggingService audit;
    private final ObjectMapper mapper;

    public PermitManualDocumentImportService(JdbcPermitCollectionRepository collections,
            JdbcPermitCollectionProcessingRepository processing,
            PermitCollectionConfigurationService configurations,
            PermitCollectionProperties properties,
            PermitCollectionIdempotencyService idempotency,
            PermitDocumentContentService content,
            PermitCollectionRetentionPolicy retention,
            PermitCollectionService dispatcher,
            AuditLoggingService audit,
            ObjectMapper mapper) {
        this.collections=collections;
        this.processing=processing;
        this.configurations=configurations;
        this.properties=properties;
        this.idempotency=idempotency;
        this.content=content;
        this.retention=retention;
        this.dispatcher=dispatcher;
        this.audit=audit;
        this.mapper=mapper;
    }

    /**
     * Standard upload path; the publication-preservation step is not taken.
     */
    public PermitCollectionIdempotencyService.Response accept(long sourceId, MultipartFile file,
            String actor, String idempotencyKey) {
        return accept(sourceId, file, actor, idempotencyKey, false);
    }

    /** Accepts the document and preserves manual publication for the v1 workflow. */
    public PermitCollectionIdempotencyService.Response acceptForV1(long sourceId, MultipartFile file,
            String actor, String idempotencyKey) {
        return accept(sourceId, file, actor, idempotencyKey, true);
    }

    private PermitCollectionIdempotencyService.Response accept(long sourceId, MultipartFile file,
            String actor, String idempotencyKey, boolean automaticPublication) {
        if(sourceId<=0||file==null||file.isEmpty())
            throw new IllegalArgumentException("A positive source ID and nonempty PDF file are required");
        String filename=file.getOriginalFilename();
        // The filename must be 1 to 512 characters with no slash, backslash or control character;
        // for example "a/b.pdf" is rejected.
        if(filename==null||filename.isBlank()||filename.length()>512||filename.indexOf('/')>=0
                ||filename.indexOf('\\')>=0||filename.chars().anyMatch(Character::isISOControl))
            throw new IllegalArgumentException("A bounded original filename without paths or control characters is required");
        // The limit must fit below Integer.MAX_VALUE because limit+1 is passed to readNBytes as an
        // int.
        if(properties.getMaxPdfBytes()<=0||properties.getMaxPdfBytes()>=Integer.MAX_VALUE)
            throw new PermitCollectionException("COLLECTION_NOT_READY",HttpStatus.CONFLICT,
                    "A bounded PDF byte limit is required");
        final byte[] bytes;
        String checksum;
        try(InputStream in=file.getInputStream()){
            // Reading at most limit+1 bytes detects an oversized file without reading all of it:
            // with a limit of 1000, receiving 1001 bytes gives PDF_TOO_LARGE.
            bytes=in.readNBytes(Math.toIntExact(properties.getMaxPdfBytes())+1);
            if(bytes.length>properties.getMaxPdfBytes())
                throw new PermitCollectionException("PDF_TOO_LARGE",HttpStatus.PAYLOAD_TOO_LARGE,
                        "PDF exceeds the configured document size limit");
            // The first five bytes must be the PDF header "%PDF-"; anything shorter is rejected
            // too.
            if(bytes.length<5||bytes[0]!='%'||bytes[1]!='P'||bytes[2]!='D'||bytes[3]!='F'||bytes[4]!='-')
                throw new IllegalArgumentException("The supplied file must contain PDF bytes");
            checksum=PermitDocumentDigests.sha256(bytes);
        } catch(IOException ex){
            throw new PermitCollectionException("STORAGE_UNAVAILABLE",HttpStatus.SERVICE_UNAVAILABLE,
                    "The supplied document could not be read");
        }
        // The payload holds the checksum rather than the bytes, so reusing a key with different
        // content or a different filename produces a different payload.
        record UploadPayload(long sourceId,String checksum,String filename){}
        String payload=mapper.writeValueAsString(new UploadPayload(sourceId,checksum,filename));
        // Each variant passes its own operation name to the idempotency service.
        return idempotency.execute(actor,automaticPublication ? "v1-manual-document-import" : "manual-document-import",
                idempotencyKey,payload,null,()->{
            JdbcPermitCollectionRepository.CollectionSource source=configurations.get(sourceId);
            if(!configurations.manualReadiness(source).ready())
                throw new PermitCollectionException("COLLECTION_NOT_READY",HttpStatus.CONFLICT,
                        "Manual import requires an enabled communal PDF source and protected processing readiness");
            Instant now=Instant.now();
            String correlation=UUID.randomUUID().toString();
            // Each claim gets a fresh run UUID with a lease of the configured number of seconds
            // from now.
            JdbcPermitCollectionRepository.ClaimResult claimed=collections.claim(sourceId,UUID.randomUUID(),
                    PermitCollectionTypes.Trigger.MANUAL_UPLOAD,PermitCollectionTypes.Scope.MANUAL,null,
                    now,Duration.ofSeconds(properties.getLeaseSeconds()),correlation);
            if(claimed.status()==JdbcPermitCollectionRepository.ClaimStatus.ALREADY_RUNNING){
                // An ALREADY_RUNNING claim with no active run id on the source is treated as a
                // broken state, not as a conflict.
                Long activeRun=collections.findSource(sourceId).orElseThrow().activeRunId();
                if(activeRun==null)throw new IllegalStateException("An active source owner must identify its run");
                throw new PermitCollectionException("COLLECTION_ALREADY_RUNNING",HttpStatus.CONFLICT,
                        "A document-processing run is already active for this source",
                        Map.of("activeRunId",activeRun));
            }
            // Any other non-acquired status, or an acquired result without a claim, becomes the
            // collection service's claim failure.
            if(claimed.status()!=JdbcPermitCollectionRepository.ClaimStatus.ACQUIRED
                    ||claimed.claim()==null)
                throw PermitCollectionService.claimFailure(claimed.status());
            JdbcPermitCollectionRepository.Claim claim=claimed.claim();
            if(automaticPublication)processing.preserveV1ManualPublication(claim,now);
            // Retention deadlines come from the source's profile measured from the same instant as
            // the claim.
            PermitCollectionRetentionPolicy.Deadlines deadlines=retention.deadlines(
                    source.retentionProfile(),now);
            // retryOfRunId is always null here, and reportUrl points at this run's report.
            String body="{\"runId\":"+claim.runId()+",\"sourceId\":"+sourceId
                    +",\"status\":\"RUNNING\",\"reportUrl\":\"/v2/admin/permit/collection-runs/"+claim.runId()
                    +"\",\"retryOfRunId\":null}";
            PermitCollectionIdempotencyService.Response accepted=
                    new PermitCollectionIdempotencyService.Response(202,body,claim.runId());
            try{
                // Inside the storage callback the content is registered first because the manual
                // version needs the stored blob; dispatch is the last step.
                content.store(source.issuerKey(),source.communeCode(),bytes,blob->{
                    JdbcPermitDocumentBlobRepository.StoredBlob stored=
                            processing.registerContent(claim,blob,now,deadlines.documents(),now);
                    processing.initialize(claim,actor,correlation,now);
                    long version=processing.registerManualVersion(claim,filename,stored,
                            deadlines.documents(),now);
                    processing.snapshotRetention(claim,version,deadlines,now);
                    audit.recordPermitCollectionEvent(actor,"COLLECTION_RUN",correlation,
                            Map.of("sourceId",sourceId,"runId",claim.runId(),"versionId",version,"stage","PENDING"));
                    dispatcher.dispatchManualAfterCommit(claim,actor,correlation);
                    return stored;
                });
                return accepted;
            } catch(IOException ex){
                throw new PermitCollectionException("STORAGE_UNAVAILABLE",HttpStatus.SERVICE_UNAVAILABLE,
                        "The supplied document could not be retained securely");
            }
        });
    }
}
