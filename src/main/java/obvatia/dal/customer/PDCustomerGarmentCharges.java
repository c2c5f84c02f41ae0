/*
 * Maps a customer's garment-charge settings to and from one CUSTOMERGARMENTCHARGES row keyed by
 * CUSTOMER_ID. The constructor fills the inherited CREATE, STORE, REMOVE and LOAD strings, and
 * loadInfo, create and store only bind parameters and read values on statements prepared from
 * those strings, so every bind order here must match the column order in the SQL builders at the
 * end. Boolean settings are stored as Y/N text, and each write stamps the row with the given
 * system user and the current time.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerGarmentCharges;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerGarmentCharges extends PersistenceDelegate<CustomerGarmentCharges> {

	/**
	 * Each SQL string is built once per instance; REMOVE binds only the customer ID.
	 */
	public PDCustomerGarmentCharges() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = " delete from CUSTOMERGARMENTCHARGES where CUSTOMER_ID = ? ";
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public List<CustomerGarmentCharges> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns a new empty list whatever the criteria are, so no query runs for collections.
		return new ArrayList<>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGarmentCharges customergarmentcharges) throws SQLException {

		ResultSet rs = null;
		int index = 1;

		try {

			// the select starts with CUSTOMER_ID, so reading continues at the second column
			stmt.setLong(index++, customergarmentcharges.getID());
			rs = stmt.executeQuery();
			// A missing row is reported as an SQLException with vendor code 1403 instead of
			// leaving the object untouched.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Only the exact text "Y" reads as true; SQL NULL or any other value gives false.
			customergarmentcharges.setNoEmblemCharge1stInvoice("Y".equals(rs.getString(index++)));
			customergarmentcharges.setNoPrepCharge1stInvoice("Y".equals(rs.getString(index++)));
			customergarmentcharges.setDefaultBM1RentCPWMax(rs.getInt(index++));
			customergarmentcharges.setRentCalcMethodPositiveMove(rs.getInt(index++));
			customergarmentcharges.setRentCalcMethodNegativeMove(rs.getInt(index++));
			customergarmentcharges.setChargeRentForLoss("Y".equals(rs.getString(index++)));
			customergarmentcharges.setSystemUserID(rs.getLong(index++));
			// index is 9 here, the TIMESTAMP column, so it is not incremented again.
			customergarmentcharges.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}

	}

	/**
	 * Shared body of create and store: the customer ID binds first for the insert, matching its
	 * column list, but last for the update, matching its where clause. For an insert the ID takes
	 * 1, the six settings 2 to 7, the user 8 and the time 9; for an update the settings take 1 to
	 * 6, the user 7, the time 8 and the ID 9.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerGarmentCharges customergarmentcharges, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, customergarmentcharges.getID());
		}
		stmt.setString(index++, customergarmentcharges.isNoEmblemCharge1stInvoice() ? "Y" : "N");
		stmt.setString(index++, customergarmentcharges.isNoPrepCharge1stInvoice() ? "Y" : "N");
		stmt.setInt(index++, customergarmentcharges.getDefaultBM1RentCPWMax());
		stmt.setInt(index++, customergarmentcharges.getRentCalcMethodPositiveMove());
		stmt.setInt(index++, customergarmentcharges.getRentCalcMethodNegativeMove());
		stmt.setString(index++, customergarmentcharges.isChargeRentForLoss() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);

		// The stored timestamp comes from the server clock at bind time, not from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index, customergarmentcharges.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation) {
			// An update that matches no row raises the same 1403 code as a failed load; the
			// insert's row count is not checked.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		// The returned key is the ID the object already carried; none is generated here, so it
		// must be set before create.
		return customergarmentcharges.getID();
	}

	@Override
	public long create(PreparedStatement stmt, CustomerGarmentCharges customergarmentcharges, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, customergarmentcharges, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGarmentCharges customergarmentcharges, long sysUserID)
			throws SQLException {
		createOrStore(stmt, customergarmentcharges, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
		return " select CUSTOMER_ID, NOEMBLEMCHARGE1STINVOICE, NOPREPCHARGE1STINVOICE, DEFAULTBM1RENTCPWMAX, RENTCALCMETHODPOSITIVEMOVE, RENTCALCMETHODNEGATIVEMOVE, CHARGERENTFORLOSS, SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERGARMENTCHARGES  where CUSTOMER_ID = ? "; //$NON-NLS-1$
	}

	private static String getSQLInsert() {

		// getParams(9) supplies the placeholders for the nine listed columns; adding a column
		// means changing this count and the binds in createOrStore together.
		return " insert into CUSTOMERGARMENTCHARGES  (CUSTOMER_ID, NOEMBLEMCHARGE1STINVOICE, NOPREPCHARGE1STINVOICE, DEFAULTBM1RENTCPWMAX, RENTCALCMETHODPOSITIVEMOVE, RENTCALCMETHODNEGATIVEMOVE, CHARGERENTFORLOSS, SYSTEMUSER_ID, TIMESTAMP )  values ( " //$NON-NLS-1$
				+ PersistenceDelegate.getParams(9) + " )"; //$NON-NLS-1$
	}

	private static String getSQLUpdate() {

		return " update CUSTOMERGARMENTCHARGES  set " //$NON-NLS-1$
				+ " NOEMBLEMCHARGE1STINVOICE = ?, NOPREPCHARGE1STINVOICE = ?, DEFAULTBM1RENTCPWMAX = ?, RENTCALCMETHODPOSITIVEMOVE = ?, RENTCALCMETHODNEGATIVEMOVE = ?, CHARGERENTFORLOSS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMER_ID = ? "; //$NON-NLS-1$
	}
}
