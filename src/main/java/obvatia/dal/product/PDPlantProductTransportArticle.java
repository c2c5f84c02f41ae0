/*
 * Keeps transport articles with a maximum cart quantity for each plant and product in
 * PLANTPRODUCTTRANSPORTARTICLE. It works like the size-specific table but without a size column.
 * The constructor's statements drive create, store and loadInfo, and every list read goes through
 * the private query, which shares read with loadInfo. Lines for one plant and product are returned
 * as ProductTransportArticle objects. Batches of edits are saved with a marker deciding between
 * delete, update and insert.
 */
package obvatia.dal.product;

import obvatia.bl.customer.TransportArticle;
import obvatia.bl.product.Product;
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
import obvatia.bl.product.PlantProductTransportArticle;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTPRODUCTTRANSPORTARTICLE. */
@Repository
public class PDPlantProductTransportArticle extends PersistenceDelegate<PlantProductTransportArticle> {

	/**
	 * The column order here must match the binds in create and store and the positions in read;
	 * getParams gets the seven insert columns.
	 */
	public PDPlantProductTransportArticle() {
		CREATE = "insert into PLANTPRODUCTTRANSPORTARTICLE (PLANTPRODUCTTRANSPORTARTICLE_ID, PLANT_ID, PRODUCT_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PLANTPRODUCTTRANSPORTARTICLE set PLANT_ID = ?, PRODUCT_ID = ?, TRANSPORTARTICLE_ID = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
		LOAD = "select PLANTPRODUCTTRANSPORTARTICLE_ID, PLANT_ID, PRODUCT_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from PLANTPRODUCTTRANSPORTARTICLE where PLANTPRODUCTTRANSPORTARTICLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductTransportArticle po, long sysUserID) throws Exception {
		// The key from getTableNextID is placed on po before binding, so the object and the row
		// share it.
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCTTRANSPORTARTICLE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getPlantID(),
			po.getProductID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductTransportArticle po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPlantID(),
			po.getProductID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// If no row has this key, the zero update count is raised as an SQLException with vendor
		// code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductTransportArticle po) throws Exception {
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
	 * Positions follow LOAD, with column 1 skipped because po already has its ID; null numeric
	 * columns read as 0.
	 */
	private static void read(ResultSet rs, PlantProductTransportArticle po) throws SQLException {
		po.setPlantID(rs.getLong(2));
		po.setProductID(rs.getLong(3));
		po.setTransportArticleID(rs.getLong(4));
		po.setMaxCartQty(rs.getInt(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<PlantProductTransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria return every row, sorted by key.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCTTRANSPORTARTICLE_ID, PLANT_ID, PRODUCT_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTTRANSPORTARTICLE" + (where != null ? " where " + where : "") + " order by PLANTPRODUCTTRANSPORTARTICLE_ID", sc);
	}

	/** The rows of a select of all columns of PLANTPRODUCTTRANSPORTARTICLE (in the order of LOAD), the criteria bound when given. */
	private List<PlantProductTransportArticle> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantProductTransportArticle> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The criteria's values start right after the positional params; getCollection has
			// none, so they start at index 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantProductTransportArticle po = new PlantProductTransportArticle(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			// When the handler returns, the rows read before the failure are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}



	public List<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		List<ProductTransportArticle> result = new ArrayList<>();
		// plantID and productID fill placeholders 1 and 2; results are sorted by transport
		// article.
		for (PlantProductTransportArticle a : query(LOAD.replace("where PLANTPRODUCTTRANSPORTARTICLE_ID = ?", "where PLANT_ID = ? and PRODUCT_ID = ? "
				+ "order by TRANSPORTARTICLE_ID"), null, plantID, productID)) {
			// The key of the plant line becomes the ProductTransportArticle ID. Product and
			// transport article are rebuilt as objects holding only their IDs, and the plant is
			// not carried over.
			ProductTransportArticle pta = new ProductTransportArticle(a.getID());
			pta.setProduct(new Product(a.getProductID()));
			pta.setTransportArticle(new TransportArticle(a.getTransportArticleID()));
			pta.setMaxCartQty(a.getMaxCartQty());
			result.add(pta);
		}
		return result;
	}

	public void saveTransportArticlesPerPlantProduct(List<PlantProductTransportArticle> lines) throws ServerArchipelException {
		// A line without ID is new.
		for (PlantProductTransportArticle line : lines) {
			// -999 marks a line to be removed (as in PDProductTransportArticle)
			if (line.getMaxCartQty() == -999) {
				// The marker wins over the ID, so a saved line marked for removal is deleted by
				// plant, product and transport article, which also removes any other rows with
				// that same triple.
				DbUtils.update("delete from PLANTPRODUCTTRANSPORTARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and TRANSPORTARTICLE_ID = ?", line.getPlantID(), line.getProductID(), line.getTransportArticleID());
			} else if (line.getID() > 0) {
				// A positive ID means an existing row to update; otherwise the line is inserted
				// with a new key.
				store(line);
			} else {
				create(line);
			}
		}
	}

	public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID) throws ServerArchipelException {
		// True only when some line for this plant and product has a cart quantity greater than 0.
		return DbUtils.queryLong(0, "select count(*) from PLANTPRODUCTTRANSPORTARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and MAXCARTQTY > 0", plantID, productID) > 0;
	}
}
