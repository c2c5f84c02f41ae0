/*
 * Stores and reads the lines of web orders in WEBORDERLINE, following the same pattern of CREATE,
 * STORE, LOAD and query as the web order itself. The column order in the statements, in create and
 * store, and in read must stay the same. The finders rewrite LOAD's where clause and go through
 * query, which binds explicit parameters first and any selection criteria after them.
 * getWebOrderLinesPerDistribPoint gathers the matching lines into one group per order and
 * distribution point. For each group it loads the full order through the PDWebOrder bean.
 */
package obvatia.dal.product;

import obvatia.bl.Main;
import java.util.Map;
import java.util.LinkedHashMap;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Date;
import java.util.List;
import obvatia.bl.delivery.WebOrderLinesPerDistribPoint;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for WEBORDERLINE. */
@Repository
public class PDWebOrderLine extends PersistenceDelegate<WebOrderLine> {

	public PDWebOrderLine() {
		// The 12 placeholders match the 12 listed columns, and create binds them in that order.
		CREATE = "insert into WEBORDERLINE (WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update WEBORDERLINE set STATUS = ?, PRODUCT_ID = ?, QUANTITYORDERED = ?, FINISHINGMETHOD_ID = ?, DISTRIBUTIONPOINT_ID = ?, SIZEDEFINITION_ID = ?, WEBORDER_ID = ?, CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDERLINE_ID = ?";
		LOAD = "select WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ?";
		REMOVE = "delete from WEBORDERLINE where WEBORDERLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBORDERLINE");
		po.setID(id);
		// Position trace: ID 1, status 2, product 3, quantity 4, finishing method 5, distribution
		// point 6, size 7, order 8, creating user 9, web user 10, system user 11, timestamp 12.
		// Unset references bind as null.
		DbUtils.bind(stmt, id,
			po.getStatus(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getQuantityOrdered(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getDistributionPoint() != null ? (Object) po.getDistributionPoint().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getWebOrder() != null ? (Object) po.getWebOrder().getID() : null,
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		// Eleven values fill positions 1 to 11 and the line's ID takes 12 in the where clause, so
		// this order must follow STORE.
		DbUtils.bind(stmt,
			po.getStatus(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getQuantityOrdered(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getDistributionPoint() != null ? (Object) po.getDistributionPoint().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getWebOrder() != null ? (Object) po.getWebOrder().getID() : null,
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		// An update that touches no row is turned into an SQLException, so callers cannot mistake
		// a missing line for a successful save.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebOrderLine po) throws Exception {
		// Binds the ID into the caller's LOAD statement; only the result set is closed here.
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

	private static void read(ResultSet rs, WebOrderLine po) throws SQLException {
		// Columns 2 to 12 follow LOAD. getObject guards each reference because getLong reads NULL
		// as 0.
		po.setStatus(rs.getInt(2));
		po.setProduct(rs.getObject(3) != null ? new Product(rs.getLong(3)) : null);
		po.setQuantityOrdered(rs.getInt(4));
		po.setFinishingMethod(rs.getObject(5) != null ? new FinishingMethod(rs.getLong(5)) : null);
		po.setDistributionPoint(rs.getObject(6) != null ? new DistributionPoint(rs.getLong(6)) : null);
		po.setSizeDefinition(rs.getObject(7) != null ? new SizeDefinition(rs.getLong(7)) : null);
		po.setWebOrder(rs.getObject(8) != null ? new WebOrder(rs.getLong(8)) : null);
		po.setCreationWebUser(rs.getObject(9) != null ? new WEBUser(rs.getLong(9)) : null);
		po.setWebUser(rs.getObject(10) != null ? new WEBUser(rs.getLong(10)) : null);
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
	}

	@Override
	public List<WebOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// With null criteria the select is unfiltered, and rows come back in WEBORDERLINE_ID
		// order.
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE" + (where != null ? " where " + where : "") + " order by WEBORDERLINE_ID", sc);
	}

	/** The rows of a select of all columns of WEBORDERLINE (in the order of LOAD), the criteria bound when given. */
	private List<WebOrderLine> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebOrderLine> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			// Criteria placeholders start after the explicit params, so their positions shift by
			// params.length.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebOrderLine po = new WebOrderLine(rs.getLong(1));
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


	public void resetWebOrderLinesQuantity(long webOrderID) throws ServerArchipelException {
		// Keeps the lines and only sets every ordered quantity of the order to 0, stamping each
		// line with the session's system user and the current time.
		DbUtils.update("update WEBORDERLINE set QUANTITYORDERED = 0, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDER_ID = ?", getSysUserID(),
				new Timestamp(System.currentTimeMillis()), webOrderID);
	}

	public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc, boolean isDeliveryDateSelected, Date referenceDate, boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) throws ServerArchipelException {
		// The lines of the orders with the chosen statuses (0 entry in progress, 1 received, 2 processed) whose delivery date (or,
		// without isDeliveryDateSelected, order entry date) is the reference date, grouped per order and distribution point.
		// The criteria name columns of WEBORDERLINE.
		List<Integer> statuses = new ArrayList<>();
		// Each chosen status adds one value to the STATUS in list. For example, entry in progress
		// and processed give the list 0 and 2.
		if (isOrderEntryInProgress) {
			statuses.add(0);
		}
		if (isOrderReceived) {
			statuses.add(1);
		}
		if (isOrderProcessed) {
			statuses.add(2);
		}
		// LinkedHashMap keeps the groups in the order they are first met, which follows the
		// query's sort on order and distribution point.
		Map<String, WebOrderLinesPerDistribPoint> groups = new LinkedHashMap<>();
		// With no status chosen, the method returns an empty list at once, before any SQL with an
		// empty in list is built.
		if (statuses.isEmpty()) {
			return new ArrayList<>();
		}
		String where = sc != null ? getSQLWhere(sc) : null;
		List<Object> params = new ArrayList<>();
		// The reference date is bound first and the statuses after it. A null date compares as
		// unknown in SQL, so no order matches.
		params.add(referenceDate == null ? null : new java.sql.Date(referenceDate.getTime()));
		params.addAll(statuses);
		// Example: with statuses 0 and 2 the params are date, 0, 2 in positions 1 to 3, and the
		// criteria bind from 4. The criteria are joined with and, so they filter the lines.
		List<WebOrderLine> lines = query(LOAD.replace("where WEBORDERLINE_ID = ?", "where WEBORDER_ID in (select WEBORDER_ID from WEBORDER where "
				+ (isDeliveryDateSelected ? "DELIVERYDATE" : "ORDERENTRYDATE") + " = ? and STATUS in (" + getParams(statuses.size()) + "))"
				+ (where != null ? " and " + where : "") + " order by WEBORDER_ID, DISTRIBUTIONPOINT_ID, WEBORDERLINE_ID"), sc, params.toArray());
		// The bean is fetched once and used to load each order only the first time that order
		// appears.
		PDWebOrder pdWebOrder = Main.getBean(PDWebOrder.class);
		for (WebOrderLine line : lines) {
			// Lines without a distribution point are grouped under -1. Every line has an order,
			// because the subquery only admits rows whose WEBORDER_ID is in WEBORDER.
			long dpID = line.getDistributionPoint() != null ? line.getDistributionPoint().getID() : -1;
			// The key joins the order ID and the distribution point ID with a slash, so order 7 at
			// point 3 and order 73 at point -1 stay apart.
			WebOrderLinesPerDistribPoint group = groups.get(line.getWebOrder().getID() + "/" + dpID);
			if (group == null) {
				group = new WebOrderLinesPerDistribPoint();
				// The group gets a fresh, fully loaded WebOrder, not the ID-only one held by the
				// line.
				WebOrder order = new WebOrder(line.getWebOrder().getID());
				pdWebOrder.load(order);
				group.setWebOrder(order);
				group.setDistributionPoint(line.getDistributionPoint());
				group.setWebOrderLines(new ArrayList<>());
				groups.put(line.getWebOrder().getID() + "/" + dpID, group);
			}
			group.getWebOrderLines().add(line);
		}
		return new ArrayList<>(groups.values());
	}

	public WebOrderLine getWebOrderLineForWeb(long woID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, long webUserID) throws ServerArchipelException {
		// The line of the order for the distribution point, product, size, finishing method and web user, or null.
		List<WebOrderLine> list = query(LOAD.replace("where WEBORDERLINE_ID = ?", "where WEBORDER_ID = ? and DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ? "
				+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and WEBUSER_ID = ?"), null, woID, distributionPointID, productID, sizeDefinitionID,
				finishingMethodID, webUserID);
		// Every column must equal its argument, so a line with NULL in any of them never matches.
		// When several lines match, the first one returned wins.
		return list.isEmpty() ? null : list.get(0);
	}
}
