/*
 * Persists product rankings: a product reference and an integer ranking per PRODUCTRANKING row.
 * The constructor gives the base class its statements. create takes a new ID from the table and
 * writes it into the object before binding. store and loadInfo fail with error code 1403 when the
 * ID has no row. getCollection and query share the column order of LOAD, and read maps everything
 * after the ID.
 */
package obvatia.dal.product;

import obvatia.bl.product.Product;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import obvatia.bl.product.ProductRanking;
import obvatia.dal.PersistenceDelegate;
import org.springframework.stereotype.Repository;

/** Persistence for PRODUCTRANKING. */
@Repository
public class PDProductRanking extends PersistenceDelegate<ProductRanking> {

	public PDProductRanking() {
		// getParams(5) supplies the placeholders for the five columns, so the column list and that
		// count must change together.
		CREATE = "insert into PRODUCTRANKING (PRODUCTRANKING_ID, PRODUCT_ID, RANKING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PRODUCTRANKING set PRODUCT_ID = ?, RANKING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTRANKING_ID = ?";
		LOAD = "select PRODUCTRANKING_ID, PRODUCT_ID, RANKING, SYSTEMUSER_ID, TIMESTAMP from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
		REMOVE = "delete from PRODUCTRANKING where PRODUCTRANKING_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ProductRanking po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTRANKING");
		// The object carries its new ID from here on, even if the insert then fails.
		po.setID(id);
		// Values bind in column order; a ranking without a product binds NULL as PRODUCT_ID.
		DbUtils.bind(stmt, id,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getRanking(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductRanking po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getRanking(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that finds no row with this ID is raised as error code 1403 rather than
		// ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductRanking po) throws Exception {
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

	private static void read(ResultSet rs, ProductRanking po) throws SQLException {
		// PRODUCT_ID is checked with getObject because getLong would turn a NULL into a product
		// with ID 0.
		po.setProduct(rs.getObject(2) != null ? new Product(rs.getLong(2)) : null);
		po.setRanking(rs.getInt(3));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<ProductRanking> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object is allowed and selects every ranking in ID order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PRODUCTRANKING_ID, PRODUCT_ID, RANKING, SYSTEMUSER_ID, TIMESTAMP from PRODUCTRANKING" + (where != null ? " where " + where : "") + " order by PRODUCTRANKING_ID", sc);
	}

	/** The rows of a select of all columns of PRODUCTRANKING (in the order of LOAD), the criteria bound when given. */
	private List<ProductRanking> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ProductRanking> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables follow the positional parameters, so with no parameters they
				// start at index 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductRanking po = new ProductRanking(rs.getLong(1));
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


}
