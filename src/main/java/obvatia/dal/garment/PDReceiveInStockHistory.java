/*
 * Records each reception into stock as a RECEIVEINSTOCKHISTORY row: what was received, from which
 * purchase order and line, into which stock room location, and the time of creation. The shared
 * FIELDS list fixes the column order of the CREATE, STORE and LOAD statements, and bindFields and
 * loadInfo follow the same order. Loading rebuilds references as ID-only objects;
 * getCollectionForExportKardexShuttle then loads the parts the export needs. Export to the Kardex
 * shuttle is tracked in EXPORTEDKARDEX, which counts as not exported when null. It is read by
 * purchase order ID or number and set per number by updateForExportKardexShuttle. The check-in
 * monitor methods return DTO rows, and getCheckinWOLines spreads the stock checked in and not yet
 * reserved over the linked open work order lines.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.Customer;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.Main;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSupplier;
import obvatia.dto.garment.DTOCheckinMonitorCorrections;
import obvatia.dto.garment.DTOCheckinMonitorLinkedWOLines;
import obvatia.dto.garment.DTOCheckinMonitorReplenishment;
import obvatia.dto.garment.DTOPurchaseOrderInformation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the receptions into stock (RECEIVEINSTOCKHISTORY): what was received from which
 * purchase order line, into which location, and whether it was exported to the Kardex shuttle.
 */
@Repository
public class PDReceiveInStockHistory extends PersistenceDelegate<ReceiveInStockHistory> {

	/**
	 * Sixteen columns whose order is the binding order of bindFields and the reading order of
	 * loadInfo (1 to 16); reordering one means reordering all.
	 */
	private static final String FIELDS = "PRIMARYID, PRODUCT_ID, SIZEDEFINITION_ID, QUALITYGRADE_ID, PURCHASEORDERHEADER_ID, PURCHASEORDERLINE_ID, "
			+ "PURCHASEORDERNUMBER, SUPPLIERDELNOTENUMBER, QUANTITY, BUSINESSUNIT_ID, STOCKROOM_ID, REASONCODE_ID, CUSTOMER_ID, CUSTOMEROWNED, "
			+ "STOCKROOMLOCATION_ID, WORKSTATIONCODE";

	public PDReceiveInStockHistory() {
		// 18 placeholders: the ID, the sixteen FIELDS and RECEPTIONTIMESTAMP.
		CREATE = "insert into RECEIVEINSTOCKHISTORY (RECEIVEINSTOCKHISTORY_ID, " + FIELDS + ", RECEPTIONTIMESTAMP) values (" + getParams(18) + ")";
		// Replacing each comma turns "A, B" into "A = ?, B", and the appended " = ?" closes the
		// last column, so the ID becomes parameter 17.
		STORE = "update RECEIVEINSTOCKHISTORY set " + FIELDS.replace(",", " = ?,") + " = ? where RECEIVEINSTOCKHISTORY_ID = ?";
		// The ID column is not selected, so loadInfo reads PRIMARYID from index 1.
		LOAD = "select " + FIELDS + " from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
		REMOVE = "delete from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "RECEIVEINSTOCKHISTORY");
		stmt.setLong(1, id);
		// bindFields from 2 fills parameters 2 to 17 and returns 18, the reception timestamp,
		// which is taken from the server clock at creation; STORE never touches it afterwards.
		stmt.setTimestamp(bindFields(stmt, 2, po), new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ReceiveInStockHistory po, long sysUserID) throws Exception {
		// bindFields from 1 fills parameters 1 to 16 and returns 17, the WHERE ID.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds FIELDS in order from index i and returns the next free index; each referenced object
	 * is bound through DbUtils.idOf.
	 */
	private int bindFields(PreparedStatement stmt, int i, ReceiveInStockHistory po) throws SQLException {
		stmt.setString(i++, po.getPrimaryId());
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(i++, DbUtils.idOf(po.getQualityGrade()));
		stmt.setObject(i++, DbUtils.idOf(po.getPurchaseOrderHeader() != null || po.getPurchaseOrderLine() == null ? po.getPurchaseOrderHeader()
				: po.getPurchaseOrderLine().getPurchaseOrderHeader())); // a history of an order line is of its order
		stmt.setObject(i++, DbUtils.idOf(po.getPurchaseOrderLine()));
		stmt.setInt(i++, po.getPurchaseOrderNumber());
		stmt.setString(i++, po.getSupplierDelNoteNumber());
		stmt.setInt(i++, po.getQuantity());
		stmt.setObject(i++, DbUtils.idOf(po.getBusinessUnit()));
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoom()));
		stmt.setObject(i++, DbUtils.idOf(po.getReasonCode()));
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setString(i++, po.isCustomerOwned() ? "Y" : "N");
		// A location ID of 0 or less is stored as NULL; loadInfo reads NULL back as 0, because
		// JDBC getLong returns 0 for SQL NULL.
		stmt.setObject(i++, po.getStockRoomLocationID() > 0 ? po.getStockRoomLocationID() : null);
		stmt.setString(i++, po.getWorkstationCode());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ReceiveInStockHistory po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPrimaryId(rs.getString(1));
			// The getObject check is needed because getLong gives 0 for NULL. A null column leaves
			// the reference null, while any other value gives an ID-only object that still needs
			// its own loadInfo.
			po.setProduct(rs.getObject(2) == null ? null : new Product(rs.getLong(2)));
			po.setSizeDefinition(rs.getObject(3) == null ? null : new SizeDefinition(rs.getLong(3)));
			po.setQualityGrade(rs.getObject(4) == null ? null : new QualityGrade(rs.getLong(4)));
			po.setPurchaseOrderHeader(rs.getObject(5) == null ? null : new PurchaseOrderHeader(rs.getLong(5)));
			po.setPurchaseOrderLine(rs.getObject(6) == null ? null : new PurchaseOrderLine(rs.getLong(6)));
			po.setPurchaseOrderNumber(rs.getInt(7));
			po.setSupplierDelNoteNumber(rs.getString(8));
			po.setQuantity(rs.getInt(9));
			po.setBusinessUnit(rs.getObject(10) == null ? null : new BusinessUnit(rs.getLong(10)));
			po.setStockRoom(rs.getObject(11) == null ? null : new StockRoom(rs.getLong(11)));
			po.setReasonCode(rs.getObject(12) == null ? null : new ReasonCode(rs.getLong(12)));
			po.setCustomer(rs.getObject(13) == null ? null : new Customer(rs.getLong(13)));
			po.setCustomerOwned("Y".equals(rs.getString(14)));
			// A NULL location comes back as 0, the same value bindFields writes as NULL.
			po.setStockRoomLocationID(rs.getLong(15));
			po.setWorkstationCode(rs.getString(16));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<ReceiveInStockHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return loadWhere("RECEIVEINSTOCKHISTORY", "RECEIVEINSTOCKHISTORY_ID", sc, ReceiveInStockHistory::new);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "stockRoom": return "STOCKROOM_ID";
		case "purchaseordernumber": return "PURCHASEORDERNUMBER";
		case "product": return "PRODUCT_ID";
		case "sizeDefinition": return "SIZEDEFINITION_ID";
		case "primaryId": return "PRIMARYID";
		default: return null;
		}
	}

	/**
	 * Keeps the order of the ID query and runs one load query per ID.
	 */
	private ArrayList<ReceiveInStockHistory> histories(String sql, Object... params) throws ServerArchipelException {
		ArrayList<ReceiveInStockHistory> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs(sql, params)) {
			ReceiveInStockHistory rsh = new ReceiveInStockHistory(id);
			loadInfo(rsh);
			result.add(rsh);
		}
		return result;
	}

	/** Whether the reception was put into the location. */
	public boolean checkRowLocation(long stockRoomLocationID, long receiveInStockHistoryID) throws ServerArchipelException {
		// True when the row exists and its location matches; an ID that is not in the table gives
		// false.
		return DbUtils.queryLong(0, "select count(*) from RECEIVEINSTOCKHISTORY where RECEIVEINSTOCKHISTORY_ID = ? and STOCKROOMLOCATION_ID = ?",
				receiveInStockHistoryID, stockRoomLocationID) > 0;
	}

	public boolean existTransForExportKardexShuttle(long purchaseOrderID) throws ServerArchipelException {
		// Keyed by header ID, whereas the export collection and the export update below are keyed
		// by PURCHASEORDERNUMBER.
		return DbUtils.queryLong(0, "select count(*) from RECEIVEINSTOCKHISTORY where PURCHASEORDERHEADER_ID = ? and nvl(EXPORTEDKARDEX, 'N') = 'N'",
				purchaseOrderID) > 0;
	}

	/**
	 * The receptions of the purchase order (by number) not exported to the Kardex shuttle yet, with what the export
	 * writes: the order header with its supplier, the product with its descriptions, the size and the quality grade.
	 */
	public ArrayList<ReceiveInStockHistory> getCollectionForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException {
		ArrayList<ReceiveInStockHistory> result = histories("select RECEIVEINSTOCKHISTORY_ID from RECEIVEINSTOCKHISTORY where PURCHASEORDERNUMBER = ? "
				+ "and nvl(EXPORTEDKARDEX, 'N') = 'N' order by RECEIVEINSTOCKHISTORY_ID", purchaseOrderNo);
		// The header must be loaded before its supplier can be read from it, so these loads stay
		// in this order.
		for (ReceiveInStockHistory rsh : result) {
			Main.getBean(PDPurchaseOrderHeader.class).loadInfo(rsh.getPurchaseOrderHeader());
			Main.getBean(PDSupplier.class).loadInfo(rsh.getPurchaseOrderHeader().getSupplier());
			Main.getBean(PDProduct.class).loadInfo(rsh.getProduct());
			Main.getBean(PDSizeDefinition.class).loadInfo(rsh.getSizeDefinition());
			Main.getBean(PDQualityGrade.class).loadInfo(rsh.getQualityGrade());
		}
		return result;
	}

	public void updateForExportKardexShuttle(long purchaseOrderNo) throws ServerArchipelException {
		// Marks every row carrying the number at the time it runs, so rows received after the
		// collection was read are marked as well.
		DbUtils.update("update RECEIVEINSTOCKHISTORY set EXPORTEDKARDEX = 'Y' where PURCHASEORDERNUMBER = ?", purchaseOrderNo);
	}

	/** Whether the lot of the product size was received already by a stock room of the business unit. */
	public boolean isLotReceived(long businessUnitID, long productID, long sizeDefinitionID, String lotNumber) throws ServerArchipelException {
		// Joins the reception's location to its stock room and then to the business units that
		// room serves; a reception without a location never matches.
		return DbUtils.queryLong(0, "select count(*) from RECEIVEINSTOCKHISTORY rsh, STOCKROOMLOCATION srl, STOCKROOMSSERVICINGBU ssb where "
				+ "srl.STOCKROOMLOCATION_ID = rsh.STOCKROOMLOCATION_ID and ssb.STOCKROOM_ID = srl.STOCKROOM_ID and ssb.BUSINESSUNIT_ID = ? "
				+ "and rsh.PRODUCT_ID = ? and rsh.SIZEDEFINITION_ID = ? and rsh.LOTNUMBER = ?", businessUnitID, productID, sizeDefinitionID, lotNumber) > 0;
	}

	/** The purchase orders that the product size and grade in the location was received from, the latest first. */
	public List<DTOPurchaseOrderInformation> getPurchaseOrderInformations(long stockroomLocationID, long productID, long sizeDefinitionID, long qualityGradeID)
			throws ServerArchipelException {
		List<DTOPurchaseOrderInformation> result = new ArrayList<>();
		// Quantities are summed per header, number and delivery note, and the highest order number
		// comes first.
		for (Object[] row : DbUtils.queryRows("select PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIERDELNOTENUMBER, sum(QUANTITY) from RECEIVEINSTOCKHISTORY "
				+ "where STOCKROOMLOCATION_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and QUALITYGRADE_ID = ? "
				+ "group by PURCHASEORDERHEADER_ID, PURCHASEORDERNUMBER, SUPPLIERDELNOTENUMBER order by PURCHASEORDERNUMBER desc",
				stockroomLocationID, productID, sizeDefinitionID, qualityGradeID)) {
			DTOPurchaseOrderInformation dto = new DTOPurchaseOrderInformation();
			dto.setPurchaseOrderHeaderID(DbUtils.asLong(row[0]));
			dto.setPurchaseOrderNumber((int) DbUtils.asLong(row[1]));
			dto.setSupplierDelNoteNumber(row[2] == null ? null : row[2].toString());
			dto.setQuantity((int) DbUtils.asLong(row[3]));
			result.add(dto);
		}
		return result;
	}

	/** The receptions of the purchase order line into the check-in location. */
	public List<DTOCheckinMonitorCorrections> getCheckinHistoryLines(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID,
			boolean onlyOpen, boolean withQuantity, int typeOfMerchandise) throws ServerArchipelException {
		List<DTOCheckinMonitorCorrections> result = new ArrayList<>();
		// Binding "Y" drops zero-quantity receptions, while "N" keeps them all; rows are returned
		// oldest reception first.
		for (Object[] row : DbUtils.queryRows("select RECEIVEINSTOCKHISTORY_ID, PURCHASEORDERLINE_ID, STOCKROOMLOCATION_ID, QUANTITY, RECEPTIONTIMESTAMP "
				+ "from RECEIVEINSTOCKHISTORY where STOCKROOMLOCATION_ID = ? and PURCHASEORDERLINE_ID = ? and (? = 'N' or QUANTITY <> 0) "
				+ "order by RECEPTIONTIMESTAMP", stockroomLocationID, purchaseOrderLineID, withQuantity ? "Y" : "N")) {
			DTOCheckinMonitorCorrections dto = new DTOCheckinMonitorCorrections();
			dto.setReceiveInStockHistoryID(DbUtils.asLong(row[0]));
			dto.setPurchaseOrderLineID(DbUtils.asLong(row[1]));
			dto.setStockRoomLocationID(DbUtils.asLong(row[2]));
			dto.setQuantity((int) DbUtils.asLong(row[3]));
			dto.setReceptionTimestamp((Timestamp) row[4]);
			result.add(dto);
		}
		return result;
	}

	/** The stock of the reservation still lying in the check-in location, to put away. */
	public List<DTOCheckinMonitorReplenishment> getCheckinPutAwayLines(long stockroomLocationID, long stockReservationPerGradeID, int typeOfMerchandise)
			throws ServerArchipelException {
		List<DTOCheckinMonitorReplenishment> result = new ArrayList<>();
		// Reads the current STOCKQUANTITY rows, not the history, and keeps only positive
		// non-unique quantities.
		for (Object[] row : DbUtils.queryRows("select STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYNONUNIQUE from STOCKQUANTITY where "
				+ "STOCKROOMLOCATION_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and QTYNONUNIQUE > 0", stockroomLocationID, stockReservationPerGradeID)) {
			DTOCheckinMonitorReplenishment dto = new DTOCheckinMonitorReplenishment();
			dto.setStockReservationPerGradeID(DbUtils.asLong(row[0]));
			dto.setStockRoomLocationID(DbUtils.asLong(row[1]));
			dto.setQuantity((int) DbUtils.asLong(row[2]));
			result.add(dto);
		}
		return result;
	}

	/**
	 * The open work order lines linked to the purchase order line (made for them), each with what is still to reserve for it: ordered, less
	 * filled, cancelled and reserved already (as process 159 orders it), over the lines in order no more in all than the reservation's stock
	 * checked in at the location and not reserved yet, which prepareWOsBasedOnCheckedInQuantities reserves as sent back.
	 */
	public List<DTOCheckinMonitorLinkedWOLines> getCheckinWOLines(long stockroomLocationID, long purchaseOrderLineID, long stockReservationPerGradeID,
			int typeOfMerchandise) throws ServerArchipelException {
		List<DTOCheckinMonitorLinkedWOLines> result = new ArrayList<>();
		PDStockQuantity pdStockQuantity = Main.getBean(PDStockQuantity.class);
		StockReservationPerGrade srg = pdStockQuantity.getAvailableStockQuantity(stockReservationPerGradeID, false);
		// The amount left to hand out is the smaller of the stock in this location and the
		// reservation's free quantity, or 0 when no reservation is found. For example, 10 in the
		// location, with 12 held and 5 reserved, gives 7.
		long left = srg == null ? 0 : Math.min(pdStockQuantity.getAllStockQuantityPerLocation(stockroomLocationID, stockReservationPerGradeID),
				srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved());
		// nvl counts missing quantities as 0 and greatest floors each line's remainder at 0. Only
		// work orders without a completion date are included, in work order number then line
		// order, and that order decides which lines are served first.
		for (Object[] row : DbUtils.queryRows("select wol.WORKORDERLINE_ID, wo.WORKORDERNUMBER, greatest(nvl(wol.QUANTITYORDERED, 0) - nvl(wol.QUANTITYFILLED, 0) "
				+ "- nvl(wol.QUANTITYCANCELLED, 0) - nvl((select sum(wolr.QUANTITY) from WORKORDERLINERESERVATION wolr where wolr.WORKORDERLINE_ID = wol.WORKORDERLINE_ID), 0), 0) "
				+ "from WORKORDERLINE wol, WORKORDER wo where wo.WORKORDER_ID = wol.WORKORDER_ID and wol.PURCHASEORDERLINE_ID = ? and wo.COMPLETIONDATE is null "
				+ "order by wo.WORKORDERNUMBER, wol.WORKORDERLINE_ID", purchaseOrderLineID)) {
			DTOCheckinMonitorLinkedWOLines dto = new DTOCheckinMonitorLinkedWOLines();
			dto.setWorkOrderLineID(DbUtils.asLong(row[0]));
			dto.setWorkOrderNumber(DbUtils.asLong(row[1]));
			// Each line takes the smaller of what is left and what it still needs. With 7 left and
			// lines needing 4 and 5, they get 4 and then 3, and any later line gets 0; left never
			// drops below 0.
			dto.setQuantityReserved((int) Math.max(0, Math.min(left, DbUtils.asLong(row[2]))));
			left -= dto.getQuantityReserved();
			result.add(dto);
		}
		return result;
	}
}
