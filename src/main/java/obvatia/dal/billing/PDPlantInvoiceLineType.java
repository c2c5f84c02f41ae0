/*
 * Maps PlantInvoiceLineType objects, which tie a plant to an invoice line type, a turnover group
 * and a manual-invoice flag, to PLANTINVOICELINETYPE rows. LOAD finds a row by plant and invoice
 * line type rather than by ID, and loadInfo copies the found row's ID onto the object. Writes go
 * through createOrStore in CREATE or STORE bind order, and storeAll replaces a plant's whole set
 * by deleting its rows and creating the given ones. The remaining queries use the current
 * session's plant and join INVOICELINETYPE to reach its TYPE column.
 */
package obvatia.dal.billing;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceLineType;
import obvatia.bl.billing.PlantInvoiceLineType;
import obvatia.bl.billing.TurnoverGroup;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PlantInvoiceLineType objects in PLANTINVOICELINETYPE.
 */
@Repository
public class PDPlantInvoiceLineType extends PersistenceDelegate<PlantInvoiceLineType> {

	public PDPlantInvoiceLineType() {
		TABLENAME = "PLANTINVOICELINETYPE";
		TABLENAME_ID = "PLANTINVOICELINETYPE_ID";
		// This column order is the read order of readDataIntoObject and the insert bind order of
		// createOrStore, so all three change together.
		TABLE_FIELDS = "PLANTINVOICELINETYPE_ID, PLANT_ID, INVOICELINETYPE_ID, TURNOVERGROUP_ID, ALLOWEDONMANUALINVOICE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLANTINVOICELINETYPE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update PLANTINVOICELINETYPE set PLANT_ID = ?, INVOICELINETYPE_ID = ?, TURNOVERGROUP_ID = ?, ALLOWEDONMANUALINVOICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTINVOICELINETYPE_ID = ?";
		// This query is keyed by plant and invoice line type, not by row ID, so loadInfo binds
		// those two values.
		LOAD = "select " + TABLE_FIELDS + " from PLANTINVOICELINETYPE where PLANT_ID = ? and INVOICELINETYPE_ID = ?";
		REMOVE = "delete from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICELINETYPE where PLANTINVOICELINETYPE_ID = ? for update";
	}

	@Override
	public List<PlantInvoiceLineType> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc == null ? null : getSQLWhere(sc);
		// A blank where clause is treated as no criteria, so the select never ends in a bare where
		// keyword.
		return getCollectionWhere(where == null || where.isBlank() ? null : where, sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PlantInvoiceLineType> getCollectionWhere(String sqlWhere, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantInvoiceLineType> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from PLANTINVOICELINETYPE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PLANTINVOICELINETYPE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit values take precedence over the criteria; the criteria are bound only when
			// there is a where clause whose markers they can fill.
			if (params.length > 0) {
				DbUtils.bind(stmt, params);
			} else if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantInvoiceLineType obj = new PlantInvoiceLineType(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			// Exceptions go to ExceptionHandlerServer instead of being thrown from here, and the
			// finally block closes the result set and statement in either case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/**
	 * Reads the six columns after the ID and returns the next index, which is 8 when it starts at
	 * 2. The wasNull checks keep missing references null instead of turning them into objects with
	 * ID 0.
	 */
	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceLineType obj, int idx) throws SQLException {
		{ long refID = rs.getLong(idx++); obj.setPlant(rs.wasNull() ? null : new Plant(refID)); }
		{ long refID = rs.getLong(idx++); obj.setInvoiceLineType(rs.wasNull() ? null : new InvoiceLineType(refID)); }
		{ long refID = rs.getLong(idx++); obj.setTurnoverGroup(rs.wasNull() ? null : new TurnoverGroup(refID)); }
		// Only the exact string Y reads as true; N, any other value and NULL all read as false.
		obj.setAllowedOnManualInvoice("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceLineType obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceLineType obj) throws Exception {
		ResultSet rs = null;
		try {
			// The object must already hold both a plant and an invoice line type, or this line
			// fails before the query runs.
			stmt.setLong(1, obj.getPlant().getID());
			stmt.setLong(2, obj.getInvoiceLineType().getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// signal createOrStore raises when an update finds no row.
				throw new SQLException("", "", 1403);
			}
			// The ID is taken from the row because the object was found by its two keys and may
			// not carry an ID yet.
			obj.setID(rs.getLong(1));
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For a create the markers run from ID at 1 and PLANT_ID at 2 to TIMESTAMP at 7; for a store
	 * PLANT_ID is 1, TIMESTAMP is 6 and the ID is 7.
	 */
	private long createOrStore(PreparedStatement stmt, PlantInvoiceLineType obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PLANTINVOICELINETYPE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getPlant() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlant().getID());
		}
		if (obj.getInvoiceLineType() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLineType().getID());
		}
		if (obj.getTurnoverGroup() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getTurnoverGroup().getID());
		}
		// The flag is written as Y or N, the two values that readDataIntoObject and
		// getLineTypesNotAllowedOnManualInvoice test for.
		stmt.setString(idx++, obj.isAllowedOnManualInvoice() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		Timestamp now = Timestamp.valueOf(java.time.LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// Only a store checks the row count, raising the 1403 error when the row no longer exists.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, PlantInvoiceLineType obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceLineType obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "PLANTINVOICELINETYPE_ID";
			case "plant": return "PLANT_ID";
			case "invoiceLineType": return "INVOICELINETYPE_ID";
			case "turnoverGroup": return "TURNOVERGROUP_ID";
			case "allowedOnManualInvoice": return "ALLOWEDONMANUALINVOICE";
			default: return null;
		}
	}

	/** The types of the invoice line types that the current plant does not allow on manual invoices. */
	public List<Integer> getLineTypesNotAllowedOnManualInvoice() throws ServerArchipelException {
		List<Integer> types = new ArrayList<>();
		// Each TYPE value comes back as a Long and is narrowed to int; a plant with no such rows
		// gives an empty list.
		for (Long type : DbUtils.queryLongs("select ILT.TYPE from PLANTINVOICELINETYPE PILT join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = PILT.INVOICELINETYPE_ID where PILT.PLANT_ID = ? and PILT.ALLOWEDONMANUALINVOICE = 'N'",
				ServerSessionMgr.getCurrentSession().getCurrentPlantID())) {
			types.add(type.intValue());
		}
		return types;
	}

	/** Replaces the plant's invoice line types by the given ones. */
	public void storeAll(long plantID, List invoiceLineTypes) throws ServerArchipelException {
		// The delete runs first and nothing here undoes it if a later create fails. A null list
		// therefore leaves the plant with no rows at all.
		DbUtils.update("delete from PLANTINVOICELINETYPE where PLANT_ID = ?", plantID);
		if (invoiceLineTypes == null) {
			return;
		}
		for (Object o : invoiceLineTypes) {
			// Each element must be a PlantInvoiceLineType. It is changed in place, given the plant
			// and an ID of 0 so that createOrStore assigns it a new ID.
			PlantInvoiceLineType pilt = (PlantInvoiceLineType) o;
			pilt.setPlant(new Plant(plantID));
			pilt.setID(0);
			create(pilt);
		}
	}

	/** Whether the current plant has an invoice line type of the given type. */
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException {
		// Counts the matching rows for the session's current plant; any count above zero gives
		// true.
		return DbUtils.queryLong(0, "select count(*) from PLANTINVOICELINETYPE PILT join INVOICELINETYPE ILT on ILT.INVOICELINETYPE_ID = PILT.INVOICELINETYPE_ID where PILT.PLANT_ID = ? and ILT.TYPE = ?",
				ServerSessionMgr.getCurrentSession().getCurrentPlantID(), type) > 0;
	}

}
