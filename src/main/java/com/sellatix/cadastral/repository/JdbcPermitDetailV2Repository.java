/*
 * Reads published permit records and their history over JDBC for search, detail, parcel,
 * provenance and timeline lookups. Record queries start from the shared COLUMNS select, and each
 * caller appends its own AND clauses and ordering. In COLUMNS, applicant and site fields are
 * withheld once a permit has evidence and the field's retention deadline has passed. The timeline
 * path checks that the permit is published, counts and pages its history entries, and loads
 * provenance for the page in one extra query. It then reveals protected change maps through
 * ProtectedEvidencePayload and cuts them down to an allowlist of projection fields.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.exception.PermitNotFoundException;
import com.sellatix.cadastral.ingestion.document.ProtectedEvidencePayload;
import com.sellatix.cadastral.model.PermitRecord;
import com.sellatix.cadastral.model.PermitTimelineEvent;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;

@Repository
public class JdbcPermitDetailV2Repository {

    /**
     * Allowlist used by safeProjectionMap; any other key in a revealed history map is dropped, so
     * both the changed-field names and the optional before/after values are limited to these nine
     * fields.
     */
    private static final Set<String> TIMELINE_PROJECTION_FIELDS=Set.of(
            "permitReference","family","status","depositDate","decisionDate",
            "workDescription","parcelReferenceOriginal","procedureCategory","procedureCategoryOriginal");

    /**
     * Ends at "published = TRUE" with no trailing clause, so callers must append conditions that
     * start with " AND" and add their own ORDER BY. A personal field is returned only when the
     * permit has no permit_evidence row or that field's retention deadline is still in the future;
     * otherwise it comes back null under the same alias, which mapRecord reads unchanged.
     */
    private static final String COLUMNS = """
            SELECT id, source_id, run_id, parcel_id, permit_reference, source_record_reference,
                   procedure_category, procedure_category_original, permit_family,
                   issuing_organization, permit_type, status, original_status,
                   parcel_reference_original, deposit_date, decision_date,
                   CASE WHEN NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)
                              OR applicant_name_retention_deadline>CURRENT_TIMESTAMP THEN applicant_name END AS applicant_name,
                   CASE WHEN NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)
                              OR applicant_address_retention_deadline>CURRENT_TIMESTAMP THEN applicant_address END AS applicant_address,
                   CASE WHEN NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)
                              OR work_description_retention_deadline>CURRENT_TIMESTAMP THEN work_description END AS work_description,
                   CASE WHEN NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)
                              OR site_address_retention_deadline>CURRENT_TIMESTAMP THEN site_address END AS site_address,
                   display_date, observed_at
            FROM permit_records
            WHERE published = TRUE
            """;

    private final JdbcTemplate jdbc;
    private final ProtectedEvidencePayload protection;
    private final ObjectMapper mapper;

    public JdbcPermitDetailV2Repository(JdbcTemplate jdbc,ProtectedEvidencePayload protection,
                                        ObjectMapper mapper) {
        this.jdbc = jdbc;
        this.protection=protection;
        this.mapper=mapper;
    }

    /**
     * The same WHERE fragment and parameter list feed both the COUNT and the paged data query, so
     * the total always reflects the same filters. page is zero-based, as used for the offset, and
     * pageSize must be positive because it is the divisor for totalPages.
     */
    public SearchResult searchV2(String query, String procedureCategory, int page, int pageSize) {
        // Build dynamic WHERE clauses
        StringBuilder where = new StringBuilder();
        List<Object> params = new ArrayList<>();

        if (query != null && !query.isBlank()) {
            // Example: a query of "  12B " becomes "%12B%", a case-insensitive substring match
            // under ILIKE.
            String pattern = "%" + query.trim() + "%";
            where.append(" AND (permit_reference ILIKE ? OR source_record_reference ILIKE ?\n"
                    + "      OR parcel_reference_original ILIKE ?\n"
                    + "      OR ((NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)\n"
                    + "            OR work_description_retention_deadline>CURRENT_TIMESTAMP)\n"
                    + "           AND work_description ILIKE ?)\n"
                    + "      OR ((NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=permit_records.id)\n"
                    + "            OR site_address_retention_deadline>CURRENT_TIMESTAMP)\n"
                    + "           AND site_address ILIKE ?))\n");
            // Five copies, one per ? in the fragment above. Work description and site address
            // match only under the same retention condition COLUMNS uses for display, so a
            // withheld value cannot make a row match.
            params.addAll(List.of(pattern, pattern, pattern, pattern, pattern));
        }

        // The literal "UNKNOWN" selects rows with a null category instead of matching a stored
        // value; a null or blank category applies no filter.
        if ("UNKNOWN".equals(procedureCategory)) {
            where.append(" AND procedure_category IS NULL");
        } else if (procedureCategory != null && !procedureCategory.isBlank()) {
            where.append(" AND procedure_category = ?");
            params.add(procedureCategory);
        }

        // Count query
        String countSql = "SELECT COUNT(*) FROM permit_records WHERE published = TRUE" + where;
        int totalCount = jdbc.queryForObject(countSql, Integer.class, params.toArray());

        // Data query with pagination
        List<Object> dataParams = new ArrayList<>(params);
        dataParams.add(pageSize);
        // LIMIT and OFFSET are added after the filter parameters to match the placeholder order in
        // dataSql. The offset is computed as a long so the product cannot overflow int; page 2
        // with pageSize 20 gives LIMIT 20 OFFSET 40.
        dataParams.add((long) page * pageSize);

        // id breaks ties on observed_at, so the order is total and pages neither overlap nor skip
        // rows.
        String dataSql = COLUMNS + where + " ORDER BY observed_at DESC, id DESC LIMIT ? OFFSET ?";

        List<PermitRecord> results = jdbc.query(dataSql, this::mapRecord, dataParams.toArray());

        // Ceiling division: 41 rows at pageSize 20 give (41+19)/20 = 3 pages, and 0 rows give 0
        // pages.
        int totalPages = (totalCount + pageSize - 1) / pageSize;
        Pagination pagination = new Pagination(page, pageSize, totalCount, totalPages);

        return new SearchResult(results, pagination);
    }

    /**
     * Returns null instead of throwing when the id is absent or unpublished, so callers must
     * check.
     */
    public PermitRecord findV2ById(long id) {
        List<PermitRecord> results = jdbc.query(
                COLUMNS + " AND id = ?",
                this::mapRecord,
                id);
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Matches permits through an ACTIVE permit_links row for the parcel, not through the record's
     * own parcel_id column.
     */
    public List<PermitRecord> findV2ByParcelId(long parcelId) {
        return jdbc.query(
                COLUMNS + """
                 AND EXISTS (
                     SELECT 1 FROM permit_links pl
                     WHERE pl.permit_id = permit_records.id
                       AND pl.parcel_id = ?
                       AND pl.status = 'ACTIVE'
                 )
                 ORDER BY observed_at DESC, id DESC
                """,
                this::mapRecord,
                parcelId);
    }

    /**
     * Returns every published record that shares the given record's source_id, including that
     * record if it is published. For an unknown id the subquery yields NULL and no row matches, so
     * the list is empty.
     */
    public List<PermitRecord> findProvenance(long id) {
        return jdbc.query(
                COLUMNS + " AND source_id = (SELECT source_id FROM permit_records WHERE id = ?)"
                        + " ORDER BY observed_at DESC, id DESC",
                this::mapRecord,
                id);
    }

    /**
     * This overload leaves the before, after and change values out and exposes only the sorted
     * names of the changed fields.
     */
    public TimelineResult timeline(long permitId,int page,int pageSize){
        return timeline(permitId,page,pageSize,false);
    }

    /**
     * Checks that the permit exists and is published before loading history, so a missing permit
     * raises PermitNotFoundException instead of returning an empty page. pageSize is capped at
     * 100.
     */
    public TimelineResult timeline(long permitId,int page,int pageSize,boolean includeProtectedValues){
        if(permitId<=0) throw new IllegalArgumentException("Permit ID must be positive");
        if(page<0||pageSize<1||pageSize>100) throw new IllegalArgumentException("Pagination is invalid");
        Integer exists=jdbc.queryForObject("""
                SELECT COUNT(*) FROM permit_records WHERE id=? AND published=TRUE""",Integer.class,permitId);
        if(exists==null||exists==0) throw new PermitNotFoundException(permitId);
        // Counts every history entry, including entries whose protected values have expired,
        // because the paged query returns those rows too.
        int totalCount=jdbc.queryForObject("""
                SELECT COUNT(*) FROM permit_history_entries WHERE permit_id=?""",Integer.class,permitId);
        // Entries with no effective date sort last; effective_date takes precedence over the date
        // part of effective_at, and ties fall back to observed_at and then id. After an entry's
        // retention deadline the protected columns come back null. The LEFT JOIN keeps entries
        // without evidence, whose digest is null, and a null event_kind is mapped to
        // "LEGACY_BASELINE".
        List<TimelineRow> rows=jdbc.query("""
                SELECT h.id, h.effective_date, h.effective_at, h.observed_at, h.status, h.event_kind, h.date_kind,
                       h.source_record_reference, h.page_number, h.record_location, h.evidence_id,
                       CASE WHEN h.retention_deadline>CURRENT_TIMESTAMP THEN h.before_values END AS before_values,
                       CASE WHEN h.retention_deadline>CURRENT_TIMESTAMP THEN h.after_values END AS after_values,
                       CASE WHEN h.retention_deadline>CURRENT_TIMESTAMP THEN h.projection_changes END AS projection_changes,
                       e.evidence_digest
                  FROM permit_history_entries h
                  LEFT JOIN permit_evidence e ON e.id=h.evidence_id
                 WHERE h.permit_id=?
                 ORDER BY CASE WHEN COALESCE(h.effective_date, h.effective_at::date) IS NULL THEN 1 ELSE 0 END,
                          COALESCE(h.effective_date, h.effective_at::date), h.observed_at, h.id
                 LIMIT ? OFFSET ?
                """,(rs,rowNum)->new TimelineRow(rs.getLong("id"),
                        rs.getObject("effective_date",java.time.LocalDate.class)!=null
                                ? rs.getObject("effective_date",java.time.LocalDate.class)
                                : rs.getObject("effective_at",OffsetDateTime.class)==null ? null
                                : rs.getObject("effective_at",OffsetDateTime.class).toLocalDate(),
                        rs.getTimestamp("observed_at").toInstant(),
                        rs.getString("status"),
                        rs.getString("event_kind")==null?"LEGACY_BASELINE":rs.getString("event_kind"),
                        rs.getString("date_kind"),
                        rs.getString("source_record_reference"),
                        (Integer) rs.getObject("page_number"),
                        rs.getString("record_location"),
                        (Long) rs.getObject("evidence_id"),
                        rs.getBytes("before_values"), rs.getBytes("after_values"),
                        rs.getBytes("projection_changes"), rs.getString("evidence_digest")
                        ),permitId,pageSize,(long)page*pageSize);
        // One query covers the whole page instead of one query per row.
        Map<Long,List<PermitTimelineEvent.Provenance>> provenanceByEventId=loadTimelineProvenance(rows);
        // The change map is revealed once per row and reused: its sorted keys are always returned,
        // and the map itself only when includeProtectedValues is set. A row without changes or
        // without a digest gets an empty field list.
        List<PermitTimelineEvent> results=rows.stream().map(row->{
            Map<String,Object> changes=safeProjectionMap(revealMap(row.projectionChanges(),"permit-history-changes:v1:",
                    row.evidenceDigest()));
            return new PermitTimelineEvent(row.id(),row.effectiveDate(),row.observedAt(),
                row.status(),row.eventKind(),row.dateKind(),row.sourceRecordReference(),row.pageNumber(),
                row.recordLocation(),provenanceByEventId.getOrDefault(row.id(),List.of()),
                changes==null?List.of():changes.keySet().stream().sorted().toList(),
                includeProtectedValues?safeProjectionMap(revealMap(row.beforeValues(),"permit-history-before:v1:",row.evidenceDigest())):null,
                includeProtectedValues?safeProjectionMap(revealMap(row.afterValues(),"permit-history-after:v1:",row.evidenceDigest())):null,
                includeProtectedValues?changes:null);
        }).toList();
        int totalPages=(totalCount+pageSize-1)/pageSize;
        return new TimelineResult(results,new Pagination(page,pageSize,totalCount,totalPages));
    }

    /**
     * Returns null when the payload or the digest is missing, so expired entries and entries
     * without evidence yield no values. The context passed to reveal is the prefix followed by the
     * digest, so before, after and change values of the same evidence each use a distinct context.
     * A payload that is not valid JSON surfaces as IllegalStateException.
     */
    private Map<String,Object> revealMap(byte[] protectedValue,String contextPrefix,String evidenceDigest){
        if(protectedValue==null||evidenceDigest==null) return null;
        try{
            return mapper.readValue(protection.reveal(protectedValue,contextPrefix+evidenceDigest),Map.class);
        }catch(JacksonException exception){
            throw new IllegalStateException("Protected permit history could not be decoded",exception);
        }
    }

    /**
     * Keeps only allowlisted fields and returns an unmodifiable map, which may hold null values.
     */
    private Map<String,Object> safeProjectionMap(Map<String,Object> values){
        if(values==null) return null;
        // LinkedHashMap keeps the revealed map's key order. A null input returns null, not an
        // empty map, which timeline relies on to tell "no data" apart.
        Map<String,Object> safe=new LinkedHashMap<>();
        values.forEach((field,value)->{
            if(TIMELINE_PROJECTION_FIELDS.contains(field)) safe.put(field,value);
        });
        return Collections.unmodifiableMap(safe);
    }

    private Map<Long,List<PermitTimelineEvent.Provenance>> loadTimelineProvenance(List<TimelineRow> rows){
        // Only entries tied to evidence can have provenance; the other rows get an empty list
        // through getOrDefault in timeline.
        List<Long> historyIds=rows.stream().filter(row->row.evidenceId()!=null).map(TimelineRow::id).toList();
        if(historyIds.isEmpty()) return Map.of();
        // One placeholder per id, so three ids give "?,?,?". The list holds at most one page,
        // which is at most 100 ids.
        String placeholders=String.join(",",Collections.nCopies(historyIds.size(),"?"));
        // pages is read as an SQL array and cast to Integer[], so the column must hold integer
        // elements and must not be null.
        List<ProvenanceRow> provenanceRows=jdbc.query("""
                SELECT h.id AS history_id, p.source_id, s.organization_name, d.origin,
                       p.pages, p.record_location
                  FROM permit_history_entries h
                  JOIN permit_evidence_provenance p ON p.evidence_id=h.evidence_id
                  JOIN permit_sources s ON s.id=p.source_id
                  LEFT JOIN source_documents d ON d.id=p.version_id
                 WHERE h.id IN (
                """+placeholders+") ORDER BY p.source_id, p.version_id, p.id",
                (rs,rowNum)->new ProvenanceRow(rs.getLong("history_id"),rs.getLong("source_id"),
                        rs.getString("organization_name"),rs.getString("origin"),
                        Arrays.stream((Integer[]) rs.getArray("pages").getArray()).toList(),
                        rs.getString("record_location")),historyIds.toArray());
        Map<Long,List<PermitTimelineEvent.Provenance>> result=new LinkedHashMap<>();
        // Groups rows by history id while keeping the query's order by source, version and
        // provenance id inside each list.
        for(ProvenanceRow row:provenanceRows)
            result.computeIfAbsent(row.historyId(),ignored->new ArrayList<>())
                    .add(new PermitTimelineEvent.Provenance(row.sourceId(),row.sourceName(),
                            row.origin(),row.pages(),row.recordLocation()));
        // Each list and the map are copied into unmodifiable collections. Map.copyOf does not keep
        // the key order, which does not matter because timeline only looks entries up by id.
        result.replaceAll((ignored,value)->List.copyOf(value));
        return Map.copyOf(result);
    }

    /**
     * parcel_id is read as an object so a SQL NULL stays null. observed_at is dereferenced without
     * a null check, so every row must have one.
     */
    private PermitRecord mapRecord(ResultSet rs, int row) throws SQLException {
        return new PermitRecord(
                rs.getLong("id"),
                rs.getLong("source_id"),
                rs.getLong("run_id"),
                (Long) rs.getObject("parcel_id"),
                rs.getString("permit_reference"),
                rs.getString("source_record_reference"),
                rs.getString("procedure_category"),
                rs.getString("procedure_category_original"),
                rs.getString("permit_family"),
                rs.getString("issuing_organization"),
                rs.getString("permit_type"),
                rs.getString("status"),
                rs.getString("original_status"),
                rs.getString("parcel_reference_original"),
                rs.getObject("deposit_date", LocalDate.class),
                rs.getObject("decision_date", LocalDate.class),
                rs.getString("applicant_name"),
                rs.getString("applicant_address"),
                rs.getString("work_description"),
                rs.getString("site_address"),
                rs.getObject("display_date", LocalDate.class),
                rs.getTimestamp("observed_at").toInstant()
        );
    }

    public record SearchResult(List<PermitRecord> results, Pagination pagination) {
    }

    /**
     * page is zero-based, and totalPages is the ceiling of totalCount divided by pageSize.
     */
    public record Pagination(int page, int pageSize, int totalCount, int totalPages) {
    }

    public record TimelineResult(List<PermitTimelineEvent> results,Pagination pagination){}

    /**
     * Raw history row whose protected byte columns have not yet been revealed or filtered.
     */
    private record TimelineRow(long id,LocalDate effectiveDate,Instant observedAt,String status,
                               String eventKind,String dateKind,
                               String sourceRecordReference,Integer pageNumber,String recordLocation,
                               Long evidenceId,byte[] beforeValues,byte[] afterValues,
                               byte[] projectionChanges,String evidenceDigest){}
    private record ProvenanceRow(long historyId,long sourceId,String sourceName,String origin,
                                 List<Integer> pages,String recordLocation){}
}
