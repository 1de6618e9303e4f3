/*
 * Derives a PBKDF2-HMAC-SHA256 key (210,000 iterations, 256 bits) from a password and stores it as
 * base64 salt, a colon, then base64 key. hash draws a fresh 16-byte salt on each call, so equal
 * passwords give different strings, and verify reads that salt back to derive the key again.
 */
package org.Welsalio.webchat;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class PasswordHasher {
    private static final SecureRandom RANDOM = new SecureRandom();

    static String hash(String password) {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return hash(password, salt);
    }

    static boolean verify(String password, String hash) {
        // Text before the first colon is the salt; a string with no colon makes substring throw,
        // because indexOf gives -1.
        byte[] salt = Base64.getDecoder().decode(hash.substring(0, hash.indexOf(':')));
        return MessageDigest.isEqual(hash.getBytes(), hash(password, salt).getBytes());
    }

    private static String hash(String password, byte[] salt) {
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 210_000, 256)).getEncoded();
            return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
