/*
 * Maps purchase requisitions to PURCHASEREQUISITION through the inherited create, store and load
 * cycle, with bindFields sharing the column order between insert and update. References are kept
 * as plain long IDs, and values of 0 or less are written as NULL. The one query beyond the full
 * collection counts open aggregated requisitions of other users, using columns outside FIELDS.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the requisitions to purchase product sizes for stock rooms (PURCHASEREQUISITION); aggregated ones are grouped by supplier ordering term. */
@Repository
public class PDPurchaseRequisition extends PersistenceDelegate<PurchaseRequisition> {

	/**
	 * This order fixes placeholders 2 to 10 in CREATE, 1 to 9 in STORE and the result columns of
	 * LOAD. bindFields and loadInfo follow it.
	 */
	private static final String FIELDS = "STOCKROOM_ID, PRODUCT_ID, SIZEDEFINITION_ID, SUPPLIER_ID, PURCHASEORDERHEADER_ID, QUANTITY, PRICE, STATUS, NEEDEDDATE";

	public PDPurchaseRequisition() {
		// Ten placeholders: the ID, then the nine FIELDS columns.
		CREATE = "insert into PURCHASEREQUISITION (PURCHASEREQUISITION_ID, " + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEREQUISITION set " + FIELDS.replace(",", " = ?,") + " = ? where PURCHASEREQUISITION_ID = ?";
		LOAD = "select " + FIELDS + " from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = ?";
		REMOVE = "delete from PURCHASEREQUISITION where PURCHASEREQUISITION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseRequisition po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEREQUISITION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseRequisition po, long sysUserID) throws Exception {
		// bindFields fills 1 to 9 and returns 10 for the ID. An update of no row raises the 1403
		// SQLException that loadInfo also throws.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PurchaseRequisition po) throws SQLException {
		// IDs of 0 or less bind as NULL. loadInfo reads NULL back through getLong as 0, so an
		// unset link round-trips as 0.
		stmt.setObject(i++, po.getStockRoomID() > 0 ? po.getStockRoomID() : null);
		stmt.setObject(i++, po.getProductID() > 0 ? po.getProductID() : null);
		stmt.setObject(i++, po.getSizeDefinitionID() > 0 ? po.getSizeDefinitionID() : null);
		stmt.setObject(i++, po.getSupplierID() > 0 ? po.getSupplierID() : null);
		stmt.setObject(i++, po.getPurchaseOrderHeaderID() > 0 ? po.getPurchaseOrderHeaderID() : null);
		stmt.setLong(i++, po.getQuantity());
		stmt.setDouble(i++, po.getPrice());
		stmt.setInt(i++, po.getStatus());
		// The Date becomes a Timestamp with its time of day kept, and null binds NULL. loadInfo
		// hands back a Timestamp, which is a Date subclass.
		stmt.setTimestamp(i++, po.getNeededDate() == null ? null : new Timestamp(po.getNeededDate().getTime()));
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseRequisition po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setStockRoomID(rs.getLong(1));
			po.setProductID(rs.getLong(2));
			po.setSizeDefinitionID(rs.getLong(3));
			po.setSupplierID(rs.getLong(4));
			po.setPurchaseOrderHeaderID(rs.getLong(5));
			po.setQuantity(rs.getLong(6));
			// getDouble and getLong give 0 for a NULL price or quantity, so these read back as
			// zero.
			po.setPrice(rs.getDouble(7));
			po.setStatus(rs.getInt(8));
			po.setNeededDate(rs.getTimestamp(9));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PurchaseRequisition> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not read: every requisition is loaded in ID order, one query each.
		return load(DbUtils.queryLongs("select PURCHASEREQUISITION_ID from PURCHASEREQUISITION order by PURCHASEREQUISITION_ID"));
	}

	private List<PurchaseRequisition> load(List<Long> ids) throws ServerArchipelException {
		List<PurchaseRequisition> result = new ArrayList<>();
		for (long id : ids) {
			PurchaseRequisition po = new PurchaseRequisition(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** Whether another user has open aggregated requisitions of the ordering term, stock room, supplier and delivery days. */
	public boolean existsAggregatedPurchaseRequisitionOtherUser(long supplierOrderingTermID, long stockroomID, long supplierID, int deliveryDays)
			throws ServerArchipelException {
		// Counts requisitions not yet on a purchase order (PURCHASEORDERHEADER_ID null) for the
		// same term, stock room, supplier and delivery days, made by a user other than the one
		// getSysUserID returns. Any such row makes the result true. Rows with a NULL SYSTEMUSER_ID
		// never count, because <> against NULL is not true.
		return DbUtils.queryLong(0, "select count(*) from PURCHASEREQUISITION where SUPPLIERORDERINGTERM_ID = ? and STOCKROOM_ID = ? and SUPPLIER_ID = ? "
				+ "and DELIVERYDAYS = ? and PURCHASEORDERHEADER_ID is null and SYSTEMUSER_ID <> ?", supplierOrderingTermID, stockroomID, supplierID, deliveryDays,
				getSysUserID()) > 0;
	}
}
