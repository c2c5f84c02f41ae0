/*
 * Persists MUA setting names and finds the ID of the SYSTEMUSERNAME setting, whose per-customer
 * values PDMUACustomerSettings reads. create, store and loadInfo bind the statements set in the
 * constructor.
 */
package obvatia.dal.garment.mua;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of MUASettings (table MUASETTINGS). */
@Repository
public class PDMUASettings extends PersistenceDelegate<MUASettings> {

	/** The name of the setting that holds the id of the customer's MUA system user. */
	static final String SYSTEMUSERNAME = "SYSTEMUSERNAME";

	/**
	 * LOAD reads only ID and name; user and timestamp are written but never loaded.
	 */
	public PDMUASettings() {
		this.TABLENAME = "MUASETTINGS";
		this.CREATE = "insert into MUASETTINGS (MUASETTINGS_ID, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		this.LOAD = "select MUASETTINGS_ID, NAME from MUASETTINGS where MUASETTINGS_ID = ?";
		this.STORE = "update MUASETTINGS set NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MUASETTINGS_ID = ?";
		this.REMOVE = "delete from MUASETTINGS where MUASETTINGS_ID = ?";
	}

	/**
	 * The ID comes from getTableNextID and is set on the object only after the insert has run.
	 */
	@Override
	public long create(PreparedStatement stmt, MUASettings obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MUASETTINGS");
		stmt.setLong(1, id);
		stmt.setString(2, obj.getName());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	/**
	 * An update that matches no row throws an SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, MUASettings obj, long sysUserID) throws Exception {
		stmt.setString(1, obj.getName());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Only the name is read, from column 2; no row for the ID raises the 1403 SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, MUASettings obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			obj.setName(rs.getString(2));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The id of the setting SYSTEMUSERNAME, 0 when there is none. */
	public long getSysUserNameMUASettingID() throws ServerArchipelException {
		// With several settings of that name the first row returned is used; a failure passed to
		// ExceptionHandlerServer.handle leads to 0 if that returns.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select MUASETTINGS_ID from MUASETTINGS where NAME = ?");
			stmt.setString(1, SYSTEMUSERNAME);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<MUASettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Each ID is loaded by its own loadInfo query.
		List<MUASettings> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select MUASETTINGS_ID from MUASETTINGS order by MUASETTINGS_ID")) {
			MUASettings po = new MUASettings(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}
}
