package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.product.Modification;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for MODIFICATION. */
@Repository
public class PDModification extends PersistenceDelegate<Modification> {

	public PDModification() {
		CREATE = "insert into MODIFICATION (MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update MODIFICATION set CODE = ?, LEGACYMODIFICATIONCODE = ?, DATEINACTIVE = ?, EXECUTEDBY = ?, STOCKWITHSTANDARDSIZE = ?, USEINWEBAPPLICATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MODIFICATION_ID = ?";
		LOAD = "select MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP from MODIFICATION where MODIFICATION_ID = ?";
		REMOVE = "delete from MODIFICATION where MODIFICATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Modification po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MODIFICATION");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.getLegacyModificationCode(),
			po.getDateInactive(),
			po.getExecutedBy(),
			po.isStockWithStandardSize() ? "Y" : "N",
			po.isUseInWebApplication() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Modification po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getCode(),
			po.getLegacyModificationCode(),
			po.getDateInactive(),
			po.getExecutedBy(),
			po.isStockWithStandardSize() ? "Y" : "N",
			po.isUseInWebApplication() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Modification po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, Modification po) throws SQLException {
		po.setCode(rs.getString(2));
		po.setLegacyModificationCode(rs.getString(3));
		po.setDateInactive(rs.getDate(4));
		po.setExecutedBy(rs.getInt(5));
		po.setStockWithStandardSize("Y".equals(rs.getString(6)));
		po.setUseInWebApplication("Y".equals(rs.getString(7)));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<Modification> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select MODIFICATION_ID, CODE, LEGACYMODIFICATIONCODE, DATEINACTIVE, EXECUTEDBY, STOCKWITHSTANDARDSIZE, USEINWEBAPPLICATION, SYSTEMUSER_ID, TIMESTAMP from MODIFICATION" + (where != null ? " where " + where : "") + " order by MODIFICATION_ID", sc);
	}

	/** The rows of a select of all columns of MODIFICATION (in the order of LOAD), the criteria bound when given. */
	private List<Modification> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Modification> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Modification po = new Modification(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}


	public boolean existsModificationCodeInModificationGroup(long pmgID, long mID) throws ServerArchipelException {
		//BODY existsModificationCodeInModificationGroup
		throw new UnsupportedOperationException("PDModification.existsModificationCodeInModificationGroup");
	}

	public List<Modification> getModificationFlag(List<Modification> modifications) throws ServerArchipelException {
		//BODY getModificationFlag
		throw new UnsupportedOperationException("PDModification.getModificationFlag");
	}

	public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException {
		//BODY canChangeStockWithStandardSizeFlag
		throw new UnsupportedOperationException("PDModification.canChangeStockWithStandardSizeFlag");
	}

	public List<Modification> getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB, long uniqueItemId) throws ServerArchipelException {
		//BODY getModificationsOfProduct
		throw new UnsupportedOperationException("PDModification.getModificationsOfProduct");
	}

	public List<Modification> getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
		//BODY getModificationsByRepairType
		throw new UnsupportedOperationException("PDModification.getModificationsByRepairType");
	}

	public boolean isModificationActive(long id) throws ServerArchipelException {
		//BODY isModificationActive
		throw new UnsupportedOperationException("PDModification.isModificationActive");
	}
}
