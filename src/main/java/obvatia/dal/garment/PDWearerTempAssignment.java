/*
 * Maps WearerTempAssignment objects to rows of WEARERTEMPASSIGNMENT and back. The constructor
 * builds the insert, update, load and delete statements that PersistenceDelegate runs, all from
 * one column list. Because create and store share bindFields, the order of FIELDS, the binding
 * order and the read order in loadInfo must stay the same. The lookups by item fetch the matching
 * IDs first, then load each row through loadInfo.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerTempAssignment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the pool garments assigned to wearers for a time (WEARERTEMPASSIGNMENT); an open assignment has no end date. */
@Repository
public class PDWearerTempAssignment extends PersistenceDelegate<WearerTempAssignment> {

	private static final String FIELDS = "UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, STARTDATE, ENDDATE";

	public PDWearerTempAssignment() {
		CREATE = "insert into WEARERTEMPASSIGNMENT (WEARERTEMPASSIGNMENT_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
		// The replace gives "UNIQUEITEM_ID = ?, WEAREREMPLOYMENT_ID = ?, STARTDATE = ?, ENDDATE =
		// ?", with the ID as the fifth parameter.
		STORE = "update WEARERTEMPASSIGNMENT set " + FIELDS.replace(",", " = ?,") + " = ? where WEARERTEMPASSIGNMENT_ID = ?";
		LOAD = "select " + FIELDS + " from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
		REMOVE = "delete from WEARERTEMPASSIGNMENT where WEARERTEMPASSIGNMENT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WearerTempAssignment po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection and is bound first; the
		// four fields follow at indexes 2 to 5.
		long id = getTableNextID(Transaction.getConnection(), "WEARERTEMPASSIGNMENT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WearerTempAssignment po, long sysUserID) throws Exception {
		// bindFields fills indexes 1 to 4 and returns 5, the index of the WHERE ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// No row updated means the ID is not in the table; it becomes an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, WearerTempAssignment po) throws SQLException {
		// IDs of 0 or less are written as NULL, and loadInfo reads NULL back as 0 through getLong,
		// so the value round-trips.
		stmt.setObject(i++, po.getUniqueItemID() > 0 ? po.getUniqueItemID() : null);
		stmt.setObject(i++, po.getWearerEmploymentID() > 0 ? po.getWearerEmploymentID() : null);
		// Null dates stay NULL; other dates keep their milliseconds, so the time of day is stored
		// too.
		stmt.setTimestamp(i++, po.getStartDate() == null ? null : new Timestamp(po.getStartDate().getTime()));
		stmt.setTimestamp(i++, po.getEndDate() == null ? null : new Timestamp(po.getEndDate().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WearerTempAssignment po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setUniqueItemID(rs.getLong(1));
			po.setWearerEmploymentID(rs.getLong(2));
			po.setStartDate(rs.getTimestamp(3));
			po.setEndDate(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<WearerTempAssignment> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT order by WEARERTEMPASSIGNMENT_ID"));
	}

	private List<WearerTempAssignment> load(List<Long> ids) throws ServerArchipelException {
		List<WearerTempAssignment> result = new ArrayList<>();
		for (long id : ids) {
			WearerTempAssignment po = new WearerTempAssignment(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	private WearerTempAssignment first(List<Long> ids) throws ServerArchipelException {
		// Only the first ID is loaded, so at most one loadInfo runs; an empty list gives null.
		List<WearerTempAssignment> list = load(ids.isEmpty() ? ids : ids.subList(0, 1));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The open assignment of the item, or null. */
	public WearerTempAssignment getWearerTempAssignment(long uniqueItemID) throws ServerArchipelException {
		// The query has no order, so if the item has several open rows, which one comes back is up
		// to the database.
		return first(DbUtils.queryLongs("select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEM_ID = ? and ENDDATE is null", uniqueItemID));
	}

	/** The latest assignment of the item, open or not, or null. */
	public WearerTempAssignment getWearerTempAssignmentDetailsForLastUser(long uniqueItemID) throws ServerArchipelException {
		// Newest start date first; between equal start dates the higher ID comes first.
		return first(DbUtils.queryLongs("select WEARERTEMPASSIGNMENT_ID from WEARERTEMPASSIGNMENT where UNIQUEITEM_ID = ? order by STARTDATE desc, "
				+ "WEARERTEMPASSIGNMENT_ID desc", uniqueItemID));
	}

	/** Ends the item's open assignment. */
	public void disconnectPoolGarmentFromTemporaryAssignment(long uniqueItemID) throws ServerArchipelException {
		// Every open row of the item gets the current time as its end date; an item with no open
		// row is left as it is.
		DbUtils.update("update WEARERTEMPASSIGNMENT set ENDDATE = ? where UNIQUEITEM_ID = ? and ENDDATE is null", new Date(), uniqueItemID);
	}
}
