/*
 * Maps internet orders to and from rows of INTERNETORDER and reads and writes their lines in
 * INTERNETORDERLINE through selectLines and createOrStoreLine, using plain DbUtils statements.
 * Orders are generated per distribution point and date with one line per entry of the point's
 * product list, then listed per customer, stock count schedule or distribution point. Those not
 * yet processed, with status below 3, can be read, skipped or deleted. Every order query goes
 * through select with positional parameters whose order must match the markers, and several
 * queries bind one value twice for the pattern (? <= 0 or COLUMN = ?), where 0 or less turns the
 * filter off.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link InternetOrder} objects (table INTERNETORDER).
 */
@Repository
public class PDInternetOrder extends PersistenceDelegate<InternetOrder> {

	/**
	 * readColumns reads from index 2 in this order; select reads the ID at index 1.
	 */
	private static final String SELECT = "select INTERNETORDER_ID, DISTRIBUTIONPOINT_ID, ORDERDATE, STATUS, WEBUSER_ID, CONFIRMATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from INTERNETORDER";

	public PDInternetOrder() {
		TABLENAME = "INTERNETORDER";
		TABLENAME_ID = "INTERNETORDER_ID";
		LOAD = SELECT + " where INTERNETORDER_ID = ?";
		// for update locks the order's row until the transaction ends, so a second session asking
		// for the same lock waits.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INTERNETORDER where INTERNETORDER_ID = ? for update";
		// getParams(8) gives the ID marker and the seven columns bound from index 2.
		CREATE = "insert into INTERNETORDER (INTERNETORDER_ID, DISTRIBUTIONPOINT_ID, ORDERDATE, STATUS, WEBUSER_ID, CONFIRMATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update INTERNETORDER set DISTRIBUTIONPOINT_ID = ?, ORDERDATE = ?, STATUS = ?, WEBUSER_ID = ?, CONFIRMATIONTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNETORDER_ID = ?";
		REMOVE = "delete from INTERNETORDER where INTERNETORDER_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, InternetOrder obj, long sysUserID, int idx) throws SQLException {
		// Types.NUMERIC lets a null reference ID go in as SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getDate());
		stmt.setInt(idx++, obj.getStatus());
		stmt.setObject(idx++, DbUtils.idOf(obj.getWebUser()), Types.NUMERIC);
		// The confirmation timestamp comes from the object, unlike the last column, which is
		// always the current time.
		stmt.setTimestamp(idx++, obj.getConfirmationTimestamp());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, InternetOrder obj) throws SQLException {
		// Index 1 is the ID, already in the object.
		int idx = 2;
		long distributionPointID = rs.getLong(idx++);
		// wasNull tells a NULL reference from ID 0; on NULL the reference is not set.
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		obj.setDate(rs.getDate(idx++));
		obj.setStatus(rs.getInt(idx++));
		long webUserID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setWebUser(new WEBUser(webUserID));
		}
		obj.setConfirmationTimestamp(rs.getTimestamp(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert.
		long id = getTableNextID(Transaction.getConnection(), "INTERNETORDER");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, InternetOrder obj, long sysUserID) throws Exception {
		// Seven columns bound from index 1 return idx 8, the marker of INTERNETORDER_ID.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means the ID is not in the table, reported with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InternetOrder obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row raises NoDataFoundException.
			if (!rs.next()) {
				throw new NoDataFoundException("INTERNETORDER " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			// Only the result set is closed; the statement is the caller's.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<InternetOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// No condition makes getSQLWhere give null, and the criteria are then not bound.
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by INTERNETORDER_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<InternetOrder> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		// Parameters bind from index 1, so callers give criteria or parameters, not both.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<InternetOrder> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InternetOrder obj = new InternetOrder(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; the finally closes the result set and
			// statement.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The column positions here are the row indexes selectLines reads, from 0 for the line ID to
	 * 12 for DELIVERYVARIATIONS_ID.
	 */
	private static final String SELECT_LINE = "select INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, STATUS,"
			+ " QUANTITY, MINSTOCK, FIXEDAMOUNT, NORMSTOCKAMOUNT, STANDARDDELIVERYAMOUNT, DELIVERYVARIATIONS_ID from INTERNETORDERLINE";

	/** Reads the lines of the statement (SELECT_LINE columns). */
	private List<InternetOrderLine> selectLines(String sql, Object... params) throws ServerArchipelException {
		List<InternetOrderLine> lines = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql, params)) {
			InternetOrderLine line = new InternetOrderLine(DbUtils.asLong(row[0]));
			line.setInternetOrder(new InternetOrder(DbUtils.asLong(row[1])));
			line.setProduct(new Product(DbUtils.asLong(row[2])));
			line.setSizeDefinition(new SizeDefinition(DbUtils.asLong(row[3])));
			line.setFinishingMethod(new FinishingMethod(DbUtils.asLong(row[4])));
			line.setType((int) DbUtils.asLong(row[5]));
			line.setStatus((int) DbUtils.asLong(row[6]));
			line.setQuantity((int) DbUtils.asLong(row[7]));
			line.setMinStock((int) DbUtils.asLong(row[8]));
			// FIXEDAMOUNT is true only for Y; N and NULL both give false.
			line.setFixedAmount("Y".equals(row[9]));
			// The two amounts stay null when their column is NULL, so a missing amount is kept
			// apart from 0.
			line.setNormStockAmount(row[10] == null ? null : (int) DbUtils.asLong(row[10]));
			line.setStandardDeliveryAmount(row[11] == null ? null : (int) DbUtils.asLong(row[11]));
			// A line without a delivery variation keeps -1.
			line.setDeliveryVariationID(row[12] == null ? -1 : DbUtils.asLong(row[12]));
			lines.add(line);
		}
		return lines;
	}

	/** Creates an order of the date for the distribution point, with a line (type 1) per product of its product list; its ID. */
	private long createOrderWithLines(long distributionPointID, Date date, long webUserID) throws ServerArchipelException {
		InternetOrder io = new InternetOrder();
		io.setDistributionPoint(new DistributionPoint(distributionPointID));
		io.setDate(date);
		// A web user ID of 0 or less leaves the order without a web user.
		io.setWebUser(webUserID > 0 ? new WEBUser(webUserID) : null);
		// The order is created first, since its ID is the INTERNETORDER_ID of every line inserted
		// below.
		long id = create(io);
		for (Object[] row : DbUtils.queryRows("select PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, NORMSTOCKLEVEL from PRODUCTLISTPERDISTRIBPOINT"
				+ " where DISTRIBUTIONPOINT_ID = ?", distributionPointID)) {
			// Each line starts as TYPE 1 with STATUS -1, quantity and minimum stock 0, FIXEDAMOUNT
			// N, and the point's norm stock level as NORMSTOCKAMOUNT; a point with an empty
			// product list gets an order without lines.
			DbUtils.update("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, STATUS,"
					+ " QUANTITY, MINSTOCK, FIXEDAMOUNT, NORMSTOCKAMOUNT) values (?, ?, ?, ?, ?, 1, -1, 0, 0, 'N', ?)", getTableNextID("INTERNETORDERLINE"), id,
					row[0], row[1], row[2], row[3]);
		}
		return id;
	}

	/** Creates, for each date, the orders of the customer's distribution points on the stock count schedule (departments between the numbers). */
	public void generateInternetOrders(ArrayList<Date> dates, long customerID, long stockCountScheduleID, long languageID1, long languageID2, long webUserID,
			long fromDepartmentNo, long toDepartmentNo, long reportRunID) throws ServerArchipelException {
		// A schedule ID of 0 or less matches points on any schedule, which is why it is bound
		// twice; department numbers are inclusive at both ends, and distinct keeps a point on
		// several schedules once.
		List<Long> dps = DbUtils.queryLongs("select distinct DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, STOCKCOUNTSCHEDULEDIST SCSD"
				+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and SCSD.DISTRIBUTIONPOINT_ID = DP.DISTRIBUTIONPOINT_ID and D.CUSTOMER_ID = ?"
				+ " and (? <= 0 or SCSD.STOCKCOUNTSCHEDULE_ID = ?) and D.DEPARTMENTNUMBER between ? and ?", customerID, stockCountScheduleID, stockCountScheduleID,
				fromDepartmentNo, toDepartmentNo);
		for (Date date : dates) {
			for (Long dp : dps) {
				// Existing orders are left alone, so running again creates only the missing ones.
				// Example: two dates and three points with one order already present create five
				// orders.
				if (getInternetOrderForDistributionPoint(date, dp) == null) {
					createOrderWithLines(dp, date, webUserID);
				}
			}
		}
	}

	/** Creates the order of the date for the distribution point given by customer, department and distribution point numbers; its ID, or -1 when there is no such point. */
	public long generateInternetOrder(long customerNumber, long departmentNumber, long distributionPointNumber, Date date) throws ServerArchipelException {
		// The -1 default stands for no point matching the three numbers.
		long dp = DbUtils.queryLong(-1, "select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D, CUSTOMER C where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and C.CUSTOMER_ID = D.CUSTOMER_ID and C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?", customerNumber,
				departmentNumber, distributionPointNumber);
		// The order gets no web user, since -1 fails the check in createOrderWithLines.
		return dp < 0 ? -1 : createOrderWithLines(dp, date, -1);
	}

	/**
	 * Begins with a space and holds one marker for the customer ID, so callers put it after and
	 * bind the customer ID at that position.
	 */
	private static final String OF_CUSTOMER = " DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D"
			+ " where D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?)";

	/** The customer's orders of the date (those of the web user when given). */
	public List<InternetOrder> getCollection(Date date, long customerID, long webUserID) throws ServerArchipelException {
		// Binding order: date, customer, then the web user twice for (? <= 0 or WEBUSER_ID = ?).
		return select(SELECT + " where ORDERDATE = ? and" + OF_CUSTOMER + " and (? <= 0 or WEBUSER_ID = ?) order by INTERNETORDER_ID", null, date, customerID,
				webUserID, webUserID);
	}

	/** The orders of the date of the distribution points on the stock count schedule (those of the web user when given). */
	public List<InternetOrder> getCollectionForSCS(Date date, long stockCountScheduleID, long webUserID) throws ServerArchipelException {
		// The schedule ID has no check that turns its filter off, unlike the web user filter,
		// which works as in getCollection.
		return select(SELECT + " where ORDERDATE = ? and DISTRIBUTIONPOINT_ID in (select SCSD.DISTRIBUTIONPOINT_ID from STOCKCOUNTSCHEDULEDIST SCSD"
				+ " where SCSD.STOCKCOUNTSCHEDULE_ID = ?) and (? <= 0 or WEBUSER_ID = ?) order by INTERNETORDER_ID", null, date, stockCountScheduleID, webUserID, webUserID);
	}

	/** The lines of the orders, per order ID. */
	public Map<Long, List<InternetOrderLine>> getIOLsForMultipleIOs(List<Long> internetOrderIDs) throws ServerArchipelException {
		Map<Long, List<InternetOrderLine>> result = new HashMap<>();
		// Returning early also avoids an in list without markers, which is not valid SQL.
		if (internetOrderIDs == null || internetOrderIDs.isEmpty()) {
			return result;
		}
		// One marker per order ID, bound in list order.
		for (InternetOrderLine line : selectLines(SELECT_LINE + " where INTERNETORDER_ID in " + addMarksInSQLStatement(internetOrderIDs.size())
				+ " order by INTERNETORDERLINE_ID", internetOrderIDs.toArray())) {
			// Lines are grouped by order ID in line ID order; orders without lines get no key.
			result.computeIfAbsent(line.getInternetOrder().getID(), k -> new ArrayList<>()).add(line);
		}
		return result;
	}

	/** The ordering deadline of the distribution point's orders on the day, or null. */
	public Time getOrderingDeadlineTimeForInternetOrder(long customerID, int dayID, long distributionPointID) throws ServerArchipelException {
		// Only the distribution point and day pick the row; when several match, the first is used.
		List<Object[]> rows = DbUtils.queryRows("select ORDERINGDEADLINETIME from STOCKCOUNTSCHEDULEDIST where DISTRIBUTIONPOINT_ID = ? and DAY_ID = ?",
				distributionPointID, dayID);
		// The value becomes a Time through its text, which Time.valueOf reads as hh:mm:ss; no row
		// or a NULL deadline gives null.
		return rows.isEmpty() || rows.get(0)[0] == null ? null : Time.valueOf(rows.get(0)[0].toString());
	}

	/**
	 * The customer's orders not processed (status below 3) up to the date, of any date without one (those of the web user when given; newWeb:
	 * those entered on the web only); their distribution points carry their department and its customer, which the callers read.
	 */
	public ArrayList<InternetOrder> getNotProcessedForCustomer(long customerID, long webUserID, boolean newWeb, Date date) throws ServerArchipelException {
		// nvl compares ORDERDATE with itself for a null date, so every dated order passes; newWeb
		// adds the check that a web user is set. Binding order: date, customer, web user twice.
		ArrayList<InternetOrder> orders = new ArrayList<>(select(SELECT + " where STATUS < 3 and ORDERDATE <= nvl(?, ORDERDATE) and" + OF_CUSTOMER
				+ " and (? <= 0 or WEBUSER_ID = ?)" + (newWeb ? " and WEBUSER_ID is not null" : "") + " order by ORDERDATE, INTERNETORDER_ID", null, date,
				customerID, webUserID, webUserID));
		// OF_CUSTOMER only matches orders with a distribution point, so getDistributionPoint is
		// set for every order here.
		for (InternetOrder io : orders) {
			// One query per order; a point without a department gets a Department with ID -1.
			Department department = new Department(DbUtils.queryLong(-1, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
					io.getDistributionPoint().getID()));
			// Each order gets its own Department and Customer objects, holding only IDs.
			department.setCustomer(new Customer(customerID));
			io.getDistributionPoint().setDepartment(department);
		}
		return orders;
	}

	/** Deletes the customer's orders that are not processed and lie in the past, with their lines. */
	public void deleteObsoleteData(long customerID) throws ServerArchipelException {
		// Orders dated before the current moment count as obsolete.
		Date today = new Date(System.currentTimeMillis());
		// Lines go first: their subquery finds the orders in INTERNETORDER, which the second
		// statement then removes.
		DbUtils.update("delete from INTERNETORDERLINE where INTERNETORDER_ID in (select INTERNETORDER_ID from INTERNETORDER where STATUS < 3 and ORDERDATE < ? and"
				+ OF_CUSTOMER + ")", today, customerID);
		DbUtils.update("delete from INTERNETORDER where STATUS < 3 and ORDERDATE < ? and" + OF_CUSTOMER, today, customerID);
	}

	/** Marks the orders as skipped (status 3, processed without variations). */
	public void skipOrders(List<Long> internetOrderIDs) throws ServerArchipelException {
		// One update per ID; an empty list does nothing.
		for (Long id : internetOrderIDs) {
			// SKIPPED = 1 tells a skipped order apart from one processed normally, both having
			// status 3.
			DbUtils.update("update INTERNETORDER set STATUS = 3, SKIPPED = 1 where INTERNETORDER_ID = ?", id);
		}
	}

	/** The order of the date for the distribution point, or null. */
	public InternetOrder getInternetOrderForDistributionPoint(Date date, long distributionPointID) throws ServerArchipelException {
		// There is no order by, so with several orders on the date the first row returned is used.
		List<InternetOrder> orders = select(SELECT + " where ORDERDATE = ? and DISTRIBUTIONPOINT_ID = ?", null, date, distributionPointID);
		if (orders.isEmpty()) {
			return null;
		}
		InternetOrder io = orders.get(0);
		// The department is attached without its customer, unlike in getNotProcessedForCustomer.
		io.getDistributionPoint().setDepartment(new Department(DbUtils.queryLong(-1, "select DEPARTMENT_ID from DISTRIBUTIONPOINT where DISTRIBUTIONPOINT_ID = ?",
				distributionPointID)));
		return io;
	}

	/** The lines of the order (those of the type of order when given: "C" counts, type 1, "O" orders, type 2). */
	public List<InternetOrderLine> getInternetOrderLines(InternetOrder internetOrder, String typeOfOrder, int deliveryDayDetermination,
			WebLanguagesDTO languages, long webUserID, long customerID) throws ServerArchipelException {
		// Any other type, including null, gives 0, which (? = 0 or TYPE = ?) turns into no filter.
		// Example: O gives 2, so only TYPE 2 lines.
		int type = "C".equals(typeOfOrder) ? 1 : ("O".equals(typeOfOrder) ? 2 : 0);
		return selectLines(SELECT_LINE + " where INTERNETORDER_ID = ? and (? = 0 or TYPE = ?) order by INTERNETORDERLINE_ID", internetOrder.getID(), type, type);
	}

	/** The distribution point's orders not processed (status below 3), with their lines. */
	public List<InternetOrder> getNotProcessedForDistrPoint(long distributionPointID) throws ServerArchipelException {
		// Ordered by order date, oldest first.
		List<InternetOrder> orders = select(SELECT + " where STATUS < 3 and DISTRIBUTIONPOINT_ID = ? order by ORDERDATE", null, distributionPointID);
		for (InternetOrder io : orders) {
			// One line query per order.
			io.setInternetOrderLines(selectLines(SELECT_LINE + " where INTERNETORDER_ID = ? order by INTERNETORDERLINE_ID", io.getID()));
		}
		return orders;
	}

	/** Stores the line of the order; creates it when it is new (ID 0 or less) or when create is asked. */
	public void createOrStoreLine(long internetOrderID, InternetOrderLine line, boolean create) throws ServerArchipelException {
		// The ten values follow the column order shared by the insert after its two IDs and by the
		// update's set list.
		Object[] values = {DbUtils.idOf(line.getProduct()), DbUtils.idOf(line.getSizeDefinition()), DbUtils.idOf(line.getFinishingMethod()), line.getType(),
				line.getStatus(), line.getQuantity(), line.getMinStock(), line.isFixedAmount() ? "Y" : "N", line.getNormStockAmount(), line.getStandardDeliveryAmount()};
		// With create true an existing line gets a new ID and is inserted as a new row; its old
		// row is not touched.
		if (create || line.getID() <= 0) {
			line.setID(getTableNextID("INTERNETORDERLINE"));
			// Twelve parameters: the new line ID, the order ID, then the ten values, matching
			// getParams(12).
			Object[] params = new Object[values.length + 2];
			params[0] = line.getID();
			params[1] = internetOrderID;
			System.arraycopy(values, 0, params, 2, values.length);
			DbUtils.update("insert into INTERNETORDERLINE (INTERNETORDERLINE_ID, INTERNETORDER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, TYPE, STATUS,"
					+ " QUANTITY, MINSTOCK, FIXEDAMOUNT, NORMSTOCKAMOUNT, STANDARDDELIVERYAMOUNT) values (" + getParams(12) + ")", params);
		} else {
			// Eleven parameters: the ten values and the line ID for the where clause;
			// internetOrderID is not used, so a stored line stays with its order.
			Object[] params = new Object[values.length + 1];
			System.arraycopy(values, 0, params, 0, values.length);
			params[values.length] = line.getID();
			DbUtils.update("update INTERNETORDERLINE set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, TYPE = ?, STATUS = ?, QUANTITY = ?,"
					+ " MINSTOCK = ?, FIXEDAMOUNT = ?, NORMSTOCKAMOUNT = ?, STANDARDDELIVERYAMOUNT = ? where INTERNETORDERLINE_ID = ?", params);
		}
	}

	/** Deletes the lines of the product, size and finishing method from the distribution point's orders that are not processed. */
	public void deleteNotProcessedForDistrPoint(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		// Parameter order follows the markers: product, size, finishing method, then the
		// distribution point.
		DbUtils.update("delete from INTERNETORDERLINE where PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and INTERNETORDER_ID in"
				+ " (select IO.INTERNETORDER_ID from INTERNETORDER IO where IO.STATUS < 3 and IO.DISTRIBUTIONPOINT_ID = ?)", productID, sizeDefinitionID,
				finishingMethodID, distributionPointID);
	}

	/** The standard delivery amount of the standard delivery line on the order date: the line's amount, or the given one when the line has none. */
	public int returnStdAmount(long standardDeliveryLineID, Date date, long customerID, long departmentID, Integer standardDeliveryAmount) throws ServerArchipelException {
		// -1 stands for no line; an amount of 0 or more from the line wins.
		long amount = DbUtils.queryLong(-1, "select AMOUNT from STANDARDDELIVERYLINE where STANDARDDELIVERYLINE_ID = ?", standardDeliveryLineID);
		// Example: no line and a given amount of 5 return 5; no line and null return 0.
		return amount >= 0 ? (int) amount : (standardDeliveryAmount == null ? 0 : standardDeliveryAmount);
	}

	/** Queues an e-mail (an EmailDocument of status 1) to the distribution point's e-mail address with its future delivery variations per product. */
	public void emailFutureDeliveryQty(long distributionPointID) throws ServerArchipelException {
		List<Object[]> address = DbUtils.queryRows("select DP.EMAIL, D.CUSTOMER_ID from DISTRIBUTIONPOINT DP, DEPARTMENT D where D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and DP.DISTRIBUTIONPOINT_ID = ?", distributionPointID);
		// Without a point or an e-mail address nothing is queued.
		if (address.isEmpty() || address.get(0)[0] == null) {
			return;
		}
		StringBuilder body = new StringBuilder();
		// Only unprocessed variations (PROCESSED N) from today on are summed per product code and
		// date; order by 2, 1 sorts by date, then code.
		for (Object[] row : DbUtils.queryRows("select P.CODE, DV.DELIVERYDATE, sum(DV.AMOUNT) from DELIVERYVARIATIONS DV, PRODUCT P where P.PRODUCT_ID = DV.PRODUCT_ID"
				+ " and DV.DISTRIBUTIONPOINT_ID = ? and DV.PROCESSED = 'N' and DV.DELIVERYDATE >= ? group by P.CODE, DV.DELIVERYDATE order by 2, 1",
				distributionPointID, new Date(System.currentTimeMillis()))) {
			// Each body line reads date, code and summed amount, separated by tabs; with no
			// variations the body is empty but the e-mail is still queued.
			body.append(row[1]).append('\t').append(row[0]).append('\t').append(row[2]).append('\n');
		}
		EmailDocument ed = new EmailDocument();
		// The plant comes from the current session's business unit.
		ed.setPlant(getSession().getCurrentBusinessUnit().getPlant());
		ed.setToAddress((String) address.get(0)[0]);
		ed.setStatus(EmailDocument.STATUS_READYTOSEND);
		ed.setSubject("Future deliveries");
		ed.setBody(body.toString());
		ed.setSource("Internet orders");
		// The customer link takes the customer ID of the point's department.
		ed.setCustomerLink(new CustomerLink(DbUtils.asLong(address.get(0)[1])));
		// Creation goes through the persistence delegate registered for EmailDocument.
		PersistenceDelegate.getPersistenceDelegateByPO(EmailDocument.class).create(ed);
	}
}
