/*
 * Imports Etalab parcel documents into the PostGIS parcels table and records each run as an import
 * job. Both entry points open a job through the job repository, read documents from the Etalab
 * adapter, upsert them in batches, then close the job with counts, a status and an error summary.
 * The synchronous path marks the job FAILED and then rethrows. The asynchronous path hands the
 * work to the dedicated executor inside a programmatic transaction and only records the failure.
 * Row writes run under nested savepoints, so a single bad document does not undo the others.
 */
package com.sellatix.cadastral.service;

import com.sellatix.cadastral.ingestion.EtalabSourceAdapter;
import com.sellatix.cadastral.ingestion.SourceDocumentDescriptor;
import com.sellatix.cadastral.repository.ParcelImportJobRepository;
import com.sellatix.cadastral.repository.ParcelImportJobRepository.ImportJob;

import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.task.TaskExecutor;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
public class ParcelImportService {
    private final EtalabSourceAdapter etalab;
    private final ParcelImportJobRepository jobs;
    private final JdbcTemplate jdbc;
    private final TaskExecutor importTaskExecutor;
    private final TransactionTemplate transactionTemplate;
    /**
     * Nested propagation makes each call a savepoint inside the caller's transaction, so a failed
     * row rolls back on its own.
     */
    private final TransactionTemplate savepointTemplate;
    private final int importBatchSize;

    public ParcelImportService(EtalabSourceAdapter etalab, ParcelImportJobRepository jobs, JdbcTemplate jdbc,
                               @Qualifier("cadastralImportTaskExecutor") TaskExecutor importTaskExecutor,
                               PlatformTransactionManager transactionManager,
                               @Value("${cadastral.french.import-batch-size:1000}") int importBatchSize) {
        this.etalab = etalab;
        this.jobs = jobs;
        this.jdbc = jdbc;
        this.importTaskExecutor = importTaskExecutor;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
        this.savepointTemplate = new TransactionTemplate(transactionManager);
        this.savepointTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_NESTED);
        // Clamped to at least one, since both batch loops advance by this value and a step of zero
        // would never end.
        this.importBatchSize = Math.max(1, importBatchSize);
    }

    /**
     * Delegates to the three-argument import with no section filter.
     */
    @Transactional public ImportJob importEtalab(String location, String communeCode) { return importEtalab(location, communeCode, null); }

    public ImportJob startEtalabImport(String location, String communeCode, String section) {
        // The job parameter string is empty without a commune; otherwise it is "commune=X",
        // followed by ",section=Y" only when a non-blank section is given.
        long jobId = jobs.start("ETALAB", communeCode == null ? "" : "commune=" + communeCode + (section == null || section.isBlank() ? "" : ",section=" + section));
        // The job row is created before the task is queued, so the caller gets back the
        // just-started job and can poll it through findJob while the import runs.
        importTaskExecutor.execute(() -> transactionTemplate.executeWithoutResult(status ->
                processEtalabImportAsync(jobId, location, communeCode, section)));
        return jobs.findById(jobId).orElseThrow();
    }

    @Transactional
    public void processEtalabImportAsync(long jobId, String location, String communeCode, String section) {
        // Failures are caught and written to the job instead of being rethrown, because no caller
        // on the executor thread would receive them.
        try {
            List<SourceDocumentDescriptor> documents = etalab.read(location, communeCode, section);
            ImportCounts counts = upsertDocuments(documents);
            jobs.complete(jobId, counts.status(), documents.size(), counts.inserted(), counts.updated(), counts.errors(), counts.summary());
        } catch (RuntimeException exception) {
            jobs.complete(jobId, "FAILED", 0, 0, 0, 1, exception.getMessage());
        }
    }

    @Transactional public ImportJob importEtalab(String location, String communeCode, String section) {
        // Unlike the asynchronous path, the parameter string records only the commune, even when a
        // section is passed.
        long jobId = jobs.start("ETALAB", communeCode == null ? "" : "commune=" + communeCode);
        // On any runtime failure the job is completed as FAILED with one error and the exception
        // message, then the exception is rethrown to the caller.
        try {
            List<SourceDocumentDescriptor> documents = etalab.read(location, communeCode, section);
            ImportCounts counts = upsertDocuments(documents);
            jobs.complete(jobId, counts.status(), documents.size(), counts.inserted(), counts.updated(), counts.errors(), counts.summary());
            return jobs.findById(jobId).orElseThrow();
        } catch (RuntimeException exception) { jobs.complete(jobId, "FAILED", 0, 0, 0, 1, exception.getMessage()); throw exception; }
    }

    private ImportCounts upsertDocuments(List<SourceDocumentDescriptor> documents) {
        // An empty read yields zero counts and an empty summary, which status() reports as
        // SUCCEEDED.
        if (documents.isEmpty()) return new ImportCounts(0, 0, 0, "");
        // References already stored, used to tell updates from inserts
        Set<String> existing = new HashSet<>();
        var references = documents.stream().map(SourceDocumentDescriptor::cadastralReference).collect(java.util.stream.Collectors.toSet());
        java.util.List<String> referenceList = java.util.List.copyOf(references);
        // Existing references are looked up in chunks of importBatchSize to bound the IN list.
        // With 2,500 distinct references and the default of 1000, this issues queries with 1000,
        // 1000 and 500 placeholders.
        for (int start = 0; start < referenceList.size(); start += importBatchSize) {
            List<String> batch = referenceList.subList(start, Math.min(start + importBatchSize, referenceList.size()));
            String placeholders = String.join(",", java.util.Collections.nCopies(batch.size(), "?"));
            existing.addAll(jdbc.queryForList("SELECT cadastral_reference FROM parcels WHERE cadastral_reference IN (" + placeholders + ")", String.class, batch.toArray()));
        }
        // Upserts on the (commune_code, feuille, section, numero) key. The same GeoJSON is bound
        // to parameters 2 to 5, so the geometry, the area in square metres (through the geography
        // cast) and the centroid latitude and longitude all come from SRID 4326 input. Rows that
        // conflict keep their zone_code and cadastral_update_date, and their updated_at is
        // refreshed.
        String sql = """
                INSERT INTO parcels
                    (cadastral_reference, geometry, area_sqm, centroid_lat, centroid_lon, zone_code, cadastral_update_date,
                     last_synced_at, commune_code, feuille, section, numero, source_system,
                     sync_status, geometry_source, data_freshness_status)
                VALUES (?, ST_SetSRID(ST_GeomFromGeoJSON(?), 4326),
                        ST_Area(ST_SetSRID(ST_GeomFromGeoJSON(?), 4326)::geography),
                        ST_Y(ST_Centroid(ST_SetSRID(ST_GeomFromGeoJSON(?), 4326))),
                        ST_X(ST_Centroid(ST_SetSRID(ST_GeomFromGeoJSON(?), 4326))),
                        'UNKNOWN', CURRENT_DATE,
                        CURRENT_TIMESTAMP, ?, ?, ?, ?, 'ETALAB', 'FRESH', 'Etalab DGFIP', 'FRESH')
                ON CONFLICT (commune_code, feuille, section, numero) DO UPDATE SET
                    geometry = EXCLUDED.geometry, area_sqm = EXCLUDED.area_sqm,
                    centroid_lat = EXCLUDED.centroid_lat, centroid_lon = EXCLUDED.centroid_lon,
                    last_synced_at = EXCLUDED.last_synced_at, commune_code = EXCLUDED.commune_code,
                    feuille = EXCLUDED.feuille, section = EXCLUDED.section, numero = EXCLUDED.numero,
                    source_system = EXCLUDED.source_system, sync_status = EXCLUDED.sync_status,
                    geometry_source = EXCLUDED.geometry_source, data_freshness_status = EXCLUDED.data_freshness_status,
                    updated_at = CURRENT_TIMESTAMP
                """;
        int errors = 0;
        // Failed documents are tracked so that they are left out of the updated count below.
        Set<SourceDocumentDescriptor> failed = new HashSet<>();
        StringBuilder summary = new StringBuilder();
        for (int start = 0; start < documents.size(); start += importBatchSize) {
            List<SourceDocumentDescriptor> batch = documents.subList(start, Math.min(start + importBatchSize, documents.size()));
            for (SourceDocumentDescriptor document : batch) {
        // Each document is its own statement under a savepoint, so one bad row is counted and rolled
        // back without aborting the surrounding transaction or stopping the rest.
        try {
            savepointTemplate.executeWithoutResult(status -> jdbc.update(connection -> {
                PreparedStatement statement = connection.prepareStatement(sql);
                statement.setString(1, document.cadastralReference());
                statement.setString(2, document.geometryJson()); statement.setString(3, document.geometryJson());
                statement.setString(4, document.geometryJson()); statement.setString(5, document.geometryJson());
                statement.setString(6, document.communeCode());
                // A missing feuille is bound as an SQL NULL integer instead of being unboxed.
                if (document.feuille() == null) statement.setNull(7, Types.INTEGER); else statement.setInt(7, document.feuille());
                statement.setString(8, document.section()); statement.setInt(9, document.numero()); return statement;
            }));
                } catch (RuntimeException exception) {
                    // The summary only grows while it is under 1,000 characters, so the last
                    // appended entry can push it somewhat past that limit.
                    errors++; failed.add(document); if (summary.length() < 1_000) summary.append(document.cadastralReference()).append(": ").append(exception.getMessage()).append("; ");
                }
            }
        }
        // "Updated" means the reference was already stored before this run, counted once per
        // document written. With 10 documents, 4 already stored and 1 error among the others,
        // inserted is 5 and updated is 4.
        int updated = (int) documents.stream().filter(document -> existing.contains(document.cadastralReference()) && !failed.contains(document)).count();
        return new ImportCounts(documents.size() - updated - errors, updated, errors, summary.toString());
    }
    /**
     * Holds the counts for one run. status() gives SUCCEEDED with no errors, PARTIAL_FAILURE when
     * errors occur alongside at least one written row, and FAILED when nothing was written. For
     * example, 3 inserted, 0 updated and 2 errors gives PARTIAL_FAILURE.
     */
    private record ImportCounts(int inserted, int updated, int errors, String summary) {
        String status() { return errors == 0 ? "SUCCEEDED" : inserted + updated > 0 ? "PARTIAL_FAILURE" : "FAILED"; }
    }

    /**
     * Throws IllegalArgumentException for an unknown id instead of returning an empty result.
     */
    public ImportJob findJob(long jobId) {
        return jobs.findById(jobId).orElseThrow(() -> new IllegalArgumentException("Import job not found: " + jobId));
    }
}
