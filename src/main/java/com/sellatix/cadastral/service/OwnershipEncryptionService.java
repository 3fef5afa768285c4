/*
 * Keeps owner data encrypted with a Spring Security delux text encryptor built from a configured
 * password and hex salt. Reading the data back needs the same pair.
 */
package com.sellatix.cadastral.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.stereotype.Service;

/** Encrypts owner names and addresses at rest (AES-GCM, hex text); null stays null. */
@Service
public class OwnershipEncryptionService {
    private final TextEncryptor encryptor;

    public OwnershipEncryptionService(@Value("${cadastral.ownership.encryption-password}") String password,
                                      @Value("${cadastral.ownership.encryption-salt}") String hexSalt) {
        // delux uses a fresh random IV for each call, so equal plaintexts give different
        // ciphertexts.
        this.encryptor = Encryptors.delux(password, hexSalt);
    }

    public String encrypt(String plaintext) {
        return plaintext == null ? null : encryptor.encrypt(plaintext);
    }

    public String decrypt(String stored) {
        // Text encrypted under another password or salt, or altered, fails here instead of
        // decrypting.
        return stored == null ? null : encryptor.decrypt(stored);
    }
}
