/*
 * Encrypts and decrypts passwords reversibly with password-based DES, writing the result in
 * Base64. The key is built once from the pass phrase, salt and iteration count and cached until
 * resetCipher; each call gets its own Cipher from it. Every stored value depends on that phrase,
 * salt and count, so changing any of them makes existing values undecryptable.
 */
package obvatia.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * The reversible password encryption (PBE with MD5 and DES, Base64) that the clients use to send
 * passwords and that older rows of the database hold. The pass phrase is the system property or
 * environment variable ABS_CRIPTO_KEY, else the built-in one.
 */
public class ABSCripto {

	private static final byte[] SALT = { (byte) 0xA9, (byte) 0x9B, (byte) 0xC8, (byte) 0x32, (byte) 0x56, (byte) 0x35, (byte) 0xE3, (byte) 0x03 };
	private static final int ITERATIONS = 19;
	/**
	 * Shared lazily built key; both getKey and resetCipher synchronize on the class so no caller
	 * sees it half set.
	 */
	private static SecretKey key;

	private ABSCripto() {
	}

	private static synchronized SecretKey getKey() throws GeneralSecurityException {
		if (key == null) {
			// The system property wins over the environment variable, which wins over the built-in
			// phrase; it is read only when no key is cached.
			String phrase = System.getProperty("ABS_CRIPTO_KEY", System.getenv().getOrDefault("ABS_CRIPTO_KEY", "obvatia-transport"));
			key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(phrase.toCharArray(), SALT, ITERATIONS));
		}
		return key;
	}

	private static Cipher cipher(int mode) throws GeneralSecurityException {
		// A new Cipher per call, because Cipher objects keep state and are not safe to share
		// between threads.
		Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
		c.init(mode, getKey(), new PBEParameterSpec(SALT, ITERATIONS));
		return c;
	}

	/** The encrypted text, or null for null. */
	public static String encryptPassword(String password) throws GeneralSecurityException, UnsupportedEncodingException {
		if (password == null) return null;
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The plain text of an encrypted password, or null for null; text that is not Base64 throws
	 * IllegalArgumentException, text that is not encrypted with the key a GeneralSecurityException.
	 */
	public static String decryptPassword(String encrypted) throws GeneralSecurityException, UnsupportedEncodingException {
		if (encrypted == null) return null;
		// Surrounding whitespace is trimmed before Base64 decoding, so a value read with a
		// trailing newline still decrypts.
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
	}

	/** Forgets the key, so that the next call builds it again. */
	public static synchronized void resetCipher() {
		// Call after changing ABS_CRIPTO_KEY, otherwise the cached key built from the old phrase
		// stays in use.
		key = null;
	}
}
