/*
 * Base class for read-only delegates. The subclass passes its load query and implements read;
 * loadInfo binds the object's ID, runs the query and lets read fill the object from the first row.
 * Collections, create and store throw UnsupportedOperationException unless a subclass overrides
 * them.
 */
package obvatia.dal;

import obvatia.bl.PersistentObject;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Persistence of objects that the code reads one by one by their ID (LOAD, its ID the one marker); a subclass writes
 * only where it overrides create and store.
 */
public abstract class PDLookup<T extends PersistentObject> extends PersistenceDelegate<T> {

	protected PDLookup(String load) {
		LOAD = load;
	}

	/** Sets the object's fields from the row that LOAD selects. */
	protected abstract void read(ResultSet rs, T po) throws SQLException;

	@Override
	public void loadInfo(PreparedStatement stmt, T po) throws SQLException {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// No row throws an SQLException with vendor code 1403, as the other delegates here do
			// for a missing row.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			// The result set is closed even when read throws; the statement is not closed here.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<T> getCollection(SelectionCriteria sc) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " reads one object by its ID");
	}

	@Override
	public long create(PreparedStatement stmt, T po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " only reads");
	}

	@Override
	public void store(PreparedStatement stmt, T po, long sysUserID) throws Exception {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " only reads");
	}
}
