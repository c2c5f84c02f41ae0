/*
 * Maps a stored encryption tag to an ABSEncryption implementation, so stored passwords are checked
 * with the scheme they were stored under. PBEMD5DES delegates to ABSCripto and ignores the id;
 * every other tag, null included, gets the PBKDF2 scheme.
 */
package obvatia.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The password encryptions by their tag in the database: PBKDF2SHA256B64 (a PBKDF2 hash with
 * HMAC-SHA256, salted with the user's id, Base64), and the older reversible PBEMD5DES (ABSCripto).
 */
public class ABSEncryptionFactory {

	public static final String PBKDF2SHA256B64 = "PBKDF2SHA256B64";
	public static final String PBEMD5DES = "PBEMD5DES";
	/**
	 * Changing the iteration count or key size changes every hash, so stored PBKDF2 values would
	 * no longer verify.
	 */
	private static final int ITERATIONS = 10000;
	private static final int KEY_BITS = 256;

	/**
	 * Any tag but PBEMD5DES, including null or an unknown tag, falls through to PBKDF2.
	 */
	public ABSEncryption getABSEncryption(String type) {
		if (PBEMD5DES.equals(type)) {
			return new ABSEncryption() {
				@Override
				public String encrypt(String password, long id) {
					try {
						// The id plays no part: the same password gives the same value for every
						// user.
						return ABSCripto.encryptPassword(password);
					} catch (GeneralSecurityException | UnsupportedEncodingException e) {
						throw new IllegalStateException("Password encryption failed", e);
					}
				}

				@Override
				public boolean verify(String password, String stored, long id) {
					try {
						// Decrypts the stored value and compares plain texts exactly, case
						// included.
						return password != null && password.equals(ABSCripto.decryptPassword(stored));
					} catch (GeneralSecurityException | UnsupportedEncodingException | IllegalArgumentException e) {
						// A stored value that is not encrypted with the key matches no password.
						return false;
					}
				}

				@Override
				public String getEncryption() {
					return PBEMD5DES;
				}
			};
		}
		return new ABSEncryption() {
			@Override
			public String encrypt(String password, long id) {
				try {
					// The salt is the SHA-256 of "ABS" plus the id, e.g. id 42 hashes "ABS42", so
					// equal passwords of two users store differently and a changed user id makes
					// the stored hash fail.
					byte[] salt = MessageDigest.getInstance("SHA-256").digest(("ABS" + id).getBytes(StandardCharsets.UTF_8));
					// password.toCharArray() requires a non-null password; verify checks this
					// before calling.
					PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, KEY_BITS);
					byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
					// 256 bits are 32 bytes, which Base64 writes as 44 characters.
					return Base64.getEncoder().encodeToString(hash);
				} catch (GeneralSecurityException e) {
					// SHA-256 and PBKDF2WithHmacSHA256 are part of every Java platform.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public boolean verify(String password, String stored, long id) {
				// Hashes the given password again with the same id and compares the bytes of both
				// Base64 strings with MessageDigest.isEqual.
				return password != null && stored != null
						&& MessageDigest.isEqual(encrypt(password, id).getBytes(StandardCharsets.UTF_8), stored.getBytes(StandardCharsets.UTF_8));
			}

			@Override
			public String getEncryption() {
				return PBKDF2SHA256B64;
			}
		};
	}
}
