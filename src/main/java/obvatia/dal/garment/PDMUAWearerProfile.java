/*
 * Writes the system user and the current time onto a wearer's MUAWEARERPROFILE row, keyed by the
 * wearer's ID; read copies no columns into the profile.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.MUAWearerProfile;
import obvatia.dal.PDLookup;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/** The web account profile of a wearer (MUAWEARERPROFILE, keyed by the wearer's ID), created and stored with the wearer. */
@Repository
public class PDMUAWearerProfile extends PDLookup<MUAWearerProfile> {

	public PDMUAWearerProfile() {
		super("select WEARER_ID from MUAWEARERPROFILE where WEARER_ID = ?");
		CREATE = "insert into MUAWEARERPROFILE (SYSTEMUSER_ID, TIMESTAMP, WEARER_ID) values (?, ?, ?)";
		STORE = "update MUAWEARERPROFILE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARER_ID = ?";
	}

	@Override
	protected void read(ResultSet rs, MUAWearerProfile po) {
	}

	@Override
	public long create(PreparedStatement stmt, MUAWearerProfile po, long sysUserID) throws SQLException {
		// create reuses store because CREATE and STORE take the same three parameters in the same
		// order: user, time, wearer ID. The wearer ID is returned, not a newly generated one.
		store(stmt, po, sysUserID);
		return po.getID();
	}

	@Override
	public void store(PreparedStatement stmt, MUAWearerProfile po, long sysUserID) throws SQLException {
		stmt.setLong(1, sysUserID);
		// The server's current local time, set again on every create and store.
		stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(3, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
