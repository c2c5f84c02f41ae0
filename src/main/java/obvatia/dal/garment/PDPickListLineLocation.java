/*
 * Maps the locations that pick list lines are picked from between PickListLineLocation objects and
 * PICKLISTLINELOCATION rows: which stock room location, how much to pick there and how much was
 * picked. create, store and loadInfo share the FIELDS order through bindFields and the column
 * indexes. The confirm query returns pairs of a location and its line that carry only their IDs.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.ConfirmPickedItems;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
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

/** Persistence for the locations that pick list lines are picked from (PICKLISTLINELOCATION). */
@Repository
public class PDPickListLineLocation extends PersistenceDelegate<PickListLineLocation> {

	/**
	 * The order is shared with bindFields and loadInfo; with four fields, store binds the ID at
	 * index 5.
	 */
	private static final String FIELDS = "PICKLISTLINE_ID, STOCKROOMLOCATION_ID, QTYTOPICK, QTYPICKED";

	public PDPickListLineLocation() {
		CREATE = "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINELOCATION set " + FIELDS.replace(",", " = ?,") + " = ? where PICKLISTLINELOCATION_ID = ?";
		LOAD = "select " + FIELDS + " from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		REMOVE = "delete from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PickListLineLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PICKLISTLINELOCATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PickListLineLocation po, long sysUserID) throws Exception {
		// The ID follows the four bound fields, at the index bindFields returns.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			// A missing row makes the update change nothing, which throws with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PickListLineLocation po) throws SQLException {
		stmt.setLong(i++, po.getPickListLineID());
		stmt.setLong(i++, po.getStockRoomLocationID());
		stmt.setLong(i++, po.getQtyToPick());
		stmt.setLong(i++, po.getQtyPicked());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PickListLineLocation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPickListLineID(rs.getLong(1));
			po.setStockRoomLocationID(rs.getLong(2));
			po.setQtyToPick(rs.getLong(3));
			// getLong returns 0 for a null column, so a location not yet picked reads as picked 0.
			po.setQtyPicked(rs.getLong(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PickListLineLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<PickListLineLocation> result = new ArrayList<>();
		// Every location of every pick list is returned regardless of the criteria, with one load
		// query per row.
		for (long id : DbUtils.queryLongs("select PICKLISTLINELOCATION_ID from PICKLISTLINELOCATION order by PICKLISTLINELOCATION_ID")) {
			PickListLineLocation pll = new PickListLineLocation(id);
			loadInfo(pll);
			result.add(pll);
		}
		return result;
	}

	/** The locations of the pick list's lines with their line, to confirm the picking (onlyOpen: those with something to pick or picked). */
	public List<ConfirmPickedItems> getCollectionForConfirmPickedItems(long pickListId, boolean onlyOpen) throws ServerArchipelException {
		List<ConfirmPickedItems> result = new ArrayList<>();
		// onlyOpen false binds 'N', so every location of the list is returned. With onlyOpen true,
		// a location is kept when its to-pick or picked quantity is nonzero, null counting as 0;
		// one with both at 0 is dropped. Sorting by line first keeps each line's locations next to
		// each other.
		for (Object[] row : DbUtils.queryRows("select pll.PICKLISTLINELOCATION_ID, pll.PICKLISTLINE_ID from PICKLISTLINELOCATION pll, PICKLISTLINE pl "
				+ "where pl.PICKLISTLINE_ID = pll.PICKLISTLINE_ID and pl.PICKLIST_ID = ? and (? = 'N' or nvl(pll.QTYTOPICK, 0) <> 0 or nvl(pll.QTYPICKED, 0) <> 0) "
				+ "order by pll.PICKLISTLINE_ID, pll.PICKLISTLINELOCATION_ID", pickListId, onlyOpen ? "Y" : "N")) {
			ConfirmPickedItems cpi = new ConfirmPickedItems();
			// Only the IDs are set, so callers must load both objects before reading quantities,
			// product or location.
			cpi.setPickListLineLocation(new PickListLineLocation(DbUtils.asLong(row[0])));
			cpi.setPickListLine(new PickListLine(DbUtils.asLong(row[1])));
			result.add(cpi);
		}
		return result;
	}
}
