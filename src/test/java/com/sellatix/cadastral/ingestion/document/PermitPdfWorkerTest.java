/*
 * Runs PDF extraction in a separate JVM in worker mode and checks its JSON output, and checks the
 * in-process runner while the common fork-join pool is saturated. extract() copies a test PDF into
 * a temporary input root, starts the application with the worker flags, writes one JSON request to
 * its stdin and closes it, then reads stdout as the result. The second test blocks every
 * common-pool thread before calling PermitPdfWorkerRunner, which still has to return the
 * decision's extraction.
 */
package com.sellatix.cadastral.ingestion.document;

import static org.assertj.core.api.Assertions.assertThat;

import com.sellatix.cadastral.config.PermitCollectionProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** The program started in worker mode, as PermitPdfWorkerRunner starts it. */
class PermitPdfWorkerTest {

    private final ObjectMapper json = new ObjectMapper();

    /**
     * JUnit creates a fresh directory for each test. The worker receives it as --input-root, and
     * the document is written inside it.
     */
    @TempDir
    Path inputRoot;

    private JsonNode extract(String name) throws Exception {
        // Each call writes to the same file name, so a second extract in one test overwrites
        // document.pdf.
        Path input = inputRoot.resolve("document.pdf");
        try (InputStream pdf = getClass().getResourceAsStream("/pdf/" + name)) {
            Files.write(input, pdf.readAllBytes());
        }
        // The child process uses the test JVM's own java binary and classpath. Discarding stderr
        // means an unread stderr pipe can never fill up and stall the child.
        Process worker = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), "com.sellatix.cadastral.CadastralMapApplication",
                "--permit-pdf-worker", "--input-root", inputRoot.toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The path in the request is the real path, with symbolic links resolved.
        worker.getOutputStream().write(json.writeValueAsBytes(new PermitPdfWorkerMain.Request(1, "work-" + name,
                input.toRealPath().toString(), "municipal-table", 10, 1_000_000)));
        // Closing stdin marks the end of the request. Reading stdout to EOF before waitFor keeps a
        // large output from filling the pipe and blocking the child.
        worker.getOutputStream().close();
        byte[] output = worker.getInputStream().readAllBytes();
        // waitFor returns false if the worker is still running after 60 seconds, which fails the
        // test instead of hanging it.
        assertThat(worker.waitFor(60, TimeUnit.SECONDS)).isTrue();
        assertThat(worker.exitValue()).isZero();
        return json.readTree(output);
    }

    @Test
    void workerWritesTheExtractionOfANoticeAndOfADecision() throws Exception {
        JsonNode notice = extract("avis-de-depot-74080.pdf");
        // The work id sent in the request comes back in the output.
        assertThat(notice.path("workId").asString()).isEqualTo("work-avis-de-depot-74080.pdf");
        assertThat(notice.path("documentKind").asString()).isEqualTo("DEPOSIT_NOTICE");
        assertThat(notice.path("candidates").findValuesAsString("originalReference")).containsExactly("PC 074080 24 00012",
                "DP 074080 24 00031", "PA 074080 24 00002", "PD 074080 24 00004", "DP 074080 24 00032");

        JsonNode decision = extract("arrete-74080.pdf");
        assertThat(decision.path("documentKind").asString()).isEqualTo("DECISION");
        assertThat(decision.path("completeness").asString()).isEqualTo("COMPLETE");
        assertThat(decision.path("candidates").get(0).path("assertedFields").path("status").asString()).isEqualTo("GRANTED");
    }

    @Test
    void runnerCollectsTheWorkerOutputWhileTheCommonPoolIsBusy() throws Exception {
        // One blocked task per unit of common-pool parallelism occupies every pool worker until
        // the latch is released.
        CountDownLatch release = new CountDownLatch(1);
        for (int task = 0; task < ForkJoinPool.getCommonPoolParallelism(); task++) {
            CompletableFuture.runAsync(() -> {
                try {
                    release.await();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                }
            });
        }
        try (InputStream pdf = getClass().getResourceAsStream("/pdf/arrete-74080.pdf")) {
            // Uses default PermitCollectionProperties, and the runner receives the decision's
            // bytes and a work id.
            PermitDocumentExtractor.ExtractionResult result = new PermitPdfWorkerRunner(new PermitCollectionProperties())
                    .run(pdf.readAllBytes(), "work-busy-pool");
            assertThat(result.documentKind()).isEqualTo(PermitDocumentExtractor.DocumentKind.DECISION);
        } finally {
            // Released in finally so the blocked pool tasks end even when the run fails.
            release.countDown();
        }
    }
}
