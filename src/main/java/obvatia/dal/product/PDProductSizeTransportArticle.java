/*
 * Persists the maximum cart quantity per product size and transport article, one row per link with
 * a generated ID. The PersistenceDelegate base gets the insert, update, load and delete
 * statements; create, store and loadInfo fill and run them, and read maps the columns in LOAD
 * order. getCollection and the private query share one row reader.
 * saveTransportArticlesPerProductSize applies a list of edited lines by deleting, updating or
 * inserting each one.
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
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.product.ProductSizeTransportArticle;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PRODUCTSIZETRANSPORTARTICLE. */
@Repository
public class PDProductSizeTransportArticle extends PersistenceDelegate<ProductSizeTransportArticle> {

	public PDProductSizeTransportArticle() {
		// DbUtils.bind in create must supply its seven values in exactly this column order.
		CREATE = "insert into PRODUCTSIZETRANSPORTARTICLE (PRODUCTSIZETRANSPORTARTICLE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update PRODUCTSIZETRANSPORTARTICLE set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, TRANSPORTARTICLE_ID = ?, MAXCARTQTY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTSIZETRANSPORTARTICLE_ID = ?";
		LOAD = "select PRODUCTSIZETRANSPORTARTICLE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZETRANSPORTARTICLE where PRODUCTSIZETRANSPORTARTICLE_ID = ?";
		REMOVE = "delete from PRODUCTSIZETRANSPORTARTICLE where PRODUCTSIZETRANSPORTARTICLE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ProductSizeTransportArticle po, long sysUserID) throws Exception {
		// The ID is taken before the insert and set on the object, so once created a line has an
		// ID above 0 and a later save updates it.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTSIZETRANSPORTARTICLE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductSizeTransportArticle po, long sysUserID) throws Exception {
		// Same values as create without the leading ID, which goes last for the where clause.
		DbUtils.bind(stmt,
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getTransportArticleID(),
			po.getMaxCartQty(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// No updated row means the ID no longer exists; it is raised with vendor code 1403, as
		// loadInfo does.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductSizeTransportArticle po) throws Exception {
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

	private static void read(ResultSet rs, ProductSizeTransportArticle po) throws SQLException {
		// The caller reads the ID from column 1; a NULL in a reference column reads as 0 here.
		po.setProductID(rs.getLong(2));
		po.setSizeDefinitionID(rs.getLong(3));
		po.setTransportArticleID(rs.getLong(4));
		// MAXCARTQTY is read as an int.
		po.setMaxCartQty(rs.getInt(5));
		po.setSystemUserID(rs.getLong(6));
		po.setTimestamp(rs.getTimestamp(7));
	}

	@Override
	public List<ProductSizeTransportArticle> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria means no where clause and nothing to bind.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PRODUCTSIZETRANSPORTARTICLE_ID, PRODUCT_ID, SIZEDEFINITION_ID, TRANSPORTARTICLE_ID, MAXCARTQTY, SYSTEMUSER_ID, TIMESTAMP from PRODUCTSIZETRANSPORTARTICLE" + (where != null ? " where " + where : "") + " order by PRODUCTSIZETRANSPORTARTICLE_ID", sc);
	}

	/** The rows of a select of all columns of PRODUCTSIZETRANSPORTARTICLE (in the order of LOAD), the criteria bound when given. */
	private List<ProductSizeTransportArticle> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ProductSizeTransportArticle> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params take the first placeholders, and criteria values start right after
			// them at params.length + 1, which is 1 when getCollection passes none.
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductSizeTransportArticle po = new ProductSizeTransportArticle(rs.getLong(1));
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



	public void saveTransportArticlesPerProductSize(List<ProductSizeTransportArticle> lines) throws ServerArchipelException {
		// A line without ID is new.
		for (ProductSizeTransportArticle line : lines) {
			// -999 marks a line to be removed (as in PDProductTransportArticle)
			if (line.getMaxCartQty() == -999) {
				// The removal goes by product, size and transport article, so it also works for
				// lines that were never saved and have no ID.
				DbUtils.update("delete from PRODUCTSIZETRANSPORTARTICLE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and TRANSPORTARTICLE_ID = ?", line.getProductID(), line.getSizeDefinitionID(), line.getTransportArticleID());
			} else if (line.getID() > 0) {
				// Lines are handled in list order through the inherited single-object store and
				// create.
				store(line);
			} else {
				create(line);
			}
		}
	}

	public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID) throws ServerArchipelException {
		// Only quantities above 0 count; rows with 0 or less do not make this true.
		return DbUtils.queryLong(0, "select count(*) from PRODUCTSIZETRANSPORTARTICLE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and MAXCARTQTY > 0", productID, sizeDefID) > 0;
	}
}
