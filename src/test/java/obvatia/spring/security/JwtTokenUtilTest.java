package obvatia.spring.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** The REST tokens: signed with the server's key, readable only with its public key, refused when altered. */
class JwtTokenUtilTest {

	@Test
	void tokensCarryTheUserAndAreRefusedWhenAlteredOrSignedByAnotherKey() throws Exception {
		JwtTokenUtil util = new JwtTokenUtil();
		KeyPair keys = util.generateKeyPair();
		util.loadPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		util.loadPrivateKey(Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));

		AuthenticationRequest request = new AuthenticationRequest();
		request.setUsername("clerk");
		request.setApplication("CLIENT");
		String token = util.generateToken(request);

		assertEquals("clerk", util.getUsernameFromToken(token));
		assertTrue(util.validateToken(token));
		assertTrue(util.getExpirationDateFromToken(token).after(new Date()));

		String[] parts = token.split("\\.");
		String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"admin\",\"exp\":9999999999}".getBytes())
				+ "." + parts[2];
		assertNull(util.getUsernameFromToken(forged));
		assertFalse(util.validateToken(forged));

		JwtTokenUtil other = new JwtTokenUtil();
		assertFalse(other.validateToken(token));
	}
}
