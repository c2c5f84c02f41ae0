/*
 * Maps rows of UNIQUEORPACKCONTENTS to UniqueORPackContents objects and back, and adds the queries
 * used while a pack is assembled. The constructor fills the inherited SQL strings. The create,
 * store and loadInfo methods receive a statement prepared from those strings and bind or read
 * values through bindColumns and readColumns, so the column order is kept in one place. A content
 * row counts as filled either through QTYNONUNIQUE or through link rows in
 * UNIQUEORPACKUNIQUECONTENTS. assembleORPackContents writes those link rows, and the not-packed
 * flag and stopAssembleORPackContents both read them.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemScanInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOAssemblePackContents;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link UniqueORPackContents} objects (table UNIQUEORPACKCONTENTS).
 */
@Repository
public class PDUniqueORPackContents extends PersistenceDelegate<UniqueORPackContents> {

	/**
	 * readColumns reads these columns from index 2 and bindColumns binds them in the same order,
	 * and CREATE and STORE list the same columns, so a new column has to be added in all four
	 * places.
	 */
	private static final String SELECT = "select UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, QTYNONUNIQUE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, LOTNUMBER, PACKSEQUENCE, POSITIONNUMBER, REMARK, ROWNUMBER, SYSTEMUSER_ID, TIMESTAMP from UNIQUEORPACKCONTENTS";

	public PDUniqueORPackContents() {
		TABLENAME = "UNIQUEORPACKCONTENTS";
		TABLENAME_ID = "UNIQUEORPACKCONTENTS_ID";
		LOAD = SELECT + " where UNIQUEORPACKCONTENTS_ID = ?";
		// The count of 13 is the ID plus the twelve columns that bindColumns binds.
		CREATE = "insert into UNIQUEORPACKCONTENTS (UNIQUEORPACKCONTENTS_ID, UNIQUEITEM_ID, QTYNONUNIQUE, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, LOTNUMBER, PACKSEQUENCE, POSITIONNUMBER, REMARK, ROWNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		// The ID comes last here, so store binds the columns from index 1 and then binds the ID at
		// the index returned, which is 13.
		STORE = "update UNIQUEORPACKCONTENTS set UNIQUEITEM_ID = ?, QTYNONUNIQUE = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, LOTNUMBER = ?, PACKSEQUENCE = ?, POSITIONNUMBER = ?, REMARK = ?, ROWNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACKCONTENTS_ID = ?";
		REMOVE = "delete from UNIQUEORPACKCONTENTS where UNIQUEORPACKCONTENTS_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, UniqueORPackContents obj, long sysUserID, int idx) throws SQLException {
		// The SQL type is given so the value can be bound even when it is null.
		stmt.setObject(idx++, DbUtils.idOf(obj.getUniqueItem()), Types.NUMERIC);
		stmt.setInt(idx++, obj.getQtyNonUnique());
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setString(idx++, obj.getLotNumber());
		stmt.setInt(idx++, obj.getPackSequence());
		stmt.setInt(idx++, obj.getPositionNumber());
		stmt.setString(idx++, obj.getRemark());
		stmt.setInt(idx++, obj.getRowNumber());
		// The audit columns come from the caller and the clock, not from obj, so obj keeps its old
		// SYSTEMUSER_ID and TIMESTAMP after the write.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		// Starting from 2 (create) this returns 14; starting from 1 (store) it returns 13.
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, UniqueORPackContents obj) throws SQLException {
		// Column 1 is the ID, which the caller already has: select reads it to construct the
		// object, and loadInfo set it before the query.
		int idx = 2;
		long uniqueItemID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so without the wasNull check a null column would become
		// a reference with ID 0; the referenced objects are built from their ID only and are not
		// loaded.
		if (!rs.wasNull()) {
			obj.setUniqueItem(new UniqueItemNonPool(uniqueItemID));
		}
		obj.setQtyNonUnique(rs.getInt(idx++));
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		obj.setLotNumber(rs.getString(idx++));
		obj.setPackSequence(rs.getInt(idx++));
		obj.setPositionNumber(rs.getInt(idx++));
		obj.setRemark(rs.getString(idx++));
		obj.setRowNumber(rs.getInt(idx++));
		// There is no wasNull check here, so a NULL user ID is read as 0.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, UniqueORPackContents obj, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on obj before execute, so obj already carries
		// the ID if the insert fails.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEORPACKCONTENTS");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueORPackContents obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this ID; this is raised as an SQLException with error
		// code 1403 rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueORPackContents obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("UNIQUEORPACKCONTENTS " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed here; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueORPackContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are passed on only when a where clause was built, so select binds nothing when
		// getSQLWhere returns null.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by UNIQUEORPACKCONTENTS_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<UniqueORPackContents> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<UniqueORPackContents> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// Parameters are bound from index 1; the callers in this class pass either criteria or
			// parameters, never both.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueORPackContents obj = new UniqueORPackContents(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// If handle returns without throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Puts the scanned unique item into the pack content row (its ID). */
	public void assembleORPackContents(UniqueORPackContents contents, UniqueItemScanInfo uisi) throws ServerArchipelException {
		// contents must already have its ID, because the link row stores that ID next to the
		// scanned item's ID.
		DbUtils.update("insert into UNIQUEORPACKUNIQUECONTENTS (UNIQUEITEM_ID, UNIQUEORPACKCONTENTS_ID) values (?, ?)", uisi.getId(), contents.getID());
	}

	/** Creates the content row; its ID. */
	public long addUniqueORPackContents(PersistentObject contents) throws ServerArchipelException {
		// Any object other than UniqueORPackContents fails this cast.
		return create((UniqueORPackContents) contents);
	}

	/** The content rows of the pack (of the OR pack product), for the assembly on the delivery date, in their sequence. */
	public ArrayList<DTOAssemblePackContents> getAllPackConetntsForAssemblePack(long uniqueORPackID, long orPackProductID, Date deliveryDate) throws ServerArchipelException {
		ArrayList<DTOAssemblePackContents> result = new ArrayList<>();
		// Rows are chosen by UNIQUEITEM_ID equal to uniqueORPackID and sorted by pack sequence,
		// then row, then position; for example (1,2,1) comes before (1,2,3), which comes before
		// (2,1,1).
		for (UniqueORPackContents c : select(SELECT + " where UNIQUEITEM_ID = ? order by PACKSEQUENCE, ROWNUMBER, POSITIONNUMBER", null, uniqueORPackID)) {
			DTOAssemblePackContents dto = new DTOAssemblePackContents();
			dto.setRowNumber(c.getRowNumber());
			dto.setPositionNumber(c.getPositionNumber());
			dto.setPackSequence(c.getPackSequence());
			dto.setProduct(c.getProduct());
			dto.setSizeDefinition(c.getSizeDefinition());
			dto.setFinishingMethod(c.getFinishingMethod());
			dto.setRemark(c.getRemark());
			// Because of the &&, the count query runs only when QTYNONUNIQUE is 0. A row with
			// quantity 0 and no link rows is flagged as not packed; a row with quantity 2 is not
			// flagged, and no query is run for it.
			dto.setNotPackedComplete(c.getQtyNonUnique() == 0
					&& DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKUNIQUECONTENTS where UNIQUEORPACKCONTENTS_ID = ?", c.getID()) == 0);
			result.add(dto);
		}
		return result;
	}

	/** The number of other content rows of the product and size with the lot number (the given row excluded). */
	public int lotNumberDefined(long uniqueORPackContentsID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		// Leaving out the row's own ID lets an edited row keep its lot number without counting
		// itself, so 0 means no other row uses that lot number.
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKCONTENTS where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and LOTNUMBER = ?"
				+ " and UNIQUEORPACKCONTENTS_ID <> ?", productID, sizeDefinitionID, lotNumber, uniqueORPackContentsID);
	}

	/** The number of content rows of the product and size with the lot number. */
	public int lotNumberDefinedForPackContent(long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select count(*) from UNIQUEORPACKCONTENTS where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and LOTNUMBER = ?",
				productID, sizeDefinitionID, lotNumber);
	}

	/** Stops the assembly of the pack: the content rows not filled are removed. */
	public void stopAssembleORPackContents(long uniqueItemID) throws ServerArchipelException {
		// Only rows that meet the same test as the not-packed flag are deleted (quantity 0 and no
		// link row), so rows that already hold content stay.
		DbUtils.update("delete from UNIQUEORPACKCONTENTS UOPC where UOPC.UNIQUEITEM_ID = ? and UOPC.QTYNONUNIQUE = 0 and not exists (select 1"
				+ " from UNIQUEORPACKUNIQUECONTENTS UOPUC where UOPUC.UNIQUEORPACKCONTENTS_ID = UOPC.UNIQUEORPACKCONTENTS_ID)", uniqueItemID);
	}
}
