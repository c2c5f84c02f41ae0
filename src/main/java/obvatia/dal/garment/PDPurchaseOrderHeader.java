/*
 * Maps purchase order headers to PURCHASEORDERHEADER through the inherited PersistenceDelegate
 * cycle. The constructor sets the SQL texts, and create, store and loadInfo bind or read their
 * placeholders in the column order of FIELDS, shared through bindFields. Loading a header also
 * loads all its lines through the PDPurchaseOrderLine bean, so one header read costs a query for
 * the header plus queries for each line, product and size. The other methods are set-based queries
 * and updates over the orders of a stock room, business unit or plant, and a copy of imported
 * contract orders.
 */
package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the purchase orders (PURCHASEORDERHEADER) of the stock rooms to their suppliers; the lines are in PURCHASEORDERLINE. */
@Repository
public class PDPurchaseOrderHeader extends PersistenceDelegate<PurchaseOrderHeader> {

	/**
	 * This column order fixes the placeholder order for CREATE, STORE and LOAD alike, and
	 * bindFields and loadInfo index by it. A column added or moved here must be added or moved in
	 * both methods.
	 */
	private static final String FIELDS = "PURCHASEORDERNUMBER, PURCHASEORDERTYPE, STOCKROOM_ID, SUPPLIER_ID, CUSTOMER_ID, STATUS_ID, EXPORTBATCHNUMBER, REMARK";

	public PDPurchaseOrderHeader() {
		// the business unit is the one that manages the stock room, the order and requested dates the day it is made: the gateway selects on these and pages on TIMESTAMP
		CREATE = "insert into PURCHASEORDERHEADER (PURCHASEORDERHEADER_ID, " + FIELDS + ", BUSINESSUNIT_ID, ORDERDATE, REQUESTEDDATE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, (select MANAGEDBYBU_ID from STOCKROOM where STOCKROOM_ID = ?), ?, ?, ?, ?)";
		// Replacing each comma by " = ?," turns the list into "PURCHASEORDERNUMBER = ?, ...,
		// EXPORTBATCHNUMBER = ?, REMARK = ?". That gives eight placeholders, with the ID as the
		// ninth.
		STORE = "update PURCHASEORDERHEADER set " + FIELDS.replace(",", " = ?,") + " = ? where PURCHASEORDERHEADER_ID = ?";
		LOAD = "select " + FIELDS + " from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ? for update";
		REMOVE = "delete from PURCHASEORDERHEADER where PURCHASEORDERHEADER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection before the insert. The
		// placeholders then run 1 for the ID, 2 to 9 for the fields, 10 for the stock room of the
		// business unit subquery, 11 and 12 for the two dates, 13 for the user and 14 for the
		// time.
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEORDERHEADER");
		stmt.setLong(1, id);
		int i = bindFields(stmt, 2, po);
		// The stock room is bound a second time, after placeholder 4 in bindFields, because the
		// subquery at placeholder 10 needs its own value to find the managing business unit.
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoom()));
		stmt.setDate(i++, ABSDateUtils.getTruncSysdate());
		stmt.setDate(i++, ABSDateUtils.getTruncSysdate());
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		// The ID is put on the object only after executeUpdate returns, so an insert that throws
		// leaves the object without it.
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderHeader po, long sysUserID) throws Exception {
		// bindFields fills placeholders 1 to 8 and returns 9, the WHERE placeholder that takes the
		// ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		// Zero rows updated means the ID is not in the table. It is raised as the same
		// SQLException with vendor code 1403 that loadInfo throws for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the eight FIELDS columns starting at index i and returns the next free index, so
	 * callers place what follows without counting. Reference IDs are bound with setObject, as
	 * DbUtils.idOf gives them.
	 */
	private int bindFields(PreparedStatement stmt, int i, PurchaseOrderHeader po) throws SQLException {
		stmt.setInt(i++, po.getPurchaseOrderNumber());
		stmt.setInt(i++, po.getPurchaseorderType());
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoom()));
		stmt.setObject(i++, DbUtils.idOf(po.getSupplier()));
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setObject(i++, DbUtils.idOf(po.getStatus()));
		stmt.setLong(i++, po.getExportBatchnumber());
		stmt.setString(i++, po.getRemark());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderHeader po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPurchaseOrderNumber(rs.getInt(1));
			po.setPurchaseorderType(rs.getInt(2));
			// getObject is checked first because getLong yields 0 for SQL NULL. A null column
			// leaves the reference null; otherwise the reference is a new object that holds only
			// the ID, with its other fields not loaded.
			po.setStockRoom(rs.getObject(3) == null ? null : new StockRoom(rs.getLong(3)));
			po.setSupplier(rs.getObject(4) == null ? null : new Supplier(rs.getLong(4)));
			po.setCustomer(rs.getObject(5) == null ? null : new Customer(rs.getLong(5)));
			po.setStatus(rs.getObject(6) == null ? null : new Status(rs.getLong(6)));
			po.setExportBatchnumber(rs.getLong(7));
			po.setRemark(rs.getString(8));
			// Each header load reads all of its lines, each with its product and size, so this one
			// call can issue many queries. The line delegate is fetched as a bean from Main.
			po.setAllPurchaseOrderLines(obvatia.bl.Main.getBean(PDPurchaseOrderLine.class).getPurchaseOrderLinesForExportKardexShuttle(po.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PurchaseOrderHeader> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not read: every header is loaded in ascending ID order, each with its
		// lines.
		return load(DbUtils.queryLongs("select PURCHASEORDERHEADER_ID from PURCHASEORDERHEADER order by PURCHASEORDERHEADER_ID"));
	}

	/**
	 * Loads each ID through the inherited loadInfo, in the order the IDs are given. That is one
	 * query per header plus the queries for its lines.
	 */
	private List<PurchaseOrderHeader> load(List<Long> ids) throws ServerArchipelException {
		List<PurchaseOrderHeader> result = new ArrayList<>();
		for (long id : ids) {
			PurchaseOrderHeader po = new PurchaseOrderHeader(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The ID of the purchase order with the number whose stock room services the business unit, or -1. */
	public long findUniqueByNumberAndBusinessUnit(long poNr, long businessUnitID) throws ServerArchipelException {
		// The join keeps only orders whose stock room services the business unit. When several
		// orders share the number, min picks the lowest ID. The -1 is the default handed to
		// queryLong.
		return DbUtils.queryLong(-1, "select min(poh.PURCHASEORDERHEADER_ID) from PURCHASEORDERHEADER poh, STOCKROOMSSERVICINGBU ssb where "
				+ "ssb.STOCKROOM_ID = poh.STOCKROOM_ID and poh.PURCHASEORDERNUMBER = ? and ssb.BUSINESSUNIT_ID = ?", poNr, businessUnitID);
	}

	/** The purchase order lines of the stock definition's product size into its stock room (only those still open, when onlyInProgress). */
	public List<PurchaseOrderLine> getStockRoomCollection(long stockDefinitionPerItemID, long customerID, boolean onlyInProgress) throws ServerArchipelException {
		List<PurchaseOrderLine> result = new ArrayList<>();
		// customerID is bound twice, and a value of 0 or less drops the customer filter. With "Y",
		// a line is kept only while received plus cancelled, with NULL as 0, is below ordered. For
		// example, ordered 10, received 6 and cancelled 3 gives 9, so the line is kept; with
		// cancelled 4 the sum reaches 10 and the line is dropped.
		for (long id : DbUtils.queryLongs("select pol.PURCHASEORDERLINE_ID from PURCHASEORDERLINE pol, PURCHASEORDERHEADER poh, STOCKDEFINITIONPERITEM sdi "
				+ "where poh.PURCHASEORDERHEADER_ID = pol.PURCHASEORDERHEADER_ID and sdi.STOCKDEFINITIONPERITEM_ID = ? and poh.STOCKROOM_ID = sdi.STOCKROOM_ID "
				+ "and pol.PRODUCT_LINK_ID = sdi.PRODUCT_LINK_ID and pol.SIZEDEFINITION_LINK_ID = sdi.SIZEDEFINITION_LINK_ID and (? <= 0 or poh.CUSTOMER_ID = ?) "
				+ "and (? = 'N' or nvl(pol.QUANTITYRECEIVED, 0) + nvl(pol.QUANTITYCANCELLED, 0) < nvl(pol.QUANTITYORDERED, 0)) order by poh.PURCHASEORDERNUMBER",
				stockDefinitionPerItemID, customerID, customerID, onlyInProgress ? "Y" : "N")) {
			PurchaseOrderLine pol = new PurchaseOrderLine(id);
			// Although this sits on the header delegate, it returns lines. Each line is read in
			// full by genericLoadInfo after the ID query, in purchase order number order.
			genericLoadInfo(pol);
			result.add(pol);
		}
		return result;
	}

	/** Closes the purchase orders of the plant's stock rooms of which every line is received or cancelled (the stock is delivered). */
	public void processStockDelivery(PlantProcess plantProcess) throws ServerArchipelException {
		DbUtils.update("update PURCHASEORDERHEADER poh set CLOSED = 'Y' where nvl(CLOSED, 'N') = 'N' and STOCKROOM_ID in (select sr.STOCKROOM_ID from STOCKROOM sr, "
				+ "BUSINESSUNIT bu where bu.BUSINESSUNIT_ID = sr.MANAGEDBYBU_ID and bu.PLANT_ID = ?) and exists (select 1 from PURCHASEORDERLINE pol "
				+ "where pol.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID) and not exists (select 1 from PURCHASEORDERLINE pol where "
				+ "pol.PURCHASEORDERHEADER_ID = poh.PURCHASEORDERHEADER_ID and nvl(pol.QUANTITYRECEIVED, 0) + nvl(pol.QUANTITYCANCELLED, 0) < nvl(pol.QUANTITYORDERED, 0))", plantProcess.getPlant().getID());
	}

	/** Takes the contract purchase orders delivered into IMPORTCONTRACTPURCHASEORDER into CONTRACTPURCHASEORDER, and marks them imported. */
	public void processImportContractPurchaseOrder() throws SQLException {
		// All three statements run on the transaction's connection, so the inserts and marks join
		// the caller's transaction. Nothing here commits.
		java.sql.Connection conn = Transaction.getConnection();
		PreparedStatement select = null;
		PreparedStatement insert = null;
		PreparedStatement mark = null;
		ResultSet rs = null;
		try {
			select = conn.prepareStatement("select IMPORTCONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, PRODUCT_ID, FINISHINGMETHOD_ID, PURCHASEORDERNUMBER, "
					+ "STARTDATE, ENDDATE from IMPORTCONTRACTPURCHASEORDER where nvl(IMPORTED, 'N') = 'N' order by IMPORTCONTRACTPURCHASEORDER_ID");
			insert = conn.prepareStatement("insert into CONTRACTPURCHASEORDER (CONTRACTPURCHASEORDER_ID, CONTRACT_ID, CUSTOMER_ID, PRODUCT_ID, "
					+ "FINISHINGMETHOD_ID, PURCHASEORDERNUMBER, STARTDATE, ENDDATE) values (?, ?, ?, ?, ?, ?, ?, ?)");
			mark = conn.prepareStatement("update IMPORTCONTRACTPURCHASEORDER set IMPORTED = 'Y' where IMPORTCONTRACTPURCHASEORDER_ID = ?");
			rs = select.executeQuery();
			while (rs.next()) {
				// Each copied row gets a fresh ID. Select columns 2 to 8 line up one to one with
				// insert placeholders 2 to 8, so the column lists of both statements must change
				// together.
				insert.setLong(1, getTableNextID(conn, "CONTRACTPURCHASEORDER"));
				for (int col = 2; col <= 8; col++) {
					insert.setObject(col, rs.getObject(col));
				}
				insert.executeUpdate();
				// A row is marked only after its insert has run. An insert that throws leaves that
				// row and the rows after it unmarked, so the nvl(IMPORTED, 'N') = 'N' filter picks
				// them up again on the next run.
				mark.setLong(1, rs.getLong(1));
				mark.executeUpdate();
			}
		} finally {
			DbUtils.close(rs, select, insert, mark);
		}
	}
}
