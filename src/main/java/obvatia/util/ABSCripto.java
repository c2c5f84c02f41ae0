package obvatia.util;

import java.nio.charset.StandardCharsets;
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
	private static SecretKey key;

	private ABSCripto() {
	}

	private static synchronized SecretKey getKey() throws Exception {
		if (key == null) {
			String phrase = System.getProperty("ABS_CRIPTO_KEY", System.getenv().getOrDefault("ABS_CRIPTO_KEY", "obvatia-transport"));
			key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(phrase.toCharArray(), SALT, ITERATIONS));
		}
		return key;
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("PBEWithMD5AndDES");
		c.init(mode, getKey(), new PBEParameterSpec(SALT, ITERATIONS));
		return c;
	}

	/** The encrypted text, or null for null. */
	public static String encryptPassword(String password) {
		if (password == null) return null;
		try {
			return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException("Password encryption failed", e);
		}
	}

	/** The plain text of an encrypted password, or null for null; text that is not encrypted throws. */
	public static String decryptPassword(String encrypted) {
		if (encrypted == null) return null;
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("Password decryption failed", e);
		}
	}

	/** Forgets the key, so that the next call builds it again. */
	public static synchronized void resetCipher() {
		key = null;
	}
}
