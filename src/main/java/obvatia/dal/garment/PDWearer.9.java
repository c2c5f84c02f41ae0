package obvatia.dal.garment;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.Wearer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.invgen.CreditIHinstallDateLoggingDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSCripto;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDWearer extends PersistenceDelegate<Wearer> {
	
	/**
	 * Updates the wearer installDate according the wearer-employment
	 * credits related with the installDate from this invoice.
	 */
	public void updateWearerInstallDateForCreditedWearerEmployments(InvoiceHeader originalInvoiceHeader, List<Long> wearerEmploymentIDs, CreditIHinstallDateLoggingDTO creditIHinstallDateLoggingDTO) throws ServerArchipelException {
		// A null or empty list returns without touching the database, which also keeps the IN
		// condition from being built on no values.
		if (ABSCollectionsUtils.isEmpty(wearerEmploymentIDs)) {
			return;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			// Retrieve all the wearers from the wearer employments and having
			// their installDate equals to the invoiceHeader's invoiceDate
			sqlStatement = 
					"select W.WEARER_ID, W.WEARERNUMBER from WEARER W " + 
					"           where W.WEARER_ID in " +
					"                  (select WE.WEARER_ID " +
					"                    from WEAREREMPLOYMENT WE " + 
					"                    where " + 
					prepareConditionsForSqlInSplitted("WE.WEAREREMPLOYMENT_ID", wearerEmploymentIDs, wearerEmploymentIDs.size()) + ") " +
					"             and W.INSTALLDATE = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, originalInvoiceHeader.getInvoiceDate());
			rs = stmt.executeQuery();
			// Only the first matching wearer is handled; any further wearers returned by the query
			// are left unchanged.
			if (rs.next()) {
				// Find the wearer's min invoicedate above the invoiceHeader's invoicedate
				int idx = 1;
				long wearerID = rs.getLong(idx++);
				long wearerNumber = rs.getLong(idx);
				// May be null when no later settled invoice exists, in which case the update below
				// writes a null install date.
				Date newWearerInstallDate = getNewWearerInstallDate(wearerID, originalInvoiceHeader.getInvoiceDate());
				// Update the wearer's installDate 
				sqlStatement = 
						"update WEARER W_INSTALLDATE " + 
						"             set INSTALLDATE = ?, " +
						"                 SYSTEMUSER_ID = ?, " + 
						"                 TIMESTAMP = ? " +
						"           where W_INSTALLDATE.WEARER_ID = ?";
				// The select statement is closed before being replaced; the finally block only
				// sees the last statement assigned to stmt.
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				stmt.setDate(idx++, newWearerInstallDate);
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
				stmt.setLong(idx, wearerID);
				int updatedRowCount = stmt.executeUpdate();
				// The logging DTO is filled only when a row was actually updated, so callers can
				// tell from it whether a change happened.
				if (updatedRowCount > 0) {
					// Set the wearerNumber and the wearerInstallDate
					creditIHinstallDateLoggingDTO.setWearerNumber(wearerNumber);
					creditIHinstallDateLoggingDTO.setWearerInstallDate(newWearerInstallDate);
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	
	/**
	 * Earliest settled invoice date after invoiceDate for this wearer, counting only extended
	 * lines of type 1 or 2 whose effective amount is positive. The adjusted amount replaces the
	 * plain amount whenever an adjustment reason is set. Returns null when no such invoice exists,
	 * or when the query fails and the handler does not throw.
	 */
	private Date getNewWearerInstallDate(long wearerID, Date invoiceDate) throws ServerArchipelException {
		// Status lookup happens before the connection is used; the result is bound as the
		// invoice-header status filter below.
		long settledStatusID = appServerCache.getStatusID("IN", "2", getSession().getLocale());
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date installDate = null;
		try {
			String sqlStatement = 
					"select min(IH.INVOICEDATE) " + 
					"                      from INVOICELINE IL " + 
					"                      join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = IL.INVOICELINETYPE_ID " +
					"                      join INVOICELINEPRODUCT ILP on ILP.INVOICELINE_ID = IL.INVOICELINE_ID " +
					"                      join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = ILP.WEAREREMPLOYMENT_LINK_ID " + 
					"                      join INVOICEHEADER IH on IH.INVOICEHEADER_ID = IL.INVOICEHEADER_ID " + 
					"                     where ILT.TYPE in (1,2) " +  
					"                       and IL.EXTEND = 'Y' " + 
					"                       and (case when IL.ADJUSTMENTREASON_ID is not null " +
					"                                 then IL.ADJUSTEDAMOUNT " + 
					"                                 else IL.AMOUNT " +
					"                             end) > 0 " +
					"                       and WE.WEARER_ID = ? " +
					"                       and IH.STATUS_ID = ? " +
					"                       and IH.INVOICEDATE > ?";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(  idx++,  wearerID);
			stmt.setLong(  idx++,  settledStatusID);
			stmt.setDate(  idx,  invoiceDate);
			rs = stmt.executeQuery();
			if (rs.next()) {
				installDate = rs.getDate(1);
			}
		} catch (SQLException ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return installDate;
	}
	
	public boolean existsWearerForCustomer(long customerID, long wearerNumber) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;
		try {
			sqlStatement = "" +
						"select 1\r\n" + 
						"  from WEARER W\r\n" + 
						" where W.CUSTOMER_ID = ?\r\n" + 
						"   and W.WEARERNUMBER = ?"
					;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			stmt.setLong(2, wearerNumber);
			rs = stmt.executeQuery();
			// True as soon as one row matches; the number of duplicates does not matter.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Reached only if the handler returns instead of throwing.
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmailAddress) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		ResultSet rs = null;

		WearerCredentialsDTO wearerCredentials = new WearerCredentialsDTO();
		try {
			sqlStatement = "select W.WEARER_ID, W.EMAILADDRESS, W.PASSWORD \n " +
				" from WEARER W \n " +
				"where W.EMAILADDRESS = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, wearerEmailAddress);
			rs = stmt.executeQuery();

			if (rs.next()) {
				int idx = 1;
				wearerCredentials.setId(rs.getLong(idx++));
				wearerCredentials.setUsername(rs.getString(idx++));
				// The stored password is decrypted before it is placed in the DTO.
				wearerCredentials.setPassword(ABSCripto.decryptPassword(rs.getString(idx)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When no wearer has this address, an empty DTO is returned rather than null, so callers
		// must check its fields.
		return wearerCredentials;
	}

	public boolean allWearersInactivated(long customerID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			String sqlStatement = "select count(1) " +
					" from WEARER " +
					"  where WEARER.CUSTOMER_ID = ? and WEARER.DATEINACTIVE > ?";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerID);
			// An inactive date after today means the wearer is still active, so a count of zero
			// means every wearer is inactivated. A wearer with a null DATEINACTIVE matches no
			// comparison and is not counted as active.
			stmt.setDate(2, new Date(System.currentTimeMillis()));
			rs = stmt.executeQuery();

			// count always returns exactly one row, so the result of next is not checked.
			rs.next();

			int nbActiveWearers = rs.getInt(1);
			result = nbActiveWearers == 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Stays false if the query fails and the handler does not throw, so a failure reads as
		// "not all inactivated".
		return result;
	}

	public boolean existsWearerWithSex(String genderCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select count(1) from WEARER W where W.SEX = ?\n";
		
		try {
			stmt =con.prepareStatement(sqlStatement);
			stmt.setString(  1, genderCode);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				return false;
			}
			
			// The empty-result branch above cannot be taken for count, but it keeps the method
			// returning false rather than failing on an unexpected result.
			return (rs.getInt(1)>0);
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
	 
	public void updateWearerSex(String oldSex, String newSex) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// Changes every wearer carrying oldSex at once and stamps each changed row with the
			// current user and time. If no row matches, nothing happens.
			String sqlStatement = "\t\tupdate WEARER W\n\t \t\t set W.SEX = ?, W.SYSTEMUSER_ID = ?, W.TIMESTAMP = ?\n \t\t where W.SEX = ?\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(  1, newSex);
			stmt.setLong(	2, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setString(4, oldSex);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
