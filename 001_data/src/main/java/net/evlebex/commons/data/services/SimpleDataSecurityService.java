/*
 * Turns configured secrets into symmetric keys and hands out ciphers and cipher streams for an
 * active key and an optional inactive key. The constructor resolves each setting through layered
 * property fallbacks, derives keys through createKeyMaterial and test-builds the active ciphers,
 * so bad settings fail at construction. getCipher creates each cipher with a fresh random IV.
 * Output streams write that IV ahead of the cipher text, and input streams read and drop that many
 * leading bytes before returning. The inactive settings are used only for decrypting.
 */
package net.evlebex.commons.data.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class SimpleDataSecurityService extends AbstractService implements DataSecurityService {

    private static final String PROPERTY_PREFIX = "evlebex.data.manager.security.";

    public static final String PROPERTY_SECRET = PROPERTY_PREFIX + "secret";
    public static final String PROPERTY_SALT = PROPERTY_PREFIX + "salt";
    public static final String PROPERTY_ENCRYPTION_ALGORITHM = PROPERTY_PREFIX + "algorithm";
    public static final String PROPERTY_KEY_ALGORITHM = PROPERTY_PREFIX + "keyAlgorithm";
    public static final String PROPERTY_TRANSFORMATION = PROPERTY_PREFIX + "transformation";
    public static final String PROPERTY_IV_LENGTH = PROPERTY_PREFIX + "ivl";
    public static final String PROPERTY_ITERATION_COUNT = PROPERTY_PREFIX + "iterations";
    public static final String PROPERTY_KEY_BYTES_LENGTH = PROPERTY_PREFIX + "keyBytesLength";
    public static final String PROPERTY_ACTIVE_SECRET = PROPERTY_PREFIX + "active.secret";
    public static final String PROPERTY_ACTIVE_SALT = PROPERTY_PREFIX + "active.salt";
    public static final String PROPERTY_ACTIVE_ENCRYPTION_ALGORITHM = PROPERTY_PREFIX + "active.algorithm";
    public static final String PROPERTY_ACTIVE_KEY_ALGORITHM = PROPERTY_PREFIX + "active.keyAlgorithm";
    public static final String PROPERTY_ACTIVE_TRANSFORMATION = PROPERTY_PREFIX + "active.transformation";
    public static final String PROPERTY_ACTIVE_IV_LENGTH = PROPERTY_PREFIX + "active.ivl";
    public static final String PROPERTY_ACTIVE_ITERATION_COUNT = PROPERTY_PREFIX + "active.iterations";
    public static final String PROPERTY_ACTIVE_KEY_BYTES_LENGTH = PROPERTY_PREFIX + "active.keyBytesLength";
    public static final String PROPERTY_INACTIVE_SECRET = PROPERTY_PREFIX + "inactive.secret";
    public static final String PROPERTY_INACTIVE_SALT = PROPERTY_PREFIX + "inactive.salt";
    public static final String PROPERTY_INACTIVE_ENCRYPTION_ALGORITHM = PROPERTY_PREFIX + "inactive.algorithm";
    public static final String PROPERTY_INACTIVE_KEY_ALGORITHM = PROPERTY_PREFIX + "inactive.keyAlgorithm";
    public static final String PROPERTY_INACTIVE_TRANSFORMATION = PROPERTY_PREFIX + "inactive.transformation";
    public static final String PROPERTY_INACTIVE_IV_LENGTH = PROPERTY_PREFIX + "inactive.ivl";
    public static final String PROPERTY_INACTIVE_ITERATION_COUNT = PROPERTY_PREFIX + "inactive.iterations";
    public static final String PROPERTY_INACTIVE_KEY_BYTES_LENGTH = PROPERTY_PREFIX + "inactive.keyBytesLength";

    /**
     * These are fallbacks used when neither the active.* nor the plain property is set. They are
     * strings because they go through getProperty before parsing. The key length is in bits and
     * the IV length in bytes.
     */
    protected static final String DEFAULT_SECRET = "testSecret";
    protected static final String DEFAULT_SALT = "testSalt";
    protected static final String DEFAULT_ENCRYPTION_ALGORITHM = "AES";
    protected static final String DEFAULT_KEY_ALGORITHM = "SHA-1";
    protected static final String DEFAULT_TRANSFORMATION = "AES/CFB8/NoPadding";
    protected static final String DEFAULT_KEY_LENGTH = "128";
    protected static final String DEFAULT_IV_LENGTH = "16";
    protected static final String DEFAULT_ITERATIONS = "65536";

    /**
     * Overloads that do not name their own key, IV length or transformation use these active
     * values. The inactive fields alias them when no inactive secret is configured.
     */
    private final String transformation;
    private final String inactiveTransformation;
    private final int ivLength;
    private final int inactiveIvLength;
    private final SecretKey key;
    private final SecretKey inactiveKey;

    public SimpleDataSecurityService() {
        this(null);
    }

    public SimpleDataSecurityService(Properties properties) {
        super(properties);
        // Each active setting resolves as the active.* property, then the plain property, then the
        // default. These two are parsed outside the try, so a non-numeric IV length escapes as
        // NumberFormatException, not SecurityException.
        transformation = getProperty(PROPERTY_ACTIVE_TRANSFORMATION, getProperty(PROPERTY_TRANSFORMATION, DEFAULT_TRANSFORMATION));
        ivLength = Integer.parseInt(getProperty(PROPERTY_ACTIVE_IV_LENGTH, getProperty(PROPERTY_IV_LENGTH, DEFAULT_IV_LENGTH)));

        try {
            // With the defaults the key is the SHA-1 digest of the secret cut to 128/8 = 16 bytes
            // and labelled AES. The salt and iterations only matter when the key algorithm starts
            // with PBKDF2.
            key = createSecretKey(
                    getProperty(PROPERTY_ACTIVE_SECRET, getProperty(PROPERTY_SECRET, DEFAULT_SECRET)),
                    getProperty(PROPERTY_ACTIVE_ENCRYPTION_ALGORITHM, getProperty(PROPERTY_ENCRYPTION_ALGORITHM, DEFAULT_ENCRYPTION_ALGORITHM)),
                    getProperty(PROPERTY_ACTIVE_KEY_ALGORITHM, getProperty(PROPERTY_KEY_ALGORITHM, DEFAULT_KEY_ALGORITHM)),
                    Integer.parseInt(getProperty(PROPERTY_ACTIVE_KEY_BYTES_LENGTH, getProperty(PROPERTY_KEY_BYTES_LENGTH, DEFAULT_KEY_LENGTH))),
                    getProperty(PROPERTY_ACTIVE_SALT, getProperty(PROPERTY_SALT, DEFAULT_SALT)),
                    Integer.parseInt(getProperty(PROPERTY_ACTIVE_ITERATION_COUNT, getProperty(PROPERTY_ITERATION_COUNT, DEFAULT_ITERATIONS)))
            );

            // Algorithm, key algorithm, key length and iterations fall back through inactive.*,
            // active.*, plain and default. The salt falls straight back to the default salt.
            // Transformation and IV length fall back to the active values already resolved.
            if ( getProperty(PROPERTY_INACTIVE_SECRET) != null ) {
                inactiveTransformation = getProperty(PROPERTY_INACTIVE_TRANSFORMATION, transformation);
                inactiveIvLength = Integer.parseInt(getProperty(PROPERTY_INACTIVE_IV_LENGTH, Integer.toString(ivLength)));
                inactiveKey = createSecretKey(
                        getProperty(PROPERTY_INACTIVE_SECRET, DEFAULT_SECRET),
                        getProperty(PROPERTY_INACTIVE_ENCRYPTION_ALGORITHM, getProperty(PROPERTY_ACTIVE_ENCRYPTION_ALGORITHM, getProperty(PROPERTY_ENCRYPTION_ALGORITHM, DEFAULT_ENCRYPTION_ALGORITHM))),
                        getProperty(PROPERTY_INACTIVE_KEY_ALGORITHM, getProperty(PROPERTY_ACTIVE_KEY_ALGORITHM, getProperty(PROPERTY_KEY_ALGORITHM, DEFAULT_KEY_ALGORITHM))),
                        Integer.parseInt(getProperty(PROPERTY_INACTIVE_KEY_BYTES_LENGTH, getProperty(PROPERTY_ACTIVE_KEY_BYTES_LENGTH, getProperty(PROPERTY_KEY_BYTES_LENGTH, DEFAULT_KEY_LENGTH)))),
                        getProperty(PROPERTY_INACTIVE_SALT, DEFAULT_SALT),
                        Integer.parseInt(getProperty(PROPERTY_INACTIVE_ITERATION_COUNT, getProperty(PROPERTY_ACTIVE_ITERATION_COUNT, getProperty(PROPERTY_ITERATION_COUNT, DEFAULT_ITERATIONS))))
                );
            } else {
                // Without an inactive secret the inactive path decrypts exactly like the active
                // one.
                inactiveTransformation = transformation;
                inactiveIvLength = ivLength;
                inactiveKey = key;
            }

            // Builds one encrypt and one decrypt cipher so that an unknown transformation, bad key
            // size or unusable IV length fails now. Only the active key, IV length and
            // transformation are exercised.
            validateSecretKeys();
        } catch ( Exception e ) {
            // Any failure, including a non-numeric key length or iteration count, becomes a
            // SecurityException with the original message and cause.
            throw new SecurityException(e.getMessage(), e);
        }
    }

    private void validateSecretKeys() throws GeneralSecurityException {
        getEncryptCipher();
        getDecryptCipher();
    }

    @Override
    public SecretKey createSecretKey(String secret) throws GeneralSecurityException {
        // A null salt sends createKeyMaterial down the digest path, so the configured key
        // algorithm must name a MessageDigest algorithm.
        return createSecretKey(secret, null);
    }

    @Override
    public SecretKey createSecretKey(String secret, String salt) throws GeneralSecurityException {
        // Passing 0 for key length and iterations makes createKeyMaterial use the built-in 128
        // bits and 65536 iterations, not the configured ones.
        String keyAlgorithm = getProperty(PROPERTY_ACTIVE_KEY_ALGORITHM, getProperty(PROPERTY_KEY_ALGORITHM, DEFAULT_KEY_ALGORITHM));
        return createSecretKey(secret, key.getAlgorithm(), keyAlgorithm, 0, salt, 0);
    }

    @Override
    public SecretKey createSecretKey(String secret, String algorithm, String keyAlgorithm, int keyLength)
            throws GeneralSecurityException {
        return createSecretKey(secret, algorithm, keyAlgorithm, keyLength, null, 0);
    }

    @Override
    public SecretKey createSecretKey(String secret, String algorithm, String keyAlgorithm, int keyLength, String salt,
            int iterations) throws GeneralSecurityException {
        byte[] keyBytes = createKeyMaterial(secret, keyAlgorithm, keyLength, salt, iterations);
        return new SecretKeySpec(keyBytes, algorithm);
    }

    @Override
    public SecretKey createSecretKey(byte[] keyMaterial) throws GeneralSecurityException {
        // Raw bytes are wrapped without derivation, labelled with the active key's algorithm. A
        // length that algorithm cannot use fails only when a cipher is initialised.
        return createSecretKey(keyMaterial, key.getAlgorithm());
    }

    @Override
    public SecretKey createSecretKey(byte[] keyMaterial, String algorithm) throws GeneralSecurityException {
        return new SecretKeySpec(keyMaterial, algorithm);
    }

    @Override
    public CipherInputStream getCipherInputStream(InputStream is) throws GeneralSecurityException, IOException {
        // Shorter overloads fill in the active key, IV length and transformation, and the
        // four-argument form does the work.
        return getCipherInputStream(is, key);
    }

    @Override
    public CipherInputStream getCipherInputStream(InputStream is, SecretKey key) throws GeneralSecurityException, IOException {
        return getCipherInputStream(is, key, ivLength);
    }

    @Override
    public CipherInputStream getCipherInputStream(InputStream is, SecretKey key, int ivLength)
            throws GeneralSecurityException, IOException {
        return getCipherInputStream(is, key, ivLength, transformation);
    }

    @Override
    public CipherInputStream getCipherInputStream(InputStream is, SecretKey key, int ivLength, String transformation)
            throws GeneralSecurityException, IOException {
        // The decrypt cipher starts from a fresh random IV, not the one stored in the stream. With
        // AES/CFB8 and a 16-byte IV, the first 16 cipher bytes (the stored IV) decrypt to
        // throwaway bytes. After that the feedback register holds exactly the stored IV, so every
        // later byte decrypts correctly. This relies on that mode and on the IV length matching
        // the block size.
        Cipher cipher = getDecryptCipher(key, ivLength, transformation);
        CipherInputStream cis = new CipherInputStream(is, cipher);

        // Skips the leading IV bytes written by the encrypting stream, reading until all of them
        // have passed even when the input hands them out in smaller pieces
        if ( IOUtils.read(cis, cipher.getIV()) <= 0 ) {
            logger.warn("Cipher did not contain IV bytes.");
        }

        return cis;
    }

    @Override
    public CipherInputStream getCipherInputStream(InputStream is, SecretKey key, String transformation)
            throws GeneralSecurityException, IOException {
        return getCipherInputStream(is, key, ivLength, transformation);
    }

    @Override
    public CipherOutputStream getCipherOutputStream(OutputStream os) throws GeneralSecurityException, IOException {
        return getCipherOutputStream(os, key);
    }

    @Override
    public CipherOutputStream getCipherOutputStream(OutputStream os, SecretKey key)
            throws GeneralSecurityException, IOException {
        return getCipherOutputStream(os, key, ivLength);
    }

    @Override
    public CipherOutputStream getCipherOutputStream(OutputStream os, SecretKey key, int ivLength)
            throws GeneralSecurityException, IOException {
        return getCipherOutputStream(os, key, ivLength, transformation);
    }

    @Override
    public CipherOutputStream getCipherOutputStream(OutputStream os, SecretKey key, int ivLength, String transformation)
            throws GeneralSecurityException, IOException {
        // The IV written out is this cipher's own random IV, so a reader needs only its length to
        // skip it.
        Cipher cipher = getEncryptCipher(key, ivLength, transformation);
        CipherOutputStream cos = new CipherOutputStream(os, cipher);
        // The IV is written unencrypted ahead of the cipher text
        os.write(cipher.getIV());
        // The flush puts the IV on the underlying stream before anything is written through cos.
        os.flush();
        return cos;
    }

    @Override
    public CipherOutputStream getCipherOutputStream(OutputStream os, SecretKey key, String transformation)
            throws GeneralSecurityException, IOException {
        return getCipherOutputStream(os, key, ivLength, transformation);
    }

    @Override
    public Cipher getDecryptCipher() throws GeneralSecurityException {
        return getDecryptCipher(key);
    }

    @Override
    public Cipher getDecryptCipher(SecretKey key) throws GeneralSecurityException {
        return getDecryptCipher(key, ivLength);
    }

    @Override
    public Cipher getDecryptCipher(SecretKey key, int ivLength) throws GeneralSecurityException {
        return getDecryptCipher(key, ivLength, transformation);
    }

    @Override
    public Cipher getDecryptCipher(SecretKey key, int ivLength, String transformation)
            throws GeneralSecurityException {
        try {
            // A null key, non-positive IV length or null transformation is each replaced by the
            // active value. The listed exceptions are rewrapped with a message, and other
            // GeneralSecurityException subtypes pass through unchanged.
            return getCipher(Cipher.DECRYPT_MODE, validateSecretKey(key), validateIvLength(ivLength), validateTransformation(transformation));
        } catch ( InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException e ) {
            throw new GeneralSecurityException("Failed to create decryp cipher. Reason: " + e.getMessage(), e);
        }
    }

    @Override
    public Cipher getDecryptCipher(SecretKey key, String transformation)
            throws GeneralSecurityException {
        return getDecryptCipher(key, ivLength, transformation);
    }

    @Override
    public Cipher getEncryptCipher() throws GeneralSecurityException {
        return getEncryptCipher(key);
    }

    @Override
    public Cipher getEncryptCipher(SecretKey key) throws GeneralSecurityException {
        return getEncryptCipher(key, ivLength);
    }

    @Override
    public Cipher getEncryptCipher(SecretKey key, int ivLength) throws GeneralSecurityException {
        return getEncryptCipher(key, ivLength, transformation);
    }

    @Override
    public Cipher getEncryptCipher(SecretKey key, int ivLength, String transformation)
            throws GeneralSecurityException {
        try {
            // Uses the same substitution and rewrapping as the decrypt form, in encrypt mode.
            return getCipher(Cipher.ENCRYPT_MODE, validateSecretKey(key), validateIvLength(ivLength), validateTransformation(transformation));
        } catch ( InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException e ) {
            throw new GeneralSecurityException("Failed to create encryp cipher. Reason: " + e.getMessage(), e);
        }
    }

    @Override
    public Cipher getEncryptCipher(SecretKey key, String transformation)
            throws GeneralSecurityException {
        return getEncryptCipher(key, ivLength, transformation);
    }

    @Override
    public CipherInputStream getInactiveCipherInputStream(InputStream is) throws GeneralSecurityException, IOException {
        // Performs the same IV-skipping read as the active input stream, with the inactive key, IV
        // length and transformation, so data written under those settings can be read.
        Cipher cipher = getInactiveDecryptCipher();
        CipherInputStream cis = new CipherInputStream(is, cipher);

        if ( IOUtils.read(cis, cipher.getIV()) <= 0 ) {
            logger.warn("Cipher did not contain IV bytes.");
        }

        return cis;
    }

    @Override
    public Cipher getInactiveDecryptCipher() throws GeneralSecurityException {
        try {
            // Uses the inactive fields directly, with no null or zero substitution.
            return getCipher(Cipher.DECRYPT_MODE, inactiveKey, inactiveIvLength, inactiveTransformation);
        } catch ( InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException
                | InvalidAlgorithmParameterException e ) {
            throw new GeneralSecurityException("Failed to create decryp cipher. Reason: " + e.getMessage(), e);
        }
    }

    @Override
    public int getIVLength() {
        // Returns the active value only, which is also how many leading bytes the default streams
        // write or skip.
        return ivLength;
    }

    protected byte[] createKeyMaterial(String secret, String keyAlgorithm, int keyLength)
            throws GeneralSecurityException {
        return createKeyMaterial(secret, keyAlgorithm, keyLength, null, 0);
    }

    protected byte[] createKeyMaterial(String secret, String keyAlgorithm, int keyLength, String salt,
            int iterations) throws GeneralSecurityException {
        // A null algorithm or a non-positive length or iteration count takes the built-in default,
        // not the configured property.
        keyAlgorithm = keyAlgorithm != null ? keyAlgorithm : DEFAULT_KEY_ALGORITHM;
        keyLength = keyLength > 0 ? keyLength : Integer.parseInt(DEFAULT_KEY_LENGTH);
        iterations = iterations > 0 ? iterations : Integer.parseInt(DEFAULT_ITERATIONS);

        // Needs both a salt and a name starting with PBKDF2 in any letter case. PBEKeySpec takes
        // the length in bits, so 128 yields 16 bytes after 65536 iterations by default.
        if ( keyAlgorithm.toUpperCase().startsWith("PBKDF2") && salt != null ) {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(keyAlgorithm);
            KeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), iterations, keyLength);
            return factory.generateSecret(spec).getEncoded();
        }

        // Plain digest of the secret, truncated to the key length in bytes
        byte[] secretBytes = secret.getBytes(StandardCharsets.UTF_8);
        byte[] digestBytes = MessageDigest.getInstance(keyAlgorithm).digest(secretBytes);
        // SHA-1 gives 20 bytes, so 128 bits keeps the first 16. 256 bits asks for 32, and
        // Arrays.copyOf fills the last 12 with zeros. Salt and iterations play no part here.
        return Arrays.copyOf(digestBytes, keyLength / 8);
    }

    private int validateIvLength(int ivLength) {
        // Parameters shadow the same-named fields, hence "this.". Each helper swaps an unset
        // argument for the active value.
        return ivLength > 0 ? ivLength : this.ivLength;
    }

    private SecretKey validateSecretKey(SecretKey key) {
        return key != null ? key : this.key;
    }

    private String validateTransformation(String transformation) {
        return transformation != null ? transformation : this.transformation;
    }

    private static byte[] generateIVBytes(int ivLength) {
        // A new SecureRandom per call gives every cipher its own IV.
        SecureRandom random = new SecureRandom();
        byte[] ivBytes = new byte[ivLength];
        random.nextBytes(ivBytes);
        return ivBytes;
    }

    private static Cipher getCipher(int mode, SecretKey key, int ivLength, String transformation)
            throws GeneralSecurityException {
        // init rejects an IV length the mode cannot use; for AES in CFB8 it must be 16 bytes.
        IvParameterSpec ivParamSpec = new IvParameterSpec(generateIVBytes(ivLength));
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(mode, key, ivParamSpec);
        return cipher;
    }

}
