/*
 * Maps the split of purchase order line quantities over work order lines to
 * PURCHASEORDERLINEDETAIL, through the inherited create, store and load cycle, with bindFields
 * fixing the column order. It keeps plain IDs instead of reference objects. It writes no user or
 * time, so the sysUserID parameters go unused, and it sets no lock statement.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLineDetail;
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

/** Persistence for the quantities of purchase order lines meant for work order lines (PURCHASEORDERLINEDETAIL). */
@Repository
public class PDPurchaseOrderLineDetail extends PersistenceDelegate<PurchaseOrderLineDetail> {

	private static final String FIELDS = "PURCHASEORDERLINE_ID, WORKORDERLINE_ID, QUANTITY, QUANTITYRECEIVED";

	public PDPurchaseOrderLineDetail() {
		// Five placeholders: the ID, then the four FIELDS columns in order.
		CREATE = "insert into PURCHASEORDERLINEDETAIL (PURCHASEORDERLINEDETAIL_ID, " + FIELDS + ") values (?, ?, ?, ?, ?)";
		STORE = "update PURCHASEORDERLINEDETAIL set " + FIELDS.replace(",", " = ?,") + " = ? where PURCHASEORDERLINEDETAIL_ID = ?";
		LOAD = "select " + FIELDS + " from PURCHASEORDERLINEDETAIL where PURCHASEORDERLINEDETAIL_ID = ?";
		REMOVE = "delete from PURCHASEORDERLINEDETAIL where PURCHASEORDERLINEDETAIL_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderLineDetail po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEORDERLINEDETAIL");
		stmt.setLong(1, id);
		// bindFields fills 2 to 5; its returned index is not needed because nothing follows.
		bindFields(stmt, 2, po);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderLineDetail po, long sysUserID) throws Exception {
		// bindFields fills 1 to 4 and returns 5 for the ID. An update of no row raises the same
		// 1403 SQLException that loadInfo uses.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PurchaseOrderLineDetail po) throws SQLException {
		// An ID of 0 or less is written as NULL. loadInfo reads NULL back through getLong as 0, so
		// a missing link round-trips as 0.
		stmt.setObject(i++, po.getPurchaseOrderLineID() > 0 ? po.getPurchaseOrderLineID() : null);
		stmt.setObject(i++, po.getWorkOrderLineID() > 0 ? po.getWorkOrderLineID() : null);
		stmt.setLong(i++, po.getQuantity());
		stmt.setLong(i++, po.getQuantityReceived());
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderLineDetail po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setPurchaseOrderLineID(rs.getLong(1));
			po.setWorkOrderLineID(rs.getLong(2));
			po.setQuantity(rs.getLong(3));
			po.setQuantityReceived(rs.getLong(4));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PurchaseOrderLineDetail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not read: every detail is loaded in ID order, one query each.
		return load(DbUtils.queryLongs("select PURCHASEORDERLINEDETAIL_ID from PURCHASEORDERLINEDETAIL order by PURCHASEORDERLINEDETAIL_ID"));
	}

	private List<PurchaseOrderLineDetail> load(List<Long> ids) throws ServerArchipelException {
		List<PurchaseOrderLineDetail> result = new ArrayList<>();
		for (long id : ids) {
			PurchaseOrderLineDetail po = new PurchaseOrderLineDetail(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}

}
