/*
 * Reads the permits shown for one parcel: ACTIVE links joined to published permit records, newest
 * link first. Each result carries the link's own status and type plus the permit's status.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.model.PermitLink;

import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcPermitLinkRepository implements PermitLinkRepository {

    private final JdbcTemplate jdbcTemplate;

    /**
     * Creates a permit-link repository.
     *
     * @param jdbcTemplate JDBC execution support
     */
    public JdbcPermitLinkRepository(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns active, published permit associations for a parcel.
     */
    @Override
    public List<PermitLink> findByParcelId(long parcelId) {
        // The work description is returned only while the permit has no evidence rows or its
        // retention deadline is still in the future; otherwise the column comes back null. A link
        // to an unpublished permit is dropped by the join rather than returned empty.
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
                """, (resultSet, rowNumber) -> new PermitLink(
                resultSet.getLong("id"),
                resultSet.getLong("parcel_id"),
                resultSet.getLong("permit_id"),
                resultSet.getString("status"),
                resultSet.getString("permit_type"),
                resultSet.getTimestamp("linked_date").toInstant(),
                resultSet.getString("work_description"),
                resultSet.getString("permit_status")
        ), parcelId);
    }
}
