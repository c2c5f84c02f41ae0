/*
 * Stores and reads invoice appendix rows, and answers yes/no questions about whether an invoice
 * has data for particular appendix reports. The constructor's CREATE, STORE and LOAD statements
 * are paired with create, store and loadInfo, which bind parameters in the exact column order of
 * those strings. getCollection and getCollectionForDirectInvoiceAppendixes build filtered queries
 * through getSQLWhere and doBindVariables. Most check methods run one count query against a
 * reporting view for an invoice header and return true when the count is above zero; some of the
 * query text depends on the company short name from databaseSettingsCache. Methods that open their
 * own statements take the connection from Transaction, close only the result set and statement in
 * finally, and pass caught exceptions to ExceptionHandlerServer.handle.
 */
package obvatia.dal.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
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
public class PDInvoiceAppendix extends PersistenceDelegate<InvoiceAppendix> {
	
	/**
	 * Source of the company short name that isVEN, checkAppendixGarmentCharges_Labels and
	 * checkAppendixToBeReturnedGarments compare against customer codes; it is read again on every
	 * call rather than kept in a field here.
	 */
	private DatabaseSettingsCache databaseSettingsCache;
	/**
	 * Supplies the module flags that decide which join and which type exclusions getCollection
	 * adds to its query.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
	/**
	 * The placeholder order of each statement is a contract with the binding code: createOrStore
	 * binds the id first for CREATE but last for STORE, and loadInfo binds only the id for LOAD,
	 * so reordering columns here means reordering the binds there too.
	 */
	public PDInvoiceAppendix() {
		CREATE = "insert into INVOICEAPPENDIX (invoiceappendix_id, code, description, invoiceappendixtype, reportname, invoiceAppendixDefinition_id " +
				 "	, systemuser_id, timestamp, reporttype) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
 		STORE = "update INVOICEAPPENDIX set code = ?, description = ?, invoiceappendixtype = ?, reportname = ?, invoiceAppendixDefinition_id = ?, " +
 			    "	systemuser_id = ?, timestamp = ?, reporttype = ? where invoiceappendix_id = ?";
		LOAD = "select invoiceappendix_id, code, description, invoiceappendixtype, reportname, invoiceAppendixDefinition_id " +
			   "	, systemuser_id, timestamp, reporttype from INVOICEAPPENDIX where invoiceappendix_id = ? ";
		REMOVE = "delete from INVOICEAPPENDIX where invoiceappendix_id = ?";
	}
	//@TRANSLATOR
	@Override
	public List<InvoiceAppendix> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Example with neither module installed and a criteria clause W: the text becomes FROM
		// INVOICEAPPENDIX ia , INVOICEAPPENDIXDEFINITION iad where <join> AND W AND
		// iad.INVOICEAPPENDIXTYPE <> 37 AND ia.INVOICEAPPENDIXTYPE <> 48. With both modules
		// installed it becomes FROM INVOICEAPPENDIX ia WHERE 0=0 AND W, with no type exclusions.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceAppendix> al = null;
		boolean hasWearerInvoiceCategory = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVOICECATEGORY);
		boolean hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
		try {
			String sqlStatement =
				" SELECT ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname, ia.invoiceAppendixDefinition_id, ia.systemuser_id, ia.timestamp, ia.reporttype " +
				" FROM INVOICEAPPENDIX ia ";
			
			// The definition table is joined only on this branch. Any condition naming iad is
			// valid only here, including the type 37 exclusion below and criteria that
			// getDBColumnByProperty maps to IAD.DIRECTINVOICE.
			if (!hasWearerInvoiceCategory) {
				sqlStatement = sqlStatement.concat(", INVOICEAPPENDIXDEFINITION iad where ia.invoiceappendixdefinition_id = iad.invoiceappendixdefinition_id ");
			} else {
				// 0=0 is always true; it opens a WHERE clause so that every later filter can be
				// appended the same way, with AND.
				sqlStatement = sqlStatement.concat(" WHERE 0=0 ");
			}
			
			// A null result means the criteria give no clause: nothing is appended below and
			// doBindVariables is skipped.
			String sqlWhere = getSQLWhere(sc);
			
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND "+sqlWhere);
			}
			
			// Uses the iad alias, so it must stay under the same no-module condition that added
			// the join.
			if (!hasWearerInvoiceCategory) {
				sqlStatement = sqlStatement.concat(" AND iad.INVOICEAPPENDIXTYPE <> 37");
			}
			
			// This condition refers to alias ia, which is always present, so it is valid
			// whether or not INVOICEAPPENDIXDEFINITION is joined.
			if(!hasPWBBasis) {
				sqlStatement = sqlStatement.concat(" AND ia.INVOICEAPPENDIXTYPE <> 48" /* PWB Basis appendix */ );
			}
			
			stmt = con.prepareStatement(sqlStatement);
			
			// The type filters appended after the criteria clause hold literals, not placeholders,
			// so the placeholder numbering from getSQLWhere still matches what doBindVariables
			// binds.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			
			rs = stmt.executeQuery();
			// The fetch size only sets the initial capacity; the list grows as rows are added, and
			// a reported size of zero still works.
			al = new ArrayList<InvoiceAppendix>(rs.getFetchSize());
			
			while (rs.next()) {
				long id = rs.getLong(1);
				InvoiceAppendix invoiceappendix = new InvoiceAppendix(id);
				
				invoiceappendix.setCode(rs.getString(2));
				invoiceappendix.setDescription(rs.getString(3));
				invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
				invoiceappendix.setReportName(rs.getString(5));
				
				// Column 6 gives only the definition id. The stub goes to genericLoadInfo for
				// every row, whereas loadInfo leaves it as an id-only stub until loadDetails runs.
				invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
				genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
				
				invoiceappendix.setSystemUserID(rs.getLong(7));
				invoiceappendix.setTimestamp(rs.getTimestamp(8));
				invoiceappendix.setReportType(rs.getInt(9));
				al.add(invoiceappendix);
			}
			
		} catch (Exception e) {
			// If handle returns instead of throwing, the method returns null when the failure came
			// before the query ran, or the rows collected so far otherwise.
			ExceptionHandlerServer.handle(e);
		}
		finally {
			// The connection from Transaction is not passed here and stays open for the caller's
			// transaction.
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceAppendix po) throws Exception {
		ResultSet rs = null;
		try {
			InvoiceAppendix invoiceappendix = po;

			// The statement supplied by the caller must be the LOAD query, with the appendix id as
			// its only placeholder; column 1 repeats that id and is therefore not read back.
			stmt.setLong(1, invoiceappendix.getID());

			rs = stmt.executeQuery();
			// When no row exists for the id, this throws SQLException with vendor code 1403
			// instead of returning a half-filled object.
			if (!rs.next()) throw new SQLException("","",1403);

			invoiceappendix.setCode(rs.getString(2));
			invoiceappendix.setDescription(rs.getString(3));
			invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
			invoiceappendix.setReportName(rs.getString(5));
			// Only the definition id is set here; loadDetails passes this stub to genericLoadInfo
			// afterwards.
			invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
			invoiceappendix.setSystemUserID(rs.getLong(7));
			invoiceappendix.setTimestamp(rs.getTimestamp(8));
			invoiceappendix.setReportType(rs.getInt(9));
		}
		finally {
			// Only the result set is closed, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}
	@Override
	public void loadDetails(InvoiceAppendix po) throws ServerArchipelException {
		InvoiceAppendix invoiceappendix = po;

		// Depends on loadInfo or getCollection having set the definition stub whose id
		// genericLoadInfo receives.
		genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
	}
	/**
	 * Shared by create and store. CREATE binds id, code, description, type, report name,
	 * definition id, user, timestamp and report type. STORE binds the same columns without the
	 * leading id and then the id for its WHERE. Returns the new id on create and 0 on store.
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
		long id = 0;
		int index = 1, rows = 0;
		InvoiceAppendix invoiceappendix = (InvoiceAppendix)po;
		if (createOperation) {
			// The new id comes from getTableNextID and is written into po before the insert runs,
			// so the caller's object holds its id as soon as create returns.
			id = getTableNextID(Transaction.getConnection(), "INVOICEAPPENDIX");
			stmt.setLong(index++, id);
			po.setID(id);
		}
		stmt.setString(index++, invoiceappendix.getCode());
		stmt.setString(index++, invoiceappendix.getDescription());
		stmt.setInt(index++, invoiceappendix.getInvoiceAppendixType());
		stmt.setString(index++, invoiceappendix.getReportName());
		// The appendix must have a definition set here, or getID throws NullPointerException.
		stmt.setLong(index++, invoiceappendix.getInvoiceAppendixDefinition().getID());
		// The user comes from the argument and the timestamp from the current JVM local time, not
		// from the object, so saving leaves the in-memory timestamp unchanged.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setInt(index++, invoiceappendix.getReportType());
		if (!createOperation) {
			stmt.setLong(index++, po.getID());
		}
		rows = stmt.executeUpdate();
		// An update that matches no row raises SQLException with code 1403; the row count of an
		// insert is not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("","",1403);
		}
		return id;
	}
	@Override
	public long create(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}
	@Override
	public void store(PreparedStatement stmt, InvoiceAppendix po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
	
	//@TRANSLATOR
	public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		String sqlStatement = null;
		boolean OK = false;
		try {
			
			// For VEN the header counts only when V_GARMENTCHARGES_VEN holds a nonzero amount for
			// it. Otherwise the query counts the header row itself, so the result is true whenever
			// V_INVOICEHEADER contains the id.
			if (this.isVEN()) {
				
			
				//En el cas de VEN validem les cadenes en base al import final
				sqlStatement = 
						"	SELECT count(1) FROM V_INVOICEHEADER V, V_GARMENTCHARGES_VEN G " +
						"WHERE V.INVOICEHEADER_ID = ? and G.INVOICEHEADER_ID = V.INVOICEHEADER_ID and G.AMOUNT <> 0 ";
				
			} else {
			
				sqlStatement = 
						"	SELECT count(1) FROM V_INVOICEHEADER v " +
						"WHERE V.INVOICEHEADER_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invHeaderID);
			
			rs = stmt.executeQuery();
			
			// count returns one row; the wasNull check leaves OK false if the value is SQL NULL.
			// Example: 3 matching rows give 3 > 0, so OK is true, while 0 gives false. The other
			// count checks below use the same pattern.
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}
	//@TRANSLATOR
	public List<Boolean> checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException{
		
		// Builds seven flags in fixed positions: 0 residual value, 1 restocking fees, 2 sales, 3
		// prep charges, 4 repairs, 5 emblem, 6 labels. Each add lands at the current end, so these
		// indexes hold only while the calls keep this order.
		List<Boolean> result = new ArrayList<Boolean>(7);
		boolean ok = false;
		
		// Each check runs its own query. If ExceptionHandlerServer.handle returns instead of
		// throwing, a failed check contributes false at its position and the remaining checks
		// still run.
		ok = this.checkAppendixGarmentCharges_ResidualValue(invHeaderID, languageCode);
		result.add(0, ok);
		
		ok = this.checkAppendixGarmentCharges_RstockingFees(invHeaderID, languageCode);
		result.add(1, ok);
		
		ok = this.checkAppendixGarmentCharges_Sales(invHeaderID, languageCode);
		result.add(2, ok);
		
		ok = this.checkAppendixGarmentCharges_PrepCharges(invHeaderID, languageCode);
		result.add(3, ok);

		ok = this.checkAppendixGarmentCharges_Repairs(invHeaderID, languageCode);
		result.add(4, ok);
		
		ok = this.checkAppendixGarmentCharges_Emblem(invHeaderID, languageCode);
		result.add(5, ok);

		ok = this.checkAppendixGarmentCharges_Labels(invHeaderID, languageCode);
		result.add(6, ok);
		
		
		return result;
		
		
	}
	
	//@TRANSLATOR
	private boolean checkAppendixGarmentCharges_ResidualValue(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean OK = false;
		try {
			String sqlStatement = 
					"SELECT count(*) FROM V_OUTOFCIRCULATIONHISTORY v WHERE " +
					"	    v.LANGUAGECODE = ? AND v.INVOICEHEADER_ID = ? AND " +
					"	    v.CHARGETYPE = 1 AND v.STATUS = 0 AND v.residualvalue <> 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			// The language is placeholder 1 and the header id placeholder 2, matching the order in
			// this SQL text.
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}

	private boolean checkAppendixGarmentCharges_RstockingFees(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean OK = false;
		try {
			String sqlStatement = 
					"SELECT count(*) FROM V_OUTOFCIRCULATIONHISTORY v WHERE " +
					"	    v.CHARGETYPE = 2 AND v.STATUS = 0 AND " +
					"	    V.INVOICEHEADER_ID = ? AND V.LANGUAGECODE = ? AND v.residualvalue <> 0 ";
			
			stmt = con.prepareStatement(sqlStatement);
			// Unlike the residual value check, this SQL puts INVOICEHEADER_ID first, so the id is
			// bound to index 1 and the language to index 2; swapping them would bind each value to
			// the other column.
			stmt.setLong(1, invHeaderID);
			stmt.setString(2, languageCode);
 
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}

	//@TRANSLATOR
	private boolean checkAppendixGarmentCharges_Sales(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean OK = false;
		try {
			
			// For VEN only rows with a nonzero AMOUNT count; otherwise any garment history row for
			// the header and language makes the flag true.
			if (this.isVEN()) {
				
				//En el cas de VEN validem les cadenes en base al import final
				sqlStatement = 
						"SELECT count(*) FROM V_GARMENTHISTORY v WHERE " +
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? AND V.AMOUNT <> 0 ";
				
			} else {
			
				
				sqlStatement = 
						"SELECT count(*) FROM V_GARMENTHISTORY v WHERE " +
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? ";
			}
			
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);
		
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}

	private boolean checkAppendixGarmentCharges_PrepCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean OK = false;
		try {
			
			// Both variants require a nonzero prepcharge; VEN also requires a nonzero QUANTITY.
			if (this.isVEN()) {
				
				//En el cas de VEN validem les cadenes en base al import final
				
				sqlStatement = 
						"SELECT COUNT(1) FROM V_ISSUEHISTORY V WHERE " +
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.prepcharge <> 0 and v.QUANTITY <> 0 ";
				
			} else {
			
				
				sqlStatement = 
						"SELECT COUNT(1) FROM V_ISSUEHISTORY V WHERE " +
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.prepcharge <> 0 ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}
	
	/**
	 * Compares the company short name with the VEN code without regard to case, reading the cache
	 * on each call.
	 */
	private boolean isVEN() {
		return CustomerCode.VEN.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName());
	}

	private boolean checkAppendixGarmentCharges_Labels(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean OK = false;
		// the labels appendix is never reported for NAF
		boolean isNAF = CustomerCode.NAF.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName());
		
		try {
			
			if (this.isVEN()) {
				
				//En el cas de VEN validem les cadenes en base al import final
				
				sqlStatement = 
						"SELECT COUNT(1) FROM V_INVOICEDGARMENTLABELS V WHERE V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? and v.AMOUNT <> 0 ";
				
			} else {
			
				
				sqlStatement = 
						"SELECT COUNT(1) FROM V_INVOICEDGARMENTLABELS V WHERE V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					// For NAF the query still runs but its count is ignored, so the flag stays
					// false even when matching labels exist.
					OK = (isNAF ? false : (rs.getLong(1) > 0));
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}
	
	private boolean checkAppendixGarmentCharges_Repairs(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean OK = false;
		try {
			
			// For VEN a repair counts only when UNITPRICE + PRICEPERMINUTE is nonzero. For
			// example, 5 + 0 counts but 5 + -5 does not, and a NULL in either term makes the sum
			// NULL, which excludes the row.
			if (this.isVEN()) {

				//En el cas de VEN validem les cadenes en base al import final
				
				sqlStatement = 
						"SELECT count(1) FROM V_REPAIRHISTORY V WHERE " + 
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? AND " +
						"((V.UNITPRICE + V.PRICEPERMINUTE) <> 0) ";
			} else {
			
				sqlStatement = 
						"SELECT count(1) FROM V_REPAIRHISTORY V WHERE " + 
						"	    V.LANGUAGECODE = ? AND V.INVOICEHEADER_ID = ? ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}

	
	private boolean checkAppendixGarmentCharges_Emblem(long invHeaderID, String languageCode) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;
		boolean OK = false;
		try {
			
			
			// Matches emblem rows booked on this invoice or on any invoice whose parent is this
			// header, which is why the same id fills two placeholders.
			if (this.isVEN()) {
				//En el cas de VEN validem les cadenes en base al import final
				
				sqlStatement = 
						"SELECT count(1) FROM V_EMBLEMHISTORY V WHERE " + 
						"     V.LANGUAGECODE = ? AND ( V.INVOICEHEADER_ID = ? or " +
						"V.PARENTINVOICEHEADER_ID = ? ) and v.AMOUNT <> 0 ";
			}  else {
			
				sqlStatement = 
						"SELECT count(1) FROM V_EMBLEMHISTORY V WHERE " + 
						"     V.LANGUAGECODE = ? AND ( V.INVOICEHEADER_ID = ? or " +
						"V.PARENTINVOICEHEADER_ID = ? ) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, invHeaderID);
			// Binds the header id a second time for the PARENTINVOICEHEADER_ID alternative.
			stmt.setLong(3, invHeaderID);

			rs = stmt.executeQuery();

			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}

	//	@TRANSLATOR
	public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode,
			long invHeaderID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement=null;
		boolean OK = false;
		
		// The CBD branch only swaps the view name; the filters and the three placeholders are the
		// same, so both branches share the binding below.
		boolean isCBD = CustomerCode.CBD.getCode().equalsIgnoreCase(this.databaseSettingsCache.getCompanyShortName());
		
		
		try {
			if(isCBD){
				// nvl turns a NULL STAYNR into 0, so a row counts when STAYNR is NULL, 0, or
				// between 20 and 29. For example, 25 counts but 30 does not.
				sqlStatement ="SELECT COUNT(*) " +
				"FROM V_TOBERETURNEDGARMENTS_CBD V " +
				"WHERE " +
				"    V.LANGUAGECODE = ? AND " +
				"    V.CUSTOMERNUMBER = ? AND " +
				"    V.INVOICEHEADER_ID = ? AND " +
				"    V.WEARERACTIVE < 0 AND " +
				"    V.CUSTOMEROWNED = 'N' AND " +
				"    V.LANGUAGE_ID = V.CUSTOMERLANGUAGE_ID AND " +
				"    (nvl(V.STAYNR, 0) = 0 OR (V.STAYNR >= 20 AND V.STAYNR < 30)) ";
			}else{
				sqlStatement ="SELECT COUNT(*) " +
				"FROM V_TOBERETURNEDGARMENTS V " +
				"WHERE " +
				"    V.LANGUAGECODE = ? AND " +
				"    V.CUSTOMERNUMBER = ? AND " +
				"    V.INVOICEHEADER_ID = ? AND " +
				"    V.WEARERACTIVE < 0 AND " +
				"    V.CUSTOMEROWNED = 'N' AND " +
				"    V.LANGUAGE_ID = V.CUSTOMERLANGUAGE_ID AND " +
				"    (nvl(V.STAYNR, 0) = 0 OR (V.STAYNR >= 20 AND V.STAYNR < 30)) ";
			}

			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, languageCode);
			stmt.setLong(2, customerNumber);
			stmt.setLong(3, invHeaderID);
			
			rs = stmt.executeQuery();
			
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
			
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;

	}
	
	//@TRANSLATOR
	public boolean checkAppendixInvoiceAdditionsBNL(long invoiceID, String languageCode) throws ServerArchipelException {
		// Short-circuits: when residual value rows exist, the additions view is not queried. A
		// non-null languageCode makes checkAppendixInvoiceAdditions use the _BNL view; a null one
		// falls back to v_invoiceaddition.
		boolean ok = checkAppendixGarmentCharges_ResidualValue(invoiceID, languageCode);
		return ok ? ok : checkAppendixInvoiceAdditions(invoiceID, languageCode);
	}	
	public boolean checkAppendixInvoiceAdditions(long invoiceID) throws ServerArchipelException {
		// Passing null selects the plain v_invoiceaddition view.
		return checkAppendixInvoiceAdditions(invoiceID, null);
	}
	//@TRANSLATOR
	public boolean checkAppendixInvoiceAdditions(long invoiceID, String languageCode) throws ServerArchipelException {		
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean OK = false;
		try {
			String sqlStatement = 	"select count(*) from v_invoiceaddition v where v.invoiceheader_id = ? ";
			// languageCode only chooses the view and is never bound into the query, so only null
			// versus non-null matters.
			if (languageCode != null)
				sqlStatement = 	"select count(*) from v_invoiceaddition_BNL v where v.invoiceheader_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, invoiceID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				rs.getLong(1);
				if (!rs.wasNull()) {
					OK = (rs.getLong(1) > 0);
				}
			} 
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return OK;
	}	
	/**
	 * Returns the appendixes of type 12 or 11 assigned to the delivery customer of the given invoice,
	 * provided the invoice header has document type 1.
	 * @param invoiceID ID of the invoice header
	 * @return the matching invoice appendixes, ordered by code
	 * @throws ServerArchipelException on error handling
	 */
	public List<InvoiceAppendix> getDNAppendixesForDirectInvoice(long invoiceID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Created before the try, so the method returns an empty list rather than null when
		// nothing matches. Only id, code, description, type and report name are filled; the
		// definition, user, timestamp and report type are not set.
		List<InvoiceAppendix> appendixes = new ArrayList<>();
		try {
			String sqlStatement = "select ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname "
					+ "from invoiceappendix ia, invoiceappendixpercustomer iac, invoiceheader h "
					+ "where ia.invoiceappendix_id = iac.invoiceappendix_id "
					+ "      and iac.customer_id = h.deltocustomer_link_id "
					+ "      and (ia.invoiceappendixtype = ? or ia.invoiceappendixtype = ?) "
					+ "      and h.invoiceheader_id = ? and h.documenttype = ? order by ia.code ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(1, 12);
			stmt.setInt(2, 11);
			stmt.setLong(3, invoiceID);
			stmt.setInt(4, 1);
			rs = stmt.executeQuery();
			while (rs.next()) {
				long id = rs.getLong(1);
				InvoiceAppendix ia = new InvoiceAppendix(id);
				ia.setCode(rs.getString(2));
				ia.setDescription(rs.getString(3));
				ia.setInvoiceAppendixType(rs.getInt(4));
				ia.setReportName(rs.getString(5));
				appendixes.add(ia);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return appendixes;
	}
	/**
	 * Returns the DB column for the given property, or null if it is unknown.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// A null property throws NullPointerException here, because equals is called on the
		// argument. The uppercase IA prefix still matches the lowercase ia alias, because unquoted
		// SQL identifiers are not case-sensitive.
		if (property.equals("invoiceAppendixType")) {
			// return table column name
			return "IA.INVOICEAPPENDIXTYPE";
		} else if (property.equals("directInvoice")) {
			// return table column name
			return "IAD.DIRECTINVOICE";
		} else if (property.equals("reporttype")) {
			// return table column name
			return "IA.REPORTTYPE";
		}
		// Null tells the caller that no column is mapped for the property.
		return null;
	}
	/**
	 * Returns the invoice appendixes joined with their definition, filtered by the selection criteria.
	 * 
	 * @throws ServerArchipelException 
	 */
	//@TRANSLATOR
	public List<InvoiceAppendix> getCollectionForDirectInvoiceAppendixes(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceAppendix> al = null;
		try {
			// Always joins the definition table as IAD, so criteria on directInvoice resolve here;
			// unlike getCollection, no module-dependent type exclusions are added.
			String sqlStatement = "SELECT ia.invoiceappendix_id, ia.code, ia.description, ia.invoiceappendixtype, ia.reportname, ia.invoiceAppendixDefinition_id, ia.systemuser_id, ia.timestamp, ia.reporttype " +
					"FROM INVOICEAPPENDIX IA, INVOICEAPPENDIXDEFINITION IAD WHERE IA.invoiceAppendixDefinition_id = IAD.invoiceAppendixDefinition_id ";

			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			al = new ArrayList<InvoiceAppendix>(rs.getFetchSize());
			while (rs.next()) {
				long id = rs.getLong(1);
				InvoiceAppendix invoiceappendix = new InvoiceAppendix(id);
				invoiceappendix.setCode(rs.getString(2));
				invoiceappendix.setDescription(rs.getString(3));
				invoiceappendix.setInvoiceAppendixType(rs.getInt(4));
				invoiceappendix.setReportName(rs.getString(5));
				invoiceappendix.setInvoiceAppendixDefinition(new InvoiceAppendixDefinition(rs.getLong(6)));
				genericLoadInfo(invoiceappendix.getInvoiceAppendixDefinition());
				invoiceappendix.setSystemUserID(rs.getLong(7));
				invoiceappendix.setTimestamp(rs.getTimestamp(8));
				invoiceappendix.setReportType(rs.getInt(9));
				al.add(invoiceappendix);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}
	
	/**
	 * Checks whether the customer has at least one appendix whose definition is marked as direct invoice.
	 */
	//@TRANSLATOR
	public boolean hasInvoiceAppendixesForSalesNote(long customerCode) throws ServerArchipelException {
		// The argument is bound to c.customer_id, so callers must pass the customer's database id.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select count(*) "
					+ " from invoiceappendixdefinition iad, invoiceappendix ia, customer c, invoiceappendixpercustomer iapc "
					+ " where c.customer_id = ? "
					+ " and iapc.customer_id = c.customer_id "
					+ " and iapc.invoiceappendix_id = ia.invoiceappendix_id "
					+ " and ia.invoiceappendixdefinition_id = iad.invoiceappendixdefinition_id "
					+ " and iad.directinvoice = 'Y' ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, customerCode);
			rs = stmt.executeQuery();
			// count(*) returns a row, so this is only a guard; returning from inside the try still
			// runs the finally block that closes the resources.
			if (!rs.next()) {
				return false;
			}
			int count = rs.getInt(1);
			return count > 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when handle returns after an exception.
		return false;
	}
	//@TRANSLATOR
	public List<InvoiceHeader> exportToSaperionPDFArchiving(Plant plant) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InvoiceHeader> invoiceHeaderWithAppendices = new ArrayList<InvoiceHeader>();
		try {
			// The lastprinteddate condition keeps a header when the appendix was last printed on
			// its invoice date, or later with no other invoice for the same bill-to customer,
			// delivery customer and business unit dated after this one and up to that print date.
			// Example: an invoice on day 10 with lastprinteddate day 15 is kept unless such an
			// invoice dated day 11 to 15 exists.
			String sqlStatement = 
					"select ih.invoiceheader_id, ih.invoicenumber, ia.invoiceappendix_id,\n" +
					"       ia.code,\n" +
					"       ia.reportname,\n" +
					"       ia.invoiceappendixtype,\n" +
					"       bu.code,\n" +
					"       delt.customernumber,\n" +
					"       l.code,\n" +
					"       l.translatedescription,\n" +
					"       debt.customernumber,\n" +
					"       ih.invoicedate,\n" +
					"       ih.startdate,\n" +
					"       ih.enddate,\n" +
					"       ih.startyear,\n" +
					"       ih.endyear,\n" +
					"       ih.startweek,\n" +
					"       ih.endweek,\n" +
					"       ih.splitupcode,\n" +
					"       pih.invoicenumber," +
					"\t\t\t\tdelt.name, delt.legacycustomernumber \n" +
					"  from invoiceheader              ih\n" +
					"  left outer join invoiceheader pih\n" +
					"    on pih.invoiceheader_id = ih.parentinvoiceheader_id,\n" +
					"       businessunit               bu,\n" +
					"       invoiceappendixpercustomer iac,\n" +
					"       invoiceappendix            ia,\n" +
					"       customer                   delt,\n" +
					"       languages                  l,\n" +
					"       customer                   debt\n" +
					" where ih.invoicebusinessunit_id = bu.businessunit_id\n" +
					"   and bu.plant_id = ?\n" +
					"   and ih.documenttype = ?\n" +
					"   and ih.status_id = (select s.status_id\n" +
					"                         from status s\n" +
					"                        where s.statustype = ?\n" +
					"                          and s.code = ?)\n" +
					"   and ih.pdfarchivedappendix = ?\n" +
					"   and ih.deltocustomer_link_id = delt.customer_id\n" +
					"   and delt.language_id = l.language_id\n" +
					"   and ih.deltocustomer_link_id = iac.customer_id\n" +
					"   and ih.billtocustomer_link_id = debt.customer_id\n" +
					"   and ( iac.lastprinteddate = ih.invoicedate or\n" +
					"       (iac.lastprinteddate > ih.invoicedate and (not exists\n" +
					"        (select 1\n" +
					"            from invoiceheader ih2\n" +
					"           where ih2.billtocustomer_link_id = ih.billtocustomer_link_id\n" +
					"             and ih2.deltocustomer_link_id = ih.deltocustomer_link_id\n" +
					"             and ih2.invoicebusinessunit_id = ih.invoicebusinessunit_id\n" +
					"             and ih2.invoicedate > ih.invoicedate\n" +
					"             and ih2.invoicedate <= iac.lastprinteddate))) )\n" +
					"   and iac.invoiceappendix_id = ia.invoiceappendix_id\n" +
					"   and ia.invoiceappendixtype <> ? and ia.reporttype <> ? order by ih.invoiceheader_id\n";
			stmt = con.prepareStatement(sqlStatement);
			// Seven placeholders in SQL order: plant, document type, status type and code for the
			// status subquery, the archived flag, then the excluded appendix type and report type.
			int idx = 1;
			stmt.setLong(idx++, plant.getID());
			stmt.setInt(idx++, 1);
			stmt.setString(idx++, "IN");
			stmt.setString(idx++, "2");
			stmt.setString(idx++, "N"); // Only invoices whose appendixes are not yet PDF archived
			stmt.setInt(idx++, 18);
			stmt.setInt(idx, 2);
			rs = stmt.executeQuery();
			// Rows come ordered by header id, one per appendix of the delivery customer. The first
			// row of a header builds the InvoiceHeader from all its columns, and later rows only
			// add an appendix. Example: rows (h7,a1), (h7,a2), (h9,a1) give h7 with two appendixes
			// and h9 with one.
			while (rs.next()) {
				idx = 1;
				long invoiceHeaderId = rs.getLong(idx++);
				InvoiceHeader invoiceHeader = null;
				// Linear search of the headers built so far; because rows are ordered by header
				// id, a match is always the header added last.
				for (InvoiceHeader h: invoiceHeaderWithAppendices) {
					if (h.getID() == invoiceHeaderId) {
						// This header has already been created in the list. Set it as current header.
						invoiceHeader = h;
						break;
					}
				}
				InvoiceAppendix ia = null;
				if (invoiceHeader == null) {
					// This header is not in the list. Create it.
					invoiceHeader = new InvoiceHeader(invoiceHeaderId);
					// Number
					invoiceHeader.setInvoiceNumber(rs.getLong(idx++));
					// Appendix
					long id = rs.getLong(idx++);
					ia = new InvoiceAppendix(id);
					ia.setCode(rs.getString(idx++));
					ia.setReportName(rs.getString(idx++));
					ia.setInvoiceAppendixType(rs.getInt(idx++));
					// I create list of appendixes in the header and add first appendix
					invoiceHeader.setAllAppendixes(new ArrayList<InvoiceAppendix>());
					invoiceHeader.getAllAppendixes().add(ia);
					// BU
					BusinessUnit invoiceBU = new BusinessUnit();
					invoiceBU.setCode(rs.getString(idx++));
					invoiceHeader.setInvoiceBusinessUnit(invoiceBU);
					// Customer
					Customer delToCust = new Customer();
					delToCust.setNumber(rs.getLong(idx++));
					Language language = new Language();
					language.setCode(rs.getString(idx++));
					// Only the exact string Y gives true; NULL or any other value gives false.
					language.setTranslateDescription("Y".equals(rs.getString(idx++)));
					delToCust.setLanguage(language);
					invoiceHeader.setCustomer(delToCust);
					// Bill to customer
					Customer billToCust = new Customer();
					billToCust.setNumber(rs.getLong(idx++));
					invoiceHeader.setBillToCustomer(billToCust);
					// Date
					invoiceHeader.setInvoiceDate(rs.getDate(idx++));
					// Dates for split-up
					invoiceHeader.setStartDate(rs.getDate(idx++));
					invoiceHeader.setEndDate(rs.getDate(idx++));
					// Years
					invoiceHeader.setStartYear(rs.getInt(idx++));
					invoiceHeader.setEndYear(rs.getInt(idx++));
					// Weeks
					invoiceHeader.setStartWeek(rs.getInt(idx++));
					invoiceHeader.setEndWeek(rs.getInt(idx++));
					// SplitUpCode
					invoiceHeader.setSplitUpCode(rs.getString(idx++));
					// Parent
					id = rs.getLong(idx++);
					if (!rs.wasNull()) {
						invoiceHeader.setParentInvoiceHeaderNumber(id);
					}
					delToCust.setName(rs.getString(idx++));
					// Reads column 22 without incrementing, since idx is reset to 1 at the start
					// of every row.
					delToCust.setLegacyCustomerNumber(rs.getString(idx));
					// In the end of the processing,  add header with appendix to the list
					invoiceHeaderWithAppendices.add(invoiceHeader);
				} else {
					// Add next appendix to the invoice header in the list
					idx++; // Skip the invoice number
					// Appendix
					ia = new InvoiceAppendix(rs.getLong(idx++));
					// By now idx has skipped column 2 and read the appendix id from column 3, so
					// code, report name and type come from columns 4 to 6 as in the first-row
					// branch; the header columns of a repeated row are ignored.
					ia.setCode(rs.getString(idx++));
					ia.setReportName(rs.getString(idx++));
					ia.setInvoiceAppendixType(rs.getInt(idx));
					invoiceHeader.getAllAppendixes().add(ia);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return invoiceHeaderWithAppendices;
	}

	public boolean existsAtLeastOneInvoiceAppendixType(List<Integer> invoiceAppendixTypeList) throws ServerArchipelException {
		// A null or empty list returns false without running a query.
		if ((invoiceAppendixTypeList == null) || (invoiceAppendixTypeList.isEmpty())) {
			return false;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The helper receives the list size, and one value is bound per element below, so the
		// placeholder count must equal the list size. ROWNUM < 2 stops at the first match; for
		// example, types [3, 5] give two placeholders and a true result if any row has type 3 or
		// 5.
		String sql = "select 1 from INVOICEAPPENDIX T where T.INVOICEAPPENDIXTYPE in " + addMarksInSQLStatement(invoiceAppendixTypeList.size()) + "\n" +
					 "and ROWNUM < 2";
		try {
			stmt = con.prepareStatement(sql);
			int idx = 1;
			for (int type : invoiceAppendixTypeList) {
				// Unboxing a null element to int throws NullPointerException.
				stmt.setInt(idx++, type);
			}       
			rs = stmt.executeQuery();
			// True exactly when the single-row query found a matching appendix.
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}
}
