package net.evlebex.commons.data.services;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;

/**
 * Data security service interface
 */
public interface DataSecurityService {

	/**
	 * Creates and returns a new secret key by using the given password
	 *
	 * @param password password as String
	 * 
	 * @return secret key
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(String password) throws GeneralSecurityException;

	/**
	 * Creates and returns a new secret key by using the given password and salt
	 *
	 * @param password password as String
	 * @param salt salt as String
	 * 
	 * @return secret key
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(String password, String salt) throws GeneralSecurityException;

	/**
	 * Creates and returns a new secret key by using the given password, crypto
	 * algorithm, key algorithm and key length
	 *
	 * @param password password as String
	 * @param algorithm crypto algorithm
	 * @param keyAlgorithm hash algorithm that derives the key from the password
	 * @param keyLength key length in bits
	 * 
	 * @return secret key
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(String password, String algorithm, String keyAlgorithm, int keyLength)
			throws GeneralSecurityException;

	/**
	 * Creates and returns a new secret key by using the given password, crypto
	 * algorithm, key algorithm, key length, salt and number of iterations
	 *
	 * @param password password as String
	 * @param algorithm crypto algorithm
	 * @param keyAlgorithm hash algorithm that derives the key from the password
	 * @param keyLength key length in bits
	 * @param salt salt as String
	 * @param iterations number of iterations
	 * 
	 * @return secret key
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(String password, String algorithm, String keyAlgorithm, int keyLength, String salt,
			int iterations) throws GeneralSecurityException;

	/**
	 * Creates and returns a new secret key by using the given key as byte array
	 *
	 * @param keyBytes secret key as byte array
	 * 
	 * @return secret key instance
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(byte[] keyBytes) throws GeneralSecurityException;

	/**
	 * Creates and returns a new secret key by using the given key as byte array and
	 * algorithm
	 *
	 * @param keyBytes secret key as byte array
	 * @param algorithm crypto algorithm
	 * 
	 * @return secret key instance
	 * 
	 * @throws GeneralSecurityException if failed to create secret key
	 */
	SecretKey createSecretKey(byte[] keyBytes, String algorithm) throws GeneralSecurityException;

	/**
	 * Get cipher input stream created from the given input stream using default
	 * secret key and IV length
	 *
	 * @param inputStream input stream to be encrypted/decrypted
	 * 
	 * @return input stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getCipherInputStream(InputStream inputStream) throws GeneralSecurityException, IOException;

	/**
	 * Get cipher input stream created from the given input stream using given
	 * secret key and default IV length
	 *
	 * @param inputStream input stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * 
	 * @return input stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getCipherInputStream(InputStream inputStream, SecretKey secretKey)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher input stream created from the given input stream using given
	 * secret key and IV length
	 *
	 * @param inputStream input stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * 
	 * @return input stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getCipherInputStream(InputStream inputStream, SecretKey secretKey, int ivLength)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher input stream created from the given input stream using given
	 * secret key, IV length and algorithm
	 *
	 * @param inputStream input stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * @param algorithm algorithm
	 * 
	 * @return input stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getCipherInputStream(InputStream inputStream, SecretKey secretKey, int ivLength, String algorithm)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher input stream created from the given input stream using given
	 * secret key and algorithm
	 *
	 * @param inputStream input stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param algorithm algorithm
	 * 
	 * @return input stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getCipherInputStream(InputStream inputStream, SecretKey secretKey, String algorithm)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher output stream created from the given output stream using default
	 * secret key and IV length
	 *
	 * @param outputStream output stream to be encrypted/decrypted
	 * 
	 * @return output stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create output stream
	 * @throws IOException if initialization of output stream fails
	 */
	CipherOutputStream getCipherOutputStream(OutputStream outputStream) throws GeneralSecurityException, IOException;

	/**
	 * Get cipher output stream created from the given output stream using given
	 * secret key and default IV length
	 *
	 * @param outputStream output stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * 
	 * @return output stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create output stream
	 * @throws IOException if initialization of output stream fails
	 */
	CipherOutputStream getCipherOutputStream(OutputStream outputStream, SecretKey secretKey)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher output stream created from the given output stream using given
	 * secret key and IV length
	 *
	 * @param outputStream output stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * 
	 * @return output stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create output stream
	 * @throws IOException if initialization of output stream fails
	 */
	CipherOutputStream getCipherOutputStream(OutputStream outputStream, SecretKey secretKey, int ivLength)
			throws GeneralSecurityException, IOException;

	/**
	 * Get cipher output stream created from the given output stream using given
	 * secret key, IV length and algorithm
	 *
	 * @param outputStream output stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * @param algorithm algorithm
	 * 
	 * @return output stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create output stream
	 * @throws IOException if initialization of output stream fails
	 */
	CipherOutputStream getCipherOutputStream(OutputStream outputStream, SecretKey secretKey, int ivLength,
			String algorithm) throws GeneralSecurityException, IOException;

	/**
	 * Get cipher output stream created from the given output stream using given
	 * secret key and algorithm
	 *
	 * @param outputStream output stream to be encrypted/decrypted
	 * @param secretKey secret key
	 * @param algorithm algorithm
	 * 
	 * @return output stream which handles encryption/decryption
	 * 
	 * @throws GeneralSecurityException if failed to create output stream
	 * @throws IOException if initialization of output stream fails
	 */
	CipherOutputStream getCipherOutputStream(OutputStream outputStream, SecretKey secretKey, String algorithm)
			throws GeneralSecurityException, IOException;

	/**
	 * Get decrypt cipher using default secret key and IV length with the default
	 * algorithm
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getDecryptCipher() throws GeneralSecurityException;

	/**
	 * Get decrypt cipher using the given secret key and default IV length with the
	 * default algorithm
	 * 
	 * @param secretKey secret key
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getDecryptCipher(SecretKey secretKey) throws GeneralSecurityException;

	/**
	 * Get decrypt cipher using the given secret key and IV length with the default
	 * algorithm
	 * 
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getDecryptCipher(SecretKey secretKey, int ivLength) throws GeneralSecurityException;

	/**
	 * Get decrypt cipher using the given secret key, IV length and algorithm
	 * 
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * @param algorithm algorithm
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getDecryptCipher(SecretKey secretKey, int ivLength, String algorithm) throws GeneralSecurityException;

	/**
	 * Get decrypt cipher using the given secret key and algorithm
	 * 
	 * @param secretKey secret key
	 * @param algorithm algorithm
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getDecryptCipher(SecretKey secretKey, String algorithm) throws GeneralSecurityException;

	/**
	 * Get encrypt cipher using default secret key and IV length with the default
	 * algorithm
	 * 
	 * @return encrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getEncryptCipher() throws GeneralSecurityException;

	/**
	 * Get encrypt cipher using the given secret key and default IV length with the
	 * default algorithm
	 * 
	 * @param secretKey secret key
	 * 
	 * @return encrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getEncryptCipher(SecretKey secretKey) throws GeneralSecurityException;

	/**
	 * Get encrypt cipher using the given secret key and IV length with the default
	 * algorithm
	 * 
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * 
	 * @return encrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getEncryptCipher(SecretKey secretKey, int ivLength) throws GeneralSecurityException;

	/**
	 * Get encrypt cipher using the given secret key, IV length and algorithm
	 * 
	 * @param secretKey secret key
	 * @param ivLength IV length
	 * @param algorithm algorithm
	 * 
	 * @return encrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getEncryptCipher(SecretKey secretKey, int ivLength, String algorithm) throws GeneralSecurityException;

	/**
	 * Get encrypt cipher using the given secret key and algorithm
	 * 
	 * @param secretKey secret key
	 * @param algorithm algorithm
	 * 
	 * @return encrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getEncryptCipher(SecretKey secretKey, String algorithm) throws GeneralSecurityException;

	/**
	 * Get inactive cipher input stream created from the given input stream using
	 * default secret key and IV length
	 *
	 * @param inputStream input stream to be decrypted
	 * 
	 * @return input stream which handles decryption
	 * 
	 * @throws GeneralSecurityException if failed to create input stream
	 * @throws IOException if initialization of input stream fails
	 */
	CipherInputStream getInactiveCipherInputStream(InputStream inputStream) throws GeneralSecurityException, IOException;

	/**
	 * Get inactive cipher which can only be used for decryption using default
	 * secret key and IV length with the default algorithm
	 * 
	 * @return decrypt cipher
	 * 
	 * @throws GeneralSecurityException if failed to create cipher
	 */
	Cipher getInactiveDecryptCipher() throws GeneralSecurityException;

	/**
	 * Get currently used IV length
	 * 
	 * @return IV length
	 */
	int getIVLength();
}
