package com.sellatix.cadastral.service;

import com.sellatix.cadastral.config.PermitCollectionProperties;
import com.sellatix.cadastral.model.collection.PermitCollectionTypes;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.PublicationSummary;
import com.sellatix.cadastral.repository.JdbcPermitCollectionRepository.VersionSummary;

import java.time.Duration;
import java.time.Instant;

import org.springframework.stereotype.Service;

/** Decides whether a remote publication's bytes must be fetched again and what changed. */
@Service
public class PermitDocumentVersionService {
    private final PermitCollectionProperties properties;

    public PermitDocumentVersionService(PermitCollectionProperties properties) {
        this.properties = properties;
    }

    /**
     * reusable is true when the previous version may be carried forward if its bytes turn out
     * identical: its extraction is complete and its content is still stored.
     */
    public record Decision(boolean fetchRequired, boolean reusable) {
    }

    public Duration verificationInterval() {
        return Duration.ofDays(properties.getContentRecheckDays());
    }

    /**
     * Due within the scheduler's lead window, so a publication picked for content verification is
     * not skipped for being a few minutes early. Never-verified publications are always due.
     */
    public boolean isVerificationDue(PublicationSummary publication, Instant now) {
        Instant verified = publication.lastContentVerifiedAt();
        return verified == null || !verified.plus(verificationInterval())
                .minusMillis(properties.getContentRecheckLeadMs()).isAfter(now);
    }

    /**
     * A fetch is required without a previous version, during an initial discovery, when the
     * previous version cannot be reused, when the metadata fingerprint differs from the one last
     * verified against the bytes, or when verification is due. mode is null outside full
     * discovery.
     */
    public Decision decide(PermitCollectionTypes.Mode mode, PublicationSummary previousPublication,
            VersionSummary previousVersion, String combinedFingerprint, Instant now) {
        if (previousVersion == null) {
            return new Decision(true, false);
        }
        boolean reusable = "COMPLETE".equals(previousVersion.extractionStatus())
                && "AVAILABLE".equals(previousVersion.availability());
        boolean fetch = !reusable
                || mode == PermitCollectionTypes.Mode.INITIAL
                || previousPublication == null
                || combinedFingerprint == null
                || !combinedFingerprint.equals(previousPublication.contentMetadataFingerprint())
                || isVerificationDue(previousPublication, now);
        return new Decision(fetch, reusable);
    }

    public boolean canReuse(VersionSummary previous, String checksum, Decision decision) {
        return previous != null && decision.reusable() && previous.contentChecksum() != null
                && previous.contentChecksum().equals(checksum);
    }

    public PermitVersionPublisher.DocumentOutcome outcome(VersionSummary previous, String checksum) {
        if (previous == null) {
            return PermitVersionPublisher.DocumentOutcome.NEW;
        }
        return checksum.equals(previous.contentChecksum())
                ? PermitVersionPublisher.DocumentOutcome.UNCHANGED
                : PermitVersionPublisher.DocumentOutcome.CHANGED;
    }
}
