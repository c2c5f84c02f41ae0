/*
 * Maps a customer's general settings to and from one CUSTOMERGENERAL row keyed by CUSTOMER_ID: the
 * constructor fills the inherited SQL strings, and loadInfo, create and store only bind and read
 * values on statements prepared from them, in the column order of the builders near the end. The
 * optional residual value scheme is kept as a nullable DEFAULTRESIDUALVALUESCHEME_ID and rebuilt
 * on load from its ID alone. Two further methods prepare their own statements on the connection
 * from Transaction.getConnection: one rewrites the two non-garment charge flags for bill assure,
 * the other tests whether a row exists.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerGeneral extends PersistenceDelegate<CustomerGeneral> {

	public PDCustomerGeneral() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = " delete from CUSTOMERGENERAL where CUSTOMER_ID = ? "; //$NON-NLS-1$
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public List<CustomerGeneral> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Returns a new empty list for any criteria; no query runs.
		return new ArrayList<>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerGeneral customerGeneral) throws Exception {
		ResultSet rs = null;
		try {

			stmt.setLong(1, customerGeneral.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Unlike the garment-charge select, this select omits CUSTOMER_ID, so reading starts
			// at column 1 and the read index is separate from the bind index.
			int index = 1;
			// A flag is true only for the exact text "Y"; NULL or any other value gives false.
			customerGeneral.setNonGarmentChargeResidualValue("Y".equals(rs.getString(index++)));
			customerGeneral.setNonGarmentChargeLossCharge("Y".equals(rs.getString(index++)));
			customerGeneral.setChargeIncreaseOfCircInv("Y".equals(rs.getString(index++)));
			customerGeneral.setChargeDecreaseOfCircInv("Y".equals(rs.getString(index++)));
			// getLong returns 0 for a NULL column, so wasNull, checked right after this read,
			// decides between no scheme and a scheme holding only this ID; a stored 0 still yields
			// a scheme with ID 0.
			long residualValueSchemeID = rs.getLong(index++);
			customerGeneral.setResidualValueScheme(
					!rs.wasNull() ? new ResidualValueScheme(residualValueSchemeID) : null);
			customerGeneral.setGlobalLocationNumber(rs.getString(index++));
			customerGeneral.setInternalAdminCustomer("Y".equals(rs.getString(index++)));
			customerGeneral.setSystemUserID(rs.getLong(index++));
			customerGeneral.setTimestamp(rs.getTimestamp(index));

		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(PreparedStatement stmt, CustomerGeneral customerGeneral, long sysUserID) throws SQLException {
		return createOrStore(stmt, customerGeneral, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, CustomerGeneral customerGeneral, long sysUserID) throws SQLException {
		createOrStore(stmt, customerGeneral, sysUserID, false);
	}

	/**
	 * For an insert the ID binds at 1, the four flags at 2 to 5, the scheme at 6, the location
	 * number at 7, the admin flag at 8, the user at 9 and the time at 10; an update shifts each of
	 * these down by one and binds the ID last, at 10, for the where clause.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerGeneral customerGeneral, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, customerGeneral.getID());
		}
		stmt.setString(index++, (customerGeneral.isNonGarmentChargeResidualValue() ? "Y" : "N"));
		stmt.setString(index++, (customerGeneral.isNonGarmentChargeLossCharge() ? "Y" : "N"));
		stmt.setString(index++, customerGeneral.isChargeIncreaseOfCircInv() ? "Y" : "N");
		stmt.setString(index++, customerGeneral.isChargeDecreaseOfCircInv() ? "Y" : "N");
		if (customerGeneral.getResidualValueScheme() != null) {
			stmt.setLong(index++, customerGeneral.getResidualValueScheme().getID());
		} else {
			// A missing scheme is written as SQL NULL, which loadInfo turns back into a null
			// scheme.
			stmt.setNull(index++, java.sql.Types.NUMERIC);
		}
		stmt.setString(index++, customerGeneral.getGlobalLocationNumber());
		stmt.setString(index++, customerGeneral.isInternalAdminCustomer() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);

		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));

		if (!createOperation) {
			stmt.setLong(index, customerGeneral.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation) {
			// As in loadInfo, an update that touches no row is reported with vendor code 1403;
			// insert counts are not checked.
			if (rows == 0) {
				throw new SQLException("", "", 1403);
			}
		}
		return customerGeneral.getID();	}

	/*
	 * Updates the NONGARMENTCHARGELOSSCHARGE and NONGARMENTCHARGERESIDUALVALUE flags of the customer:
	 * both are set to N when bill assure is enabled, otherwise to Y.
	 */
	public void updateChargeNonGarmentLossAndResidualValueForBillAssure(final boolean isEnableBillAssure,
			final long customerID) throws ServerArchipelException {
		// The statement is prepared and closed here, but the connection itself is not closed by
		// this method.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		try {
			sqlStatement = " update CUSTOMERGENERAL CG\n" + 
					"   set CG.NONGARMENTCHARGELOSSCHARGE = ?,\n" + 
					"       CG.NONGARMENTCHARGERESIDUALVALUE = ?,\n" + 
					"       CG.SYSTEMUSER_ID                 = ?,\n" + 
					"       CG.TIMESTAMP                     = ?\n" + 
					" where CG.CUSTOMER_ID = ? ";

			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;

			stmt.setString(idx++, isEnableBillAssure ? "N" : "Y");
			stmt.setString(idx++, isEnableBillAssure ? "N" : "Y");
			// The audit user comes from the inherited getSysUserID rather than a parameter, and
			// the time from the server clock.
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(idx, customerID);
			// The affected row count is ignored, so a customer without a CUSTOMERGENERAL row is
			// left as it is with no error.
			stmt.execute();

		} catch (SQLException e) {
			// SQL failures are handed to ExceptionHandlerServer.handle rather than declared by
			// this method's own throw.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}

	}

	private static String getSQLSelectOneRecord() {
		return "select NONGARMENTCHARGERESIDUALVALUE, NONGARMENTCHARGELOSSCHARGE, CHARGEINCREASEOFCIRCINV, CHARGEDECREASEOFCIRCINV, DEFAULTRESIDUALVALUESCHEME_ID, GLOBALLOCATIONNUMBER, INTERNALADMINCUSTOMER,  SYSTEMUSER_ID, TIMESTAMP  from CUSTOMERGENERAL  where CUSTOMER_ID = ? "; //$NON-NLS-1$
	}

	private static String getSQLInsert() {
		return "insert into CUSTOMERGENERAL ( CUSTOMER_ID, NONGARMENTCHARGERESIDUALVALUE, NONGARMENTCHARGELOSSCHARGE, CHARGEINCREASEOFCIRCINV, CHARGEDECREASEOFCIRCINV, DEFAULTRESIDUALVALUESCHEME_ID, GLOBALLOCATIONNUMBER, INTERNALADMINCUSTOMER,  SYSTEMUSER_ID, TIMESTAMP)  values (" //$NON-NLS-1$
				+ PersistenceDelegate.getParams(10) + ")"; //$NON-NLS-1$
	}

	private static String getSQLUpdate() {
		return " update CUSTOMERGENERAL  set " //$NON-NLS-1$
				+ "NONGARMENTCHARGERESIDUALVALUE = ?, NONGARMENTCHARGELOSSCHARGE = ?, CHARGEINCREASEOFCIRCINV = ?, CHARGEDECREASEOFCIRCINV = ?, DEFAULTRESIDUALVALUESCHEME_ID = ?, GLOBALLOCATIONNUMBER = ? ,  INTERNALADMINCUSTOMER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?  where CUSTOMER_ID = ? "; //$NON-NLS-1$
	}
	
	/**
	 * Reuses the LOAD select and reports whether it returns any row for the given customer ID.
	 */
	public boolean existsCustomerGeneralRecord(final long customerGeneralId) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = getSQLSelectOneRecord();
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerGeneralId);
			rs = stmt.executeQuery();
			if(rs.next()) {
				return true;
			} else {
				return false;
			}
		} catch (SQLException e) {
			// A query failure is only logged and answered with true, so callers treat an
			// unreadable record as present.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return true;
		}finally {
			// Closing in finally also runs after the returns inside try and catch.
			DbUtils.close(rs, stmt);
		}
	}

}
