/*
 * SimpleDataSecurityService built with empty Properties, so on its defaults, encrypts through a
 * cipher output stream. Both cipher input streams must decrypt it, also from a source that returns
 * one byte per read. createSecretKey is checked against fixed expected key bytes for a digest and
 * a PBKDF2 derivation. Invalid settings must fail in the constructor with SecurityException.
 */
package net.evlebex.commons.data.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

/**
 * Cipher streams, key derivation and settings checked at construction.
 */
class SimpleDataSecurityServiceTest {

    /**
     * Turns each pair of hex digits into one byte, so the text must have an even length.
     */
    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** A stream that hands out one byte a read, as a slow network stream may. */
    private static InputStream trickle(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Capping every read at one byte makes the cipher stream gather its input over
                // many short reads.
                return super.read(b, off, Math.min(len, 1));
            }
        };
    }

    @Test
    void cipherStreamsRoundTrip() throws Exception {
        SimpleDataSecurityService service = new SimpleDataSecurityService(new Properties());
        byte[] plain = "a secret message".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        try (OutputStream os = service.getCipherOutputStream(stored)) {
            os.write(plain);
        }
        // The stored form is the IV plus exactly as many bytes as the plaintext, e.g. IV length +
        // 16 for this 16-byte message.
        assertEquals(service.getIVLength() + plain.length, stored.size());
        // Decoded as ISO-8859-1, every byte is one char, so the word secret must not appear
        // anywhere in the stored bytes.
        assertFalse(new String(stored.toByteArray(), StandardCharsets.ISO_8859_1).contains("secret"));
        try (InputStream is = service.getCipherInputStream(new ByteArrayInputStream(stored.toByteArray()))) {
            assertArrayEquals(plain, IOUtils.toByteArray(is));
        }
        try (InputStream is = service.getCipherInputStream(trickle(stored.toByteArray()))) {
            assertArrayEquals(plain, IOUtils.toByteArray(is));
        }
        // With no inactive secret configured, the inactive stream still reads what the active one
        // wrote.
        try (InputStream is = service.getInactiveCipherInputStream(trickle(stored.toByteArray()))) {
            assertArrayEquals(plain, IOUtils.toByteArray(is));
        }
    }

    @Test
    void keysComeFromADigestOrPbkdf2() throws Exception {
        SimpleDataSecurityService service = new SimpleDataSecurityService(new Properties());
        // With a digest algorithm and 128 bits, the key is 16 bytes and carries the AES algorithm
        // name.
        SecretKey digest = service.createSecretKey("abc", "AES", "SHA-1", 128);
        assertArrayEquals(hex("a9993e364706816aba3e25717850c26c"), digest.getEncoded());
        assertEquals("AES", digest.getAlgorithm());
        // PBKDF2 with the salt salt, one iteration and 160 bits gives a 20-byte key.
        SecretKey derived = service.createSecretKey("password", "AES", "PBKDF2WithHmacSHA1", 160, "salt", 1);
        assertArrayEquals(hex("0c60c80f961f0e71f3a9b524af6012062fe037a6"), derived.getEncoded());
    }

    @Test
    void badSettingsFailAtConstruction() {
        // Each row holds key-value pairs; the last row sets both an inactive secret and an invalid
        // inactive key algorithm.
        String[][] settings = { { SimpleDataSecurityService.PROPERTY_TRANSFORMATION, "NOPE/X/Y" },
                { SimpleDataSecurityService.PROPERTY_KEY_BYTES_LENGTH, "100" },
                { SimpleDataSecurityService.PROPERTY_ITERATION_COUNT, "many" },
                { SimpleDataSecurityService.PROPERTY_KEY_ALGORITHM, "NO-SUCH-DIGEST" },
                { SimpleDataSecurityService.PROPERTY_INACTIVE_SECRET, "old",
                        SimpleDataSecurityService.PROPERTY_INACTIVE_KEY_ALGORITHM, "NO-SUCH-DIGEST" } };
        for (String[] setting : settings) {
            Properties properties = new Properties();
            // Steps two at a time, taking each key together with the value after it.
            for (int i = 0; i < setting.length; i += 2) {
                properties.setProperty(setting[i], setting[i + 1]);
            }
            assertThrows(SecurityException.class, () -> new SimpleDataSecurityService(properties), setting[0]);
        }
    }
}
