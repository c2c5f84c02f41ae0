package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * implements specific methods (persistence management) for all children
 * Persistent Objects!
 */
public abstract class PDPOChild<T extends PersistentObject & IPOChild> extends PersistenceDelegate<T> implements IPDPOChild<T> {

	/** Constant that stores the removeAll SQL statement */
	protected String REMOVE_ALL = null;

	/**
	 * REMOVE_ALL stays null unless a subclass sets it; removeAll then throws
	 * UnsupportedOperationException.
	 */
	public PDPOChild(String create, String store, String remove) {
		this.CREATE = create;
		this.STORE = store;
		this.REMOVE = remove;
	}

	/**
	 * Simply calls loadInfo(T)
	 * @deprecated Use {@link #loadInfo(PersistentObject)}
	 */
	@Override
	@Deprecated
	public void loadInfo(PreparedStatement stmt, T obj) throws Exception {
		loadInfo(obj);
	}

	/**
	 * Check if the object is already loaded in the cache. If so, directly
	 * copies it from the cache. If not, hits the DB.
	 */
	@Override
	public void loadInfo(T obj) throws ServerArchipelException {

		try {
			// Cache slot 3 is used for child objects. A cache hit copies the values into obj and
			// skips the database.
			if (Transaction.isCaching() && ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(3).isCached(obj)) {
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(3).copyValues(obj, obj.getID());
				return; // No need to go to DB
			}
		} catch (Exception ex) {
			// Cache failures are only logged, so loading falls back to the database.
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}
		// If marked for caching or if not already cached, load the values
		// from DB
		load(obj);

		// If caching, put in cache.
		try {
			// After a database load, the object is cached so later reads in the same transaction
			// can skip the database.
			if (Transaction.isCaching()) {
				ServerSessionMgr.getCurrentTransaction().getCacheManager().getCache(3).addToCache(obj);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.writeExceptionToLog(ex, "");
		}
	}

	/**
	 * Bypasses the cache and calls the base class loading directly.
	 */
	public void loadInfoFromPersistenceDelegate(T obj) throws ServerArchipelException {
		super.loadInfo(obj);
	}

	/**
	 * Stores the information related to a Persistent object.
	 */
	@Override
	public void storeInfo(T obj) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORE);
			store(stmt, getParentID(obj), obj, sysUserID);
		} catch (Exception sqle) {
			// Errors go to the unique-constraint handler and are not rethrown here.
			handleUniqueConstrainedExceptionLogging(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Stores the information related to a Persistent object and returns the ID of newly created object.
	 */
	@Override
	public long createInfo(T po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			long id = create(stmt, getParentID(po), po, sysUserID);
			po.setID(id);
			return po.getID();
		} catch (Exception sqle) {
			handleUniqueConstrainedExceptionLogging(sqle);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only if the handler returned without throwing; -1 tells the caller nothing was
		// created.
		return -1;
	}

	/**
	 * Update records in database that correspond to list of T objects. Insert
	 * new records in database that correspond to new list elements having ID =
	 * 0. Load IDs from DB for inserted records and set then in new inserted
	 * T objects.
	 * @param parentID
	 *            ID of parent T object
	 * @param objectList
	 *            list of objects to be stored
	 * @throws ServerArchipelException
	 */
	@Override
	public void storeAll(long parentID, List<T> objectList) throws ServerArchipelException {
		// A null or empty list does nothing and opens no statements.
		if ((objectList == null) || objectList.isEmpty()) {
			return;
		}

		// Invoke common internal implementation with flag "onlyInfo" set to false
		storeAll(parentID, objectList, false);
	}

	/**
	 * Update records in database that correspond to list of T objects. Insert
	 * new records in database that correspond to new list elements having ID =
	 * 0. Load IDs from DB for inserted records and set then in new inserted
	 * T objects.
	 * @param parentID
	 *            ID of parent T object
	 * @param objectList
	 *            list of objects to be stored
	 * @param onlyInfo
	 *           if TRUE only record info is stored otherwise actions are executed.
	 * @throws ServerArchipelException
	 */
	@Override
	public void storeAll(long parentID, List<T> objectList, boolean onlyInfo) throws ServerArchipelException {
		if ((objectList == null) || objectList.isEmpty()) {
			return;
		}

		// Rows are sorted deletes first, then updates, then inserts. Removing rows first frees
		// unique keys that later inserts may reuse. This sorts the caller's list in place.
		Collections.sort(objectList, new ChildComparator());

		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;
		IPOChild poChild = null;
		T po = null;

		try {
			// All three statements are prepared up front and reused for every element; each must
			// be a valid statement even if no element needs it.
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);

			for (Iterator<T> it = objectList.iterator(); it.hasNext();) {

				po = it.next();
				poChild = (IPOChild) po;

				// Any flag other than I, D or U is skipped.
				switch (poChild.getDbFlag()) {
					case 'I' :
						if (!onlyInfo)
							actionsBeforeCreate(po);

						long id = create(stmtCreate, parentID, po, sysUserID);
						po.setID(id);
						if (!onlyInfo)
							actionsAfterCreate(po);

						break;
					case 'D' :
						// The remove hooks run even when onlyInfo is true, unlike the create and
						// store hooks.
						actionsBeforeRemove(parentID, po);
						remove(stmtRemove, parentID, po);
						break;
					case 'U' :
						if (!onlyInfo)
							actionsBeforeStore(po);
						// The optimistic timestamp check runs only when the subclass defines
						// LOCK_AND_GET_UPD_INFO.
						if (LOCK_AND_GET_UPD_INFO != null)
							checkTimestamp(po);
						store(stmtStore, parentID, po, sysUserID);

						if (!onlyInfo)
							actionsAfterStore(po);
					// 'U' has no break and continues into default, which only breaks.
					default :
						break;
				}
			}
		} catch (Exception sqle) {
			// The first failure stops the loop; earlier rows have already been written on the
			// transaction's connection.
			handleUniqueConstrainedExceptionLogging(sqle);
		} finally {
			DbUtils.close(stmtCreate, stmtStore, stmtRemove);
		}
	}

	/**
	 * Used to implement Create Mechanism
	 * @param po
	 * 	Persistent Object to insert to DB *
	 * @return
	 * 		Returns ID if successful otherwise -1
	 * @throws ServerArchipelException
	 */
	@Override
	public long create(T po) throws ServerArchipelException {
		// Defaults to logging unique-constraint errors.
		return create(po,true);
	}

	/**
	 * Used to implement Create Mechanism
	 * @param po
	 * 	Persistent Object to insert to DB *
	 * @return
	 * 		Returns ID if successful otherwise -1
	 * @throws ServerArchipelException
	 */
	@Override
	public long create(T po, boolean logUniqueConstrainedException) throws ServerArchipelException {
		// The statement is prepared before the before-create hook runs.
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE);
			actionsBeforeCreate(po);

			// The logging flag is switched only around the insert; the finally block restores it
			// to true on every path.
			setLogUniqueConstrainedException(logUniqueConstrainedException);
			long id = create(stmt, getParentID(po), po, sysUserID);
			po.setID(id);
			setLogUniqueConstrainedException(true);
			actionsAfterCreate(po);
			return po.getID();
		} catch (Exception ex) {
			handleUniqueConstrainedExceptionLogging(ex);
		} finally {
			setLogUniqueConstrainedException(true);
			DbUtils.close(stmt);
		}
		// Returned only if the handler swallowed the exception.
		return -1;
	}

	/**
	 * Used to implement Store mechanism
	 * @param po
	 * 			Persistent Object to update in DB
	 * @throws ServerArchipelException
	 */
	@Override
	public void store(T po) throws ServerArchipelException {
		// This runs before the statement is prepared, so a timestamp conflict fails before any SQL
		// is sent.
		if (LOCK_AND_GET_UPD_INFO != null)
			checkTimestamp(po);

		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORE);
			actionsBeforeStore(po);
			store(stmt, getParentID(po), po, sysUserID);
			actionsAfterStore(po);
		} catch (Exception sqle) {
			handleUniqueConstrainedExceptionLogging(sqle);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/*
	 * A sub class should use its own getCollection return customer list type
	 */
	@Override
	public List<T> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Always returns null here; subclasses return their own list types.
		return null;
	}

	/**
	 * Stores the information related to a Persistent object and return the ID of the newly inserted row in the DB.
	 */
	@Override
	public long create(PreparedStatement stmt, T po, long sysUserID) throws Exception {
		return create(stmt, getParentID(po), po, sysUserID);
	}

	/**
	 * Must return the new row's ID; callers store it with setID.
	 */
	protected abstract long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	protected abstract void store(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception;

	/**
	 * Stores the information related to the object po with a PreparedStatement.
	 * Not used in children objects.
	 */
	@Override
	public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception {
	}

	/**
	 * Used after create mechanism to action invocation
	 * @param po
	 * 			Persistent Object to invoke action
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterCreate(T po) throws ServerArchipelException {
	}

	/**
	 * Used after store mechanism to action invocation
	 * @param po
	 * 			Persistent Object to invoke action
	 * @throws ServerArchipelException
	 */
	protected void actionsAfterStore(T po) throws ServerArchipelException {
	}

	/**
	 * Used before create mechanism to action invocation
	 * @param po
	 * 			Persistent Object to invoke action
	 * @throws ServerArchipelException
	 */
	protected void actionsBeforeCreate(T po) throws ServerArchipelException {
	}

	/**
	 * Used before store mechanism to action invocation
	 * @param po
	 * 			Persistent Object to invoke action
	 * @throws ServerArchipelException
	 */
	protected void actionsBeforeStore(T po) throws ServerArchipelException {
	}

	protected void actionsBeforeRemove(long parentID, T po) throws ServerArchipelException {
	}

	protected abstract long getParentID(PersistentObject po);

	/**
	 * Only parameter 1 is bound, to the object ID; parentID is ignored here but subclasses can use
	 * it.
	 */
	protected void remove(PreparedStatement stmt, long parentID, T po) throws SQLException {
		stmt.setLong(1, po.getID());
		int result = stmt.executeUpdate();
		// Zero affected rows is reported with vendor code 1403, the same code as Oracle's
		// no-data-found error.
		if (result < 1)
			throw new SQLException("", "", 1403); // ORA-01403: no data found
	}
	
	/**
	 * Used to implement Delete mechanism 
	 * @param po
	 * 			Persistent Object to delete from DB
	 * @throws ServerArchipelException
	 */
	@Override
	public void remove(T po) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE);
			// getParentID is evaluated separately for the hook and for the delete.
			actionsBeforeRemove(getParentID(po), po);
			remove(stmt, getParentID(po), po);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Removes all records corresponding to a list of objects from DB.
	 * @param parentID
	 *            ID of parent object
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeAll(long parentID) throws ServerArchipelException {
		removeAll(parentID, true);
	}

	/**
	 * Removes all records corresponding to a list of objects from DB.
	 * @param parentID
	 *            ID of parent object
	 * @throws ServerArchipelException
	 */
	@Override
	public void removeAll(long parentID, boolean throwNoDataFound) throws ServerArchipelException {
		// This is checked before any connection is used.
		if (REMOVE_ALL == null){
			throw new UnsupportedOperationException("Procedure REMOVE_ALL not defined.");
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE_ALL);
			stmt.setLong(1, parentID);
			final int result = stmt.executeUpdate();
			// With throwNoDataFound false, a parent with no children is not an error.
			if (result < 1 && throwNoDataFound) {
				throw new SQLException("", "", 1403); // ORA-01403: no data found
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Compares only the flag, so equal-flag elements keep their list order under the stable
	 * Collections.sort.
	 */
	public static class ChildComparator<T extends IPOChild> implements Comparator<T>, Serializable {

		/**
		 * Compares PO child objects using DBFlag: deleted first, then updated,
		 * then the others. Objects with equal flags are considered equal.
		 */
		@Override
		public int compare(T po1, T po2) {

			// Order is D < U < everything else. For example, flags [I, U, D] sort to [D, U, I].
			if (po1.getDbFlag() == po2.getDbFlag())
				return 0;

			if (po1.getDbFlag() == 'D')
				return -1;

			if (po2.getDbFlag() == 'D')
				return 1;

			if (po1.getDbFlag() == 'U')
				return -1;

			if (po2.getDbFlag() == 'U')
				return 1;

			return 0;
		}
	}

}
