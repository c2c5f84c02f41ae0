/*
 * Persists the washing processes of a product with their sequence numbers, one row per link with a
 * generated ID. The PersistenceDelegate base is given the insert, update, load and delete
 * statements and calls create, store and loadInfo. read maps a row in LOAD order, and
 * getCollection runs its select through the private query. storeAll applies an edited list of
 * links for one product, and removeProductWashingProcess deletes by product and washing process.
 */
package obvatia.dal.product;

import obvatia.bl.product.WashingProcess;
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
import obvatia.bl.product.ProductWashingProcess;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for PRODUCTWASHINGPROCESS. */
@Repository
public class PDProductWashingProcess extends PersistenceDelegate<ProductWashingProcess> {

	public PDProductWashingProcess() {
		CREATE = "insert into PRODUCTWASHINGPROCESS (PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update PRODUCTWASHINGPROCESS set PRODUCT_ID = ?, WASHINGPROCESS_ID = ?, SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRODUCTWASHINGPROCESS_ID = ?";
		LOAD = "select PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
		REMOVE = "delete from PRODUCTWASHINGPROCESS where PRODUCTWASHINGPROCESS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ProductWashingProcess po, long sysUserID) throws Exception {
		// The ID is generated before the insert and set on the object; a missing washing process
		// is bound as NULL.
		long id = getTableNextID(Transaction.getConnection(), "PRODUCTWASHINGPROCESS");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getProductID(),
			po.getWashingProcess() != null ? (Object) po.getWashingProcess().getID() : null,
			po.getSequenceNumber(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ProductWashingProcess po, long sysUserID) throws Exception {
		// Values follow the update's set list, with the ID last for the where clause.
		DbUtils.bind(stmt,
			po.getProductID(),
			po.getWashingProcess() != null ? (Object) po.getWashingProcess().getID() : null,
			po.getSequenceNumber(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that hits no row is raised with vendor code 1403, matching the missing-row
		// case in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ProductWashingProcess po) throws Exception {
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

	private static void read(ResultSet rs, ProductWashingProcess po) throws SQLException {
		po.setProductID(rs.getLong(2));
		// getObject detects NULL, so a link without a washing process reads back as null rather
		// than as a process with ID 0.
		po.setWashingProcess(rs.getObject(3) != null ? new WashingProcess(rs.getLong(3)) : null);
		po.setSequenceNumber(rs.getInt(4));
		po.setSystemUserID(rs.getLong(5));
		po.setTimestamp(rs.getTimestamp(6));
	}

	@Override
	public List<ProductWashingProcess> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria selects every row, ordered by ID.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select PRODUCTWASHINGPROCESS_ID, PRODUCT_ID, WASHINGPROCESS_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP from PRODUCTWASHINGPROCESS" + (where != null ? " where " + where : "") + " order by PRODUCTWASHINGPROCESS_ID", sc);
	}

	/** The rows of a select of all columns of PRODUCTWASHINGPROCESS (in the order of LOAD), the criteria bound when given. */
	private List<ProductWashingProcess> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ProductWashingProcess> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Explicit params bind first, then criteria values from params.length + 1.
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ProductWashingProcess po = new ProductWashingProcess(rs.getLong(1));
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



	public void storeAll(long productID, List<ProductWashingProcess> productWashingProcesses) throws ServerArchipelException {
		// Each washing process of the product is inserted, updated or deleted as its DB flag says.
		for (ProductWashingProcess pwp : productWashingProcesses) {
			// Every entry is tied to the given product before writing, replacing any product ID it
			// carried.
			pwp.setProductID(productID);
			// Entries are processed in list order; a flag other than 'I', 'U' or 'D' leaves the
			// entry untouched.
			if (pwp.getDbFlag() == 'I') {
				create(pwp);
			} else if (pwp.getDbFlag() == 'U') {
				store(pwp);
			} else if (pwp.getDbFlag() == 'D') {
				// Deletion goes by product and washing process, not by the link's ID, so a 'D'
				// entry must hold its washing process.
				removeProductWashingProcess(productID, pwp.getWashingProcess().getID());
			}
		}
	}

	public void removeProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException {
		// Removes every link row of that product and washing process.
		DbUtils.update("delete from PRODUCTWASHINGPROCESS where PRODUCT_ID = ? and WASHINGPROCESS_ID = ?", productID, washingProcessID);
	}
}
