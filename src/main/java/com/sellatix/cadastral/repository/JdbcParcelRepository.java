/*
 * Reads parcels from PostGIS tables with plain SQL through JdbcTemplate and maps each row to a
 * Parcel with its GeoJSON geometry and its active published permit links. The search and count
 * methods build the same optional filters (reference pattern, zone, in-progress permit), so a page
 * and its total agree. The lookups by id, commune, section or location use fixed queries. Every
 * parcel query goes through mapParcel, which parses the geometry with the shared ObjectMapper and
 * runs one more permits query per parcel row.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.CadastralSection;
import com.sellatix.cadastral.model.Parcel;
import com.sellatix.cadastral.model.PermitLink;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

@Repository
public class JdbcParcelRepository implements ParcelRepository {

    /**
     * SQL fragment that is true when the parcel has an ACTIVE link to a published permit with
     * status OBSERVED or DEPOSITED. It refers to the outer row as parcels.id, so it only works
     * inside a query over the unaliased parcels table. search and count put NOT before it to get
     * the opposite filter.
     */
    private static final String IN_PROGRESS_PERMIT = """
            EXISTS (
                SELECT 1
                FROM permit_records pr
                WHERE pr.published = TRUE
                  AND pr.status IN ('OBSERVED', 'DEPOSITED')
                  AND EXISTS (
                      SELECT 1
                      FROM permit_links pl
                      WHERE pl.permit_id = pr.id AND pl.parcel_id = parcels.id AND pl.status = 'ACTIVE'
                  )
            )
            """;

    /**
     * Shared select list that ends with a newline, so callers can append WHERE without a leading
     * space. The GeoJSON column has no alias, and PostgreSQL names it st_asgeojson, which is the
     * name mapParcel reads.
     */
    private static final String PARCEL_COLUMNS = """
            SELECT id, cadastral_reference, area_sqm, owner_name, zone_code,
                   data_freshness_status, last_synced_at, ST_AsGeoJSON(geometry)
            FROM parcels
            """;

    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;

    public JdbcParcelRepository(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
    }

    @Override
    public List<Parcel> search(String reference) {
        // Page 0 with a page size of Integer.MAX_VALUE gives offset 0, so every match is returned
        // in one list.
        return search(reference, 0, Integer.MAX_VALUE);
    }

    @Override
    public List<Parcel> search(String reference, int page, int pageSize) {
        return search(reference, null, null, page, pageSize);
    }

    @Override
    public List<Parcel> search(String reference, String zoneCode, Boolean activePermit, int page, int pageSize) {
        StringBuilder sql = new StringBuilder(PARCEL_COLUMNS);
        List<Object> parameters = new ArrayList<>();
        // A blank reference adds no filter. This is the first possible condition, so it writes
        // WHERE itself, and its bound pattern makes later conditions join with AND.
        if (reference != null && !reference.isBlank()) {
            sql.append("WHERE LOWER(cadastral_reference) LIKE LOWER(?)");
            parameters.add(searchPattern(reference));
        }
        if (zoneCode != null && !zoneCode.isBlank()) {
            appendCondition(sql, parameters, "zone_code = ?", zoneCode);
        }
        // Null applies no permit filter, true keeps parcels with an in-progress permit, and false
        // keeps those without one. The fragment binds nothing, so null is passed as its parameter.
        if (activePermit != null) {
            appendCondition(
                sql,
                parameters,
                activePermit ? IN_PROGRESS_PERMIT : "NOT " + IN_PROGRESS_PERMIT,
                null);
        }
        sql.append(" ORDER BY cadastral_reference LIMIT ? OFFSET ?");
        parameters.add(pageSize);
        // The cast makes the multiplication run in long, so large pages do not overflow int; page
        // 3 with size 50 gives offset 150.
        parameters.add((long) page * pageSize);
        return jdbcTemplate.query(sql.toString(), this::mapParcel, parameters.toArray());
    }

    @Override
    public long count(String reference) {
        return count(reference, null, null);
    }

    @Override
    public long count(String reference, String zoneCode, Boolean activePermit) {
        // Uses the same filters as search but has no ordering or paging. "FROM parcels" has no
        // trailing newline, so WHERE is added with a leading space.
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM parcels");
        List<Object> parameters = new ArrayList<>();
        if (reference != null && !reference.isBlank()) {
            sql.append(" WHERE LOWER(cadastral_reference) LIKE LOWER(?)");
            parameters.add(searchPattern(reference));
        }
        if (zoneCode != null && !zoneCode.isBlank()) {
            appendCondition(sql, parameters, "zone_code = ?", zoneCode);
        }
        if (activePermit != null) {
            appendCondition(sql, parameters, activePermit ? IN_PROGRESS_PERMIT : "NOT " + IN_PROGRESS_PERMIT, null);
        }
        return jdbcTemplate.queryForObject(sql.toString(), Long.class, parameters.toArray());
    }

    // Starts the WHERE clause while no parameter has been bound yet, otherwise joins with AND.
    private void appendCondition(StringBuilder sql, List<Object> parameters, String condition, Object parameter) {
        // The permit fragment binds no parameter, and both callers append it last, so no later
        // condition depends on this check after it.
        sql.append(parameters.isEmpty() ? " WHERE " : " AND ").append(condition);
        if (parameter != null) {
            parameters.add(parameter);
        }
    }

    @Override
    public Optional<Parcel> findById(long id) {
        List<Parcel> parcels = jdbcTemplate.query(
                PARCEL_COLUMNS + "WHERE id = ?",
                this::mapParcel,
                id);
        // Returns the first row if there is one; no match gives Optional.empty().
        return parcels.stream().findFirst();
    }

    @Override
    public List<Parcel> findByCommuneAndSection(String communeCode, String section, int page, int pageSize) {
        // The section is bound upper-cased with Locale.ROOT, so "ab" is queried as "AB" whatever
        // the default locale is. Rows come back ordered by numero.
        return jdbcTemplate.query("""
                SELECT id, cadastral_reference, area_sqm, owner_name, zone_code,
                       data_freshness_status, last_synced_at, ST_AsGeoJSON(geometry)
                FROM parcels
                WHERE commune_code = ? AND section = ?
                ORDER BY numero
                LIMIT ? OFFSET ?
                """,
                this::mapParcel,
                communeCode,
                section.toUpperCase(Locale.ROOT),
                pageSize,
                (long) page * pageSize);
    }

    @Override
    public List<Parcel> findByCommuneSectionAndNumero(String communeCode, String section, int numero) {
        // Returns every row that matches the commune, the upper-cased section and the numero, in
        // no set order.
        return jdbcTemplate.query("""
                SELECT id, cadastral_reference, area_sqm, owner_name, zone_code,
                       data_freshness_status, last_synced_at, ST_AsGeoJSON(geometry)
                FROM parcels
                WHERE commune_code = ? AND section = ? AND numero = ?
                """,
                this::mapParcel,
                communeCode,
                section.toUpperCase(Locale.ROOT),
                numero);
    }

    @Override
    public List<CadastralSection> findSectionsByCommune(String communeCode) {
        // Gives one CadastralSection per distinct non-null section of the commune, with its parcel
        // count, sorted by section.
        return jdbcTemplate.query("""
                SELECT commune_code, section, COUNT(*) AS parcel_count
                FROM parcels
                WHERE commune_code = ? AND section IS NOT NULL
                GROUP BY commune_code, section
                ORDER BY section
                """,
                (resultSet, rowNumber) -> new CadastralSection(
                        resultSet.getString("commune_code"),
                        resultSet.getString("section"),
                        resultSet.getLong("parcel_count")),
                communeCode);
    }

    @Override
    public List<NearbyParcel> findNearby(double latitude, double longitude, double radiusMetres, int page, int pageSize) {
        // The point is built in SRID 4326 and cast to geography, so radiusMetres is read as metres
        // and distances come back in metres, nearest first.
        String point = "ST_SetSRID(ST_MakePoint(?, ?), 4326)";
        String sql = """
                SELECT id, cadastral_reference, area_sqm, owner_name, zone_code,
                       data_freshness_status, last_synced_at, ST_AsGeoJSON(geometry),
                       ST_Distance(geography(geometry), geography(%s)) AS distance_metres
                FROM parcels
                WHERE ST_DWithin(
                    geography(geometry),
                    geography(%s),
                    ?
                )
                ORDER BY ST_Distance(geography(geometry), geography(%s))
                LIMIT ? OFFSET ?
                """.formatted(point, point, point);
        // ST_MakePoint takes longitude first; the point appears three times in the query.
        List<Object> parameters = List.of(
                longitude,
                latitude,
                longitude,
                latitude,
                radiusMetres,
                longitude,
                latitude,
                pageSize,
                (long) page * pageSize);
        return jdbcTemplate.query(sql, (resultSet, rowNumber) -> {
            Parcel parcel = mapParcel(resultSet, rowNumber);
            return new NearbyParcel(
                    parcel,
                    resultSet.getDouble("distance_metres"));
        }, parameters.toArray());
    }

    /**
     * Each call also runs the permits query for its parcel, so a page of n parcels makes n more
     * queries. A null last_synced_at maps to a null Instant.
     */
    private Parcel mapParcel(ResultSet resultSet, int rowNumber) throws SQLException {
        long parcelId = resultSet.getLong("id");
        return new Parcel(
                parcelId,
                resultSet.getString("cadastral_reference"),
                resultSet.getDouble("area_sqm"),
                resultSet.getString("owner_name"),
                resultSet.getString("zone_code"),
                resultSet.getString("data_freshness_status"),
                resultSet.getTimestamp("last_synced_at") == null ? null : resultSet.getTimestamp("last_synced_at").toInstant(),
                geometry(resultSet.getString("st_asgeojson")),
                permits(parcelId));
    }

    /**
     * Lists ACTIVE links to published permits, newest link first. work_description is filled only
     * when the permit has no evidence rows or its retention deadline is still in the future;
     * otherwise it is null.
     */
    private List<PermitLink> permits(long parcelId) {
        return jdbcTemplate.query("""
                SELECT pl.id, pl.parcel_id, pl.permit_id, pl.status, pl.permit_type, pl.linked_date,
                       CASE WHEN NOT EXISTS (SELECT 1 FROM permit_evidence pe WHERE pe.permit_id=pr.id)
                                  OR pr.work_description_retention_deadline>CURRENT_TIMESTAMP
                            THEN pr.work_description END AS work_description,
                       pr.status AS permit_status
                FROM permit_links pl
                JOIN permit_records pr ON pr.id = pl.permit_id AND pr.published = TRUE
                WHERE pl.parcel_id = ? AND pl.status = 'ACTIVE'
                ORDER BY pl.linked_date DESC
                """,
                (resultSet, rowNumber) -> new PermitLink(
                        resultSet.getLong("id"),
                        resultSet.getLong("parcel_id"),
                        resultSet.getLong("permit_id"),
                        resultSet.getString("status"),
                        resultSet.getString("permit_type"),
                        resultSet.getTimestamp("linked_date").toInstant(),
                        resultSet.getString("work_description"),
                        resultSet.getString("permit_status")),
                parcelId);
    }

    /**
     * A missing "type" or "coordinates" member makes get return null, and the chained call then
     * throws NullPointerException. That exception and any parse error are both wrapped in
     * IllegalStateException.
     */
    private Parcel.Geometry geometry(String geoJson) {
        try {
            JsonNode root = objectMapper.readTree(geoJson);
            return new Parcel.Geometry(root.get("type").asText(), coordinates(root.get("coordinates")));
        } catch (JacksonException | NullPointerException exception) {
            throw new IllegalStateException("Invalid parcel geometry returned by PostGIS", exception);
        }
    }

    private String searchPattern(String reference) {
        // Trims the input and turns * into the % wildcard; if no wildcard remains, it matches as a
        // prefix. For example, "AB*12" becomes "AB%12" and "AB12" becomes "AB12%". The callers
        // lower-case both sides, so matching ignores case.
        String pattern = reference.trim().replace('*', '%');
        return pattern.contains("%") ? pattern : pattern + "%";
    }

    // Walks nested GeoJSON coordinate arrays; a two-number array is treated as a position.
    private List<?> coordinates(JsonNode node) {
        List<Object> values = new ArrayList<>();
        // Nesting depth is kept: the LineString [[1,2],[3,4]] gives [[1.0, 2.0], [3.0, 4.0]], and
        // a Polygon gives one more level of lists, one per ring.
        for (JsonNode child : node) {
            if (child.isArray() && child.size() == 2 && child.get(0).isNumber() && child.get(1).isNumber()) {
                values.add(List.of(child.get(0).asDouble(), child.get(1).asDouble()));
            } else {
                values.add(coordinates(child));
            }
        }
        return values;
    }
}
