/*
 * Lets a log-table delegate implement a single bind-and-execute method for both insert and update.
 * create returns that method's result unchanged and store drops it, and subclasses get a report
 * for write failures that only uses the file log.
 */
package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.PersistenceDelegate;

/**
 * Base class of the persistence delegates that write log tables (ABSLOG and the like).
 * <p>
 * Insert and update of a log row bind the same columns, so a subclass implements one method,
 * {@link #createOrStore(PreparedStatement, PersistentObject, long, boolean)}, and create/store
 * both delegate to it. A failure while writing a log row must not be reported through the
 * database log again (that would recurse), so {@link #handleExceptionForDBLogWritingOnCreate}
 * only writes it to the file log; the subclass then answers -1 instead of an id.
 */
public abstract class PDGenericDatabaseLog<T extends PersistentObject> extends PersistenceDelegate<T> {

	/**
	 * Binds the values of {@code po} to the insert ({@code createOperation}) or update statement and
	 * executes it.
	 *
	 * @return the new id on create, -1 if the row could not be written, 0 on store
	 */
	public abstract long createOrStore(PreparedStatement stmt, PersistentObject po, long sysUserID,
			boolean createOperation) throws Exception;

	@Override
	public long create(PreparedStatement stmt, T po, long sysUserID) throws Exception {
		// The subclass's answer is returned as is, so a caller sees -1 when the row was not
		// written.
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception {
		// The return value of createOrStore is dropped, so a failed store shows only as an
		// exception.
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Reports that a log row could not be written. Only the file log is used: the database log is
	 * what just failed. A missing row on update (error code 1403) is rethrown, as the generic store
	 * does for other tables.
	 */
	protected void handleExceptionForDBLogWritingOnCreate(SQLException ex) throws SQLException {
		// 1403 is the error code that the store methods in this package throw when an update hits
		// no row.
		if (ex.getErrorCode() == 1403) {
			throw ex;
		}
		// logger is the inherited field; the message names the concrete delegate class, and the
		// exception is not rethrown.
		logger.error("Writing a database log row failed (" + getClass().getSimpleName() + "): " + ex.getMessage(), ex);
	}
}
