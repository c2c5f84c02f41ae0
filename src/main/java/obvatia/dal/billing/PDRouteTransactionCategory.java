/*
 * Persists route transaction categories in the ROUTETRANSACTIONCATEGORY table through the
 * PersistenceDelegate base class. The constructor gives the base SQL for insert, update, delete,
 * single-row load and lock, and the base calls back into create, store, loadInfo and the
 * after-create and after-store hooks. Localized descriptions go through a
 * DescriptionObjectPDHelper keyed by category ID, and the category's RouteTransactionType children
 * are written after each create or store and read only in loadDetails. getCollection adds a bound
 * where clause built from SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransactionCategory;
import obvatia.bl.billing.RouteTransactionType;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDRouteTransactionCategory extends PersistenceDelegate<RouteTransactionCategory> {
	
	/**
	 * Loads and stores the category's descriptions, keyed by category ID.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	
	@Autowired
	public PDRouteTransactionCategory(DescriptionObjectPDHelper pdDescriptionObject) {
		this.pdDescriptionObject = pdDescriptionObject;
		// The column order in each SQL string must match the bind order in createOrStore and the
		// read order in loadInfo.
		this.CREATE = getSQLInsert();
		this.STORE = getSQLUpdate();
		this.REMOVE = getSQLDelete();
		this.LOAD = getSQLSelectOneRecord();		
		this.LOCK_AND_GET_UPD_INFO = getLockAndGetUpdateInfo();
	}
	
	@PostConstruct
	public void postConstruct() {
		// Runs after injection and binds the helper to the description table that every
		// description load and store here uses.
		pdDescriptionObject.initialize("ROUTETRANSACTIONCATEGORY_DESC");
	}
	
	
	@Override
	protected void actionsAfterCreatePO(RouteTransactionCategory obj) throws ServerArchipelException {
		RouteTransactionCategory category = obj;
		// Children are written under the category ID, which a create has already set on the object
		// inside createOrStore.
		this.genericStoreAll(category.getID(), category.getRouteTransactionTypes());
	}
	
	@Override	
	protected void actionsAfterStorePO(RouteTransactionCategory obj) throws ServerArchipelException {
		// Store reuses the create hook, so children are written the same way in both cases.
		this.actionsAfterCreatePO(obj);
	}
	
	@Override
	public List<RouteTransactionCategory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection        con  = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet         rs   = null;
		List<RouteTransactionCategory> result = null;

		try {
			String sqlStatement = getSQLSelectAll();
			String sqlWhere = this.getSQLWhere(sc);

			if (sqlWhere != null) {
				// The base select already ends in a where clause that excludes ID 0, so extra
				// criteria are joined with AND. For example, the clause "SHOWTAB_YN = ?" gives
				// "... != 0 AND SHOWTAB_YN = ?".
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}

			stmt = con.prepareStatement(sqlStatement);

			if (sqlWhere != null) {
				// Binding happens only when criteria produced a clause, which keeps the parameters
				// in step with the placeholders.
				this.doBindVariables(stmt, sc);
			}

			rs = stmt.executeQuery();
			// Fetch size serves only as the list's initial capacity, and the list grows as rows
			// arrive.
			result = new ArrayList<RouteTransactionCategory>(rs.getFetchSize());

			while (rs.next()) {
				int i = 1;
				long id = rs.getLong(i++);
				RouteTransactionCategory category = new RouteTransactionCategory(id);
				category.setFactoryDescription(rs.getString(i++));
				// Any value other than exactly "Y", including null, reads as false.
				category.setShowTab_YN("Y".equals(rs.getString(i++)));
				category.setSystemUserID(rs.getLong(i++));
				category.setTimestamp(rs.getTimestamp(i++));
				// Each row triggers its own description lookup.
				category.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(category.getID()));
				result.add(category);
			}
		} catch (Exception e) {
			// Exceptions go to the handler instead of propagating, so if it returns, result may be
			// null or only partly filled.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}

		return result;
	}
	
	@Override
	public void loadInfo(PreparedStatement stmt, RouteTransactionCategory po) throws Exception {
		int i = 1;
		RouteTransactionCategory category = po;
		ResultSet rs = null;
		try {
			// The LOAD statement has one placeholder, the category ID.
			stmt.setLong(1, category.getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Column 1 holds the ID the object already has, so reading starts at column 2.
				i = 2;
				category.setFactoryDescription(rs.getString(i++));
				category.setShowTab_YN("Y".equals(rs.getString(i++)));
				category.setSystemUserID(rs.getLong(i++));
				category.setTimestamp(rs.getTimestamp(i++));
				category.setAllDescriptions(this.pdDescriptionObject.loadDescriptions(category.getID()));
			} else {
				// A missing row is reported as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
		} finally {
			DbUtils.close(rs);
		}
	}
	
	@Override
	public void loadDetails(RouteTransactionCategory po) throws ServerArchipelException {
		RouteTransactionCategory category = po;
		// Child types are loaded only here, not by loadInfo or getCollection.
		category.setRouteTransactionTypes(this.genericLoadAll(category.getID(), RouteTransactionType.class));
	}
	
	/**
	 * helper method using for creating and storing of database object
	 */
	private long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception {
		// For a store the ID is never assigned, so the method returns 0.
		long id = 0;
		int i = 1;
		RouteTransactionCategory category = (RouteTransactionCategory) po;
		if (createOperation) {
			try {
				Connection connection = Transaction.getConnection();
				// A new ID comes from the table's next-ID lookup on the transaction's connection,
				// and any failure is rethrown as an SQLException with a localized message.
				id = this.getTableNextID(connection, "ROUTETRANSACTIONCATEGORY");
			} catch (Exception ex) {
				throw new SQLException(this.getResourceBundle().getString("msgFail_to_get_nextID"), ex);
			}
			// The ID is set on the object before binding so that the description store and the
			// after-create hook use it.
			category.setID(id);
			// An insert binds the ID first and an update binds it last in its where clause. Create
			// fills positions 1 to 5, and store fills 1 to 4 and then the ID at 5.
			stmt.setLong(i++, category.getID());
		}
		stmt.setString(i++, category.getFactoryDescription());
		stmt.setString(i++, (category.isShowTab_YN() ? "Y" : "N"));
		stmt.setLong(i++, sysUserID);
		// The timestamp written is the current server time, not the object's own timestamp.
		stmt.setTimestamp(i++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(i++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that touched no rows means the record is gone, and it is reported with the
		// same code as a failed load.
		if ((!createOperation) && (rows == 0)) {
			throw new SQLException("", "", 1403);
		}
		// Descriptions are saved after the main row for both create and store.
		this.pdDescriptionObject.storeDescriptions(category.getID(), sysUserID, category.getAllDescriptions());
		return id;
	}

	/**
	 * creates record in DB
	 * @param stmt prepared insert statement
	 * @param po Persistent Object that's need to be created in DB
	 * @param sysUserID for DB recording 
	 * @return long id of created DB record
	 */
	@Override
	public long create(PreparedStatement stmt, RouteTransactionCategory po, long sysUserID) throws Exception {
		return this.createOrStore(stmt, po, sysUserID, true);
	}

	/**
	 * updates/edits record in DB
	 * @param stmt prepared update statement
	 * @param po Persistent Object that's need to be edited in DB
	 * @param sysUserID for DB recording 
	 */
	@Override
	public void store(PreparedStatement stmt, RouteTransactionCategory po, long sysUserID) throws Exception {
		this.createOrStore(stmt, po, sysUserID, false);
	}
	
	private static String getSQLSelectAll() {
		return " select ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP "
				+ " from ROUTETRANSACTIONCATEGORY "
				+ " where ROUTETRANSACTIONCATEGORY_ID != 0 ";
	}
	
	private static String getSQLSelectOneRecord() {
		return " select ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP "
				+ " from ROUTETRANSACTIONCATEGORY "
				+ " where ROUTETRANSACTIONCATEGORY_ID = ? ";
	}
	
	private static String getSQLInsert() {
		return " insert into ROUTETRANSACTIONCATEGORY "
				+ " (ROUTETRANSACTIONCATEGORY_ID, FACTORYDESCRIPTION, SHOWTAB_YN, SYSTEMUSER_ID, TIMESTAMP ) "
				+ " values ( " + getParams(5) + " )";
	}

	private static String getSQLUpdate() {
		return " update ROUTETRANSACTIONCATEGORY "
				+ " set  FACTORYDESCRIPTION = ?, SHOWTAB_YN = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ " where ROUTETRANSACTIONCATEGORY_ID = ? ";
	}
	
	private static String getSQLDelete() {
		return " delete from ROUTETRANSACTIONCATEGORY where ROUTETRANSACTIONCATEGORY_ID = ? ";
	}
	
	private static String getLockAndGetUpdateInfo() {
		// Uses "for update" to lock the row for the transaction while reading its user and
		// timestamp.
		return " select SYSTEMUSER_ID, TIMESTAMP from ROUTETRANSACTIONCATEGORY where ROUTETRANSACTIONCATEGORY_ID = ? for update ";
	}


	@Override
	public String getDBColumnByProperty(String property) {
		// Only showTab_YN maps to a column, and any other property throws
		// IllegalArgumentException.
		if (property.equals("showTab_YN")) {
			return "SHOWTAB_YN";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}
	
}
