package obvatia.dal.scan;

import obvatia.bl.product.PackContents;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.bl.scan.MultiReadScanBatchContents;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for MULTIREADSCANBATCHCONTENTS: the items read in a multi-read scan batch (by sub-batch and ID code), with the reason when the batch procedure rejected one. */
@Repository
public class PDMultiReadScanBatchContents extends PersistenceDelegate<MultiReadScanBatchContents> {

	static final String FIELDS = "MULTIREADSCANBATCH_ID, PACKCONTENTS_ID, PRODUCT_ID, SIZEDEFINITION_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDMultiReadScanBatchContents() {
		CREATE = "insert into MULTIREADSCANBATCHCONTENTS (MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update MULTIREADSCANBATCHCONTENTS set MULTIREADSCANBATCH_ID = ?, PACKCONTENTS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADSCANBATCHCONTENTS_ID = ?";
		LOAD = "select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCHCONTENTS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MULTIREADSCANBATCHCONTENTS");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadScanBatchContents po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, MultiReadScanBatchContents po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getMultiReadScanBatch()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPackContents()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueItem()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, MultiReadScanBatchContents po) throws SQLException {
		long multiReadScanBatchID = rs.getLong(idx++);
		po.setMultiReadScanBatch(rs.wasNull() ? null : new MultiReadScanBatch(multiReadScanBatchID));
		long packContentsID = rs.getLong(idx++);
		po.setPackContents(rs.wasNull() ? null : new PackContents(packContentsID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long uniqueItemID = rs.getLong(idx++);
		po.setUniqueItem(rs.wasNull() ? null : new UniqueItemNonPool(uniqueItemID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadScanBatchContents po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<MultiReadScanBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS" + (where == null ? "" : " where " + where) + " order by MULTIREADSCANBATCHCONTENTS_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<MultiReadScanBatchContents> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MultiReadScanBatchContents> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MultiReadScanBatchContents po = new MultiReadScanBatchContents(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The contents of the batch. */
	public List<MultiReadScanBatchContents> getMultiReadScanBatchContents(long multiReadScanBatchID) throws ServerArchipelException {
		return query("select MULTIREADSCANBATCHCONTENTS_ID, " + FIELDS + " from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? order by MULTIREADSCANBATCHCONTENTS_ID",
				null, multiReadScanBatchID);
	}

	/** Stores the contents of an OR pack batch as edited. */
	public void updateORPackBatchContents(List<MultiReadScanBatchContents> contents) throws ServerArchipelException {
		for (MultiReadScanBatchContents c : contents) {
			store(c);
		}
	}

	/** Removes the reads of the ID codes from the batch, on the given connection. */
	public void deleteContentsForBatch(Connection connection, long multiReadScanBatchID, List<String> idCodes) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID = ? and IDCODE = ?");
			for (String idCode : idCodes) {
				stmt.setLong(1, multiReadScanBatchID);
				stmt.setString(2, idCode);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The number of distinct bundles whose items the batch read. */
	public int getNoScannedBundles(long multiReadScanBatchID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(distinct UI.CURRENTUNIQUEBUNDLE_ID) from MULTIREADSCANBATCHCONTENTS C, UNIQUEITEM UI where C.MULTIREADSCANBATCH_ID = ?"
				+ " and UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID", multiReadScanBatchID);
	}
}
