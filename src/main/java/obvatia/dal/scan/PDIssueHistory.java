/*
 * Stores and reads ISSUEHISTORY rows, one per issue of goods, and supplies the finders and updates
 * the invoicing and scan code need. bind and read walk the 23 FIELDS columns in one fixed order.
 * On the way in they turn referenced objects into ids, and on the way out they turn ids back into
 * id-only objects, mapping an SQL NULL to a null reference. Every finder goes through query, which
 * binds criteria values before extra parameters. Invoicing first finds uninvoiced lines with
 * getLinesToInvoice, then marks them with one of the setLinesToInvoiced methods.
 */
package obvatia.dal.scan;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for ISSUEHISTORY: each issue of garments to a wearer or customer, with its charge status. */
@Repository
public class PDIssueHistory extends PersistenceDelegate<IssueHistory> {

	/**
	 * There are 23 columns, and their order must match STORE's set list, bind and read.
	 * getParams(24) counts them plus the id.
	 */
	static final String FIELDS = "CURRENCY_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, FROMNONUNIQUESTOCK, INVOICEHEADERID, INVOICEDBUSINESSUNIT_ID, ISSUEGRADE_ID, ISSUESTATUS, ORIGINALGRADE_ID, ORIGINALSTOCKDEFPERITEM_ID, PREPCHARGE, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STOCKROOM_ID, STOCKROOMLOCATION_ID, SUBSTITUTEPRODUCT_ID, SUBSTITUTESIZEDEFINITION_ID, WEAREREMPLOYMENT_ID, WORKORDER_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDIssueHistory() {
		CREATE = "insert into ISSUEHISTORY (ISSUEHISTORY_ID, " + FIELDS + ") values (" + getParams(24) + ")";
		STORE = "update ISSUEHISTORY set CURRENCY_ID = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, FROMNONUNIQUESTOCK = ?, INVOICEHEADERID = ?, INVOICEDBUSINESSUNIT_ID = ?, ISSUEGRADE_ID = ?, ISSUESTATUS = ?, ORIGINALGRADE_ID = ?, ORIGINALSTOCKDEFPERITEM_ID = ?, PREPCHARGE = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QUANTITY = ?, SIZEDEFINITION_ID = ?, STOCKROOM_ID = ?, STOCKROOMLOCATION_ID = ?, SUBSTITUTEPRODUCT_ID = ?, SUBSTITUTESIZEDEFINITION_ID = ?, WEAREREMPLOYMENT_ID = ?, WORKORDER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ISSUEHISTORY_ID = ?";
		LOAD = "select ISSUEHISTORY_ID, " + FIELDS + " from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
		REMOVE = "delete from ISSUEHISTORY where ISSUEHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, IssueHistory po, long sysUserID) throws Exception {
		// The id is drawn before the insert, bound at 1, and set on po only once executeUpdate
		// returns, so a failed insert leaves po unchanged.
		long id = getTableNextID(Transaction.getConnection(), "ISSUEHISTORY");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, IssueHistory po, long sysUserID) throws Exception {
		// bind fills parameters 1 to 23 and returns 24, the position of the where-clause id. An
		// update that touches no row means the id is gone, and it is raised as an SQLException.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, IssueHistory po, long sysUserID) throws SQLException {
		// References are bound with setObject using the id from DbUtils.idOf, whereas the
		// primitive columns below use typed setters.
		stmt.setObject(idx++, DbUtils.idOf(po.getCurrency()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(idx++, DbUtils.idOf(po.getDistributionPoint()));
		// Stored as Y or N; read treats anything but Y, NULL included, as false.
		stmt.setString(idx++, po.isFromNonUniqueStock() ? "Y" : "N");
		// Written as a plain int, so the column holds a number even before invoicing. This is why
		// getLinesToInvoice accepts both NULL and 0 as not invoiced.
		stmt.setInt(idx++, po.getInvoiceHeaderID());
		stmt.setObject(idx++, DbUtils.idOf(po.getInvoicedBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getIssueGrade()));
		stmt.setInt(idx++, po.getIssueStatus());
		stmt.setObject(idx++, DbUtils.idOf(po.getOriginalGrade()));
		stmt.setObject(idx++, DbUtils.idOf(po.getOriginalStockDefPerItem()));
		stmt.setDouble(idx++, po.getPrepCharge());
		stmt.setObject(idx++, DbUtils.idOf(po.getProcessBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setInt(idx++, po.getQuantity());
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getStockRoom()));
		stmt.setObject(idx++, DbUtils.idOf(po.getStockRoomLocation()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSubstituteProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSubstituteSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmployment()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWorkOrder()));
		// The audit columns come from the caller's user id and the clock, overwriting po's values
		// on every create or store.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, IssueHistory po) throws SQLException {
		// wasNull reports only on the column read last, so each getLong must be followed at once
		// by its wasNull check, or the null test lands on the wrong column. Example: a NULL
		// CURRENCY_ID makes getLong return 0 and wasNull return true, giving a null currency
		// rather than a Currency with id 0.
		long currencyID = rs.getLong(idx++);
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(distributionPointID));
		po.setFromNonUniqueStock("Y".equals(rs.getString(idx++)));
		// getInt gives 0 for NULL, so a NULL invoice header reads as 0.
		po.setInvoiceHeaderID(rs.getInt(idx++));
		long invoicedBusinessUnitID = rs.getLong(idx++);
		po.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(invoicedBusinessUnitID));
		long issueGradeID = rs.getLong(idx++);
		po.setIssueGrade(rs.wasNull() ? null : new QualityGrade(issueGradeID));
		po.setIssueStatus(rs.getInt(idx++));
		long originalGradeID = rs.getLong(idx++);
		po.setOriginalGrade(rs.wasNull() ? null : new QualityGrade(originalGradeID));
		long originalStockDefPerItemID = rs.getLong(idx++);
		po.setOriginalStockDefPerItem(rs.wasNull() ? null : new StockDefinitionPerItem(originalStockDefPerItemID));
		// PREPCHARGE, and QUANTITY below, read NULL as 0, since no wasNull check follows them.
		po.setPrepCharge(rs.getDouble(idx++));
		long processBusinessUnitID = rs.getLong(idx++);
		po.setProcessBusinessUnit(rs.wasNull() ? null : new BusinessUnit(processBusinessUnitID));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		po.setQuantity(rs.getInt(idx++));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		long stockRoomID = rs.getLong(idx++);
		po.setStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
		long stockRoomLocationID = rs.getLong(idx++);
		po.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockRoomLocationID));
		long substituteProductID = rs.getLong(idx++);
		po.setSubstituteProduct(rs.wasNull() ? null : new Product(substituteProductID));
		long substituteSizeDefinitionID = rs.getLong(idx++);
		po.setSubstituteSizeDefinition(rs.wasNull() ? null : new SizeDefinition(substituteSizeDefinitionID));
		long wearerEmploymentID = rs.getLong(idx++);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(wearerEmploymentID));
		long workOrderID = rs.getLong(idx++);
		po.setWorkOrder(rs.wasNull() ? null : new WorkOrder(workOrderID));
		// SYSTEMUSER_ID also reads NULL as 0; TIMESTAMP reads NULL as null.
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, IssueHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id, so the fields start at 2. Only the result set is closed; the
			// statement is the caller's.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<IssueHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select ISSUEHISTORY_ID, " + FIELDS + " from ISSUEHISTORY" + (where == null ? "" : " where " + where) + " order by ISSUEHISTORY_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<IssueHistory> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<IssueHistory> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take parameters 1 to getNoConditions(), then the params follow. For
			// example, with 3 conditions the first param is bound at 4. Callers passing null
			// criteria start their params at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				IssueHistory po = new IssueHistory(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; the result set and statement are closed in
			// every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Sets the date on which the unique item's open issue came into circulation (its first inscan after the issue). */
	public void updateInCirculationDate(long uniqueItemID, Date inCirculationDate) throws ServerArchipelException {
		// The is-null guard makes the first date stick: later calls for the same item change
		// nothing. Every row of the item still without a date is set, not just one.
		DbUtils.update("update ISSUEHISTORY set INCIRCULATIONDATE = ? where UNIQUEITEM_ID = ? and INCIRCULATIONDATE is null", inCirculationDate, uniqueItemID);
	}

	/** The issues of the items on the shipment list lines. */
	public List<IssueHistory> getItemsOnShipmentList(List<DTONumber> shipmentListLineIDs) throws ServerArchipelException {
		List<IssueHistory> result = new ArrayList<>();
		// One query runs per line id, and results are appended in the list's order, sorted by id
		// within each line. A repeated id repeats its rows, and an empty list gives an empty
		// result. A null list throws NullPointerException in the loop.
		for (DTONumber sllID : shipmentListLineIDs) {
			result.addAll(query("select ISSUEHISTORY_ID, " + FIELDS + " from ISSUEHISTORY where SHIPMENTLISTLINE_ID = ? order by ISSUEHISTORY_ID", null, sllID.getNumber()));
		}
		return result;
	}

	/** The issues made for the work order. */
	public List<IssueHistory> getIssuedItemsForWorkOrder(long workOrderID) throws ServerArchipelException {
		// No criteria and a single param, so workOrderID is bound at 1.
		return query("select ISSUEHISTORY_ID, " + FIELDS + " from ISSUEHISTORY where WORKORDER_ID = ? order by ISSUEHISTORY_ID", null, workOrderID);
	}

	/** The customer's issue histories not invoiced yet, issued by the invoice date, of the business unit (or not bound to one). */
	public List<IssueHistory> getLinesToInvoice(BusinessUnit businessUnit, Customer customer, java.util.Date invoiceDate, boolean fromProcess, boolean b) throws ServerArchipelException {
		// coalesce lets both NULL and 0 mean not invoiced. Adding 86,400,000 ms and comparing with
		// < takes everything up to the end of the invoice day when the date is at midnight. A null
		// business unit binds NULL, which the equality never matches, so only rows without an
		// invoiced business unit are then returned.
		return query("select ISSUEHISTORY_ID, " + FIELDS + " from ISSUEHISTORY where CUSTOMER_ID = ? and coalesce(INVOICEHEADERID, 0) = 0 and TIMESTAMP < ?"
				+ " and (INVOICEDBUSINESSUNIT_ID is null or INVOICEDBUSINESSUNIT_ID = ?) order by ISSUEHISTORY_ID", null, customer.getID(),
				new java.sql.Timestamp(invoiceDate.getTime() + 24L * 3600 * 1000), businessUnit == null ? null : businessUnit.getID());
	}

	/** The issue histories are on the invoice. */
	public void setLinesToInvoiced(ArrayList<IssueHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list marks nothing. invoiceHeader is only dereferenced inside the loop, so an
		// empty list needs no header.
		if (lines == null) {
			return;
		}
		for (IssueHistory line : lines) {
			// Each line is its own update, in list order, writing the header id into the same
			// column getLinesToInvoice tests.
			DbUtils.update("update ISSUEHISTORY set INVOICEHEADERID = ? where ISSUEHISTORY_ID = ?", invoiceHeader.getID(), line.getID());
		}
	}

	/** The issue histories charged for a special size are on the invoice. */
	public void setLinesToInvoicedForSpecialSizeCharge(ArrayList<IssueHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Same update as setLinesToInvoiced, so the kind of charge is not recorded on the row.
		setLinesToInvoiced(lines, invoiceHeader);
	}

	/** The issue histories charged for an exchange are on the invoice. */
	public void setLinesToInvoicedForExchangeCharge(ArrayList<IssueHistory> lines, obvatia.bl.billing.InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Same update as setLinesToInvoiced; it writes INVOICEHEADERID only.
		setLinesToInvoiced(lines, invoiceHeader);
	}
}
