package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES-256 encryption (CBC, the 16-byte IV before the cipher text, Base64) with which the
 * mobile apps send user names and passwords. The key is the SHA-256 of the pass phrase in the
 * system property or environment variable ABS_MOBILE_KEY (the apps' phrase); none is built in.
 */
public class ABSAES256MobileEncryption {

	private ABSAES256MobileEncryption() {
	}

	private static SecretKeySpec key() throws Exception {
		String phrase = System.getProperty("ABS_MOBILE_KEY", System.getenv("ABS_MOBILE_KEY"));
		if (phrase == null) throw new IllegalStateException("No pass phrase of the mobile apps is given (ABS_MOBILE_KEY)");
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(phrase.getBytes(StandardCharsets.UTF_8)), "AES");
	}

	public static String encrypt(String text, byte[] iv) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
		byte[] enc = c.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] all = Arrays.copyOf(iv, iv.length + enc.length);
		System.arraycopy(enc, 0, all, iv.length, enc.length);
		return Base64.getEncoder().encodeToString(all);
	}

	public static String decrypt(String encrypted) throws Exception {
		if (encrypted == null) return null;
		byte[] all = Base64.getDecoder().decode(encrypted.trim());
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
		return new String(c.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
	}

	/** webUser: the text comes from a web user of the mobile apps; same key. */
	public static String decrypt(String encrypted, boolean webUser) throws Exception {
		return decrypt(encrypted);
	}
}
