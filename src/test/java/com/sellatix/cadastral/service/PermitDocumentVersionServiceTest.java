package com.sellatix.cadastral.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Mode;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes.Origin;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.PublicationSummary;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.VersionSummary;
import com.sellatix.cadastral.service.PermitVersionPublisher.DocumentOutcome;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class PermitDocumentVersionServiceTest {
    private static final Instant NOW = Instant.parse("2024-06-10T12:00:00Z");
    private static final String CHECKSUM = "a".repeat(64);

    private final PermitDocumentVersionService versions =
            new PermitDocumentVersionService(new PermitCollectionProperties());

    @Test
    void fetchesWithoutPreviousVersionAndReportsNew() {
        var decision = versions.decide(null, null, null, "f1", NOW);

        assertTrue(decision.fetchRequired());
        assertFalse(versions.canReuse(null, CHECKSUM, decision));
        assertEquals(DocumentOutcome.NEW, versions.outcome(null, CHECKSUM));
    }

    @Test
    void carriesForwardOnlyWhileFingerprintIsUnchangedAndVerificationIsNotDue() {
        VersionSummary previous = version();
        PublicationSummary recent = publication("f1", NOW.minus(Duration.ofDays(1)));

        var unchanged = versions.decide(Mode.INCREMENTAL, recent, previous, "f1", NOW);
        var changed = versions.decide(Mode.INCREMENTAL, recent, previous, "f2", NOW);
        var due = versions.decide(Mode.INCREMENTAL, publication("f1", NOW.minus(Duration.ofDays(7))),
                previous, "f1", NOW);

        assertFalse(unchanged.fetchRequired());
        assertTrue(changed.fetchRequired());
        assertTrue(due.fetchRequired());
        assertTrue(versions.canReuse(previous, CHECKSUM, changed));
        assertFalse(versions.canReuse(previous, "b".repeat(64), changed));
        assertEquals(DocumentOutcome.UNCHANGED, versions.outcome(previous, CHECKSUM));
        assertEquals(DocumentOutcome.CHANGED, versions.outcome(previous, "b".repeat(64)));
    }

    private static VersionSummary version() {
        return new VersionSummary(5, 1, 3L, 9L, "REMOTE", "a.pdf", CHECKSUM, 100L, "COMPLETE",
                "municipal-table", "1.0", 9L, 11L, "AVAILABLE", NOW.minus(Duration.ofDays(30)),
                NOW.plus(Duration.ofDays(300)));
    }

    private static PublicationSummary publication(String contentFingerprint, Instant verifiedAt) {
        return new PublicationSummary(3, 1, "doc-1", Origin.REMOTE, null, "Avis", "a.pdf", "pdf",
                null, null, null, false, true, "done", contentFingerprint, "1", verifiedAt, verifiedAt,
                7L, 5L, verifiedAt, "PRESENT", contentFingerprint, "l", "d");
    }
}
