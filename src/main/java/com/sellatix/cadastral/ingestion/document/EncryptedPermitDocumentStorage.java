/*
 * Stores permit documents as AES-256-GCM encrypted files in one owner-only directory and reads
 * them back only through a matching BlobReference. The constructor validates and locks down the
 * directory and key. put encrypts content and publishes it through a private temporary file and an
 * atomic rename, then returns the reference. open, purge and the orphan methods all map storage
 * keys to files through confinedPath. Each file holds the format marker, the nonce and the
 * ciphertext with its tag. The GCM associated data ties each file to the issuer, commune,
 * checksum, length and key ID of its reference.
 */
package com.sellatix.cadastral.ingestion.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptedPermitDocumentStorage implements PermitDocumentStorage {

    /**
     * Five-byte format marker written at the start of every stored file and compared byte by byte
     * in open.
     */
    private static final byte[] MAGIC = {'P','T','P','D',1};
    /**
     * Only random-UUID file names with the .enc suffix pass, so keys cannot hold path separators
     * or dot segments, and temporary files are never listed as orphans.
     */
    private static final String STORAGE_KEY_REGEX
            = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.enc";
    private static final int NONCE_BYTES = 12;
    private static final int TAG_BITS = 128;
    /**
     * 5 marker bytes plus a 12-byte nonce give 17 header bytes before the ciphertext.
     */
    private static final int HEADER_BYTES = MAGIC.length + NONCE_BYTES;
    private static final Set<PosixFilePermission> PRIVATE_FILE_PERMISSIONS =
            Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
    private static final Set<PosixFilePermission> PRIVATE_DIRECTORY_PERMISSIONS = Set.of(
            PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE,
            PosixFilePermission.OWNER_EXECUTE
    );

    private final Path root;
    private final SecretKeySpec key;
    private final String keyId;
    private final long maxBytes;
    private final SecureRandom random = new SecureRandom();

    public EncryptedPermitDocumentStorage(
            Path directory,
            String encodedKey,
            String keyId,
            long maxBytes
    ) {
        // The byte limit must be from 1 to 20971520 bytes, and each string argument must be
        // non-blank.
        if (directory == null || encodedKey == null || encodedKey.isBlank()
                || keyId == null || keyId.isBlank() || maxBytes < 1
                || maxBytes > 20971520L) {
            throw new IllegalArgumentException(
                    "Encrypted storage requires a directory, AES-256 key, key ID and byte limit"
            );
        }
        try {
            // Invalid Base64 makes the decoder throw IllegalArgumentException, which the first
            // catch rethrows unchanged instead of treating it as a directory problem.
            byte[] decoded = Base64.getDecoder().decode(encodedKey);
            if (decoded.length != 32) {
                throw new IllegalArgumentException("AES-256 key must decode to 32 bytes");
            }
            Path absolute = directory.toAbsolutePath().normalize();
            // Rejects a filesystem root (no parent), the working directory and the user's home
            // directory, so documents never share a general-purpose directory.
            if (absolute.getParent() == null
                    || absolute.equals(Path.of(".").toAbsolutePath().normalize())
                    || absolute.equals(Path.of(System.getProperty("user.home"))
                    .toAbsolutePath().normalize())) {
                throw new IllegalArgumentException(
                        "Encrypted storage must use a dedicated private directory"
                );
            }
            // Existence is read before createDirectories, so only a directory this constructor
            // created gets its permissions forced below.
            boolean existed = Files.exists(absolute, LinkOption.NOFOLLOW_LINKS);
            Files.createDirectories(absolute);
            if (Files.isSymbolicLink(absolute)
                    || !Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS)) {
                throw new IllegalArgumentException(
                        "Encrypted storage directory must be a private real directory"
                );
            }
            // A directory that already existed is never changed: any group or others permission
            // makes construction fail rather than silently tightening it.
            if (existed) {
                Set<PosixFilePermission> permissions =
                        Files.getPosixFilePermissions(absolute, LinkOption.NOFOLLOW_LINKS);
                if (permissions.stream().anyMatch(permission -> permission.name()
                        .startsWith("GROUP_") || permission.name().startsWith("OTHERS_"))) {
                    throw new IllegalArgumentException(
                            "Encrypted storage directory permissions must be owner-only"
                    );
                }
            } else {
                Files.setPosixFilePermissions(absolute, PRIVATE_DIRECTORY_PERMISSIONS);
            }
            // The real path becomes the root, so every later resolve works from the resolved
            // directory.
            this.root = absolute.toRealPath(LinkOption.NOFOLLOW_LINKS);
            this.key = new SecretKeySpec(decoded, "AES");
            this.keyId = keyId;
            this.maxBytes = maxBytes;
        } catch (IllegalArgumentException exception) {
            throw exception;
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "Encrypted storage directory is unavailable",
                    exception
            );
        }
    }

    @Override
    public BlobReference put(String issuerKey, String communeCode, byte[] content)
            throws IOException {
        validateScope(issuerKey, communeCode);
        if (content == null || content.length == 0) {
            throw new IllegalArgumentException("Document content must not be empty");
        }
        // The limit applies to plaintext size; open's bounds on stored size rely on that.
        if (content.length > maxBytes) {
            throw new StorageException(
                    "DOCUMENT_SIZE_LIMIT",
                    "Document exceeds the configured byte limit"
            );
        }
        String checksum = sha256(content);
        // A fresh random UUID names each file, so a later put never overwrites an earlier one.
        String storageKey = UUID.randomUUID() + ".enc";
        Path target = confinedPath(storageKey);
        byte[] nonce = new byte[NONCE_BYTES];
        // Each put draws a new 12-byte nonce, so the same content stored twice gives different
        // ciphertext.
        random.nextBytes(nonce);
        byte[] ciphertext = encrypt(content, nonce, associatedData(
                issuerKey, communeCode, checksum, content.length
        ));

        // The temporary file sits in the root, so the later rename stays on one filesystem, and
        // its name fails STORAGE_KEY_REGEX.
        Path temporary = Files.createTempFile(root, ".pending-", ".tmp");
        boolean moved = false;
        try {
            // Permissions are narrowed before any bytes are written, so the plaintext-derived
            // ciphertext is never readable by others even briefly.
            setPrivatePermissions(temporary);
            try (FileChannel channel = FileChannel.open(
                    temporary,
                    StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING
            )) {
                writeFully(channel, ByteBuffer.wrap(MAGIC));
                writeFully(channel, ByteBuffer.wrap(nonce));
                writeFully(channel, ByteBuffer.wrap(ciphertext));
                // Data and metadata are forced to disk before the rename, so a published file is
                // never seen half-written.
                channel.force(true);
            }
            // Reapply owner-only permissions before publishing the file.
            setPrivatePermissions(temporary);
            try {
                // The atomic rename makes the file appear under its key fully formed or not at
                // all; without atomic support the put fails instead of falling back to a copy.
                Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException exception) {
                throw new StorageException(
                        "STORAGE_UNAVAILABLE",
                        "Encrypted storage does not support atomic publication"
                );
            }
            moved = true;
            return new BlobReference(
                    issuerKey,
                    communeCode,
                    checksum,
                    content.length,
                    storageKey,
                    keyId
            );
        } finally {
            // Any failure before the rename deletes the temporary file; after a successful move
            // the temporary path no longer exists.
            if (!moved) {
                Files.deleteIfExists(temporary);
            }
        }
    }

    @Override
    public byte[] open(BlobReference reference) throws IOException {
        // The reference is fully checked (scope, checksum format, length, key ID, key shape)
        // before any file access.
        validateReference(reference);
        Path file = confinedPath(reference.storageKey());
        // Missing files, directories and symbolic links all produce the same unavailable error.
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(file)) {
            throw new StorageException(
                    "STORAGE_UNAVAILABLE",
                    "Protected document content is unavailable"
            );
        }
        long storedLength = Files.size(file);
        // With a 17-byte header and a 16-byte tag, a stored file must be longer than 33 bytes and
        // at most maxBytes + 33; a 100-byte document, for example, is stored as 133 bytes.
        if (storedLength <= HEADER_BYTES + TAG_BITS / Byte.SIZE
                || storedLength > maxBytes + HEADER_BYTES + TAG_BITS / Byte.SIZE) {
            throw new StorageException(
                    "STORAGE_INTEGRITY_ERROR",
                    "Protected document content failed integrity validation"
            );
        }
        byte[] stored;
        try (InputStream input = Files.newInputStream(file)) {
            // Asking for one byte more than the measured size detects a file that grew after
            // Files.size; the next check also catches one that shrank.
            stored = input.readNBytes(Math.toIntExact(storedLength + 1L));
        }
        if (stored.length != storedLength) {
            throw new StorageException(
                    "STORAGE_INTEGRITY_ERROR",
                    "Protected document content failed integrity validation"
            );
        }
        for (int index = 0; index < MAGIC.length; index++) {
            if (stored[index] != MAGIC[index]) {
                throw new StorageException(
                        "STORAGE_INTEGRITY_ERROR",
                        "Protected document content failed integrity validation"
                );
            }
        }
        // Bytes 5 to 16 are the nonce; everything from byte 17 is ciphertext followed by the GCM
        // tag.
        byte[] nonce = Arrays.copyOfRange(stored, MAGIC.length, HEADER_BYTES);
        byte[] encrypted = Arrays.copyOfRange(stored, HEADER_BYTES, stored.length);
        byte[] content;
        try {
            // The associated data is rebuilt from the caller's reference, so a file opened with
            // another issuer, commune, checksum, length or key ID fails tag verification.
            content = decrypt(encrypted, nonce, associatedData(
                    reference.issuerKey(),
                    reference.communeCode(),
                    reference.sha256(),
                    reference.byteLength()
            ));
        } catch (GeneralSecurityException exception) {
            // Every decryption failure, including a wrong key or tampered bytes, becomes the same
            // integrity error, without the cause attached.
            throw new StorageException(
                    "STORAGE_INTEGRITY_ERROR",
                    "Protected document content failed integrity validation"
            );
        }
        // After authentication, the length and SHA-256 of the plaintext are compared with the
        // reference as a further check.
        if (content.length != reference.byteLength()
                || !sha256(content).equals(reference.sha256())) {
            throw new StorageException(
                    "STORAGE_INTEGRITY_ERROR",
                    "Protected document content failed integrity validation"
            );
        }
        return content;
    }

    @Override
    public void purge(BlobReference reference) throws IOException {
        validateReference(reference);
        // Purging an already missing file is not an error.
        Files.deleteIfExists(confinedPath(reference.storageKey()));
    }

    @Override
    public List<OrphanFile> listOrphanFilesBefore(
            Instant cutoff,
            String afterStorageKey,
            int limit
    ) throws IOException {
        // A page holds 1 to 100 entries, and the cursor, when given, must itself be a valid
        // storage key.
        if (cutoff == null || limit < 1 || limit > 100
                || afterStorageKey != null && !afterStorageKey.matches(STORAGE_KEY_REGEX)) {
            throw new IllegalArgumentException("A bounded orphan inventory cutoff is required");
        }
        Comparator<OrphanFile> byKey = Comparator.comparing(OrphanFile::storageKey);
        // Retain the lexicographically smallest candidates without materializing the complete
        // object inventory, allowing callers to advance an explicit continuation cursor.
        PriorityQueue<OrphanFile> candidates =
                new PriorityQueue<>(limit, byKey.reversed());
        try (Stream<Path> entries = Files.list(root)) {
            Iterator<Path> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Path path = iterator.next();
                String storageKey = path.getFileName().toString();
                // Only keys after the cursor count, so a caller passes the last key of one page to
                // get the next page.
                if (!storageKey.matches(STORAGE_KEY_REGEX)
                        || afterStorageKey != null
                        && storageKey.compareTo(afterStorageKey) <= 0) {
                    continue;
                }
                OrphanFile candidate = orphanFile(path, cutoff);
                if (candidate != null) {
                    candidates.add(candidate);
                    if (candidates.size() > limit) {
                        candidates.poll();
                    }
                }
            }
        }
        // Heap order is not sorted order, so the kept entries are sorted ascending before they are
        // returned.
        return candidates.stream().sorted(byKey).toList();
    }

    @Override
    public boolean purgeOrphanFile(String storageKey, Instant cutoff) throws IOException {
        if (cutoff == null) {
            throw new IllegalArgumentException("An orphan cleanup cutoff is required");
        }
        // An invalid key throws here before the filesystem is touched.
        Path file = confinedPath(storageKey);
        if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        if (Files.isSymbolicLink(file)
                || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
            throw new StorageException(
                    "STORAGE_INTEGRITY_ERROR",
                    "Orphan storage entry is not a regular file"
            );
        }
        // Re-check the modification time immediately before deletion.
        Instant modifiedAt = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS).toInstant();
        // A file touched at or after the cutoff is kept and false is returned, even though it was
        // listed earlier.
        if (!modifiedAt.isBefore(cutoff)) {
            return false;
        }
        // Returns false if the file disappeared between the checks and this delete.
        return Files.deleteIfExists(file);
    }

    /**
     * Returns null for non-regular entries and for files modified at or after the cutoff. An
     * IOException is rethrown unchecked because this method is called from the listing loop.
     */
    private static OrphanFile orphanFile(Path path, Instant cutoff) {
        try {
            BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS
            );
            Instant modifiedAt = attributes.lastModifiedTime().toInstant();
            return attributes.isRegularFile()
                    && modifiedAt.isBefore(cutoff)
                    ? new OrphanFile(
                    path.getFileName().toString(),
                    modifiedAt
                            ) : null;
        } catch (IOException exception) {
            throw new UncheckedIOException("Protected storage inventory failed", exception);
        }
    }

    /**
     * Every key-to-path mapping passes through here, so only names matching STORAGE_KEY_REGEX can
     * be resolved under the root.
     */
    private Path confinedPath(String storageKey) throws StorageException {
        if (storageKey == null || !storageKey.matches(STORAGE_KEY_REGEX)) {
            throw new StorageException("STORAGE_INTEGRITY_ERROR", "Protected document key is invalid");
        }
        return root.resolve(storageKey);
    }

    private static void validateScope(String issuerKey, String communeCode) {
        // The issuer is 1 to 160 letters, digits, dots, underscores or hyphens; the commune is
        // exactly five digits or uppercase letters.
        if (issuerKey == null || !issuerKey.matches("[A-Za-z0-9._-]{1,160}")
                || communeCode == null || !communeCode.matches("[0-9A-Z]{5}")) {
            throw new IllegalArgumentException(
                    "A validated issuer and five-character commune are required"
            );
        }
    }

    private void validateReference(BlobReference reference) throws StorageException {
        if (reference == null) {
            throw new StorageException("STORAGE_INTEGRITY_ERROR", "Protected document reference is invalid");
        }
        validateScope(reference.issuerKey(), reference.communeCode());
        if (reference.byteLength() < 1
                || reference.byteLength() > maxBytes
                || reference.sha256() == null
                || !reference.sha256().matches("[0-9a-f]{64}")) {
            throw new StorageException("STORAGE_INTEGRITY_ERROR", "Protected document reference is invalid");
        }
        // A reference written under another key ID gets its own error code, separate from
        // integrity failures.
        if (!keyId.equals(reference.encryptionKeyId())) {
            throw new StorageException("STORAGE_KEY_UNAVAILABLE", "The protected document key is unavailable");
        }
        // Called only for its key-format check; the resolved path is discarded.
        confinedPath(reference.storageKey());
    }

    /**
     * Newline-joined fields: issuer "i1", commune "AB123", checksum h and length 100 give
     * "i1\nAB123\nh\n100\n" followed by the key ID. The same values must be given to both encrypt
     * and decrypt.
     */
    private byte[] associatedData(String issuer, String commune, String checksum, long length) {
        return (issuer + "\n" + commune + "\n" + checksum + "\n" + length + "\n" + keyId)
                .getBytes(StandardCharsets.UTF_8);
    }

    private byte[] encrypt(byte[] plaintext, byte[] nonce, byte[] associatedData) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
            cipher.updateAAD(associatedData);
            return cipher.doFinal(plaintext);
        } catch (GeneralSecurityException exception) {
            // Encryption failures surface as IOException, while decrypt leaves
            // GeneralSecurityException for open to map to an integrity error.
            throw new IOException("Authenticated document encryption failed", exception);
        }
    }

    private byte[] decrypt(byte[] ciphertext, byte[] nonce, byte[] associatedData)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(associatedData);
        return cipher.doFinal(ciphertext);
    }

    private static String sha256(byte[] value) throws IOException {
        return PermitDocumentDigests.sha256(value);
    }

    /**
     * On a filesystem without POSIX permissions, storage fails instead of writing files with
     * default access.
     */
    private static void setPrivatePermissions(Path path) throws IOException {
        try {
            Files.setPosixFilePermissions(path, PRIVATE_FILE_PERMISSIONS);
        } catch (UnsupportedOperationException exception) {
            throw new IOException(
                    "Protected storage requires POSIX private file permissions",
                    exception
            );
        }
    }

    /**
     * A single channel write may write only part of the buffer, so it loops until the buffer is
     * drained.
     */
    private static void writeFully(FileChannel channel, ByteBuffer buffer) throws IOException {
        while (buffer.hasRemaining()) {
            channel.write(buffer);
        }
    }
}
