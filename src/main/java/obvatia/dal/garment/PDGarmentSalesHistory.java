/*
 * Maps GarmentSalesHistory objects to GARMENTSALESHISTORY rows and marks them invoiced. create,
 * store and loadInfo share the FIELDS column order through bindFields. A line counts as uninvoiced
 * while its INVOICEHEADER_ID is null. getLinesToInvoice finds a customer's uninvoiced lines, and
 * the setLinesToInvoiced methods then write the invoice header's ID onto them, which keeps a line
 * out of later invoice runs.
 */
package obvatia.dal.garment;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the garments sold to customers (GARMENTSALESHISTORY), to be invoiced. */
@Repository
public class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> {

	private static final String FIELDS = "WORKORDER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, QUANTITY, SALESPRICE, SALESDATE, INVOICEHEADER_ID";

	public PDGarmentSalesHistory() {
		// Nine parameters: the new ID first, then the eight FIELDS.
		CREATE = "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTSALESHISTORY set " + FIELDS.replace(",", " = ?,") + " = ? where GARMENTSALESHISTORY_ID = ?";
		LOAD = "select " + FIELDS + " from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
		REMOVE = "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentSalesHistory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "GARMENTSALESHISTORY");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GarmentSalesHistory po, long sysUserID) throws Exception {
		// The ID goes into the ninth parameter, the index bindFields returns after the eight
		// fields.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, GarmentSalesHistory po) throws SQLException {
		// IDs of 0 or below are written as SQL NULL, and loadInfo reads NULL back as 0 through
		// getLong, so 0 and NULL both mean no reference.
		stmt.setObject(i++, po.getWorkOrderID() > 0 ? po.getWorkOrderID() : null);
		stmt.setObject(i++, po.getCustomerID() > 0 ? po.getCustomerID() : null);
		stmt.setObject(i++, po.getProductID() > 0 ? po.getProductID() : null);
		stmt.setObject(i++, po.getSizeDefinitionID() > 0 ? po.getSizeDefinitionID() : null);
		stmt.setInt(i++, po.getQuantity());
		stmt.setDouble(i++, po.getSalesPrice());
		// A null sales date is stored as NULL; otherwise the Date's milliseconds become a
		// Timestamp.
		stmt.setTimestamp(i++, po.getSalesDate() == null ? null : new Timestamp(po.getSalesDate().getTime()));
		// Keeping a missing invoice header as NULL matters, because the invoicing queries select
		// lines with INVOICEHEADER_ID is null, and a stored 0 would keep a line out of them.
		stmt.setObject(i++, po.getInvoiceHeaderID() > 0 ? po.getInvoiceHeaderID() : null);
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentSalesHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setWorkOrderID(rs.getLong(1));
			po.setCustomerID(rs.getLong(2));
			po.setProductID(rs.getLong(3));
			po.setSizeDefinitionID(rs.getLong(4));
			po.setQuantity(rs.getInt(5));
			po.setSalesPrice(rs.getDouble(6));
			// getTimestamp returns null for a NULL column, so the sales date can come back null.
			po.setSalesDate(rs.getTimestamp(7));
			po.setInvoiceHeaderID(rs.getLong(8));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<GarmentSalesHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return load(DbUtils.queryLongs("select GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY order by GARMENTSALESHISTORY_ID"));
	}

	private List<GarmentSalesHistory> load(List<Long> ids) throws ServerArchipelException {
		List<GarmentSalesHistory> result = new ArrayList<>();
		for (long id : ids) {
			GarmentSalesHistory po = new GarmentSalesHistory(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	public boolean existsGarmentSalesHistory(long workOrderID) throws ServerArchipelException {
		// True when any sales line, invoiced or not, refers to the work order.
		return DbUtils.queryLong(0, "select count(*) from GARMENTSALESHISTORY where WORKORDER_ID = ?", workOrderID) > 0;
	}

	/** The customer's sales up to the invoice date that are not invoiced yet. */
	public List<GarmentSalesHistory> getLinesToInvoice(BusinessUnit bu, Customer customer, Date invoiceDate, boolean fromProcess) throws ServerArchipelException {
		// Takes sales dated up to and including the invoice date, where a null date means now;
		// lines come back oldest first.
		return load(DbUtils.queryLongs("select GARMENTSALESHISTORY_ID from GARMENTSALESHISTORY where CUSTOMER_ID = ? and INVOICEHEADER_ID is null "
				+ "and SALESDATE <= ? order by SALESDATE", customer.getID(), invoiceDate == null ? new Date() : invoiceDate));
	}

	public void setLinesToInvoiced(List<GarmentSalesHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (GarmentSalesHistory gsh : lines) {
			// Runs one update per line, in list order, and sets the header whatever the line's
			// current INVOICEHEADER_ID is.
			DbUtils.update("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ? where GARMENTSALESHISTORY_ID = ?", invoiceHeader.getID(), gsh.getID());
		}
	}

	public void setLinesToInvoicedForSalesOrder(List<GarmentSalesHistory> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		setLinesToInvoiced(lines, invoiceHeader);
	}

	/** Marks the sales of the work orders as invoiced. */
	public void setLinesToInvoicedForWO(List<WorkOrder> workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		for (WorkOrder wo : workOrders) {
			// The is null condition leaves lines already on another invoice untouched, so calling
			// this again for the same work orders changes nothing.
			DbUtils.update("update GARMENTSALESHISTORY set INVOICEHEADER_ID = ? where WORKORDER_ID = ? and INVOICEHEADER_ID is null", invoiceHeader.getID(),
					wo.getID());
		}
	}
}
