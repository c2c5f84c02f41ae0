/*
 * Maps pick list lines between PickListLine objects and PICKLISTLINE rows, binding and reading the
 * columns of FIELDS by position after the ID. getCollection selects the IDs of one pick list, or
 * of all lists when no pickList condition is given, and loads each line.
 * getPickedQuantitiesForStockDelivery reads straight from the location and origin tables, joined
 * to stock quantities and grade reservations, without building objects.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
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

/** Persistence for the lines of the pick lists (PICKLISTLINE): a product size and the quantity to pick. */
@Repository
public class PDPickListLine extends PersistenceDelegate<PickListLine> {

	/**
	 * The order is shared with bindFields and loadInfo; with five fields, store binds the ID at
	 * index 6.
	 */
	private static final String FIELDS = "PICKLIST_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, PICKWITHDIFF";

	public PDPickListLine() {
		CREATE = "insert into PICKLISTLINE (PICKLISTLINE_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINE set " + FIELDS.replace(",", " = ?,") + " = ? where PICKLISTLINE_ID = ?";
		LOAD = "select " + FIELDS + " from PICKLISTLINE where PICKLISTLINE_ID = ?";
		REMOVE = "delete from PICKLISTLINE where PICKLISTLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLine po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			// An update of a row that no longer exists throws with vendor code 1403; create has no
			// such check.
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PickListLine po) throws SQLException {
		stmt.setLong(i++, po.getPickListID());
		stmt.setLong(i++, po.getProductID());
		stmt.setLong(i++, po.getSizeDefinitionID());
		stmt.setLong(i++, po.getQuantity());
		// The flag is written as 'Y' or 'N'; on load only "Y" becomes true and null becomes false.
		stmt.setString(i++, po.isPickWithDiff() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLine po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPickListID(rs.getLong(1));
			po.setProductID(rs.getLong(2));
			po.setSizeDefinitionID(rs.getLong(3));
			po.setQuantity(rs.getLong(4));
			po.setPickWithDiff("Y".equals(rs.getString(5)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PickListLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// -1 without a pickList condition; "? = -1" then returns the lines of every pick list. The
		// value is bound twice.
		long pickListID = DbUtils.conditionLong(sc, "pickList", -1);
		List<PickListLine> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select PICKLISTLINE_ID from PICKLISTLINE where (? = -1 or PICKLIST_ID = ?) order by PICKLISTLINE_ID",
				pickListID, pickListID)) {
			PickListLine line = new PickListLine(id);
			loadInfo(line);
			result.add(line);
		}
		return result;
	}

	/** The quantities picked for the work order line in the grade and not yet issued, one per picked location. */
	public List<Integer> getPickedQuantitiesForStockDelivery(long workOrderLineID, long qualityGradeID) throws ServerArchipelException {
		List<Integer> result = new ArrayList<>();
		// The joins run from the origin to the line's locations by PICKLISTLINE_ID, from a
		// location to its stock quantity by STOCKROOMLOCATION_ID, and from there to the grade
		// reservation. A row counts only when the location's picked quantity exceeds the origin's
		// issued quantity, null counting as 0. For example, picked 5 with issued 3 is kept, and
		// picked 3 with issued 3 is dropped.
		for (long qty : DbUtils.queryLongs("select pll.QTYPICKED from PICKLISTLINELOCATION pll, PICKLISTLINEORIGIN plo, STOCKQUANTITY sq, "
				+ "STOCKRESERVATIONPERGRADE srg where plo.PICKLISTLINE_ID = pll.PICKLISTLINE_ID and sq.STOCKROOMLOCATION_ID = pll.STOCKROOMLOCATION_ID "
				+ "and srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and plo.WORKORDERLINE_ID = ? and srg.QUALITYGRADE_ID = ? "
				+ "and nvl(pll.QTYPICKED, 0) > nvl(plo.QTYISSUED, 0) order by pll.PICKLISTLINELOCATION_ID", workOrderLineID, qualityGradeID)) {
			// The narrowing cast keeps the low 32 bits, so a value above Integer.MAX_VALUE would
			// wrap.
			result.add((int) qty);
		}
		return result;
	}
}
