/*
 * Persists standard locations of products through the PersistenceDelegate hooks. FIELDS names the
 * five data columns once, and the constructor derives the insert, update and select from it, so
 * bindFields and loadInfo must follow the same order. Beyond the hooks, the class answers
 * count-based questions: which of several products have a standard location in a plant, and
 * whether a stock room location is the standard one for a stock quantity or for an item going into
 * customer or laundry stock. getCollection loads every row, one LOAD per ID.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the standard locations of products in the stock rooms (STANDARDLOCATIONPERPRODUCT), per stock type and customer. */
@Repository
public class PDStandardLocationPerProduct extends PersistenceDelegate<StandardLocationPerProduct> {

	/**
	 * Order shared by CREATE, STORE, LOAD, bindFields and loadInfo; adding a column means changing
	 * all of them and the placeholder count in CREATE.
	 */
	private static final String FIELDS = "STOCKROOMLOCATION_ID, PRODUCT_ID, CUSTOMER_ID, CUSTOMEROWNED, STOCKTYPE";

	public PDStandardLocationPerProduct() {
		CREATE = "insert into STANDARDLOCATIONPERPRODUCT (STANDARDLOCATIONPERPRODUCT_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?)";
		// replace turns "A, B, C" into "A = ?, B = ?, C", and the appended " = ?" completes the
		// last column. The ID then binds to the sixth placeholder in the where clause.
		STORE = "update STANDARDLOCATIONPERPRODUCT set " + FIELDS.replace(",", " = ?,") + " = ? where STANDARDLOCATIONPERPRODUCT_ID = ?";
		LOAD = "select " + FIELDS + " from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
		REMOVE = "delete from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, StandardLocationPerProduct po, long sysUserID) throws Exception {
		// The ID comes from getTableNextID on the transaction's connection, the data columns go to
		// placeholders 2 to 6, and the ID is set on po only after the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "STANDARDLOCATIONPERPRODUCT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StandardLocationPerProduct po, long sysUserID) throws Exception {
		// bindFields returns the next free index, 6, so the ID lands on the where placeholder.
		// Zero rows updated throws the 1403 SQLException.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * IDs of 0 or less are written as NULL, so a customer ID of 0 leaves CUSTOMER_ID empty; the
	 * flag is stored as Y or N. The index after the last bound column is returned, so starting at
	 * 1 returns 6.
	 */
	private int bindFields(PreparedStatement stmt, int i, StandardLocationPerProduct po) throws SQLException {
		stmt.setObject(i++, po.getStockRoomLocationID() > 0 ? po.getStockRoomLocationID() : null);
		stmt.setObject(i++, po.getProductID() > 0 ? po.getProductID() : null);
		stmt.setObject(i++, po.getCustomerID() > 0 ? po.getCustomerID() : null);
		stmt.setString(i++, po.isCustomerOwned() ? "Y" : "N");
		stmt.setInt(i++, po.getStockType());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StandardLocationPerProduct po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getLong gives 0 for NULL, so an empty reference comes back as 0, which bindFields
			// writes back as NULL. Any CUSTOMEROWNED other than "Y", including NULL, reads as
			// false.
			po.setStockRoomLocationID(rs.getLong(1));
			po.setProductID(rs.getLong(2));
			po.setCustomerID(rs.getLong(3));
			po.setCustomerOwned("Y".equals(rs.getString(4)));
			po.setStockType(rs.getInt(5));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StandardLocationPerProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The selection criteria are not used; every row is returned in ID order.
		return load(DbUtils.queryLongs("select STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT order by STANDARDLOCATIONPERPRODUCT_ID"));
	}

	private List<StandardLocationPerProduct> load(List<Long> ids) throws ServerArchipelException {
		List<StandardLocationPerProduct> result = new ArrayList<>();
		for (long id : ids) {
			StandardLocationPerProduct po = new StandardLocationPerProduct(id);
			// Each object is filled by a separate LOAD, so n rows cost n + 1 queries.
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The products of the list that have a standard location in a stock room of the plant. */
	public List<Long> getAllForPlantAndProduct(long plantId, long[] productIds) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		for (long productID : productIds) {
			// One count query per product; the joins tie the location to its stock room and the
			// stock room to the plant. The result keeps the input order, and a product listed
			// twice that matches appears twice.
			if (DbUtils.queryLong(0, "select count(*) from STANDARDLOCATIONPERPRODUCT slp, STOCKROOMLOCATION srl, STOCKROOM s where srl.STOCKROOMLOCATION_ID = "
					+ "slp.STOCKROOMLOCATION_ID and s.STOCKROOM_ID = srl.STOCKROOM_ID and s.PLANT_ID = ? and slp.PRODUCT_ID = ?", plantId, productID) > 0) {
				result.add(productID);
			}
		}
		return result;
	}

	/** Whether the location of the stock quantity is a standard location of its product. */
	public boolean isLocationDefinedAsStandard(StockQuantity stockQuantity) throws ServerArchipelException {
		// The reservation per grade leads to its stock definition, whose product must have the
		// stock quantity's location as a standard location.
		return DbUtils.queryLong(0, "select count(*) from STANDARDLOCATIONPERPRODUCT slp, STOCKRESERVATIONPERGRADE srg, STOCKDEFINITIONPERITEM sdi where "
				+ "srg.STOCKRESERVATIONPERGRADE_ID = ? and sdi.STOCKDEFINITIONPERITEM_ID = srg.STOCKDEFINITIONPERITEM_ID and slp.STOCKROOMLOCATION_ID = ? "
				+ "and slp.PRODUCT_ID = sdi.PRODUCT_LINK_ID", DbUtils.idOf(stockQuantity.getStockReservationPerGrade()),
				DbUtils.idOf(stockQuantity.getStockRoomLocation())) > 0;
	}

	/** Whether the location is a standard location of the item's product for the stock (customer related, owned) it goes into. */
	public boolean isLocationDefinedAsStandardAndActive(long stockRoomLocationID, boolean customerRelated, long customerID, boolean customerOwned,
			boolean anyStockType, UniqueItem uniqueItem, QualityGrade qualityGrade) throws ServerArchipelException {
		// An item without a product binds -1 as product ID.
		long productID = uniqueItem.getProduct() == null ? -1 : uniqueItem.getProduct().getID();
		// nvl treats a NULL CUSTOMEROWNED as 'N'. When customerRelated is false, the first operand
		// holds and CUSTOMER_ID is not checked; when it is true, the row must belong to
		// customerID. Example: customerRelated true and customerID 12 count only rows with
		// CUSTOMER_ID 12.
		return DbUtils.queryLong(0, "select count(*) from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ? and PRODUCT_ID = ? "
				+ "and nvl(CUSTOMEROWNED, 'N') = ? and (? = 'N' or CUSTOMER_ID = ?)", stockRoomLocationID, productID, customerOwned ? "Y" : "N",
				customerRelated ? "Y" : "N", customerID) > 0;
	}
}
