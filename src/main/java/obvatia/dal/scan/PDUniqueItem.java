package obvatia.dal.scan;

import obvatia.bl.Main;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.RepairPointerInfo;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemModification;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.scan.UniqueItemPool;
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

/** Persistence for UNIQUEITEM: the garments and other items that carry an ID code, pool (POOLITEM 1) or issued to a wearer (non-pool, UNIQUEITEMNONPOOL); their second ID codes are in SECONDARYUNIQUEITEM. */
@Repository
public class PDUniqueItem extends PersistenceDelegate<UniqueItem> {

	static final String FIELDS = "BUSINESSUNIT_ID, CODELABELLAYOUT_ID, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, EXPIRATIONDATE, FINISHINGMETHOD_ID, IDCODESEQUENCENUMBER, LASTINSCANDATE, LASTOUTSCANDATE, LASTSCANDATE, PLANNEDDELIVERYDATE, PLPC_ID, POOLITEM, PREVSTATUS_ID, PREVSTAY_ID, PRIMARYID, PRODUCT_ID, RELATEDCUSTOMER_ID, REPAIRSTOTAL, REPLACEMENTPRICE, REPLACEMENTWORKORDER_ID, RESIDUALVALUE, RESIDUALVALUEAMOUNT, REWASHTOTAL, SIZEDEFINITION_ID, STARTRENTFROM, STATUS_ID, STATUSCHANGEDATE, STAY_ID, STAYCHANGEDATE, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, CURRENTUNIQUEBUNDLE_ID, UNRELATEDLOAN_ID, WASHESTOTAL, WASHINGPROCESS_ID, ACTIVESTOCKLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItem() {
		CREATE = "insert into UNIQUEITEM (UNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(42) + ")";
		STORE = "update UNIQUEITEM set BUSINESSUNIT_ID = ?, CODELABELLAYOUT_ID = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, EXPIRATIONDATE = ?, FINISHINGMETHOD_ID = ?, IDCODESEQUENCENUMBER = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, LASTSCANDATE = ?, PLANNEDDELIVERYDATE = ?, PLPC_ID = ?, POOLITEM = ?, PREVSTATUS_ID = ?, PREVSTAY_ID = ?, PRIMARYID = ?, PRODUCT_ID = ?, RELATEDCUSTOMER_ID = ?, REPAIRSTOTAL = ?, REPLACEMENTPRICE = ?, REPLACEMENTWORKORDER_ID = ?, RESIDUALVALUE = ?, RESIDUALVALUEAMOUNT = ?, REWASHTOTAL = ?, SIZEDEFINITION_ID = ?, STARTRENTFROM = ?, STATUS_ID = ?, STATUSCHANGEDATE = ?, STAY_ID = ?, STAYCHANGEDATE = ?, SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, CURRENTUNIQUEBUNDLE_ID = ?, UNRELATEDLOAN_ID = ?, WASHESTOTAL = ?, WASHINGPROCESS_ID = ?, ACTIVESTOCKLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEM where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEM where UNIQUEITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, int idx, UniqueItem po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCodeLabelLayout()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setString(idx++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(po.getDepartment()));
		stmt.setLong(idx++, po.getDistributionPointID());
		stmt.setTimestamp(idx++, po.getExpirationDate() == null ? null : new Timestamp(po.getExpirationDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getFinishingMethod()));
		stmt.setInt(idx++, po.getIdCodeSequenceNumber());
		stmt.setTimestamp(idx++, po.getLastInScanDate());
		stmt.setTimestamp(idx++, po.getLastOutScanDate());
		stmt.setTimestamp(idx++, po.getLastScanDate());
		stmt.setTimestamp(idx++, po.getPlannedDeliveryDate() == null ? null : new Timestamp(po.getPlannedDeliveryDate().getTime()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPlpc()));
		stmt.setInt(idx++, po.getPoolItem());
		stmt.setObject(idx++, DbUtils.idOf(po.getPrevStatus()));
		stmt.setObject(idx++, DbUtils.idOf(po.getPrevStay()));
		stmt.setString(idx++, po.getPrimaryID());
		stmt.setObject(idx++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getRelatedCustomer()));
		stmt.setInt(idx++, po.getRepairsTotal());
		stmt.setDouble(idx++, po.getReplacementPrice());
		stmt.setObject(idx++, DbUtils.idOf(po.getReplacementWorkOrder()));
		stmt.setDouble(idx++, po.getResidualValue());
		stmt.setDouble(idx++, po.getResidualValueAmount());
		stmt.setInt(idx++, po.getRewashTotal());
		stmt.setObject(idx++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setInt(idx++, po.getStartRentFrom());
		stmt.setObject(idx++, DbUtils.idOf(po.getStatus()));
		stmt.setTimestamp(idx++, po.getStatusChangeDate());
		stmt.setObject(idx++, DbUtils.idOf(po.getStay()));
		stmt.setTimestamp(idx++, po.getStayChangeDate());
		stmt.setObject(idx++, DbUtils.idOf(po.getSubstituteProduct()));
		stmt.setObject(idx++, DbUtils.idOf(po.getSubstituteSizeDefinition()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUniqueBundle()));
		stmt.setObject(idx++, DbUtils.idOf(po.getUnrelatedLoan()));
		stmt.setInt(idx++, po.getWashesTotal());
		stmt.setObject(idx++, DbUtils.idOf(po.getWashingProcess()));
		stmt.setObject(idx++, DbUtils.idOf(po.getActiveStockLocation()));
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItem po) throws SQLException {
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long codeLabelLayoutID = rs.getLong(idx++);
		po.setCodeLabelLayout(rs.wasNull() ? null : new LabelLayout(codeLabelLayoutID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		po.setCustomerOwned("Y".equals(rs.getString(idx++)));
		long departmentID = rs.getLong(idx++);
		po.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		po.setDistributionPointID(rs.getLong(idx++));
		po.setExpirationDate(rs.getTimestamp(idx++));
		long finishingMethodID = rs.getLong(idx++);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		po.setIdCodeSequenceNumber(rs.getInt(idx++));
		po.setLastInScanDate(rs.getTimestamp(idx++));
		po.setLastOutScanDate(rs.getTimestamp(idx++));
		po.setLastScanDate(rs.getTimestamp(idx++));
		po.setPlannedDeliveryDate(rs.getTimestamp(idx++));
		long plpcID = rs.getLong(idx++);
		po.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
		po.setPoolItem(rs.getInt(idx++));
		long prevStatusID = rs.getLong(idx++);
		po.setPrevStatus(rs.wasNull() ? null : new Status(prevStatusID));
		long prevStayID = rs.getLong(idx++);
		po.setPrevStay(rs.wasNull() ? null : new Stay(prevStayID));
		po.setPrimaryID(rs.getString(idx++));
		long productID = rs.getLong(idx++);
		po.setProduct(rs.wasNull() ? null : new Product(productID));
		long relatedCustomerID = rs.getLong(idx++);
		po.setRelatedCustomer(rs.wasNull() ? null : new Customer(relatedCustomerID));
		po.setRepairsTotal(rs.getInt(idx++));
		po.setReplacementPrice(rs.getDouble(idx++));
		long replacementWorkOrderID = rs.getLong(idx++);
		po.setReplacementWorkOrder(rs.wasNull() ? null : new WorkOrder(replacementWorkOrderID));
		po.setResidualValue(rs.getDouble(idx++));
		po.setResidualValueAmount(rs.getDouble(idx++));
		po.setRewashTotal(rs.getInt(idx++));
		long sizeDefinitionID = rs.getLong(idx++);
		po.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
		po.setStartRentFrom(rs.getInt(idx++));
		long statusID = rs.getLong(idx++);
		po.setStatus(rs.wasNull() ? null : new Status(statusID));
		po.setStatusChangeDate(rs.getTimestamp(idx++));
		long stayID = rs.getLong(idx++);
		po.setStay(rs.wasNull() ? null : new Stay(stayID));
		po.setStayChangeDate(rs.getTimestamp(idx++));
		long substituteProductID = rs.getLong(idx++);
		po.setSubstituteProduct(rs.wasNull() ? null : new Product(substituteProductID));
		long substituteSizeDefinitionID = rs.getLong(idx++);
		po.setSubstituteSizeDefinition(rs.wasNull() ? null : new SizeDefinition(substituteSizeDefinitionID));
		long uniqueBundleID = rs.getLong(idx++);
		po.setUniqueBundle(rs.wasNull() ? null : new UniqueBundle(uniqueBundleID));
		long unrelatedLoanID = rs.getLong(idx++);
		po.setUnrelatedLoan(rs.wasNull() ? null : new UnrelatedLoan(unrelatedLoanID));
		po.setWashesTotal(rs.getInt(idx++));
		long washingProcessID = rs.getLong(idx++);
		po.setWashingProcess(rs.wasNull() ? null : new WashingProcess(washingProcessID));
		long activeStockLocationID = rs.getLong(idx++);
		po.setActiveStockLocation(rs.wasNull() ? null : new ActiveStockLocation(activeStockLocationID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<UniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		return query("select UI.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "UI.$1") + " from UNIQUEITEM UI left join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ (where == null ? "" : " where " + where) + " order by UI.UNIQUEITEM_ID", sc);
	}

	/** The columns of the criteria properties of the garment views; other properties name their UNIQUEITEM column. */
	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "productID":
			return "UI.PRODUCT_ID";
		case "sizeID":
			return "UI.SIZEDEFINITION_ID";
		case "wearerInventoryID":
			return "UINP.WEARERINVENTORY_ID";
		default:
			return property.contains(".") ? property : "UI." + property;
		}
	}

	/** The rows of a select of the id and FIELDS; the criteria's values are bound first, then the params. */
	List<UniqueItem> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItem po = newUniqueItem(rs.getLong(1), rs.getInt("POOLITEM"));
				read(rs, 2, po);
				list.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/** A pool item (poolItem 1) or a non-pool item with the id. */
	static UniqueItem newUniqueItem(long id, int poolItem) {
		return poolItem == 1 ? new UniqueItemPool(id) : new UniqueItemNonPool(id);
	}

	private List<UniqueItem> where(String condition, Object... params) throws ServerArchipelException {
		return query("select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEM where " + condition + " order by UNIQUEITEM_ID", null, params);
	}

	private static boolean exists(String sql, Object... params) throws ServerArchipelException {
		return DbUtils.queryLong(0L, sql, params) > 0;
	}

	/** The item's primary ID code, or its (first) secondary one when secondary is true. */
	public String getPrimaryOrSecondaryID(long uniqueItemID, boolean secondary) throws ServerArchipelException {
		List<Object[]> rows = secondary ? DbUtils.queryRows("select min(SECONDARYID) from SECONDARYUNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID)
				: DbUtils.queryRows("select PRIMARYID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The ids of the items issued to the wearer inventory. */
	public ArrayList<Long> getAllUniqueItemIDsPerWearerInventory(long wearerInventoryID) throws ServerArchipelException {
		return new ArrayList<>(DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID = ? order by UNIQUEITEM_ID", wearerInventoryID));
	}

	/** The item of the business unit with the ID code (primary or secondary), loaded; null when there is none. */
	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode) throws ServerArchipelException {
		List<UniqueItem> items = where("BUSINESSUNIT_ID = ? and (PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))",
				businessUnitID, idCode, idCode);
		return items.isEmpty() ? null : items.get(0);
	}

	/** Sets the replacement work order of the non-pool item. */
	public void updateReplacementWoForUI(long workOrderID, long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set REPLACEMENTWORKORDER_ID = ? where UNIQUEITEM_ID = ?", workOrderID, uniqueItemID);
	}

	/** Moves the item to the stay; when status is true its status changes to the stay's status too (STAY.STATUS_ID). */
	public void updateStayStatus(long uniqueItemID, long stayID, boolean status) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ? where UNIQUEITEM_ID = ?", stayID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
		if (status) {
			DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = (select STATUS_ID from STAY where STAY_ID = ?), STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?",
					stayID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
		}
	}

	/** Whether the item has a dummy non-pool record: a UNIQUEITEMNONPOOL row without wearer inventory, as a pool wearer's items get. */
	public boolean existsDummyForPoolWearer(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and WEARERINVENTORY_ID is null", uniqueItemID);
	}

	/** Gives the pool items in the OR pack (the bundle) the distribution point of the pack. */
	public void updateDistributionPointForPoolItems(long uniqueORPackID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM UI set DISTRIBUTIONPOINT_ID = (select P.DISTRIBUTIONPOINT_ID from UNIQUEITEM P where P.UNIQUEITEM_ID = ?)"
				+ " where UI.CURRENTUNIQUEBUNDLE_ID = ? and UI.POOLITEM = 1", uniqueORPackID, uniqueORPackID);
	}

	/** Sets the item's status, keeping the previous one. */
	public void updateStatusTo(long uniqueItemID, long statusID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?", statusID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
	}

	/** The repair pointers (where on the garment a repair is needed) that the item's repair flag carries (UNIQUEITEMREPAIRPOINTER). */
	public List<RepairPointerInfo> getRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {
		List<RepairPointerInfo> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select REPAIRTYPE_ID, FRONT, REPAIRICON_ID, SEQUENCE, XCOORDINATE, YCOORDINATE, XPERCENTAGE, YPERCENTAGE from UNIQUEITEMREPAIRPOINTER"
				+ " where UNIQUEITEM_ID = ? and FLAG_ID = ? order by SEQUENCE", uniqueItemID, flagID)) {
			RepairPointerInfo rp = new RepairPointerInfo();
			rp.setRepairType(row[0] == null ? null : new RepairType(DbUtils.asLong(row[0])));
			rp.setFront("Y".equals(row[1]));
			rp.setRepairIconID((int) DbUtils.asLong(row[2]));
			rp.setSequence((int) DbUtils.asLong(row[3]));
			rp.setXCoordinate((int) DbUtils.asLong(row[4]));
			rp.setYCoordinate((int) DbUtils.asLong(row[5]));
			rp.setXPercentage((int) DbUtils.asLong(row[6]));
			rp.setYPercentage((int) DbUtils.asLong(row[7]));
			result.add(rp);
		}
		return result;
	}

	/** Replaces the repair pointers of the item's repair flag. */
	public void updateRepairPointers(long uniqueItemID, long flagID, ArrayList<RepairPointerInfo> repairPointers) throws ServerArchipelException {
		clearAllRepairPointers(uniqueItemID, flagID);
		for (RepairPointerInfo rp : repairPointers) {
			DbUtils.update("insert into UNIQUEITEMREPAIRPOINTER (UNIQUEITEM_ID, FLAG_ID, REPAIRTYPE_ID, FRONT, REPAIRICON_ID, SEQUENCE, XCOORDINATE, YCOORDINATE, XPERCENTAGE, YPERCENTAGE)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", uniqueItemID, flagID, DbUtils.idOf(rp.getRepairType()), rp.isFront() ? "Y" : "N", rp.getRepairIconID(),
					rp.getSequence(), rp.getXCoordinate(), rp.getYCoordinate(), rp.getXPercentage(), rp.getYPercentage());
		}
	}

	/** Removes the repair pointers of the item's repair flag. */
	public void clearAllRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {
		DbUtils.update("delete from UNIQUEITEMREPAIRPOINTER where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
	}

	/** The planned delivery date of the item, null when it has none. */
	public java.util.Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select PLANNEDDELIVERYDATE from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		return rows.isEmpty() ? null : (java.util.Date) rows.get(0)[0];
	}

	/** Clears the item's planned delivery date. */
	public void clearPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set PLANNEDDELIVERYDATE = null where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Clears the item's replacement work order; the work order line that replaced it (UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID), -1 when none. */
	public long clearReplacementWorkOrder(long uniqueItemID) throws ServerArchipelException {
		long wolID = DbUtils.queryLong(-1L, "select REPLACEMENTWORKORDERLINE_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
		DbUtils.update("update UNIQUEITEM set REPLACEMENTWORKORDER_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
		DbUtils.update("update UNIQUEITEMNONPOOL set REPLACEMENTWORKORDERLINE_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
		return wolID;
	}

	/** The id of the item with the ID code (primary or secondary), -1 when there is none. */
	public long getUniqueItemID(String idCode) throws ServerArchipelException {
		return getUniqueItemID(idCode, false);
	}

	/** The id of the item with the ID code (primary or secondary), of the current business unit when checkOnBU is true; -1 when there is none. */
	public long getUniqueItemID(String idCode, boolean checkOnBU) throws ServerArchipelException {
		long buID = checkOnBU ? getSession().getCurrentBusinessUnit().getID() : -1L;
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where (PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))"
				+ " and (? = -1 or BUSINESSUNIT_ID = ?)", idCode, idCode, buID, buID);
	}

	/** Whether the ID code is only known as a ragged item (RAGGEDITEM) and no more as a unique item. */
	public boolean isRag(String idCode) throws ServerArchipelException {
		return getUniqueItemID(idCode) < 0 && exists("select count(*) from RAGGEDITEM where PRIMARYID = ? or SECONDARYID = ?", idCode, idCode);
	}

	/** Adds a secondary ID code to the item. */
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID) throws ServerArchipelException {
		DbUtils.update("insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID) values (?, ?)", uniqueItemID, secondaryID);
	}

	/** Adds a secondary ID code to the item, in the business unit. */
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID, long businessUnitID) throws ServerArchipelException {
		DbUtils.update("insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID, BUSINESSUNIT_ID) values (?, ?, ?)", uniqueItemID, secondaryID, businessUnitID);
	}

	/** Moves the item's secondary ID codes to the business unit. */
	public void updateSecondaryIDBU(long uniqueItemID, long businessUnitID) throws ServerArchipelException {
		DbUtils.update("update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ? where UNIQUEITEM_ID = ?", businessUnitID, uniqueItemID);
	}

	/** Loads the item's secondary ID code into it. */
	public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		uniqueItem.setSecondaryID(getPrimaryOrSecondaryID(uniqueItem.getID(), true));
	}

	/** Whether the non-pool row of the item exists. */
	public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The modifications made to the item (UNIQUEITEMMODIFICATION). */
	public List<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException {
		List<UniqueItemModification> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select UNIQUEITEMMODIFICATION_ID, STOCKWITHSTANDARDSIZE from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ? order by UNIQUEITEMMODIFICATION_ID", uniqueItemID)) {
			UniqueItemModification m = new UniqueItemModification(DbUtils.asLong(row[0]));
			m.setStockWithStandardSize("Y".equals(row[1]));
			result.add(m);
		}
		return result;
	}

	/** The number of modifications made to the item. */
	public long getNoOfExistingModifications(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMMODIFICATION where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The items of the active stock location. */
	public List<UniqueItem> getUniqueItemsForActiveStockLocation(long activeStockLocationID) throws ServerArchipelException {
		return where("ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
	}

	/** The items of the criteria, loaded without details. */
	public List<UniqueItem> getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The number of distinct customers of the items of the criteria. */
	public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
		return countDistinct("CUSTOMER_ID", sc);
	}

	/** The number of distinct product and size combinations of the items of the criteria. */
	public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
		return countDistinct("PRODUCT_ID || '/' || SIZEDEFINITION_ID", sc);
	}

	private long countDistinct(String expression, SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select count(distinct " + expression + ") from UNIQUEITEM" + (where == null ? "" : " where " + where));
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/** The item's product id, -1 when the item does not exist. */
	public long getProductForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select PRODUCT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item is at the customer (its stay is of stay type 2, at customer). */
	public boolean isAtCustomer(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEM UI, STAY S where UI.UNIQUEITEM_ID = ? and S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 2", uniqueItemID);
	}

	/** Whether an item with the ID code exists, as primary or secondary ID, in any business unit. */
	public boolean existsOverallPrimaryOrSecondary(String idCode) throws ServerArchipelException {
		return getUniqueItemID(idCode) > 0;
	}

	/** Whether a work order line replaces the item (UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID). */
	public boolean existsWorkOrderReplacementForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and REPLACEMENTWORKORDERLINE_ID is not null", uniqueItemID);
	}

	/** The packing note in progress (status 1) that the item is on, -1 when there is none. */
	public long getPackingNoteInProgressForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select max(PN.PACKINGNOTE_ID) from PACKINGNOTE PN, DELIVERYSCAN DS where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and DS.UNIQUEITEM_LINK_ID = ? and PN.STATUS_ID = 1", uniqueItemID);
	}

	/** Whether more than one item in stock (stay type 1) has the ID code as its primary ID. */
	public boolean existsDuplicateUniqueItemInStock(String primaryID) throws ServerArchipelException {
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM UI, STAY S where UI.PRIMARYID = ? and S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 1", primaryID) > 1;
	}

	/** The finishing method of the item, -1 when it has none. */
	public long getFinishingMethodForNonUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select FINISHINGMETHOD_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item is customer owned (COG). */
	public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and CUSTOMEROWNED = 'Y'", uniqueItemID);
	}

	/** The items with the ID code, primary or secondary, in all business units. */
	public List<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {
		return where("PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?)", idCode, idCode);
	}

	/** The pool items (not ragged) that were made of the fabric charge. */
	public List<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		return pool(where("POOLITEM = 1 and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ? and RAGGED = 'N')", fabricChargeID));
	}

	/** The customer's pool items of the product and size that lie in the active stock (at an active stock location). */
	public List<UniqueItemPool> getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
		return pool(where("POOLITEM = 1 and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and CUSTOMER_ID = ? and ACTIVESTOCKLOCATION_ID is not null", productID, sizeID, customerID));
	}

	/** The customer's pool items of the product, size and finishing method (-1: any finishing method). */
	public List<UniqueItemPool> getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		return pool(where("POOLITEM = 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID));
	}

	/** The customer's non-pool (wearer) items of the product, size and finishing method (-1: any finishing method). */
	public List<UniqueItemNonPool> getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		List<UniqueItemNonPool> result = new ArrayList<>();
		for (UniqueItem ui : where("POOLITEM <> 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID)) {
			result.add((UniqueItemNonPool) ui);
		}
		return result;
	}

	/** Whether the customer has wearer items of the product, size and finishing method. */
	public boolean existPLPCWearerGarments(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEM where POOLITEM <> 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	/** The number of the customer's items of the product, size and finishing method. */
	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	private static final String PLPC = "CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and (? = -1 or FINISHINGMETHOD_ID = ?)";

	private static List<UniqueItemPool> pool(List<UniqueItem> items) {
		List<UniqueItemPool> result = new ArrayList<>();
		for (UniqueItem ui : items) {
			result.add((UniqueItemPool) ui);
		}
		return result;
	}

	/** The codes of the item's size and finishing method (null when it has none). */
	public List<String> getSizeAndFinishingMethodCodes(long uniqueItemID) throws ServerArchipelException {
		List<String> codes = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select S.CODE, F.CODE from UNIQUEITEM UI left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID where UI.UNIQUEITEM_ID = ?", uniqueItemID)) {
			codes.add((String) row[0]);
			codes.add((String) row[1]);
		}
		return codes;
	}

	/** Gives the pool items delivered with the packing note (DELIVERYSCAN) the note's delivery date as planned delivery date. */
	public void updateUniquePoolItemsDeliveryDate(long noteNumber, java.util.Date deliveryDate) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set PLANNEDDELIVERYDATE = ? where POOLITEM = 1 and UNIQUEITEM_ID in (select DS.UNIQUEITEM_LINK_ID from DELIVERYSCAN DS, PACKINGNOTE PN"
				+ " where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.NOTENUMBER = ?)", deliveryDate, noteNumber);
	}

	/** The number of items scanned out on the packing note. */
	public int getCountUniqueItemPoolOrNonPool(long packingNoteID) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(distinct UNIQUEITEM_LINK_ID) from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** Whether the item with the ID code was scanned out on the packing note. */
	public boolean existsUIforPoolNonPool(String idCode, long packingNoteID) throws ServerArchipelException {
		return exists("select count(*) from DELIVERYSCAN DS, UNIQUEITEM UI where DS.PACKINGNOTE_ID = ? and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and UI.PRIMARYID = ?",
				packingNoteID, idCode);
	}

	/** Numbers the items of the business unit that share the primary ID code 1, 2, ... in the order they were made. */
	public void recalculateSequenceNbForDuplicateId(String primaryID, long businessUnitID) throws ServerArchipelException {
		int sequence = 1;
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where PRIMARYID = ? and BUSINESSUNIT_ID = ? order by UNIQUEITEM_ID", primaryID, businessUnitID)) {
			DbUtils.update("update UNIQUEITEM set IDCODESEQUENCENUMBER = ? where UNIQUEITEM_ID = ?", sequence++, id);
		}
	}

	/**
	 * The label layout configured for the item's labels: type 1 the code label, else the name label;
	 * the customer's (CUSTOMER.CODELABELLAYOUT_ID / NAMELABELLAYOUT_ID), null when none is set. The
	 * wearer employment and product list line do not carry a layout of their own.
	 */
	public LabelLayout getConfiguredLabelLayout(long customerID, long wearerEmploymentID, long plpcID, int labelType) throws ServerArchipelException {
		long id = DbUtils.queryLong(-1L, "select " + (labelType == 1 ? "CODELABELLAYOUT_ID" : "NAMELABELLAYOUT_ID") + " from CUSTOMER where CUSTOMER_ID = ?", customerID);
		return id > 0 ? new LabelLayout(id) : null;
	}

	/** A pool item returned clean: it moves to the stay and its last inscan is now. */
	public void updateUniqueItemOnCleanReturn(UniqueItemPool uniqueItem, long stayID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?, LASTINSCANDATE = ?, LASTSCANDATE = ? where UNIQUEITEM_ID = ?",
				stayID, now, now, now, uniqueItem.getID());
	}

	/** The OR pack loaded on a cart and the items in it get the status and stay. */
	public void updateUniqueItemWhenLoadOnCart(long uniqueORPackID, long statusID, long stayID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ?, PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?"
				+ " where UNIQUEITEM_ID = ? or CURRENTUNIQUEBUNDLE_ID = ?", statusID, now, stayID, now, uniqueORPackID, uniqueORPackID);
	}

	/** Stores the lease state of the item: its residual value, residual value amount and customer ownership. */
	public void updateResidualValueForLease(UniqueItemNonPool uniqueItem) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set RESIDUALVALUE = ?, RESIDUALVALUEAMOUNT = ?, CUSTOMEROWNED = ? where UNIQUEITEM_ID = ?", uniqueItem.getResidualValue(),
				uniqueItem.getResidualValueAmount(), uniqueItem.isCustomerOwned() ? "Y" : "N", uniqueItem.getID());
	}

	/**
	 * The number of the wearer inventory's items with a decrease (automatic flag event 7) or
	 * replacement (4) flag; free true counts only free extra garments, false only the others, null all.
	 */
	public int getNoOfUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException {
		return (int) DbUtils.queryLong(0L, "select count(distinct UINP.UNIQUEITEM_ID) from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF where UINP.WEARERINVENTORY_ID = ?"
				+ " and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = AF.FLAG_ID and AF.EVENT in (4, 7)"
				+ (free == null ? "" : " and coalesce(UINP.FREEEXTRAGARMENT, 'N') = '" + (free ? "Y" : "N") + "'"), wearerInventoryID);
	}

	/** The unique items of the criteria (a wearer's garments: wearerInventoryID, productID, sizeID). */
	public List<UniqueItem> dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException {
		return getCollection(sc);
	}

	/** The pool items of the criteria. */
	public List<UniqueItem> dynamicGetCollectionUniquePool(SelectionCriteria sc) throws ServerArchipelException {
		List<UniqueItem> result = new ArrayList<>();
		for (UniqueItem ui : getCollection(sc)) {
			if (ui.getPoolItem() == 1) {
				result.add(ui);
			}
		}
		return result;
	}

	/** The non-unique items of the criteria. */
	public List<NonUniqueItem> dynamicGetCollectionNonUnique(SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(PDNonUniqueItem.class).getCollection(sc);
	}

	/** The ragged items of the criteria. */
	public List<RaggedItem> dynamicGetCollectionRags(SelectionCriteria sc) throws ServerArchipelException {
		return Main.getBean(PDRaggedItem.class).getCollection(sc);
	}

	/** Loads what an issue needs of the item: the item itself and its fixed info. */
	public void loadInfoForIssue(UniqueItem uniqueItem) throws ServerArchipelException {
		loadInfo(uniqueItem);
		if (DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?", uniqueItem.getID()) > 0) {
			UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
			Main.getBean(PDUniqueItemFixedInfo.class).loadInfo(fixedInfo);
			uniqueItem.setUniqueItemFixedInfo(fixedInfo);
		}
	}

	/** The items of the wearer inventory are no more charged for loss. */
	public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N' where WEARERINVENTORY_ID = ?", wearerInventoryID);
	}
}
