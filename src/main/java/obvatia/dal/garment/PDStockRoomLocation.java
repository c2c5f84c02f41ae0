/*
 * Reads and writes stock room locations in STOCKROOMLOCATION and answers the warehouse questions
 * about them: which locations are free, which one is a product's standard location, and which one
 * to fill or move stock to. The CREATE, STORE, LOAD and REMOVE statements built in the constructor
 * are executed by create, store and loadInfo. The column order in FIELDS must match the binding
 * order in bindFields. Finder queries return location IDs, and location turns each ID into a
 * loaded object with its item count, so every listing goes through locations or first. Stock room,
 * product and type filters use -1 or a value of zero or less to mean "any".
 */
package obvatia.dal.garment;

import obvatia.bl.garment.LocationType;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the locations of the stock rooms (STOCKROOMLOCATION): a row and location code,
 * a location type (standard, overflow, check-in, truck ...) and a volume. Unique items lie in a
 * location by UNIQUEITEMFIXEDINFO.STOCKROOMLOCATION_ID, non-unique ones by STOCKQUANTITY.
 */
@Repository
public class PDStockRoomLocation extends PersistenceDelegate<StockRoomLocation> {

	/**
	 * The column order here fixes the placeholder order of CREATE and STORE, so bindFields must
	 * set the values in exactly this order.
	 */
	private static final String FIELDS = "STOCKROOM_ID, LOCATIONCODE, ROWCODE, VOLUME, LOCATIONTYPE_ID";

	/** The number of items in a location (alias srl): unique items plus non-unique quantities. */
	private static final String ITEMS = "((select count(*) from UNIQUEITEMFIXEDINFO uif where uif.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID) "
			+ "+ nvl((select sum(sq.QTYNONUNIQUE) from STOCKQUANTITY sq where sq.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID), 0))";

	public PDStockRoomLocation() {
		CREATE = "insert into STOCKROOMLOCATION (STOCKROOMLOCATION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		// The replace gives "STOCKROOM_ID = ?, LOCATIONCODE = ?, ROWCODE = ?, VOLUME = ?,
		// LOCATIONTYPE_ID" and the appended " = ?" completes the last column, so the five field
		// placeholders come first and the ID is the sixth.
		STORE = "update STOCKROOMLOCATION set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKROOMLOCATION_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKROOMLOCATION srl where STOCKROOMLOCATION_ID = ?";
		REMOVE = "delete from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?";
	}

	/**
	 * Takes a new ID from the table sequence before the insert, so the ID binds to placeholder 1
	 * and the fields to 2 through 6. The object gets its ID only after executeUpdate succeeds, so
	 * a failed insert leaves it without one.
	 */
	@Override
	public long create(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "STOCKROOMLOCATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	/**
	 * bindFields starts at 1 and returns 6, which is the index of the ID in the where clause. When
	 * no row is updated, the location no longer exists, and that is reported with the same 1403
	 * code that loadInfo uses for a missing row.
	 */
	@Override
	public void store(PreparedStatement stmt, StockRoomLocation po, long sysUserID) throws Exception {
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the five FIELDS columns from index i onward and returns the next free index, so
	 * callers can append further parameters. The stock room and location type use setObject on
	 * idOf, so a missing reference can be written as a column value that loadInfo reads back as
	 * null. Volume is always bound as a long.
	 */
	private int bindFields(PreparedStatement stmt, int i, StockRoomLocation po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoom()));
		stmt.setString(i++, po.getLocationCode());
		stmt.setString(i++, po.getRowCode());
		stmt.setLong(i++, po.getVolume());
		stmt.setObject(i++, DbUtils.idOf(po.getLocationType()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockRoomLocation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The null check comes before getLong because JDBC's getLong returns 0 for SQL NULL,
			// and without it an empty column would become a reference to ID 0.
			po.setStockRoom(rs.getObject(1) == null ? null : new StockRoom(rs.getLong(1)));
			po.setLocationCode(rs.getString(2));
			po.setRowCode(rs.getString(3));
			po.setVolume(rs.getLong(4));
			po.setLocationType(rs.getObject(5) == null ? null : new LocationType(rs.getLong(5)));
		} finally {
			// The finally block also runs when no row was found, so the result set is closed on
			// that path too.
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockRoomLocation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getAllStockRoomLocationLocations(sc);
	}

	/**
	 * Each ID returned by the query costs one loadInfo and one count query in location. The list
	 * keeps the order of the SQL, including duplicate IDs if the query returns any.
	 */
	private List<StockRoomLocation> locations(String sql, Object... params) throws ServerArchipelException {
		List<StockRoomLocation> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			result.add(location(id));
		}
		return result;
	}

	private StockRoomLocation location(long id) throws ServerArchipelException {
		StockRoomLocation srl = new StockRoomLocation(id);
		loadInfo(srl);
		// Fills the item count from ITEMS, meaning unique items in the location plus the summed
		// non-unique quantities.
		srl.setNoOfItemsStocked(DbUtils.queryLong(0, "select " + ITEMS + " from STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = ?", id));
		return srl;
	}

	/**
	 * Loads only the first ID the query returns, so the query's order by decides which one is
	 * picked. Returns null when there are no rows.
	 */
	private StockRoomLocation first(String sql, Object... params) throws ServerArchipelException {
		List<Long> ids = DbUtils.queryLongs(sql, params);
		return ids.isEmpty() ? null : location(ids.get(0));
	}

	/**
	 * The "stockRoom" condition is read with the "stockRoomID" condition as its fallback, and that
	 * one has -1 as its own fallback. The finders treat -1 as "every stock room".
	 */
	private static long stockRoom(SelectionCriteria sc) {
		return DbUtils.conditionLong(sc, "stockRoom", DbUtils.conditionLong(sc, "stockRoomID", -1));
	}

	/** The locations of the stock room of the criteria (all when none is given). */
	public List<StockRoomLocation> getAllStockRoomLocationLocations(SelectionCriteria sc) throws ServerArchipelException {
		long stockRoomID = stockRoom(sc);
		// The stock room ID is bound twice because the "? = -1" test and the STOCKROOM_ID
		// comparison each take their own placeholder.
		return locations("select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where (? = -1 or STOCKROOM_ID = ?) order by ROWCODE, LOCATIONCODE",
				stockRoomID, stockRoomID);
	}

	public List<StockRoomLocation> getAllStockRoomLocationWithSPL(SelectionCriteria sc) throws ServerArchipelException {
		long stockRoomID = stockRoom(sc);
		// Keeps only the locations that at least one STANDARDLOCATIONPERPRODUCT row points to,
		// meaning they serve as a standard location for some product.
		return locations("select STOCKROOMLOCATION_ID from STOCKROOMLOCATION srl where (? = -1 or STOCKROOM_ID = ?) and exists (select 1 from "
				+ "STANDARDLOCATIONPERPRODUCT slp where slp.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID) order by ROWCODE, LOCATIONCODE", stockRoomID, stockRoomID);
	}

	public List<String> getAllStockRoomLocationRows(SelectionCriteria sc) throws ServerArchipelException {
		long stockRoomID = stockRoom(sc);
		return strings("select distinct ROWCODE from STOCKROOMLOCATION where (? = -1 or STOCKROOM_ID = ?) and ROWCODE is not null order by 1",
				stockRoomID, stockRoomID);
	}

	/** The areas (first character of the row code) of the stock room's locations. */
	public List<String> getAllAreasForStockRoomLocation(SelectionCriteria sc) throws ServerArchipelException {
		long stockRoomID = stockRoom(sc);
		// For example, row codes "A1", "A2" and "B7" give the two areas "A" and "B". Null row
		// codes are excluded, so no null area is listed.
		return strings("select distinct substr(ROWCODE, 1, 1) from STOCKROOMLOCATION where (? = -1 or STOCKROOM_ID = ?) and ROWCODE is not null order by 1",
				stockRoomID, stockRoomID);
	}

	private static List<String> strings(String sql, Object... params) throws ServerArchipelException {
		List<String> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql, params)) {
			result.add((String) row[0]);
		}
		return result;
	}

	/**
	 * The locations of the stock room (standard or overflow ones) that still have room: with
	 * selectJustNeeded the ones already holding the product size come first.
	 */
	public List<StockRoomLocation> getAvailableLocations(SelectionCriteria sc, boolean selectJustNeeded) throws ServerArchipelException {
		// This query has no "? = -1" guard on the stock room, so if no stock room is given it
		// matches no row. A VOLUME that is null or 0 counts as unlimited. Otherwise a location
		// with VOLUME 10 holding 7 unique items and 3 non-unique items (10 in total) is left out,
		// because ITEMS must stay below VOLUME. Locations are sorted by how many of their
		// STOCKQUANTITY rows belong to the given product and size, highest first, and then by row
		// and location code.
		long stockRoomID = stockRoom(sc);
		long productID = DbUtils.conditionLong(sc, "productID", -1);
		long sizeID = DbUtils.conditionLong(sc, "sizeDefinitionID", -1);
		return locations("select srl.STOCKROOMLOCATION_ID from STOCKROOMLOCATION srl where srl.STOCKROOM_ID = ? and (nvl(srl.VOLUME, 0) = 0 or "
				+ ITEMS + " < srl.VOLUME) order by (select count(*) from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi "
				+ "where sq.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID and srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID "
				+ "and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ?) desc, "
				+ "srl.ROWCODE, srl.LOCATIONCODE", stockRoomID, productID, sizeID);
	}

	/** Whether all the selected locations are still among the available ones. */
	public boolean areLocationsStillValid(SelectionCriteria sc, List<Long> alreadySelectedSRL) throws ServerArchipelException {
		// Compares boxed IDs with equals through containsAll. A null selection counts as valid,
		// and an empty selection is valid too, because containsAll of an empty list is true.
		List<Long> available = new ArrayList<>();
		for (StockRoomLocation srl : getAvailableLocations(sc, false)) {
			available.add(srl.getID());
		}
		return alreadySelectedSRL == null || available.containsAll(alreadySelectedSRL);
	}

	/** 0 when the location is empty and can be deleted, else the number of items in it. */
	public int canDeleteStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		// Uses the same ITEMS count as location. The long result is cast to int.
		return (int) DbUtils.queryLong(0, "select " + ITEMS + " from STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
	}

	public void disconnectProductsFromLocation(long stockRoomLocationID) throws ServerArchipelException {
		// Only the STANDARDLOCATIONPERPRODUCT rows pointing to the location are deleted here.
		DbUtils.update("delete from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
	}

	public boolean existsStandardEmblemLocation(long stockRoomID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STOCKROOM where STOCKROOM_ID = ? and STANDARDEMBLEMLOCATION_ID is not null", stockRoomID) > 0;
	}

	/** The stock room's standard location of the kind named by the STOCKROOM column (such as STANDARDEMBLEMLOCATION_ID). */
	public StockRoomLocation getStandardStockRoomLocation(long stockroomID, String locationTypeColumn) throws ServerArchipelException {
		// The column name is placed directly into the SQL because it cannot be a bind parameter,
		// so it must consist only of letters, digits and underscores. matches tests the whole
		// string, and the "+" rejects an empty name.
		if (!locationTypeColumn.matches("[A-Za-z_0-9]+")) {
			throw new ServerArchipelException("Invalid column " + locationTypeColumn, locationTypeColumn);
		}
		// The selected value is the location ID stored in that STOCKROOM column, which first then
		// loads as a full location.
		return first("select " + locationTypeColumn + " from STOCKROOM where STOCKROOM_ID = ? and " + locationTypeColumn + " is not null", stockroomID);
	}

	public long getCheckInStockRoomLocation(long stockroomID) throws ServerArchipelException {
		// The join on both STOCKROOM_ID and LOCATIONTYPE_ID takes the CHECKIN flag from the stock
		// room's own setting for each type. When several locations qualify, min picks the lowest
		// ID.
		return DbUtils.queryLong(-1, "select min(srl.STOCKROOMLOCATION_ID) from STOCKROOMLOCATION srl, STOCKROOMLOCATIONTYPE slt where srl.STOCKROOM_ID = ? "
				+ "and slt.STOCKROOM_ID = srl.STOCKROOM_ID and slt.LOCATIONTYPE_ID = srl.LOCATIONTYPE_ID and slt.CHECKIN = 'Y'", stockroomID);
	}

	public boolean hasOverflowLocation(long stockroomID) throws ServerArchipelException {
		// Uses the same per-stock-room type join as getCheckInStockRoomLocation, but tests the
		// OVERFLOWPICK flag and only reports whether a match exists.
		return DbUtils.queryLong(0, "select count(*) from STOCKROOMLOCATION srl, STOCKROOMLOCATIONTYPE slt where srl.STOCKROOM_ID = ? "
				+ "and slt.STOCKROOM_ID = srl.STOCKROOM_ID and slt.LOCATIONTYPE_ID = srl.LOCATIONTYPE_ID and slt.OVERFLOWPICK = 'Y'", stockroomID) > 0;
	}

	/** The standard location of the product (of the customer when it is customer related), or null. */
	public StockRoomLocation getStandardStockRoomLocationForProduct(long stockroomID, long productID, long sizeID, long relatedCustomerID,
			boolean customerOwned) throws ServerArchipelException {
		// A null CUSTOMER_ID is compared as -1, so passing -1 finds the product's general rule. A
		// rule with no STANDARDLOCATIONPERSIZE rows applies to every size. A rule with size rows
		// applies only to the sizes it lists: a rule for sizes S and M matches sizeID S but not L.
		return first("select slp.STOCKROOMLOCATION_ID from STANDARDLOCATIONPERPRODUCT slp, STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = "
				+ "slp.STOCKROOMLOCATION_ID and srl.STOCKROOM_ID = ? and slp.PRODUCT_ID = ? and nvl(slp.CUSTOMER_ID, -1) = ? and nvl(slp.CUSTOMEROWNED, 'N') = ? "
				+ "and (not exists (select 1 from STANDARDLOCATIONPERSIZE sls where sls.STANDARDLOCATIONPERPRODUCT_ID = slp.STANDARDLOCATIONPERPRODUCT_ID) "
				+ "or exists (select 1 from STANDARDLOCATIONPERSIZE sls where sls.STANDARDLOCATIONPERPRODUCT_ID = slp.STANDARDLOCATIONPERPRODUCT_ID "
				+ "and sls.SIZEDEFINITION_ID = ?))", stockroomID, productID, relatedCustomerID, customerOwned ? "Y" : "N", sizeID);
	}

	/** The standard locations for the item in the target stock room (else in the stock rooms managed by the business unit). */
	public List<StockRoomLocation> getStandardStockroomLocations(UniqueItem ui, long managingBU, long targetStockroom) throws ServerArchipelException {
		// A unique item without a product searches with product -1.
		long productID = ui.getProduct() == null ? -1 : ui.getProduct().getID();
		// When targetStockroom is greater than 0, only that stock room is searched. At 0 or less,
		// the search covers every stock room whose MANAGEDBYBU_ID equals managingBU. For example,
		// a target of -1 with business unit 5 lists the product's standard locations in all stock
		// rooms managed by 5.
		return locations("select slp.STOCKROOMLOCATION_ID from STANDARDLOCATIONPERPRODUCT slp, STOCKROOMLOCATION srl, STOCKROOM s where "
				+ "srl.STOCKROOMLOCATION_ID = slp.STOCKROOMLOCATION_ID and s.STOCKROOM_ID = srl.STOCKROOM_ID and slp.PRODUCT_ID = ? "
				+ "and (s.STOCKROOM_ID = ? or (? <= 0 and s.MANAGEDBYBU_ID = ?)) order by srl.ROWCODE, srl.LOCATIONCODE",
				productID, targetStockroom, targetStockroom, managingBU);
	}

	/** The free locations of the stock room that can be a standard location for a product. */
	public List<StandardLocationPerProduct> getAvailableStandardLocations(long stockRoomID, boolean customerOwned, long customerID, boolean onlyEmpty)
			throws ServerArchipelException {
		List<StandardLocationPerProduct> result = new ArrayList<>();
		// With onlyEmpty false, the "? = 'N'" test is true and every location of the stock room is
		// returned. With true, locations already used as a standard location for any product are
		// excluded.
		for (long id : DbUtils.queryLongs("select srl.STOCKROOMLOCATION_ID from STOCKROOMLOCATION srl where srl.STOCKROOM_ID = ? and (? = 'N' or not exists "
				+ "(select 1 from STANDARDLOCATIONPERPRODUCT slp where slp.STOCKROOMLOCATION_ID = srl.STOCKROOMLOCATION_ID)) order by srl.ROWCODE, srl.LOCATIONCODE",
				stockRoomID, onlyEmpty ? "Y" : "N")) {
			// Builds unsaved candidates with ID -1, carrying the location and the customer
			// settings passed in. Nothing is written here.
			StandardLocationPerProduct slp = new StandardLocationPerProduct(-1);
			slp.setStockRoomLocationID(id);
			slp.setCustomerOwned(customerOwned);
			slp.setCustomerID(customerID);
			result.add(slp);
		}
		return result;
	}

	public long getBUFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select s.MANAGEDBYBU_ID from STOCKROOM s, STOCKROOMLOCATION srl where srl.STOCKROOM_ID = s.STOCKROOM_ID "
				+ "and srl.STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
	}

	/** The stock definition of the first non-unique stock in the location, or null. */
	public StockDefinitionPerItem getSDIFromStockRoomLocation(long stockRoomLocationID) throws ServerArchipelException {
		// min picks one stock definition even when the location holds several. A result of 0 or
		// less is taken as "no non-unique stock" and returns null.
		long id = DbUtils.queryLong(-1, "select min(srg.STOCKDEFINITIONPERITEM_ID) from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg "
				+ "where srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sq.STOCKROOMLOCATION_ID = ?", stockRoomLocationID);
		if (id <= 0) {
			return null;
		}
		StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
		genericLoadInfo(sdi);
		return sdi;
	}

	public StockRoomLocation getStockRoomLocation(long stockRoomID, String rowCode, String locationCode, String area) throws ServerArchipelException {
		long id = getStockRoomLocationID(stockRoomID, rowCode, locationCode);
		return id <= 0 ? null : location(id);
	}

	public long getStockRoomLocationID(long stockRoomID, String rowCode, String locationCode) throws ServerArchipelException {
		// SQL "=" is never true against NULL, so both sides are mapped to a blank. That way a
		// location without a row code is found by passing a null rowCode.
		return DbUtils.queryLong(-1, "select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and nvl(ROWCODE, ' ') = nvl(?, ' ') "
				+ "and LOCATIONCODE = ?", stockRoomID, rowCode, locationCode);
	}

	/** The location of the unique item with the ID code in the stock room, or null. */
	public StockRoomLocation getStockRoomLocationFromUniqueID(long stockRoomID, String uniqueIDCode) throws ServerArchipelException {
		// Matches the item by its UNIQUEITEM.PRIMARYID and looks only in the given stock room.
		return first("select uif.STOCKROOMLOCATION_ID from UNIQUEITEMFIXEDINFO uif, UNIQUEITEM ui, STOCKROOMLOCATION srl where ui.UNIQUEITEM_ID = uif.UNIQUEITEM_ID "
				+ "and srl.STOCKROOMLOCATION_ID = uif.STOCKROOMLOCATION_ID and srl.STOCKROOM_ID = ? and ui.PRIMARYID = ?", stockRoomID, uniqueIDCode);
	}

	public StockRoomLocation getStockRoomLocationForRouteControl(long routeControlID) throws ServerArchipelException {
		// Gives the location assigned to the truck of the route control, or null when the truck
		// has none.
		return first("select t.STOCKROOMLOCATION_ID from TRUCK t, ROUTECONTROL rc where rc.TRUCK_ID = t.TRUCK_ID and rc.ROUTECONTROL_ID = ? "
				+ "and t.STOCKROOMLOCATION_ID is not null", routeControlID);
	}

	public List<StockRoomLocation> getStockRoomLocationTruck(long stockroomID, long truckID) throws ServerArchipelException {
		// A truckID of 0 or less lists the locations of every truck in the stock room.
		return locations("select t.STOCKROOMLOCATION_ID from TRUCK t, STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = t.STOCKROOMLOCATION_ID "
				+ "and srl.STOCKROOM_ID = ? and (? <= 0 or t.TRUCK_ID = ?)", stockroomID, truckID, truckID);
	}

	/** The locations of the stock room holding non-unique stock of the reservation, the fullest first. */
	public List<StockRoomLocation> getStockRoomLocationsWithQty(long stockRoomID, long stockReservationPerGradeID) throws ServerArchipelException {
		// Returns one entry per STOCKQUANTITY row with a positive quantity, sorted by that
		// quantity, largest first.
		return locations("select sq.STOCKROOMLOCATION_ID from STOCKQUANTITY sq, STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = sq.STOCKROOMLOCATION_ID "
				+ "and srl.STOCKROOM_ID = ? and sq.STOCKRESERVATIONPERGRADE_ID = ? and sq.QTYNONUNIQUE > 0 order by sq.QTYNONUNIQUE desc",
				stockRoomID, stockReservationPerGradeID);
	}

	/**
	 * The location to put the product size in: the one holding it already, else its standard
	 * location, else the location with the given code.
	 */
	public StockRoomLocation getStockRoomLocationsUI(long productID, long stockroomID, long sizeID, long customerRelatedID, boolean customerOwned,
			String newCode) throws ServerArchipelException {
		// A null customer link is compared as -1, as in the standard-location lookup. The order by
		// makes first return the location holding the largest quantity of this product size.
		StockRoomLocation srl = first("select sq.STOCKROOMLOCATION_ID from STOCKQUANTITY sq, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = sq.STOCKRESERVATIONPERGRADE_ID and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID "
				+ "and sdi.STOCKROOM_ID = ? and sdi.PRODUCT_LINK_ID = ? and sdi.SIZEDEFINITION_LINK_ID = ? and nvl(sdi.CUSTOMER_LINK_ID, -1) = ? "
				+ "order by sq.QTYNONUNIQUE desc", stockroomID, productID, sizeID, customerRelatedID);
		if (srl == null) {
			srl = getStandardStockRoomLocationForProduct(stockroomID, productID, sizeID, customerRelatedID, customerOwned);
		}
		// This last fallback runs only when a code is given. It matches LOCATIONCODE alone, so if
		// several rows share that code, whichever the database returns first is used.
		if (srl == null && newCode != null) {
			srl = first("select STOCKROOMLOCATION_ID from STOCKROOMLOCATION where STOCKROOM_ID = ? and LOCATIONCODE = ?", stockroomID, newCode);
		}
		return srl;
	}

	/** The locations of the stock room to move stock to, of the location type (and area) asked, except the source location. */
	public List<StockRoomLocation> getAllStockRoomLocationsForMoveStockWithinStockRoom(long stockroomID, long locationTypeID, String area,
			boolean overflowLocations, long exceptingStockRoomLocationID, List<Long> productIDs, boolean stockCustomerRelated, boolean stockCustomerOwned,
			long relatedCustomerID, long selectedSizeID) throws ServerArchipelException {
		// The area is bound twice: once for the null test, and once as a prefix pattern, so area
		// "B" matches row codes "B", "B1" and "B12". A location type of 0 or less allows every
		// type. The source location is always excluded.
		return locations("select srl.STOCKROOMLOCATION_ID from STOCKROOMLOCATION srl where srl.STOCKROOM_ID = ? and (? <= 0 or srl.LOCATIONTYPE_ID = ?) "
				+ "and (? is null or srl.ROWCODE like ?) and srl.STOCKROOMLOCATION_ID <> ? order by srl.ROWCODE, srl.LOCATIONCODE",
				stockroomID, locationTypeID, locationTypeID, area, area == null ? null : area + "%", exceptingStockRoomLocationID);
	}

	/** The used volume of the location as a number: unique and non-unique items. */
	public DTONumber getUsedVolume(long stockroomLocationID) throws ServerArchipelException {
		// Always counts non-unique items as well, and pairs the count with the location ID.
		return new DTONumber(stockroomLocationID, getUsedVolume(stockroomLocationID, true));
	}

	public long getUsedVolume(long stockroomLocationID, boolean alsoNonUnique) throws ServerArchipelException {
		// With alsoNonUnique false, only unique items are counted. For example, 4 unique items
		// plus a non-unique quantity of 6 give 4 rather than 10.
		return DbUtils.queryLong(0, "select " + (alsoNonUnique ? ITEMS : "(select count(*) from UNIQUEITEMFIXEDINFO uif where uif.STOCKROOMLOCATION_ID = "
				+ "srl.STOCKROOMLOCATION_ID)") + " from STOCKROOMLOCATION srl where srl.STOCKROOMLOCATION_ID = ?", stockroomLocationID);
	}

	/** Loads the location with the number of items in it (those of the criteria's product, when given). */
	public void loadStockRoomLocation(StockRoomLocation stockRoomLocation, SelectionCriteria sc) throws ServerArchipelException {
		loadInfo(stockRoomLocation);
		long productID = DbUtils.conditionLong(sc, "product", -1);
		// without a product, the count of loadInfo stands (unique and non-unique items)
		if (productID != -1) {
			// With a product given, the count covers only unique items of that product in the
			// location, and non-unique stock is not included.
			stockRoomLocation.setNoOfItemsStocked(DbUtils.queryLong(0, "select count(*) from UNIQUEITEMFIXEDINFO uif, UNIQUEITEM ui where ui.UNIQUEITEM_ID = "
				+ "uif.UNIQUEITEM_ID and uif.STOCKROOMLOCATION_ID = ? and ui.PRODUCT_ID = ?", stockRoomLocation.getID(), productID));
		}
	}
}
