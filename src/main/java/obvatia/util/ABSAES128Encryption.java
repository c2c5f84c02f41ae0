/*
 * Encrypts and decrypts text with AES-128 through one shared instance, writing the cipher text as
 * hexadecimal or Base64 as the caller chooses. Each call builds its own Cipher from the key text,
 * so calls share no cipher state.
 */
package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** AES-128 (ECB, PKCS5 padding) of stored bank data; the key is the first 16 bytes of the given key text. */
public class ABSAES128Encryption {

	private static final ABSAES128Encryption INSTANCE = new ABSAES128Encryption();

	private ABSAES128Encryption() {
	}

	public static ABSAES128Encryption getInstance() {
		return INSTANCE;
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// The key is the UTF-8 bytes of the key text cut or zero-padded to 16: "abc" gives its 3
		// bytes and 13 zero bytes, and bytes past the 16th are ignored, so keys that differ only
		// there encrypt alike.
		c.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), "AES"));
		return c;
	}

	/** hex: the text is in hexadecimal, else in Base64. */
	public String encrypt(String text, String key, boolean hex) throws Exception {
		if (text == null) return null;
		// The padded output is a multiple of 16 bytes: 5 bytes of text give 16, which is 32 hex
		// characters or 24 Base64 characters.
		byte[] enc = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return hex ? HexFormat.of().formatHex(enc) : Base64.getEncoder().encodeToString(enc);
	}

	public String decrypt(String text, String key, boolean hex) throws Exception {
		if (text == null) return null;
		// Base64 input is trimmed first but hex input is not, so hex with spaces fails to parse.
		byte[] enc = hex ? HexFormat.of().parseHex(text) : Base64.getDecoder().decode(text.trim());
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(enc), StandardCharsets.UTF_8);
	}
}
