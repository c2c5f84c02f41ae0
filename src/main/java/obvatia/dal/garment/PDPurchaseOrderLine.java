/*
 * Maps purchase order lines to PURCHASEORDERLINE through the same inherited cycle as the header.
 * The constructor sets the SQL, create and store share the column order of bindFields, and
 * loadInfo reads references back as ID-only objects. Besides the full-table collection, it returns
 * the lines of one order in two forms. One is objects with product and size filled in, used by the
 * header's load. The other is flat DTOs joined with product and size codes, for checking in
 * received items.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for the lines of the purchase orders (PURCHASEORDERLINE): a product size and grade ordered, received and cancelled. */
@Repository
public class PDPurchaseOrderLine extends PersistenceDelegate<PurchaseOrderLine> {

	/**
	 * This order fixes placeholders 2 to 9 in CREATE, 1 to 8 in STORE and the result columns of
	 * LOAD. bindFields and loadInfo index by it.
	 */
	private static final String FIELDS = "PURCHASEORDERHEADER_ID, PRODUCT_LINK_ID, SIZEDEFINITION_LINK_ID, QUALITYGRADE_ID, QUANTITYORDERED, QUANTITYRECEIVED, QUANTITYCANCELLED, UNIQUEITEM";

	public PDPurchaseOrderLine() {
		// There are twelve placeholders: 1 for the ID, 2 to 9 for the fields, 10 for the user, 11
		// for the time and 12 for the confirmed date.
		CREATE = "insert into PURCHASEORDERLINE (PURCHASEORDERLINE_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP, CONFIRMEDDATE) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEORDERLINE set " + FIELDS.replace(",", " = ?,") + " = ? where PURCHASEORDERLINE_ID = ?";
		LOAD = "select " + FIELDS + " from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ? for update";
		REMOVE = "delete from PURCHASEORDERLINE where PURCHASEORDERLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, PurchaseOrderLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PURCHASEORDERLINE");
		stmt.setLong(1, id);
		// bindFields starts at 2 and returns 10, the index for the system user.
		int i = bindFields(stmt, 2, po);
		stmt.setLong(i++, sysUserID);
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setDate(i, ABSDateUtils.getABSMaxDate()); // not confirmed yet, as the gateway's confirmation takes it
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PurchaseOrderLine po, long sysUserID) throws Exception {
		// bindFields fills 1 to 8 and returns 9 for the ID. An update that touches no row raises
		// the same 1403 SQLException that loadInfo throws for a missing row.
		stmt.setLong(bindFields(stmt, 1, po), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int i, PurchaseOrderLine po) throws SQLException {
		stmt.setObject(i++, DbUtils.idOf(po.getPurchaseOrderHeader()));
		stmt.setObject(i++, DbUtils.idOf(po.getProduct()));
		stmt.setObject(i++, DbUtils.idOf(po.getSizeDefinition()));
		stmt.setObject(i++, DbUtils.idOf(po.getQualityGrade()));
		stmt.setInt(i++, po.getQuantityOrdered());
		stmt.setInt(i++, po.getQuantityReceived());
		stmt.setInt(i++, po.getQuantityCancelled());
		// Stored as 'Y' or 'N'. loadInfo treats only 'Y' as true, so NULL or any other value loads
		// as false.
		stmt.setString(i++, po.isUniqueitem() ? "Y" : "N");
		return i;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PurchaseOrderLine po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// getObject is checked before getLong because getLong yields 0 for NULL. A null column
			// keeps the reference null; otherwise the reference is an object holding only the ID.
			po.setPurchaseOrderHeader(rs.getObject(1) == null ? null : new PurchaseOrderHeader(rs.getLong(1)));
			po.setProduct(rs.getObject(2) == null ? null : new Product(rs.getLong(2)));
			po.setSizeDefinition(rs.getObject(3) == null ? null : new SizeDefinition(rs.getLong(3)));
			po.setQualityGrade(rs.getObject(4) == null ? null : new QualityGrade(rs.getLong(4)));
			po.setQuantityOrdered(rs.getInt(5));
			po.setQuantityReceived(rs.getInt(6));
			po.setQuantityCancelled(rs.getInt(7));
			po.setUniqueitem("Y".equals(rs.getString(8)));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PurchaseOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are not read: every line is loaded in ID order, one query per line.
		return load(DbUtils.queryLongs("select PURCHASEORDERLINE_ID from PURCHASEORDERLINE order by PURCHASEORDERLINE_ID"));
	}

	private List<PurchaseOrderLine> load(List<Long> ids) throws ServerArchipelException {
		List<PurchaseOrderLine> result = new ArrayList<>();
		for (long id : ids) {
			PurchaseOrderLine po = new PurchaseOrderLine(id);
			loadInfo(po);
			result.add(po);
		}
		return result;
	}


	/** The lines of the purchase order with their product and size loaded, for the Kardex shuttle export. */
	public ArrayList<PurchaseOrderLine> getPurchaseOrderLinesForExportKardexShuttle(long purchaseOrderHeaderID) throws ServerArchipelException {
		// Loads the order's lines in ascending ID order and copies them into the ArrayList the
		// return type asks for. An order with no lines gives an empty list.
		ArrayList<PurchaseOrderLine> lines = new ArrayList<>(load(DbUtils.queryLongs("select PURCHASEORDERLINE_ID from PURCHASEORDERLINE where "
				+ "PURCHASEORDERHEADER_ID = ? order by PURCHASEORDERLINE_ID", purchaseOrderHeaderID)));
		for (PurchaseOrderLine pol : lines) {
			if (pol.getProduct() != null) {
				// After loadInfo the product and size hold only their IDs, and these calls fill
				// them in place. Lines with a null product or size skip that load, so each line
				// costs up to three queries.
				genericLoad(pol.getProduct());
			}
			if (pol.getSizeDefinition() != null) {
				genericLoadInfo(pol.getSizeDefinition());
			}
		}
		return lines;
	}

	/** The lines of the purchase order to check in (only those not fully received, when showIncomplete). */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException {
		List<DTOPurchaseOrderLine> result = new ArrayList<>();
		// The inner joins on PRODUCT and SIZEDEFINITION drop lines lacking either. With "Y", only
		// lines whose received plus cancelled, with NULL as 0, is below ordered are kept: ordered
		// 12, received 7, cancelled 0 stays. Rows are sorted by product code, then size code.
		for (Object[] row : DbUtils.queryRows("select pol.PURCHASEORDERLINE_ID, pol.PRODUCT_LINK_ID, p.CODE, pol.SIZEDEFINITION_LINK_ID, sd.CODE, pol.QUALITYGRADE_ID, "
				+ "pol.QUANTITYORDERED, pol.QUANTITYRECEIVED, pol.QUANTITYCANCELLED, pol.UNIQUEITEM from PURCHASEORDERLINE pol, PRODUCT p, SIZEDEFINITION sd "
				+ "where p.PRODUCT_ID = pol.PRODUCT_LINK_ID and sd.SIZEDEFINITION_ID = pol.SIZEDEFINITION_LINK_ID and pol.PURCHASEORDERHEADER_ID = ? and (? = 'N' or "
				+ "nvl(pol.QUANTITYRECEIVED, 0) + nvl(pol.QUANTITYCANCELLED, 0) < nvl(pol.QUANTITYORDERED, 0)) order by p.CODE, sd.CODE",
				purchaseOrderHeaderID, showIncomplete ? "Y" : "N")) {
			DTOPurchaseOrderLine dto = new DTOPurchaseOrderLine();
			dto.setPurchaseOrderLineID(DbUtils.asLong(row[0]));
			// The header ID comes from the parameter rather than the query, so every DTO carries
			// the requested ID.
			dto.setPurchaseOrderHeaderID(purchaseOrderHeaderID);
			dto.setProductID(DbUtils.asLong(row[1]));
			dto.setProductCode((String) row[2]);
			dto.setSizeDefinitionID(DbUtils.asLong(row[3]));
			dto.setSizeCode((String) row[4]);
			dto.setQualityGradeID(DbUtils.asLong(row[5]));
			dto.setQuantityOrdered((int) DbUtils.asLong(row[6]));
			dto.setQuantityReceived((int) DbUtils.asLong(row[7]));
			dto.setQuantityCancelled((int) DbUtils.asLong(row[8]));
			// Only 'Y' yields true; NULL or any other value is false.
			dto.setUniqueItem("Y".equals(row[9]));
			result.add(dto);
		}
		return result;
	}

	/** As getCollectionForCheckInItemsFromPO, for a purchase order of one stock room to another (an internal one). */
	public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException {
		// Runs exactly the query used for an external order, so the results are the same for the
		// same ID.
		return getCollectionForCheckInItemsFromPO(purchaseOrderHeaderID, showIncomplete);
	}
}
