/*
 * Maps Scan objects to SCAN rows and runs the scan-related counts and lookups. The constructor
 * fixes the CRUD statements for the inherited PersistenceDelegate, and create, store and loadInfo
 * fill them through bind and read, which walk FIELDS column by column and must keep its order.
 * query turns any select of the id and FIELDS into Scan objects and backs both getCollection and
 * the clean-room lookup. Most other methods are single statements through DbUtils. The wearer
 * inventory counts compose WI_ITEMS with optional filter fragments from free and autoFlag, and the
 * treatment scan lookup reaches PDTreatmentScan and PDTreatmentScanCharacteristic through
 * Main.getBean.
 */
package obvatia.dal.scan;

import obvatia.bl.Main;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.TreatmentScan;
import obvatia.bl.scan.TreatmentScanCharacteristic;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for SCAN: every scan of a unique item, with where, when and in which transaction it was made. */
@Repository
public class PDScan extends PersistenceDelegate<Scan> {

	/**
	 * Thirty columns, in the order bind writes and read reads them; a change here must be mirrored
	 * in both helpers, the STORE text and the placeholder count.
	 */
	static final String FIELDS = "BATCHNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, DAYNO, DAYSLATE, DISTRIBUTIONPOINT_LINK_ID, ISSUEDATE, PREVSTAY_ID, PRIMARYID, PRODUCT_LINK_ID, QUALITYGRADE_ID, REASONCODE_ID, ROUTE_ID, SCANDATEOFFSET, SCANSTATION, SCANTIMESTAMP, SECONDARYID, SIZEDEFINITION_LINK_ID, STATUS_ID, STAY_ID, TRANSACTIONTYPE_ID, TREATMENTTYPE_ID, UNIQUEITEM_LINK_ID, WASHINGPROCESS_ID, WEAREREMPLOYMENT_LINK_ID, WEEK, YEAR, SYSTEMUSER_ID, TIMESTAMP";

	public PDScan() {
		// 31 placeholders: the id plus the thirty FIELDS columns.
		CREATE = "insert into SCAN (SCAN_ID, " + FIELDS + ") values (" + getParams(31) + ")";
		STORE = "update SCAN set BATCHNUMBER = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, CUSTOMEROWNED = ?, DAYNO = ?, DAYSLATE = ?, DISTRIBUTIONPOINT_LINK_ID = ?, ISSUEDATE = ?, PREVSTAY_ID = ?, PRIMARYID = ?, PRODUCT_LINK_ID = ?, QUALITYGRADE_ID = ?, REASONCODE_ID = ?, ROUTE_ID = ?, SCANDATEOFFSET = ?, SCANSTATION = ?, SCANTIMESTAMP = ?, SECONDARYID = ?, SIZEDEFINITION_LINK_ID = ?, STATUS_ID = ?, STAY_ID = ?, TRANSACTIONTYPE_ID = ?, TREATMENTTYPE_ID = ?, UNIQUEITEM_LINK_ID = ?, WASHINGPROCESS_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, WEEK = ?, YEAR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SCAN_ID = ?";
		LOAD = "select SCAN_ID, " + FIELDS + " from SCAN where SCAN_ID = ?";
		REMOVE = "delete from SCAN where SCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Scan po, long sysUserID) throws Exception {
		// The id is drawn before the insert on the transaction's connection; the object receives
		// it only once executeUpdate has returned.
		long id = getTableNextID(Transaction.getConnection(), "SCAN");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Scan po, long sysUserID) throws Exception {
		// bind fills indexes 1 to 30, so the id of the where clause lands at index 31.
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// A store that matches no row raises an SQLException with vendor code 1403 rather than
		// being ignored.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, Scan po, long sysUserID) throws SQLException {
		stmt.setString(idx++, po.getBatchnumber());
		// References are bound by setObject with whatever DbUtils.idOf returns for them, so how an
		// absent reference is written is left to that helper.
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomerLink()));
		// The boolean is stored as the flag "Y" or "N".
		stmt.setString(idx++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(idx++, po.getDayNo());
		stmt.setInt(idx++, po.getDaysLate());
		stmt.setObject(idx++, DbUtils.idOf(po.getDistributionPointLink()));
		// The issue date is converted through its millisecond time; a missing date is bound as
		// NULL.
		stmt.setTimestamp(idx++, po.getIssueDate() == null ? null : new Timestamp(po.getIssueDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPrevStay()));
		stmt.setString(idx++, po.getPrimaryID());
		stmt.setObject(idx++, DbUtils.idOf(po.getProductLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getQualityGrade()));
		stmt.setObject(idx++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRoute()));
		stmt.setInt(idx++, po.getScanDateOffset());
		stmt.setString(idx++, po.getScanStation());
		stmt.setTimestamp(idx++, po.getScanTimestamp());
		stmt.setString(idx++, po.getSecondaryID());
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinitionLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getStatus()));
		stmt.setObject(idx++, DbUtils.idOf(po.getStay()));
		stmt.setObject(idx++, DbUtils.idOf(po.getTransactionType()));
		stmt.setObject(idx++, DbUtils.idOf(po.getTreatmentType()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueItemLink()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWashingProcess()));
		stmt.setObject(idx++, DbUtils.idOf(po.getWearerEmploymentLink()));
		stmt.setInt(idx++, po.getWeek());
		stmt.setInt(idx++, po.getYear());
		stmt.setLong(idx++, sysUserID);
		// SYSTEMUSER_ID and TIMESTAMP always come from the caller's user and the server clock, not
		// from the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, Scan po) throws SQLException {
		po.setBatchnumber(rs.getString(idx++));
		long businessUnitID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so every reference column is checked with wasNull right
		// after its read. Swapping the two calls, or putting another read between them, would
		// misread NULLs.
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long customerLinkID = rs.getLong(idx++);
		po.setCustomerLink(rs.wasNull() ? null : new CustomerLink(customerLinkID));
		// Only "Y" gives true; "N", NULL or any other value gives false.
		po.setCustomerOwned("Y".equals(rs.getString(idx++)));
		// Integer columns read as 0 when they are NULL, so a NULL day number and a 0 look the
		// same.
		po.setDayNo(rs.getInt(idx++));
		po.setDaysLate(rs.getInt(idx++));
		long distributionPointLinkID = rs.getLong(idx++);
		po.setDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(distributionPointLinkID));
		po.setIssueDate(rs.getTimestamp(idx++));
		long prevStayID = rs.getLong(idx++);
		po.setPrevStay(rs.wasNull() ? null : new Stay(prevStayID));
		po.setPrimaryID(rs.getString(idx++));
		long productLinkID = rs.getLong(idx++);
		po.setProductLink(rs.wasNull() ? null : new ProductLink(productLinkID));
		long qualityGradeID = rs.getLong(idx++);
		po.setQualityGrade(rs.wasNull() ? null : new QualityGrade(qualityGradeID));
		long reasonCodeID = rs.getLong(idx++);
		po.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		long routeID = rs.getLong(idx++);
		po.setRoute(rs.wasNull() ? null : new Route(routeID));
		po.setScanDateOffset(rs.getInt(idx++));
		po.setScanStation(rs.getString(idx++));
		po.setScanTimestamp(rs.getTimestamp(idx++));
		po.setSecondaryID(rs.getString(idx++));
		long sizeDefinitionLinkID = rs.getLong(idx++);
		po.setSizeDefinitionLink(rs.wasNull() ? null : new SizeDefinitionLink(sizeDefinitionLinkID));
		long statusID = rs.getLong(idx++);
		po.setStatus(rs.wasNull() ? null : new Status(statusID));
		long stayID = rs.getLong(idx++);
		po.setStay(rs.wasNull() ? null : new Stay(stayID));
		long transactionTypeID = rs.getLong(idx++);
		po.setTransactionType(rs.wasNull() ? null : new TransactionType(transactionTypeID));
		long treatmentTypeID = rs.getLong(idx++);
		po.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
		long uniqueItemLinkID = rs.getLong(idx++);
		po.setUniqueItemLink(rs.wasNull() ? null : new UniqueItemLink(uniqueItemLinkID));
		long washingProcessID = rs.getLong(idx++);
		po.setWashingProcess(rs.wasNull() ? null : new WashingProcess(washingProcessID));
		long wearerEmploymentLinkID = rs.getLong(idx++);
		po.setWearerEmploymentLink(rs.wasNull() ? null : new WearerEmploymentLink(wearerEmploymentLinkID));
		po.setWeek(rs.getInt(idx++));
		po.setYear(rs.getInt(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Scan po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id that was looked up, so FIELDS start at column 2.
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<Scan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select SCAN_ID, " + FIELDS + " from SCAN" + (where == null ? "" : " where " + where) + " order by SCAN_ID", sc);
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<Scan> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<Scan> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				// Example: criteria with two conditions move the first extra param to index 3.
				// With sc null, as in the clean-room lookup, params start at 1.
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Scan po = new Scan(rs.getLong(1));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			// Failures go to the server exception handler, and the result set and statement are
			// closed in every case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** Loads the scan that a treatment scan was made with. */
	public void loadInfoForTreatmentScan(Scan scan) throws ServerArchipelException {
		// Plain delegation to the inherited single-object load.
		loadInfo(scan);
	}

	/** Whether the item was scanned for rewash (transaction type flagged REWASH) after the time. */
	public boolean existsRewashScanAfterDate(long uniqueItemID, Timestamp after) throws ServerArchipelException {
		// Only scans strictly after the time count; a scan at exactly that time does not.
		return DbUtils.queryLong(0L, "select count(*) from SCAN S, TRANSACTIONTYPE T where S.TRANSACTIONTYPE_ID = T.TRANSACTIONTYPE_ID and T.REWASH = 'Y'"
				+ " and S.UNIQUEITEM_LINK_ID = ? and S.SCANTIMESTAMP > ?", uniqueItemID, after) > 0;
	}

	/** Whether the pool item has an issue scan (transaction type flagged ISSUE). */
	public boolean existsIssueScanPool(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from SCAN S, TRANSACTIONTYPE T where S.TRANSACTIONTYPE_ID = T.TRANSACTIONTYPE_ID and T.ISSUE = 'Y'"
				+ " and S.UNIQUEITEM_LINK_ID = ?", uniqueItemID) > 0;
	}

	/** Changes the transaction type of the item's last scan, when it is of the old type and in the stay (-1: any stay). */
	public void updateTransactionForLastScan(long uniqueItemID, long stayID, long oldTransactionTypeID, long newTransactionTypeID) throws ServerArchipelException {
		// The subquery picks the item's scan with the highest id, and only that row can change.
		// Example: the last scan, 900, has type 5 and stay 12. Old type 5 with stay -1 or 12 sets
		// the new type, while old type 6 changes nothing and never falls back to an earlier scan.
		// stayID is bound twice for its two comparisons.
		DbUtils.update("update SCAN set TRANSACTIONTYPE_ID = ? where SCAN_ID = (select max(SCAN_ID) from SCAN where UNIQUEITEM_LINK_ID = ?)"
				+ " and TRANSACTIONTYPE_ID = ? and (? = -1 or STAY_ID = ?)", newTransactionTypeID, uniqueItemID, oldTransactionTypeID, stayID, stayID);
	}

	/** The number of scans of the clean-room batch at the workstation in the business unit. */
	public long getNoOfScansPerCleanroomBatch(long businessUnitID, String workstationCode, String cleanroomBatchNumber) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from SCAN where BUSINESSUNIT_ID = ? and SCANSTATION = ? and BATCHNUMBER = ?", businessUnitID, workstationCode, cleanroomBatchNumber);
	}

	/** The scan of the treatment scan with the id, with its characteristics; null when there is none. */
	public TreatmentScan getTreatmentScanInfo(long scanID) throws ServerArchipelException {
		// When several treatment scans reference the scan, only the first row returned is used.
		List<Object[]> rows = DbUtils.queryRows("select TREATMENTSCAN_ID from TREATMENTSCAN where SCAN_ID = ?", scanID);
		if (rows.isEmpty()) {
			return null;
		}
		TreatmentScan ts = Main.getBean(PDTreatmentScan.class).getTreatmentScan(DbUtils.asLong(rows.get(0)[0]));
		// The characteristics are loaded in a separate query and attached to the loaded treatment
		// scan.
		ts.setAllTreatmentScanCharacteristics(getTreatmentScanCharacteristics(ts.getID()));
		return ts;
	}

	/** The characteristics recorded with the treatment scan. */
	public List<TreatmentScanCharacteristic> getTreatmentScanCharacteristics(long treatmentScanID) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		// Selects the characteristics whose TREATMENTSCAN_ID equals the given id; the other two
		// arguments are passed to SelectionCriteria as they stand.
		sc.addCondition("TREATMENTSCAN_ID", 1, treatmentScanID, 9);
		return Main.getBean(PDTreatmentScanCharacteristic.class).getCollection(sc);
	}

	/**
	 * The item's latest scans, at most rowCount: per scan its time, transaction type, station, batch
	 * number and stay.
	 */
	public List<List<Object>> getScanHistory(long uniqueItemID, int rowCount) throws ServerArchipelException {
		List<List<Object>> result = new ArrayList<>();
		// The left join keeps scans whose transaction type is missing, with a null description;
		// scans with equal timestamps are ordered by the higher scan id first.
		for (Object[] row : DbUtils.queryRows("select S.SCANTIMESTAMP, T.DESCRIPTION, S.SCANSTATION, S.BATCHNUMBER, S.STAY_ID from SCAN S left join TRANSACTIONTYPE T on T.TRANSACTIONTYPE_ID = S.TRANSACTIONTYPE_ID"
				+ " where S.UNIQUEITEM_LINK_ID = ? order by S.SCANTIMESTAMP desc, S.SCAN_ID desc", uniqueItemID)) {
			// A rowCount of 0 or less means no limit. Otherwise all rows are fetched, and the loop
			// stops once rowCount rows are kept: rowCount 5 on 12 scans returns the 5 newest.
			if (rowCount > 0 && result.size() >= rowCount) {
				break;
			}
			// Each row is copied into its own mutable list.
			result.add(new ArrayList<>(Arrays.asList(row)));
		}
		return result;
	}

	/** Whether the ID code was scanned in a stock inventory (transaction type flagged STOCKINVENTORY) today. */
	public boolean isStockInventoryAlreadyScanned(String idCode) throws ServerArchipelException {
		// trunc(sysdate) is midnight of the database's current day, so today follows the database
		// clock. The code is compared with both the primary and the secondary id, hence it is
		// bound twice.
		return DbUtils.queryLong(0L, "select count(*) from SCAN S, TRANSACTIONTYPE T where S.TRANSACTIONTYPE_ID = T.TRANSACTIONTYPE_ID and T.STOCKINVENTORY = 'Y'"
				+ " and (S.PRIMARYID = ? or S.SECONDARYID = ?) and S.SCANTIMESTAMP >= trunc(sysdate)", idCode, idCode) > 0;
	}

	/** The item's last scan in the clean-room batch, null when there is none. */
	public Scan getlastScanForUniqueItemInCleanroomBatch(long uniqueItemID, String batchNumber) throws ServerArchipelException {
		// With null criteria the two params are bound at 1 and 2. Rows come highest scan id first,
		// so the first element is the last scan.
		List<Scan> list = query("select SCAN_ID, " + FIELDS + " from SCAN where UNIQUEITEM_LINK_ID = ? and BATCHNUMBER = ? order by SCAN_ID desc", null, uniqueItemID, batchNumber);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The number of today's scans of the transaction type (of the customer when its id is above 0). */
	public long getDayTotal(int transactionTypeID, long customerID) throws ServerArchipelException {
		// A customer id of 0 or below disables the customer filter; the id is bound twice, once
		// for each place it appears.
		return DbUtils.queryLong(0L, "select count(*) from SCAN where TRANSACTIONTYPE_ID = ? and SCANTIMESTAMP >= trunc(sysdate) and (? <= 0 or CUSTOMER_LINK_ID = ?)",
				transactionTypeID, customerID, customerID);
	}

	/**
	 * Counts the distinct items of one wearer inventory. Callers append and-conditions on UINP and
	 * UI to this text and bind only the inventory id.
	 */
	private static final String WI_ITEMS = "select count(distinct UINP.UNIQUEITEM_ID) from UNIQUEITEMNONPOOL UINP join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID where UINP.WEARERINVENTORY_ID = ?";

	/**
	 * null adds no condition. Otherwise a NULL FREEEXTRAGARMENT counts as 'N', so false also
	 * counts items where the flag is not set.
	 */
	private static String free(Boolean free) {
		return free == null ? "" : " and coalesce(UINP.FREEEXTRAGARMENT, 'N') = '" + (free ? "Y" : "N") + "'";
	}

	/**
	 * The event number is written into the text, not bound, so the caller's single bound parameter
	 * still lines up.
	 */
	private static String autoFlag(int event) {
		return " and UINP.UNIQUEITEM_ID in (select UIF.UNIQUEITEM_ID from UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF where AF.FLAG_ID = UIF.FLAG_ID and AF.EVENT = " + event + ")";
	}

	/** The number of the wearer inventory's items with a decrease flag (automatic flag event 7); free: free extra garments or the others. */
	public int getNoOfUniqueItemNonPoolWithDecreaseFlag(long wearerInventoryID, boolean free) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, WI_ITEMS + autoFlag(7) + free(free), wearerInventoryID);
	}

	/** The number of the wearer inventory's items with a replacement flag (automatic flag event 4); customerOwned: only customer owned ones; free: free extra garments or the others. */
	public long getNoOfUniqueItemsWithReplacementFlag(long wearerInventoryID, boolean customerOwned, boolean free) throws ServerArchipelException {
		// The customer owned filter is added only when asked for; false does not restrict the
		// count to items that are not customer owned.
		return DbUtils.queryLong(0L, WI_ITEMS + autoFlag(4) + free(free) + (customerOwned ? " and UI.CUSTOMEROWNED = 'Y'" : ""), wearerInventoryID);
	}

	/** The number of the wearer inventory's customer owned items; free: free extra garments or the others. */
	public int getNoOfUniqueItemsCustomerOwned(long wearerInventoryID, boolean free) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, WI_ITEMS + " and UI.CUSTOMEROWNED = 'Y'" + free(free), wearerInventoryID);
	}

	/** The number of the wearer inventory's items with a replacement flag (event 4); free null: all; notRagged: only those not ragged (status "40"). */
	public long getNoOfUniqueItemNonPoolForReplacementFlag(long wearerInventoryID, boolean withFlag, Boolean free, boolean notRagged) throws ServerArchipelException {
		// withFlag false drops the flag condition, so every item of the inventory counts, subject
		// to the other filters.
		return DbUtils.queryLong(0L, WI_ITEMS + (withFlag ? autoFlag(4) : "") + free(free)
				+ (notRagged ? " and UI.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')" : ""), wearerInventoryID);
	}

	/** The number of the wearer inventory's non-unique items that carry the replacement flag (event 4). */
	public long getNoOfNonUniqueItemForReplacementFlag(long wearerInventoryID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from NONUNIQUEITEM NUI, AUTOMATICFLAG AF where NUI.WEARERINVENTORY_ID = ? and AF.FLAG_ID = NUI.FLAG_ID and AF.EVENT = 4",
				wearerInventoryID);
	}

	/** The number of the wearer inventory's items charged for loss. */
	public long getNoOfUniqueItemNonPool_ChargedForLoss(long wearerInventoryID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, WI_ITEMS + " and UINP.CHARGEDFORLOSS = 'Y'", wearerInventoryID);
	}

	/** The customers whose items the workstation scanned soil most recently (multi-read soil scan), the latest first. */
	public List<obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO> getRecentCustomersForMultiReadSoilScan(String workstationCode) throws ServerArchipelException {
		List<obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO> result = new ArrayList<>();
		// One row per customer, carrying its latest scan time at the station; order by 4 sorts on
		// that time, newest first. Scans whose customer link matches no CUSTOMER row are left out.
		for (Object[] r : DbUtils.queryRows("select C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME, max(S.SCANTIMESTAMP) from SCAN S, CUSTOMER C where C.CUSTOMER_ID = S.CUSTOMER_LINK_ID"
				+ " and S.SCANSTATION = ? group by C.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME order by 4 desc", workstationCode)) {
			obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO dto = new obvatia.rest.client.dtos.MultiReadSoilScanRecentCustomerDTO();
			dto.setCustomerID(DbUtils.asLong(r[0]));
			dto.setCustomerNumber(DbUtils.asLong(r[1]));
			dto.setCustomerName((String) r[2]);
			result.add(dto);
			// At most ten customers are returned, and the rest of the result set is not read.
			if (result.size() == 10) {
				break;
			}
		}
		return result;
	}

	/** Imports the soil scan file of the plant through the database's import procedure (IMPORTSOILSCAN). */
	public void callImportSoilScan(obvatia.bl.plant.Plant plant, String fileName) throws ServerArchipelException {
		java.sql.CallableStatement stmt = null;
		try {
			// The plant id and the file name are the procedure's two parameters, and the call runs
			// on the transaction's connection.
			stmt = Transaction.getConnection().prepareCall("{call IMPORTSOILSCAN(?, ?)}");
			stmt.setLong(1, plant.getID());
			stmt.setString(2, fileName);
			stmt.execute();
		} catch (Exception e) {
			// Failures go to the server exception handler, and the callable statement is closed
			// either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
