package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The stored passwords: hashed per user, and the older reversible form still readable. */
class ABSEncryptionTest {

	@Test
	void hashesDependOnTheUserAndVerifyOnlyTheRightPassword() throws Exception {
		ABSEncryption pbkdf2 = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
		String stored = pbkdf2.encrypt("secret", 7);
		assertEquals(stored, pbkdf2.encrypt("secret", 7));
		assertNotEquals(stored, pbkdf2.encrypt("secret", 8));
		assertTrue(pbkdf2.verify("secret", stored, 7));
		assertFalse(pbkdf2.verify("Secret", stored, 7));
		assertFalse(pbkdf2.verify("secret", stored, 8));
	}

	@Test
	void reversiblePasswordsRoundTripAndRefuseGarbage() throws Exception {
		String sent = ABSCripto.encryptPassword("pa55");
		assertEquals("pa55", ABSCripto.decryptPassword(sent));
		assertTrue(new ABSEncryptionFactory().getABSEncryption("PBEMD5DES").verify("pa55", sent, 1));
		assertThrows(IllegalArgumentException.class, () -> ABSCripto.decryptPassword("not encrypted"));
		assertEquals("1234", ABSAES128Encryption.getInstance().decrypt(
				ABSAES128Encryption.getInstance().encrypt("1234", "key", false), "key", false));
	}
}
