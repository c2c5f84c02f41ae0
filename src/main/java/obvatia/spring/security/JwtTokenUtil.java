/*
 * Builds and checks compact signed tokens by hand, using the JDK's SHA256withRSA and Jackson.
 * generateToken signs header.payload with the private key. getClaims splits a token, verifies it
 * with the public key and returns the payload, which the user name, expiry and validation methods
 * read. ensureKeys supplies a fresh pair whenever a key is missing.
 */
package obvatia.spring.security;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Issues and reads the JSON web tokens (RS256) of the REST services. The server's key pair is kept
 * in the database settings and loaded at start (loadPublicKey, loadPrivateKey); until then a pair
 * made in memory is used. The gateway checks tokens with the public key.
 */
@Component
public class JwtTokenUtil {

	/**
	 * Tokens use base64url without padding; the URL decoder accepts input without padding.
	 */
	private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
	private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();
	private final ObjectMapper mapper = new ObjectMapper();

	/**
	 * Spring sets this from the property, default 3600; the initializer gives the same value when
	 * the class is made without Spring.
	 */
	@Value("${jwt.token.validity.seconds:3600}")
	private long validitySeconds = 3600;

	private PublicKey publicKey;
	private PrivateKey privateKey;

	public KeyPair generateKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/**
	 * Expects standard base64, not base64url, of an X.509 public key; loadPrivateKey expects a
	 * PKCS#8 private key.
	 */
	public void loadPublicKey(String base64) throws Exception {
		publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	public void loadPrivateKey(String base64) throws Exception {
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	private synchronized void ensureKeys() {
		// If either key is missing, both are replaced together by one new 2048-bit pair.
		if (publicKey == null || privateKey == null) {
			try {
				KeyPair pair = generateKeyPair();
				publicKey = pair.getPublic();
				privateKey = pair.getPrivate();
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public PublicKey getPublicKey() {
		ensureKeys();
		return publicKey;
	}

	/** A token for the user and application of the request, valid for jwt.token.validity.seconds. */
	public String generateToken(AuthenticationRequest request) {
		ensureKeys();
		// Times are in seconds: at now 1000 with the default validity, the token gets iat 1000 and
		// exp 4600.
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> claims = new LinkedHashMap<>();
		claims.put("sub", request.getUsername());
		claims.put("app", request.getApplication());
		claims.put("iat", now);
		claims.put("exp", now + validitySeconds);
		try {
			String header = URL_ENCODER.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
			String payload = URL_ENCODER.encodeToString(mapper.writeValueAsBytes(claims));
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(privateKey);
			// The signed text is the two base64url parts joined by a dot, as ASCII bytes; the
			// signature becomes the third part.
			signature.update((header + "." + payload).getBytes(StandardCharsets.US_ASCII));
			return header + "." + payload + "." + URL_ENCODER.encodeToString(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot sign token", e);
		}
	}

	/** The claims of a token whose signature is the server's; null for any other text. */
	public Map<String, Object> getClaims(String token) {
		try {
			String[] parts = token.split("\\.");
			// split drops trailing empty strings, so "a.b." yields two parts and returns null.
			if (parts.length != 3) return null;
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(getPublicKey());
			signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
			if (!signature.verify(URL_DECODER.decode(parts[2]))) return null;
			return mapper.readValue(URL_DECODER.decode(parts[1]), Map.class);
		} catch (Exception e) {
			// Any failure, including a null token, bad base64 or bad JSON, yields null instead of
			// an exception.
			return null;
		}
	}

	public String getUsernameFromToken(String token) {
		Map<String, Object> claims = getClaims(token);
		return claims == null ? null : (String) claims.get("sub");
	}

	public Date getExpirationDateFromToken(String token) {
		Map<String, Object> claims = getClaims(token);
		// exp is in seconds and Date takes milliseconds, so exp 4600 gives 4,600,000; casting to
		// Number covers Jackson reading it as an Integer or a Long.
		return claims == null ? null : new Date(((Number) claims.get("exp")).longValue() * 1000);
	}

	/** True for a token signed by the server that has not expired. */
	public boolean validateToken(String token) {
		Date expires = getExpirationDateFromToken(token);
		// after is strict, so a token is refused at the exact instant of its exp.
		return expires != null && expires.after(new Date());
	}
}
