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
import obvatia.bl.product.PlantProduct;
import obvatia.bl.product.Product;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTPRODUCT. */
@Repository
public class PDPlantProduct extends PersistenceDelegate<PlantProduct> {

	public PDPlantProduct() {
		CREATE = "insert into PLANTPRODUCT (PLANTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update PLANTPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCT_ID = ?";
		LOAD = "select PLANTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
		REMOVE = "delete from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProduct po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCT");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProduct po) throws Exception {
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

	private static void read(ResultSet rs, PlantProduct po) throws SQLException {

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<PlantProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT" + (where != null ? " where " + where : "") + " order by PLANTPRODUCT_ID", sc);
	}

	/** The rows of a select of all columns of PLANTPRODUCT (in the order of LOAD), the criteria bound when given. */
	private List<PlantProduct> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantProduct> result = new ArrayList<>();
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
				PlantProduct po = new PlantProduct(rs.getLong(1));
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


	public List<Product> loadAllProducts(SelectionCriteria sc) throws ServerArchipelException {
		//BODY loadAllProducts
		throw new UnsupportedOperationException("PDPlantProduct.loadAllProducts");
	}

	public List<PlantProduct> loadAll(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		//BODY loadAll
		throw new UnsupportedOperationException("PDPlantProduct.loadAll");
	}

	public void storeAll(long plantID, List<PlantProduct> products) throws ServerArchipelException {
		//BODY storeAll
		throw new UnsupportedOperationException("PDPlantProduct.storeAll");
	}

	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		//BODY deletePlantProduct
		throw new UnsupportedOperationException("PDPlantProduct.deletePlantProduct");
	}
}
