/*
 * Stores a customer's value per MUA setting and reads settings together with the customer's
 * values. create, store and loadInfo bind the statements set in the constructor, while the lookups
 * run their own statements on the transaction's connection, mostly through selectSettings. The
 * value of the customer's SYSTEMUSERNAME setting is joined as a system user ID by
 * getSystemUserForMUAWearer.
 */
package obvatia.dal.garment.mua;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.applicationaccess.SystemUserDTO;
import obvatia.bl.garment.mua.MUACustomerSettings;
import obvatia.bl.garment.mua.MUASettings;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/** Persistence delegate of MUACustomerSettings (table MUACUSTOMERSETTINGS). */
@Repository
public class PDMUACustomerSettings extends PersistenceDelegate<MUACustomerSettings> {

	/** All settings, each with the value of the customer (null when the customer has none). */
	private static final String SETTINGS_OF_CUSTOMER = "select ms.MUASETTINGS_ID, ms.NAME, mcs.SETTINGVALUE from MUASETTINGS ms"
			+ " left join MUACUSTOMERSETTINGS mcs on mcs.MUASETTINGS_ID = ms.MUASETTINGS_ID and mcs.CUSTOMER_ID = ?";

	/**
	 * Placeholders follow the bind order of create, store and loadInfo; LOAD leaves out the user
	 * and timestamp columns.
	 */
	public PDMUACustomerSettings() {
		this.TABLENAME = "MUACUSTOMERSETTINGS";
		this.CREATE = "insert into MUACUSTOMERSETTINGS (MUACUSTOMERSETTINGS_ID, CUSTOMER_ID, MUASETTINGS_ID, SETTINGVALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		this.LOAD = "select MUACUSTOMERSETTINGS_ID, CUSTOMER_ID, MUASETTINGS_ID, SETTINGVALUE from MUACUSTOMERSETTINGS where MUACUSTOMERSETTINGS_ID = ?";
		this.STORE = "update MUACUSTOMERSETTINGS set CUSTOMER_ID = ?, MUASETTINGS_ID = ?, SETTINGVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MUACUSTOMERSETTINGS_ID = ?";
		this.REMOVE = "delete from MUACUSTOMERSETTINGS where MUACUSTOMERSETTINGS_ID = ?";
	}

	/**
	 * Takes the next ID for the table, binds the six columns in CREATE order with the current user
	 * and time, and gives the object its ID only after the insert ran.
	 */
	@Override
	public long create(PreparedStatement stmt, MUACustomerSettings obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MUACUSTOMERSETTINGS");
		stmt.setLong(1, id);
		stmt.setLong(2, obj.getCustomerId());
		stmt.setLong(3, obj.getMuaSettingsId());
		stmt.setString(4, obj.getSettingValue());
		stmt.setLong(5, sysUserID);
		stmt.setTimestamp(6, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	/**
	 * The row ID is bound last to match the where clause; an update that hits no row throws an
	 * SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, MUACustomerSettings obj, long sysUserID) throws Exception {
		stmt.setLong(1, obj.getCustomerId());
		stmt.setLong(2, obj.getMuaSettingsId());
		stmt.setString(3, obj.getSettingValue());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(6, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Fills customer, setting and value from columns 2 to 4; a missing row raises the same 1403
	 * SQLException.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, MUACustomerSettings obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			obj.setCustomerId(rs.getLong(2));
			obj.setMuaSettingsId(rs.getLong(3));
			obj.setSettingValue(rs.getString(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The setting ID comes first here but second in getMUACustomerSettingID, so callers must not
	 * swap them; a failed lookup also reads as false.
	 */
	public boolean existsMUACustomerSettingsForCustomer(long muaSettingID, long customerID) throws ServerArchipelException {
		return getMUACustomerSettingID(customerID, muaSettingID) != 0;
	}

	/** The id of the customer's row for the setting, 0 when there is none. */
	public long getMUACustomerSettingID(long customerID, long muaSettingID) throws ServerArchipelException {
		// The first matching row's ID is returned; a failure goes to
		// ExceptionHandlerServer.handle, and if that returns, 0 comes back as if no row existed.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"select MUACUSTOMERSETTINGS_ID from MUACUSTOMERSETTINGS where CUSTOMER_ID = ? and MUASETTINGS_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, muaSettingID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	public List<MUASettings> getMUASettingsForCustomer(long customerID) throws ServerArchipelException {
		// Every setting appears once, with a null value where the customer has none.
		return selectSettings(SETTINGS_OF_CUSTOMER + " order by ms.MUASETTINGS_ID", customerID, null);
	}

	/** The setting with the customer's value; null when the setting does not exist. */
	public MUASettings getMUACustomerSetting(long customerID, long muaSettingID) throws ServerArchipelException {
		// The where clause filters settings after the left join, so an existing setting still
		// comes back when the customer has no row, only with a null value.
		List<MUASettings> list = selectSettings(SETTINGS_OF_CUSTOMER + " where ms.MUASETTINGS_ID = ?", customerID, muaSettingID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The customer's value of the setting with the given name; null when it has none. */
	public String getMuaCustomerSettingByName(long customerID, String settingName) throws ServerArchipelException {
		List<MUASettings> list = selectSettings(SETTINGS_OF_CUSTOMER + " where ms.NAME = ?", customerID, settingName);
		// Null both when no setting has the name and when the customer has no value for it.
		return list.isEmpty() ? null : list.get(0).getValue();
	}

	/**
	 * Binds the customer ID at the join's marker and, unless value is null, a second marker for
	 * the appended where clause; on failure the rows read so far are returned.
	 */
	private List<MUASettings> selectSettings(String sql, long customerID, Object value) throws ServerArchipelException {
		List<MUASettings> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			if (value != null) {
				stmt.setObject(2, value);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MUASettings ms = new MUASettings(rs.getLong(1));
				ms.setName(rs.getString(2));
				ms.setValue(rs.getString(3));
				result.add(ms);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The MUA system user of the customer of the wearer with the given e-mail address (the user whose id
	 * the customer's SYSTEMUSERNAME setting holds); null when there is none.
	 */
	public SystemUserDTO getSystemUserForMUAWearer(String wearerEmail) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The e-mail match ignores case, the setting value is cast to a number to join the
			// user, and only the first row is used when several wearers share the address.
			stmt = Transaction.getConnection().prepareStatement("select su.SYSTEMUSER_ID, su.USERNAME, su.PASSWORD, su.FULLNAME"
					+ " from WEARER w, MUACUSTOMERSETTINGS mcs, MUASETTINGS ms, SYSTEMUSER su"
					+ " where upper(w.EMAILADDRESS) = upper(?) and mcs.CUSTOMER_ID = w.CUSTOMER_ID"
					+ " and ms.MUASETTINGS_ID = mcs.MUASETTINGS_ID and ms.NAME = ?"
					+ " and su.SYSTEMUSER_ID = cast(mcs.SETTINGVALUE as NUMBER(19))");
			stmt.setString(1, wearerEmail);
			stmt.setString(2, PDMUASettings.SYSTEMUSERNAME);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return null;
			}
			SystemUserDTO user = new SystemUserDTO();
			user.setId(rs.getLong(1));
			user.setUserName(rs.getString(2));
			user.setPassword(rs.getString(3));
			user.setFullName(rs.getString(4));
			return user;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<MUACustomerSettings> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// One loadInfo query per ID, so the cost grows with the table size.
		List<MUACustomerSettings> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select MUACUSTOMERSETTINGS_ID from MUACUSTOMERSETTINGS order by MUACUSTOMERSETTINGS_ID")) {
			MUACustomerSettings po = new MUACustomerSettings(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}
}
