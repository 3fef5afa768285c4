/*
 * Runs one PDF extraction in a separate process and accepts only output that passes validation.
 * run stages the PDF in a fresh owner-only directory and starts a child process with a cleared
 * environment. In isolated mode the child is the sudo launcher; in dev mode it is a second JVM in
 * worker mode. run writes the JSON request to the child's stdin and drains stdout and stderr on
 * separate threads under byte caps while waiting out a deadline. decodeResult then checks the
 * output against the work ID and the size contract. The finally block kills a child that is still
 * running and deletes the staging directory.
 */
package com.sellatix.cadastral.ingestion.document;

import com.sellatix.cadastral.config.PermitCollectionProperties;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import tools.jackson.databind.ObjectMapper;

/**
 * Orchestrates a bounded Java worker process and validates its typed output.
 * The child produces extraction facts only; it has no project or DB credentials.
 */
public final class PermitPdfWorkerRunner {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Cap of 65536 bytes on the child's stderr; the bytes are drained and then discarded.
     */
    private static final int STDERR_LIMIT = 64 * 1024;
    private static final String WORKER_LAUNCHER =
        "/usr/local/libexec/sellatix-pdf-launcher";

    /**
     * Unchecked error for unsupported configuration, child failure, a missed deadline, or output
     * that breaks the result contract.
     */
    public static final class WorkerProtocolException extends RuntimeException {
        public WorkerProtocolException(String message) { super(message); }
        public WorkerProtocolException(String message, Throwable cause) { super(message, cause); }
    }

    private final PermitCollectionProperties properties;

    public PermitPdfWorkerRunner(PermitCollectionProperties properties) {
        this.properties = Objects.requireNonNull(properties);
    }

    public PermitDocumentExtractor.ExtractionResult run(byte[] pdf, String workId) throws IOException {
        // The PDF is checked against the same configured limit the worker receives, so a PDF that
        // is too large fails before anything is staged.
        if (pdf == null || pdf.length == 0 || pdf.length > properties.getMaxPdfBytes()) {
            throw new IllegalArgumentException("PDF input is empty or exceeds the configured byte limit");
        }
        if (workId == null || workId.isBlank()) {
            throw new IllegalArgumentException("Worker work ID is required");
        }

        // Only "isolated" and "dev" are accepted; any other mode fails before a directory is
        // created.
        boolean isolated = "isolated".equals(properties.getParserMode());
        if (!isolated && !"dev".equals(properties.getParserMode())) {
            throw new WorkerProtocolException("Configured worker mode is not supported");
        }
        Path directory = createWorkDirectory(isolated);
        Path input = directory.resolve("document.pdf");
        // Both are tracked outside the try so the finally block can kill the child and decide
        // whether a cleanup error is thrown or suppressed.
        Process ownedProcess = null;
        Throwable workFailure = null;
        try {
            // Reapplies owner-only rwx (700) to the directory, matching what createWorkDirectory
            // set, before the PDF is written into it.
            Files.setPosixFilePermissions(directory, Set.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE));
            Files.write(input, pdf);
            // The staged PDF is readable and writable by the owner only (600).
            Files.setPosixFilePermissions(input, Set.of(
                PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
            Path canonicalInput = input.toRealPath(LinkOption.NOFOLLOW_LINKS);
            // In isolated mode the launcher exposes the document at a fixed path.
            byte[] request = MAPPER.writeValueAsBytes(new PermitPdfWorkerMain.Request(1, workId,
                isolated ? "/input/document.pdf" : canonicalInput.toString(), "municipal-table",
                properties.getMaxPdfPages(), properties.getMaxPdfBytes()));

            // The command is built from the canonical path, so in dev mode the worker's input root
            // equals the file's real parent, which its parent check needs.
            var processBuilder = new ProcessBuilder(command(canonicalInput, isolated));
            processBuilder.redirectErrorStream(false);
            // Replace the inherited environment with a minimal one so the
            // parent's credentials do not reach the child.
            configureEnvironment(processBuilder, isolated, directory,
                System.getenv("XDG_RUNTIME_DIR"));
            Process process = processBuilder.start();
            ownedProcess = process;
            // Closing stdin after the request ends the worker's bounded read.
            process.getOutputStream().write(request);
            process.getOutputStream().close();

            // Drain stdout and stderr before waiting. Bound total memory and
            // wall-clock time through the same owned process handle.
            CompletableFuture<byte[]> stdout = readBounded(process.getInputStream(),
                properties.getParserMaxOutputBytes());
            CompletableFuture<byte[]> stderr = readBounded(process.getErrorStream(),
                STDERR_LIMIT);
            boolean exited;
            try {
                // The deadline covers the child's run time only; awaitOutput below allows each
                // stream up to 2 more seconds.
                exited = process.waitFor(properties.getParserDeadlineMs(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException exception) {
                terminateOwned(process);
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for the owned PDF worker",
                    exception);
            }
            // On timeout the child is killed; the finally block still removes the staging
            // directory.
            if (!exited) {
                terminateOwned(process);
                throw new WorkerProtocolException("PDF worker exceeded its wall-clock deadline");
            }
            byte[] output = awaitOutput(stdout, process);
            // stderr is awaited, so its overflow or a read failure also fails the run, even though
            // its bytes are discarded.
            awaitOutput(stderr, process);
            // A nonzero exit fails the run, even if stdout holds parseable JSON.
            if (process.exitValue() != 0) {
                throw new WorkerProtocolException("PDF worker exited without a successful result");
            }
            // toIntExact throws ArithmeticException if the configured output limit exceeds the int
            // range.
            return decodeResult(output, workId,
            Math.toIntExact(properties.getParserMaxOutputBytes()));
        } catch (IOException | RuntimeException | Error failure) {
            // The failure is kept so a later cleanup error is attached to it with addSuppressed
            // instead of replacing it.
            workFailure = failure;
            throw failure;
        } finally {
            if (ownedProcess != null && ownedProcess.isAlive()) terminateOwned(ownedProcess);
            try {
                deleteWorkDirectory(directory);
            } catch (IOException cleanupFailure) {
                // A cleanup failure is thrown only when the work itself succeeded.
                if (workFailure == null) throw cleanupFailure;
                workFailure.addSuppressed(cleanupFailure);
            }
        }
    }

    /**
     * Clears every inherited variable and sets only PATH, HOME and TMPDIR, plus XDG_RUNTIME_DIR in
     * isolated mode when the given value is non-blank. In isolated mode HOME and TMPDIR take this
     * JVM's user.home and java.io.tmpdir; in dev mode both point at the staging directory.
     */
    static void configureEnvironment(ProcessBuilder processBuilder, boolean isolated,
                                     Path workDirectory, String runtimeDirectory) {
        Map<String, String> environment = processBuilder.environment();
        environment.clear();
        environment.put("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin:/opt/homebrew/bin");
        environment.put("HOME", isolated
            ? System.getProperty("user.home") : workDirectory.toString());
        environment.put("TMPDIR", isolated
            ? System.getProperty("java.io.tmpdir") : workDirectory.toString());
        if (isolated && runtimeDirectory != null && !runtimeDirectory.isBlank()) {
            environment.put("XDG_RUNTIME_DIR", runtimeDirectory);
        }
    }

    /**
     * Deserializes the child's JSON and rejects it unless it meets the contract. maxOutputBytes
     * must be at least 1 and the JSON at most that long, and the work ID must equal the one the
     * caller sent.
     */
    public static PermitDocumentExtractor.ExtractionResult decodeResult(byte[] json, String expectedWorkId,
                                                                        int maxOutputBytes) {
        if (json == null || json.length == 0 || json.length > maxOutputBytes || maxOutputBytes < 1) {
            throw new WorkerProtocolException("Worker output is empty or exceeds the configured limit");
        }

        PermitDocumentExtractor.ExtractionResult result;
        try {
            result = MAPPER.readValue(json, PermitDocumentExtractor.ExtractionResult.class);
        } catch (RuntimeException exception) {
            throw new WorkerProtocolException("Worker output is not a valid versioned result ("
                + exception.getClass().getSimpleName() + ")", exception);
        }
        // The page count range of 1 to 100 matches the maxPages range the worker accepts. Each
        // list is capped at 10000 entries, and each enum and string field must be present.
        if (result == null || result.protocolVersion() != 1
                || expectedWorkId == null || !expectedWorkId.equals(result.workId())
                || result.pageCount() < 1
                || result.pageCount() > 100
                || result.documentKind() == null || result.completeness() == null
                || result.parserProfile() == null || result.parserProfile().isBlank()
                || result.parserVersion() == null || result.parserVersion().isBlank()
                || result.candidates().size() > 10000
                || result.issues().size() > 10000) {
            throw new WorkerProtocolException("Worker result does not match its owned work or resource contract");
        }
        // Each candidate needs a record key of 1 to 256 characters and a reference of 1 to 512.
        // Its proof text may be empty but is capped at 2000 characters. It needs at least one
        // page, each within 1 to pageCount; for example, with pageCount 3, pages [1, 4] are
        // rejected.
        for (var candidate : result.candidates()) {
            if (candidate.recordKey() == null || candidate.recordKey().isBlank()
                    || candidate.recordKey().length() > 256
                    || candidate.originalReference() == null || candidate.originalReference().isBlank()
                    || candidate.originalReference().length() > 512
                    || candidate.proofText() == null
                    || candidate.proofText().length() > 2000
                    || candidate.pages().isEmpty()
                    || candidate.pages().stream().anyMatch(page -> page < 1 || page > result.pageCount())) {
                throw new WorkerProtocolException("Worker candidate exceeds the result contract");
            }
        }
        // An UNSUPPORTED result may carry issues but no candidates.
        if (result.completeness() == PermitDocumentExtractor.Completeness.UNSUPPORTED
                && !result.candidates().isEmpty()) {
            throw new WorkerProtocolException("Unsupported worker result cannot publish candidate assertions");
        }
        return result;
    }

    /**
     * Isolated mode requires workerRuntime "launcher" and runs the fixed launcher through sudo -n,
     * which fails instead of prompting for a password. Dev mode starts the current java binary
     * with the same classpath and a heap cap. It passes the application main class with the
     * --permit-pdf-worker and --input-root flags that the worker's argument loop recognizes.
     */
    private List<String> command(Path inputFile, boolean isolated) {
        if (isolated) {
            if (!"launcher".equals(properties.getWorkerRuntime())) {
                throw new WorkerProtocolException("Production worker requires the fixed privileged launcher");
            }
            return List.of("/usr/bin/sudo", "-n", "--", WORKER_LAUNCHER,
                "--input", inputFile.toString());
        }
        List<String> command = new java.util.ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Xmx" + properties.getParserMaxHeapMb() + "m");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("com.sellatix.cadastral.CadastralMapApplication");
        command.add("--permit-pdf-worker");
        command.add("--input-root");
        command.add(inputFile.getParent().toString());
        return command;
    }

    /**
     * In isolated mode the staging directory must be configured, must not be a symlink, and must
     * be a writable directory. It must also carry no GROUP_ or OTHERS_ permission bits. The
     * temporary directory is created under its real path with the prefix .permit-worker-. Dev mode
     * uses the system temporary directory. Both end with owner-only rwx.
     */
    private Path createWorkDirectory(boolean isolated) throws IOException {
        Path directory;
        if (isolated) {
            if (properties.getWorkerStagingDirectory() == null || properties.getWorkerStagingDirectory().isBlank()) {
                throw new WorkerProtocolException("Isolated worker requires a private storage staging directory");
            }
            Path root = Path.of(properties.getWorkerStagingDirectory()).toAbsolutePath().normalize();
            if (Files.isSymbolicLink(root) || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
                    || !Files.isWritable(root)) {
                throw new WorkerProtocolException("Isolated worker storage staging directory is unavailable");
            }
            var permissions = Files.getPosixFilePermissions(root, LinkOption.NOFOLLOW_LINKS);
            if (permissions.stream().anyMatch(permission ->
                    permission.name().startsWith("GROUP_") || permission.name().startsWith("OTHERS_"))) {
                throw new WorkerProtocolException("Isolated worker storage staging directory is not private");
            }
            directory = Files.createTempDirectory(root.toRealPath(LinkOption.NOFOLLOW_LINKS), ".permit-worker-");
        } else {
            directory = Files.createTempDirectory("permit-worker-");
        }
        Files.setPosixFilePermissions(directory, Set.of(PosixFilePermission.OWNER_READ,
            PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
        return directory;
    }

    /**
     * walkFileTree visits files before their directory's postVisitDirectory, so the directory is
     * already empty when it is deleted.
     */
    private static void deleteWorkDirectory(Path directory) throws IOException {
        // Delete children before the directory so failed cleanup remains visible.
        Files.walkFileTree(directory, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                    throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exception) throws IOException {
                // An error from listing the directory is rethrown, so cleanup stops and the error
                // reaches run's finally block.
                if (exception != null) throw exception;
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Fails on the read that pushes the total past maximum: with 64 KiB, a total of 65537 bytes
     * fails. The error surfaces as ExecutionException in awaitOutput. Each stream is read on its own
     * thread, so busy shared pools cannot hold the read back past awaitOutput's wait.
     */
    private static CompletableFuture<byte[]> readBounded(InputStream input, long maximum) {
        // The source stream is closed on every exit, including overflow. An IOException is wrapped
        // in CompletionException, so get reports it as ExecutionException. A daemon thread does
        // not keep the JVM alive if a read blocks.
        return CompletableFuture.supplyAsync(() -> {
            try (InputStream source = input; var output = new java.io.ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > maximum) {
                        throw new IOException("PDF worker output exceeded its byte limit");
                    }
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            } catch (IOException exception) {
                throw new java.util.concurrent.CompletionException(exception);
            }
        }, runnable -> Thread.ofPlatform().daemon().start(runnable));
    }

    private static byte[] awaitOutput(CompletableFuture<byte[]> output, Process process)
            throws IOException {
        try {
            // Called only after the child has exited or been killed, so 2 seconds is the time
            // allowed to finish draining the pipe.
            return output.get(2, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            terminateOwned(process);
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while collecting owned PDF worker output", exception);
        } catch (java.util.concurrent.ExecutionException | TimeoutException exception) {
            terminateOwned(process);
            throw new IOException("PDF worker output could not be safely collected", exception);
        }
    }

    /**
     * Sends a normal termination request, then force-kills the process if it has not exited within
     * 250 ms. An interrupt during the wait also forces the kill and restores the thread's
     * interrupt flag.
     */
    private static void terminateOwned(Process process) {
        process.destroy();
        try {
            if (!process.waitFor(250, TimeUnit.MILLISECONDS)) process.destroyForcibly();
        } catch (InterruptedException exception) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }
}
