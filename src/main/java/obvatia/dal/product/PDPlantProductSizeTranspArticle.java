/*
 * Keeps transport articles with a maximum cart quantity for each plant, product and size in
 * PLANTPRODUCTSIZETRANSPARTICLE. Single rows use the inherited statements filled in the
 * constructor, with create, store and loadInfo binding or reading in their column order. All list
 * reads go through the private query and read. One method returns the lines of a plant, product
 * and size as ProductTransportArticle objects, another applies a batch of edits, and the exists
 * check tells whether any line has a positive cart quantity.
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
import obvatia.bl.product.PlantProductSizeTranspArticle;
import obvatia.bl.product.ProductTransportArticle;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PLANTPRODUCTSIZETRANSPARTICLE. */
@Repository
public class PDPlantProductSizeTranspArticle extends PersistenceDelegate<PlantProductSizeTranspArticle> {

	/**
	 * All statements keep one column order that the binds and read follow, and getParams gets the
	 * count of the eight insert columns.
	 */
	public PDPlantProductSizeTranspArticle() {
		CREATE = "insert into PLANTPRODUCTSIZETRANSPARTICLE (PLANTPRODUCTSIZETRANSPARTICLE_ID, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update PLANTPRODUCTSIZETRANSPARTICLE set PLANT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, TRANSPORTARTICLE_ID = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?";
		LOAD = "select PLANTPRODUCTSIZETRANSPARTICLE_ID, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZETRANSPARTICLE where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?";
		REMOVE = "delete from PLANTPRODUCTSIZETRANSPARTICLE where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PlantProductSizeTranspArticle po, long sysUserID) throws Exception {
		// The key comes from getTableNextID and is set on po before binding, so the caller's
		// object carries the inserted ID.
		long id = getTableNextID(Transaction.getConnection(), "PLANTPRODUCTSIZETRANSPARTICLE");
		po.setID(id);
		// Values follow CREATE's column order after the new key.
		DbUtils.bind(stmt, id,
			po.getPlantID(),
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PlantProductSizeTranspArticle po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getPlantID(),
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that finds no row by key raises an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PlantProductSizeTranspArticle po) throws Exception {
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
	 * Every column is read with getLong or getInt, so a null comes back as 0.
	 */
	private static void read(ResultSet rs, PlantProductSizeTranspArticle po) throws SQLException {
		po.setPlantID(rs.getLong(2));
		po.setProductID(rs.getLong(3));
		po.setSizeDefinitionID(rs.getLong(4));
		po.setTransportArticleID(rs.getLong(5));
		po.setMaxCartQty(rs.getInt(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<PlantProductSizeTranspArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// No criteria means all rows, ordered by key.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PLANTPRODUCTSIZETRANSPARTICLE_ID, PLANT_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTSIZETRANSPARTICLE" + (where != null ? " where " + where : "") + " order by PLANTPRODUCTSIZETRANSPARTICLE_ID", sc);
	}

	/** The rows of a select of all columns of PLANTPRODUCTSIZETRANSPARTICLE (in the order of LOAD), the criteria bound when given. */
	private List<PlantProductSizeTranspArticle> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<PlantProductSizeTranspArticle> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria values bind after the positional params, from params.length + 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PlantProductSizeTranspArticle po = new PlantProductSizeTranspArticle(rs.getLong(1));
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



	public List<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeID) throws ServerArchipelException {
		List<ProductTransportArticle> result = new ArrayList<>();
		// The three IDs fill placeholders 1 to 3 in the order given; lines come back sorted by
		// transport article.
		for (PlantProductSizeTranspArticle a : query(LOAD.replace("where PLANTPRODUCTSIZETRANSPARTICLE_ID = ?", "where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "order by TRANSPORTARTICLE_ID"), null, plantID, productID, sizeID)) {
			// The converted object keeps the line's own key as its ID and carries the product,
			// transport article and cart quantity. Plant and size are not carried over, and
			// product and article are objects holding only their IDs.
			ProductTransportArticle pta = new ProductTransportArticle(a.getID());
			pta.setProduct(new Product(a.getProductID()));
			pta.setTransportArticle(new TransportArticle(a.getTransportArticleID()));
			pta.setMaxCartQty(a.getMaxCartQty());
			result.add(pta);
		}
		return result;
	}

	public void saveTransportArticlesPerPlantProductSize(List<PlantProductSizeTranspArticle> lines) throws ServerArchipelException {
		// A line without ID is new.
		for (PlantProductSizeTranspArticle line : lines) {
			// -999 marks a line to be removed (as in PDProductTransportArticle)
			if (line.getMaxCartQty() == -999) {
				// The marker is checked before the ID, so a stored line marked for removal is
				// deleted, not updated. The delete matches plant, product, size and transport
				// article rather than the key, so an unsaved marked line removes nothing.
				DbUtils.update("delete from PLANTPRODUCTSIZETRANSPARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and TRANSPORTARTICLE_ID = ?",
						line.getPlantID(), line.getProductID(), line.getSizeDefinitionID(), line.getTransportArticleID());
			} else if (line.getID() > 0) {
				// Any positive ID counts as an existing row; an ID of zero or below falls through
				// to an insert with a fresh key.
				store(line);
			} else {
				create(line);
			}
		}
	}

	public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID) throws ServerArchipelException {
		// Only lines with MAXCARTQTY above 0 are counted, so lines with 0 or a negative quantity
		// do not make this true.
		return DbUtils.queryLong(0, "select count(*) from PLANTPRODUCTSIZETRANSPARTICLE where PLANT_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and MAXCARTQTY > 0",
				plantID, productID, sizeDefID) > 0;
	}
}
