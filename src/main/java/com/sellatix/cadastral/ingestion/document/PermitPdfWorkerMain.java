/*
 * Runs the child side of the PDF extraction protocol. run finds the required input root in the
 * arguments and passes it to execute. execute reads one JSON request from the input stream, checks
 * its version and limits, and requires the named PDF to sit directly inside the real input root.
 * It then extracts the PDF and writes one JSON line to the output stream. Each failed check prints
 * a short message to stderr and returns 2, and only a written result returns 0.
 */
package com.sellatix.cadastral.ingestion.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;

import tools.jackson.databind.ObjectMapper;

/**
 * Minimal worker entry point. It reads a bounded JSON request from stdin, writes
 * a bounded JSON result to stdout, and emits diagnostics only on stderr.
 */
public final class PermitPdfWorkerMain {

    /**
     * Wire form shared with the runner, which serializes it and sends it to this worker's stdin;
     * execute accepts only version 1, maxPages from 1 to 100 and maxPdfBytes from 1 to 20 MiB.
     */
    public record Request(
        int protocolVersion,
        String workId,
        String inputPath,
        String parserProfile,
        int maxPages,
        long maxPdfBytes
    ) {}

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Request cap of 16384 bytes; execute reads one byte more, so an oversized request is detected
     * instead of being silently truncated.
     */
    private static final int MAX_REQUEST_BYTES = 16 * 1024;
    private static final int MAX_OUTPUT_BYTES = 8 * 1024 * 1024;

    private PermitPdfWorkerMain() {}

    public static void main(String[] args) {
        // Keep the real stdout for the protocol and point System.out at stderr, so stray prints
        // from the extractor or libraries cannot corrupt the JSON result.
        PrintStream protocolOutput = System.out;
        System.setOut(System.err);
        int exit = run(args, System.in, protocolOutput, System.err);
        // A zero exit code returns normally instead of calling System.exit.
        if (exit != 0) System.exit(exit);
    }

    static int run(String[] args, InputStream input, OutputStream output, PrintStream errors) {
        Path inputRoot = null;
        try {
            // The worker marker flag is skipped, and --input-root takes the next argument. A
            // trailing --input-root with no value leaves the root null, and a repeated flag keeps
            // the last value.
            for (int i = 0; i < args.length; i++) {
                if ("--permit-pdf-worker".equals(args[i])) continue;
                if ("--input-root".equals(args[i]) && i + 1 < args.length) {
                    inputRoot = Path.of(args[++i]);
                }
            }
            if (inputRoot == null) {
                errors.println("PDF worker requires an isolated input root");
                return 2;
            }
            return execute(input, output, inputRoot);
        } catch (IOException | InvalidPathException exception) {
            errors.println("PDF worker could not produce a valid result");
            return 2;
        }
    }

    public static int execute(InputStream input, OutputStream output, Path configuredInputRoot) throws IOException {
        // Reads at most 16385 bytes, so a length of 16385 proves the request was larger than
        // allowed.
        byte[] requestBytes = input.readNBytes(MAX_REQUEST_BYTES + 1);
        if (requestBytes.length == 0 || requestBytes.length > MAX_REQUEST_BYTES) {
            System.err.println("PDF worker request is empty or oversized");
            return 2;
        }

        Request request;
        try {
            request = MAPPER.readValue(requestBytes, Request.class);
        } catch (RuntimeException exception) {
            System.err.println("PDF worker request is malformed");
            return 2;
        }
        if (request == null || request.protocolVersion() != 1
                || request.workId() == null || request.workId().isBlank()
                || request.parserProfile() == null || request.parserProfile().isBlank()
                || request.maxPages() < 1 || request.maxPages() > 100
                || request.maxPdfBytes() < 1
                || request.maxPdfBytes() > 20L * 1024 * 1024) {
            System.err.println("PDF worker request violates resource or protocol limits");
            return 2;
        }

        // The symlink check runs on the normalized path, and the real path resolved here is the
        // root the input file must match exactly.
        Path requestedRoot = configuredInputRoot.toAbsolutePath().normalize();
        if (Files.isSymbolicLink(requestedRoot)) {
            System.err.println("PDF worker input root must not be a symbolic link");
            return 2;
        }
        Path root = requestedRoot.toRealPath(LinkOption.NOFOLLOW_LINKS);
        Path inputFile;
        if (request.inputPath() == null || request.inputPath().isBlank()) {
            System.err.println("PDF worker input path is missing");
            return 2;
        }
        try {
            inputFile = Path.of(request.inputPath()).toAbsolutePath().normalize();
        } catch (java.nio.file.InvalidPathException exception) {
            System.err.println("PDF worker input path is invalid");
            return 2;
        }
        // The file's parent must equal the root. For example, with root /work, /work/document.pdf
        // passes, while /work/sub/document.pdf and /work/../x.pdf (normalized to /x.pdf) fail. The
        // file must also be a regular file and not a symlink.
        if (!root.equals(inputFile.getParent()) || !inputFile.startsWith(root) || inputFile.equals(root)
                || Files.isSymbolicLink(inputFile)
                || !Files.isRegularFile(inputFile, LinkOption.NOFOLLOW_LINKS)) {
            System.err.println("PDF worker input is outside its private input directory");
            return 2;
        }
        long fileLength = Files.size(inputFile);
        if (fileLength < 1 || fileLength > request.maxPdfBytes()) {
            System.err.println("PDF worker input exceeds the configured byte limit");
            return 2;
        }

        byte[] pdf;
        try (InputStream pdfInput = Files.newInputStream(inputFile)) {
            // Reads one byte past the limit so a file that grew after the size check is caught;
            // toIntExact cannot overflow because maxPdfBytes is at most 20 MiB.
            pdf = pdfInput.readNBytes(Math.toIntExact(request.maxPdfBytes() + 1));
        }
        // A length that differs from the earlier size means the file changed between the size
        // check and the read.
        if (pdf.length != fileLength || pdf.length > request.maxPdfBytes()) {
            System.err.println("PDF worker input changed while being read");
            return 2;
        }

        var result = new PermitDocumentExtractor()
            .extract(pdf, request.workId(), request.maxPages());
        // The extractor reports the profile it used; a profile other than the requested one is
        // rejected instead of returned.
        if (!result.parserProfile().equals(request.parserProfile())) {
            System.err.println("PDF worker parser profile is unavailable");
            return 2;
        }
        var encoded = MAPPER.writeValueAsBytes(result);
        // The cap of 8388608 bytes applies to the encoded JSON; the trailing newline is written
        // after this check.
        if (encoded.length > MAX_OUTPUT_BYTES) {
            System.err.println("PDF worker result exceeds the configured output limit");
            return 2;
        }
        output.write(encoded);
        output.write('\n');
        output.flush();
        return 0;
    }
}
