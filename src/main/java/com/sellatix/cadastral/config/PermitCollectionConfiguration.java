/*
 * Registers the beans that run permit collection: a PDF worker runner, a small bounded pool for
 * collection tasks, a single-thread scheduler for heartbeats, encrypted document storage when the
 * key settings are valid, and a readiness object. The readiness bean runs the environment probes
 * once at startup. It combines the active profiles with the result of a storage round trip and, in
 * isolated parser mode only, a launcher check.
 */
package com.sellatix.cadastral.config;

import com.sellatix.cadastral.ingestion.document.EncryptedPermitDocumentStorage;
import com.sellatix.cadastral.ingestion.document.PermitDocumentStorage;
import com.sellatix.cadastral.ingestion.document.PermitPdfWorkerRunner;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Bean methods are not proxied, so each one relies only on the parameters Spring passes in and
 * never calls another bean method.
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(PermitCollectionProperties.class)
public class PermitCollectionConfiguration {

    @Bean
    PermitPdfWorkerRunner permitPdfWorkerRunner(PermitCollectionProperties properties) {
        return new PermitPdfWorkerRunner(properties);
    }

    @Bean(name = "permitCollectionExecutor", destroyMethod = "shutdown")
    ThreadPoolTaskExecutor permitCollectionExecutor(PermitCollectionProperties properties) {
        int workers = properties.getMaxConcurrentSources();
        // The default of 2 passes this check, while a value of 0 or 3 stops the context from
        // starting.
        if (workers < 1 || workers > 2) {
            throw new IllegalStateException("Permit collection worker count must be between one and two");
        }
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(workers);
        executor.setMaxPoolSize(workers);
        // A capacity of zero hands each task straight to a thread with no queue. With core and max
        // both set to the worker count, a task submitted while every worker is busy is rejected
        // instead of waiting.
        executor.setQueueCapacity(0);
        executor.setThreadNamePrefix("permit-collection-");
        // On shutdown the pool lets running tasks finish, waiting up to 30 seconds before it gives
        // up.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(30);
        executor.initialize();
        return executor;
    }

    @Bean(name = "permitCollectionHeartbeatExecutor", destroyMethod = "shutdown")
    ScheduledExecutorService permitCollectionHeartbeatExecutor() {
        // Uses one daemon thread, so a pending heartbeat never keeps the JVM alive.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(task, "permit-collection-heartbeat");
            thread.setDaemon(true);
            return thread;
        });
        // Cancelled heartbeats leave the work queue at once instead of waiting out their delay,
        // and delayed tasks still pending at shutdown are dropped.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /**
     * Without a non-blank storage directory, a non-blank key ID and a key that decodes to 32
     * bytes, no PermitDocumentStorage bean is created.
     */
    @Bean
    @Conditional(PermitDocumentStorageConfigured.class)
    PermitDocumentStorage permitDocumentStorage(PermitCollectionProperties properties) {
        return new EncryptedPermitDocumentStorage(
                Path.of(properties.getStorageDirectory()),
                properties.getEncryptionKey(),
                properties.getEncryptionKeyId(),
                properties.getMaxPdfBytes());
    }

    @Bean
    PermitCollectionReadiness permitCollectionReadiness(PermitCollectionProperties properties, Environment environment) {
        // Profile names match case-insensitively, so "Prod" or "PRODUCTION" also count as
        // production.
        boolean production = Arrays.stream(environment.getActiveProfiles())
                .anyMatch(profile -> profile.equalsIgnoreCase("prod")
                        || profile.equalsIgnoreCase("production"));
        boolean storageReady = PermitCollectionEnvironmentProbe.storageReady(properties);
        // The && short-circuits, so the launcher is only invoked when the parser mode is
        // "isolated".
        boolean workerIsolationReady = "isolated".equals(properties.getParserMode())
                && PermitCollectionEnvironmentProbe.workerIsolationReady(properties);
        return new PermitCollectionReadiness(properties, production, storageReady, workerIsolationReady);
    }

    public static final class PermitDocumentStorageConfigured implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            var environment = context.getEnvironment();
            String directory = environment.getProperty("permit.collection.storage-directory");
            String key = environment.getProperty("permit.collection.encryption-key");
            String keyId = environment.getProperty("permit.collection.encryption-key-id");
            try {
                // The key must be Base64 for exactly 32 bytes
                return directory != null && !directory.isBlank()
                        && keyId != null && !keyId.isBlank()
                        && key != null && Base64.getDecoder().decode(key).length == 32;
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }
    }
}
