/*
 * Stores cost price lists, each a code with an active flag, in COSTPRICELIST through the
 * statements that the PersistenceDelegate base prepares. The flag is kept as 'Y' or 'N', and read
 * maps the columns of LOAD back onto the object. loadCostPriceListDetails fills a list's details:
 * it finds their IDs here and then loads each one through PDCostPriceListDetail.
 */
package obvatia.dal.plant;

import obvatia.bl.Main;
import obvatia.bl.plant.CostPriceListDetail;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import obvatia.bl.plant.CostPriceList;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for COSTPRICELIST. */
@Repository
public class PDCostPriceList extends PersistenceDelegate<CostPriceList> {

	public PDCostPriceList() {
		CREATE = "insert into COSTPRICELIST (COSTPRICELIST_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update COSTPRICELIST set CODE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COSTPRICELIST_ID = ?";
		LOAD = "select COSTPRICELIST_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from COSTPRICELIST where COSTPRICELIST_ID = ?";
		REMOVE = "delete from COSTPRICELIST where COSTPRICELIST_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, CostPriceList po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COSTPRICELIST");
		po.setID(id);
		// The active flag is written as "Y" or "N", and the timestamp is the current server time
		// rather than the object's own value.
		DbUtils.bind(stmt, id,
			po.getCode(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CostPriceList po, long sysUserID) throws Exception {
		// STORE has the ID as its last placeholder, so the ID is bound after the timestamp.
		DbUtils.bind(stmt,
			po.getCode(),
			po.isActive() ? "Y" : "N",
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no list has this ID, and this is raised rather than ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CostPriceList po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A list ID with no row is raised as an SQLException, so the object is never left
			// half-filled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, CostPriceList po) throws SQLException {
		po.setCode(rs.getString(2));
		// Any value other than "Y", NULL included, reads as inactive.
		po.setActive("Y".equals(rs.getString(3)));
		po.setSystemUserID(rs.getLong(4));
		po.setTimestamp(rs.getTimestamp(5));
	}

	@Override
	public List<CostPriceList> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With no criteria, or criteria that give no where text, every list is selected in ID
		// order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select COSTPRICELIST_ID, CODE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from COSTPRICELIST" + (where != null ? " where " + where : "") + " order by COSTPRICELIST_ID", sc);
	}

	/** The rows of a select of all columns of COSTPRICELIST (in the order of LOAD), the criteria bound when given. */
	private List<CostPriceList> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<CostPriceList> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria placeholders are numbered after the explicit params; getCollection
				// passes none, so they start at 1.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				CostPriceList po = new CostPriceList(rs.getLong(1));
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


	public void loadCostPriceListDetails(CostPriceList costPriceList, boolean onlyStarted) throws ServerArchipelException {
		// onlyStarted: only the details that have started.
		PDCostPriceListDetail pdDetail = Main.getBean(PDCostPriceListDetail.class);
		List<CostPriceListDetail> details = new ArrayList<>();
		// With onlyStarted, details whose start date is after the database's current date are left
		// out. The ordering groups each product, size and finishing method and sorts their start
		// dates ascending.
		for (Long id : DbUtils.queryLongs("select COSTPRICELISTDETAIL_ID from COSTPRICELISTDETAIL where COSTPRICELIST_ID = ?"
				+ (onlyStarted ? " and STARTDATE <= current_date" : "") + " order by PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE", costPriceList.getID())) {
			CostPriceListDetail detail = new CostPriceListDetail(id);
			// Each detail is read with its own query through the detail delegate's load, so a list
			// with n details costs n + 1 queries.
			pdDetail.load(detail);
			details.add(detail);
		}
		// The object's detail list is replaced, not merged, and it becomes empty when no rows
		// match.
		costPriceList.setCostPriceListDetails(details);
	}
}
