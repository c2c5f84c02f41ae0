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
		CREATE = "insert into AGGSUPPLIERPRODUCT (AGGSUPPLIERPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update AGGSUPPLIERPRODUCT set SYSTEMUSER_ID = ?, TIMESTAMP = ? where AGGSUPPLIERPRODUCT_ID = ?";
		LOAD = "select AGGSUPPLIERPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
		REMOVE = "delete from AGGSUPPLIERPRODUCT where AGGSUPPLIERPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "AGGSUPPLIERPRODUCT");
		po.setID(id);
		DbUtils.bind(stmt, id,

			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AggSupplierProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,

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

		po.setSystemUserID(rs.getLong(2));
		po.setTimestamp(rs.getTimestamp(3));
	}

	@Override
	public List<AggSupplierProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select AGGSUPPLIERPRODUCT_ID, SYSTEMUSER_ID, TIMESTAMP from AGGSUPPLIERPRODUCT" + (where != null ? " where " + where : "") + " order by AGGSUPPLIERPRODUCT_ID", sc);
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
		//BODY existSupplierProductsForSupplierModel
		throw new UnsupportedOperationException("PDAggSupplierProduct.existSupplierProductsForSupplierModel");
	}

	public List<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID, long sizeDefinitionID, Date date3, boolean checkDate, long supplierID) throws ServerArchipelException {
		//BODY getAllAggSupplierProductsForProductSize
		throw new UnsupportedOperationException("PDAggSupplierProduct.getAllAggSupplierProductsForProductSize");
	}

	public List<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException {
		//BODY getAggSupplierProductCollectionForPurchaseOrderLine
		throw new UnsupportedOperationException("PDAggSupplierProduct.getAggSupplierProductCollectionForPurchaseOrderLine");
	}

	public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		//BODY hasOrderingTermsLinkedToSupplierProductSizes
		throw new UnsupportedOperationException("PDAggSupplierProduct.hasOrderingTermsLinkedToSupplierProductSizes");
	}

	public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
		//BODY hasPriceTermsLinkedToSupplierProductSizes
		throw new UnsupportedOperationException("PDAggSupplierProduct.hasPriceTermsLinkedToSupplierProductSizes");
	}

	public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
		//BODY existsActiveSuppProdWithModificationsForSupplier
		throw new UnsupportedOperationException("PDAggSupplierProduct.existsActiveSuppProdWithModificationsForSupplier");
	}
}
