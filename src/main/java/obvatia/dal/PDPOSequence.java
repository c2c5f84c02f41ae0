package obvatia.dal;

import obvatia.bl.IPOSequence;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * implements specific methods (persistence management) for all sequential children
 * Persistent Objects!
 */
public abstract class PDPOSequence<T extends PersistentObject & IPOSequence> extends PDPOChild<T> {

	/**
	 * Children carry a sequence number that may be unique per parent, which storeAll works around.
	 */
	public PDPOSequence(String create, String store, String remove) {
		super(create, store, remove);
	}

	/**
	 * Default implementation - shall be reimplemented in all sub-classes
	 */
	@Override
	public void load(T obj) throws ServerArchipelException {
		// The text after the last '.' in the class string is the simple class name, used in the
		// log message.
		String objectClassName = obj.getClass().toString();
		String className = objectClassName.substring(objectClassName.lastIndexOf('.') + 1);
		logger.error("Called PD{}.load(), invoked generic method, make sure you implement this method in specific class", className);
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
		if ((objectList == null) || objectList.isEmpty()) {
			return;
		}

		// Invoke common implementation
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

		// The same ordering as the parent class: deletes free sequence numbers before updates and
		// inserts.
		Collections.sort(objectList, new ChildComparator());
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmtCreate = null;
		PreparedStatement stmtStore = null;
		PreparedStatement stmtRemove = null;

		try {
			stmtCreate = con.prepareStatement(CREATE);
			stmtStore = con.prepareStatement(STORE);
			stmtRemove = con.prepareStatement(REMOVE);

			// An insert or store may violate a unique constraint when the sequence number is still
			// taken by another row. Such objects are first stored with a dummy sequence number and
			// stored again with their real sequence number at the end.
			ArrayList<T> conflicts = new ArrayList<T>();

			// Temporary sequence numbers start above every real one. For example, with maximum 12
			// the first placeholder is 9999 and the next 10000.
			short dummySeq = 9999;
			// getAsInt cannot fail because the empty list returned earlier.
			int maxSequence = objectList.stream().mapToInt(po -> po.getSequenceNumber()).max().getAsInt();
			if (maxSequence > dummySeq)
				dummySeq = (short) maxSequence;

			for (T po : objectList) {
				switch (po.getDbFlag()) {
					case 'I' :
						// Use a dummy starting point for sequence to be changed later
						try {
							create(stmtCreate, parentID, po, sysUserID);
							if (!onlyInfo)
								actionsAfterCreate(po);
						} catch (SQLException sqle) {
							// Error code 1 is Oracle's unique-constraint violation; -1 is accepted
							// as well.
							if (sqle.getErrorCode() == 1 ||
									sqle.getErrorCode() == -1) {
								// The real number is restored in memory after the placeholder
								// insert, and the conflict loop writes it later.
								short savSeq = po.getSequenceNumber();
								po.setSequenceNumber(dummySeq);
								// Each conflict gets its own placeholder so the placeholders do
								// not collide with each other.
								dummySeq++;
								create(stmtCreate, parentID, po, sysUserID);
								po.setSequenceNumber(savSeq);
								conflicts.add(po);
							} else {
								throw sqle;
							}
						}
						break;
					case 'D' :
						actionsBeforeRemove(parentID, po);
						remove(stmtRemove, parentID, po);
						break;
					case 'U' :
						// A store that fails before or after the hooks also retries through the
						// placeholder path.
						try {
							if (!onlyInfo)
								actionsBeforeStore(po);
							store(stmtStore, parentID, po, sysUserID);
							if (!onlyInfo)
								actionsAfterStore(po);
						} catch (SQLException sqle) {
							if (sqle.getErrorCode() == 1 || 
									sqle.getErrorCode() == -1) {
								short savSeq = po.getSequenceNumber();
								po.setSequenceNumber(dummySeq);
								dummySeq++;
								store(stmtStore, parentID, po, sysUserID);
								po.setSequenceNumber(savSeq);
								conflicts.add(po);
							} else {
								throw sqle;
							}
						}
					default :
						break;
				}
			}

			// Now updates the conflicting objects if any
			for (T po : conflicts) {
				store(stmtStore, parentID, po, sysUserID);
				if (!onlyInfo)
					actionsAfterStore(po);
			}
		} catch (Exception ex) {
			// Any failure, including a second constraint violation, goes to the handler with an
			// empty message.
			ExceptionHandlerServer.handle(ex, "");
		} finally {
			DbUtils.close(stmtCreate, stmtStore, stmtRemove);
		}
	}

	public long getNextSequenceColumnValue(String tableName, String idColumnName, String seqColumn, long id) throws ServerArchipelException {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long seq = 0;
		try {
			conn = Transaction.getConnection();
			// Column and table names are concatenated into the SQL, so they must be valid
			// identifiers. With no rows this returns 1; with maximum 4 it returns 5.
			stmt = conn.prepareStatement("select coalesce(max(" + seqColumn + "), 0)+1 from " + tableName + " where " + idColumnName + " = ?");
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			rs.next();
			return rs.getLong(1);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if the handler returns without throwing; the result is then 0.
		return seq;
	}

	public static class SequenceComparator implements Comparator<IPOSequence>, Serializable {

		@Override
		public int compare(IPOSequence po1, IPOSequence po2) {
			// Orders by ascending sequence number, with equal numbers treated as equal.
			if (po1.getSequenceNumber() == po2.getSequenceNumber())
				return 0;
			if (po1.getSequenceNumber() < po2.getSequenceNumber())
				return -1;
			return 1;
		}
	}
}
