package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for AGGSUPPLIERPRODUCTSIZE. */
@Repository
public class PDAggSupplierProductSize extends PersistenceDelegate<AggSupplierProductSize> {

	public PDAggSupplierProductSize() {
		CREATE = "insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCTSIZE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update AGGSUPPLIERPRODUCTSIZE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		LOAD = "select AGGSUPPLIERPRODUCTSIZE_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProductSize po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCTSIZE");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProductSize po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierProductSize po) throws Exception {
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

	private static void read(ResultSet rs, AggSupplierProductSize po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<AggSupplierProductSize> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERPRODUCTSIZE_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCTSIZE" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERPRODUCTSIZE_ID", sc);
	}

	/** The rows of a select of all columns of AGGSUPPLIERPRODUCTSIZE (in the order of LOAD), the criteria bound when given. */
	private List<AggSupplierProductSize> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AggSupplierProductSize> result = new ArrayList<>();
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
				AggSupplierProductSize po = new AggSupplierProductSize(rs.getLong(1));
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


	public long getAggSupplierProductSizeForBackOrderWOLE(long boeID, long supplierID) throws ServerArchipelException {
		//BODY getAggSupplierProductSizeForBackOrderWOLE
		throw new UnsupportedOperationException("PDAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE");
	}

	public long getAggSupplierProductSizeForBackOrderWOL(long boeID, long supplierID) throws ServerArchipelException {
		//BODY getAggSupplierProductSizeForBackOrderWOL
		throw new UnsupportedOperationException("PDAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL");
	}

	public List<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException {
		//BODY getAllAggSupplierProductSizes
		throw new UnsupportedOperationException("PDAggSupplierProductSize.getAllAggSupplierProductSizes");
	}

	public List<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		//BODY getAggSupplierProductSizeCollectionForPurchaseOrderLine
		throw new UnsupportedOperationException("PDAggSupplierProductSize.getAggSupplierProductSizeCollectionForPurchaseOrderLine");
	}

	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		//BODY getAggSupplierProductSizesForManualPREQ
		throw new UnsupportedOperationException("PDAggSupplierProductSize.getAggSupplierProductSizesForManualPREQ");
	}
}
