/*
 * Maps pick list line origins between PickListLineOrigin objects and PICKLISTLINEORIGIN rows, with
 * seven columns bound and read in FIELDS order. Beyond the collection queries, the class works out
 * an origin's default issue quantity and checks whether any origin points at a row of a given
 * table. It also adds issued quantities either to one origin or to every origin of a work order in
 * a pick list.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLineOrigin;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for what the pick list lines are picked for (PICKLISTLINEORIGIN): a work order line
 * (or a stop or packing note), with the quantity to pick and the quantity issued so far.
 */
@Repository
public class PDPickListLineOrigin extends PersistenceDelegate<PickListLineOrigin> {

	/**
	 * With seven columns, store binds the ID at index 8. STOP_ID and ORIGIN, which the pick list
	 * queries join on, are not listed, so insert leaves them to the table's default and store
	 * never changes them.
	 */
	private static final String FIELDS = "PICKLIST_ID, PICKLISTLINE_ID, WORKORDER_ID, WORKORDERLINE_ID, QUANTITY, QTYISSUED, DEFAULTISSUEQTY";

	public PDPickListLineOrigin() {
		CREATE = "insert into PICKLISTLINEORIGIN (PICKLISTLINEORIGIN_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINEORIGIN set " + FIELDS.replace(",", " = ?,") + " = ? where PICKLISTLINEORIGIN_ID = ?";
		LOAD = "select " + FIELDS + " from PICKLISTLINEORIGIN where PICKLISTLINEORIGIN_ID = ?";
		REMOVE = "delete from PICKLISTLINEORIGIN where PICKLISTLINEORIGIN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineOrigin po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINEORIGIN");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineOrigin po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PickListLineOrigin po) throws SQLException {
		stmt.setLong(i++, po.getPickListID());
		stmt.setLong(i++, po.getPickListLineID());
		stmt.setLong(i++, po.getWorkOrderID());
		stmt.setLong(i++, po.getWorkOrderLineID());
		stmt.setLong(i++, po.getQuantity());
		stmt.setLong(i++, po.getQtyIssued());
		// The stored default may be zero; getDefaultIssueQty works out a value for that case
		// without writing it.
		stmt.setLong(i++, po.getDefaultIssueQty());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineOrigin po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing origin throws with vendor code 1403, so callers of getDefaultIssueQty
				// also see that exception for an unknown ID.
				throw new SQLException("", "", 1403);
			}
			po.setPickListID(rs.getLong(1));
			po.setPickListLineID(rs.getLong(2));
			po.setWorkOrderID(rs.getLong(3));
			po.setWorkOrderLineID(rs.getLong(4));
			po.setQuantity(rs.getLong(5));
			po.setQtyIssued(rs.getLong(6));
			po.setDefaultIssueQty(rs.getLong(7));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PickListLineOrigin> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without a pickList condition the ID is -1, and the query then selects origins whose
		// PICKLIST_ID is -1.
		return getAllPLLOriginForPickList(DbUtils.conditionLong(sc, "pickList", -1));
	}

	public List<PickListLineOrigin> getAllPLLOriginForPickList(long plId) throws ServerArchipelException {
		List<PickListLineOrigin> result = new ArrayList<>();
		// Origins come back in ID order, each loaded with its own query.
		for (long id : DbUtils.queryLongs("select PICKLISTLINEORIGIN_ID from PICKLISTLINEORIGIN where PICKLIST_ID = ? order by PICKLISTLINEORIGIN_ID", plId)) {
			PickListLineOrigin plo = new PickListLineOrigin(id);
			loadInfo(plo);
			result.add(plo);
		}
		return result;
	}

	/** The origin with its default issue quantity: what is still to issue when none is set. */
	public PickListLineOrigin getDefaultIssueQty(long pickListLineOriginId) throws ServerArchipelException {
		PickListLineOrigin plo = new PickListLineOrigin(pickListLineOriginId);
		loadInfo(plo);
		// A zero or negative stored default is replaced by what remains to issue, never below 0.
		// For example, quantity 10 with 4 issued gives 6, and 10 with 12 issued gives 0. The value
		// is set only on the returned object, not written to the table.
		if (plo.getDefaultIssueQty() <= 0) {
			plo.setDefaultIssueQty(Math.max(0, plo.getQuantity() - plo.getQtyIssued()));
		}
		return plo;
	}

	/** Whether a pick list line is picked for the row (table and ID, such as WORKORDERLINE). */
	public boolean isPickListLineRelated(String table, long linkID) throws ServerArchipelException {
		// The table name is put into the column name, such as "WORKORDERLINE" into
		// WORKORDERLINE_ID. The check limits it to letters, digits and underscore, and any other
		// name throws before an SQL statement runs.
		if (!table.matches("[A-Za-z_0-9]+")) {
			throw new ServerArchipelException("Invalid table " + table, table);
		}
		// True when at least one origin holds that ID in the column; 0 is given to queryLong as
		// the fallback.
		return DbUtils.queryLong(0, "select count(*) from PICKLISTLINEORIGIN where " + table + "_ID = ?", linkID) > 0;
	}

	/** Adds the issued quantity to the origin (or, without one, to the pick list's origins of the work order). */
	public void updatePLIssuedQuantityFromPLBasedIssue(int quantity, long pickListId, long pickListLineOriginId, long workOrderID) throws ServerArchipelException {
		// A positive origin ID updates only that row. Zero or less updates every origin of the
		// pick list and work order, and each of them gets the full quantity: two matching origins
		// and quantity 5 each gain 5.
		if (pickListLineOriginId > 0) {
			// nvl makes a null issued quantity start from 0, so null plus 5 gives 5. A negative
			// quantity lowers the issued total.
			DbUtils.update("update PICKLISTLINEORIGIN set QTYISSUED = nvl(QTYISSUED, 0) + ? where PICKLISTLINEORIGIN_ID = ?", quantity, pickListLineOriginId);
		} else {
			DbUtils.update("update PICKLISTLINEORIGIN set QTYISSUED = nvl(QTYISSUED, 0) + ? where PICKLIST_ID = ? and WORKORDER_ID = ?", quantity, pickListId, workOrderID);
		}
	}
}
