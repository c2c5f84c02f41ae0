/*
 * Maps unique item emblems to and from rows of UNIQUEITEMEMBLEM. The inherited persistence flow
 * hands create, store and loadInfo statements prepared from the CREATE, STORE and LOAD strings set
 * in the constructor. create and store fill those statements through bind, which writes FIELDS in
 * order, and every read path goes through read, which consumes the same columns in the same order.
 * The list queries prepare their own statement on the transaction's connection and share query,
 * which binds criteria values before extra params and builds one object per row. A column added to
 * FIELDS must be added at the same position in bind, read and STORE.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItemEmblem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for UNIQUEITEMEMBLEM: the emblems attached to a unique item (UNIQUEITEM_ID). */
@Repository
public class PDUniqueItemEmblem extends PersistenceDelegate<UniqueItemEmblem> {

	/**
	 * Seventeen columns. With the id in front they make the 18 placeholders of CREATE. STORE has
	 * 17 set clauses and the id in its where clause, again 18 in total.
	 */
	static final String FIELDS = "PRODUCT_ID, SIZEDEFINITION_ID, DESCRIPTION, EMBLEMTYPE, QUANTITY, EMBLEMTEMPLATELINEID, WOEMBLEMLINEID, REQUESTEDQTY, ATTACHEDBEFOREQTY, FROMSTOCK, ATTACHDATE, EMBLEMTEMPLATELINE_ID, DETACH, RETURNTOSTOCK, RETURNREASON_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemEmblem() {
		CREATE = "insert into UNIQUEITEMEMBLEM (UNIQUEITEMEMBLEM_ID, " + FIELDS + ") values (" + getParams(18) + ")";
		STORE = "update UNIQUEITEMEMBLEM set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, DESCRIPTION = ?, EMBLEMTYPE = ?, QUANTITY = ?, EMBLEMTEMPLATELINEID = ?, WOEMBLEMLINEID = ?, REQUESTEDQTY = ?, ATTACHEDBEFOREQTY = ?, FROMSTOCK = ?, ATTACHDATE = ?, EMBLEMTEMPLATELINE_ID = ?, DETACH = ?, RETURNTOSTOCK = ?, RETURNREASON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEMEMBLEM_ID = ?";
		LOAD = "select UNIQUEITEMEMBLEM_ID, " + FIELDS + " from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMEMBLEM where UNIQUEITEMEMBLEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemEmblem po, long sysUserID) throws Exception {
		// The new id is drawn before the insert and bound as placeholder 1. The object only
		// receives it after executeUpdate returns, so a failed insert leaves its ID unchanged.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEMEMBLEM");
		stmt.setLong(1, id);
		// bind starts at 2 because placeholder 1 holds the id; the index it returns (19) is not
		// needed here.
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemEmblem po, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 17 and returns 18, the position of the id in STORE's where
		// clause.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// When no row is updated, the id is not in the table; raising SQLException with code 1403
		// makes the caller see the absent row instead of a silent no-op.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the 17 FIELDS values from idx on and returns the next free index, so create and store
	 * can use it at different offsets. References go through DbUtils.idOf with setObject, and
	 * booleans are stored as 'Y' or 'N'. SYSTEMUSER_ID is the caller's user and TIMESTAMP is
	 * always the current time, so the object's own audit values are never written and stay as they
	 * were until the row is reloaded.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemEmblem po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setString(idx++, po.getDescription());
		stmt.setInt(idx++, po.getEmblemType());
		stmt.setInt(idx++, po.getQuantity());
		stmt.setLong(idx++, po.getEmblemTemplateLineID());
		stmt.setInt(idx++, po.getWOEmblemLineID());
		stmt.setInt(idx++, po.getRequestedQty());
		stmt.setLong(idx++, po.getAttachedBeforeQty());
		stmt.setString(idx++, po.isFromStock() ? "Y" : "N");
		stmt.setDate(idx++, po.getAttachDate());
		stmt.setObject(idx++, DbUtils.idOf(po.getEmblemTemplateLine()));
		stmt.setString(idx++, po.isDetach() ? "Y" : "N");
		stmt.setString(idx++, po.isReturnToStock() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(po.getReturnReason()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItemEmblem po) throws SQLException {
		long productID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull right after it decides between no product and
		// a Product built from the id alone. Size definition, template line and return reason
		// follow the same pattern.
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		po.setDescription(rs.getString(idx++));
		po.setEmblemType(rs.getInt(idx++));
		po.setQuantity(rs.getInt(idx++));
		// EMBLEMTEMPLATELINEID is a plain number, so NULL becomes 0 here, unlike the
		// EMBLEMTEMPLATELINE_ID reference below, which becomes null.
		po.setEmblemTemplateLineID(rs.getLong(idx++));
		po.setWOEmblemLineID(rs.getInt(idx++));
		po.setRequestedQty(rs.getInt(idx++));
		po.setAttachedBeforeQty(rs.getLong(idx++));
		// Anything other than 'Y', including NULL, reads as false; the same holds for DETACH and
		// RETURNTOSTOCK.
		po.setFromStock("Y".equals(rs.getString(idx++)));
		po.setAttachDate(rs.getDate(idx++));
		long emblemTemplateLineID = rs.getLong(idx++);
		po.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
		po.setDetach("Y".equals(rs.getString(idx++)));
		po.setReturnToStock("Y".equals(rs.getString(idx++)));
		long returnReasonID = rs.getLong(idx++);
		po.setReturnReason(rs.wasNull() ? null : new ReasonCode(returnReasonID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemEmblem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If no row has the id, this raises the same code-1403 SQLException as store.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id the object already holds, so reading starts at column 2.
			read(rs, 2, po);
		} finally {
			// Only the result set is closed; the statement was passed in and is left open for the
			// caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only UNIQUEITEM_LINK_ID is translated, to UNIQUEITEM_ID; any other property gives null.
		switch (property) {
			case "UNIQUEITEM_LINK_ID": return "UNIQUEITEM_ID";
			default: return null;
		}
	}

	@Override
	public List<UniqueItemEmblem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a criteria clause every emblem row is read, ordered by id.
		return query("select UNIQUEITEMEMBLEM_ID, " + FIELDS + " from UNIQUEITEMEMBLEM" + (where == null ? "" : " where " + where) + " order by UNIQUEITEMEMBLEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItemEmblem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItemEmblem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Criteria placeholders come first in the SQL, so their values take 1 to
			// getNoConditions() and the extra params follow. For example, two conditions and one
			// param bind the param at 3. With null criteria or no clause, the params start at 1.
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
				// Column 1 is the id; FIELDS start at column 2.
				UniqueItemEmblem po = new UniqueItemEmblem(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Any failure, SQL or otherwise, goes to ExceptionHandlerServer, and the result set
			// and statement are closed either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The emblems of the criteria (UNIQUEITEM_ID selects an item's emblems), in the order they were attached. */
	public List<UniqueItemEmblem> getCollectionForUI(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Emblems with the same ATTACHDATE are ordered by id, so the order stays stable.
		return query("select UNIQUEITEMEMBLEM_ID, " + FIELDS + " from UNIQUEITEMEMBLEM" + (where == null ? "" : " where " + where) + " order by ATTACHDATE, UNIQUEITEMEMBLEM_ID", sc);
	}
}
