/*
 * Checks at startup whether permit collection can actually run on this host. storageReady builds
 * the encrypted storage from the settings, then writes, reads back and purges a small probe
 * document. workerIsolationReady asks the PDF launcher, through non-interactive sudo, to report
 * its state. Each check logs a warning and returns false on failure instead of throwing, so the
 * caller can record readiness either way.
 */
package com.sellatix.cadastral.config;

import com.sellatix.cadastral.ingestion.document.EncryptedPermitDocumentStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class PermitCollectionEnvironmentProbe {
    private static final Logger log = LoggerFactory.getLogger(PermitCollectionEnvironmentProbe.class);
    /**
     * The path is a fixed absolute path and is not taken from settings, so configuration cannot
     * change which program is checked.
     */
    private static final String WORKER_LAUNCHER = "/usr/local/libexec/sellatix-pdf-launcher";

    private PermitCollectionEnvironmentProbe() {
    }

    static boolean storageReady(PermitCollectionProperties properties) {
        if (blank(properties.getStorageDirectory())) {
            return false;
        }
        try {
            // Builds a fresh storage instance for the probe, separate from the storage bean.
            var storage = new EncryptedPermitDocumentStorage(
                    Path.of(properties.getStorageDirectory()),
                    properties.getEncryptionKey(),
                    properties.getEncryptionKeyId(),
                    properties.getMaxPdfBytes());
            byte[] probe = "permit-storage-readiness".getBytes(StandardCharsets.US_ASCII);
            var reference = storage.put("readiness-probe", "00000", probe);
            try {
                // Returns true only when the bytes read back equal the bytes written; a mismatch
                // gives false without logging.
                return Arrays.equals(probe, storage.open(reference));
            } finally {
                // Runs whether open succeeds, throws or returns different bytes, so the probe
                // document is not left behind.
                storage.purge(reference);
            }
        } catch (IOException | RuntimeException exception) {
            // Any I/O or runtime failure while building the storage or during the round trip ends
            // here as false, with only the exception message logged.
            log.warn("Permit collection encrypted storage readiness probe failed: {}", exception.getMessage());
            return false;
        }
    }

    static boolean workerIsolationReady(PermitCollectionProperties properties) {
        // The default runner starts a real process, and the overload below takes a CommandRunner
        // so another runner can be supplied.
        return workerIsolationReady(properties, PermitCollectionEnvironmentProbe::run);
    }

    static boolean workerIsolationReady(PermitCollectionProperties properties, CommandRunner commands) {
        // Any runtime other than "launcher", or a blank staging directory, fails without running a
        // command.
        if (!"launcher".equals(properties.getWorkerRuntime()) || blank(properties.getWorkerStagingDirectory())) {
            return false;
        }
        try {
            // The -n flag makes sudo fail instead of prompting for a password, and -- ends sudo's
            // own options so --check reaches the launcher.
            String state = commands.run(List.of(
                    "/usr/bin/sudo", "-n", "--", WORKER_LAUNCHER, "--check"));
            // Surrounding whitespace is ignored, so the output "ready\n" passes, but any other
            // text, including "Ready", fails.
            return "ready".equals(state.trim());
        } catch (IOException | InterruptedException | RuntimeException exception) {
            // Restores the interrupt flag that the exception cleared, so callers higher up still
            // see the interrupt.
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            log.warn("Permit collection PDF worker isolation probe failed: {}",
                    exception.getMessage());
            return false;
        }
    }

    private static String run(List<String> command) throws IOException, InterruptedException {
        // Standard error is merged into standard output, so only one stream is read and the
        // process cannot block on a full error pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        configureEnvironment(builder, System.getenv());
        Process process = builder.start();
        try {
            // Sets a five-second deadline. On timeout the process gets a normal termination
            // request, then 250 ms to exit, then a forced kill, and the call fails.
            if (!process.waitFor(Duration.ofSeconds(5).toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroy();
                if (!process.waitFor(250, TimeUnit.MILLISECONDS)) {
                    process.destroyForcibly();
                }
                throw new IOException("Isolation runtime probe exceeded its deadline");
            }
            // Read one byte past the limit so oversized output is detected
            byte[] output = process.getInputStream().readNBytes(4097);
            // A nonzero exit code or more than 4096 bytes of output both count as failure, while
            // exactly 4096 bytes is accepted.
            if (process.exitValue() != 0 || output.length > 4096) {
                throw new IOException("Isolation runtime or image policy could not be verified");
            }
            return new String(output, StandardCharsets.UTF_8);
        } finally {
            // Ensures no child process outlives the call, for example when reading its output
            // throws.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Starts from an empty environment so inherited variables do not reach the child. Only a fixed
     * PATH is always set, plus HOME and XDG_RUNTIME_DIR when they are present and non-blank. The
     * inherited map is a parameter rather than read here, so any map can be passed in.
     */
    static void configureEnvironment(ProcessBuilder builder, Map<String, String> inherited) {
        builder.environment().clear();
        builder.environment().put(
                "PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        String home = inherited.get("HOME");
        if (home != null && !home.isBlank()) {
            builder.environment().put("HOME", home);
        }
        String runtimeDirectory = inherited.get("XDG_RUNTIME_DIR");
        if (runtimeDirectory != null && !runtimeDirectory.isBlank()) {
            builder.environment().put("XDG_RUNTIME_DIR", runtimeDirectory);
        }
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    @FunctionalInterface
    interface CommandRunner {
        String run(List<String> command) throws IOException, InterruptedException;
    }
}
