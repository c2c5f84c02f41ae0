/*
 * Maps PlantInvoiceFrequency objects, each holding an invoice frequency, a document type and a
 * coefficient, to PLANTINVOICEFREQUENCY rows. Selects go through getCollectionWhere, rows are read
 * from column 2 on by readDataIntoObject, and writes go through createOrStore in CREATE or STORE
 * bind order. The plant helpers build SelectionCriteria on PLANT_ID and then work through the
 * returned rows. Where a frequency number is needed, they first load the referenced
 * InvoiceFrequency with genericLoadInfo.
 */
package obvatia.dal.billing;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.PlantInvoiceFrequency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists PlantInvoiceFrequency objects in PLANTINVOICEFREQUENCY.
 */
@Repository
public class PDPlantInvoiceFrequency extends PersistenceDelegate<PlantInvoiceFrequency> {

	public PDPlantInvoiceFrequency() {
		TABLENAME = "PLANTINVOICEFREQUENCY";
		TABLENAME_ID = "PLANTINVOICEFREQUENCY_ID";
		// This column order is the read order of readDataIntoObject and the insert bind order of
		// createOrStore, so all three change together.
		TABLE_FIELDS = "PLANTINVOICEFREQUENCY_ID, INVOICEFREQUENCY_ID, DOCUMENTTYPE, COEFFICIENT, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PLANTINVOICEFREQUENCY (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		// The ID is the last marker here but the first in CREATE, which is why createOrStore binds
		// it at the end only when storing.
		STORE = "update PLANTINVOICEFREQUENCY set INVOICEFREQUENCY_ID = ?, DOCUMENTTYPE = ?, COEFFICIENT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTINVOICEFREQUENCY_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
		REMOVE = "delete from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTINVOICEFREQUENCY where PLANTINVOICEFREQUENCY_ID = ? for update";
	}

	@Override
	public List<PlantInvoiceFrequency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The clause from getSQLWhere is passed on as it is; getCollectionWhere adds the where
		// keyword only when the clause is not null.
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<PlantInvoiceFrequency> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<PlantInvoiceFrequency> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sql = "select " + TABLE_FIELDS + " from PLANTINVOICEFREQUENCY" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PLANTINVOICEFREQUENCY_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			// This variant takes no explicit values, so the criteria are the only source of bind
			// values; rowsWhere relies on that.
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantInvoiceFrequency obj = new PlantInvoiceFrequency(rs.getLong(1));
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

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceFrequency obj, int idx) throws SQLException {
		// getLong yields 0 for NULL, so wasNull must be checked straight after it for a missing
		// frequency to stay null.
		long invoiceFrequencyID = rs.getLong(idx++);
		obj.setInvoiceFrequency(rs.wasNull() ? null : new InvoiceFrequency(invoiceFrequencyID));
		obj.setDocumentType(rs.getInt(idx++));
		obj.setCoefficient(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PlantInvoiceFrequency obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantInvoiceFrequency obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same
				// signal createOrStore raises when an update finds no row.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * For a create the markers are ID 1, INVOICEFREQUENCY_ID 2, DOCUMENTTYPE 3, COEFFICIENT 4,
	 * SYSTEMUSER_ID 5 and TIMESTAMP 6; for a store everything moves up one place and the ID is 6.
	 */
	private long createOrStore(PreparedStatement stmt, PlantInvoiceFrequency obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of zero or less is replaced by the table's next ID, while a positive ID set by
			// the caller is kept.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "PLANTINVOICEFREQUENCY"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		if (obj.getInvoiceFrequency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceFrequency().getID());
		}
		stmt.setInt(idx++, obj.getDocumentType());
		stmt.setDouble(idx++, obj.getCoefficient());
		stmt.setLong(idx++, sysUserID);
		// One timestamp is written to the row and copied onto the object, so the object matches
		// what LOCK_AND_GET_UPD_INFO reads back.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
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
	public long create(PreparedStatement stmt, PlantInvoiceFrequency obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PlantInvoiceFrequency obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "PLANTINVOICEFREQUENCY_ID";
			case "invoiceFrequency": return "INVOICEFREQUENCY_ID";
			case "documentType": return "DOCUMENTTYPE";
			case "coefficient": return "COEFFICIENT";
			default: return null;
		}
	}

	/** The invoice frequency of the plant with the shortest period (lowest frequency number), or null. */
	public InvoiceFrequency getSmallestInvoiceFrequencyForPlant(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, plantID, 9);
		InvoiceFrequency smallest = null;
		// Rows come back ordered by ID and the comparison is strict, so a tie goes to the earlier
		// row: frequency numbers 3, 1, 1 give the first frequency with number 1. Rows without a
		// frequency are skipped, and when no row has one the result is null.
		for (PlantInvoiceFrequency pif : getCollection(sc)) {
			if (pif.getInvoiceFrequency() == null) {
				continue;
			}
			// The reference built by readDataIntoObject carries only the ID, so it must be loaded
			// before its frequency number can be compared.
			genericLoadInfo(pif.getInvoiceFrequency());
			if (smallest == null || pif.getInvoiceFrequency().getInvoiceFrequencyNumber() < smallest.getInvoiceFrequencyNumber()) {
				smallest = pif.getInvoiceFrequency();
			}
		}
		return smallest;
	}

	/** The invoice frequencies of the plant of the current business unit. */
	public List<obvatia.bl.billing.InvoiceFrequency> getInvoiceFrequenciesForCurrentPlant() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// The plant is taken from the session's current business unit, not passed in by the
		// caller.
		sc.addCondition("PLANT_ID", 1, getSession().getCurrentBusinessUnit().getPlant().getID(), 9);
		List<obvatia.bl.billing.InvoiceFrequency> result = new ArrayList<>();
		for (PlantInvoiceFrequency pif : getCollection(sc)) {
			// The frequencies are returned as read, without a genericLoadInfo call, and rows
			// without a frequency are left out.
			if (pif.getInvoiceFrequency() != null) {
				result.add(pif.getInvoiceFrequency());
			}
		}
		return result;
	}

	public void removePlantInvoiceFrequency(long plantID, long invoiceFrequencyID, int documentType) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, plantID, 9);
		sc.addCondition("INVOICEFREQUENCY_ID", 1, invoiceFrequencyID, 9);
		sc.addCondition("DOCUMENTTYPE", 1, documentType, 9);
		// Each matching row is removed separately by its ID, and when no row matches nothing is
		// removed.
		for (PlantInvoiceFrequency pif : getCollection(sc)) {
			remove(pif.getID());
		}
	}

	/** Whether the plant has a monthly invoice frequency with a coefficient. */
	public boolean isDefinedInvoiceFrequencyMontlyWithCoefficient(long plantID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("PLANT_ID", 1, plantID, 9);
		for (PlantInvoiceFrequency pif : getCollection(sc)) {
			// A zero coefficient or a missing frequency skips the row without loading anything.
			// The first loaded frequency whose number equals InvoiceFrequency.MONTHLY ends the
			// search with true.
			if (pif.getCoefficient() != 0 && pif.getInvoiceFrequency() != null) {
				genericLoadInfo(pif.getInvoiceFrequency());
				if (pif.getInvoiceFrequency().getInvoiceFrequencyNumber() == InvoiceFrequency.MONTHLY) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds each value to the criteria in order only so that getCollectionWhere hands them to
	 * doBindVariables for the markers of the given where string; the where text itself does not
	 * come from the criteria.
	 */
	private List<PlantInvoiceFrequency> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	public List<PlantInvoiceFrequency> getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		// Returns the same rows as getCollection for the same criteria.
		return getCollection(sc);
	}

	/** The invoice frequencies of the plant's invoices (document type 1). */
	public List<PlantInvoiceFrequency> getInvoiceFrequenciesForBDE(long plantID) throws ServerArchipelException {
		// Document type 1 is fixed in the SQL, so the plant ID is the only bound value.
		return rowsWhere("PLANT_ID = ? and DOCUMENTTYPE = 1", plantID);
	}
}
