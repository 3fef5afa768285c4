/*
 * Starts the service in one of two modes: with the --permit-pdf-worker argument, main hands
 * control to the permit PDF worker and Spring is never started; otherwise it boots the Spring
 * application with scheduling and async execution enabled, and registers a bounded thread pool for
 * import work.
 */
package com.sellatix.cadastral;

import com.sellatix.cadastral.ingestion.document.PermitPdfWorkerMain;

import java.util.Arrays;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@SpringBootApplication
@EnableScheduling
@EnableAsync
public class CadastralMapApplication {

    @Bean
    TaskExecutor cadastralImportTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // Up to 2 threads run until 8 tasks are queued; only then does the pool grow toward 4
        // threads, and further submissions are rejected by the executor's default policy.
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setQueueCapacity(8);
        executor.setThreadNamePrefix("cadastral-import-");
        executor.initialize();
        return executor;
    }

    public static void main(String[] args) {
        // The flag must match one argument exactly, and the worker receives the same full argument
        // array.
        if (Arrays.asList(args).contains("--permit-pdf-worker")) {
            PermitPdfWorkerMain.main(args);
            return;
        }
        SpringApplication.run(CadastralMapApplication.class, args);
    }
}
