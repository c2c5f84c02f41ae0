/*
 * Persists stock definitions through the PersistenceDelegate hooks, with FIELDS fixing the column
 * order shared by the generated statements, bindFields and loadInfo. getStockDefinitionPerItem
 * finds a definition by stock room, product, size, ownership and customer. putDefaultSupplier
 * fills in a default supplier in memory. The remaining read methods give the item, reservation and
 * transit rows of a definition as lists of column values, with every row copied by the lists
 * helper.
 */
package obvatia.dal.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the stock definitions (STOCKDEFINITIONPERITEM): a product size kept in a stock
 * room, laundry owned or of a customer, with its default supplier and maximum quantities.
 */
@Repository
public class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> {

	/**
	 * Eight data columns; CREATE therefore has nine placeholders, the ID first.
	 */
	private static final String FIELDS = "STOCKROOM_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, CUSTOMER_LINK_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, "
			+ "MAXQTYNEW, MAXQTYUSED";

	public PDStockDefinitionPerItem() {
		CREATE = "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// The update becomes "STOCKROOM_ID = ?, … MAXQTYUSED = ?", with the ID bound to the ninth
		// placeholder in the where clause.
		STORE = "update STOCKDEFINITIONPERITEM set " + FIELDS.replace(",", " = ?,") + " = ? where STOCKDEFINITIONPERITEM_ID = ?";
		LOAD = "select " + FIELDS + " from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		REMOVE = "delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception {
		// The new ID goes to placeholder 1 and the fields to 2 to 9; the ID is set on po after the
		// insert.
		long id = getTableNextID(Transaction.getConnection(), "STOCKDEFINITIONPERITEM");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StockDefinitionPerItem po, long sysUserID) throws Exception {
		// bindFields returns 9, the index of the where placeholder. Zero rows updated throws the
		// 1403 SQLException.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * References are turned into IDs by DbUtils.idOf and bound with setObject; ownership is
	 * written as Y or N, and the maximum quantities as ints.
	 */
	private int bindFields(PreparedStatement stmt, int i, StockDefinitionPerItem po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getStockRoom()));
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(i++, DbUtils.idOf(po.getCustomer()));
		stmt.setString(i++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setObject(i++, DbUtils.idOf(po.getDefaultSupplier()));
		stmt.setInt(i++, po.getMaxQtyNew());
		stmt.setInt(i++, po.getMaxQtyUsed());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StockDefinitionPerItem po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is checked before getLong because getLong returns 0 for NULL. This way an
			// empty column gives a null reference rather than an object with ID 0.
			po.setStockRoom(rs.getObject(1) == null ? null : new StockRoom(rs.getLong(1)));
			po.setProduct(rs.getObject(2) == null ? null : new Product(rs.getLong(2)));
			po.setSizeDefinition(rs.getObject(3) == null ? null : new SizeDefinition(rs.getLong(3)));
			po.setCustomer(rs.getObject(4) == null ? null : new Customer(rs.getLong(4)));
			// Any CUSTOMEROWNED other than "Y", including NULL, reads as false.
			po.setCustomerOwned("Y".equals(rs.getString(5)));
			po.setDefaultSupplier(rs.getObject(6) == null ? null : new Supplier(rs.getLong(6)));
			po.setMaxQtyNew(rs.getInt(7));
			po.setMaxQtyUsed(rs.getInt(8));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StockDefinitionPerItem> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The "stockRoom" condition defaults to -1. It is bound twice, and -1 makes the first
		// operand true, so all rows are returned. Example: 7 returns only definitions of stock
		// room 7.
		long stockRoomID = DbUtils.conditionLong(sc, "stockRoom", -1);
		List<StockDefinitionPerItem> result = new ArrayList<>();
		for (long id : DbUtils.queryLongs("select STOCKDEFINITIONPERITEM_ID from STOCKDEFINITIONPERITEM where (? = -1 or STOCKROOM_ID = ?) "
				+ "order by STOCKDEFINITIONPERITEM_ID", stockRoomID, stockRoomID)) {
			StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
			loadInfo(sdi);
			result.add(sdi);
		}
		return result;
	}

	public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID)
			throws ServerArchipelException {
		// Same lookup without loading details.
		return getStockDefinitionPerItem(stockRoomID, productID, sizeID, customerOwned, customerID, false);
	}

	/** The stock definition of the product size in the stock room (of the customer, when one is given), or null. */
	public PersistentObject getStockDefinitionPerItem(long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID,
			boolean loadDetails) throws ServerArchipelException {
		// nvl turns a NULL CUSTOMEROWNED into 'N' and a NULL customer into -1, and a customerID of
		// 0 or less is bound as -1. A call without a customer therefore matches only definitions
		// without one. With several matches, min picks the lowest ID.
		long id = DbUtils.queryLong(-1, "select min(STOCKDEFINITIONPERITEM_ID) from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_LINK_ID = ? "
				+ "and SIZEDEFINITION_LINK_ID = ? and nvl(CUSTOMEROWNED, 'N') = ? and nvl(CUSTOMER_LINK_ID, -1) = ?", stockRoomID, productID, sizeID,
				customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1);
		// An ID of 0 or less means no definition matched.
		if (id <= 0) {
			return null;
		}
		StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
		loadInfo(sdi);
		// Details are loaded only when requested, after the base fields.
		if (loadDetails) {
			loadDetails(sdi);
		}
		return sdi;
	}

	/** Sets the default supplier of the stock definition: the stock room's default supplier that supplies the product. */
	public void putDefaultSupplier(StockDefinitionPerItem sdi) throws ServerArchipelException {
		// Among the stock room's suppliers marked DEFAULTSUPPLIER 'Y' that supply the product, the
		// lowest SUPPLIER_ID wins. A missing stock room or product binds -1.
		long supplierID = DbUtils.queryLong(-1, "select min(srs.SUPPLIER_ID) from STOCKROOMSUPPLIER srs where srs.STOCKROOM_ID = ? and exists (select 1 "
				+ "from SUPPLIERPRODUCT sp where sp.SUPPLIER_ID = srs.SUPPLIER_ID and sp.PRODUCT_ID = ?) and nvl(srs.DEFAULTSUPPLIER, 'N') = 'Y'",
				sdi.getStockRoom() == null ? -1 : sdi.getStockRoom().getID(), sdi.getProduct() == null ? -1 : sdi.getProduct().getID());
		// With no match, the default supplier becomes null. Only the object is changed here;
		// nothing is written to the table.
		sdi.setDefaultSupplier(supplierID > 0 ? new Supplier(supplierID) : null);
	}

	/** Per unique item in stock of the definition: ID, primary ID code, grade and location. */
	public List<List<Object>> getUniqueItemsPerStock(long stockDefinitionPerItemID) throws ServerArchipelException {
		// Lists items of the definition's product and size that sit in any location of its stock
		// room, ordered by PRIMARYID.
		return lists(DbUtils.queryRows("select ui.UNIQUEITEM_ID, ui.PRIMARYID, uif.QUALITYGRADE_ID, srl.LOCATIONCODE from UNIQUEITEM ui, UNIQUEITEMFIXEDINFO uif, "
				+ "STOCKROOMLOCATION srl, STOCKDEFINITIONPERITEM sdi where uif.UNIQUEITEM_ID = ui.UNIQUEITEM_ID and srl.STOCKROOMLOCATION_ID = uif.STOCKROOMLOCATION_ID "
				+ "and sdi.STOCKDEFINITIONPERITEM_ID = ? and srl.STOCKROOM_ID = sdi.STOCKROOM_ID and ui.PRODUCT_ID = sdi.PRODUCT_LINK_ID "
				+ "and ui.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID order by ui.PRIMARYID", stockDefinitionPerItemID));
	}

	/** Per work order line with stock of the definition reserved: work order number, line, quantity reserved and stock type. */
	public List<List<Object>> getWorkOrderReservationsPerStock(long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException {
		// Reservations reach the definition through STOCKRESERVATIONPERGRADE; rows come in work
		// order number order.
		return lists(DbUtils.queryRows("select wo.WORKORDERNUMBER, wolr.WORKORDERLINE_ID, wolr.QUANTITY, wolr.STOCKTYPE from WORKORDERLINERESERVATION wolr, "
				+ "STOCKRESERVATIONPERGRADE srg, WORKORDERLINE wol, WORKORDER wo where srg.STOCKRESERVATIONPERGRADE_ID = wolr.STOCKRESERVATIONPERGRADE_ID "
				+ "and wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID and wo.WORKORDER_ID = wol.WORKORDER_ID and srg.STOCKDEFINITIONPERITEM_ID = ? "
				+ "order by wo.WORKORDERNUMBER", stockDefinitionPerItemID));
	}

	/** Per open purchase order line of the definition's product size (transit in) or pick list line from its stock room (transit out). */
	public List<List<Object>> getWorkOrderReservationsPerStockTransitItems(StockDefinitionPerItem sdi, boolean transitIN) throws ServerArchipelException {
		if (transitIN) {
			// Open quantity is ordered minus received minus cancelled, with NULLs as 0, and only
			// lines still open are listed. Example: ordered 10, received 4, cancelled 2 gives 4.
			// These rows have three values: number, line ID and open quantity.
			return lists(DbUtils.queryRows("select poh.PURCHASEORDERNUMBER, pol.PURCHASEORDERLINE_ID, nvl(pol.QUANTITYORDERED, 0) - nvl(pol.QUANTITYRECEIVED, 0) "
					+ "- nvl(pol.QUANTITYCANCELLED, 0) from PURCHASEORDERLINE pol, PURCHASEORDERHEADER poh, STOCKDEFINITIONPERITEM sdi where poh.PURCHASEORDERHEADER_ID = "
					+ "pol.PURCHASEORDERHEADER_ID and sdi.STOCKDEFINITIONPERITEM_ID = ? and poh.STOCKROOM_ID = sdi.STOCKROOM_ID and pol.PRODUCT_LINK_ID = sdi.PRODUCT_LINK_ID "
					+ "and pol.SIZEDEFINITION_LINK_ID = sdi.SIZEDEFINITION_LINK_ID and nvl(pol.QUANTITYRECEIVED, 0) < nvl(pol.QUANTITYORDERED, 0) - nvl(pol.QUANTITYCANCELLED, 0) "
					+ "order by poh.PURCHASEORDERNUMBER", sdi.getID()));
		}
		// Pick list lines of the definition's stock room, product and size whose pick list STATUS
		// is 0, 1 or NULL.
		return lists(DbUtils.queryRows("select pl.PICKLISTNUMBER, pll.PICKLISTLINE_ID, pll.QUANTITY from PICKLISTLINE pll, PICKLIST pl, STOCKDEFINITIONPERITEM sdi "
				+ "where pl.PICKLIST_ID = pll.PICKLIST_ID and sdi.STOCKDEFINITIONPERITEM_ID = ? and pl.STOCKROOM_ID = sdi.STOCKROOM_ID and pll.PRODUCT_ID = "
				+ "sdi.PRODUCT_LINK_ID and pll.SIZEDEFINITION_ID = sdi.SIZEDEFINITION_LINK_ID and nvl(pl.STATUS, 0) in (0, 1) order by pl.PICKLISTNUMBER", sdi.getID()));
	}

	/**
	 * Each row array is copied into its own ArrayList, so a caller can change a row list without
	 * touching the array from the query.
	 */
	private static List<List<Object>> lists(List<Object[]> rows) {
		List<List<Object>> result = new ArrayList<>();
		for (Object[] row : rows) {
			result.add(new ArrayList<>(Arrays.asList(row)));
		}
		return result;
	}
}
