/*
 * Turns permit-collection settings into two fixed lists of blocker codes when the object is built.
 * One list is for automated collection. The other is for manual mode, which skips the checks tied
 * to scheduled fetching (cadence, polling, HTTP limits, content rechecks, the global enable flag
 * and the User-Agent contact) but always runs the encryption, retention and storage checks.
 * ready() looks only at the automated list. Readiness of storage and worker isolation comes from
 * the caller as plain flags; the code does not probe them.
 */
package com.sellatix.cadastral.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PermitCollectionReadiness {
    /**
     * Case-insensitive, so the uppercase classes also match lowercase text; the whole value
     * matches if an http(s) URL or an address shaped like an email appears anywhere in it.
     */
    private static final Pattern CONTACT =
            Pattern.compile("(?i).*(?:https?://[^\\s]+|[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}).*");
    private final List<String> blockingCodes;
    private final List<String> manualBlockingCodes;

    /**
     * Assumes production with storage and isolation not ready, so STORAGE_UNAVAILABLE is in both
     * lists and WORKER_ISOLATION_UNAVAILABLE is in the automated list on every instance built this
     * way.
     */
    public PermitCollectionReadiness(PermitCollectionProperties properties) {
        this(properties, true, false, false);
    }

    public PermitCollectionReadiness(PermitCollectionProperties properties,
                                     boolean production,
                                     boolean storageReady,
                                     boolean workerIsolationReady) {
        // Both lists are computed once, up front; later changes to the properties object do not
        // alter the codes this instance reports.
        this.blockingCodes = evaluate(properties, production, storageReady, workerIsolationReady, false);
        this.manualBlockingCodes = evaluate(properties, production, storageReady, workerIsolationReady, true);
    }

    /**
     * When manualWithoutAutomationContact is true, the automation-only checks are skipped and the
     * encryption, retention and storage block runs even outside production.
     */
    private static List<String> evaluate(PermitCollectionProperties p,
                                         boolean production,
                                         boolean storageReady,
                                         boolean workerIsolationReady,
                                         boolean manualWithoutAutomationContact) {
        List<String> blockers = new ArrayList<>();
        // Compares exact strings, so an equivalent spelling such as "PT60M" is still reported as
        // invalid.
        if (!manualWithoutAutomationContact && !List.of("PT1H", "P1D", "P7D", "P30D").contains(p.getCadence())) {
            blockers.add("CADENCE_INVALID");
        }
        // In manual mode only source concurrency, PDF size (at most 20 MiB, 20,971,520 bytes) and
        // page count apply; the bracketed group adds the HTTP limits for automation, including a
        // download deadline no shorter than the connect timeout.
        if (p.getMaxConcurrentSources() < 1 || p.getMaxConcurrentSources() > 2
                || p.getMaxPdfBytes() < 1 || p.getMaxPdfBytes() > 20L * 1024 * 1024
                || p.getMaxPdfPages() < 1 || p.getMaxPdfPages() > 100
                || !manualWithoutAutomationContact && (p.getPollIntervalMs() <= 0 || p.getPollIntervalMs() > 60_000
                || p.getMinHostRequestIntervalMs() < 1_000 || p.getConnectTimeoutMs() < 1
                || p.getConnectTimeoutMs() > 5_000 || p.getDownloadDeadlineMs() < p.getConnectTimeoutMs()
                || p.getDownloadDeadlineMs() > 30_000 || p.getMaxJsonBytes() < 1
                || p.getMaxJsonBytes() > 2L * 1024 * 1024 || p.getMaxHttpAttempts() < 1
                || p.getMaxHttpAttempts() > 3)) {
            blockers.add("COLLECTION_LIMITS_INVALID");
        }
        if (!manualWithoutAutomationContact && (p.getContentRecheckDays() < 1 || p.getContentRecheckDays() > 7)) {
            blockers.add("CONTENT_RECHECK_INTERVAL_INVALID");
        }
        // The lead must be at least one hour, strictly longer than the poll interval and strictly
        // shorter than the recheck window; with 7 days it must stay below 604,800,000 ms.
        if (!manualWithoutAutomationContact
                && (p.getContentRecheckLeadMs() < Duration.ofHours(1).toMillis()
                || p.getContentRecheckLeadMs() <= p.getPollIntervalMs()
                || p.getContentRecheckLeadMs() >= Duration.ofDays(p.getContentRecheckDays()).toMillis())) {
            blockers.add("CONTENT_RECHECK_LEAD_INVALID");
        }
        // Only the exact pair of 120 s lease and 20 s heartbeat passes; any other value, larger or
        // smaller, blocks.
        if (p.getLeaseSeconds() != 120 || p.getHeartbeatSeconds() != 20) {
            blockers.add("COLLECTION_LEASE_INVALID");
        }
        if (p.getParserDeadlineMs() < 1 || p.getParserDeadlineMs() > 60_000
                || p.getParserMaxHeapMb() < 1 || p.getParserMaxHeapMb() > 256
                || p.getParserMaxOutputBytes() < 1 || p.getParserMaxOutputBytes() > 8L * 1024 * 1024) {
            blockers.add("WORKER_LIMITS_INVALID");
        }
        if (!manualWithoutAutomationContact && !p.isEnabled()) {
            blockers.add("COLLECTION_GLOBALLY_DISABLED");
        }
        // The contact is looked for in the User-Agent string.
        if (!manualWithoutAutomationContact && !hasRealContact(p.getUserAgent())) {
            blockers.add("PRODUCTION_CONTACT_MISSING");
        }
        // Production mode and manual mode both require encryption, retention and storage to be in
        // place.
        if (production || manualWithoutAutomationContact) {
            if (!isAes256Key(p.getEncryptionKey())) {
                blockers.add("ENCRYPTION_KEY_MISSING");
            }
            if (blank(p.getEncryptionKeyId())) {
                blockers.add("ENCRYPTION_KEY_ID_MISSING");
            }
            // An unapproved or blank profile is reported alone; completeness is checked only for
            // an approved profile.
            if (blank(p.getRetentionProfile())
                    || !p.getApprovedRetentionProfiles().contains(p.getRetentionProfile())) {
                blockers.add("RETENTION_PROFILE_UNAPPROVED");
            } else if (!p.hasCompleteRetentionProfile(p.getRetentionProfile())) {
                blockers.add("RETENTION_PROFILE_INCOMPLETE");
            }
            // A usable directory still blocks when the caller reports storage as not ready.
            if (!privateWritableDirectory(p.getStorageDirectory()) || !storageReady) {
                blockers.add("STORAGE_UNAVAILABLE");
            }
            if (production
                    && (!"isolated".equals(p.getParserMode()) || !"launcher".equals(p.getWorkerRuntime())
                    || blank(p.getWorkerStagingDirectory()) || !workerIsolationReady)) {
                blockers.add("WORKER_ISOLATION_UNAVAILABLE");
            }
            // Requires exactly 64 lowercase hex characters; uppercase digests fail.
            if (production && (p.getNullableCategoryRollbackArtifactSha256() == null
                    || !p.getNullableCategoryRollbackArtifactSha256().matches("[0-9a-f]{64}"))) {
                blockers.add("NULLABLE_CATEGORY_ROLLBACK_UNVERIFIED");
            }
        }
        // Outside production, only isolated parser mode needs isolation readiness; because of the
        // production guard here, this code is never added twice.
        if (!production && "isolated".equals(p.getParserMode()) && !workerIsolationReady) {
            blockers.add("WORKER_ISOLATION_UNAVAILABLE");
        }
        // Returns an unmodifiable copy, so callers cannot change the stored lists.
        return List.copyOf(blockers);
    }

    public List<String> blockingCodes() {
        return blockingCodes;
    }

    public List<String> manualBlockingCodes() {
        return manualBlockingCodes;
    }

    /**
     * Ignores manualBlockingCodes; a configuration can fail here yet be usable for manual runs.
     */
    public boolean ready() {
        return blockingCodes.isEmpty();
    }

    /**
     * Uses the standard Base64 alphabet; the value must decode to exactly 32 bytes, for example a
     * 44-character string ending in one '='. Malformed input yields false instead of throwing.
     */
    private static boolean isAes256Key(String value) {
        try {
            return value != null && Base64.getDecoder().decode(value).length == 32;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean hasRealContact(String value) {
        if (blank(value) || value.length() > 256 || value.chars().anyMatch(Character::isISOControl)
                || value.toLowerCase(Locale.ROOT).contains("example")) {
            return false;
        }
        return CONTACT.matcher(value).matches();
    }

    private static boolean privateWritableDirectory(String value) {
        if (blank(value)) {
            return false;
        }
        // Normalizing first resolves "." and ".." segments; the symlink test applies only to the
        // final path element.
        Path path = Path.of(value).toAbsolutePath().normalize();
        return Files.isDirectory(path) && !Files.isSymbolicLink(path) && Files.isWritable(path);
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
