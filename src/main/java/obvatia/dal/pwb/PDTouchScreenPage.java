/*
 * Maps touch screen pages of an application to and from TOUCHSCREENPAGE and loads the product IDs
 * of their buttons. create, store and loadInfo bind or read the ten columns in the constructor's
 * order, storing the sales and bag tag soil count flags as 'Y' or 'N'. The page queries reuse LOAD
 * by swapping its where clause and run it through the private query helper. They then fill each
 * page's product IDs from TOUCHSCREENBUTTON with one more query per page.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.pwb.TouchScreenPage;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for TOUCHSCREENPAGE. */
@Repository
public class PDTouchScreenPage extends PersistenceDelegate<TouchScreenPage> {

	public PDTouchScreenPage() {
		// Ten placeholders for ten columns. The ID comes first, and the last two are the caller's
		// user and the current time.
		CREATE = "insert into TOUCHSCREENPAGE (TOUCHSCREENPAGE_ID, APPLICATION, PAGENUMBER, DESCRIPTION, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, SALES, BAGTAGSOILCOUNT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update TOUCHSCREENPAGE set APPLICATION = ?, PAGENUMBER = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, SALES = ?, BAGTAGSOILCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TOUCHSCREENPAGE_ID = ?";
		LOAD = "select TOUCHSCREENPAGE_ID, APPLICATION, PAGENUMBER, DESCRIPTION, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, SALES, BAGTAGSOILCOUNT, SYSTEMUSER_ID, TIMESTAMP from TOUCHSCREENPAGE where TOUCHSCREENPAGE_ID = ?";
		REMOVE = "delete from TOUCHSCREENPAGE where TOUCHSCREENPAGE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, TouchScreenPage po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "TOUCHSCREENPAGE");
		po.setID(id);
		// The flags are always written as 'Y' or 'N', never NULL, and read maps them back to
		// booleans.
		DbUtils.bind(stmt, id,
			po.getApplication(),
			po.getPageNumber(),
			po.getDescription(),
			po.getCustomerID(),
			po.getDistributionPointID(),
			po.isSales() ? "Y" : "N",
			po.isBagTagSoilCount() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TouchScreenPage po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getApplication(),
			po.getPageNumber(),
			po.getDescription(),
			po.getCustomerID(),
			po.getDistributionPointID(),
			po.isSales() ? "Y" : "N",
			po.isBagTagSoilCount() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// A zero update count means the page row is gone, and it becomes an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TouchScreenPage po) throws Exception {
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

	private static void read(ResultSet rs, TouchScreenPage po) throws SQLException {
		po.setApplication(rs.getInt(2));
		po.setPageNumber(rs.getInt(3));
		po.setDescription(rs.getString(4));
		// getLong gives 0 for a NULL customer or distribution point, so a page without a customer
		// reads back with customer ID 0.
		po.setCustomerID(rs.getLong(5));
		po.setDistributionPointID(rs.getLong(6));
		// Only an exact 'Y' is true, so NULL or any other stored value reads as false.
		po.setSales("Y".equals(rs.getString(7)));
		po.setBagTagSoilCount("Y".equals(rs.getString(8)));
		po.setSystemUserID(rs.getLong(9));
		po.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	public List<TouchScreenPage> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select TOUCHSCREENPAGE_ID, APPLICATION, PAGENUMBER, DESCRIPTION, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, SALES, BAGTAGSOILCOUNT, SYSTEMUSER_ID, TIMESTAMP from TOUCHSCREENPAGE" + (where != null ? " where " + where : "") + " order by TOUCHSCREENPAGE_ID", sc);
	}

	/** The rows of a select of all columns of TOUCHSCREENPAGE (in the order of LOAD), the criteria bound when given. */
	private List<TouchScreenPage> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<TouchScreenPage> result = new ArrayList<>();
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
				TouchScreenPage po = new TouchScreenPage(rs.getLong(1));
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



	/**
	 * With no pages in the application, the max is NULL and 0 is returned.
	 */
	public int getMaxPageNumber(int app) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0, "select max(PAGENUMBER) from TOUCHSCREENPAGE where APPLICATION = ?", app);
	}

	public List<TouchScreenPage> getPagesAndTSB(SelectionCriteria sc, long customerID, boolean excludeSales, boolean allProductsSetting, int mode) throws ServerArchipelException {
		// The pages of the customer for the mode (application) with their buttons' products; excludeSales leaves the sales
		// pages out, allProductsSetting also takes the pages meant for all customers (no customer).
		String where = sc != null ? getSQLWhere(sc) : null;
		// Placeholders: mode at 1, customer at 2, criteria from 3. For example, with
		// allProductsSetting and excludeSales the clause reads APPLICATION = ? and (CUSTOMER_ID =
		// ? or CUSTOMER_ID is null) and coalesce(SALES, 'N') = 'N'. coalesce counts a NULL flag as
		// not sales. Pages are ordered by page number.
		List<TouchScreenPage> pages = query(LOAD.replace("where TOUCHSCREENPAGE_ID = ?", "where APPLICATION = ? and (CUSTOMER_ID = ?" + (allProductsSetting ? " or CUSTOMER_ID is null" : "")
				+ ")" + (excludeSales ? " and coalesce(SALES, 'N') = 'N'" : "") + (where != null ? " and " + where : "") + " order by PAGENUMBER"), sc, mode, customerID);
		for (TouchScreenPage page : pages) {
			// Product IDs are loaded in button order, with one query per page.
			page.setProductIDs(DbUtils.queryLongs("select PRODUCT_ID from TOUCHSCREENBUTTON where TOUCHSCREENPAGE_ID = ? order by BUTTONNUMBER", page.getID()));
		}
		return pages;
	}

	public List<TouchScreenPage> getAllForBagTagSoilCount(long customerID, long distributionPointID) throws ServerArchipelException {
		// Only the customer's own pages count, not pages without a customer. A page with no
		// distribution point applies to every point. No criteria are passed, so only customer and
		// distribution point are bound, at 1 and 2.
		List<TouchScreenPage> pages = query(LOAD.replace("where TOUCHSCREENPAGE_ID = ?", "where BAGTAGSOILCOUNT = 'Y' and CUSTOMER_ID = ? and (DISTRIBUTIONPOINT_ID is null or DISTRIBUTIONPOINT_ID = ?) "
				+ "order by PAGENUMBER"), null, customerID, distributionPointID);
		for (TouchScreenPage page : pages) {
			page.setProductIDs(DbUtils.queryLongs("select PRODUCT_ID from TOUCHSCREENBUTTON where TOUCHSCREENPAGE_ID = ? order by BUTTONNUMBER", page.getID()));
		}
		return pages;
	}

	/**
	 * True when the application has at least one page.
	 */
	public boolean existsTouchScreenPageForApplication(int application_id) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from TOUCHSCREENPAGE where APPLICATION = ?", application_id) > 0;
	}
}
