/*
 * Maps SoilCountLine objects to rows of SOILCOUNTLINE. Each row belongs to one soil count and
 * holds links to a product, size definition, finishing method and plpc, plus four quantities.
 * Generic reads and writes follow the same path as the sibling delegates: a select ordered by ID,
 * readDataIntoObject from column 2, and createOrStore binding fields in the order of CREATE and
 * STORE. On top of that, loadAll reads the lines of one count and storeAll saves a count's lines
 * by creating or storing each one. updateSoilCountLine changes one quantity column in place, and
 * getLineForContactManager loads a line together with its count and the count's distribution
 * point.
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
import obvatia.bl.billing.SoilCount;
import obvatia.bl.billing.SoilCountLine;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persists SoilCountLine objects in SOILCOUNTLINE.
 */
@Repository
public class PDSoilCountLine extends PersistenceDelegate<SoilCountLine> {

	public PDSoilCountLine() {
		TABLENAME = "SOILCOUNTLINE";
		TABLENAME_ID = "SOILCOUNTLINE_ID";
		// Thirteen columns; their order governs the markers of CREATE (getParams(13)), the reads
		// in readDataIntoObject and the binds in createOrStore.
		TABLE_FIELDS = "SOILCOUNTLINE_ID, DBFLAG, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, PLPC_ID, COUNTED, COUNTKEYPAD, COUNTABUSED, ABUSED, SOILCOUNT_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into SOILCOUNTLINE (" + TABLE_FIELDS + ") values (" + getParams(13) + ")";
		// The ID marker comes last, after the twelve data columns, so createOrStore binds it at
		// the end on update.
		STORE = "update SOILCOUNTLINE set DBFLAG = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, PLPC_ID = ?, COUNTED = ?, COUNTKEYPAD = ?, COUNTABUSED = ?, ABUSED = ?, SOILCOUNT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SOILCOUNTLINE_ID = ?";
		LOAD = "select " + TABLE_FIELDS + " from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?";
		REMOVE = "delete from SOILCOUNTLINE where SOILCOUNTLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SOILCOUNTLINE where SOILCOUNTLINE_ID = ? for update";
	}

	@Override
	public List<SoilCountLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getCollectionWhere(getSQLWhere(sc), sc);
	}

	/** The rows that match the where clause (null: all), its markers bound from the criteria. */
	protected List<SoilCountLine> getCollectionWhere(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		List<SoilCountLine> al = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by SOILCOUNTLINE_ID gives loadAll its line order.
			String sql = "select " + TABLE_FIELDS + " from SOILCOUNTLINE" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by SOILCOUNTLINE_ID";
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (sqlWhere != null && sc != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID in column 1 goes to the constructor; the remaining columns are read from
				// index 2.
				SoilCountLine obj = new SoilCountLine(rs.getLong(1));
				readDataIntoObject(rs, obj, 2);
				al.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** Reads the columns after the ID, from idx on, into the object; returns the next index. */
	@Override
	public int readDataIntoObject(ResultSet rs, SoilCountLine obj, int idx) throws SQLException {
		String dbFlagStr = rs.getString(idx++);
		// A NULL or empty DBFLAG becomes a space, and only the first character of a longer value
		// is kept.
		obj.setDbFlag(dbFlagStr == null || dbFlagStr.isEmpty() ? ' ' : dbFlagStr.charAt(0));
		// wasNull follows each getLong so that a NULL link gives a null object, not an object with
		// ID 0.
		long productID = rs.getLong(idx++);
		obj.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long finishingMethodID = rs.getLong(idx++);
		obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		long plpcID = rs.getLong(idx++);
		obj.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
		// The four quantities are read with getInt, so a NULL column becomes 0.
		obj.setCounted(rs.getInt(idx++));
		obj.setCountKeyPad(rs.getInt(idx++));
		obj.setCountAbused(rs.getInt(idx++));
		obj.setAbused(rs.getInt(idx++));
		// The soil count link holds only the ID; getLineForContactManager is what loads the rest
		// of it.
		long soilCountID = rs.getLong(idx++);
		obj.setSoilCount(rs.wasNull() ? null : new SoilCount(soilCountID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SoilCountLine obj, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, obj, idx);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SoilCountLine obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Unlike its siblings, this delegate throws NoDataFoundException, with the table
				// and ID in the message, when no row has the ID.
				throw new obvatia.exceptions.NoDataFoundException("SOILCOUNTLINE " + obj.getID() + " not found");
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	private long createOrStore(PreparedStatement stmt, SoilCountLine obj, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		if (createOperation) {
			// An ID of 0 or below is replaced by getTableNextID before binding; a positive ID is
			// inserted as it stands.
			if (obj.getID() <= 0) {
				obj.setID(getTableNextID(Transaction.getConnection(), "SOILCOUNTLINE"));
			}
			stmt.setLong(idx++, obj.getID());
		}
		// The flag is written as a one-character string, so the space that a read gives for an
		// empty flag is stored back as a space.
		stmt.setString(idx++, String.valueOf(obj.getDbFlag()));
		if (obj.getProduct() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSizeDefinition().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getFinishingMethod().getID());
		}
		if (obj.getPlpc() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPlpc().getID());
		}
		// Quantities are bound in column order: counted, keypad, abused count, abused.
		stmt.setInt(idx++, obj.getCounted());
		stmt.setInt(idx++, obj.getCountKeyPad());
		stmt.setInt(idx++, obj.getCountAbused());
		stmt.setInt(idx++, obj.getAbused());
		// A line without a soil count is stored with a NULL SOILCOUNT_ID.
		if (obj.getSoilCount() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getSoilCount().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The same timestamp goes to the row and, after success, to the object.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		stmt.setTimestamp(idx++, now);
		if (!createOperation) {
			stmt.setLong(idx++, obj.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that changed no row throws SQLException 1403; inserts skip this check.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(PreparedStatement stmt, SoilCountLine obj, long sysUserID) throws Exception {
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SoilCountLine obj, long sysUserID) throws Exception {
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
			case "ID": return "SOILCOUNTLINE_ID";
			case "dbFlag": return "DBFLAG";
			case "product": return "PRODUCT_ID";
			case "sizeDefinition": return "SIZEDEFINITION_ID";
			case "finishingMethod": return "FINISHINGMETHOD_ID";
			case "plpc": return "PLPC_ID";
			case "counted": return "COUNTED";
			case "countKeyPad": return "COUNTKEYPAD";
			case "countAbused": return "COUNTABUSED";
			case "abused": return "ABUSED";
			case "soilCount": return "SOILCOUNT_ID";
			default: return null;
		}
	}

	/**
	 * One criteria condition per value, in order, so each value fills the next marker of the where
	 * clause.
	 */
	private List<SoilCountLine> rowsWhere(String where, Object... values) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		for (Object value : values) {
			sc.addCondition("VALUE", 1, value, 9);
		}
		return getCollectionWhere(where, sc);
	}


	/** The line with its soil count loaded (and the count's distribution point). */
	public SoilCountLine getLineForContactManager(long soilCountLineID) throws ServerArchipelException {
		SoilCountLine line = new SoilCountLine(soilCountLineID);
		// After load the line's soil count holds only an ID; genericLoadInfo reads the rest. The
		// distribution point is known only once the count is loaded, so it must be read second.
		load(line);
		if (line.getSoilCount() != null) {
			genericLoadInfo(line.getSoilCount());
			if (line.getSoilCount().getDistributionPoint() != null) {
				genericLoadInfo(line.getSoilCount().getDistributionPoint());
			}
		}
		return line;
	}

	public List<SoilCountLine> loadAll(long soilCountID) throws ServerArchipelException {
		// Returns every line of the count, ordered by line ID; a count without lines gives an
		// empty list.
		return rowsWhere("SOILCOUNT_ID = ?", soilCountID);
	}

	/** The lines of the soil count (the other selections are made by the callers on the lines). */
	public List<SoilCountLine> loadAll(long soilCountID, boolean withPLPC, int productID, long distributionPointID, java.util.Date countDate, boolean b1, boolean b2,
			long washingProcessID, long cleanroomBatchID, boolean b3, boolean b4) throws ServerArchipelException {
		// Widens productID to long and forwards to the long overload; b4 is not passed on.
		return loadAll(soilCountID, withPLPC, (long) productID, distributionPointID, countDate, b1, b2, washingProcessID, cleanroomBatchID, b3);
	}

	public List<SoilCountLine> loadAll(long soilCountID, boolean withPLPC, long productID, long distributionPointID, java.util.Date countDate, boolean b1, boolean b2,
			long washingProcessID, long cleanroomBatchID, boolean b3) throws ServerArchipelException {
		// productID is bound twice. A value of -1 makes the first test true and returns every line
		// of the count; any other value keeps only lines with that PRODUCT_ID. Example:
		// soilCountID 12 with productID 5 gives the lines of count 12 whose product is 5.
		return rowsWhere("SOILCOUNT_ID = ? and (? = -1 or PRODUCT_ID = ?)", soilCountID, productID, productID);
	}

	/** Stores the lines of the soil count: new ones (flag I) created, the others stored. */
	public void storeAll(long soilCountID, List<SoilCountLine> lines) throws ServerArchipelException {
		for (SoilCountLine line : lines) {
			// Every line is pointed at this count before it is saved, whatever count it held
			// before.
			line.setSoilCount(new SoilCount(soilCountID));
			// Whether a line is created or stored rests on its ID alone: an ID of 0 or below goes
			// to create, any other to store.
			if (line.getID() <= 0) {
				// The ID returned by create is set on the line, so saving the same list again
				// stores these lines instead of inserting them twice.
				line.setID(create(line));
			} else {
				store(line);
			}
		}
	}

	/** Sets one quantity of the line (column 1 count keypad, 2 count abused, 3 counted, 4 abused); returns the line. */
	public SoilCountLine updateSoilCountLine(long soilCountLineID, int column, int quantity) throws ServerArchipelException {
		// The column is picked with column - 1; for example, column 3 gives columns[2], COUNTED.
		// Values outside 1 to 4 throw ArrayIndexOutOfBoundsException before any update runs. Only
		// names from this array enter the SQL text, and the quantity is bound.
		String[] columns = {"COUNTKEYPAD", "COUNTABUSED", "COUNTED", "ABUSED"};
		// This direct update leaves SYSTEMUSER_ID and TIMESTAMP as they were, unlike store.
		DbUtils.update("update SOILCOUNTLINE set " + columns[column - 1] + " = ? where SOILCOUNTLINE_ID = ?", quantity, soilCountLineID);
		SoilCountLine line = new SoilCountLine(soilCountLineID);
		// The line is reloaded so the caller gets every column as stored, not just the changed
		// quantity.
		load(line);
		return line;
	}
}
