/*
 * Maps a permit's free-text parcel reference to parcel ids in the permit's own commune. It tries
 * the exact stored reference first and then a parsed section with its numbers. Whenever the answer
 * is not unique it returns an empty list. When lock is true, FOR SHARE OF p keeps the matched
 * parcel rows unchanged until the caller's transaction ends.
 */
package com.sellatix.cadastral.repository;

import com.sellatix.cadastral.ingestion.reconciliation.PermitParcelReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.stereotype.Repository;

@Repository
public class JdbcPermitParcelReferenceRepository {
    private final JdbcTemplate jdbc;
    public JdbcPermitParcelReferenceRepository(JdbcTemplate jdbc){this.jdbc=jdbc;}

    /** Resolves the exact stored or parsed bare parcel reference within the permit's commune; ambiguous matches resolve to an empty list. */
    public List<Long> resolve(String ref, long permitId, boolean lock) {
        String lockClause=lock?" FOR SHARE OF p":"";
        // The comparison ignores case and outer whitespace, and LIMIT 2 is enough to tell one
        // match from several. An unknown permitId joins nothing, so the code falls through to the
        // parsed path, which finds nothing either.
        List<Long> exact=jdbc.query("SELECT p.id FROM parcels p JOIN permit_records pr ON pr.id=?\n WHERE p.commune_code=pr.commune_code\n   AND UPPER(BTRIM(p.cadastral_reference))=UPPER(BTRIM(?))\n ORDER BY p.id LIMIT 2\n"+lockClause, (r,i)->r.getLong(1), permitId, ref);
        if (!exact.isEmpty()) return exact.size()==1?exact:List.of();
        Optional<PermitParcelReference> bare=PermitParcelReference.parseBare(ref);
        if (bare.isEmpty()) return List.of();
        PermitParcelReference parsed=bare.get();
        // Repeated numbers make the reference ambiguous. Example: [12, 12] returns an empty list.
        if (parsed.numbers().stream().distinct().count()!=parsed.numbers().size()) return List.of();
        // The numbers travel as one comma-joined string that the query turns into an integer
        // array. Example: [12, 15] becomes "12,15". Matches are then grouped by numero.
        String numbers=parsed.numbers().stream().map(String::valueOf).collect(Collectors.joining(","));
        Map<Integer,List<Long>> candidates=new LinkedHashMap<>();
        RowCallbackHandler collectMatches=rs->candidates.computeIfAbsent(rs.getInt("numero"),k->new ArrayList<>()).add(rs.getLong("id"));
        jdbc.query("SELECT p.id, p.numero FROM parcels p JOIN permit_records pr ON pr.id=?\n WHERE p.commune_code=pr.commune_code AND p.section=?\n   AND p.numero=ANY(string_to_array(?, ',')::integer[])\n ORDER BY p.id\n"+lockClause,
            collectMatches, permitId, parsed.section(), numbers);
        // Every parsed number must match exactly one parcel in the section. A missing number or a
        // duplicate match gives an empty list.
        if (parsed.numbers().stream().anyMatch(n->!candidates.containsKey(n) || candidates.get(n).size()!=1)) return List.of();
        // The ids keep the order of the parsed numbers.
        List<Long> ids=parsed.numbers().stream().map(n->candidates.get(n).getFirst()).toList();
        return ids.stream().distinct().count()==ids.size()?ids:List.of();
    }
}
