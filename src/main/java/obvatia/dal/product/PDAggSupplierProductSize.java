/*
 * Maps AggSupplierProductSize objects to AGGSUPPLIERPRODUCTSIZE rows, each linking a supplier
 * product to a product and size definition. CRUD follows the shared pattern of constructor SQL,
 * ordered binds and one read method. The extra finders reuse LOAD by swapping its ID condition, so
 * their rows fit read. Back-order lookups find the size by joining a back-order entry's work order
 * line on product and size to the supplier's supplier products.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for AGGSUPPLIERPRODUCTSIZE. */
@Repository
public class PDAggSupplierProductSize extends PersistenceDelegate<AggSupplierProductSize> {

	public PDAggSupplierProductSize() {
		// The column order here is the order of the binds in create and the indices in read;
		// changing one means changing all three.
		CREATE = "insert into AGGSUPPLIERPRODUCTSIZE (AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update AGGSUPPLIERPRODUCTSIZE set AGGSUPPLIERPRODUCT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, ORDERTERMSLEVEL = ?, PRICETERMSLEVEL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		LOAD = "select AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCTSIZE where AGGSUPPLIERPRODUCTSIZE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProductSize po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCTSIZE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getAggSupplierProductID(),
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getOrderTermsLevel(),
			po.getPriceTermsLevel(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProductSize po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getAggSupplierProductID(),
			po.getProductID(),
			po.getSizeDefinitionID(),
			po.getOrderTermsLevel(),
			po.getPriceTermsLevel(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierProductSize po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads columns 2 to 8 only; the ID in column 1 is kept by loadInfo or passed to the
	 * constructor by query.
	 */
	private static void read(ResultSet rs, AggSupplierProductSize po) throws SQLException {
		po.setAggSupplierProductID(rs.getLong(2));
		po.setProductID(rs.getLong(3));
		po.setSizeDefinitionID(rs.getLong(4));
		po.setOrderTermsLevel(rs.getInt(5));
		po.setPriceTermsLevel(rs.getInt(6));
		po.setSystemUserID(rs.getLong(7));
		po.setTimestamp(rs.getTimestamp(8));
	}

	@Override
	public List<AggSupplierProductSize> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERPRODUCTSIZE_ID, AGGSUPPLIERPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCTSIZE" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERPRODUCTSIZE_ID", sc);
	}

	/** The rows of a select of all columns of AGGSUPPLIERPRODUCTSIZE (in the order of LOAD), the criteria bound when given. */
	private List<AggSupplierProductSize> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AggSupplierProductSize> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				// Criteria variables follow the extra params, so with the four values from the
				// manual-requisition finder they would start at 5, though that finder passes no
				// criteria.
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AggSupplierProductSize po = new AggSupplierProductSize(rs.getLong(1));
				read(rs, po);
				result.add(po);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}




	/**
	 * This lookup and the next differ only in EMBLEM = 'Y' versus 'N'. The match uses the work
	 * order line's PRODUCT_LINK_ID and SIZEDEFINITION_LINK_ID, limited to supplier products of the
	 * given supplier.
	 */
	public long getAggSupplierProductSizeForBackOrderWOLE(long boeID, long supplierID) throws ServerArchipelException {
		// The supplier's product size for the product and size of the back order's emblem work order line.
		return DbUtils.queryLong(-1, "select ASPS.AGGSUPPLIERPRODUCTSIZE_ID from BACKORDERENTRY BOE join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = BOE.WORKORDERLINE_ID "
				+ "join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID and ASPS.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
				+ "join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID "
				+ "where BOE.BACKORDERENTRY_ID = ? and BOE.EMBLEM = 'Y' and ASP.SUPPLIER_ID = ?", boeID, supplierID);
	}

	public long getAggSupplierProductSizeForBackOrderWOL(long boeID, long supplierID) throws ServerArchipelException {
		// The supplier's product size for the product and size of the back order's work order line.
		return DbUtils.queryLong(-1, "select ASPS.AGGSUPPLIERPRODUCTSIZE_ID from BACKORDERENTRY BOE join WORKORDERLINE WOL on WOL.WORKORDERLINE_ID = BOE.WORKORDERLINE_ID "
				+ "join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID and ASPS.SIZEDEFINITION_ID = WOL.SIZEDEFINITION_LINK_ID "
				+ "join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID "
				+ "where BOE.BACKORDERENTRY_ID = ? and BOE.EMBLEM = 'N' and ASP.SUPPLIER_ID = ?", boeID, supplierID);
	}

	public List<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc) throws ServerArchipelException {
		// Returns exactly what getCollection returns, with no extra filtering.
		return getCollection(sc);
	}

	public List<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		// The sizes of supplier products that are active today, filtered by the criteria.
		String where = condition != null ? getSQLWhere(condition) : null;
		// Size rows carry no dates, so activity is judged by the parent supplier product through
		// the subquery on current_date, and the criteria are ANDed after it.
		return query(LOAD.replace("where AGGSUPPLIERPRODUCTSIZE_ID = ?", "where AGGSUPPLIERPRODUCT_ID in (select AGGSUPPLIERPRODUCT_ID from AGGSUPPLIERPRODUCT "
				+ "where (DATEACTIVE is null or DATEACTIVE <= current_date) and (DATEINACTIVE is null or DATEINACTIVE > current_date))"
				+ (where != null ? " and " + where : "") + " order by AGGSUPPLIERPRODUCTSIZE_ID"), condition);
	}

	public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID, long laundryProductID, long laundrySizeID) throws ServerArchipelException {
		// The sizes of the supplier product for the laundry product; all of its sizes when no size (<= 0) is given.
		return query(LOAD.replace("where AGGSUPPLIERPRODUCTSIZE_ID = ?", "where AGGSUPPLIERPRODUCT_ID = ? and PRODUCT_ID = ? and (? <= 0 or SIZEDEFINITION_ID = ?) "
				+ "order by SIZEDEFINITION_ID"), null, aggSupplierProductID, laundryProductID, laundrySizeID, laundrySizeID);
	}
}
