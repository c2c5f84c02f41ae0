/*
 * Maps AggSupplierProduct objects to AGGSUPPLIERPRODUCT rows and answers supplier-product
 * questions for other modules. Plain CRUD works like the other delegates: the constructor's SQL
 * texts, binds in column order, and one read method for loadInfo and the criteria query. A
 * supplier product is treated as active on a date when DATEACTIVE is null or not after it and
 * DATEINACTIVE is null or after it. The product-size lookups use this rule with a caller's
 * reference date, while the purchase-order and modification queries use the database's
 * current_date. The two public size lookups share one builder that appends a filter and its
 * parameters.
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
import java.sql.Date;
import java.util.List;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for AGGSUPPLIERPRODUCT. */
@Repository
public class PDAggSupplierProduct extends PersistenceDelegate<AggSupplierProduct> {

	public PDAggSupplierProduct() {
		// DATEACTIVE is an inclusive start and DATEINACTIVE an exclusive end in every date check
		// below; a null at either end leaves that side open.
		CREATE = "insert into AGGSUPPLIERPRODUCT (AGGSUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERMODEL_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		STORE = "update AGGSUPPLIERPRODUCT set SUPPLIER_ID = ?, SUPPLIERMODEL_ID = ?, ORDERTERMSLEVEL = ?, PRICETERMSLEVEL = ?, DATEACTIVE = ?, DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCT_ID = ?";
		LOAD = "select AGGSUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERMODEL_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCT");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getSupplierID(),
			po.getSupplierModelID(),
			po.getOrderTermsLevel(),
			po.getPriceTermsLevel(),
			po.getDateActive(),
			po.getDateInactive(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getSupplierID(),
			po.getSupplierModelID(),
			po.getOrderTermsLevel(),
			po.getPriceTermsLevel(),
			po.getDateActive(),
			po.getDateInactive(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AggSupplierProduct po) throws Exception {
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

	private static void read(ResultSet rs, AggSupplierProduct po) throws SQLException {
		po.setSupplierID(rs.getLong(2));
		// Read with getLong, so a null SUPPLIERMODEL_ID loads as 0 rather than null.
		po.setSupplierModelID(rs.getLong(3));
		po.setOrderTermsLevel(rs.getInt(4));
		po.setPriceTermsLevel(rs.getInt(5));
		// getDate returns null for a null column, and the object keeps that null, which the date
		// filters treat as an open bound.
		po.setDateActive(rs.getDate(6));
		po.setDateInactive(rs.getDate(7));
		po.setSystemUserID(rs.getLong(8));
		po.setTimestamp(rs.getTimestamp(9));
	}

	@Override
	public List<AggSupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERMODEL_ID, ORDERTERMSLEVEL, PRICETERMSLEVEL, DATEACTIVE, DATEINACTIVE, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCT" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERPRODUCT_ID", sc);
	}

	/** The rows of a select of all columns of AGGSUPPLIERPRODUCT (in the order of LOAD), the criteria bound when given. */
	private List<AggSupplierProduct> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<AggSupplierProduct> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			DbUtils.bind(stmt, params);
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(params.length + 1, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AggSupplierProduct po = new AggSupplierProduct(rs.getLong(1));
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




	public boolean existSupplierProductsForSupplierModel(long supplierModel_id) throws ServerArchipelException {
		// Counts rows of any date range, expired ones included.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRODUCT where SUPPLIERMODEL_ID = ?", supplierModel_id) > 0;
	}

	/** The suppliers of the product size (only the given supplier when supplierID > 0). */
	public List<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate, long supplierID) throws ServerArchipelException {
		// A supplierID above 0 adds one condition and one bound value; 0 or less leaves the
		// suppliers unfiltered. For example, supplierID 17 appends " and S.SUPPLIER_ID = ?" with
		// 17 bound after the product, size and any dates.
		return getSuppliersForProductSize(productID, sizeDefinitionID, referenceDate, checkDate, supplierID > 0 ? " and S.SUPPLIER_ID = ?" : "",
				supplierID > 0 ? new Object[] { supplierID } : new Object[0]);
	}

	/** The suppliers of the product size; with forExternalSuppliers only the external ones. */
	public List<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate, boolean forExternalSuppliers) throws ServerArchipelException {
		// The external-supplier filter is a literal condition, so it needs no bound value.
		return getSuppliersForProductSize(productID, sizeDefinitionID, referenceDate, checkDate, forExternalSuppliers ? " and S.EXTERNALSUPPLIER = 'Y'" : "", new Object[0]);
	}

	private List<DTOSupplierPerProductSizes> getSuppliersForProductSize(long productID, long sizeDefinitionID, Date referenceDate, boolean checkDate,
			String filter, Object[] filterParams) throws ServerArchipelException {
		// The values must follow the order of the placeholders: product, size, then the reference
		// date twice when checkDate is set, and then the filter values, because the filter text is
		// appended after the date conditions. For example, checkDate with supplier 17 gives
		// [productID, sizeDefinitionID, d, d, 17].
		List<Object> params = new ArrayList<>();
		params.add(productID);
		params.add(sizeDefinitionID);
		String sql = "select S.SUPPLIER_ID, S.SUPPLIERNUMBER, S.NAME, ASP.AGGSUPPLIERPRODUCT_ID, ASPS.AGGSUPPLIERPRODUCTSIZE_ID from AGGSUPPLIERPRODUCTSIZE ASPS "
				+ "join AGGSUPPLIERPRODUCT ASP on ASP.AGGSUPPLIERPRODUCT_ID = ASPS.AGGSUPPLIERPRODUCT_ID join SUPPLIER S on S.SUPPLIER_ID = ASP.SUPPLIER_ID "
				+ "where ASPS.PRODUCT_ID = ? and ASPS.SIZEDEFINITION_ID = ?";
		if (checkDate) {
			// Only the supplier products active on the reference date.
			sql += " and (ASP.DATEACTIVE is null or ASP.DATEACTIVE <= ?) and (ASP.DATEINACTIVE is null or ASP.DATEINACTIVE > ?)";
			// referenceDate is used only when checkDate is set and must then be non-null. Its time
			// is bound to both date placeholders.
			java.sql.Date d = new java.sql.Date(referenceDate.getTime());
			params.add(d);
			params.add(d);
		}
		for (Object o : filterParams) {
			params.add(o);
		}
		List<DTOSupplierPerProductSizes> result = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows(sql + filter + " order by S.SUPPLIERNUMBER", params.toArray())) {
			// A null SUPPLIERNUMBER becomes 0. The three IDs come from join keys and so are never
			// null, while NAME is passed through as it stands.
			result.add(new DTOSupplierPerProductSizes(((Number) row[0]).longValue(), row[1] == null ? 0 : ((Number) row[1]).longValue(), (String) row[2],
					((Number) row[3]).longValue(), ((Number) row[4]).longValue()));
		}
		return result;
	}


	public List<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		// The supplier products that are active today, filtered by the criteria.
		String where = condition != null ? getSQLWhere(condition) : null;
		// LOAD's column list is reused so that read's indices fit. The ID condition is replaced by
		// the activity test on current_date, with the criteria ANDed after it. The replaced text
		// must match LOAD exactly, or the ID placeholder remains and receives no value. For
		// example, a row whose DATEINACTIVE is today is excluded.
		return query(LOAD.replace("where AGGSUPPLIERPRODUCT_ID = ?", "where (DATEACTIVE is null or DATEACTIVE <= current_date) and (DATEINACTIVE is null or DATEINACTIVE > current_date)"
				+ (where != null ? " and " + where : "") + " order by AGGSUPPLIERPRODUCT_ID"), condition);
	}

	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		// Ordering terms of level 3 hang on a supplier product size.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERORDERINGTERMS T join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = T.PARENT_ID "
				+ "where T.TERMSLEVEL = 3 and ASPS.AGGSUPPLIERPRODUCT_ID = ?", supplierProductID) > 0;
	}

	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		// Price terms of level 3 hang on a supplier product size.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRICETERMS T join AGGSUPPLIERPRODUCTSIZE ASPS on ASPS.AGGSUPPLIERPRODUCTSIZE_ID = T.PARENT_ID "
				+ "where T.TERMSLEVEL = 3 and ASPS.AGGSUPPLIERPRODUCT_ID = ?", supplierProductID) > 0;
	}

	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		// Only unexpired supplier products count. DATEACTIVE is not tested, so one that starts in
		// the future also counts, provided it has at least one AGGSUPPLIERPRODUCTMOD row.
		return DbUtils.queryLong(0, "select count(*) from AGGSUPPLIERPRODUCT ASP where ASP.SUPPLIER_ID = ? and (ASP.DATEINACTIVE is null or ASP.DATEINACTIVE > current_date) "
				+ "and exists (select 1 from AGGSUPPLIERPRODUCTMOD M where M.AGGSUPPLIERPRODUCT_ID = ASP.AGGSUPPLIERPRODUCT_ID)", supplierID) > 0;
	}
}
