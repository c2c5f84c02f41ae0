/*
 * Reads and writes UNIQUEITEM rows, the ID-coded items, and answers the lookups and bulk updates
 * that scanning, stock, wearer, lease, rag and report code run against that table and the tables
 * around it. A full row always travels in the column order of FIELDS: bind writes it for create
 * and store, read fills an object from it, and query builds a UniqueItemPool or UniqueItemNonPool
 * per row from POOLITEM before reading it into that object. Loading is two-staged: read only sets
 * objects that carry bare ids, and loadLastDistributionPoint, loadFixedInfo and loadDetails then
 * fetch more, partly through other persistence delegates obtained with Main.getBean. Statements
 * prepared here run on Transaction.getConnection(), while the many small helpers issue their own
 * SQL through DbUtils.
 */
package obvatia.dal.scan;

import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.RaggedItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Color;
import obvatia.bl.product.Fabric;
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
import obvatia.dal.customer.PDDistributionPoint;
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

	/**
	 * Column order shared by CREATE, LOAD, getCollection, selectUI, bind and read: bind writes and
	 * read consumes exactly these 44 columns in this order. Adding, removing or moving a column
	 * therefore means changing all of them together, and also the placeholder count of CREATE. It
	 * has package access, like read and newUniqueItem.
	 */
	static final String FIELDS = "BUSINESSUNIT_ID, CODELABELLAYOUT_ID, CUSTOMER_ID, CUSTOMEROWNED, DEPARTMENT_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_LINK_ID, EXPIRATIONDATE, FINISHINGMETHOD_ID, IDCODESEQUENCENUMBER, LASTINSCANDATE, LASTOUTSCANDATE, LASTSCANDATE, PLANNEDDELIVERYDATE, PLPC_ID, POOLITEM, PREVSTATUS_ID, PREVSTAY_ID, PRIMARYID, PRODUCT_ID, RELATEDCUSTOMER_ID, REPAIRSTOTAL, REPLACEMENTPRICE, REPLACEMENTWORKORDER_ID, RESIDUALVALUE, RESIDUALVALUEAMOUNT, REWASHTOTAL, SIZEDEFINITION_ID, STARTRENTFROM, STATUS_ID, STATUSCHANGEDATE, STAY_ID, STAYCHANGEDATE, SUBSTITUTEFORPRODUCT_ID, SUBSTITUTEFORSIZEDEFINITION_ID, CURRENTUNIQUEBUNDLE_ID, UNRELATEDLOAN_ID, WASHESTOTAL, WASHINGPROCESS_ID, ACTIVESTOCKLOCATION_ID, BATCHNUMBER, DELIVERYFROMSTOCK, SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Fills the inherited statement texts. CREATE takes the id plus the 44 FIELDS columns, hence
	 * getParams(45). STORE lists the same 44 columns in FIELDS order and puts the id last, in the
	 * where clause, which is the order in which store binds them.
	 */
	public PDUniqueItem() {
		CREATE = "insert into UNIQUEITEM (UNIQUEITEM_ID, " + FIELDS + ") values (" + getParams(45) + ")";
		STORE = "update UNIQUEITEM set BUSINESSUNIT_ID = ?, CODELABELLAYOUT_ID = ?, CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEPARTMENT_ID = ?, DISTRIBUTIONPOINT_ID = ?, LASTDISTRIBUTIONPOINT_LINK_ID = ?, EXPIRATIONDATE = ?, FINISHINGMETHOD_ID = ?, IDCODESEQUENCENUMBER = ?, LASTINSCANDATE = ?, LASTOUTSCANDATE = ?, LASTSCANDATE = ?, PLANNEDDELIVERYDATE = ?, PLPC_ID = ?, POOLITEM = ?, PREVSTATUS_ID = ?, PREVSTAY_ID = ?, PRIMARYID = ?, PRODUCT_ID = ?, RELATEDCUSTOMER_ID = ?, REPAIRSTOTAL = ?, REPLACEMENTPRICE = ?, REPLACEMENTWORKORDER_ID = ?, RESIDUALVALUE = ?, RESIDUALVALUEAMOUNT = ?, REWASHTOTAL = ?, SIZEDEFINITION_ID = ?, STARTRENTFROM = ?, STATUS_ID = ?, STATUSCHANGEDATE = ?, STAY_ID = ?, STAYCHANGEDATE = ?, SUBSTITUTEFORPRODUCT_ID = ?, SUBSTITUTEFORSIZEDEFINITION_ID = ?, CURRENTUNIQUEBUNDLE_ID = ?, UNRELATEDLOAN_ID = ?, WASHESTOTAL = ?, WASHINGPROCESS_ID = ?, ACTIVESTOCKLOCATION_ID = ?, BATCHNUMBER = ?, DELIVERYFROMSTOCK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?";
		LOAD = "select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEM where UNIQUEITEM_ID = ?";
		REMOVE = "delete from UNIQUEITEM where UNIQUEITEM_ID = ?";
	}

	/**
	 * Takes the next UNIQUEITEM id before the insert, binds it as parameter 1 and the FIELDS
	 * columns as parameters 2 to 45. The fixed info and non-pool rows are created only after the
	 * insert because both are keyed by the item's id: the fixed info gets that same id, and the
	 * non-pool delegate receives po with its id already set.
	 */
	@Override
	public long create(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEM");
		stmt.setLong(1, id);
		bind(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		// The id is set on the object only after the insert has run, so a failed insert leaves po
		// without it.
		po.setID(id);
		// the fixed info that a new item is given (grade, reason, stock room location ...) is created with it
		if (po.getUniqueItemFixedInfo() != null) {
			// The fixed info row shares the item's key; for example, item 8812 gets fixed info
			// 8812.
			po.getUniqueItemFixedInfo().setID(id);
			Main.getBean(PDUniqueItemFixedInfo.class).create(po.getUniqueItemFixedInfo());
		}
		// and a non-pool item's wearer row (UNIQUEITEMNONPOOL)
		if (po instanceof UniqueItemNonPool) {
			Main.getBean(PDUniqueItemNonPool.class).create((UniqueItemNonPool) po);
		}
		return id;
	}

	/**
	 * Binds the 44 FIELDS columns to parameters 1 to 44 and then the id to 45, the placeholder of
	 * the where clause. Neither the fixed info nor the non-pool row is written here; only the
	 * UNIQUEITEM row changes.
	 */
	@Override
	public void store(PreparedStatement stmt, UniqueItem po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, po, sysUserID);
		stmt.setLong(idx, po.getID());
		// An update that touches no row means the id is not in UNIQUEITEM. It is raised as an
		// SQLException with code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the FIELDS columns in their order, starting at parameter idx, and returns the index
	 * after the last one: 46 when started at 2, and 45 when started at 1. Referenced objects go in
	 * as their ids through DbUtils.idOf, and booleans go in as 'Y' or 'N'.
	 */
	private static int bind(PreparedStatement stmt, int idx, UniqueItem po, long sysUserID) throws SQLException {
		stmt.setObject(idx++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCodeLabelLayout()));
		stmt.setObject(idx++, DbUtils.idOf(po.getCustomer()));
		stmt.setString(idx++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setObject(idx++, DbUtils.idOf(po.getDepartment()));
		// a pool item: its distribution point and the last one it was at (none: NULL, which the inscan checks read)
		UniqueItemPool pool = po instanceof UniqueItemPool p ? p : null;
		// The distribution point is held as a plain id on every item. A value of 0 or less means
		// none and is written as NULL, which read turns back into 0 because getLong gives 0 for
		// NULL.
		stmt.setObject(idx++, po.getDistributionPointID() > 0 ? po.getDistributionPointID() : null);
		// Only a pool item writes a last distribution point; a non-pool item always writes NULL. A
		// set link wins; otherwise the id of the last distribution point info object is written.
		// Either way the column holds one id, and read later gives that same id to both fields.
		stmt.setObject(idx++, pool == null ? null : pool.getLastDistributionPointLink() != null ? DbUtils.idOf(pool.getLastDistributionPointLink())
				: DbUtils.idOf(pool.getLastDistributionPointInfo()));
		// Expiration and planned delivery dates are java.util.Date values, so they are converted
		// to Timestamp and written as NULL when unset. The scan and change dates are Timestamps
		// already.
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
		stmt.setString(idx++, po.getBatchNumber());
		stmt.setString(idx++, po.isDeliveryFromStock() ? "Y" : "N");
		// The last two columns are not taken from the object: every create and store stamps the
		// given system user and the current local time.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of FIELDS from idx on into the object; the next index. */
	static int read(ResultSet rs, int idx, UniqueItem po) throws SQLException {
		// Each nullable id column is read with getLong and then checked with wasNull, because
		// getLong returns 0 for SQL NULL. A set id becomes an object carrying only that id, which
		// the loaders fill later. Reading must follow FIELDS exactly, one getter per column, or
		// every later value shifts.
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		long codeLabelLayoutID = rs.getLong(idx++);
		po.setCodeLabelLayout(rs.wasNull() ? null : new LabelLayout(codeLabelLayoutID));
		long customerID = rs.getLong(idx++);
		po.setCustomer(rs.wasNull() ? null : new Customer(customerID));
		// Only 'Y' reads as true; 'N', NULL or any other value gives false, which mirrors how bind
		// writes the flag.
		po.setCustomerOwned("Y".equals(rs.getString(idx++)));
		long departmentID = rs.getLong(idx++);
		po.setDepartment(rs.wasNull() ? null : new Department(departmentID));
		// The distribution point id is kept as read, 0 for NULL. This is why bind and the scan
		// lookups treat 0 or less as no point.
		long distributionPointID = rs.getLong(idx++);
		po.setDistributionPointID(distributionPointID);
		// The last distribution point column is always consumed, for every item, so the index
		// stays aligned even though only a pool item keeps the value.
		long lastDistributionPointID = rs.getLong(idx++);
		if (po instanceof UniqueItemPool pool) {
			pool.setDistributionPoint(distributionPointID > 0 ? new DistributionPoint(distributionPointID) : null);
			// Here wasNull still refers to the LASTDISTRIBUTIONPOINT_LINK_ID column, the last one
			// read, so both calls see the same answer. The one id is set both as the link and as
			// the point info, and loadLastDistributionPoint later loads the point info.
			pool.setLastDistributionPointLink(rs.wasNull() ? null : new DistributionPointLink(lastDistributionPointID));
			pool.setLastDistributionPointInfo(rs.wasNull() ? null : new DistributionPoint(lastDistributionPointID));
		}
		po.setExpirationDate(rs.getDate(idx++));
		long finishingMethodID = rs.getLong(idx++);
		po.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(finishingMethodID));
		po.setIdCodeSequenceNumber(rs.getInt(idx++));
		po.setLastInScanDate(rs.getTimestamp(idx++));
		po.setLastOutScanDate(rs.getTimestamp(idx++));
		po.setLastScanDate(rs.getTimestamp(idx++));
		po.setPlannedDeliveryDate(rs.getTimestamp(idx++));
		long plpcID = rs.getLong(idx++);
		po.setPlpc(rs.wasNull() ? null : new ProductListPerCustomer(plpcID));
		// POOLITEM is stored on the object as well, although query has already chosen the subclass
		// from the same column.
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
		po.setBatchNumber(rs.getString(idx++));
		po.setDeliveryFromStock("Y".equals(rs.getString(idx++)));
		// SYSTEMUSER_ID and TIMESTAMP come last; idx then points past the 44 columns, to 46 when
		// reading started at 2.
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItem po) throws Exception {
		// LOAD has one placeholder, the id, and its select lists UNIQUEITEM_ID first, so reading
		// starts at column 2. A missing row raises NoDataFoundException naming the id.
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new obvatia.exceptions.NoDataFoundException("UNIQUEITEM " + po.getID() + " not found");
			}
			read(rs, 2, po);
		} finally {
			DbUtils.close(rs);
		}
		// Runs after the finally block has closed the result set, so the nested load of the
		// distribution point does not run while it is open. The subclass of po is the one the
		// caller created; the POOLITEM value just read does not change it.
		loadLastDistributionPoint(po);
	}

	/** A pool item's last distribution point with its department and customer, the item's last customer. */
	static void loadLastDistributionPoint(UniqueItem po) throws ServerArchipelException {
		// Nothing happens for a non-pool item, or for a pool item without a last point. Otherwise
		// the point is loaded through PDDistributionPoint.loadInfoForScanning, and the last
		// customer is taken from the department that load left on the point; it is null when the
		// point has no department.
		if (po instanceof UniqueItemPool pool && pool.getLastDistributionPointInfo() != null) {
			Main.getBean(PDDistributionPoint.class).loadInfoForScanning(pool.getLastDistributionPointInfo());
			pool.setLastCustomer(pool.getLastDistributionPointInfo().getDepartment() == null ? null : pool.getLastDistributionPointInfo().getDepartment().getCustomer());
		}
	}

	@Override
	public List<UniqueItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria's where text uses the aliases UI and UINP, which getDBColumnByProperty
		// produces. The left join keeps pool items that have no UNIQUEITEMNONPOOL row; their UINP
		// columns are then NULL. Every word of FIELDS gets the UI. prefix, so 'PRODUCT_ID,
		// STAY_ID' becomes 'UI.PRODUCT_ID, UI.STAY_ID', and no selected column is ambiguous with
		// the joined table, which also has UNIQUEITEM_ID.
		String where = getSQLWhere(sc);
		return query("select UI.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "UI.$1") + " from UNIQUEITEM UI left join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ (where == null ? "" : " where " + where) + " order by UI.UNIQUEITEM_ID", sc);
	}

	/** The columns of the criteria properties of the garment views; other properties name their UNIQUEITEM column. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Three criteria properties map to columns under other names, one of them on the joined
		// non-pool table. Any other property that contains a dot is taken as an already qualified
		// column, so 'UINP.FREEEXTRAGARMENT' stays as it is. A plain property is prefixed, so
		// 'STATUS_ID' becomes 'UI.STATUS_ID'.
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
		// Shared row reader for every select of UNIQUEITEM_ID followed by FIELDS. When the
		// criteria produce a where clause, their own variables take placeholders 1 to
		// getNoConditions() and params follow them, so the SQL must place the criteria's text
		// before the placeholders of params. Without criteria, params start at 1.
		List<UniqueItem> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			int start = 1;
			// getSQLWhere is asked again here. When it gives null the criteria bind nothing, even
			// if sc itself is not null.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(stmt, sc);
				start = sc.getNoConditions() + 1;
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(start + i, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 1 is the id. POOLITEM picks the subclass before read fills the columns
				// from 2 on.
				UniqueItem po = newUniqueItem(rs.getLong(1), rs.getInt("POOLITEM"));
				read(rs, 2, po);
				list.add(po);
			}
			// The last distribution points are loaded only once all rows are read, so their
			// further queries do not interleave with the open result set. This costs one load per
			// pool item that has a last point.
			for (UniqueItem po : list) {
				loadLastDistributionPoint(po);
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
		// Any poolItem other than 1, including a NULL column read as 0, gives a non-pool item.
		return poolItem == 1 ? new UniqueItemPool(id) : new UniqueItemNonPool(id);
	}

	/**
	 * Selects from the unaliased UNIQUEITEM with the caller's condition. No criteria are passed,
	 * so the condition's placeholders are bound from params in order, starting at 1. Results are
	 * ordered by id, so callers that take the first row get the lowest id.
	 */
	private List<UniqueItem> where(String condition, Object... params) throws ServerArchipelException {
		return query("select UNIQUEITEM_ID, " + FIELDS + " from UNIQUEITEM where " + condition + " order by UNIQUEITEM_ID", null, params);
	}

	/**
	 * True when the first column of the query, a count in every caller, is above 0. The 0L is the
	 * fallback value handed to DbUtils.queryLong.
	 */
	private static boolean exists(String sql, Object... params) throws ServerArchipelException {
		return DbUtils.queryLong(0L, sql, params) > 0;
	}

	/** The item's primary ID code, or its (first) secondary one when secondary is true. */
	public String getPrimaryOrSecondaryID(long uniqueItemID, boolean secondary) throws ServerArchipelException {
		// min(SECONDARYID) always returns one row, holding NULL when the item has no secondary
		// code, so the result is then null. With several secondary codes, the smallest in the
		// database's string order is returned. For the primary code, an unknown id gives no row
		// and also null.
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
		// The ID code is bound twice, once for the primary match and once for the secondary match.
		// If several items qualify, the one with the lowest id is returned.
		List<UniqueItem> items = where("BUSINESSUNIT_ID = ? and (PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))",
				businessUnitID, idCode, idCode);
		return items.isEmpty() ? null : items.get(0);
	}

	/** The flat scan view of the item with the ID code (primary or secondary, any business unit); null when there is none. */
	public obvatia.rest.client.dtos.scan.ScannedItemDTO getUniqueItemByIDCode(String idCode) throws ServerArchipelException {
		// There is no business unit filter here, so an ID code used in several business units
		// yields the item with the lowest id.
		List<UniqueItem> items = where("PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?)", idCode, idCode);
		if (items.isEmpty()) {
			return null;
		}
		UniqueItem ui = items.get(0);
		// the department and customer of the item's point (a pool item without one: of its last point), as the scan answers give them
		long pointID = ui.getDistributionPointID() > 0 ? ui.getDistributionPointID()
				: ui instanceof UniqueItemPool pool && pool.getLastDistributionPointInfo() != null ? pool.getLastDistributionPointInfo().getID() : -1;
		Department department = pointID > 0 ? Main.getBean(obvatia.dal.customer.PDDepartment.class).getDepartmentForDistributionPointId(pointID) : ui.getDepartment();
		obvatia.rest.client.dtos.scan.ScannedItemDTO dto = new obvatia.rest.client.dtos.scan.ScannedItemDTO();
		dto.setUniqueItemID(ui.getID());
		dto.setIdCode(ui.getPrimaryID());
		dto.setPoolItem(ui.getPoolItem());
		dto.setBusinessUnitID(ui.getBusinessUnit() == null ? -1 : ui.getBusinessUnit().getID());
		dto.setStatusID(ui.getStatus() == null ? -1 : ui.getStatus().getID());
		dto.setStayID(ui.getStay() == null ? -1 : ui.getStay().getID());
		dto.setPrevStayID(ui.getPrevStay() == null ? -1 : ui.getPrevStay().getID());
		dto.setProductID(ui.getProduct() == null ? -1 : ui.getProduct().getID());
		dto.setSizeDefinitionID(ui.getSizeDefinition() == null ? -1 : ui.getSizeDefinition().getID());
		// The customer comes from that department when it has one; otherwise it comes from
		// ScanningService.getCustomerId for the item.
		dto.setCustomerID(department != null && department.getCustomer() != null ? department.getCustomer().getID() : obvatia.bl.scan.ScanningService.getCustomerId(ui));
		// Unlike the department lookup, the DTO's distribution point is the item's own point only.
		// A pool item known only by its last point reports -1 here.
		dto.setDistributionPointID(ui.getDistributionPointID() > 0 ? ui.getDistributionPointID() : -1);
		dto.setDepartmentID(department == null ? -1 : department.getID());
		// An item without a UNIQUEITEMNONPOOL row gets the -1 fallback passed to queryLong.
		dto.setWearerEmploymentID(DbUtils.queryLong(-1L, "select WEAREREMPLOYMENT_ID from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", ui.getID()));
		dto.setFinishingMethodID(ui.getFinishingMethod() == null ? -1 : ui.getFinishingMethod().getID());
		dto.setWashesTotal(ui.getWashesTotal());
		dto.setRewashTotal(ui.getRewashTotal());
		dto.setRepairsTotal(ui.getRepairsTotal());
		return dto;
	}

	/** Sets the replacement work order of the non-pool item. */
	public void updateReplacementWoForUI(long workOrderID, long uniqueItemID) throws ServerArchipelException {
		// Sets the column directly, without loading or checking the item; an id that matches no
		// row changes nothing.
		DbUtils.update("update UNIQUEITEM set REPLACEMENTWORKORDER_ID = ? where UNIQUEITEM_ID = ?", workOrderID, uniqueItemID);
	}

	/** Moves the item to the stay; when status is true its status changes to the stay's status too (STAY.STATUS_ID). */
	public void updateStayStatus(long uniqueItemID, long stayID, boolean status) throws ServerArchipelException {
		// PREVSTAY_ID takes the stay the row held before this statement. Two calls with the same
		// stay therefore leave the previous and current stay equal.
		DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ? where UNIQUEITEM_ID = ?", stayID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
		if (status) {
			// The new status is read from STAY.STATUS_ID of the given stay id, not from the item's
			// column, so it does not depend on the first update. A stay with a NULL status sets
			// STATUS_ID to NULL, and this update takes its own timestamp.
			DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = (select STATUS_ID from STAY where STAY_ID = ?), STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?",
					stayID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
		}
	}

	/** Whether the item has a dummy non-pool record: a UNIQUEITEMNONPOOL row without wearer inventory, as a pool wearer's items get. */
	public boolean existsDummyForPoolWearer(long uniqueItemID) throws ServerArchipelException {
		// Only non-pool rows whose wearer inventory is NULL count; a row that has an inventory
		// does not.
		return exists("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ? and WEARERINVENTORY_ID is null", uniqueItemID);
	}

	/** Gives the pool items in the OR pack (the bundle) the distribution point of the pack. */
	public void updateDistributionPointForPoolItems(long uniqueORPackID) throws ServerArchipelException {
		// The pack's id is bound twice: once to read the pack's own DISTRIBUTIONPOINT_ID, and once
		// to select the items whose current bundle is the pack. Non-pool items in the bundle keep
		// their point. If the pack has no point, the pool items get NULL.
		DbUtils.update("update UNIQUEITEM UI set DISTRIBUTIONPOINT_ID = (select P.DISTRIBUTIONPOINT_ID from UNIQUEITEM P where P.UNIQUEITEM_ID = ?)"
				+ " where UI.CURRENTUNIQUEBUNDLE_ID = ? and UI.POOLITEM = 1", uniqueORPackID, uniqueORPackID);
	}

	/** Sets the item's status, keeping the previous one. */
	public void updateStatusTo(long uniqueItemID, long statusID) throws ServerArchipelException {
		// PREVSTATUS_ID receives the old status before STATUS_ID changes, so two calls with the
		// same status make both columns equal.
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? where UNIQUEITEM_ID = ?", statusID, new Timestamp(System.currentTimeMillis()), uniqueItemID);
	}

	/** The repair pointers (where on the garment a repair is needed) that the item's repair flag carries (UNIQUEITEMREPAIRPOINTER). */
	public List<RepairPointerInfo> getRepairPointers(long uniqueItemID, long flagID) throws ServerArchipelException {
		List<RepairPointerInfo> result = new ArrayList<>();
		// Pointers come ordered by SEQUENCE. FRONT is stored as 'Y' or 'N', and anything other
		// than 'Y' reads as false. The integer columns go through DbUtils.asLong and are narrowed
		// to int.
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
		// The old pointers of this item and flag are deleted first, and the list is inserted
		// afresh with one insert per pointer, so the stored set ends up equal to the list. An
		// empty list leaves the flag with no pointers, and other flags of the item are not
		// touched.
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
	public Date getPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select PLANNEDDELIVERYDATE from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		return rows.isEmpty() ? null : DbUtils.asDate(rows.get(0)[0]);
	}

	/** Clears the item's planned delivery date. */
	public void clearPlannedDeliveryDate(long uniqueItemID) throws ServerArchipelException {
		DbUtils.update("update UNIQUEITEM set PLANNEDDELIVERYDATE = null where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Clears the item's replacement work order; the work order line that replaced it (UNIQUEITEMNONPOOL.REPLACEMENTWORKORDERLINE_ID), -1 when none. */
	public long clearReplacementWorkOrder(long uniqueItemID) throws ServerArchipelException {
		// The line id is read before the two clears, since afterwards it would always be NULL.
		// Both places are then cleared: the UNIQUEITEM column and the non-pool line.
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
		// Without the business unit check, -1 is bound twice and '? = -1 or BUSINESSUNIT_ID = ?'
		// holds for every row. With the check, for example unit 4, only rows of unit 4 match.
		// min() picks the lowest id when one code belongs to several items, and it gives NULL, and
		// so the -1 fallback, when none matches.
		long buID = checkOnBU ? getSession().getCurrentBusinessUnit().getID() : -1L;
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where (PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))"
				+ " and (? = -1 or BUSINESSUNIT_ID = ?)", idCode, idCode, buID, buID);
	}

	/** Whether the ID code is only known as a ragged item (RAGGEDITEM) and no more as a unique item. */
	public boolean isRag(String idCode) throws ServerArchipelException {
		// The RAGGEDITEM count runs only when no unique item has the code, because && stops at a
		// found item. A code present in both tables therefore does not count as a rag.
		return getUniqueItemID(idCode) < 0 && exists("select count(*) from RAGGEDITEM where PRIMARYID = ? or SECONDARYID = ?", idCode, idCode);
	}

	/** Adds a secondary ID code to the item. */
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID) throws ServerArchipelException {
		// Each call inserts one more SECONDARYUNIQUEITEM row; this variant leaves BUSINESSUNIT_ID
		// out of the insert.
		DbUtils.update("insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID) values (?, ?)", uniqueItemID, secondaryID);
	}

	/** Adds a secondary ID code to the item, in the business unit. */
	public void addSecondaryID(long uniqueItemID, String secondaryID, String primaryID, long businessUnitID) throws ServerArchipelException {
		DbUtils.update("insert into SECONDARYUNIQUEITEM (UNIQUEITEM_ID, SECONDARYID, BUSINESSUNIT_ID) values (?, ?, ?)", uniqueItemID, secondaryID, businessUnitID);
	}

	/** Moves the item's secondary ID codes to the business unit. */
	public void updateSecondaryIDBU(long uniqueItemID, long businessUnitID) throws ServerArchipelException {
		// All secondary code rows of the item change together, however many there are.
		DbUtils.update("update SECONDARYUNIQUEITEM set BUSINESSUNIT_ID = ? where UNIQUEITEM_ID = ?", businessUnitID, uniqueItemID);
	}

	/** Loads the item's secondary ID code into it. */
	public void loadSecondaryIDInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		// Uses the secondary lookup, so an item with several secondary codes gets only the
		// smallest, and an item without one gets null.
		uniqueItem.setSecondaryID(getPrimaryOrSecondaryID(uniqueItem.getID(), true));
	}

	/** Whether the non-pool row of the item exists. */
	public boolean uniqueItemNonPoolExists(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEMNONPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The modifications made to the item (UNIQUEITEMMODIFICATION). */
	public List<UniqueItemModification> loadAllModifications(long uniqueItemID) throws ServerArchipelException {
		List<UniqueItemModification> result = new ArrayList<>();
		// One object per modification row, ordered by id. Only the stock-with-standard-size flag
		// is filled, with 'Y' meaning true.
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
		// Returns full rows through where, so pool items also get their last distribution point
		// loaded.
		return where("ACTIVESTOCKLOCATION_ID = ?", activeStockLocationID);
	}

	/** The items of the criteria, loaded without details. */
	public List<UniqueItem> getUniqueItemsSmall(SelectionCriteria sc) throws ServerArchipelException {
		// The same query as getCollection; nothing is loaded beyond what query itself loads.
		return getCollection(sc);
	}

	/** The number of distinct customers of the items of the criteria. */
	public long noOfCustomersInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
		// count(distinct) ignores NULL, so items without a customer are not counted.
		return countDistinct("UI.CUSTOMER_ID", sc);
	}

	/** The number of distinct product and size combinations of the items of the criteria. */
	public long noOfProductSizesInUniqueItems(SelectionCriteria sc) throws ServerArchipelException {
		// The product id, a slash and the size id are joined into one text per item, so each pair
		// counts once. Items of 12/3, 12/3 and 12/4 give 2, and the slash keeps product 1 with
		// size 23 apart from product 12 with size 3.
		return countDistinct("UI.PRODUCT_ID || '/' || UI.SIZEDEFINITION_ID", sc);
	}

	/**
	 * Builds the same join as getCollection so that the criteria's UI and UINP columns resolve.
	 * The criteria's variables are the only placeholders. The expression is inserted into the SQL
	 * as text, so callers pass fixed SQL expressions only.
	 */
	private long countDistinct(String expression, SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select count(distinct " + expression + ") from UNIQUEITEM UI left join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
					+ (where == null ? "" : " where " + where));
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// A count always gives one row. 0 is the fallback when no row comes back, and also
			// after a failure that ExceptionHandlerServer.handle does not rethrow.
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
		// A missing item and a NULL product both give -1.
		return DbUtils.queryLong(-1L, "select PRODUCT_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item is at the customer (its stay is of stay type 2, at customer). */
	public boolean isAtCustomer(long uniqueItemID) throws ServerArchipelException {
		// The join with STAY means an item without a stay never counts as at the customer.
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

	/** The number of the packing note in progress (status PN 10) that the item is on, 0 when there is none. */
	public long getPackingNoteInProgressForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// The note is matched through DELIVERYSCAN.UNIQUEITEM_LINK_ID. If several in-progress
		// notes hold the item, the highest number is returned; max() gives NULL, and so the 0
		// fallback, when there is none.
		return DbUtils.queryLong(0L, "select max(PN.NOTENUMBER) from PACKINGNOTE PN, DELIVERYSCAN DS where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
				+ " and DS.UNIQUEITEM_LINK_ID = ? and PN.STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'PN' and CODE = '10')", uniqueItemID);
	}

	/** Whether more than one item in stock (stay type 1) has the ID code as its primary ID. */
	public boolean existsDuplicateUniqueItemInStock(String primaryID) throws ServerArchipelException {
		// Counts across all business units: a single item in stock gives false, and two or more
		// give true.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM UI, STAY S where UI.PRIMARYID = ? and S.STAY_ID = UI.STAY_ID and S.STAYTYPE = 1", primaryID) > 1;
	}

	/** The finishing method of the item, -1 when it has none. */
	public long getFinishingMethodForNonUniqueItem(long uniqueItemID) throws ServerArchipelException {
		return DbUtils.queryLong(-1L, "select FINISHINGMETHOD_ID from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Whether the item is customer owned (COG). */
	public boolean isUniqueItemCOG(long uniqueItemID) throws ServerArchipelException {
		// Only an explicit 'Y' counts; NULL and 'N' both mean not customer owned.
		return exists("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and CUSTOMEROWNED = 'Y'", uniqueItemID);
	}

	/** The items with the ID code, primary or secondary, in all business units. */
	public List<UniqueItem> getAllUniqueItemsForReceiveInStock(String idCode) throws ServerArchipelException {
		// Unlike getUniqueItemByIDCode, every match is returned, ordered by id.
		return where("PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?)", idCode, idCode);
	}

	/** The pool items (not ragged) that were made of the fabric charge. */
	public List<UniqueItemPool> getUniqueItemsPerFabricCharge(long fabricChargeID) throws ServerArchipelException {
		// The cast in pool holds because the condition admits only POOLITEM = 1 rows, which query
		// builds as UniqueItemPool.
		return pool(where("POOLITEM = 1 and UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEMFABRICCHARGE where FABRICCHARGE_ID = ? and RAGGED = 'N')", fabricChargeID));
	}

	/** The customer's pool items of the product and size that lie in the active stock (at an active stock location). */
	public List<UniqueItemPool> getExpectedItemsForActiveOutscan(long productID, long sizeID, long customerID) throws ServerArchipelException {
		// Active stock here means ACTIVESTOCKLOCATION_ID is set;
		// getUniqueItemsForActiveOutscanAlternativeProcedure takes the complement.
		return pool(where("POOLITEM = 1 and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and CUSTOMER_ID = ? and ACTIVESTOCKLOCATION_ID is not null", productID, sizeID, customerID));
	}

	/** The customer's pool items of the product, size and finishing method (-1: any finishing method). */
	public List<UniqueItemPool> getUniqueGarmentsPerPLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// PLPC needs five values in order: customer, product and size, then the finishing method
		// twice, once for the -1 test and once for the match.
		return pool(where("POOLITEM = 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID));
	}

	/** The customer's non-pool (wearer) items of the product, size and finishing method (-1: any finishing method). */
	public List<UniqueItemNonPool> getUniqueGarmentsPerWePLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		List<UniqueItemNonPool> result = new ArrayList<>();
		// Rows with POOLITEM <> 1 are built as UniqueItemNonPool by query, so the cast holds for
		// each of them.
		for (UniqueItem ui : where("POOLITEM <> 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID)) {
			result.add((UniqueItemNonPool) ui);
		}
		return result;
	}

	/** Whether the customer has wearer items of the product, size and finishing method. */
	public boolean existPLPCWearerGarments(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// Only existence is checked; no rows are loaded.
		return exists("select count(*) from UNIQUEITEM where POOLITEM <> 1 and " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	/** The number of the customer's items of the product, size and finishing method. */
	public int countUniqueItemsServicePerPLPC(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// Counts pool and non-pool items alike, since no POOLITEM condition is added.
		return (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where " + PLPC, customerID, productID, sizeID, finishingMethodID, finishingMethodID);
	}

	/**
	 * Shared condition for a customer's product line. With finishing method -1, as in values 7,
	 * 120, 33, -1, -1, the test '-1 = -1' holds and every finishing method matches. With 5, only
	 * FINISHINGMETHOD_ID 5 matches, and items with a NULL finishing method never match a real id.
	 */
	private static final String PLPC = "CUSTOMER_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and (? = -1 or FINISHINGMETHOD_ID = ?)";

	/**
	 * Narrows a list from where to pool items by casting each element. Every caller's condition
	 * includes POOLITEM = 1; a non-pool row in the list would make the cast throw.
	 */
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
		// The left joins keep the item row when the size or finishing method is missing, giving
		// null codes. The list holds the size code, then the finishing method code, and is empty
		// when the item does not exist.
		for (Object[] row : DbUtils.queryRows("select S.CODE, F.CODE from UNIQUEITEM UI left join SIZEDEFINITION S on S.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join FINISHINGMETHOD F on F.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID where UI.UNIQUEITEM_ID = ?", uniqueItemID)) {
			codes.add((String) row[0]);
			codes.add((String) row[1]);
		}
		return codes;
	}

	/** Gives the pool items delivered with the packing note (DELIVERYSCAN) the note's delivery date as planned delivery date. */
	public void updateUniquePoolItemsDeliveryDate(long noteNumber, java.util.Date deliveryDate) throws ServerArchipelException {
		// Only pool items change. The packing note is found by its NOTENUMBER, not by its id, and
		// every pool item scanned on that note gets the date.
		DbUtils.update("update UNIQUEITEM set PLANNEDDELIVERYDATE = ? where POOLITEM = 1 and UNIQUEITEM_ID in (select DS.UNIQUEITEM_LINK_ID from DELIVERYSCAN DS, PACKINGNOTE PN"
				+ " where DS.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and PN.NOTENUMBER = ?)", deliveryDate, noteNumber);
	}

	/** The number of items scanned out on the packing note. */
	public int getCountUniqueItemPoolOrNonPool(long packingNoteID) throws ServerArchipelException {
		// distinct counts an item once even when it was scanned several times on the note.
		return (int) DbUtils.queryLong(0L, "select count(distinct UNIQUEITEM_LINK_ID) from DELIVERYSCAN where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** Whether the item with the ID code was scanned out on the packing note. */
	public boolean existsUIforPoolNonPool(String idCode, long packingNoteID) throws ServerArchipelException {
		// Matches the primary ID only, not secondary codes.
		return exists("select count(*) from DELIVERYSCAN DS, UNIQUEITEM UI where DS.PACKINGNOTE_ID = ? and UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and UI.PRIMARYID = ?",
				packingNoteID, idCode);
	}

	/** Numbers the items of the business unit that share the primary ID code 1, 2, ... in the order they were made. */
	public void recalculateSequenceNbForDuplicateId(String primaryID, long businessUnitID) throws ServerArchipelException {
		// Items are numbered by ascending id, with one update per item; ids 501, 740 and 902
		// sharing the code get 1, 2 and 3. Items of the same code in other business units keep
		// their numbers.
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
		// labelType 1 reads CODELABELLAYOUT_ID, and any other value reads NAMELABELLAYOUT_ID. A
		// missing customer or a NULL column gives -1, and so null.
		long id = DbUtils.queryLong(-1L, "select " + (labelType == 1 ? "CODELABELLAYOUT_ID" : "NAMELABELLAYOUT_ID") + " from CUSTOMER where CUSTOMER_ID = ?", customerID);
		return id > 0 ? new LabelLayout(id) : null;
	}

	/** A pool item returned clean: it moves to the stay and its last inscan is now. */
	public void updateUniqueItemOnCleanReturn(UniqueItemPool uniqueItem, long stayID) throws ServerArchipelException {
		// One timestamp serves the stay change, the last inscan and the last scan, so all three
		// end up equal.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DbUtils.update("update UNIQUEITEM set PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?, LASTINSCANDATE = ?, LASTSCANDATE = ? where UNIQUEITEM_ID = ?",
				stayID, now, now, now, uniqueItem.getID());
	}

	/** The OR pack loaded on a cart and the items in it get the status and stay. */
	public void updateUniqueItemWhenLoadOnCart(long uniqueORPackID, long statusID, long stayID) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Matches the pack row by its id and every item whose current bundle is the pack, so the
		// pack and its contents change in one statement with the same time. The previous status
		// and stay are kept per row.
		DbUtils.update("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ?, PREVSTAY_ID = STAY_ID, STAY_ID = ?, STAYCHANGEDATE = ?"
				+ " where UNIQUEITEM_ID = ? or CURRENTUNIQUEBUNDLE_ID = ?", statusID, now, stayID, now, uniqueORPackID, uniqueORPackID);
	}

	/** Stores the lease state of the item: its residual value, residual value amount and customer ownership. */
	public void updateResidualValueForLease(UniqueItemNonPool uniqueItem) throws ServerArchipelException {
		// Writes only these three columns; unlike store, it leaves the rest of the row as stored.
		DbUtils.update("update UNIQUEITEM set RESIDUALVALUE = ?, RESIDUALVALUEAMOUNT = ?, CUSTOMEROWNED = ? where UNIQUEITEM_ID = ?", uniqueItem.getResidualValue(),
				uniqueItem.getResidualValueAmount(), uniqueItem.isCustomerOwned() ? "Y" : "N", uniqueItem.getID());
	}

	/**
	 * The number of the wearer inventory's items with a decrease (automatic flag event 7) or
	 * replacement (4) flag; free true counts only free extra garments, false only the others, null all.
	 */
	public int getNoOfUniqueItemsWithDecreaseAndReplacementFlag(long wearerInventoryID, Boolean free) throws ServerArchipelException {
		// An item with both flag kinds, or the same kind twice, counts once because of
		// count(distinct). When free is not null, a NULL FREEEXTRAGARMENT counts as 'N'. The 'Y'
		// or 'N' is written into the text, and the boolean can only yield those two values.
		return (int) DbUtils.queryLong(0L, "select count(distinct UINP.UNIQUEITEM_ID) from UNIQUEITEMNONPOOL UINP, UNIQUEITEMFLAG UIF, AUTOMATICFLAG AF where UINP.WEARERINVENTORY_ID = ?"
				+ " and UIF.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UIF.FLAG_ID = AF.FLAG_ID and AF.EVENT in (4, 7)"
				+ (free == null ? "" : " and coalesce(UINP.FREEEXTRAGARMENT, 'N') = '" + (free ? "Y" : "N") + "'"), wearerInventoryID);
	}

	/** The unique items of the criteria (a wearer's garments: wearerInventoryID, productID, sizeID). */
	public List<UniqueItem> dynamicGetCollectionUnique(SelectionCriteria sc) throws ServerArchipelException {
		// The same as getCollection; the criteria alone decide which items come back.
		return getCollection(sc);
	}

	/** The pool items of the criteria. */
	public List<UniqueItem> dynamicGetCollectionUniquePool(SelectionCriteria sc) throws ServerArchipelException {
		// Filters in memory after loading every item of the criteria, so non-pool items are read
		// and then dropped.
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

	/**
	 * A full load brings the item's fixed info, its flags and its modifications, and its product's colour, fabric and washing process (none:
	 * null), which the rag from stock loads.
	 */
	@Override
	public void loadDetails(UniqueItem uniqueItem) throws ServerArchipelException {
		// The fixed info is replaced only when a row exists. The product query fills the product
		// object that read placed on the item; when no row comes back, that object is left as it
		// was.
		loadFixedInfo(uniqueItem);
		uniqueItem.setAllUniqueItemFlags(Main.getBean(PDUniqueItemFlag.class).loadAll(uniqueItem.getID(), false));
		uniqueItem.setAllUniqueItemModifications(loadAllModifications(uniqueItem.getID()));
		for (Object[] row : DbUtils.queryRows("select COLOR_ID, FABRIC_ID, WASHINGPROCESS_ID from PRODUCT where PRODUCT_ID = ?", DbUtils.idOf(uniqueItem.getProduct()))) {
			uniqueItem.getProduct().setColor(row[0] == null ? null : new Color(DbUtils.asLong(row[0])));
			uniqueItem.getProduct().setFabric(row[1] == null ? null : new Fabric(DbUtils.asLong(row[1])));
			uniqueItem.getProduct().setWashingProcess(row[2] == null ? null : new WashingProcess(DbUtils.asLong(row[2])));
		}
	}

	/** Loads what an issue needs of the item: the item itself and its fixed info. */
	public void loadInfoForIssue(UniqueItem uniqueItem) throws ServerArchipelException {
		// The row is read by id first, and then the fixed info is added. Flags and modifications,
		// which loadDetails brings, are not loaded here.
		loadInfo(uniqueItem);
		loadFixedInfo(uniqueItem);
	}

	/** The item's fixed info (UNIQUEITEMFIXEDINFO), when it has one. */
	private void loadFixedInfo(UniqueItem uniqueItem) throws ServerArchipelException {
		// A count guards the load, so an item without fixed info keeps whatever fixed info object
		// it already held. The fixed info shares the item's id.
		if (DbUtils.queryLong(0L, "select count(*) from UNIQUEITEMFIXEDINFO where UNIQUEITEM_ID = ?", uniqueItem.getID()) > 0) {
			UniqueItemFixedInfo fixedInfo = new UniqueItemFixedInfo(uniqueItem.getID());
			Main.getBean(PDUniqueItemFixedInfo.class).loadInfo(fixedInfo);
			uniqueItem.setUniqueItemFixedInfo(fixedInfo);
		}
	}

	/** The items of the wearer inventory are no more charged for loss. */
	public void updateNoChargeLoss(long wearerInventoryID) throws ServerArchipelException {
		// Changes every non-pool row of the inventory, whatever state its item is in.
		DbUtils.update("update UNIQUEITEMNONPOOL set CHARGEDFORLOSS = 'N' where WEARERINVENTORY_ID = ?", wearerInventoryID);
	}

	/** Days after the last inscan of its garments from which plant job 43 stops a wearer inventory's rent. */
	private static final int RENT_STOP_DAYS_WITHOUT_INSCAN = 28;

	/**
	 * Plant job 43: a wearer inventory of the plant whose garments are all at the customer (stay type 2)
	 * and none of which came in for RENT_STOP_DAYS_WITHOUT_INSCAN days gets an open temporary rent stop
	 * (TEMPORARYRENTSTOP, from today); the next inscan of one of its garments ends it.
	 */
	public void temporaryWearerInventoryRentStop(PlantProcess plantProcess) throws ServerArchipelException {
		// today is used both as the limit for the inactive date and as the stop's start date.
		// limit is now minus 28 days, so a run at 10:00 compares with 10:00 28 days earlier.
		Date today = Date.valueOf(java.time.LocalDate.now());
		Timestamp limit = Timestamp.valueOf(LocalDateTime.now().minusDays(RENT_STOP_DAYS_WITHOUT_INSCAN));
		// Gives one row per wearer inventory of the plant that is active, or becomes inactive only
		// after today, and has no open stop yet; the not exists means repeated runs add no second
		// open stop. The having clause keeps a group only when every item is in a stay of type 2
		// (the minimum of the 1/0 case is 1) and when the latest inscan, or the stay change where
		// no inscan is recorded, lies before limit. min() picks one customer and one distribution
		// point per group.
		for (Object[] row : DbUtils.queryRows("select WI.WEARERINVENTORY_ID, min(UI.CUSTOMER_ID), WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID, min(UI.DISTRIBUTIONPOINT_ID)"
				+ " from WEARERINVENTORY WI, UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI, BUSINESSUNIT BU where UINP.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID"
				+ " and BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID and BU.PLANT_ID = ? and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > ?)"
				+ " and not exists (select 1 from TEMPORARYRENTSTOP T where T.WEARERINVENTORY_ID = WI.WEARERINVENTORY_ID and T.ENDDATE is null)"
				+ " group by WI.WEARERINVENTORY_ID, WI.PRODUCT_ID, WI.SIZEDEFINITION_ID, WI.FINISHINGMETHOD_ID"
				+ " having min(case when UI.STAY_ID in (select STAY_ID from STAY where STAYTYPE = 2) then 1 else 0 end) = 1 and max(coalesce(UI.LASTINSCANDATE, UI.STAYCHANGEDATE)) < ?",
				plantProcess.getPlant().getID(), today, limit)) {
			// Each stop gets its own id from getTableNextID. row[0], the wearer inventory, is
			// bound last to match the column list.
			DbUtils.update("insert into TEMPORARYRENTSTOP (TEMPORARYRENTSTOP_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, WEARERINVENTORY_ID, STARTDATE)"
					+ " values (?, ?, ?, ?, ?, ?, ?, ?)", getTableNextID("TEMPORARYRENTSTOP"), row[1], row[2], row[3], row[4], row[5], row[0], today);
		}
	}

	/** " and COLUMN between ? and ?" with the bounds added to params, unless all is set (the whole range). */
	private static String range(List<Object> params, boolean all, String column, Object min, Object max) {
		// Appends the condition text and its two bind values together, so text and params stay in
		// step as long as the SQL is built in the same order the list is filled. Example: range(p,
		// false, "P.CODE", "A100", "B200") adds both codes to p and returns " and P.CODE between ?
		// and ?"; between includes both bounds.
		if (all) {
			return "";
		}
		params.add(min);
		params.add(max);
		return " and " + column + " between ? and ?";
	}

	/**
	 * The inner join to UNIQUEITEMNONPOOL limits report selects to items that have a non-pool row.
	 * Everything else is left joined, so a missing wearer, function, customer, department, product
	 * or finishing method does not drop the item. The aliases UI, UINP, WE, W, WF, C, D, P and FM
	 * are the ones range and wearerRanges refer to.
	 */
	private static final String WEARER_JOIN = " from UNIQUEITEM UI join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
			+ " left join WEAREREMPLOYMENT WE on WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID left join WEARER W on W.WEARER_ID = WE.WEARER_ID"
			+ " left join WEARERFUNCTION WF on WF.WEARERFUNCTION_ID = WE.WEARERFUNCTION_ID left join CUSTOMER C on C.CUSTOMER_ID = UI.CUSTOMER_ID"
			+ " left join DEPARTMENT D on D.DEPARTMENT_ID = UI.DEPARTMENT_ID left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
			+ " left join FINISHINGMETHOD FM on FM.FINISHINGMETHOD_ID = UI.FINISHINGMETHOD_ID";

	/**
	 * Takes two placeholders, the lowest and the highest flag code; an item matches when any of
	 * its flags has a code in that range.
	 */
	private static final String FLAG_RANGE = "UI.UNIQUEITEM_ID in (select UIF.UNIQUEITEM_ID from UNIQUEITEMFLAG UIF, FLAG F where F.FLAG_ID = UIF.FLAG_ID and F.CODE between ? and ?)";

	/** The wearer items of the reports, each with its fixed info, flags and wearer employment (with the wearer's customer), which the reports read. */
	private List<UniqueItemNonPool> nonPool(String sql, List<Object> params) throws ServerArchipelException {
		// Report rows are read with query and no criteria, so params bind from 1, and rows that
		// come back as pool items are skipped. Each kept item then gets this class's details and
		// the non-pool delegate's details, which means several queries per item.
		List<UniqueItemNonPool> result = new ArrayList<>();
		for (UniqueItem ui : query(sql, null, params.toArray())) {
			if (ui instanceof UniqueItemNonPool uinp) {
				result.add(uinp);
				loadDetails(uinp);
				Main.getBean(PDUniqueItemNonPool.class).loadDetails(uinp);
			}
		}
		return result;
	}

	/**
	 * The select list of a full row under the UI alias, for selects that join other tables. It
	 * must be followed by a from clause that names UNIQUEITEM as UI.
	 */
	private static String selectUI() {
		return "select UI.UNIQUEITEM_ID, " + FIELDS.replaceAll("(\\w+)", "UI.$1");
	}

	/** The wearer items of the residual value per wearer report, by the customer (national account, chain, master account, debtor, number range) and the ranges that are not "all". */
	public List<UniqueItemNonPool> getAllForResValuePerWearerReport(String natAccountCode, String chainCode, long masterAccountID, long debtorID, long minCustNo, long maxCustNo,
			boolean allDepartments, long minDepartment, long maxDepartment, boolean allWearers, long minWearer, long maxWearer, boolean allEmployments, int minEmployment,
			int maxEmployment, boolean allFunctions, String minFunction, String maxFunction, boolean allProducts, String minProduct, String maxProduct, boolean allFinishing,
			String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag, boolean onlyInactiveWearers) throws ServerArchipelException {
		List<Object> p = new ArrayList<>();
		// 'where 1 = 1' lets every optional condition start with ' and '.
		StringBuilder sql = new StringBuilder(selectUI() + WEARER_JOIN + " where 1 = 1");
		if (natAccountCode != null && !natAccountCode.isEmpty()) {
			sql.append(" and C.NATIONALACCOUNT_ID in (select NATIONALACCOUNT_ID from NATIONALACCOUNT where CODE = ?)");
			p.add(natAccountCode);
		}
		if (chainCode != null && !chainCode.isEmpty()) {
			sql.append(" and C.CHAIN_ID in (select CHAIN_ID from CHAIN where CODE = ?)");
			p.add(chainCode);
		}
		if (masterAccountID > 0) {
			sql.append(" and C.MASTERACCOUNT_ID = ?");
			p.add(masterAccountID);
		}
		if (debtorID > 0) {
			sql.append(" and C.DEBTOR_ID = ?");
			p.add(debtorID);
		}
		// The customer number range is off only when both bounds are 0 or less. A single set
		// bound, such as 0 and 500, still gives between 0 and 500.
		sql.append(range(p, minCustNo <= 0 && maxCustNo <= 0, "C.CUSTOMERNUMBER", minCustNo, maxCustNo));
		sql.append(wearerRanges(p, allDepartments, minDepartment, maxDepartment, allWearers, minWearer, maxWearer, allEmployments, minEmployment, maxEmployment, allFunctions,
				minFunction, maxFunction, allProducts, minProduct, maxProduct, allFinishing, minFinishing, maxFinishing, allFlags, minFlag, maxFlag));
		if (onlyInactiveWearers) {
			// Keeps items whose wearer inventory is not active today, meaning no inventory row
			// without an inactive date or with one after today. An item without an inventory
			// passes too.
			sql.append(" and not exists (select 1 from WEARERINVENTORY WI where WI.WEARERINVENTORY_ID = UINP.WEARERINVENTORY_ID and (WI.DATEINACTIVE is null or WI.DATEINACTIVE > current_date))");
		}
		// Rows come per customer number, then wearer number, then product code, using the report
		// aliases.
		return nonPool(sql.append(" order by C.CUSTOMERNUMBER, W.WEARERNUMBER, P.CODE").toString(), p);
	}

	/**
	 * Java evaluates the concatenation left to right, so the bounds are added to p in the same
	 * order as their ' between ? and ?' texts appear. The flag range goes through addAll because
	 * FLAG_RANGE is a fixed text.
	 */
	private static String wearerRanges(List<Object> p, boolean allDepartments, long minDepartment, long maxDepartment, boolean allWearers, long minWearer, long maxWearer,
			boolean allEmployments, int minEmployment, int maxEmployment, boolean allFunctions, String minFunction, String maxFunction, boolean allProducts, String minProduct,
			String maxProduct, boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag) {
		return range(p, allDepartments, "D.DEPARTMENTNUMBER", minDepartment, maxDepartment) + range(p, allWearers, "W.WEARERNUMBER", minWearer, maxWearer)
				+ range(p, allEmployments, "WE.SEQUENCENUMBER", minEmployment, maxEmployment) + range(p, allFunctions, "WF.CODE", minFunction, maxFunction)
				+ range(p, allProducts, "P.CODE", minProduct, maxProduct) + range(p, allFinishing, "FM.CODE", minFinishing, maxFinishing)
				+ (allFlags ? "" : " and " + FLAG_RANGE + addAll(p, minFlag, maxFlag));
	}

	/**
	 * Adds the values to p and returns '', so it can sit inside a string concatenation at the
	 * point where its placeholders appear.
	 */
	private static String addAll(List<Object> p, Object... values) {
		p.addAll(java.util.Arrays.asList(values));
		return "";
	}

	/** The customer's wearer items for the lease buy-out report, by the ranges that are not "all". */
	public List<UniqueItemNonPool> getAllForLeaseBuyOutReport(long customerID, boolean allDepartments, long minDepartment, long maxDepartment, boolean allWearers, long minWearer,
			long maxWearer, boolean allEmployments, int minEmployment, int maxEmployment, boolean allFunctions, String minFunction, String maxFunction, boolean allProducts,
			String minProduct, String maxProduct, boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag)
			throws ServerArchipelException {
		List<Object> p = new ArrayList<>();
		// The customer id is added before wearerRanges runs, so it matches the first placeholder,
		// the one in ' where UI.CUSTOMER_ID = ?'.
		p.add(customerID);
		String sql = selectUI() + WEARER_JOIN + " where UI.CUSTOMER_ID = ?" + wearerRanges(p, allDepartments, minDepartment, maxDepartment, allWearers, minWearer, maxWearer,
				allEmployments, minEmployment, maxEmployment, allFunctions, minFunction, maxFunction, allProducts, minProduct, maxProduct, allFinishing, minFinishing, maxFinishing,
				allFlags, minFlag, maxFlag) + " order by W.WEARERNUMBER, P.CODE";
		return nonPool(sql, p);
	}

	/**
	 * The wearer items of the business unit not scanned in after the date, by the ranges that are not "all"
	 * (the route range through the route stops of the distribution point's delivery point); statusCode, when given, the code of the items' status.
	 */
	public List<obvatia.bl.scan.UniqueItemNonPoolDTO> getReportParamsForNotScannedProductsReport(boolean allRoutes, long minRoute, long maxRoute, boolean allCustomers, long minCustNo,
			long maxCustNo, boolean allDepartments, long minDepartment, long maxDepartment, boolean allWearers, long minWearer, long maxWearer, boolean allProductGroups,
			String minProductGroup, String maxProductGroup, boolean allProducts, String minProduct, String maxProduct, boolean allSizes, String minSize, String maxSize,
			boolean allFinishing, String minFinishing, String maxFinishing, boolean allFlags, String minFlag, String maxFlag, boolean allStays, String minStay, String maxStay,
			boolean allChains, String minChainCode, String maxChainCode, java.util.Date notScannedAfterDate, long businessUnitID, String statusCode) throws ServerArchipelException {
		List<Object> p = new ArrayList<>();
		// Selects twelve columns instead of FIELDS, read by position below. The last is the lowest
		// flag code of the item, NULL when it has no flag. The extra left joins to fixed info,
		// size, product group, stay and chain serve the additional ranges.
		StringBuilder sql = new StringBuilder("select UI.UNIQUEITEM_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.CUSTOMER_ID, UI.RESIDUALVALUEAMOUNT,"
				+ " UIFI.DAYSINCIRCPREVISSUE, UIFI.LASTISSUEDATE, UI.WASHESTOTAL, UIFI.HISTREPLACEMENTPRICEFIRSTUSE, UIFI.HISTREPLACEMENTPRICELASTUSE,"
				+ " (select min(F.CODE) from UNIQUEITEMFLAG UIF join FLAG F on F.FLAG_ID = UIF.FLAG_ID where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID)"
				+ WEARER_JOIN + " left join UNIQUEITEMFIXEDINFO UIFI on UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join PRODUCTGROUP PG on PG.PRODUCTGROUP_ID = P.PRODUCTGROUP_ID left join STAY S on S.STAY_ID = UI.STAY_ID left join CHAIN CH on CH.CHAIN_ID = C.CHAIN_ID"
				+ " where UI.BUSINESSUNIT_ID = ? and (UI.LASTINSCANDATE is null or UI.LASTINSCANDATE <= ?)");
		p.add(businessUnitID);
		// Without a date the cut-off is now, so every item with no inscan or an inscan up to now
		// qualifies. Items never scanned in always pass this test.
		p.add(notScannedAfterDate == null ? new Timestamp(System.currentTimeMillis()) : new Timestamp(notScannedAfterDate.getTime()));
		if (!allRoutes) {
			// The route range goes through the route stops of the point's delivery point: an item
			// is kept when its point is on any stop of a route numbered within the range.
			sql.append(" and UI.DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP, ROUTESTOP RS, ROUTE R"
					+ " where RS.DELIVERYPOINT_ID = DP.DELIVERYPOINT_ID and R.ROUTE_ID = RS.ROUTE_ID and R.ROUTENUMBER between ? and ?)");
			p.add(minRoute);
			p.add(maxRoute);
		}
		sql.append(range(p, allCustomers, "C.CUSTOMERNUMBER", minCustNo, maxCustNo));
		// The employment and function ranges are passed as all, so they add neither conditions nor
		// params here.
		sql.append(wearerRanges(p, allDepartments, minDepartment, maxDepartment, allWearers, minWearer, maxWearer, true, 0, 0, true, null, null, allProducts, minProduct,
				maxProduct, allFinishing, minFinishing, maxFinishing, allFlags, minFlag, maxFlag));
		// The range calls after wearerRanges add their bounds to p in the same sequence as their
		// texts are appended, as the placeholders require.
		sql.append(range(p, allProductGroups, "PG.CODE", minProductGroup, maxProductGroup)).append(range(p, allSizes, "SD.CODE", minSize, maxSize));
		sql.append(range(p, allStays, "S.STAYNR", minStay, maxStay)).append(range(p, allChains, "CH.CODE", minChainCode, maxChainCode));
		if (statusCode != null && !statusCode.isEmpty()) {
			// The status is matched by code only, so a code used by several status types matches
			// all of them.
			sql.append(" and UI.STATUS_ID in (select STATUS_ID from STATUS where CODE = ?)");
			p.add(statusCode);
		}
		List<obvatia.bl.scan.UniqueItemNonPoolDTO> result = new ArrayList<>();
		for (Object[] r : DbUtils.queryRows(sql.append(" order by C.CUSTOMERNUMBER, W.WEARERNUMBER, P.CODE").toString(), p.toArray())) {
			obvatia.bl.scan.UniqueItemNonPoolDTO dto = new obvatia.bl.scan.UniqueItemNonPoolDTO();
			// Columns are read by position in select order. The int fields are narrowed from long,
			// and r[7] is cast straight to java.util.Date.
			dto.setID(DbUtils.asLong(r[0]));
			dto.setProductID(DbUtils.asLong(r[1]));
			dto.setSizeDefinitionID(DbUtils.asLong(r[2]));
			dto.setFinishingMethodID(DbUtils.asLong(r[3]));
			dto.setCustomerID(DbUtils.asLong(r[4]));
			dto.setResidualValueAmount(DbUtils.asDouble(r[5]));
			dto.setDaysInCircPrevIssue((int) DbUtils.asLong(r[6]));
			dto.setLastIssueDate((java.util.Date) r[7]);
			dto.setWashesTotal((int) DbUtils.asLong(r[8]));
			dto.setHistReplacementPriceFirstUse(DbUtils.asDouble(r[9]));
			dto.setHistReplacementPriceLastUse(DbUtils.asDouble(r[10]));
			dto.setUniqueItemFlagCode((String) r[11]);
			result.add(dto);
		}
		return result;
	}

	/** The e-mail entity of the on-site scan of the stop: the stop's customer and its contact person for e-mail. */
	public List<Object> getOnSiteScanToBeSendByEmail(long stopID) throws ServerArchipelException {
		List<Object> result = new ArrayList<>();
		// The customer is an inner join, so a stop without a customer gives no entity. The contact
		// person is a left join, so a stop without one gets a null contact number and e-mail.
		for (Object[] r : DbUtils.queryRows("select S.STOP_ID, C.CUSTOMERNUMBER, C.NAME, CP.CONTACTPERSONNUMBER, CP.EMAIL, C.CUSTOMER_ID, C.DEFAULTBUSINESSUNIT_ID, S.ROUTECONTROL_ID"
				+ " from STOP S join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID left join CONTACTPERSON CP on CP.CONTACTPERSON_ID = S.CONTACTPERSON_ID"
				+ " where S.STOP_ID = ?", stopID)) {
			// The argument r[4] != null is true only when an e-mail address is present; the zeros
			// and the null are fixed values.
			obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity e = new obvatia.bl.applicationaccess.SendReportsByEmail.POEmailEntity(DbUtils.asLong(r[0]), 0,
					DbUtils.asLong(r[1]), (String) r[2], DbUtils.asLong(r[3]), null, (String) r[4], r[4] != null, 0);
			e.setRouteControlID(DbUtils.asLong(r[7]));
			e.setCustomerID(DbUtils.asLong(r[5]));
			e.setBusinessUnitId(DbUtils.asLong(r[6]));
			result.add(e);
		}
		return result;
	}

	/**
	 * Takes one placeholder, the stock room id. An item qualifies only through the stock room
	 * location on its fixed info row, so an item without fixed info never counts as lying in a
	 * stock room.
	 */
	private static final String IN_STOCKROOM = "UI.UNIQUEITEM_ID in (select FI.UNIQUEITEM_ID from UNIQUEITEMFIXEDINFO FI, STOCKROOMLOCATION SRL where SRL.STOCKROOMLOCATION_ID = FI.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = ?)";

	/** The items at the stock room location for a move within the stock room, by product and size code range, grade type, customer relation and ownership; only the ids given when uniqueItemIDs is not null. */
	public List<UniqueItem> getInfoForMoveStockWithinStockRoom(long fromLocationID, String minProductCode, String maxProductCode, String minSizeCode, String maxSizeCode,
			int stockGradeType, boolean customerRelatedStock, boolean customerOwnedStock, long relatedCustomerID, List<Long> uniqueItemIDs, long minStockroomID)
			throws ServerArchipelException {
		List<Object> p = new ArrayList<>();
		// The inner join to fixed info keeps only items that have it. The quality grade is left
		// joined, so an item without a grade still passes when no grade type is asked for.
		StringBuilder sql = new StringBuilder(selectUI() + " from UNIQUEITEM UI join UNIQUEITEMFIXEDINFO FI on FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID left join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID"
				+ " left join QUALITYGRADE QG on QG.QUALITYGRADE_ID = FI.QUALITYGRADE_ID where FI.STOCKROOMLOCATION_ID = ?");
		p.add(fromLocationID);
		// A null minimum code switches that range off, and the maximum is then ignored.
		sql.append(range(p, minProductCode == null, "P.CODE", minProductCode, maxProductCode)).append(range(p, minSizeCode == null, "SD.CODE", minSizeCode, maxSizeCode));
		// Any type other than 1 or 2 adds no grade condition. An item whose grade, or the grade's
		// NEWGARMENT, is missing counts as 'N'.
		if (stockGradeType == 1 || stockGradeType == 2) {
			// 1 new, 2 used grades
			sql.append(" and coalesce(QG.NEWGARMENT, 'N') = ?");
			p.add(stockGradeType == 1 ? "Y" : "N");
		}
		// Ownership is always filtered: true keeps only 'Y', while false keeps 'N' and NULL.
		sql.append(customerOwnedStock ? " and UI.CUSTOMEROWNED = 'Y'" : " and coalesce(UI.CUSTOMEROWNED, 'N') = 'N'");
		// The related customer is always filtered: either to that customer, or to items with no
		// related customer at all.
		if (customerRelatedStock) {
			sql.append(" and UI.RELATEDCUSTOMER_ID = ?");
			p.add(relatedCustomerID);
		} else {
			sql.append(" and UI.RELATEDCUSTOMER_ID is null");
		}
		if (uniqueItemIDs != null) {
			// An empty id list becomes '1 = 0', which matches nothing, instead of an 'in ()' that
			// SQL does not accept; a null list applies no id filter. getParams gives one
			// placeholder per id, so three ids give three.
			sql.append(uniqueItemIDs.isEmpty() ? " and 1 = 0" : " and UI.UNIQUEITEM_ID in (" + getParams(uniqueItemIDs.size()) + ")");
			p.addAll(uniqueItemIDs);
		}
		return query(sql.append(" order by UI.UNIQUEITEM_ID").toString(), null, p.toArray());
	}

	/**
	 * The item when it lies in the stock room, null otherwise; with what the move reads of it: its status (type and code), product and size
	 * (codes) and fixed info with its quality grade and stock room location.
	 */
	public UniqueItem getInfoForMoveStockWithinStockRoom(long uniqueItemID, long fromStockRoomID) throws ServerArchipelException {
		// The item id comes first and the stock room second, matching the order of the
		// placeholders.
		List<UniqueItem> items = query(selectUI() + " from UNIQUEITEM UI where UI.UNIQUEITEM_ID = ? and " + IN_STOCKROOM, null, uniqueItemID, fromStockRoomID);
		if (items.isEmpty()) {
			return null;
		}
		UniqueItem uniqueItem = items.get(0);
		// IN_STOCKROOM requires a fixed info row, so loadFixedInfo always finds one here and the
		// fixed info read below is set.
		loadFixedInfo(uniqueItem);
		// Each referenced object that is set is loaded in place by genericLoadInfo, replacing the
		// bare ids that read put there.
		for (PersistentObject po : new PersistentObject[] {uniqueItem.getStatus(), uniqueItem.getProduct(), uniqueItem.getSizeDefinition(),
				uniqueItem.getUniqueItemFixedInfo().getQualityGrade(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation()}) {
			if (po != null) {
				genericLoadInfo(po);
			}
		}
		return uniqueItem;
	}

	/** The stock items for a stock count correction at the location (-1 / null: any product, size, customer, ownership, grade); DTO rows (id, ID code, product, size) when useDTO, else the items. */
	public List<Object> getUniqueItemsForCorrection(long productID, long sizeID, long customerID, Boolean customerOwned, long qualityGradeID, long stockRoomLocationID,
			boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO, long stockRoomID) throws ServerArchipelException {
		List<Object> p = new ArrayList<>();
		// 'where 1 = 1' lets each optional filter start with ' and '.
		StringBuilder sql = new StringBuilder(selectUI() + " from UNIQUEITEM UI join UNIQUEITEMFIXEDINFO FI on FI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " join STOCKROOMLOCATION SRL on SRL.STOCKROOMLOCATION_ID = FI.STOCKROOMLOCATION_ID where 1 = 1");
		// Pairs of value and column: a value above 0 adds an equality filter, while 0 or -1 leaves
		// that column free. The customer value filters the related customer, not CUSTOMER_ID.
		Object[][] conditions = { { productID, "UI.PRODUCT_ID" }, { sizeID, "UI.SIZEDEFINITION_ID" }, { customerID, "UI.RELATEDCUSTOMER_ID" }, { qualityGradeID, "FI.QUALITYGRADE_ID" },
				{ stockRoomLocationID, "SRL.STOCKROOMLOCATION_ID" }, { stockRoomID, "SRL.STOCKROOM_ID" } };
		for (Object[] c : conditions) {
			// The long arguments are boxed to Long in the array, which is what makes this cast
			// valid.
			if ((Long) c[0] > 0) {
				sql.append(" and ").append(c[1]).append(" = ?");
				p.add(c[0]);
			}
		}
		if (customerOwned != null) {
			sql.append(" and coalesce(UI.CUSTOMEROWNED, 'N') = ?");
			p.add(customerOwned ? "Y" : "N");
		}
		// Either flag drops items whose last scan falls today or later; current_date is the start
		// of today.
		if (hideScanned || excludeStockInventoryScan) {
			// scanned: scanned today (the stock inventory scan)
			sql.append(" and (UI.LASTSCANDATE is null or UI.LASTSCANDATE < current_date)");
		}
		List<Object> result = new ArrayList<>();
		for (UniqueItem ui : query(sql.append(" order by UI.PRIMARYID").toString(), null, p.toArray())) {
			// A DTO row is an Object[] of id, primary ID, product id and size id; otherwise the
			// item itself is added. Rows come ordered by primary ID.
			result.add(useDTO ? new Object[] { ui.getID(), ui.getPrimaryID(), DbUtils.idOf(ui.getProduct()), DbUtils.idOf(ui.getSizeDefinition()) } : ui);
		}
		return result;
	}

	/**
	 * The int ids widen to long. A customerOwned of false becomes null, so no ownership filter
	 * applies; only true filters, to 'Y'.
	 */
	public List<Object> getUniqueItemsForCorrection(int productID, int sizeID, int customerID, boolean customerOwned, int qualityGradeID, long stockRoomLocationID,
			boolean hideScanned, boolean excludeStockInventoryScan, boolean useDTO, int stockRoomID) throws ServerArchipelException {
		return getUniqueItemsForCorrection((long) productID, sizeID, customerID, customerOwned ? Boolean.TRUE : null, qualityGradeID, stockRoomLocationID, hideScanned,
				excludeStockInventoryScan, useDTO, (long) stockRoomID);
	}

	/** Whether the pool item lies at a client pool (UNIQUEITEMCLIENTPOOL). */
	public boolean existUniqueItemClientPool(long uniqueItemID) throws ServerArchipelException {
		return exists("select count(*) from UNIQUEITEMCLIENTPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** Takes the item out of the client pool. */
	public void removeUniqueItemClientPool(long uniqueItemID) throws ServerArchipelException {
		// Removes every client pool row of the item.
		DbUtils.update("delete from UNIQUEITEMCLIENTPOOL where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** The number of the customer's items of the product, size and finishing method that are in the deposit stock (stay type 5). */
	public long countUniqueItemsInDepositStock(long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// PLPC's five values are bound first; the stay subquery after them has no placeholder.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where " + PLPC + " and STAY_ID in (select STAY_ID from STAY where STAYTYPE = 5)", customerID, productID, sizeID,
				finishingMethodID, finishingMethodID);
	}

	/** The number of the customer's items of the product, size and finishing method that carry a flag since the date or later (quit mats). */
	public long countUniqueItemFlagForQuitMat(long customerID, java.util.Date date, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// Each item counts once, however many flags it has started since the date. The date is
		// converted to a Timestamp, so its time of day takes part in the comparison.
		return DbUtils.queryLong(0L, "select count(distinct UI.UNIQUEITEM_ID) from UNIQUEITEM UI, UNIQUEITEMFLAG UIF where UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UIF.STARTDATE >= ? "
				+ "and UI.CUSTOMER_ID = ? and UI.PRODUCT_ID = ? and UI.SIZEDEFINITION_ID = ? and (? = -1 or UI.FINISHINGMETHOD_ID = ?)", new Timestamp(date.getTime()), customerID, productID, sizeID,
				finishingMethodID, finishingMethodID);
	}

	/** The number of the customer's items of the product line in service (not ragged, status "40"); 0 for an inactive line. */
	public int countUniqueItemsServiceQty(long customerID, long productID, long sizeID, long finishingMethodID, boolean active) throws ServerArchipelException {
		// An inactive line returns 0 without running a query. Items whose status is '40' of type
		// 'UI' are excluded.
		return active ? (int) DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where " + PLPC
				+ " and STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')", customerID, productID, sizeID, finishingMethodID, finishingMethodID) : 0;
	}

	/** The customer's pool items of the product and size that are not at an active stock location (the alternative outscan of the active stock). */
	public List<UniqueItemPool> getUniqueItemsForActiveOutscanAlternativeProcedure(long productID, long sizeID, long customerID) throws ServerArchipelException {
		// The complement of getExpectedItemsForActiveOutscan: the same customer, product and size,
		// but with no active stock location.
		return pool(where("POOLITEM = 1 and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and CUSTOMER_ID = ? and ACTIVESTOCKLOCATION_ID is null", productID, sizeID, customerID));
	}

	/** The ragged item keeps no link: the item leaves its bundle and active stock location. */
	public void updateUniqueItemLinkOnRag(long uniqueItemID) throws ServerArchipelException {
		// Clears both links in one statement and leaves every other column, status and stay
		// included, unchanged.
		DbUtils.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = null, ACTIVESTOCKLOCATION_ID = null where UNIQUEITEM_ID = ?", uniqueItemID);
	}

	/** "COG" when the wearer inventory has customer owned items in circulation (status "20"), "LEASE" when lease items (residual value amount), else null. */
	public String existsCustomerOwnedOrLeaseItemsInCirculation(long wearerInventoryID) throws ServerArchipelException {
		// base ends with ' and ', so each check appends one more condition; the wearer inventory
		// is its only placeholder.
		String base = "select count(*) from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UINP.WEARERINVENTORY_ID = ?"
				+ " and UI.STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '20') and ";
		// Customer owned is checked first and wins, so an inventory with both a customer owned
		// item and a lease item gives "COG".
		if (exists(base + "UI.CUSTOMEROWNED = 'Y'", wearerInventoryID)) {
			return "COG";
		}
		// Lease means a residual value amount above 0; NULL amounts do not count.
		return exists(base + "UI.RESIDUALVALUEAMOUNT > 0", wearerInventoryID) ? "LEASE" : null;
	}

	/** Whether every item may move to the customer: none is related to (belongs to the stock of) another customer. */
	public boolean checkRelatedCustomerForMoveUniqueItems(List<Long> uniqueItemIDs, long destinationCustomerID) throws ServerArchipelException {
		// Runs one query per id and stops at the first item related to a different customer. An
		// empty list gives true, and an item with no related customer never blocks.
		for (Long id : uniqueItemIDs) {
			if (exists("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and RELATEDCUSTOMER_ID is not null and RELATEDCUSTOMER_ID <> ?", id, destinationCustomerID)) {
				return false;
			}
		}
		return true;
	}

	/** The number of the work order's items that have no chip (UHF) code yet. */
	public long getNumberOfChipsToBeAssignedForWorkOrder(long workOrderID) throws ServerArchipelException {
		// UHFCODE is not among FIELDS, so chip codes are read only by direct queries like this
		// one.
		return DbUtils.queryLong(0L, "select count(*) from UNIQUEITEM where REPLACEMENTWORKORDER_ID = ? and UHFCODE is null", workOrderID);
	}

	/** Whether the business unit has an item with the ID code that has no chip (UHF) code yet. */
	public boolean validateChipCodeForAssignChipCodeScan(long businessUnitID, String idCode) throws ServerArchipelException {
		// Takes the lowest id with this primary ID in the business unit and is true only when that
		// item has no chip code yet. Other items with the same code are not examined.
		long id = DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where BUSINESSUNIT_ID = ? and PRIMARYID = ?", businessUnitID, idCode);
		return id > 0 && !exists("select count(*) from UNIQUEITEM where UNIQUEITEM_ID = ? and UHFCODE is not null", id);
	}

	/** The id of the business unit's item with the chip (UHF) code, -1 when there is none. */
	public long validateChipCodeForIssuebagContentsScan(long businessUnitID, String idCode) throws ServerArchipelException {
		// The scanned code may be either the chip code or the primary ID; the lowest matching id
		// is returned.
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where BUSINESSUNIT_ID = ? and (UHFCODE = ? or PRIMARYID = ?)", businessUnitID, idCode, idCode);
	}

	/** The sort address of the item: its distribution point's code, null when it has none. */
	public String getSortAdressForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// The join drops items without a distribution point, which then give null.
		List<Object[]> rows = DbUtils.queryRows("select DP.CODE from UNIQUEITEM UI, DISTRIBUTIONPOINT DP where UI.UNIQUEITEM_ID = ? and DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID",
				uniqueItemID);
		return rows.isEmpty() ? null : (String) rows.get(0)[0];
	}

	/** The id of the item with the ID code, in the current business unit; -1 when there is none. */
	public long getUniqueItemIDCheckTemporary(String idCode) throws ServerArchipelException {
		return getUniqueItemID(idCode, true);
	}

	/** The pool items scanned out for the distribution point and planned delivery date (DELIVERYSCAN), counted per product, size and finishing method; COG: customer owned. */
	public List<obvatia.dto.product.DTOProductSizeFMCodeInfo> getScansOutForSortBatch(java.util.Date deliveryDate, obvatia.bl.customer.DistributionPoint distributionPoint)
			throws ServerArchipelException {
		List<obvatia.dto.product.DTOProductSizeFMCodeInfo> result = new ArrayList<>();
		// Per product, size and finishing method, the first sum counts items that are not customer
		// owned and the second counts the customer owned ones; five items with two 'Y' give 3 and
		// 2. A NULL CUSTOMEROWNED falls into the first sum. The delivery date is bound as a
		// java.sql.Date.
		for (Object[] r : DbUtils.queryRows("select UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, P.CODE, sum(case when UI.CUSTOMEROWNED = 'Y' then 0 else 1 end),"
				+ " sum(case when UI.CUSTOMEROWNED = 'Y' then 1 else 0 end) from DELIVERYSCAN DS, UNIQUEITEM UI, PRODUCT P where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID"
				+ " and P.PRODUCT_ID = UI.PRODUCT_ID and UI.POOLITEM = 1 and DS.DISTRIBUTIONPOINT_LINK_ID = ? and DS.PLANNEDDELIVERYDATE = ?"
				+ " group by UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, P.CODE", distributionPoint.getID(), new Date(deliveryDate.getTime()))) {
			obvatia.dto.product.DTOProductSizeFMCodeInfo info = new obvatia.dto.product.DTOProductSizeFMCodeInfo(DbUtils.asLong(r[0]), DbUtils.asLong(r[1]), DbUtils.asLong(r[2]));
			info.setProductCode((String) r[3]);
			info.setUniquePoolItem(true);
			info.setScanoutPoolQuantityLOG((int) DbUtils.asLong(r[4]));
			info.setScanoutPoolQuantityCOG((int) DbUtils.asLong(r[5]));
			result.add(info);
		}
		return result;
	}

	/**
	 * An OR pack here is an item that is in no bundle itself and is the current bundle of at least
	 * one other item. The text has no placeholder, so it can be added or negated in a condition
	 * freely.
	 */
	private static final String OR_PACK = "UI.UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEITEM where CURRENTUNIQUEBUNDLE_ID is null) and exists (select 1 from UNIQUEITEM C where C.CURRENTUNIQUEBUNDLE_ID = UI.UNIQUEITEM_ID)";

	private List<obvatia.dto.scan.DTOUniqueItemForUndoOutScan> undoRows(String condition, Object... params) throws ServerArchipelException {
		List<obvatia.dto.scan.DTOUniqueItemForUndoOutScan> result = new ArrayList<>();
		// distinct folds repeated scans of the same item on the same note into one row. The
		// condition's placeholders are bound from params in order.
		for (Object[] r : DbUtils.queryRows("select distinct UI.UNIQUEITEM_ID, UI.PRIMARYID, DS.PACKINGNOTE_ID from DELIVERYSCAN DS, UNIQUEITEM UI where UI.UNIQUEITEM_ID = DS.UNIQUEITEM_LINK_ID and "
				+ condition + " order by UI.PRIMARYID", params)) {
			obvatia.dto.scan.DTOUniqueItemForUndoOutScan dto = new obvatia.dto.scan.DTOUniqueItemForUndoOutScan();
			dto.setUniqueItemID(DbUtils.asLong(r[0]));
			dto.setPrimaryID((String) r[1]);
			dto.setPackingNoteID(DbUtils.asLong(r[2]));
			result.add(dto);
		}
		return result;
	}

	/** The OR packs (items that hold other items) scanned out on the packing note of the criteria (packingNoteID). */
	public List<obvatia.dto.scan.DTOUniqueItemForUndoOutScan> getCollectionUniqueItemORPack(SelectionCriteria sc) throws ServerArchipelException {
		// The bound value is what DbUtils.conditionLong returns for the packingNoteID property,
		// with -1 passed as its fallback argument.
		return undoRows("DS.PACKINGNOTE_ID = ? and " + OR_PACK, DbUtils.conditionLong(sc, "packingNoteID", -1));
	}

	/** The items (not OR packs) scanned out on the packing note of the criteria (packingNoteID). */
	public List<obvatia.dto.scan.DTOUniqueItemForUndoOutScan> getCollectionUniqueItemPoolOrNonPool(SelectionCriteria sc) throws ServerArchipelException {
		// The not (...) wraps the whole OR_PACK text, so both items that sit in a bundle and items
		// holding no content are included.
		return undoRows("DS.PACKINGNOTE_ID = ? and not (" + OR_PACK + ")", DbUtils.conditionLong(sc, "packingNoteID", -1));
	}

	/** The number of OR packs scanned out on the packing note. */
	public int getCountUniqueItemORPack(long packingNoteID) throws ServerArchipelException {
		// Counts the rows in memory, one per pack and note.
		return undoRows("DS.PACKINGNOTE_ID = ? and " + OR_PACK, packingNoteID).size();
	}

	/** Whether the OR pack with the ID code of the business unit holds items that can be disconnected. */
	public boolean existsUIforDisconnectORPacks(String idCode, long businessUnitID) throws ServerArchipelException {
		// C is an item inside the pack P; a single item in the pack is enough to make it true.
		return exists("select count(*) from UNIQUEITEM C, UNIQUEITEM P where C.CURRENTUNIQUEBUNDLE_ID = P.UNIQUEITEM_ID and P.PRIMARYID = ? and P.BUSINESSUNIT_ID = ?", idCode,
				businessUnitID);
	}

	/** The row of the item with the ID code scanned out on the packing note (an OR pack when forORPack), null when there is none; forCustomerPackingNote: any note of the note's customer. */
	public obvatia.dto.scan.DTOUniqueItemForUndoOutScan getDTOUniqueItemForUndoOutScanByIDCode(String idCode, long packingNoteID, boolean forORPack, boolean forCustomerPackingNote)
			throws ServerArchipelException {
		// With forCustomerPackingNote, the given note only supplies its customer, and every note
		// of that customer is searched; otherwise only the given note is. Both texts have one
		// placeholder, so the note id and then the ID code bind the same way.
		String note = forCustomerPackingNote ? "DS.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.CUSTOMER_ID = (select CUSTOMER_ID from PACKINGNOTE where PACKINGNOTE_ID = ?))"
				: "DS.PACKINGNOTE_ID = ?";
		List<obvatia.dto.scan.DTOUniqueItemForUndoOutScan> rows = undoRows(note + " and UI.PRIMARYID = ? and " + (forORPack ? "" : "not ") + "(" + OR_PACK + ")", packingNoteID, idCode);
		// Rows come ordered by primary ID; when the item lies on several notes, the first row
		// returned is kept.
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The items of the work order (as replacement work order) that are ready for the stock room shipping outscan: in stock (stay type 1). */
	public List<UniqueItem> getAllUniqueItemsForOutscanStockroomShipping(long workOrderID) throws ServerArchipelException {
		// The item is tied to the work order through REPLACEMENTWORKORDER_ID.
		return where("REPLACEMENTWORKORDER_ID = ? and STAY_ID in (select STAY_ID from STAY where STAYTYPE = 1)", workOrderID);
	}

	/**
	 * Shared count for the three rag in batch counts. The caller's condition and the status filter
	 * come first and have no placeholders, then the criteria's where, then the optional stay list;
	 * the binding below follows that order, with the criteria's variables from 1 and the stay ids
	 * after them.
	 */
	private long countToRag(obvatia.dto.scan.RagInBatchSelectionDTO sel, String condition) throws ServerArchipelException {
		SelectionCriteria sc = sel.getSelectionCriteria();
		String where = sc == null ? null : getSQLWhere(sc);
		StringBuilder sql = new StringBuilder("select count(*) from UNIQUEITEM UI left join UNIQUEITEMNONPOOL UINP on UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID where " + condition
				+ " and UI.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')");
		if (where != null) {
			sql.append(" and ").append(where);
		}
		List<Long> stays = new ArrayList<>();
		// A missing or empty stay list adds no stay filter; otherwise there is one placeholder per
		// stay.
		if (sel.getStays() != null && !sel.getStays().isEmpty()) {
			for (obvatia.bl.garment.Stay s : sel.getStays()) {
				stays.add(s.getID());
			}
			sql.append(" and UI.STAY_ID in (").append(getParams(stays.size())).append(")");
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			int idx = 1;
			if (where != null) {
				doBindVariables(stmt, sc);
				idx = sc.getNoConditions() + 1;
			}
			for (Long id : stays) {
				stmt.setLong(idx++, id);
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

	/** The number of the selection's wearer (non-pool) items in circulation that a rag in batch would rag. */
	public int getCountOfUniqueItemsToRagInCirculation(obvatia.dto.scan.RagInBatchSelectionDTO sel) throws ServerArchipelException {
		// Counts wearer items outside stock; pool items and items in stock are counted by the
		// other two methods.
		return (int) countToRag(sel, "UI.POOLITEM <> 1 and UI.STAY_ID not in (select STAY_ID from STAY where STAYTYPE = 1)");
	}

	/** The number of the selection's items in stock (stay type 1) that a rag in batch would rag. */
	public int getCountOfUniqueItemsToRagStock(obvatia.dto.scan.RagInBatchSelectionDTO sel) throws ServerArchipelException {
		// Counts pool and non-pool items in stock alike.
		return (int) countToRag(sel, "UI.STAY_ID in (select STAY_ID from STAY where STAYTYPE = 1)");
	}

	/** The number of the selection's pool items (not in stock) that a rag in batch would rag. */
	public int getCountOfUniqueItemsToRagPool(obvatia.dto.scan.RagInBatchSelectionDTO sel) throws ServerArchipelException {
		return (int) countToRag(sel, "UI.POOLITEM = 1 and UI.STAY_ID not in (select STAY_ID from STAY where STAYTYPE = 1)");
	}

	/** Whether the item is assigned (status "30") and its replacement work order is not complete yet. */
	public boolean existsUniqueItemHasStatusAssignedAndWONotComplete(long uniqueItemID) throws ServerArchipelException {
		// The join to WORKORDER means an item without a replacement work order never matches.
		return exists("select count(*) from UNIQUEITEM UI, WORKORDER WO where UI.UNIQUEITEM_ID = ? and WO.WORKORDER_ID = UI.REPLACEMENTWORKORDER_ID and WO.COMPLETIONDATE is null"
				+ " and UI.STATUS_ID in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '30')", uniqueItemID);
	}

	/** The item's ID code as a DTO; null when the item does not exist. */
	public obvatia.dto.uhf.UniqueItemDTO getSystemUserAndTimestampUniqueItem(long uniqueItemID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select PRIMARYID, SYSTEMUSER_ID, TIMESTAMP from UNIQUEITEM where UNIQUEITEM_ID = ?", uniqueItemID);
		if (rows.isEmpty()) {
			return null;
		}
		obvatia.dto.uhf.UniqueItemDTO dto = new obvatia.dto.uhf.UniqueItemDTO();
		dto.setIdCode((String) rows.get(0)[0]);
		dto.setExistsUniqueItem(true);
		return dto;
	}

	/** A rejected cleanroom batch: its items leave their bundle again; with decreaseWashes, the wash of the batch is taken back (WASHESTOTAL - 1). */
	public void updateUniqueItemsForCleanroomBatch(long cleanroomBatchID, boolean decreaseWashes) throws ServerArchipelException {
		// The bundle link is cleared for every item in the batch. With decreaseWashes the count
		// drops by one but never below 0, so 5 becomes 4 and 0 stays 0.
		DbUtils.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = null" + (decreaseWashes ? ", WASHESTOTAL = case when WASHESTOTAL > 0 then WASHESTOTAL - 1 else 0 end" : "")
				+ " where UNIQUEITEM_ID in (select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ?)", cleanroomBatchID);
	}

	/** A rejected cleanroom batch: the wearer items of the batch lose the wash of this issue. */
	public void updateUniqueItemNonPoolForCleanroomBatch(long cleanroomBatchID) throws ServerArchipelException {
		// The same floor at 0 applies; only rows that exist in UNIQUEITEMNONPOOL change.
		DbUtils.update("update UNIQUEITEMNONPOOL set WASHESTHISISSUE = case when WASHESTHISISSUE > 0 then WASHESTHISISSUE - 1 else 0 end"
				+ " where UNIQUEITEM_ID in (select UNIQUEITEM_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ?)", cleanroomBatchID);
	}

	/** The id of the item with the ID code sent on a push order (its work order's stock transfer) and not in the target stock room yet, -1 when there is none. */
	public long getUniqueItemForReceivePushOrder(String idCode, long targetStockroomID) throws SQLException, ServerArchipelException {
		// The item must be in a stock transfer whose header has a work order, and must not yet lie
		// in the target stock room through its fixed info; the lowest such id is taken.
		return DbUtils.queryLong(-1L, "select min(UI.UNIQUEITEM_ID) from UNIQUEITEM UI where UI.PRIMARYID = ? and UI.UNIQUEITEM_ID in (select STUI.UNIQUEITEM_ID from"
				+ " STOCKTRANSFERUNIQUEITEM STUI, STOCKTRANSFERHEADER STH where STH.STOCKTRANSFERHEADER_ID = STUI.STOCKTRANSFERHEADER_ID and STH.WORKORDER_ID is not null) and not "
				+ IN_STOCKROOM, idCode, targetStockroomID);
	}

	/** The id of the item with the ID code already received (in stock, stay type 1) in the target stock room, -1 when there is none. */
	public long getUniqueItemForReceivePushOrderAccepted(String idCode, long targetStockroomID) throws SQLException, ServerArchipelException {
		// The counterpart of getUniqueItemForReceivePushOrder: the same code, but already in stock
		// in the target stock room.
		return DbUtils.queryLong(-1L, "select min(UI.UNIQUEITEM_ID) from UNIQUEITEM UI where UI.PRIMARYID = ? and UI.STAY_ID in (select STAY_ID from STAY where STAYTYPE = 1) and "
				+ IN_STOCKROOM, idCode, targetStockroomID);
	}

	/** Loads the item received from a push order with its fixed info (stock room location, grade). */
	public void loadInfoReceiveFromPushOrder(UniqueItem uniqueItem, long managingBU, long workOrderID, long targetStockroomID, boolean overflow, Boolean loadSecondaryID)
			throws ServerArchipelException {
		loadInfoForIssue(uniqueItem);
		// A null loadSecondaryID counts as false.
		if (Boolean.TRUE.equals(loadSecondaryID)) {
			loadSecondaryIDInfo(uniqueItem);
		}
	}

	/**
	 * The item with the ID code: in the business unit unless overall (ID codes unique over all data) or, with central stock, in the internal business unit too;
	 * NoDataFoundException when there is none.
	 */
	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean secondary, boolean overall, boolean b3, boolean b4, long l1, long l2,
			long internalBUID, boolean hasCentralStock, boolean checkForCurrentBU, boolean b5, boolean b6, boolean b7, int i1) throws ServerArchipelException {
		// The business unit filter is left out when overall is set, or when neither the current
		// unit check nor central stock applies. The same expression chooses the params, so SQL and
		// values agree. Example: unit 3 with central stock and internal unit 9 searches units 3
		// and 9, while without central stock the list is 3 and 3. The lowest id wins when several
		// items match.
		List<UniqueItem> items = where("(PRIMARYID = ? or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?))"
				+ (overall || !checkForCurrentBU && !hasCentralStock ? "" : " and BUSINESSUNIT_ID in (?, ?)"),
				overall || !checkForCurrentBU && !hasCentralStock ? new Object[] { idCode, idCode } : new Object[] { idCode, idCode, businessUnitID, hasCentralStock ? internalBUID : businessUnitID });
		if (items.isEmpty()) {
			throw new obvatia.exceptions.NoDataFoundException();
		}
		return items.get(0);
	}

	public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean secondary, boolean overall, boolean b3, boolean b4, long l1, long l2, int i1)
			throws ServerArchipelException {
		// Fills in the extra arguments so the business unit filter applies unless overall: no
		// internal unit, no central stock, and checkForCurrentBU set to !overall.
		return getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, secondary, overall, b3, b4, l1, l2, -1L, false, !overall, false, false, false, i1);
	}

	/** The id of the wearer inventory's item with the ID code that has no replacement work order line, -1 when there is none. */
	public long getUniqueItemWithoutReplacementWol(String idCode, long wearerInventoryID) throws ServerArchipelException {
		// Only non-pool rows of that inventory without a replacement line qualify, and the code
		// matches the primary ID only.
		return DbUtils.queryLong(-1L, "select min(UI.UNIQUEITEM_ID) from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and UI.PRIMARYID = ?"
				+ " and UINP.WEARERINVENTORY_ID = ? and UINP.REPLACEMENTWORKORDERLINE_ID is null", idCode, wearerInventoryID);
	}

	/** The wearer items of the criteria that lie in a garment dispenser (their wearer employment has one). */
	public List<UniqueItemNonPool> getUniqueItemsInGarmentDispenser(SelectionCriteria sc) throws ServerArchipelException {
		List<UniqueItemNonPool> result = new ArrayList<>();
		for (UniqueItem ui : getCollection(sc)) {
			// Runs one query per non-pool item of the criteria; pool items are skipped without a
			// query.
			if (ui instanceof UniqueItemNonPool && exists("select count(*) from UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE where UINP.UNIQUEITEM_ID = ?"
					+ " and WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID and WE.GARMENTDISPENSER_ID is not null", ui.getID())) {
				result.add((UniqueItemNonPool) ui);
			}
		}
		return result;
	}

	/**
	 * The wearer employment's items of the wearer inventory (product, size) move to the new size and finishing method;
	 * when a flag is given, the items get it (start today) unless they carry it already.
	 */
	public void updateFinishingMethodForWearerInv(long wearerEmploymentID, long wearerInventoryID, long productID, long sizeID, long newSizeID, long newFinishingMethodID, long flagID,
			long reasonCodeID) throws ServerArchipelException {
		// items selects the employment's items of the inventory with the old product and size; it
		// is used in both statements below with the same four values.
		String items = "select UINP.UNIQUEITEM_ID from UNIQUEITEMNONPOOL UINP, UNIQUEITEM UI where UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID and UINP.WEAREREMPLOYMENT_ID = ?"
				+ " and UINP.WEARERINVENTORY_ID = ? and UI.PRODUCT_ID = ? and UI.SIZEDEFINITION_ID = ?";
		// The flag is inserted before the size update because items filters on the old size; run
		// after a size change, the subquery would find none of the items. The values follow the
		// text: flag, start date and timestamp, the four items values, then the flag again for the
		// not exists.
		if (flagID > 0) {
			DbUtils.update("insert into UNIQUEITEMFLAG (FLAG_ID, STARTDATE, UNIQUEITEM_ID, TIMESTAMP) select ?, ?, I.UNIQUEITEM_ID, ? from (" + items + ") I"
					+ " where not exists (select 1 from UNIQUEITEMFLAG F where F.UNIQUEITEM_ID = I.UNIQUEITEM_ID and F.FLAG_ID = ?)", flagID, Date.valueOf(java.time.LocalDate.now()),
					new Timestamp(System.currentTimeMillis()), wearerEmploymentID, wearerInventoryID, productID, sizeID, flagID);
		}
		// A new size of 0 or less keeps the old size. A new finishing method of 0 or less sets the
		// column to NULL, not to the old value.
		DbUtils.update("update UNIQUEITEM set SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ? where UNIQUEITEM_ID in (" + items + ")", newSizeID > 0 ? newSizeID : sizeID,
				newFinishingMethodID > 0 ? newFinishingMethodID : null, wearerEmploymentID, wearerInventoryID, productID, sizeID);
	}

	/** Records the loss (UNIQUEITEMLOSS, on the date) of the wearer inventories' items that are charged for loss: those at the customer (stay type 2) when updateBasedOnStay, else those not ragged. */
	public void updateLossInvoiceLine(ArrayList<WearerInventory> wearerInventories, java.util.Date date, boolean updateBasedOnStay) throws ServerArchipelException {
		// A null list does nothing, and an empty one runs no query.
		if (wearerInventories == null) {
			return;
		}
		for (WearerInventory wi : wearerInventories) {
			// Per inventory, selects items at the customer or, without updateBasedOnStay, items of
			// any status except '40'. An item that has a loss row not yet returned is skipped, so
			// repeated calls record no second open loss.
			for (Object[] r : DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.CUSTOMER_ID from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
					+ " and UINP.WEARERINVENTORY_ID = ? and " + (updateBasedOnStay ? "UI.STAY_ID in (select STAY_ID from STAY where STAYTYPE = 2)"
							: "UI.STATUS_ID not in (select STATUS_ID from STATUS where STATUSTYPE = 'UI' and CODE = '40')")
					+ " and not exists (select 1 from UNIQUEITEMLOSS L where L.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and L.RETURNEDDATE is null)", wi.getID())) {
				// Each loss row gets its own id and stores the item's customer at selection time,
				// the given date as a date, and the current time.
				DbUtils.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, UNIQUEITEM_ID, CUSTOMER_ID, LOSSDATE, TIMESTAMP) values (?, ?, ?, ?, ?)", getTableNextID("UNIQUEITEMLOSS"),
						r[0], r[1], new Date(date.getTime()), new Timestamp(System.currentTimeMillis()));
			}
		}
	}

	/** As updateLossInvoiceLine, for the wearer inventories whose maximum inventory was decreased. */
	public void updateLossDecreaseInvoiceLine(ArrayList<WearerInventory> wearerInventories, java.util.Date date, boolean updateBasedOnStay) throws ServerArchipelException {
		// Runs the same selection and inserts as updateLossInvoiceLine with the same arguments.
		updateLossInvoiceLine(wearerInventories, date, updateBasedOnStay);
	}

	/**
	 * The id of the item with the ID code, -1 when there is none: searched as primary ID (primary) and/or secondary ID (secondary),
	 * in the business unit when checkOnBU.
	 */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean b2, boolean primary, boolean secondary, long businessUnitID, boolean b6, boolean overall)
			throws ServerArchipelException {
		// With primary false the first part is '1 = 0', so a secondary-only search reads '(1 = 0
		// or ...)'; with both false nothing matches and the result is -1. The parentheses keep the
		// business unit filter applying to both alternatives.
		String code = (primary ? "PRIMARYID = ?" : "1 = 0") + (secondary ? " or UNIQUEITEM_ID in (select UNIQUEITEM_ID from SECONDARYUNIQUEITEM where SECONDARYID = ?)" : "");
		List<Object> p = new ArrayList<>();
		// Params are added in placeholder order: primary code, secondary code, business unit.
		if (primary) {
			p.add(idCode);
		}
		if (secondary) {
			p.add(idCode);
		}
		// The business unit filter applies only when checkOnBU is set and overall is not.
		if (checkOnBU && !overall) {
			p.add(businessUnitID);
		}
		return DbUtils.queryLong(-1L, "select min(UNIQUEITEM_ID) from UNIQUEITEM where (" + code + ")" + (checkOnBU && !overall ? " and BUSINESSUNIT_ID = ?" : ""), p.toArray());
	}

	/** As the above, overall (any business unit) when overall. */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean b2, boolean primary, boolean secondary, long businessUnitID, boolean overall)
			throws ServerArchipelException {
		// Passes false for b6.
		return getUniqueItemID(idCode, checkOnBU, b2, primary, secondary, businessUnitID, false, overall);
	}

	/** As the above, in the current business unit. */
	public long getUniqueItemID(String idCode, boolean checkOnBU, boolean b2, boolean primary, boolean secondary) throws ServerArchipelException {
		// With checkOnBU, the session's current business unit is used and overall is false.
		// Without it, -1 is passed with overall true, so no unit filter applies.
		return getUniqueItemID(idCode, checkOnBU, b2, primary, secondary, checkOnBU ? getSession().getCurrentBusinessUnit().getID() : -1L, false, !checkOnBU);
	}

	/**
	 * A fixed select of ten columns, read by position in fillScanInfo. It ends with 'where ', so
	 * callers append only their condition. The customer is left joined, so an item without a
	 * customer still returns, with a NULL customer number.
	 */
	private static final String SCAN_INFO = "select UI.UNIQUEITEM_ID, UI.PRIMARYID, UI.CUSTOMER_ID, C.CUSTOMERNUMBER, UI.DEPARTMENT_ID, UI.DISTRIBUTIONPOINT_ID, UI.FINISHINGMETHOD_ID,"
			+ " UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.STATUS_ID from UNIQUEITEM UI left join CUSTOMER C on C.CUSTOMER_ID = UI.CUSTOMER_ID where ";

	/**
	 * Maps the ten SCAN_INFO columns by position; the customer number and distribution point are
	 * narrowed to int. It returns the same info object it was given.
	 */
	private static obvatia.bl.scan.UniqueItemScanInfo fillScanInfo(obvatia.bl.scan.UniqueItemScanInfo info, Object[] r) {
		info.setId(DbUtils.asLong(r[0]));
		info.setPrimaryID((String) r[1]);
		info.setCustomerID(DbUtils.asLong(r[2]));
		info.setCustomerNumber((int) DbUtils.asLong(r[3]));
		info.setDepartmentID(DbUtils.asLong(r[4]));
		info.setDistributionPointID((int) DbUtils.asLong(r[5]));
		info.setFinishingMethodID(DbUtils.asLong(r[6]));
		info.setProductID(DbUtils.asLong(r[7]));
		info.setSizeID(DbUtils.asLong(r[8]));
		info.setStatusID(DbUtils.asLong(r[9]));
		return info;
	}

	/** Fills the scan info of the item (by its id) with the item's customer, department, distribution point, product, size and status. */
	public obvatia.bl.scan.UniqueItemScanInfo getRouteInfo(obvatia.bl.scan.UniqueItemScanInfo info) throws ServerArchipelException {
		// When no row has the id, the info is returned unchanged.
		List<Object[]> rows = DbUtils.queryRows(SCAN_INFO + "UI.UNIQUEITEM_ID = ?", info.getId());
		return rows.isEmpty() ? info : fillScanInfo(info, rows.get(0));
	}

	/** The scan info of the item with the primary ID (of the product when productID > 0) for a scan into a pack; null when there is none. */
	public obvatia.bl.scan.UniqueItemScanInfo getUniqueItemInfoForScanInPack(String primaryID, int barcodeType, long productID, byte productType, long isObject, long toStay,
			boolean isParent, boolean scanOutOfStock) throws ServerArchipelException {
		// A productID of 0 or less disables the product test through '? <= 0'. Unless
		// scanOutOfStock is set, items in a stay of type 1 are excluded. With several matches, the
		// first row the database returns is used.
		List<Object[]> rows = DbUtils.queryRows(SCAN_INFO + "UI.PRIMARYID = ? and (? <= 0 or UI.PRODUCT_ID = ?)" + (scanOutOfStock ? "" : " and UI.STAY_ID not in (select STAY_ID from STAY where STAYTYPE = 1)"),
				primaryID, productID, productID);
		return rows.isEmpty() ? null : fillScanInfo(new obvatia.bl.scan.UniqueItemScanInfo(), rows.get(0));
	}

	/** The item of the business unit with the ID code for the final inspection, null when there is none. */
	public obvatia.bl.scan.FinalInspectionScannedItem getUniqueItemInfoForFinalInspection(String idCode, long businessUnitID) throws ServerArchipelException {
		// Searches primary and secondary codes within the given business unit.
		long id = getUniqueItemID(idCode, true, false, true, true, businessUnitID, false, false);
		return id > 0 ? new obvatia.bl.scan.FinalInspectionScannedItem(id) : null;
	}

	/** The wearer's items scanned out on the route control of the route and date that were not scanned at the final inspection. */
	public List<obvatia.bl.scan.FinalInspectionScannedItem> getMissingUniqueItemsForFinalInspection(List<Long> scannedIDs, long wearerID, long routeID, java.util.Date routeDate)
			throws ServerArchipelException {
		List<obvatia.bl.scan.FinalInspectionScannedItem> result = new ArrayList<>();
		// Items scanned out on any route control of that route and driving day for any employment
		// of the wearer, one id per item in ascending order.
		for (Long id : DbUtils.queryLongs("select distinct DS.UNIQUEITEM_LINK_ID from DELIVERYSCAN DS, ROUTECONTROL RC, WEAREREMPLOYMENT WE where RC.ROUTECONTROL_ID = DS.ROUTECONTROL_ID"
				+ " and RC.ROUTE_ID = ? and RC.DRIVINGDATE = ? and WE.WEAREREMPLOYMENT_ID = DS.WEAREREMPLOYMENT_LINK_ID and WE.WEARER_ID = ? order by 1", routeID,
				new Date(routeDate.getTime()), wearerID)) {
			// A null scanned list reports every such item as missing.
			if (scannedIDs == null || !scannedIDs.contains(id)) {
				result.add(new obvatia.bl.scan.FinalInspectionScannedItem(id));
			}
		}
		return result;
	}

	/** A row per item of the customer and product (its id), the service references of the items. */
	public List<obvatia.bl.scan.DTOUniqueItemService> getUniqueItemServiceReferences(long customerID, long productID) throws ServerArchipelException {
		List<obvatia.bl.scan.DTOUniqueItemService> result = new ArrayList<>();
		// One DTO per item, in primary ID order; only the id is set here.
		for (Long id : DbUtils.queryLongs("select UNIQUEITEM_ID from UNIQUEITEM where CUSTOMER_ID = ? and PRODUCT_ID = ? order by PRIMARYID", customerID, productID)) {
			result.add(new obvatia.bl.scan.DTOUniqueItemService(id));
		}
		return result;
	}

	/** The flags of the wearer's items (of the wearer inventory when given): rows of item id, ID code, flag id and start date. */
	public List<Object> getUniqueGarmentsFlagsPerWearer(long wearerID, short employmentSequenceNumber, WearerInventory wearerInventory, long wearerFunctionID)
			throws ServerArchipelException {
		// A missing wearer inventory becomes -1, which the '? = -1' test reads as any inventory.
		long wiID = wearerInventory == null ? -1L : wearerInventory.getID();
		// Each optional filter binds its value twice: an employment sequence or function of 0 or
		// less, or an inventory of -1, matches everything. The join to UNIQUEITEMFLAG leaves out
		// items without flags, and an item with three flags gives three rows.
		return new ArrayList<>(DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.PRIMARYID, UIF.FLAG_ID, UIF.STARTDATE from UNIQUEITEM UI, UNIQUEITEMNONPOOL UINP, WEAREREMPLOYMENT WE,"
				+ " UNIQUEITEMFLAG UIF where UINP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and WE.WEAREREMPLOYMENT_ID = UINP.WEAREREMPLOYMENT_ID and UIF.UNIQUEITEM_ID = UI.UNIQUEITEM_ID"
				+ " and WE.WEARER_ID = ? and (? <= 0 or WE.SEQUENCENUMBER = ?) and (? = -1 or UINP.WEARERINVENTORY_ID = ?) and (? <= 0 or WE.WEARERFUNCTION_ID = ?) order by UI.PRIMARYID",
				wearerID, employmentSequenceNumber, employmentSequenceNumber, wiID, wiID, wearerFunctionID, wearerFunctionID));
	}
}
