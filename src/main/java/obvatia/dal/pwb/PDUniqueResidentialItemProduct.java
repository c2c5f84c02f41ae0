package obvatia.dal.pwb;

import obvatia.bl.product.Color;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.SelectionCriteria;
import java.util.List;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.bl.pwb.UniqueResidentialItemProduct;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/** Persistence for UNIQUERESIDENTIALITEMPRODUCT. */
@Repository
public class PDUniqueResidentialItemProduct extends PersistenceDelegate<UniqueResidentialItemProduct> {

	public PDUniqueResidentialItemProduct() {
		CREATE = "insert into UNIQUERESIDENTIALITEMPRODUCT (UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		STORE = "update UNIQUERESIDENTIALITEMPRODUCT set PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SPECIFICCOLOR_ID = ?, SPECIFICWASHINGPROCESS_ID = ?, ASSIGNDATE = ?, LASTCHANGEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
		LOAD = "select UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
		REMOVE = "delete from UNIQUERESIDENTIALITEMPRODUCT where UNIQUERESIDENTIALITEMPRODUCT_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UniqueResidentialItemProduct po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "UNIQUERESIDENTIALITEMPRODUCT");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getSpecificColor() != null ? (Object) po.getSpecificColor().getID() : null,
			po.getSpecificWashingProcess() != null ? (Object) po.getSpecificWashingProcess().getID() : null,
			po.getAssignDate(),
			po.getLastChangeDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueResidentialItemProduct po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getSpecificColor() != null ? (Object) po.getSpecificColor().getID() : null,
			po.getSpecificWashingProcess() != null ? (Object) po.getSpecificWashingProcess().getID() : null,
			po.getAssignDate(),
			po.getLastChangeDate(),
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueResidentialItemProduct po) throws Exception {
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

	private static void read(ResultSet rs, UniqueResidentialItemProduct po) throws SQLException {
		po.setProduct(rs.getObject(2) != null ? new Product(rs.getLong(2)) : null);
		po.setSizeDefinition(rs.getObject(3) != null ? new SizeDefinition(rs.getLong(3)) : null);
		po.setFinishingMethod(rs.getObject(4) != null ? new FinishingMethod(rs.getLong(4)) : null);
		po.setSpecificColor(rs.getObject(5) != null ? new Color(rs.getLong(5)) : null);
		po.setSpecificWashingProcess(rs.getObject(6) != null ? new WashingProcess(rs.getLong(6)) : null);
		po.setAssignDate(rs.getDate(7));
		po.setLastChangeDate(rs.getDate(8));
		po.setSystemUserID(rs.getLong(9));
		po.setTimestamp(rs.getTimestamp(10));
	}

	@Override
	public List<UniqueResidentialItemProduct> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select UNIQUERESIDENTIALITEMPRODUCT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SPECIFICCOLOR_ID, SPECIFICWASHINGPROCESS_ID, ASSIGNDATE, LASTCHANGEDATE, SYSTEMUSER_ID, TIMESTAMP from UNIQUERESIDENTIALITEMPRODUCT" + (where != null ? " where " + where : "") + " order by UNIQUERESIDENTIALITEMPRODUCT_ID", sc);
	}

	/** The rows of a select of all columns of UNIQUERESIDENTIALITEMPRODUCT (in the order of LOAD), the criteria bound when given. */
	private List<UniqueResidentialItemProduct> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<UniqueResidentialItemProduct> result = new ArrayList<>();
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
				UniqueResidentialItemProduct po = new UniqueResidentialItemProduct(rs.getLong(1));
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


	public List getAllUniqueResidentialItemProducts(long fromClientID, long productID) throws ServerArchipelException {
		//BODY getAllUniqueResidentialItemProducts
		throw new UnsupportedOperationException("PDUniqueResidentialItemProduct.getAllUniqueResidentialItemProducts");
	}

	public List<CustomerProdSizeFM> getProductsInfoPerClient(long clientID, WebLanguagesDTO languages, boolean fromDesktopClient) throws ServerArchipelException {
		//BODY getProductsInfoPerClient
		throw new UnsupportedOperationException("PDUniqueResidentialItemProduct.getProductsInfoPerClient");
	}

	public List getDelayedProducts(long clientID) throws ServerArchipelException {
		//BODY getDelayedProducts
		throw new UnsupportedOperationException("PDUniqueResidentialItemProduct.getDelayedProducts");
	}

	public List<UniqueResidentialItem> getAllUniqueResidentialItems(long client_ID) throws ServerArchipelException {
		//BODY getAllUniqueResidentialItems
		throw new UnsupportedOperationException("PDUniqueResidentialItemProduct.getAllUniqueResidentialItems");
	}

	public int getNbOfAvailableSokNets(long clientID) throws ServerArchipelException {
		//BODY getNbOfAvailableSokNets
		throw new UnsupportedOperationException("PDUniqueResidentialItemProduct.getNbOfAvailableSokNets");
	}
}
