/*
 * Generic delegate for rows of a two-column link table that holds the parent ID and the linked
 * object's ID. loadAll reads a parent's linked IDs in ascending order and builds each object with
 * the supplied factory. create inserts the pair, and remove deletes it.
 */
package obvatia.dal;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.LongFunction;

/**
 * A child that links its parent to another object: a row of the parent's ID and the linked object's ID, which is
 * the child's ID. A link has nothing to store; it is created and removed.
 */
public abstract class PDPOLink<T extends PersistentObject & IPOChild> extends PDPOChild<T> {

	private final String table;
	private final String parentColumn;
	private final String idColumn;
	private final LongFunction<T> newObject;

	protected PDPOLink(String table, String parentColumn, String idColumn, LongFunction<T> newObject) {
		// storeAll prepares a store statement too; a link never runs it (store below does nothing)
		super("insert into " + table + " (" + parentColumn + ", " + idColumn + ") values (?, ?)", "select 1 from " + table,
				"delete from " + table + " where " + parentColumn + " = ? and " + idColumn + " = ?");
		this.table = table;
		this.parentColumn = parentColumn;
		this.idColumn = idColumn;
		this.newObject = newObject;
	}

	@Override
	public List<T> loadAll(long parentID) throws ServerArchipelException {
		List<T> links = new ArrayList<>();
		// Only IDs are read; newObject turns each ID into an object, so the linked objects' other
		// fields are not loaded here.
		for (long id : DbUtils.queryLongs("select " + idColumn + " from " + table + " where " + parentColumn + " = ? order by " + idColumn, parentID)) {
			links.add(newObject.apply(id));
		}
		return links;
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, T po, long sysUserID) throws Exception {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
		// The child's own ID fills the second column, so no new ID is generated; create returns
		// the ID it was given.
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, T po, long sysUserID) {
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, T po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		// Deleting a pair that does not exist throws vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() < 1) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Returns -1 for every object; create and remove take the parent ID as an argument
		// instead.
		return -1;
	}
}
