/*
 * Stores and reads web orders in WEBORDER through the PersistenceDelegate statements CREATE,
 * STORE, LOAD and REMOVE. create and store bind the values in the column order of those
 * statements. read and query turn result rows back into WebOrder objects, with references restored
 * as objects that carry only their ID. The finder methods reuse LOAD by replacing its where
 * clause, so the columns they select always match read. createWebOrder assigns the next
 * per-customer order number and then saves through the inherited create.
 */
package obvatia.dal.product;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import obvatia.bl.product.WebOrder;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for WEBORDER. */
@Repository
public class PDWebOrder extends PersistenceDelegate<WebOrder> {

	public PDWebOrder() {
		// getParams(14) gives one placeholder for each of the 14 columns, so adding a column means
		// changing the count and the binding order together.
		CREATE = "insert into WEBORDER (WEBORDER_ID, ORIGIN, CUSTOMERREFERENCE, DELIVERYDATE, OVERRULEDELSTD, WEBORDERNUMBER, STATUS, WEBUSER_ID, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_ID, ORDERENTRYDATE, CREATIONWEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(14) + ")";
		STORE = "update WEBORDER set ORIGIN = ?, CUSTOMERREFERENCE = ?, DELIVERYDATE = ?, OVERRULEDELSTD = ?, WEBORDERNUMBER = ?, STATUS = ?, WEBUSER_ID = ?, PROCESSINGBUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, ORDERENTRYDATE = ?, CREATIONWEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDER_ID = ?";
		LOAD = "select WEBORDER_ID, ORIGIN, CUSTOMERREFERENCE, DELIVERYDATE, OVERRULEDELSTD, WEBORDERNUMBER, STATUS, WEBUSER_ID, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_ID, ORDERENTRYDATE, CREATIONWEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDER where WEBORDER_ID = ?";
		REMOVE = "delete from WEBORDER where WEBORDER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebOrder po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBORDER");
		// The ID is set on the object before binding, so the caller's object already carries the
		// new key once the insert has run.
		po.setID(id);
		// Values bind from position 1 in the column order of CREATE. Each reference binds as its
		// ID, or as null when it is not set. The row is stamped with the system user and the
		// current time.
		DbUtils.bind(stmt, id,
			po.getOrigin(),
			po.getCustomerReference(),
			po.getDeliveryDate(),
			po.getOverruleDelStd(),
			po.getWebOrderNumber(),
			po.getStatus(),
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			po.getProcessingBusinessUnit() != null ? (Object) po.getProcessingBusinessUnit().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getOrderEntryDate(),
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebOrder po, long sysUserID) throws Exception {
		// The 13 column values fill positions 1 to 13 in the order of STORE, and the order's ID
		// goes last, at 14, for the where clause.
		DbUtils.bind(stmt,
			po.getOrigin(),
			po.getCustomerReference(),
			po.getDeliveryDate(),
			po.getOverruleDelStd(),
			po.getWebOrderNumber(),
			po.getStatus(),
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			po.getProcessingBusinessUnit() != null ? (Object) po.getProcessingBusinessUnit().getID() : null,
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getOrderEntryDate(),
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// Zero updated rows means no row has this ID, and this is reported as an SQLException.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebOrder po) throws Exception {
		// The statement belongs to the caller and is built from LOAD; here the ID is bound, and
		// only the result set is closed.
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

	private static void read(ResultSet rs, WebOrder po) throws SQLException {
		// Column 1, the ID, is read by the caller. getObject is checked before getLong because
		// getLong returns 0 for NULL, which would otherwise produce references with ID 0.
		po.setOrigin(rs.getInt(2));
		po.setCustomerReference(rs.getString(3));
		po.setDeliveryDate(rs.getDate(4));
		po.setOverruleDelStd(rs.getString(5));
		po.setWebOrderNumber(rs.getInt(6));
		po.setStatus(rs.getInt(7));
		po.setWebUser(rs.getObject(8) != null ? new WEBUser(rs.getLong(8)) : null);
		po.setProcessingBusinessUnit(rs.getObject(9) != null ? new BusinessUnit(rs.getLong(9)) : null);
		po.setCustomer(rs.getObject(10) != null ? new Customer(rs.getLong(10)) : null);
		po.setOrderEntryDate(rs.getDate(11));
		po.setCreationWebUser(rs.getObject(12) != null ? new WEBUser(rs.getLong(12)) : null);
		po.setSystemUserID(rs.getLong(13));
		po.setTimestamp(rs.getTimestamp(14));
	}

	@Override
	public List<WebOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Without criteria, the select has no where clause and returns every web order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select WEBORDER_ID, ORIGIN, CUSTOMERREFERENCE, DELIVERYDATE, OVERRULEDELSTD, WEBORDERNUMBER, STATUS, WEBUSER_ID, PROCESSINGBUSINESSUNIT_ID, CUSTOMER_ID, ORDERENTRYDATE, CREATIONWEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDER" + (where != null ? " where " + where : "") + " order by WEBORDER_ID", sc);
	}

	/** The rows of a select of all columns of WEBORDER (in the order of LOAD), the criteria bound when given. */
	private List<WebOrder> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebOrder> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// The criteria placeholders follow the explicit params. With one param, for example,
			// doBindVariables starts binding at position 2.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebOrder po = new WebOrder(rs.getLong(1));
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
	 * Returns the result of DbUtils.update and stamps the change with the session's system user.
	 */
	public int resetWebOrderStatus(long webOrderID) throws ServerArchipelException {
		// The order goes back to "entry in progress" (0).
		return DbUtils.update("update WEBORDER set STATUS = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDER_ID = ?", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), webOrderID);
	}

	/**
	 * The replace only works while LOAD ends in exactly this where text; if that text changes, the
	 * replacement silently stops happening.
	 */
	public ArrayList<WebOrder> getAllWebOrders(long customerID, WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
		// The orders of the customer, the newest first.
		return new ArrayList<>(query(LOAD.replace("where WEBORDER_ID = ?", "where CUSTOMER_ID = ? order by ORDERENTRYDATE desc, WEBORDERNUMBER desc"), null, customerID));
	}

	public WebOrder getWebOrderForWeb(long status, long customerID, long webUserID) throws ServerArchipelException {
		// The newest order of the customer and web user that has the status (0 entry in progress, 1 received), or null.
		List<WebOrder> list = query(LOAD.replace("where WEBORDER_ID = ?", "where STATUS = ? and CUSTOMER_ID = ? and WEBUSER_ID = ? order by WEBORDER_ID desc"), null,
				status, customerID, webUserID);
		// Newest means the highest WEBORDER_ID, because the rows are sorted by it in descending
		// order.
		return list.isEmpty() ? null : list.get(0);
	}

	public WebOrder createWebOrder(WebOrder wo, boolean unusedFlag) throws ServerArchipelException {
		// The order gets the next order number of the customer before it is stored; the flag (false from the scans) does not change that.
		wo.setWebOrderNumber((int) DbUtils.queryLong(0, "select max(WEBORDERNUMBER) from WEBORDER where CUSTOMER_ID = ?", wo.getCustomer().getID()) + 1);
		create(wo);
		return wo;
	}
}
