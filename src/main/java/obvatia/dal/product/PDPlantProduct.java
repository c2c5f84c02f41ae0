/*
 * Stores which products belong to a plant in PLANTPRODUCT, and reads the list of active PRODUCT
 * rows to choose from. Single rows use the inherited statements filled in the constructor, with
 * create, store and loadInfo binding or reading in their column order. List reads go through the
 * private query and read. storeAll applies a batch of changes for one plant, choosing insert,
 * update or delete for each line from its DB flag. deletePlantProduct removes a link by plant and
 * product instead of by key.
 */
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
		CREATE = "insert into PLANTPRODUCT (PLANTPRODUCT_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PLANTPRODUCT set PLANT_ID = ?, PRODUCT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCT_ID = ?";
		LOAD = "select PLANTPRODUCT_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
		REMOVE = "delete from PLANTPRODUCT where PLANTPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProduct po, long sysUserID) throws Exception {
		// The key comes from getTableNextID and is set on po before binding, so the caller sees
		// it.
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCT");
		po.setID(id);
		// A PlantProduct without a product is stored with a null PRODUCT_ID.
		DbUtils.bind(stmt, id,
			po.getPlantID(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPlantID(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the key is unknown; this is raised as an SQLException with vendor
		// code 1403.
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

	/**
	 * The getObject check keeps a null PRODUCT_ID as a null product rather than a product with ID
	 * 0. PLANT_ID has no such check and reads as 0 when null.
	 */
	private static void read(ResultSet rs, PlantProduct po) throws SQLException {
		po.setPlantID(rs.getLong(2));
		po.setProduct(rs.getObject(3) != null ? new Product(rs.getLong(3)) : null);
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<PlantProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCT_ID, PLANT_ID, PRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCT" + (where != null ? " where " + where : "") + " order by PLANTPRODUCT_ID", sc);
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
		// The active products, filtered by the criteria (on PRODUCT's columns).
		String where = sc != null ? getSQLWhere(sc) : null;
		List<Product> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The criteria are joined with and because the statement already filters on ACTIVE =
			// 'Y'. With null criteria, all active products come back, sorted by code and holding
			// only ID and code.
			stmt = Transaction.getConnection().prepareStatement("select PRODUCT_ID, CODE from PRODUCT where ACTIVE = 'Y'" + (where != null ? " and " + where : "") + " order by CODE");
			if (where != null) {
				// The statement has no placeholders of its own, so only the criteria's values are
				// bound.
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Product p = new Product(rs.getLong(1));
				p.setCode(rs.getString(2));
				result.add(p);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public List<PlantProduct> loadAll(SelectionCriteria sc, long plantID) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		// PLANT_ID is placeholder 1 and any criteria follow it, so query binds their values from
		// index 2. For example, criteria with two values use placeholders 2 and 3.
		return query(LOAD.replace("where PLANTPRODUCT_ID = ?", "where PLANT_ID = ?" + (where != null ? " and " + where : "") + " order by PRODUCT_ID"), sc, plantID);
	}

	public void storeAll(long plantID, List<PlantProduct> products) throws ServerArchipelException {
		// Each product of the plant is inserted, updated or deleted as its DB flag says.
		for (PlantProduct pp : products) {
			// The plant ID is set on every line before it is written, so rows land under the given
			// plant whatever the line carried.
			pp.setPlantID(plantID);
			// Flags other than 'I', 'U' and 'D' leave the line untouched; the inherited
			// single-argument create and store do the writing.
			if (pp.getDbFlag() == 'I') {
				create(pp);
			} else if (pp.getDbFlag() == 'U') {
				store(pp);
			} else if (pp.getDbFlag() == 'D') {
				// Deletion matches plant and product rather than the row key, so every link of
				// that pair is removed, and the line must have a product.
				deletePlantProduct(plantID, pp.getProduct().getID());
			}
		}
	}

	public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
		// Removes every row for the plant and product pair; finding none is not treated as an
		// error.
		DbUtils.update("delete from PLANTPRODUCT where PLANT_ID = ? and PRODUCT_ID = ?", plantID, productID);
	}
}
