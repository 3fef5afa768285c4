package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.PermitHistoryEntry;
import com.sellatix.cadastral.model.PermitRecord;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

/** JDBC repository that exposes only published permit records. */
@Repository
public class JdbcPermitRecordRepository implements PermitRecordRepository {

  /**
   * Base query for every published-record read. Rows without a procedure_category are excluded.
   * Each personal or free-text field is returned only while its retention deadline is in the
   * future, or when the permit has no permit_evidence rows; otherwise it reads as NULL. The text
   * must end in its WHERE clause so filters can be appended with AND. It must also keep the
   * literal WHERE published = TRUE, because count splits on it.
   */
  private static final String COLUMNS =
      """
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
      WHERE published = TRUE AND procedure_category IS NOT NULL
      """;

  private final JdbcTemplate jdbcTemplate;

  public JdbcPermitRecordRepository(JdbcTemplate jdbcTemplate) {
    this.jdbcTemplate = jdbcTemplate;
  }

  /**
   * Returns a paginated, newest-first list of published permit records.
   *
   * <p>All filter parameters are optional: {@code null} or blank values are excluded from the WHERE
   * clause. The same {@code WHERE} block is reused by {@link #count} to keep both queries in sync.
   *
   * @param query case-insensitive substring search across permit reference, record ref, and parcel ref; optional
   * @param parcelId restrict to permits linked to this parcel ID; optional
   * @param organization case-insensitive match on {@code issuing_organization}; optional
   * @param status exact match on {@code status}; optional
   * @param procedureCategory exact match on procedure category; optional
   * @param page zero-based page index
   * @param pageSize maximum records to return
   */
  @Override
  public List<PermitRecord> search(
      String query,
      Long parcelId,
      String organization,
      String status,
      String procedureCategory,
      int page,
      int pageSize) {
    var querySpec = query(query, parcelId, organization, status, procedureCategory);
    // id DESC breaks ties between equal observed_at values so page boundaries stay stable.
    querySpec.sql.append(" ORDER BY observed_at DESC, id DESC LIMIT ? OFFSET ?");
    querySpec.parameters.add(pageSize);
    // Widened to long before multiplying so large page numbers can't overflow int; page 3 with
    // pageSize 50 gives OFFSET 150.
    querySpec.parameters.add((long) page * pageSize);
    return jdbcTemplate.query(querySpec.sql.toString(), this::mapRecord, querySpec.parameters.toArray());
  }

  /**
   * Returns the total count of published permit records matching the same filters as {@link #search}.
   *
   * <p>Builds a {@code SELECT COUNT(*) …} query from the same {@code WHERE … AND} fragment so that
   * {@code search} and {@code count} always apply identical filtering logic without duplicating it.
   * Everything up to and including the first {@code WHERE published = TRUE} is replaced by the
   * count prefix, keeping only the filter fragment that follows it.
   */
  @Override
  public long count(
      String query, Long parcelId, String organization, String status, String procedureCategory) {
    var querySpec = query(query, parcelId, organization, status, procedureCategory);
    // Replace the SELECT column list with a COUNT(*); keep only the WHERE…AND block.
    querySpec.sql.replace(
        0,
        querySpec.sql.length(),
        "SELECT COUNT(*) FROM permit_records WHERE published = TRUE"
            + querySpec.sql.substring(
                querySpec.sql.indexOf("WHERE published = TRUE") + "WHERE published = TRUE".length()));
    // The dropped prefix holds no placeholders, so the parameter list built for search still lines
    // up with the count SQL.
    return jdbcTemplate.queryForObject(
        querySpec.sql.toString(), Long.class, querySpec.parameters.toArray());
  }

  @Override
  public Optional<PermitRecord> findPublishedById(long id) {
    // Shares the COLUMNS filter, so a published record with a NULL procedure_category is reported
    // as absent here.
    return jdbcTemplate
        .query(COLUMNS + " AND id = ?", this::mapRecord, id)
        .stream()
        .findFirst();
  }

  @Override
  public boolean requiresV2(long id) {
    // True exactly for the published rows that COLUMNS hides; a NULL result counts as false.
    var required = jdbcTemplate.queryForObject("""
        SELECT EXISTS(SELECT 1 FROM permit_records WHERE id=? AND published=TRUE
          AND procedure_category IS NULL)
        """, Boolean.class, id);
    return Boolean.TRUE.equals(required);
  }

  /**
   * Returns all published permits actively linked to {@code parcelId}, ordered newest-first.
   */
  @Override
  public List<PermitRecord> findPublishedByParcelId(long parcelId) {
    // Matches through ACTIVE rows in permit_links, not the permit's own parcel_id column, which is
    // the same condition search uses for its parcelId filter.
    return jdbcTemplate.query(COLUMNS + """
         AND EXISTS (
             SELECT 1 FROM permit_links pl
             WHERE pl.permit_id = permit_records.id
               AND pl.parcel_id = ?
               AND pl.status = 'ACTIVE'
         )
         ORDER BY observed_at DESC, id DESC
        """, this::mapRecord, parcelId);
  }

  @Override
  public List<PermitHistoryEntry> history(long permitId) {
    // Chronological order: effective_at when set, otherwise observed_at, with id as tie-breaker.
    // effective_at and page_number may be NULL and map to null; observed_at is read as always
    // present.
    return jdbcTemplate.query("""
        SELECT id, permit_id, effective_at, observed_at, status, original_status,
               source_record_reference, page_number, record_location
        FROM permit_history_entries
        WHERE permit_id = ?
        ORDER BY COALESCE(effective_at, observed_at), id
        """, (resultSet, rowNumber) -> new PermitHistoryEntry(
        resultSet.getLong("id"),
        resultSet.getLong("permit_id"),
        resultSet.getTimestamp("effective_at") == null ? null : resultSet.getTimestamp("effective_at").toInstant(),
        resultSet.getTimestamp("observed_at").toInstant(),
        resultSet.getString("status"),
        resultSet.getString("original_status"),
        resultSet.getString("source_record_reference"),
        (Integer) resultSet.getObject("page_number"),
        resultSet.getString("record_location")), permitId);
  }

  /**
   * Null or blank filters add nothing; text filters that are present are trimmed before binding.
   */
  private Query query(
      String value, Long parcelId, String organization, String status, String category) {
    var query = new Query(new StringBuilder(COLUMNS), new ArrayList<>());
    if (value != null && !value.isBlank()) {
      // The one search term is bound three times, once per ILIKE, wrapped in % for a substring
      // match: "  AB12 " becomes "%AB12%".
      query.add(
          "(permit_reference ILIKE ? OR source_record_reference ILIKE ? OR parcel_reference_original ILIKE ?)",
          "%" + value.trim() + "%",
          "%" + value.trim() + "%",
          "%" + value.trim() + "%");
    }
    if (parcelId != null) {
      query.add(
          "EXISTS (SELECT 1 FROM permit_links pl WHERE pl.permit_id = permit_records.id AND pl.parcel_id = ? AND pl.status = 'ACTIVE')",
          parcelId);
    }
    if (organization != null && !organization.isBlank()) {
      // No wildcards are added, so this is a case-insensitive match on the whole value; status and
      // category below use case-sensitive equality.
      query.add("issuing_organization ILIKE ?", organization.trim());
    }
    if (status != null && !status.isBlank()) {
      query.add("status = ?", status.trim());
    }
    if (category != null && !category.isBlank()) {
      query.add("procedure_category = ?", category.trim());
    }
    return query;
  }

  /**
   * Maps one row of {@link #COLUMNS} to a {@link PermitRecord}.
   *
   * <p>{@code parcel_id} uses {@code getObject} instead of {@code getLong} so that a SQL NULL
   * produces Java {@code null} rather than 0, which would otherwise be a valid (non-null) key.
   */
  private PermitRecord mapRecord(ResultSet rs, int row) throws SQLException {
    // The four retention-masked fields may be null even when a value is stored; observed_at is
    // read as non-null.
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
        rs.getTimestamp("observed_at").toInstant());
  }

  /**
   * Mutable SQL + parameter-list builder shared by {@link #search} and {@link #count}.
   *
   * <p>Conditions are appended with {@code " AND expr"} so the base SQL (which already has a
   * {@code WHERE} clause) composes cleanly without additional clause-tracking state.
   */
  private static final class Query {
    private final StringBuilder sql;
    private final List<Object> parameters;

    private Query(StringBuilder sql, List<Object> parameters) {
      this.sql = sql;
      this.parameters = parameters;
    }

    /**
     * Values bind positionally, so they must match the ? placeholders in condition in number and
     * order.
     */
    private void add(String condition, Object... values) {
      sql.append(" AND ").append(condition);
      parameters.addAll(List.of(values));
    }
  }
}
