/*
 * Stores and reads MULTIREADEXCEPTIONREASON codes and reports how a multi-read scan batch's
 * rejections break down by them. The framework statements and query use the same bind and read
 * column order as the other delegates here. The reporting methods skip the entity mapping. They
 * run grouped or joined SQL through DbUtils.queryRows and copy each row's columns by position into
 * info objects or client DTOs.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.MultiReadExceptionReason;
import obvatia.bl.scan.MultiReadExceptionReasonInfo;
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

/** Persistence for MULTIREADEXCEPTIONREASON: the reasons why a multi-read scan rejected an item (MULTIREADSCANBATCHCONTENTS.MULTIREADEXCEPTIONREASON_ID). */
@Repository
public class PDMultiReadExceptionReason extends PersistenceDelegate<MultiReadExceptionReason> {

	/**
	 * Column order for CREATE, STORE, bind and read; getParams(5) is the id plus these four
	 * columns.
	 */
	static final String FIELDS = "CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

	public PDMultiReadExceptionReason() {
		CREATE = "insert into MULTIREADEXCEPTIONREASON (MULTIREADEXCEPTIONREASON_ID, " + FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update MULTIREADEXCEPTIONREASON set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADEXCEPTIONREASON_ID = ?";
		LOAD = "select MULTIREADEXCEPTIONREASON_ID, " + FIELDS + " from MULTIREADEXCEPTIONREASON where MULTIREADEXCEPTIONREASON_ID = ?";
		REMOVE = "delete from MULTIREADEXCEPTIONREASON where MULTIREADEXCEPTIONREASON_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, MultiReadExceptionReason po, long sysUserID) throws Exception {
		// The id is drawn before the insert and set on po only after executeUpdate returns.
		long id = getTableNextID(Transaction.getConnection(), "MULTIREADEXCEPTIONREASON");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, MultiReadExceptionReason po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 4 and returns 5, the position of the where-clause id. An
		// update that touches no row is raised as an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, MultiReadExceptionReason po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getCode());
		stmt.setString(idx++, po.getDescription());
		stmt.setLong(idx++, sysUserID);
		// The audit columns come from the caller and the clock, not from po.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, MultiReadExceptionReason po) throws SQLException {
		po.setCode(rs.getString(idx++));
		po.setDescription(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MultiReadExceptionReason po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The fields start at column 2, after the id; the statement is the caller's and stays
			// open.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<MultiReadExceptionReason> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select MULTIREADEXCEPTIONREASON_ID, " + FIELDS + " from MULTIREADEXCEPTIONREASON" + (where == null ? "" : " where " + where) + " order by MULTIREADEXCEPTIONREASON_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<MultiReadExceptionReason> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<MultiReadExceptionReason> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take parameters 1 to getNoConditions(), and params follow. Criteria
			// that give no where clause bind nothing.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				MultiReadExceptionReason po = new MultiReadExceptionReason(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; the result set and statement are closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The reject reasons of the batch with the number of items rejected for each. */
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatch(long multiReadScanBatchID) throws ServerArchipelException {
		// The inner join leaves out contents without a reason. Grouping gives one row per reason,
		// with count(*) as its number of rejected items, sorted by code. Example: three contents
		// rows with reason A and one with reason B give A:3 and B:1. A batch with no rejections
		// gives an empty list.
		return rejectReasons("select R.MULTIREADEXCEPTIONREASON_ID, R.CODE, R.DESCRIPTION, count(*) from MULTIREADSCANBATCHCONTENTS C, MULTIREADEXCEPTIONREASON R"
				+ " where C.MULTIREADEXCEPTIONREASON_ID = R.MULTIREADEXCEPTIONREASON_ID and C.MULTIREADSCANBATCH_ID = ? group by R.MULTIREADEXCEPTIONREASON_ID, R.CODE, R.DESCRIPTION order by R.CODE",
				multiReadScanBatchID);
	}

	/** The reject reasons of the batch's items that are in a unique bundle, with their counts. */
	public List<MultiReadExceptionReasonInfo> getAllRejectReasonsForBatchWithBundle(long multiReadScanBatchID) throws ServerArchipelException {
		// The extra join keeps only contents whose item exists in UNIQUEITEM and has a current
		// bundle. Its counts per reason are therefore never above those of
		// getAllRejectReasonsForBatch.
		return rejectReasons("select R.MULTIREADEXCEPTIONREASON_ID, R.CODE, R.DESCRIPTION, count(*) from MULTIREADSCANBATCHCONTENTS C, MULTIREADEXCEPTIONREASON R, UNIQUEITEM UI"
				+ " where C.MULTIREADEXCEPTIONREASON_ID = R.MULTIREADEXCEPTIONREASON_ID and C.MULTIREADSCANBATCH_ID = ? and UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ " and UI.CURRENTUNIQUEBUNDLE_ID is not null group by R.MULTIREADEXCEPTIONREASON_ID, R.CODE, R.DESCRIPTION order by R.CODE", multiReadScanBatchID);
	}

	private static List<MultiReadExceptionReasonInfo> rejectReasons(String sql, long batchID) throws ServerArchipelException {
		List<MultiReadExceptionReasonInfo> result = new ArrayList<>();
		// Row columns are taken by position: id, code, description, count. The count comes through
		// asLong and is narrowed to int.
		for (Object[] row : DbUtils.queryRows(sql, batchID)) {
			MultiReadExceptionReasonInfo info = new MultiReadExceptionReasonInfo(DbUtils.asLong(row[0]));
			info.setCode((String) row[1]);
			info.setDescription((String) row[2]);
			info.setNumberOfItems((int) DbUtils.asLong(row[3]));
			result.add(info);
		}
		return result;
	}

	/** The items of the multi-read batch that the pool outscan rejected: a row per item read with an exception reason, with its product and the reason. */
	public List<obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO> getRejectedMultiReadOutscanPoolUniqueItems(long multiReadScanBatchID) throws ServerArchipelException {
		List<obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO> result = new ArrayList<>();
		// The inner join keeps only rows with a reason, while the left joins keep reads that have
		// no matching item or product. For those, the primary id falls back to the read IDCODE and
		// the product fields stay null. Parameters follow placeholder order in the text, and the
		// description sub-select comes before the where clause, so the current language's id is
		// passed ahead of the batch id. order by 2 sorts on that primary id or code.
		for (Object[] r : DbUtils.queryRows("select C.UNIQUEITEM_ID, coalesce(UI.PRIMARYID, C.IDCODE), P.CODE, R.DESCRIPTION, " + getCFsDescriptionSubSelect("P.PRODUCT_ID", "PRODUCT") + " from MULTIREADSCANBATCHCONTENTS C"
				+ " join MULTIREADEXCEPTIONREASON R on R.MULTIREADEXCEPTIONREASON_ID = C.MULTIREADEXCEPTIONREASON_ID left join UNIQUEITEM UI on UI.UNIQUEITEM_ID = C.UNIQUEITEM_ID"
				+ " left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID where C.MULTIREADSCANBATCH_ID = ? order by 2", getSession().getCurrentLanguage().getID(), multiReadScanBatchID)) {
			obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO dto = new obvatia.rest.client.dtos.RejectedMultiReadOutscanPoolUniqueItemDTO();
			// Positions match the select list: item id, primary id or code, product code, reason
			// description, product description.
			dto.setUniqueItemID(DbUtils.asLong(r[0]));
			dto.setPrimaryID((String) r[1]);
			dto.setProductCode((String) r[2]);
			dto.setReasonDescription((String) r[3]);
			dto.setProductDescription((String) r[4]);
			result.add(dto);
		}
		return result;
	}
}
