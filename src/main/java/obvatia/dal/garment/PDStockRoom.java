/*
 * Reads and writes stock rooms in STOCKROOM and answers stock-room questions for other code: which
 * rooms serve a business unit, plant, customer or user group, how much stock a product size holds,
 * and which suppliers, location types, labels and out-of-stock actions a room has. The create,
 * store and load path works on prepared statements built from the SQL strings set in the
 * constructor, and bindFields keeps the column order shared between insert and update. All other
 * queries go through DbUtils with positional parameters. Room lists are built by rooms(), which
 * reads IDs and then loads each room through loadInfo. Label and out-of-stock action lines carry
 * an I, U or D flag that the update methods use to choose insert, update or delete.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.LocationTypePerStockroom;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.ProductPerStock;
import obvatia.bl.garment.ProductSizePerStock;
import obvatia.bl.garment.ProductSizeQuality;
import obvatia.bl.garment.StockLabels;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomSupplier;
import obvatia.bl.garment.StockValueDTO;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the stock rooms (STOCKROOM) and what hangs on them: the business units they
 * service (STOCKROOMSSERVICINGBU), suppliers, location types, labels and out-of-stock actions, and
 * the stock per product (STOCKDEFINITIONPERITEM, STOCKRESERVATIONPERGRADE, STOCKQUANTITY).
 */
@Repository
public class PDStockRoom extends PersistenceDelegate<StockRoom> {

	/**
	 * The column order here is the binding order for bindFields and the read order in loadInfo, so
	 * CREATE, STORE and LOAD must all build on this one string; a column added here needs a
	 * matching set call in bindFields and a get in loadInfo.
	 */
	private static final String FIELDS = "CODE, NAME, VOLUMECHECK, FIXEDSTOCKROOM, STOCKROOMDEFINEDATLEVEL, STOCKROOMISNOTOFPLPC, USEWORKORDERPICKING";

	/** The quantity in stock of a stock reservation: non-unique items plus the unique items in its locations. */
	private static final String QTY_IN_STOCK = "(nvl((select sum(sq.QTYNONUNIQUE) from STOCKQUANTITY sq where sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID), 0)"
			+ " + (select count(*) from UNIQUEITEMFIXEDINFO uif, UNIQUEITEM ui where ui.UNIQUEITEM_ID = uif.UNIQUEITEM_ID"
			+ " and uif.STOCKROOMLOCATION_ID in (select srl.STOCKROOMLOCATION_ID from STOCKROOMLOCATION srl where srl.STOCKROOM_ID = sdi.STOCKROOM_ID)"
			+ " and ui.PRODUCT_ID = sdi.PRODUCT_LINK_ID and ui.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and uif.QUALITYGRADE_ID = srg.QUALITYGRADE_ID))";

	public PDStockRoom() {
		CREATE = "insert into STOCKROOM (STOCKROOM_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		// Turns each comma of FIELDS into " = ?," and appends " = ?", which gives "CODE = ?, NAME
		// = ?, ... USEWORKORDERPICKING = ?": seven placeholders followed by the STOCKROOM_ID
		// placeholder as the eighth.
		STORE = "update STOCKROOM set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKROOM_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKROOM where STOCKROOM_ID = ?";
		REMOVE = "delete from STOCKROOM where STOCKROOM_ID = ?";
	}

	/**
	 * The ID is taken from getTableNextID before the insert and put on the object only after
	 * executeUpdate returns, so an insert that throws leaves the object without the new ID.
	 */
	@Override
	public long create(PreparedStatement stmt, StockRoom po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "STOCKROOM");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * bindFields fills placeholders 1 to 7 and returns 8, which is then used for the STOCKROOM_ID
	 * of the where clause. When no row matches the ID, an SQLException with vendor code 1403 is
	 * thrown instead of the call returning quietly.
	 */
	@Override
	public void store(PreparedStatement stmt, StockRoom po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven FIELDS columns from index i onward and returns the next free index. Booleans
	 * are written as "Y" or "N". Starting at 2 (create) it fills 2 to 8 and returns 9; starting at
	 * 1 (store) it fills 1 to 7 and returns 8.
	 */
	private int bindFields(PreparedStatement stmt, int i, StockRoom po) throws SQLException {
		stmt.setString(i++, po.getCode());
		stmt.setString(i++, po.getName());
		stmt.setString(i++, po.isVolumeCheck() ? "Y" : "N");
		stmt.setString(i++, po.isFixedStockroom() ? "Y" : "N");
		stmt.setInt(i++, po.getStockroomDefinedAtLevel());
		stmt.setString(i++, po.isStockroomIsNotOfPLPC() ? "Y" : "N");
		stmt.setString(i++, po.isUseWorkorderPicking() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoom po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row gives the same vendor code 1403 as a failed store. The flags read back
			// as true only for exactly "Y", so a null or any other value becomes false.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setCode(rs.getString(1));
			po.setName(rs.getString(2));
			po.setVolumeCheck("Y".equals(rs.getString(3)));
			po.setFixedStockroom("Y".equals(rs.getString(4)));
			po.setStockroomDefinedAtLevel(rs.getInt(5));
			po.setStockroomIsNotOfPLPC("Y".equals(rs.getString(6)));
			po.setUseWorkorderPicking("Y".equals(rs.getString(7)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockRoom> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return rooms("select STOCKROOM_ID from STOCKROOM order by CODE");
	}

	/**
	 * Reads the stock room IDs the query returns, keeping their order, and then loads each room in
	 * full. An empty result gives an empty list, never null.
	 */
	private List<StockRoom> rooms(String sql, Object... params) throws ServerArchipelException {
		List<StockRoom> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			StockRoom sr = new StockRoom(id);
			loadInfo(sr);
			result.add(sr);
		}
		return result;
	}

	/**
	 * Returns null when the query gives no row. When there are several rows, the query's order
	 * decides which one wins, so callers order by priority first.
	 */
	private StockRoom firstRoom(String sql, Object... params) throws ServerArchipelException {
		List<StockRoom> rooms = rooms(sql, params);
		return rooms.isEmpty() ? null : rooms.get(0);
	}

	/**
	 * Binds -1 when no business unit is given, so the query still gets a value. It then matches no
	 * row unless some row holds -1.
	 */
	private static long id(BusinessUnit bu) {
		return bu == null ? -1 : bu.getID();
	}

	// --- stock rooms per business unit, plant and user

	public boolean isBUServicingStockroom(long stockRoomID, long businessUnitID) throws ServerArchipelException {
		// Tells whether a STOCKROOMSSERVICINGBU link exists between the room and the business
		// unit. The count defaults to 0 when the query gives nothing.
		return DbUtils.queryLong(0, "select count(*) from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?",
				stockRoomID, businessUnitID) > 0;
	}

	public StockRoom getStockRoomWithHighestPriorityForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		// nvl(PRIORITY, 999999) puts links without a priority after every link whose priority is
		// below that value. STOCKROOM_ID breaks ties, so the choice is the same on every call.
		return firstRoom("select STOCKROOM_ID from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ? order by nvl(PRIORITY, 999999), STOCKROOM_ID",
				businessUnitID);
	}

	/** The stock room servicing the business unit with the highest priority that has stock for the work order line. */
	public StockRoom getStockRoomWithHigherPriorityForWOL(long buID, long workOrderLineID) throws ServerArchipelException {
		// Only rooms that have a stock definition for the work order line's product and size
		// qualify. When none does, the result falls back to the highest-priority room of the
		// business unit, which can itself be null.
		StockRoom sr = firstRoom("select ssb.STOCKROOM_ID from STOCKROOMSSERVICINGBU ssb where ssb.BUSINESSUNIT_ID = ? and exists (select 1 "
				+ "from STOCKDEFINITIONPERITEM sdi, WORKORDERLINE wol where wol.WORKORDERLINE_ID = ? and sdi.STOCKROOM_ID = ssb.STOCKROOM_ID "
				+ "and sdi.PRODUCT_LINK_ID = wol.PRODUCT_LINK_ID and sdi.SIZEDEFINITION_LINK_ID = wol.SIZEDEFINITION_LINK_ID) "
				+ "order by nvl(ssb.PRIORITY, 999999), ssb.STOCKROOM_ID", buID, workOrderLineID);
		return sr != null ? sr : getStockRoomWithHighestPriorityForBusinessUnit(buID);
	}

	/**
	 * Keeps only rooms that serve this business unit and no other, because the correlated count of
	 * their servicing links must be exactly 1.
	 */
	public List<StockRoom> getAllStockRoomsServiceOneBUForCombo(BusinessUnit bu) throws ServerArchipelException {
		return rooms("select s.STOCKROOM_ID from STOCKROOM s where s.STOCKROOM_ID in (select STOCKROOM_ID from STOCKROOMSSERVICINGBU "
				+ "where BUSINESSUNIT_ID = ?) and (select count(*) from STOCKROOMSSERVICINGBU x where x.STOCKROOM_ID = s.STOCKROOM_ID) = 1 order by s.CODE", id(bu));
	}

	/**
	 * Gives all rooms serving the business unit, ordered by link priority with nulls last, then by
	 * code.
	 */
	public List<StockRoom> getAllStockRoomsServicedByBUForCombo(BusinessUnit bu, boolean serviceEmblems, boolean fromWorkOrder) throws ServerArchipelException {
		return rooms("select s.STOCKROOM_ID from STOCKROOM s, STOCKROOMSSERVICINGBU ssb where ssb.STOCKROOM_ID = s.STOCKROOM_ID "
				+ "and ssb.BUSINESSUNIT_ID = ? order by nvl(ssb.PRIORITY, 999999), s.CODE", id(bu));
	}

	/**
	 * Selects on MANAGEDBYBU_ID, the managing business unit, not on the servicing links.
	 */
	public List<StockRoom> getAllStockRoomsManagedByBU(BusinessUnit bu) throws ServerArchipelException {
		return rooms("select STOCKROOM_ID from STOCKROOM where MANAGEDBYBU_ID = ? order by CODE", id(bu));
	}

	/** The stock rooms servicing the business unit that the user's group may use (all of them when the group has none set). */
	public List<StockRoom> getAllStockRoomsServicedByUserGroupForCombo(long userID, BusinessUnit bu) throws ServerArchipelException {
		// The two userID arguments come last because the two placeholders of userGroupCondition
		// follow the business unit placeholder in the statement.
		return rooms("select s.STOCKROOM_ID from STOCKROOM s, STOCKROOMSSERVICINGBU ssb where ssb.STOCKROOM_ID = s.STOCKROOM_ID "
				+ "and ssb.BUSINESSUNIT_ID = ? and " + userGroupCondition() + " order by s.CODE", id(bu), userID, userID);
	}

	/**
	 * Passes every room when the user's group has no USERGROUPSTOCKROOM rows at all; otherwise
	 * only the rooms listed for that group pass. It uses the alias s for the stock room and needs
	 * the user ID bound twice, in that order, after the caller's own placeholders.
	 */
	private static String userGroupCondition() {
		return "(not exists (select 1 from USERGROUPSTOCKROOM ugs, SYSTEMUSER su where su.SYSTEMUSER_ID = ? and ugs.USERGROUP_ID = su.USERGROUP_ID) "
				+ "or s.STOCKROOM_ID in (select ugs.STOCKROOM_ID from USERGROUPSTOCKROOM ugs, SYSTEMUSER su where su.SYSTEMUSER_ID = ? "
				+ "and ugs.USERGROUP_ID = su.USERGROUP_ID))";
	}

	/**
	 * The business unit ID is bound twice, once for the managed-by test and once for the servicing
	 * subquery, and then the user ID twice for userGroupCondition.
	 */
	public List<StockRoom> getAllStockRoomsServicedByOrManagedByBU(long userID, BusinessUnit bu) throws ServerArchipelException {
		return rooms("select s.STOCKROOM_ID from STOCKROOM s where (s.MANAGEDBYBU_ID = ? or s.STOCKROOM_ID in (select STOCKROOM_ID "
				+ "from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ?)) and " + userGroupCondition() + " order by s.CODE", id(bu), id(bu), userID, userID);
	}

	/** The stock rooms that service a business unit that the given stock room services too, as far as the user may use them. */
	public List<StockRoom> getAllStockRoomsServicedByUserGroupAndStockroomForCombo(long userID, long stockRoomID) throws ServerArchipelException {
		// Self-joins STOCKROOMSSERVICINGBU: b finds the business units the given room serves and a
		// finds every room serving one of them. The given room is therefore included when the
		// user's group may use it.
		return rooms("select s.STOCKROOM_ID from STOCKROOM s where s.STOCKROOM_ID in (select a.STOCKROOM_ID from STOCKROOMSSERVICINGBU a, "
				+ "STOCKROOMSSERVICINGBU b where a.BUSINESSUNIT_ID = b.BUSINESSUNIT_ID and b.STOCKROOM_ID = ?) and " + userGroupCondition()
				+ " order by s.CODE", stockRoomID, userID, userID);
	}

	public List<StockRoom> getAllStockRoomsByPriorities(SelectionCriteria sc, BusinessUnit bu, boolean justFirstRecord) throws ServerArchipelException {
		List<StockRoom> rooms = rooms("select s.STOCKROOM_ID from STOCKROOM s, STOCKROOMSSERVICINGBU ssb where ssb.STOCKROOM_ID = s.STOCKROOM_ID "
				+ "and ssb.BUSINESSUNIT_ID = ? order by nvl(ssb.PRIORITY, 999999), s.CODE", id(bu));
		// With justFirstRecord, a list of more than one room is cut to a new one-element list;
		// subList is copied so the result does not hold a view of the full list. Lists of zero or
		// one room come back as they are.
		return justFirstRecord && rooms.size() > 1 ? new ArrayList<>(rooms.subList(0, 1)) : rooms;
	}

	/** The stock rooms of the plants with codes in the range that the user may use. */
	public List<StockRoom> getAllStockRoomsLinkedToPlantAndUserForCombo(String fromPlant, String toPlant, long userID) throws ServerArchipelException {
		// The plant range is compared on plant CODE with between, so both ends are inclusive and
		// the order is the database's string order.
		return rooms("select s.STOCKROOM_ID from STOCKROOM s, PLANT p where p.PLANT_ID = s.PLANT_ID and p.CODE between ? and ? and "
				+ userGroupCondition() + " order by s.CODE", fromPlant, toPlant, userID, userID);
	}

	/**
	 * A null plant is bound as -1, so the query then selects on PLANT_ID = -1.
	 */
	public List<StockRoom> getAllStockRoomsLinkedToPlant(Plant plant, int typeOfMerchandise) throws ServerArchipelException {
		return getAllStockRoomsTOM(typeOfMerchandise, plant == null ? -1 : plant.getID());
	}

	/** The stock rooms of the plant for the type of merchandise (0: all types). */
	public List<StockRoom> getAllStockRoomsTOM(int typeOfMerchandise, long plantID) throws ServerArchipelException {
		// typeOfMerchandise is bound twice. With 0 the first test passes every room of the plant.
		// With, for example, 2, only rooms of type 2 and rooms whose type is 0 or null are kept.
		return rooms("select STOCKROOM_ID from STOCKROOM where PLANT_ID = ? and (? = 0 or nvl(TYPEOFMERCHANDISE, 0) in (0, ?)) order by CODE",
				plantID, typeOfMerchandise, typeOfMerchandise);
	}

	/** The stock rooms servicing a business unit of the customer that have the product defined. */
	public List<StockRoom> getAllStockRoomsServicedByBUForCustomerProduct(long customerID, long productID) throws ServerArchipelException {
		// CODE is selected next to STOCKROOM_ID because select distinct needs the ordering column
		// in its select list. distinct removes a room that would otherwise appear once per
		// matching servicing link.
		return rooms("select distinct s.STOCKROOM_ID, s.CODE from STOCKROOM s, STOCKROOMSSERVICINGBU ssb, CUSTOMER c where ssb.STOCKROOM_ID = s.STOCKROOM_ID "
				+ "and c.CUSTOMER_ID = ? and ssb.BUSINESSUNIT_ID = c.DEFAULTBUSINESSUNIT_ID and exists (select 1 from STOCKDEFINITIONPERITEM sdi "
				+ "where sdi.STOCKROOM_ID = s.STOCKROOM_ID and sdi.PRODUCT_LINK_ID = ?) order by s.CODE", customerID, productID);
	}

	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC) throws ServerArchipelException {
		// -1 means no business unit is given, so the overload below falls back to the customer's
		// default business unit.
		return getDefaultStockroomForPLPC(customerID, productID, sizeID, finishingMethodID, reasonCodeID, checkExistingPLPC, -1);
	}

	/**
	 * The default stock room of the customer's product list line for the product (when checkExistingPLPC),
	 * else the one with the highest priority for the business unit (the customer's when none is given).
	 */
	public StockRoom getDefaultStockroomForPLPC(long customerID, long productID, long sizeID, long finishingMethodID, long reasonCodeID,
			boolean checkExistingPLPC, long businessUnitID) throws ServerArchipelException {
		// With checkExistingPLPC, a default stock room on the customer's product line wins over
		// the priority lookup. Only a non-null DEFAULTSTOCKROOM_ID counts, and the first returned
		// row is used.
		if (checkExistingPLPC) {
			StockRoom sr = firstRoom("select DEFAULTSTOCKROOM_ID from PRODUCTLISTPERCUSTOMER where CUSTOMER_ID = ? and PRODUCT_ID = ? "
					+ "and DEFAULTSTOCKROOM_ID is not null", customerID, productID);
			if (sr != null) {
				return sr;
			}
		}
		// A business unit ID of 0 or less counts as not given. The customer's
		// DEFAULTBUSINESSUNIT_ID is then used, and -1 when the customer row gives no value.
		long buID = businessUnitID > 0 ? businessUnitID : DbUtils.queryLong(-1, "select DEFAULTBUSINESSUNIT_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
		return getStockRoomWithHighestPriorityForBusinessUnit(buID);
	}

	/** The stock room with the most stock of the product size in the grade, to return an emblem to. */
	public StockRoom getDefaultStockroomForReturnEmblem(long productID, long sizeID, long qualityGradeID) throws ServerArchipelException {
		// Picks the room whose reservation row for the product, size and grade has the largest
		// QTYNONUNIQUE, treating null as 0; STOCKROOM_ID breaks ties. Returns null when no room
		// defines the item in that grade.
		return firstRoom("select sdi.STOCKROOM_ID from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg where srg.STOCKDEFINITIONPERITEM_ID = "
				+ "sdi.STOCKDEFINITIONPERITEM_ID and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and srg.QUALITYGRADE_ID = ? "
				+ "order by nvl(srg.QTYNONUNIQUE, 0) desc, sdi.STOCKROOM_ID", productID, sizeID, qualityGradeID);
	}

	/**
	 * Returns null when the room has no managing business unit, because the join on MANAGEDBYBU_ID
	 * then yields no row. Only ID, code and plant are filled in.
	 */
	public DTOBusinessUnit getManagedByBUForStockRoom(long stockroomID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select bu.BUSINESSUNIT_ID, bu.CODE, bu.PLANT_ID from STOCKROOM s, BUSINESSUNIT bu "
				+ "where bu.BUSINESSUNIT_ID = s.MANAGEDBYBU_ID and s.STOCKROOM_ID = ?", stockroomID);
		if (rows.isEmpty()) {
			return null;
		}
		DTOBusinessUnit dto = new DTOBusinessUnit(DbUtils.asLong(rows.get(0)[0]));
		dto.setCode((String) rows.get(0)[1]);
		dto.setPlantID(DbUtils.asLong(rows.get(0)[2]));
		return dto;
	}

	/**
	 * True when at least one room of the plant has REGISTERPICKINGFORSTOCKDELIVER exactly 'Y'.
	 */
	public boolean hasStockRoomsRegisteredForPickingFromStock(long plantID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKROOM where PLANT_ID = ? and REGISTERPICKINGFORSTOCKDELIVER = 'Y'", plantID) > 0;
	}

	/**
	 * A location counts only when its type is linked to the same room with CHECKIN 'Y'.
	 * nvl(SHIPTO, ?) = ? makes a link without SHIPTO match every shipTo, while a set SHIPTO must
	 * equal the argument.
	 */
	public boolean hasCheckInLocation(long stockroomID, int shipTo) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKROOMLOCATION srl, STOCKROOMLOCATIONTYPE slt where srl.STOCKROOM_ID = ? "
				+ "and slt.STOCKROOM_ID = srl.STOCKROOM_ID and slt.LOCATIONTYPE_ID = srl.LOCATIONTYPE_ID and slt.CHECKIN = 'Y' and nvl(slt.SHIPTO, ?) = ?",
				stockroomID, shipTo, shipTo) > 0;
	}

	/**
	 * Returns an empty string, not null, both when the room is missing and when its PASSWORD is
	 * null.
	 */
	public String getStockroomPassword(long stockRoomID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select PASSWORD from STOCKROOM where STOCKROOM_ID = ?", stockRoomID);
		return rows.isEmpty() || rows.get(0)[0] == null ? "" : (String) rows.get(0)[0];
	}

	/**
	 * Sets PRGENERATIONLOCKED back to 'N'; nothing here checks whether it was set before.
	 */
	public void releaseStockRoomForPRGeneration(long stockRoomID) throws ServerArchipelException {
		DbUtils.update("update STOCKROOM set PRGENERATIONLOCKED = 'N' where STOCKROOM_ID = ?", stockRoomID);
	}

	public DTOStockRoom getStockroomInfoForWOReplenishment(long stockRoomID) throws ServerArchipelException {
		DTOStockRoom dto = new DTOStockRoom();
		// Only BACKORDERSINAVAILABLECALC is filled, defaulting to 0 when the room gives no value;
		// the value is cut to int.
		dto.setBackOrdersInAvailableCalc((int) DbUtils.queryLong(0, "select BACKORDERSINAVAILABLECALC from STOCKROOM where STOCKROOM_ID = ?", stockRoomID));
		return dto;
	}

	/** The stock room with its business units, suppliers and location types, for its screen. */
	public List<Object> loadStockRoomForScreen(StockRoom stockRoom) throws ServerArchipelException {
		// The list has a fixed positional layout that the screen depends on: index 0 the reloaded
		// room, 1 the serviced business unit IDs by priority, 2 its suppliers, 3 its location
		// types.
		loadInfo(stockRoom);
		List<Object> result = new ArrayList<>();
		result.add(stockRoom);
		result.add(DbUtils.queryLongs("select BUSINESSUNIT_ID from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? order by PRIORITY", stockRoom.getID()));
		result.add(getAllSuppliers(stockRoom.getID()));
		result.add(getAllLocationTypesStockroom(stockRoom.getID()));
		return result;
	}

	// --- stock

	/** The quantity in stock of the product size and grade in the stock room (0 for a grade: all grades). */
	public long getActualStock(long stockRoomID, long productID, long sizeDefinitionID, long qualityGradeID, boolean onlyNotUnique) throws ServerArchipelException {
		// QTY_IN_STOCK, the full count, refers to the aliases sdi and srg, so every query that
		// embeds it must have STOCKDEFINITIONPERITEM as sdi and STOCKRESERVATIONPERGRADE as srg in
		// scope. With onlyNotUnique the unique items are left out. For example, 5 non-unique
		// pieces plus 3 unique items of the same product, size and grade in the room's locations
		// give 8, or 5 with onlyNotUnique.
		String qty = onlyNotUnique ? "nvl((select sum(sq.QTYNONUNIQUE) from STOCKQUANTITY sq where sq.STOCKRESERVATIONPERGRADE_ID = srg.STOCKRESERVATIONPERGRADE_ID), 0)"
				: QTY_IN_STOCK;
		// The grade ID is bound twice: 0 or less sums every grade row of the product size,
		// otherwise only the given grade counts. A product size the room does not define gives 0
		// through the default.
		return DbUtils.queryLong(0, "select sum(" + qty + ") from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg where srg.STOCKDEFINITIONPERITEM_ID = "
				+ "sdi.STOCKDEFINITIONPERITEM_ID and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? "
				+ "and (? <= 0 or srg.QUALITYGRADE_ID = ?)", stockRoomID, productID, sizeDefinitionID, qualityGradeID, qualityGradeID);
	}

	/** The non-unique stock of the product in the location (of the customer when customer owned). */
	public long getActualStockPerStandardLocation(long stockRoomLocationID, long productID, boolean customerOwned, long customerID) throws ServerArchipelException {
		// The customerOwned flag is bound twice. With "N", only rows whose CUSTOMEROWNED is null
		// or 'N' count and the customer test is skipped. With "Y", only customer-owned rows of
		// that customer count.
		return DbUtils.queryLong(0, "select sum(sq.QTYNONUNIQUE) from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi "
				+ "where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and sq.STOCKROOMLOCATION_ID = ? and sdi.PRODUCT_LINK_ID = ? and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? = 'N' or sdi.CUSTOMER_LINK_ID = ?)",
				stockRoomLocationID, productID, customerOwned ? "Y" : "N", customerOwned ? "Y" : "N", customerID);
	}

	/**
	 * Binds seven placeholders in this order: stock room, customer twice, product, size, grade
	 * twice. A customer or grade of 0 or less disables its filter. Callers must embed this after a
	 * clause that joins sdi and srg.
	 */
	private String stockWhere() {
		return " and sdi.STOCKROOM_ID = ? and (? <= 0 or sdi.CUSTOMER_LINK_ID = ?) and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? "
				+ "and (? <= 0 or srg.QUALITYGRADE_ID = ?)";
	}

	/** The quantity in transit into (in) or out of the stock room: ordered and not yet received. */
	public long getTransitInOut(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean in,
			int unique, boolean defectItem) throws ServerArchipelException {
		// unique 1 sums the unique ordered quantity and 0 the non-unique one; any other value adds
		// both, with nulls taken as 0 per row.
		String column = unique == 1 ? "srg.QTYUNIQUEORDERED" : unique == 0 ? "srg.QTYNONUNIQUEORDERED" : "(nvl(srg.QTYUNIQUEORDERED, 0) + nvl(srg.QTYNONUNIQUEORDERED, 0))";
		long ordered = DbUtils.queryLong(0, "select sum(" + column + ") from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg "
				+ "where srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID" + stockWhere(),
				stockRoomID, customerRelatedID, customerRelatedID, productID, sizeID, qualityGradeID, qualityGradeID);
		return in ? ordered : 0;
	}

	/** The quantity on pick lists that is picked and not issued yet. */
	public long getPicked(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, int unique,
			boolean defectItem) throws ServerArchipelException {
		// Sums QTYPICKED over pick list line locations in this room for the product and size only.
		// The customer, grade and other arguments do not narrow the total.
		return DbUtils.queryLong(0, "select sum(pll.QTYPICKED) from PICKLISTLINELOCATION pll, STOCKROOMLOCATION srl, PICKLISTLINE pl where "
				+ "srl.STOCKROOMLOCATION_ID = pll.STOCKROOMLOCATION_ID and pl.PICKLISTLINE_ID = pll.PICKLISTLINE_ID and srl.STOCKROOM_ID = ? "
				+ "and pl.PRODUCT_ID = ? and pl.SIZEDEFINITION_ID = ?", stockRoomID, productID, sizeID);
	}

	/** The quantity reserved (allocated) for work orders. */
	public long getAllocations(long stockRoomID, long customerRelatedID, long productID, long sizeID, long qualityGradeID, boolean newItem, boolean unique,
			boolean defectItem) throws ServerArchipelException {
		// For unique items, reservations with a modification are added to the plain unique
		// reservations. Non-unique items use only QTYNONUNIQUERESERVED.
		String column = unique ? "(nvl(srg.QTYUNIQUERESERVED, 0) + nvl(srg.QTYUNIQUEWITHMODIFRESERVED, 0))" : "srg.QTYNONUNIQUERESERVED";
		return DbUtils.queryLong(0, "select sum(" + column + ") from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg "
				+ "where srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID" + stockWhere(),
				stockRoomID, customerRelatedID, customerRelatedID, productID, sizeID, qualityGradeID, qualityGradeID);
	}

	/**
	 * Counts reservation rows of the room whose grade is marked DEFECTITEM 'Y' and whose quantity
	 * from QTY_IN_STOCK is above zero, so defect grades with no stock do not count.
	 */
	public boolean existDefectItemsInStock(long stockRoomID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg, QUALITYGRADE qg where "
				+ "srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID and qg.QUALITYGRADE_ID = srg.QUALITYGRADE_ID and sdi.STOCKROOM_ID = ? "
				+ "and qg.DEFECTITEM = 'Y' and " + QTY_IN_STOCK + " > 0", stockRoomID) > 0;
	}

	/** The products defined in the stock room (laundry owned, or of the customer), with their stock. */
	public List<ProductPerStock> getAllProductsPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc,
			boolean allProducts) throws ServerArchipelException {
		// -1 as the product ID disables the product filter, so every product of the room is
		// listed.
		return getProdPerStockRoomDefineSupp(stockroomID, laundryOwned, customerRelatedID, sc, -1, allProducts);
	}

	public List<ProductPerStock> getProdPerStockRoomDefineSupp(long stockroomID, boolean laundryOwned, long customerRelatedID, SelectionCriteria sc,
			long productID, boolean allProducts) throws ServerArchipelException {
		List<ProductPerStock> result = new ArrayList<>();
		// Groups the room's stock definitions by product. The lowest definition ID stands for the
		// product, and maximums and stock are summed over its sizes. The owner filter is bound
		// from laundryOwned: true selects rows not customer owned and binds 'Y' so the customer
		// test is skipped; false selects customer-owned rows of customerRelatedID only. A product
		// ID of 0 or less lists all products.
		for (Object[] row : DbUtils.queryRows("select min(sdi.STOCKDEFINITIONPERITEM_ID), sdi.PRODUCT_LINK_ID, p.CODE, sum(nvl(sdi.MAXQTYNEW, 0)), "
				+ "sum((select sum(" + QTY_IN_STOCK + ") from STOCKRESERVATIONPERGRADE srg where srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID)) "
				+ "from STOCKDEFINITIONPERITEM sdi, PRODUCT p where p.PRODUCT_ID = sdi.PRODUCT_LINK_ID and sdi.STOCKROOM_ID = ? "
				+ "and nvl(sdi.CUSTOMEROWNED, 'N') = ? and (? = 'Y' or sdi.CUSTOMER_LINK_ID = ?) and (? <= 0 or sdi.PRODUCT_LINK_ID = ?) "
				+ "group by sdi.PRODUCT_LINK_ID, p.CODE order by p.CODE", stockroomID, laundryOwned ? "N" : "Y", laundryOwned ? "Y" : "N",
				customerRelatedID, productID, productID)) {
			ProductPerStock pps = new ProductPerStock(DbUtils.asLong(row[0]));
			pps.setStockDefinitionPerItemID(DbUtils.asLong(row[0]));
			pps.setProductID(DbUtils.asLong(row[1]));
			pps.setProductCode((String) row[2]);
			pps.setMaximumStock(DbUtils.asLong(row[3]));
			pps.setQuantityInStock(DbUtils.asLong(row[4]));
			pps.setLaundryOwned(laundryOwned);
			pps.setCustomerID(customerRelatedID);
			// Unless allProducts is set, products whose summed stock is exactly 0 are dropped; a
			// negative total is still kept.
			if (allProducts || pps.getQuantityInStock() != 0) {
				result.add(pps);
			}
		}
		return result;
	}

	public PersistentObject getProductPerStockRoom(long stockroomID, boolean laundryOwned, long customerRelatedID, long productID) throws ServerArchipelException {
		// allProducts is true here so a product defined with no stock is still returned. null
		// means the room has no matching definition for the product.
		List<ProductPerStock> list = getProdPerStockRoomDefineSupp(stockroomID, laundryOwned, customerRelatedID, null, productID, true);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Per stock definition item: its sizes with their stock. */
	public List<List<ProductSizePerStock>> getAllSizesPerStockRoom(List<Long> stockDefinitionItems) throws ServerArchipelException {
		// Returns one size list per given definition ID, in the same order. An ID with no match
		// gives an empty inner list, so indexes stay aligned with the input.
		List<List<ProductSizePerStock>> result = new ArrayList<>();
		for (long sdiID : stockDefinitionItems) {
			List<ProductSizePerStock> sizes = new ArrayList<>();
			for (Object[] row : sizeRows("sdi2.STOCKDEFINITIONPERITEM_ID = ?", sdiID)) {
				ProductSizePerStock psp = new ProductSizePerStock();
				psp.setStockDefinitionPerItemID(DbUtils.asLong(row[0]));
				psp.setSizeDefinitionID(DbUtils.asLong(row[1]));
				psp.setSizeCode((String) row[2]);
				psp.setMaximumStock(DbUtils.asLong(row[3]));
				psp.setQuantityInStock(DbUtils.asLong(row[4]));
				sizes.add(psp);
			}
			result.add(sizes);
		}
		return result;
	}

	/** The stock definition items of the same stock room and product as the one matching the condition, per size. */
	private List<Object[]> sizeRows(String condition, Object... params) throws ServerArchipelException {
		// Finds the rows that share stock room, product and customer with the row picked by
		// condition, so all sizes of that product come back, including the given row. nvl(..., -1)
		// on both sides lets rows without a customer match each other, since null never equals
		// null. The condition must use the alias sdi2, and params bind only its placeholders.
		return DbUtils.queryRows("select sdi.STOCKDEFINITIONPERITEM_ID, sdi.SIZEDEFINITION_LINK_ID, sd.CODE, nvl(sdi.MAXQTYNEW, 0), "
				+ "nvl((select sum(" + QTY_IN_STOCK + ") from STOCKRESERVATIONPERGRADE srg where srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID), 0) "
				+ "from STOCKDEFINITIONPERITEM sdi, SIZEDEFINITION sd where sd.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and exists (select 1 from "
				+ "STOCKDEFINITIONPERITEM sdi2 where " + condition + " and sdi2.STOCKROOM_ID = sdi.STOCKROOM_ID and sdi2.PRODUCT_LINK_ID = sdi.PRODUCT_LINK_ID "
				+ "and nvl(sdi2.CUSTOMER_LINK_ID, -1) = nvl(sdi.CUSTOMER_LINK_ID, -1)) order by sd.CODE", params);
	}

	/**
	 * Puts the sizes of all given definitions into one list. Two IDs of the same product and owner
	 * repeat the same sizes.
	 */
	public List<ProductPerStock> getAllSizesPerStockPerNewUsedDefSupp(List<Long> stockDefinitionItems) throws ServerArchipelException {
		List<ProductPerStock> result = new ArrayList<>();
		for (long sdiID : stockDefinitionItems) {
			for (Object[] row : sizeRows("sdi2.STOCKDEFINITIONPERITEM_ID = ?", sdiID)) {
				result.add(sizeAsProduct(row));
			}
		}
		return result;
	}

	/**
	 * The size code goes into the product description field, and the definition ID serves as both
	 * object ID and definition ID.
	 */
	private static ProductPerStock sizeAsProduct(Object[] row) {
		ProductPerStock pps = new ProductPerStock(DbUtils.asLong(row[0]));
		pps.setStockDefinitionPerItemID(DbUtils.asLong(row[0]));
		pps.setProductDescription((String) row[2]);
		pps.setMaximumStock(DbUtils.asLong(row[3]));
		pps.setQuantityInStock(DbUtils.asLong(row[4]));
		return pps;
	}

	/** The sizes of the product that are not defined in the stock room yet. */
	public List<ProductPerStock> getAllSizesNotInStockPerNewUsedDefSuppForExistingProduct(long productID, long stockroomID) throws ServerArchipelException {
		List<ProductPerStock> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select sd.SIZEDEFINITION_ID, sd.CODE from SIZEDEFINITION sd where sd.SIZEDEFINITION_ID in "
				+ "(select ps.SIZEDEFINITION_ID from PRODUCTSIZE ps where ps.PRODUCT_ID = ?) and not exists (select 1 from STOCKDEFINITIONPERITEM sdi "
				+ "where sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = sd.SIZEDEFINITION_ID) order by sd.CODE",
				productID, stockroomID, productID)) {
			// -1 as the ID marks a size with no stock definition yet. Only the product and the
			// size code, held in the description, are filled in.
			ProductPerStock pps = new ProductPerStock(-1);
			pps.setProductID(productID);
			pps.setProductDescription((String) row[1]);
			result.add(pps);
		}
		return result;
	}

	/** The value of the products in stock, at the default supplier's purchase price. */
	public StockValueDTO getProductValue(List<ProductSizeQuality> prodList, long defaultSupplierID) throws ServerArchipelException {
		StockValueDTO dto = new StockValueDTO();
		for (ProductSizeQuality psq : prodList) {
			// Stock is summed over every stock room, because there is no room filter. A grade of 0
			// or less takes all grades.
			long qty = DbUtils.queryLong(0, "select sum(" + QTY_IN_STOCK + ") from STOCKDEFINITIONPERITEM sdi, STOCKRESERVATIONPERGRADE srg where "
					+ "srg.STOCKDEFINITIONPERITEM_ID = sdi.STOCKDEFINITIONPERITEM_ID and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? "
					+ "and (? <= 0 or srg.QUALITYGRADE_ID = ?)", psq.getProductID(), psq.getSizeDefinitionID(), psq.getQualityGradeID(), psq.getQualityGradeID());
			List<Object[]> price = DbUtils.queryRows("select PRICE from SUPPLIERPRODUCT where SUPPLIER_ID = ? and PRODUCT_ID = ?",
					defaultSupplierID, psq.getProductID());
			// A product the default supplier has no SUPPLIERPRODUCT row for is valued at 0 but its
			// quantity still counts, which lowers the average. When several price rows exist, the
			// first returned is used.
			double piece = price.isEmpty() ? 0 : DbUtils.asDouble(price.get(0)[0]);
			dto.setQuantity(dto.getQuantity() + qty);
			dto.setValue(dto.getValue() + qty * piece);
		}
		// The average is total value over total quantity, guarded for zero. For example, 10 pieces
		// at 2.5 plus 30 pieces with no price give value 25, quantity 40 and average 0.625.
		dto.setAveragePieceValue(dto.getQuantity() == 0 ? 0 : dto.getValue() / dto.getQuantity());
		return dto;
	}

	// --- suppliers

	public List<StockRoomSupplier> getAllSuppliers(long stockroomID) throws ServerArchipelException {
		List<StockRoomSupplier> result = new ArrayList<>();
		// Suppliers are ordered by name and carry this room's ID. The default flag is true only
		// for DEFAULTSUPPLIER 'Y'.
		for (Object[] row : DbUtils.queryRows("select srs.STOCKROOMSUPPLIER_ID, srs.SUPPLIER_ID, s.SUPPLIERNUMBER, s.NAME, srs.DEFAULTSUPPLIER "
				+ "from STOCKROOMSUPPLIER srs, SUPPLIER s where s.SUPPLIER_ID = srs.SUPPLIER_ID and srs.STOCKROOM_ID = ? order by s.NAME", stockroomID)) {
			StockRoomSupplier srs = new StockRoomSupplier(DbUtils.asLong(row[0]));
			srs.setStockRoomID(stockroomID);
			srs.setSupplierID(DbUtils.asLong(row[1]));
			// SUPPLIERNUMBER is turned into a string with toString whatever type the driver
			// returns, and stays null when the column is null.
			srs.setSupplierCode(row[2] == null ? null : row[2].toString());
			srs.setSupplierName((String) row[3]);
			srs.setDefaultSupplier("Y".equals(row[4]));
			result.add(srs);
		}
		return result;
	}

	public void removeSupplier(long stockroomID, long supplierID) throws ServerArchipelException {
		DbUtils.update("delete from STOCKROOMSUPPLIER where STOCKROOM_ID = ? and SUPPLIER_ID = ?", stockroomID, supplierID);
	}

	/** 0 when the supplier can be removed from the stock room, else the number of open purchase orders to it. */
	public int canDeleteStockRoomSupplier(long stockRoomID, long supplierID) throws ServerArchipelException {
		// Counts purchase orders for the room and supplier whose CLOSED is null or 'N'. The result
		// is cut to int.
		return (int) DbUtils.queryLong(0, "select count(*) from PURCHASEORDERHEADER where STOCKROOM_ID = ? and SUPPLIER_ID = ? and nvl(CLOSED, 'N') = 'N'",
				stockRoomID, supplierID);
	}

	public List<Supplier> getStockRoomSuppliersPerProduct(long stockRoomID, long productID) throws ServerArchipelException {
		List<Supplier> result = new ArrayList<>();
		// Keeps only the room's suppliers that have a SUPPLIERPRODUCT row for the product. Each
		// supplier is loaded in full through genericLoadInfo after the IDs are read.
		for (long id : DbUtils.queryLongs("select srs.SUPPLIER_ID from STOCKROOMSUPPLIER srs where srs.STOCKROOM_ID = ? and exists (select 1 "
				+ "from SUPPLIERPRODUCT sp where sp.SUPPLIER_ID = srs.SUPPLIER_ID and sp.PRODUCT_ID = ?) order by srs.SUPPLIER_ID", stockRoomID, productID)) {
			Supplier s = new Supplier(id);
			genericLoadInfo(s);
			result.add(s);
		}
		return result;
	}

	public boolean supplierProductDefined(long supplierID, long productID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from SUPPLIERPRODUCT where SUPPLIER_ID = ? and PRODUCT_ID = ?", supplierID, productID) > 0;
	}

	// --- location types

	public List<LocationTypePerStockroom> getAllLocationTypesStockroom(long stockroomID) throws ServerArchipelException {
		List<LocationTypePerStockroom> result = new ArrayList<>();
		// One entry per location type linked to the room, ordered by type code. overflowPick is
		// true only for 'Y'.
		for (Object[] row : DbUtils.queryRows("select slt.STOCKROOMLOCATIONTYPE_ID, slt.LOCATIONTYPE_ID, lt.CODE, slt.OVERFLOWPICK from STOCKROOMLOCATIONTYPE slt, "
				+ "LOCATIONTYPE lt where lt.LOCATIONTYPE_ID = slt.LOCATIONTYPE_ID and slt.STOCKROOM_ID = ? order by lt.CODE", stockroomID)) {
			result.add(locationTypePerStockroom(row, stockroomID));
		}
		return result;
	}

	private static LocationTypePerStockroom locationTypePerStockroom(Object[] row, long stockroomID) {
		LocationTypePerStockroom lts = new LocationTypePerStockroom(DbUtils.asLong(row[0]));
		lts.setStockRoomID(stockroomID);
		lts.setLocationTypeID(DbUtils.asLong(row[1]));
		lts.setLocationTypeCode((String) row[2]);
		lts.setOverflowPick("Y".equals(row[3]));
		return lts;
	}

	/**
	 * Loads every location type of the room and returns the link whose type ID matches, or null
	 * when the type is not linked to the room.
	 */
	public PersistentObject getLocationTypeStockroom(long stockroomID, long locationtypeID) throws ServerArchipelException {
		for (LocationTypePerStockroom lts : getAllLocationTypesStockroom(stockroomID)) {
			if (lts.getLocationTypeID() == locationtypeID) {
				return lts;
			}
		}
		return null;
	}

	public void removeLocationTypeStockroom(long stockroomID, long locationtypeID) throws ServerArchipelException {
		DbUtils.update("delete from STOCKROOMLOCATIONTYPE where STOCKROOM_ID = ? and LOCATIONTYPE_ID = ?", stockroomID, locationtypeID);
	}

	/** The location types not used in the stock room yet. */
	public List<LocationType> getAvailableLocationTypesStockroom(long stockroomID) throws ServerArchipelException {
		// Lists the types that have no link to this room yet. Only IDs are set on the returned
		// objects.
		return locationTypes("select LOCATIONTYPE_ID from LOCATIONTYPE where LOCATIONTYPE_ID not in (select LOCATIONTYPE_ID from STOCKROOMLOCATIONTYPE "
				+ "where STOCKROOM_ID = ?) order by CODE", stockroomID);
	}

	public List<LocationType> getAllLocationTypesPerStockroom(long stockroomID, boolean locationOverflowPick) throws ServerArchipelException {
		// Binds "N" to list every type linked to the room, or "Y" to keep only links with
		// OVERFLOWPICK 'Y'. Ordered by type ID, not code.
		return locationTypes("select LOCATIONTYPE_ID from STOCKROOMLOCATIONTYPE where STOCKROOM_ID = ? and (? = 'N' or OVERFLOWPICK = 'Y') "
				+ "order by LOCATIONTYPE_ID", stockroomID, locationOverflowPick ? "Y" : "N");
	}

	private List<LocationType> locationTypes(String sql, Object... params) throws ServerArchipelException {
		List<LocationType> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			result.add(new LocationType(id));
		}
		return result;
	}

	/** Adds the location type to the stock room (insert) or stores its settings; the ID of the link. */
	public long insertUpdateLocationType(PersistentObject po, long parentID, boolean insert, boolean stockStore) throws ServerArchipelException {
		// parentID is the stock room ID and is used only on insert. An update changes just
		// OVERFLOWPICK and STOCKSTORE, so the linked location type and room stay as they are. The
		// caller must pass a LocationTypePerStockroom, or the cast throws.
		LocationTypePerStockroom lts = (LocationTypePerStockroom) po;
		if (insert) {
			long id = getTableNextID("STOCKROOMLOCATIONTYPE");
			DbUtils.update("insert into STOCKROOMLOCATIONTYPE (STOCKROOMLOCATIONTYPE_ID, STOCKROOM_ID, LOCATIONTYPE_ID, OVERFLOWPICK, STOCKSTORE) values (?, ?, ?, ?, ?)",
					id, parentID, lts.getLocationTypeID(), lts.isOverflowPick() ? "Y" : "N", stockStore ? "Y" : "N");
			lts.setID(id);
			return id;
		}
		DbUtils.update("update STOCKROOMLOCATIONTYPE set OVERFLOWPICK = ?, STOCKSTORE = ? where STOCKROOMLOCATIONTYPE_ID = ?",
				lts.isOverflowPick() ? "Y" : "N", stockStore ? "Y" : "N", lts.getID());
		return lts.getID();
	}

	/**
	 * True only when no location of the room uses the type.
	 */
	public boolean canDeleteStockRoomLocationType(long stockRoomID, long locationTypeID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKROOMLOCATION where STOCKROOM_ID = ? and LOCATIONTYPE_ID = ?", stockRoomID, locationTypeID) == 0;
	}

	// --- stock labels

	public List<StockLabels> getAllStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
		// isNew is mapped to NEWITEMS 'Y' or 'N', so labels for new and used items are kept apart.
		return stockLabels("STOCKROOM_ID = ? and NEWITEMS = ?", stockRoomID, isNew ? "Y" : "N");
	}

	public List<StockLabels> getAutoPrintPerStockroom(long stockRoomID, String dialogCode) throws ServerArchipelException {
		return stockLabels("STOCKROOM_ID = ? and DIALOGCODE = ? and AUTOPRINT = 'Y'", stockRoomID, dialogCode);
	}

	private List<StockLabels> stockLabels(String where, Object... params) throws ServerArchipelException {
		List<StockLabels> result = new ArrayList<>();
		// The where fragment is joined into the statement as text and params bind its
		// placeholders. Results are ordered by DIALOGCODE.
		for (Object[] row : DbUtils.queryRows("select STOCKLABELS_ID, STOCKROOM_ID, NEWITEMS, LABELLAYOUT_ID, DIALOGCODE, AUTOPRINT from STOCKLABELS where "
				+ where + " order by DIALOGCODE", params)) {
			StockLabels sl = new StockLabels(DbUtils.asLong(row[0]));
			sl.setStockRoomID(DbUtils.asLong(row[1]));
			sl.setNewItems("Y".equals(row[2]));
			sl.setLabelLayoutID(DbUtils.asLong(row[3]));
			sl.setDialogCode((String) row[4]);
			sl.setAutoPrint("Y".equals(row[5]));
			result.add(sl);
		}
		return result;
	}

	/** A label line per dialog that has none yet for the stock room. */
	public List<StockLabels> getEmptyStockLabels(boolean isNew, long stockRoomID) throws ServerArchipelException {
		List<StockLabels> result = new ArrayList<>();
		// Dialog codes are drawn from the labels of every stock room, so only codes already used
		// somewhere can be offered. distinct gives one line per code.
		for (Object[] row : DbUtils.queryRows("select distinct DIALOGCODE from STOCKLABELS where DIALOGCODE not in (select DIALOGCODE from STOCKLABELS "
				+ "where STOCKROOM_ID = ? and NEWITEMS = ?)", stockRoomID, isNew ? "Y" : "N")) {
			StockLabels sl = new StockLabels(-1);
			// The 'I' flag makes updateStockLabels insert these lines when they are handed back to
			// it.
			sl.setDbFlag('I');
			sl.setStockRoomID(stockRoomID);
			sl.setNewItems(isNew);
			sl.setDialogCode((String) row[0]);
			result.add(sl);
		}
		return result;
	}

	/** Stores the label lines by their flag: I inserted, U updated, D deleted. */
	public void updateStockLabels(List<StockLabels> stockLabels) throws ServerArchipelException {
		for (StockLabels sl : stockLabels) {
			if (sl.getDbFlag() == 'I') {
				sl.setID(getTableNextID("STOCKLABELS"));
				// The new ID is set on the object before the insert so callers see it afterwards.
				// A layout ID of 0 or less is stored as null. Any flag other than I, U or D leaves
				// the line untouched.
				DbUtils.update("insert into STOCKLABELS (STOCKLABELS_ID, STOCKROOM_ID, NEWITEMS, LABELLAYOUT_ID, DIALOGCODE, AUTOPRINT) values (?, ?, ?, ?, ?, ?)",
						sl.getID(), sl.getStockRoomID(), sl.isNewItems() ? "Y" : "N", sl.getLabelLayoutID() > 0 ? sl.getLabelLayoutID() : null,
						sl.getDialogCode(), sl.isAutoPrint() ? "Y" : "N");
			} else if (sl.getDbFlag() == 'U') {
				// Only the layout and auto-print setting are updated; room, dialog and new-items
				// flag stay fixed. The same rule stores a layout of 0 or less as null.
				DbUtils.update("update STOCKLABELS set LABELLAYOUT_ID = ?, AUTOPRINT = ? where STOCKLABELS_ID = ?",
						sl.getLabelLayoutID() > 0 ? sl.getLabelLayoutID() : null, sl.isAutoPrint() ? "Y" : "N", sl.getID());
			} else if (sl.getDbFlag() == 'D') {
				DbUtils.update("delete from STOCKLABELS where STOCKLABELS_ID = ?", sl.getID());
			}
		}
	}

	public boolean isAutoPrintStockReceptionSticker(long stockRoomID, String dialogCode, int typeOfMerchandise, boolean isGradeNew) throws ServerArchipelException {
		// isGradeNew picks the NEWITEMS flag to match. True when an auto-print label exists for
		// the room, dialog and newness.
		return DbUtils.queryLong(0, "select count(*) from STOCKLABELS where STOCKROOM_ID = ? and DIALOGCODE = ? and NEWITEMS = ? and AUTOPRINT = 'Y'",
				stockRoomID, dialogCode, isGradeNew ? "Y" : "N") > 0;
	}

	// --- out-of-stock actions

	public List<StockroomOOSActions> getAllStockroomOOSActions(long stockRoomID) throws ServerArchipelException {
		return oosActions("", stockRoomID);
	}

	public List<StockroomOOSActions> getAllStockroomOOSActionsWithoutAdvancedPurchasing(long stockRoomID) throws ServerArchipelException {
		return oosActions(" and nvl(oa.ADVANCEDPURCHASING, 'N') = 'N'", stockRoomID);
	}

	private List<StockroomOOSActions> oosActions(String condition, long stockRoomID) throws ServerArchipelException {
		List<StockroomOOSActions> result = new ArrayList<>();
		// The condition is joined in after the room placeholder and must begin with " and ".
		// Actions come in SEQUENCENUMBER order, each with its OOSACTION details filled in.
		for (Object[] row : DbUtils.queryRows("select soa.STOCKROOMOOSACTIONS_ID, soa.OOSACTION_ID, soa.SEQUENCENUMBER, oa.CODE, oa.DESCRIPTION, oa.ADVANCEDPURCHASING "
				+ "from STOCKROOMOOSACTIONS soa, OOSACTION oa where oa.OOSACTION_ID = soa.OOSACTION_ID and soa.STOCKROOM_ID = ?" + condition
				+ " order by soa.SEQUENCENUMBER", stockRoomID)) {
			StockroomOOSActions soa = new StockroomOOSActions(DbUtils.asLong(row[0]));
			soa.setStockRoomID(stockRoomID);
			OOSAction action = new OOSAction(DbUtils.asLong(row[1]));
			action.setCode((String) row[3]);
			action.setDescription((String) row[4]);
			action.setAdvancedPurchasing("Y".equals(row[5]));
			soa.setOosAction(action);
			soa.setSequenceNumber((int) DbUtils.asLong(row[2]));
			result.add(soa);
		}
		return result;
	}

	/** A line per out-of-stock action, for a stock room that has none yet. */
	public List<StockroomOOSActions> getEmptyStockroomOOSActions(long stockRoomID) throws ServerArchipelException {
		List<StockroomOOSActions> result = new ArrayList<>();
		int seq = 1;
		for (Object[] row : DbUtils.queryRows("select OOSACTION_ID, CODE, DESCRIPTION, ADVANCEDPURCHASING from OOSACTION order by OOSACTION_ID")) {
			StockroomOOSActions soa = new StockroomOOSActions(-1);
			soa.setDbFlag('I');
			soa.setStockRoomID(stockRoomID);
			OOSAction action = new OOSAction(DbUtils.asLong(row[0]));
			action.setCode((String) row[1]);
			action.setDescription((String) row[2]);
			action.setAdvancedPurchasing("Y".equals(row[3]));
			soa.setOosAction(action);
			soa.setSequenceNumber(seq++);
			result.add(soa);
		}
		return result;
	}

	public List<OOSRestriction> getAllRestrictions(long actionID) throws ServerArchipelException {
		List<OOSRestriction> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select OOSRESTRICTION_ID from OOSRESTRICTION where OOSACTION_ID = ? order by OOSRESTRICTION_ID", actionID)) {
			result.add(new OOSRestriction(id));
		}
		return result;
	}

	/** Stores the stock room's actions: in add mode all are inserted, else by their flag (I, U, D). */
	public void updateStockroomOOSActions(List<StockroomOOSActions> stockOOSActions, boolean addMode) throws ServerArchipelException {
		for (StockroomOOSActions soa : stockOOSActions) {
			// In add mode every line is inserted whatever its flag, which suits lines made by
			// getEmptyStockroomOOSActions for a new room. Otherwise the flag decides, and other
			// flags are skipped.
			if (addMode || soa.getDbFlag() == 'I') {
				soa.setID(getTableNextID("STOCKROOMOOSACTIONS"));
				// A fresh ID is set on each line before its insert. The action's ID comes through
				// DbUtils.idOf on the attached OOSAction.
				DbUtils.update("insert into STOCKROOMOOSACTIONS (STOCKROOMOOSACTIONS_ID, STOCKROOM_ID, OOSACTION_ID, SEQUENCENUMBER) values (?, ?, ?, ?)",
						soa.getID(), soa.getStockRoomID(), DbUtils.idOf(soa.getOosAction()), soa.getSequenceNumber());
			} else if (soa.getDbFlag() == 'U') {
				DbUtils.update("update STOCKROOMOOSACTIONS set OOSACTION_ID = ?, SEQUENCENUMBER = ? where STOCKROOMOOSACTIONS_ID = ?",
						DbUtils.idOf(soa.getOosAction()), soa.getSequenceNumber(), soa.getID());
			} else if (soa.getDbFlag() == 'D') {
				DbUtils.update("delete from STOCKROOMOOSACTIONS where STOCKROOMOOSACTIONS_ID = ?", soa.getID());
			}
		}
	}
}
