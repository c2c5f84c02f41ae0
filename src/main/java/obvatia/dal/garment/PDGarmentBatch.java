/*
 * Stores garment batch headers and runs the batch-level queries on them and on their sorted items.
 * Single headers go through the inherited statements, with bindFields writing the four FIELDS
 * columns and loadInfo reading them back. The list methods read IDs and then load each batch by
 * its ID. Status changes, workstation release and box numbering update the tables directly, with
 * no object in between. sortBoxesForBatch must run before loadAllClosedAndSortedGarmentBatches and
 * getNumberOfBoxesInBatch reflect the boxes.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchCustDep;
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
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the garment batches (GARMENTBATCH) and their items (GARMENTBATCHSORT): items are
 * scanned into a batch, sorted into boxes per customer and department (one box each), and the
 * batch goes from active (0) to closed (1) to completed (2).
 */
@Repository
public class PDGarmentBatch extends PersistenceDelegate<GarmentBatch> {

	/**
	 * The column order here fixes the order in bindFields and the read indexes in loadInfo.
	 */
	private static final String FIELDS = "BATCHNUMBER, STATUS, WORKSTATION_ID, CREATIONDATE";

	public PDGarmentBatch() {
		CREATE = "insert into GARMENTBATCH (GARMENTBATCH_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
		// Replacing each comma yields "BATCHNUMBER = ?, STATUS = ?, WORKSTATION_ID = ?,
		// CREATIONDATE = ? where GARMENTBATCH_ID = ?". The ID therefore binds at 5.
		STORE = "update GARMENTBATCH set " + FIELDS.replace(",", " = ?,") + " = ? where GARMENTBATCH_ID = ?";
		LOAD = "select " + FIELDS + " from GARMENTBATCH where GARMENTBATCH_ID = ?";
		REMOVE = "delete from GARMENTBATCH where GARMENTBATCH_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentBatch po, long sysUserID) throws Exception {
		// A positive preset ID, for example one from getGarmentBatchNextId, is kept. Otherwise a
		// new one is drawn. The ID is only put on the object after the insert succeeds.
		long id = po.getID() > 0 ? po.getID() : getTableNextID(Transaction.getConnection(), "GARMENTBATCH");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentBatch po, long sysUserID) throws Exception {
		// bindFields started at 1 returns 5, which is the placeholder of the ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, GarmentBatch po) throws SQLException {
		stmt.setLong(i++, po.getBatchNumber());
		stmt.setInt(i++, po.getStatus());
		// A workstation ID of 0 or less is stored as NULL. loadInfo reads it back as 0.
		stmt.setObject(i++, po.getWorkstationID() > 0 ? po.getWorkstationID() : null);
		// A null creation date is written as the current time, on store as well as create.
		stmt.setTimestamp(i++, new Timestamp(po.getCreationDate() == null ? System.currentTimeMillis() : po.getCreationDate().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentBatch po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises a SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			po.setBatchNumber(rs.getLong(1));
			po.setStatus(rs.getInt(2));
			po.setWorkstationID(rs.getLong(3));
			po.setCreationDate(rs.getTimestamp(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<GarmentBatch> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are ignored, so every batch is returned.
		return batches("select GARMENTBATCH_ID from GARMENTBATCH order by GARMENTBATCH_ID");
	}

	private List<GarmentBatch> batches(String sql, Object... params) throws ServerArchipelException {
		List<GarmentBatch> result = new ArrayList<>();
		// Each ID costs one more load query, so n batches take n + 1 queries.
		for (long id : DbUtils.queryLongs(sql, params)) {
			GarmentBatch gb = new GarmentBatch(id);
			loadInfo(gb);
			result.add(gb);
		}
		return result;
	}

	public long getGarmentBatchNextId() throws ServerArchipelException {
		return getTableNextID("GARMENTBATCH");
	}

	public List<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException {
		return batches("select GARMENTBATCH_ID from GARMENTBATCH where STATUS = 0 order by GARMENTBATCH_ID");
	}

	/** The closed batches whose items are sorted into boxes. */
	public List<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException {
		// Status 1 with no item still lacking a box number qualifies. A closed batch with no items
		// at all also qualifies, because "not exists" is then true.
		return batches("select gb.GARMENTBATCH_ID from GARMENTBATCH gb where gb.STATUS = 1 and not exists (select 1 from GARMENTBATCHSORT gbs "
				+ "where gbs.GARMENTBATCH_ID = gb.GARMENTBATCH_ID and gbs.BOXNUMBER is null) order by gb.GARMENTBATCH_ID");
	}

	public void closeGarmentBatch(long batchID) throws ServerArchipelException {
		DbUtils.update("update GARMENTBATCH set STATUS = 1 where GARMENTBATCH_ID = ?", batchID);
	}

	public void setToCompletedGarmentBatch(long batchID) throws ServerArchipelException {
		DbUtils.update("update GARMENTBATCH set STATUS = 2 where GARMENTBATCH_ID = ?", batchID);
	}

	public void releaseWorkstationForGarmentBatch(long batchID) throws ServerArchipelException {
		DbUtils.update("update GARMENTBATCH set WORKSTATION_ID = null where GARMENTBATCH_ID = ?", batchID);
	}

	public int getNumberOfBoxesInBatch(long batchID) throws ServerArchipelException {
		// Items with no box number are excluded, so the count is 0 before sorting.
		return (int) DbUtils.queryLong(0, "select count(distinct BOXNUMBER) from GARMENTBATCHSORT where GARMENTBATCH_ID = ? and BOXNUMBER is not null", batchID);
	}

	/** Numbers the boxes of the batch: one per customer and department, in their order. */
	public void sortBoxesForBatch(long batchID) throws ServerArchipelException {
		int box = 0;
		// nvl maps a missing customer or department to -1, which puts it in its own group and lets
		// the update compare it with "=". Boxes are numbered from 1 in customer-then-department
		// order. For example, the pairs (5,-1), (5,3) and (7,2) get boxes 1, 2 and 3. Running the
		// method again renumbers every item.
		for (Object[] row : DbUtils.queryRows("select distinct nvl(CUSTOMER_ID, -1), nvl(DEPARTMENT_ID, -1) from GARMENTBATCHSORT where GARMENTBATCH_ID = ? "
				+ "order by 1, 2", batchID)) {
			DbUtils.update("update GARMENTBATCHSORT set BOXNUMBER = ? where GARMENTBATCH_ID = ? and nvl(CUSTOMER_ID, -1) = ? and nvl(DEPARTMENT_ID, -1) = ?",
					++box, batchID, row[0], row[1]);
		}
	}

	/** Per customer and department of the batch: customer, department, items sorted and their box number. */
	public List<List<Object>> getCollectionForGarmentBatchCompletnessCheck(long batchId, SelectionCriteria sc) throws ServerArchipelException {
		List<List<Object>> result = new ArrayList<>();
		// The grouping is on the raw columns, so all NULLs form one group. max(BOXNUMBER) is that
		// group's single box after sorting, and NULL before it.
		for (Object[] row : DbUtils.queryRows("select gbs.CUSTOMER_ID, gbs.DEPARTMENT_ID, count(*), max(gbs.BOXNUMBER) from GARMENTBATCHSORT gbs "
				+ "where gbs.GARMENTBATCH_ID = ? group by gbs.CUSTOMER_ID, gbs.DEPARTMENT_ID order by 1, 2", batchId)) {
			// Each row is copied into a list that can be modified.
			result.add(new ArrayList<>(Arrays.asList(row)));
		}
		return result;
	}

	/** The customers and departments of the batch, with their delivery date, for the delivery notes. */
	public List<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(long batchID) throws ServerArchipelException {
		List<GarmentBatchCustDep> result = new ArrayList<>();
		// A group whose items differ in date gets the latest of those dates.
		for (Object[] row : DbUtils.queryRows("select CUSTOMER_ID, DEPARTMENT_ID, max(DELIVERYDATE) from GARMENTBATCHSORT where GARMENTBATCH_ID = ? "
				+ "group by CUSTOMER_ID, DEPARTMENT_ID order by 1, 2", batchID)) {
			GarmentBatchCustDep gbcd = new GarmentBatchCustDep();
			gbcd.setCustomerID(DbUtils.asLong(row[0]));
			// The department ID is narrowed to int.
			gbcd.setDepartmentID((int) DbUtils.asLong(row[1]));
			gbcd.setDeliveryDate(DbUtils.asDate(row[2]));
			result.add(gbcd);
		}
		return result;
	}
}
