/*
 * Issues, rotates and deletes refresh tokens stored in REFRESHTOKEN, using the connection of the
 * current Transaction and never committing. generateRefreshToken draws random bytes, stores only
 * their hash with a sequence id, and hands the plain value back once. renewRefreshToken looks the
 * hashed value up, always deletes the matched row, then issues a new token for the stored user and
 * application if the checks pass. Every lookup and delete hashes the plain value with the same
 * hash method, so rows can be found only by the exact value the client was given. Database errors
 * go to ExceptionHandlerServer.handle.
 */
package obvatia.spring.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HexFormat;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import obvatia.bl.session.RefreshToken;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The refresh tokens of the REST clients (table REFRESHTOKEN). A token is a random 256 bit value
 * (URL safe Base64) that only the client holds: the table keeps its SHA-256 hash, the application,
 * the user (SYSTEMUSER_ID) and the expiry time (epoch milliseconds, now +
 * jwt.refreshToken.validity.seconds, default 7 days). Renewing rotates the token: the old row is
 * deleted and a new token is issued, so a token can be used once.
 * <p>
 * Runs in the caller's transaction (ApplicationAccessMgr commits).
 */
@Service
public class RefreshTokenService {

	/**
	 * One generator is shared by all calls and threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * The field initializer gives the same 604800 seconds when the object is built outside Spring.
	 */
	@Value("${jwt.refreshToken.validity.seconds:604800}")
	private long validitySeconds = 604800;

	/** A new token of the user for the application. */
	public RefreshToken generateRefreshToken(long systemUserID, String application) throws ServerArchipelException {
		// 32 bytes are 256 bits; URL-safe Base64 without padding turns them into 43 characters
		// that need no escaping in a URL or header.
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		RefreshToken token = new RefreshToken();
		token.setValue(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes));
		token.setApplication(application);
		// Epoch milliseconds: with the default 604800 seconds the expiry is 604,800,000 ms after
		// now.
		token.setExpiryTime(System.currentTimeMillis() + validitySeconds * 1000);
		token.setSystemUserID(systemUserID);
		PreparedStatement stmt = null;
		try {
			// The id comes from the sequence before the insert, so it can be put both in the row
			// and on the returned token.
			long id = nextID();
			Timestamp now = Timestamp.valueOf(LocalDateTime.now());
			stmt = Transaction.getConnection().prepareStatement(
					"insert into REFRESHTOKEN (REFRESHTOKEN_ID, VALUEHASH, APPLICATION, EXPIRYTIME, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)");
			stmt.setLong(1, id);
			// Only the SHA-256 hex of the value reaches the table; the plain value exists only in
			// the returned object.
			stmt.setString(2, hash(token.getValue()));
			stmt.setString(3, application);
			stmt.setLong(4, token.getExpiryTime());
			stmt.setLong(5, systemUserID);
			stmt.setTimestamp(6, now);
			stmt.executeUpdate();
			// The id and timestamp are set only after executeUpdate returns, so a token whose
			// insert failed keeps its default id.
			token.setID(id);
			token.setTimestamp(now);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return token;
	}

	/**
	 * A new token in place of the given one, if that one exists, has not expired, belongs to the user
	 * with that name and to the application; else null. The given token is removed in any case of
	 * a match, also when it has expired.
	 */
	public RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application)
			throws ServerArchipelException {
		// Null or empty values return null without touching the database.
		if (refreshTokenValue == null || refreshTokenValue.isEmpty()) {
			return null;
		}
		long userID = 0;
		long expiry = 0;
		String tokenApplication = null;
		String userName = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The outer join still finds a token whose user row is gone; USERNAME is then null,
			// which fails the user name check below when a name is given.
			stmt = Transaction.getConnection().prepareStatement("select R.SYSTEMUSER_ID, R.EXPIRYTIME, R.APPLICATION, U.USERNAME "
					+ "from REFRESHTOKEN R left outer join SYSTEMUSER U on U.SYSTEMUSER_ID = R.SYSTEMUSER_ID where R.VALUEHASH = ?");
			stmt.setString(1, hash(refreshTokenValue));
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			userID = rs.getLong(1);
			expiry = rs.getLong(2);
			tokenApplication = rs.getString(3);
			userName = rs.getString(4);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The row is deleted before the checks, so an expired or mismatched token is also gone
		// after this call and cannot be tried again.
		removeRefreshToken(refreshTokenValue);
		// A null application or user name skips that check; the expiry check always applies, with
		// expiry left at 0 when the lookup threw and the handler returned.
		if (expiry < System.currentTimeMillis()
				|| (application != null && !application.equals(tokenApplication))
				|| (systemUserName != null && !systemUserName.equalsIgnoreCase(userName))) {
			return null;
		}
		// The new token keeps the application stored with the old one, not the one passed in.
		return generateRefreshToken(userID, tokenApplication);
	}

	/** Removes the token; true if it existed. */
	public boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException {
		if (refreshTokenValue == null) {
			return false;
		}
		// Deletes by the hash, as generateRefreshToken stored it.
		return update("delete from REFRESHTOKEN where VALUEHASH = ?", hash(refreshTokenValue)) > 0;
	}

	/** Removes the tokens that expire before expiryTime (epoch milliseconds); answers how many. */
	public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
		// Strictly before: a token expiring exactly at expiryTime stays.
		return update("delete from REFRESHTOKEN where EXPIRYTIME < ?", expiryTime);
	}

	/**
	 * Exceptions are not caught here but reach the catch of generateRefreshToken.
	 */
	private static long nextID() throws Exception {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select SEQ_REFRESHTOKEN.nextval from DUAL");
			rs = stmt.executeQuery();
			// Assumes the sequence query always returns one row.
			rs.next();
			return rs.getLong(1);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Runs a statement with a single parameter and answers the affected row count, or 0 when the
	 * handler returns after an exception.
	 */
	private static int update(String sql, Object param) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// setObject lets the same helper bind the String hash and the long expiry.
			stmt.setObject(1, param);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Gives 64 lowercase hex characters, since HexFormat.of() formats in lowercase; the value must
	 * not be null.
	 */
	static String hash(String value) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
