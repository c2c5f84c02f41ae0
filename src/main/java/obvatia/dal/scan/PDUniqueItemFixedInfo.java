/*
 * Keeps the long-lived facts of a unique item in UNIQUEITEMFIXEDINFO, one row per item keyed by
 * UNIQUEITEM_ID. The inherited flow drives create, store and loadInfo with statements built from
 * the constructor's strings. These fill and read the 22 FIELDS columns through bind and read in
 * one fixed order, and query turns any select of the id plus FIELDS into objects. Beside that
 * flow, targeted updates set single columns outside FIELDS (rewash employee, loss charge date) by
 * item, invoice line or wearer inventory. A join through UNIQUEITEMNONPOOL finds the loss-charged
 * items of a wearer inventory.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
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

/** Persistence for UNIQUEITEMFIXEDINFO: what stays known of a unique item over its issues (purchase, first and last issue, loss charge); keyed by the unique item id. */
@Repository
public class PDUniqueItemFixedInfo extends PersistenceDelegate<UniqueItemFixedInfo> {

	/**
	 * Twenty-two columns. With UNIQUEITEM_ID in front they make the 23 placeholders of CREATE;
	 * STORE binds them at 1 to 22 and puts the id at 23. The order must match bind and read.
	 */
	static final String FIELDS = "CURRENCY_ID, DAYSINCIRCPREVISSUE, DAYSINSTOCKPREVIOUS, ENDDATEFULLRENT, FIRSTISSUEDATE, HISTREPLACEMENTPRICEFIRSTUSE, HISTREPLACEMENTPRICELASTUSE, LASTISSUEDATE, NUMBEROFISSUES, PURCHASEDATE, PURCHASEPRICE, QUALITYGRADE_ID, REASONCODE_ID, STOCKROOMLOCATION_ID, SUPPLIER_ID, TEMPORARYID, ISSUEDBYWORKORDER_ID, LASTONSTOCKDATE, LOSSCHARGEINVOICELINE_ID, NOOFWEEKSTOTAL, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemFixedInfo() {
		CREATE = "insert into UNIQUEITEMFIXEDINFO (UNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(23) + ")";
		STORE = "update UNIQUEITEMFIXEDINFO set CURRENCY_ID = ?, DAYSINCIRCPREVISSUE = ?, DAYSINSTOCKPREVIOUS = ?, ENDDATEFULLRENT = ?, FIRSTISSUEDATE = ?, HISTREPLACEMENTPRICEFIRSTUSE = ?, HISTREPLACEMENTPRICELASTUSE = ?, LASTISSUEDATE = ?, NUMBEROFISSUES = ?, PURCHASEDATE = ?, PURCHASEPRICE = ?, QUALITYGRADE_ID = ?, REASONCODE_ID = ?, STOCKROOMLOCATION_ID = ?, SUPPLIER_ID = ?, TEMPORARYID = ?, ISSUEDBYWORKORDER_ID = ?, LASTONSTOCKDATE = ?, LOSSCHARGEINVOICELINE_ID = ?, NOOFWEEKSTOTAL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemFixedInfo po, long sysUserID) throws Exception {
		// The fixed info is created with its unique item and keeps its id.
		long id = po.getID();
		// Whatever ID the object holds is inserted as the key, so it has to be set before create;
		// bind then fills placeholders 2 to 23.
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemFixedInfo po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		// bind returns 23, the position of UNIQUEITEM_ID in STORE's where clause.
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			// If no row is updated, this raises SQLException with code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the 22 FIELDS values from idx on and returns the next index. Date properties are
	 * converted through getTime to Timestamps, so the time of day is kept and null stays NULL.
	 * References go through DbUtils.idOf and setObject, and TEMPORARYID is written as 'Y' or 'N'.
	 * The user is the caller's and TIMESTAMP is the current time, never the object's own values.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItemFixedInfo po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getCurrency()));
		stmt.setInt(idx++, po.getDaysInCircPrevIssue());
		stmt.setInt(idx++, po.getDaysInStockPrevious());
		stmt.setTimestamp(idx++, po.getEndDateFullRent() == null ? null : new Timestamp(po.getEndDateFullRent().getTime()));
		stmt.setTimestamp(idx++, po.getFirstIssueDate() == null ? null : new Timestamp(po.getFirstIssueDate().getTime()));
		stmt.setDouble(idx++, po.getHistReplacementPriceFirstUse());
		stmt.setDouble(idx++, po.getHistReplacementPriceLastUse());
		stmt.setTimestamp(idx++, po.getLastIssueDate() == null ? null : new Timestamp(po.getLastIssueDate().getTime()));
		stmt.setInt(idx++, po.getNumberOfIssues());
		stmt.setTimestamp(idx++, po.getPurchaseDate() == null ? null : new Timestamp(po.getPurchaseDate().getTime()));
		stmt.setDouble(idx++, po.getPurchasePrice());
		stmt.setObject(idx++, DbUtils.idOf(po.getQualityGrade()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(idx++, DbUtils.idOf(po.getStockRoomLocation()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSupplier()));
		stmt.setString(idx++, po.isTemporaryID() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(po.getIssuedByWorkOrder()));
		stmt.setTimestamp(idx++, po.getLastOnStockDate() == null ? null : new Timestamp(po.getLastOnStockDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getLossChargeInvoiceLine()));
		stmt.setInt(idx++, po.getNoOfWeeksTotal());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItemFixedInfo po) throws SQLException {
		long currencyID = rs.getLong(idx++);
		// wasNull right after getLong tells SQL NULL apart from an id of 0. NULL gives no
		// currency; any other value gives a Currency built from the id alone. The other references
		// below follow the same pattern.
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		// Counts and prices use getInt and getDouble, so NULL reads as 0.
		po.setDaysInCircPrevIssue(rs.getInt(idx++));
		po.setDaysInStockPrevious(rs.getInt(idx++));
		po.setEndDateFullRent(rs.getTimestamp(idx++));
		po.setFirstIssueDate(rs.getTimestamp(idx++));
		po.setHistReplacementPriceFirstUse(rs.getDouble(idx++));
		po.setHistReplacementPriceLastUse(rs.getDouble(idx++));
		po.setLastIssueDate(rs.getTimestamp(idx++));
		po.setNumberOfIssues(rs.getInt(idx++));
		po.setPurchaseDate(rs.getTimestamp(idx++));
		po.setPurchasePrice(rs.getDouble(idx++));
		long qualityGradeID = rs.getLong(idx++);
		po.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long stockRoomLocationID = rs.getLong(idx++);
		po.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockRoomLocationID));
		long supplierID = rs.getLong(idx++);
		po.setSupplier(rs.wasNull() ? null : new Supplier(supplierID));
		// Only 'Y' reads as true; NULL and any other value give false.
		po.setTemporaryID("Y".equals(rs.getString(idx++)));
		long issuedByWorkOrderID = rs.getLong(idx++);
		po.setIssuedByWorkOrder(rs.wasNull() ? null : new WorkOrder(issuedByWorkOrderID));
		po.setLastOnStockDate(rs.getTimestamp(idx++));
		long lossChargeInvoiceLineID = rs.getLong(idx++);
		po.setLossChargeInvoiceLine(rs.wasNull() ? null : new InvoiceLine(lossChargeInvoiceLineID));
		po.setNoOfWeeksTotal(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemFixedInfo po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If the item has no row, this raises SQLException with code 1403.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is UNIQUEITEM_ID, so reading starts at column 2.
			read(rs, 2, po);
		} finally {
			// Only the result set is closed; the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueItemFixedInfo> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a criteria clause every row is read, ordered by item id.
		return query("select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEMFIXEDINFO" + (where == null ? "" : " where " + where) + " order by UNIQUEITEM_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItemFixedInfo> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItemFixedInfo> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// Criteria values take placeholders 1 to getNoConditions(), and the params follow;
			// with null criteria the params start at 1.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1, UNIQUEITEM_ID, becomes the object's ID.
				UniqueItemFixedInfo po = new UniqueItemFixedInfo(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; the result set and statement are closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Records the employee who last sent the item to rewash. */
	public void updateRewashEmployeeID(long uniqueItemID, long employeeID) throws ServerArchipelException {
		// REWASHEMPLOYEE_ID is not in FIELDS, so bind and read never touch it and STORE does not
		// overwrite it. Values bind in placeholder order: the employee first, then the item.
		DbUtils.update("update UNIQUEITEMFIXEDINFO set REWASHEMPLOYEE_ID = ? where UNIQUEITEM_ID = ?", employeeID, uniqueItemID);
	}

	/** Sets the loss charge date of the items that the invoice line charged for loss. */
	public void updateLossChargeDate(long invoiceLineID, Date lossChargeDate) throws ServerArchipelException {
		// Every row charged on that invoice line gets the date. LOSSCHARGEDATE is outside FIELDS,
		// so later stores keep it.
		DbUtils.update("update UNIQUEITEMFIXEDINFO set LOSSCHARGEDATE = ? where LOSSCHARGEINVOICELINE_ID = ?", lossChargeDate, invoiceLineID);
	}

	/** The fixed info of the first item of the wearer inventory that was charged for loss, null when there is none. */
	public PersistentObject getUniqueItemForLossCharge(long wearerInventoryID) throws ServerArchipelException {
		// replaceAll prefixes each column name with the alias, e.g. "CURRENCY_ID,
		// DAYSINCIRCPREVISSUE" becomes "F.CURRENCY_ID, F.DAYSINCIRCPREVISSUE", so every column is
		// read from the fixed info side of the join. The criteria are null, so the wearer
		// inventory binds at 1.
		List<UniqueItemFixedInfo> list = query("select F.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "F.$1") + " from UNIQUEITEMFIXEDINFO F, UNIQUEITEMNONPOOL UINP"
				+ " where F.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and F.LOSSCHARGEINVOICELINE_ID is not null order by F.UNIQUEITEM_ID", null, wearerInventoryID);
		// Rows are ordered by UNIQUEITEM_ID, so the first one has the lowest item id; an empty
		// result gives null.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The loss charge date (the date, today when null) of the wearer inventories' items charged for loss: those at the customer (stay type 2) when updateBasedOnStay, else those not ragged. */
	public void updateLossInvoiceLine(ArrayList<obvatia.bl.garment.WearerInventory> wearerInventories, java.util.Date date, boolean updateBasedOnStay, boolean b) throws ServerArchipelException {
		// A null list updates nothing, as does an empty one, which loops zero times.
		if (wearerInventories == null) {
			return;
		}
		// A java.sql.Date of the given instant, or of now when date is null; the same value is
		// used for every inventory.
		Date chargeDate = new Date(date == null ? System.currentTimeMillis() : date.getTime());
		for (obvatia.bl.garment.WearerInventory wi : wearerInventories) {
			// Runs one update per wearer inventory. Only rows whose LOSSCHARGEDATE is still null
			// are set, so repeated calls keep the first date. Each branch string ends with two
			// closing parentheses, one for its own subselect and one for the "UNIQUEITEM_ID in ("
			// list, and any new branch must do the same. The charge date binds first, then the
			// inventory's ID.
			DbUtils.update("update UNIQUEITEMFIXEDINFO set LOSSCHARGEDATE = ? where LOSSCHARGEDATE is null and UNIQUEITEM_ID in (select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP,"
					+ " UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ? and " + (updateBasedOnStay
							? "UI.STAY_ID in (select STAY_ID from STAY where STAYTYPE = 2))" : "UI.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40'))"),
					chargeDate, wi.getID());
		}
	}

	/**
	 * Uses the current date and passes false as the last flag.
	 */
	public void updateLossInvoiceLine(ArrayList<obvatia.bl.garment.WearerInventory> wearerInventories, boolean updateBasedOnStay) throws ServerArchipelException {
		updateLossInvoiceLine(wearerInventories, null, updateBasedOnStay, false);
	}
}
