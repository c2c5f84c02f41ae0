/*
 * Defines a password storage scheme whose stored value may depend on the user's id, so the same id
 * must be passed to encrypt and verify.
 */
package obvatia.util;

/** A way to store passwords: encrypt gives the stored value of a password of the user (id), verify checks a password against it. */
public interface ABSEncryption {

	String encrypt(String password, long id);

	boolean verify(String password, String stored, long id);

	/** The tag of the encryption, stored with the password (e.g. PBKDF2SHA256B64). */
	String getEncryption();
}
