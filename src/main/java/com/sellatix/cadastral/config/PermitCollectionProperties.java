/*
 * Holds the settings bound from the permit.collection prefix, with defaults that apply when a key
 * is absent. The worker count sizes the collection pool, and the storage directory, key and key ID
 * build the encrypted storage. The parser mode, worker runtime and staging directory decide
 * whether worker isolation is probed. The list and map settings are copied into immutable
 * collections on set, and hasCompleteRetentionProfile looks a named profile up in that map.
 */
package com.sellatix.cadastral.config;

import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Relaxed binding maps kebab-case keys onto these fields, for example
 * permit.collection.storage-directory, which the storage condition also reads directly.
 */
@ConfigurationProperties("permit.collection")
public class PermitCollectionProperties {
    private boolean enabled;
    /**
     * 60,000 ms is one minute.
     */
    private long pollIntervalMs = 60_000;
    /**
     * The default of 2 is also the largest worker count the collection pool accepts.
     */
    private int maxConcurrentSources = 2;
    /**
     * 1,000 ms is one second.
     */
    private long minHostRequestIntervalMs = 1_000;
    private long connectTimeoutMs = 5_000;
    private long downloadDeadlineMs = 30_000;
    /**
     * 2 × 1024 × 1024 = 2,097,152 bytes (2 MiB); the product fits in an int before it is widened
     * to long.
     */
    private long maxJsonBytes = 2 * 1024 * 1024;
    /**
     * 20 × 1024 × 1024 = 20,971,520 bytes (20 MiB); this value is also passed to the encrypted
     * document storage constructor.
     */
    private long maxPdfBytes = 20 * 1024 * 1024;
    private int maxPdfPages = 100;
    private int contentRecheckDays = 7;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, one hour; the L suffixes keep the arithmetic in long.
     */
    private long contentRecheckLeadMs = 60L * 60L * 1000L;
    private int maxHttpAttempts = 3;
    /**
     * A default lease of 120 s against a 20 s heartbeat means six heartbeat intervals fit in one
     * lease.
     */
    private long leaseSeconds = 120;
    private long heartbeatSeconds = 20;
    private long parserDeadlineMs = 60_000;
    private long parserMaxHeapMb = 256;
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes (8 MiB).
     */
    private long parserMaxOutputBytes = 8L * 1024L * 1024L;
    /**
     * Written in ISO-8601 duration notation, where P1D is one day.
     */
    private String cadence = "P1D";
    /**
     * Worker isolation is only probed when this is "isolated", so the default "dev" skips that
     * probe.
     */
    private String parserMode = "dev";
    /**
     * With no directory configured, the storage readiness probe returns false and the storage
     * condition fails, so no document storage bean is created.
     */
    private String storageDirectory = "";
    /**
     * The storage condition accepts only a Base64 value that decodes to 32 bytes.
     */
    private String encryptionKey = "";
    private String encryptionKeyId = "";
    private String retentionProfile = "";
    /**
     * Both defaults are immutable and empty, and the setters replace them with immutable copies.
     */
    private List<String> approvedRetentionProfiles = List.of();
    private Map<String, PermitRetentionProfile> retentionProfiles = Map.of();
    private String userAgent = "";
    /**
     * Empty for the provider's own address; otherwise the base URL (scheme, host and port) that
     * replaces it, for a local stand-in.
     */
    private String providerBaseUrl = "";
    /**
     * The isolation probe accepts only "launcher" here; any other value makes it report not ready.
     */
    private String workerRuntime = "launcher";
    private String workerStagingDirectory = "";
    private String nullableCategoryRollbackArtifactSha256 = "";

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getPollIntervalMs() { return pollIntervalMs; }
    public void setPollIntervalMs(long pollIntervalMs) { this.pollIntervalMs = pollIntervalMs; }
    public int getMaxConcurrentSources() { return maxConcurrentSources; }
    public void setMaxConcurrentSources(int maxConcurrentSources) {
        this.maxConcurrentSources = maxConcurrentSources;
    }
    public long getMinHostRequestIntervalMs() { return minHostRequestIntervalMs; }
    public void setMinHostRequestIntervalMs(long value) { minHostRequestIntervalMs = value; }
    public long getConnectTimeoutMs() { return connectTimeoutMs; }
    public void setConnectTimeoutMs(long connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; }
    public long getDownloadDeadlineMs() { return downloadDeadlineMs; }
    public void setDownloadDeadlineMs(long downloadDeadlineMs) {
        this.downloadDeadlineMs = downloadDeadlineMs;
    }
    public long getMaxJsonBytes() { return maxJsonBytes; }
    public void setMaxJsonBytes(long maxJsonBytes) { this.maxJsonBytes = maxJsonBytes; }
    public long getMaxPdfBytes() { return maxPdfBytes; }
    public void setMaxPdfBytes(long maxPdfBytes) { this.maxPdfBytes = maxPdfBytes; }
    public int getMaxPdfPages() { return maxPdfPages; }
    public void setMaxPdfPages(int maxPdfPages) { this.maxPdfPages = maxPdfPages; }
    public int getContentRecheckDays() { return contentRecheckDays; }
    public void setContentRecheckDays(int days) { contentRecheckDays = days; }
    public long getContentRecheckLeadMs() { return contentRecheckLeadMs; }
    public void setContentRecheckLeadMs(long leadMs) { contentRecheckLeadMs = leadMs; }
    public int getMaxHttpAttempts() { return maxHttpAttempts; }
    public void setMaxHttpAttempts(int maxHttpAttempts) { this.maxHttpAttempts = maxHttpAttempts; }
    public long getLeaseSeconds() { return leaseSeconds; }
    public void setLeaseSeconds(long leaseSeconds) { this.leaseSeconds = leaseSeconds; }
    public long getHeartbeatSeconds() { return heartbeatSeconds; }
    public void setHeartbeatSeconds(long heartbeatSeconds) { this.heartbeatSeconds = heartbeatSeconds; }
    public long getParserDeadlineMs() { return parserDeadlineMs; }
    public void setParserDeadlineMs(long parserDeadlineMs) { this.parserDeadlineMs = parserDeadlineMs; }
    public long getParserMaxHeapMb() { return parserMaxHeapMb; }
    public void setParserMaxHeapMb(long parserMaxHeapMb) { this.parserMaxHeapMb = parserMaxHeapMb; }
    public long getParserMaxOutputBytes() { return parserMaxOutputBytes; }
    public void setParserMaxOutputBytes(long value) { parserMaxOutputBytes = value; }
    public String getCadence() { return cadence; }
    public void setCadence(String cadence) { this.cadence = cadence; }
    public String getParserMode() { return parserMode; }
    public void setParserMode(String parserMode) { this.parserMode = parserMode; }
    public String getStorageDirectory() { return storageDirectory; }
    public void setStorageDirectory(String storageDirectory) {
        this.storageDirectory = storageDirectory;
    }
    public String getEncryptionKey() { return encryptionKey; }
    public void setEncryptionKey(String encryptionKey) { this.encryptionKey = encryptionKey; }
    public String getEncryptionKeyId() { return encryptionKeyId; }
    public void setEncryptionKeyId(String encryptionKeyId) { this.encryptionKeyId = encryptionKeyId; }
    public String getRetentionProfile() { return retentionProfile; }
    public void setRetentionProfile(String retentionProfile) {
        this.retentionProfile = retentionProfile;
    }
    public List<String> getApprovedRetentionProfiles() { return approvedRetentionProfiles; }
    public void setApprovedRetentionProfiles(List<String> approvedRetentionProfiles) {
        // List.copyOf throws on a null list or a null element and stores an unmodifiable copy, so
        // later changes to the caller's list have no effect.
        this.approvedRetentionProfiles = List.copyOf(approvedRetentionProfiles);
    }
    public Map<String, PermitRetentionProfile> getRetentionProfiles() { return retentionProfiles; }
    public void setRetentionProfiles(Map<String, PermitRetentionProfile> profiles) {
        // Map.copyOf likewise rejects null keys and values and detaches the stored map from the
        // argument.
        this.retentionProfiles = Map.copyOf(profiles);
    }
    /**
     * A null name, or a name with no entry, returns false instead of throwing; otherwise the
     * result is the profile's own complete check.
     */
    public boolean hasCompleteRetentionProfile(String profile) {
        var definition = profile == null ? null : retentionProfiles.get(profile);
        return definition != null && definition.complete();
    }
    public String getUserAgent() { return userAgent; }
    public void setUserAgent(String userAgent) { this.userAgent = userAgent; }
    public String getProviderBaseUrl() { return providerBaseUrl; }
    public void setProviderBaseUrl(String providerBaseUrl) { this.providerBaseUrl = providerBaseUrl; }
    public String getWorkerRuntime() { return workerRuntime; }
    public void setWorkerRuntime(String workerRuntime) { this.workerRuntime = workerRuntime; }
    public String getWorkerStagingDirectory() { return workerStagingDirectory; }
    public void setWorkerStagingDirectory(String value) { workerStagingDirectory = value; }
    public String getNullableCategoryRollbackArtifactSha256() { return nullableCategoryRollbackArtifactSha256; }
    public void setNullableCategoryRollbackArtifactSha256(String sha256) {
        nullableCategoryRollbackArtifactSha256 = sha256;
    }
}
