package com.sellatix.cadastral.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from permit.sync.*: spacing between two requests to the same API source, and how many
 * sources the scheduler syncs at once.
 */
@Component
@ConfigurationProperties("permit.sync")
public class PermitSourceConfiguration {
    private long minRequestIntervalMs = 1_000;
    private int maxConcurrentSources = 2;

    public long getMinRequestIntervalMs() { return minRequestIntervalMs; }
    public void setMinRequestIntervalMs(long minRequestIntervalMs) { this.minRequestIntervalMs = minRequestIntervalMs; }
    public int getMaxConcurrentSources() { return maxConcurrentSources; }
    public void setMaxConcurrentSources(int maxConcurrentSources) { this.maxConcurrentSources = maxConcurrentSources; }
}
