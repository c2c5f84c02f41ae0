/*
 * Maps label entries of the print queues between PrintQueue objects and the PRINTQUEUE table. All
 * of its SQL is built from one FIELDS list, so the insert, update and select share one column
 * order. bind writes the 31 fields from a given start position, and read takes them back from
 * position 2. After the fields come two computed columns: whether UNIQUEITEMNONPOOL holds the
 * unique item, and the label printer's print directory. References are stored and read as IDs.
 * loadDetails fills the customer and product through their own delegates, and getWorkstation
 * resolves the entry's station number to a workstation.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.LabelPrinter;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.product.PDProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the labels in the print queues of the label printers (PRINTQUEUE). The referenced
 * objects are read with their IDs only (the label printer with its print directory; the details: customer and product); a unique item is a non pool item when UNIQUEITEMNONPOOL holds
 * it, else a pool item.
 */
@Repository
public class PDPrintQueue extends PersistenceDelegate<PrintQueue> {

	/**
	 * CREATE, STORE, SELECT, bind and read all share this column order. The ", " separators matter
	 * because SELECT and STORE are built by replacing text at them.
	 */
	private static final String FIELDS = "UNIQUEITEM_ID, WEAREREMPLOYMENT_ID, LABELPRINTER_ID, LABELLAYOUT_ID, LABELTYPE, PRINTQUEUETYPE, STATUS, "
			+ "QUANTITY, PROCESSED, CREATIONDATE, ISSUEDATE, STATIONNUMBER, BUSINESSUNIT_ID, INVOICEDBUSINESSUNIT_ID, INVOICENUMBER, "
			+ "GARMENTSEQUENCENUMBER, CUSTOMER_ID, CUSTOMEROWNED, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, REASONCODE_ID, "
			+ "STERILIZATIONRUN_ID, AMOUNT, PRICE, CHARGEABLE, PATCHING, PREPRINTED, CLIENTDELIVERYNOTE_ID, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Must equal the number of names in FIELDS. The placeholder count, the ID position in STORE
	 * and the positions of the computed columns in read are all derived from it.
	 */
	private static final int FIELD_COUNT = 31;

	/**
	 * Replacing ", " puts T. before every field. The result columns are: 1 the ID, 2 to 32 the
	 * fields, 33 (FIELD_COUNT + 2) the count of non pool rows for the unique item, and 34
	 * (FIELD_COUNT + 3) the print directory.
	 */
	private static final String SELECT = "select T.PRINTQUEUE_ID, T." + FIELDS.replace(", ", ", T.")
			+ ", (select count(*) from UNIQUEITEMNONPOOL N where N.UNIQUEITEM_ID = T.UNIQUEITEM_ID)"
			+ ", (select L.PRINTDIRECTORY from LABELPRINTER L where L.LABELPRINTER_ID = T.LABELPRINTER_ID) from PRINTQUEUE T";

	/**
	 * Only loadDetails uses these delegates.
	 */
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;

	public PDPrintQueue() {
		// "?" plus 31 copies of ", ?" gives 32 placeholders: the ID first, then the fields.
		CREATE = "insert into PRINTQUEUE (PRINTQUEUE_ID, " + FIELDS + ") values (?" + ", ?".repeat(FIELD_COUNT) + ")";
		// Turns "A, B" into "A = ?, B" and then appends " = ?", so each of the 31 fields gets a
		// placeholder and the ID lands at 32.
		STORE = "update PRINTQUEUE set " + FIELDS.replace(",", " = ?,") + " = ? where PRINTQUEUE_ID = ?";
		LOAD = SELECT + " where T.PRINTQUEUE_ID = ?";
		REMOVE = "delete from PRINTQUEUE where PRINTQUEUE_ID = ?";
	}

	/**
	 * The ID goes to 1 and the fields to 2 to 32. The ID is set on the object only once the insert
	 * has run.
	 */
	@Override
	public long create(PreparedStatement stmt, PrintQueue po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PRINTQUEUE");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * bind fills 1 to 31, so the ID goes to FIELD_COUNT + 1 = 32. An update that matches no row
	 * raises an SQLException with vendor code 1403.
	 */
	@Override
	public void store(PreparedStatement stmt, PrintQueue po, long sysUserID) throws Exception {
		bind(stmt, 1, po, sysUserID);
		stmt.setLong(FIELD_COUNT + 1, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * i is the position of the first field. Starting at 1, the last field (TIMESTAMP, always the
	 * current time) lands at 31; starting at 2, it lands at 32. Optional references go through id,
	 * so a missing one binds as null.
	 */
	private void bind(PreparedStatement stmt, int i, PrintQueue po, long sysUserID) throws SQLException {
		stmt.setObject(i++, id(po.getUniqueItem()));
		stmt.setObject(i++, id(po.getWearerEmployment()));
		stmt.setObject(i++, id(po.getLabelPrinter()));
		stmt.setObject(i++, id(po.getLabelLayout()));
		stmt.setInt(i++, po.getLabelType());
		stmt.setInt(i++, po.getPrintQueueType());
		stmt.setInt(i++, po.getStatus());
		stmt.setInt(i++, po.getQuantity());
		// Flags are written as "Y" or "N", and read treats any value other than "Y" as false.
		stmt.setString(i++, po.isProcessed() ? "Y" : "N");
		stmt.setTimestamp(i++, po.getCreationDate());
		stmt.setDate(i++, po.getIssueDate());
		stmt.setString(i++, po.getStationNumber());
		stmt.setObject(i++, id(po.getBusinessUnit()));
		stmt.setObject(i++, id(po.getInvoicedBusinessUnit()));
		stmt.setLong(i++, po.getInvoiceNumber());
		stmt.setInt(i++, po.getGarmentSequenceNumber());
		stmt.setObject(i++, id(po.getCustomer()));
		stmt.setString(i++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setObject(i++, id(po.getProduct()));
		stmt.setObject(i++, id(po.getSizeDefinition()));
		stmt.setObject(i++, id(po.getFinishingMethod()));
		stmt.setObject(i++, id(po.getReasonCode()));
		stmt.setObject(i++, id(po.getSterilizationRun()));
		stmt.setDouble(i++, po.getAmount());
		stmt.setDouble(i++, po.getPrice());
		stmt.setString(i++, po.isChargeable() ? "Y" : "N");
		stmt.setString(i++, po.isPatching() ? "Y" : "N");
		stmt.setString(i++, po.isPreprinted() ? "Y" : "N");
		// A delivery note ID of 0 or below is written as NULL, and read gets it back as 0.
		stmt.setObject(i++, po.getClientDeliveryNoteID() > 0 ? po.getClientDeliveryNoteID() : null);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i, Timestamp.valueOf(LocalDateTime.now()));
	}

	/**
	 * Returns a boxed Long so that a missing reference binds as null rather than as 0.
	 */
	private static Long id(PersistentObject po) {
		return po == null ? null : po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PrintQueue po) throws Exception {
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

	/** The customer and the product of the label with their numbers, names and codes (the label's line). */
	@Override
	public void loadDetails(PrintQueue po) throws ServerArchipelException {
		// read sets a reference to null when its column is NULL, so only references that are
		// present get loaded.
		if (po.getCustomer() != null) {
			pdCustomer.loadInfo(po.getCustomer());
		}
		if (po.getProduct() != null) {
			pdProduct.loadInfo(po.getProduct());
		}
	}

	private void read(ResultSet rs, PrintQueue po) throws SQLException {
		// Column 1 is set here as well, because getDTOCollection creates the object without an ID.
		po.setID(rs.getLong(1));
		long uniqueItemID = rs.getLong(2);
		// With a NULL unique item no object is created, and the entry's unique item stays as it
		// was.
		if (!rs.wasNull()) {
			// A count of 1 or more means a UNIQUEITEMNONPOOL row holds the item, so it becomes a
			// non pool item. A count of 0 makes it a pool item.
			UniqueItem ui = rs.getInt(FIELD_COUNT + 2) > 0 ? new UniqueItemNonPool(uniqueItemID) : new UniqueItemPool(uniqueItemID);
			po.setUniqueItem(ui);
		}
		long id = rs.getLong(3);
		po.setWearerEmployment(rs.wasNull() ? null : new WearerEmployment(id));
		id = rs.getLong(4);
		po.setLabelPrinter(rs.wasNull() ? null : new LabelPrinter(id));
		// The print directory column is used only when a label printer is set. The subquery
		// returns NULL when there is no printer.
		if (po.getLabelPrinter() != null) {
			po.getLabelPrinter().setPrintDirectory(rs.getString(FIELD_COUNT + 3));
		}
		id = rs.getLong(5);
		po.setLabelLayout(rs.wasNull() ? null : new LabelLayout(id));
		po.setLabelType(rs.getInt(6));
		po.setPrintQueueType(rs.getInt(7));
		po.setStatus(rs.getInt(8));
		po.setQuantity(rs.getInt(9));
		po.setProcessed("Y".equals(rs.getString(10)));
		po.setCreationDate(rs.getTimestamp(11));
		po.setIssueDate(rs.getDate(12));
		po.setStationNumber(rs.getString(13));
		id = rs.getLong(14);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		id = rs.getLong(15);
		po.setInvoicedBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id));
		po.setInvoiceNumber(rs.getLong(16));
		po.setGarmentSequenceNumber(rs.getInt(17));
		id = rs.getLong(18);
		po.setCustomer(rs.wasNull() ? null : new Customer(id));
		po.setCustomerOwned("Y".equals(rs.getString(19)));
		id = rs.getLong(20);
		po.setProduct(rs.wasNull() ? null : new Product(id));
		id = rs.getLong(21);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
		id = rs.getLong(22);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
		id = rs.getLong(23);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(id));
		id = rs.getLong(24);
		po.setSterilizationRun(rs.wasNull() ? null : new SterilizationRun(id));
		po.setAmount(rs.getDouble(25));
		po.setPrice(rs.getDouble(26));
		po.setChargeable("Y".equals(rs.getString(27)));
		po.setPatching("Y".equals(rs.getString(28)));
		po.setPreprinted("Y".equals(rs.getString(29)));
		po.setClientDeliveryNoteID(rs.getLong(30));
		po.setSystemUserID(rs.getLong(31));
		po.setTimestamp(rs.getTimestamp(32));
	}

	@Override
	public List<PrintQueue> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getDTOCollection(sc);
	}

	/** The entries that meet the criteria, their references with IDs only, oldest first. */
	public List<PrintQueue> getDTOCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		List<PrintQueue> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Entries come oldest first by creation date, and the ID breaks ties between equal
			// dates.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by T.CREATIONDATE, T.PRINTQUEUE_ID");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				PrintQueue po = new PrintQueue();
				read(rs, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** The ID of the workstation whose code is the entry's station number, else -1. */
	public long getWorkstation(long printQueueID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Matches the station number to the workstation code. If the entry is missing or no
			// workstation has that code, no row comes back.
			stmt = Transaction.getConnection().prepareStatement(
					"select W.WORKSTATION_ID from PRINTQUEUE T join WORKSTATION W on W.CODE = T.STATIONNUMBER where T.PRINTQUEUE_ID = ?");
			stmt.setLong(1, printQueueID);
			rs = stmt.executeQuery();
			// If several workstations share the code, the first row returned is used.
			return rs.next() ? rs.getLong(1) : -1L;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// Once the exception handler returns, the caller gets -1, the same as for a missing
			// row.
			return -1L;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}
}
