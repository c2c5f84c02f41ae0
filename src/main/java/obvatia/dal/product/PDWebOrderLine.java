package obvatia.dal.product;

import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WebOrder;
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
import obvatia.bl.delivery.WebOrderLinesPerDistribPoint;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for WEBORDERLINE. */
@Repository
public class PDWebOrderLine extends PersistenceDelegate<WebOrderLine> {

	public PDWebOrderLine() {
		CREATE = "insert into WEBORDERLINE (WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update WEBORDERLINE set STATUS = ?, PRODUCT_ID = ?, QUANTITYORDERED = ?, FINISHINGMETHOD_ID = ?, DISTRIBUTIONPOINT_ID = ?, SIZEDEFINITION_ID = ?, WEBORDER_ID = ?, CREATIONWEBUSER_ID = ?, WEBUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBORDERLINE_ID = ?";
		LOAD = "select WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE where WEBORDERLINE_ID = ?";
		REMOVE = "delete from WEBORDERLINE where WEBORDERLINE_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBORDERLINE");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getStatus(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getQuantityOrdered(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getDistributionPoint() != null ? (Object) po.getDistributionPoint().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getWebOrder() != null ? (Object) po.getWebOrder().getID() : null,
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebOrderLine po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getStatus(),
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getQuantityOrdered(),
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getDistributionPoint() != null ? (Object) po.getDistributionPoint().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getWebOrder() != null ? (Object) po.getWebOrder().getID() : null,
			po.getCreationWebUser() != null ? (Object) po.getCreationWebUser().getID() : null,
			po.getWebUser() != null ? (Object) po.getWebUser().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebOrderLine po) throws Exception {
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

	private static void read(ResultSet rs, WebOrderLine po) throws SQLException {
		po.setStatus(rs.getInt(2));
		po.setProduct(rs.getObject(3) != null ? new Product(rs.getLong(3)) : null);
		po.setQuantityOrdered(rs.getInt(4));
		po.setFinishingMethod(rs.getObject(5) != null ? new FinishingMethod(rs.getLong(5)) : null);
		po.setDistributionPoint(rs.getObject(6) != null ? new DistributionPoint(rs.getLong(6)) : null);
		po.setSizeDefinition(rs.getObject(7) != null ? new SizeDefinition(rs.getLong(7)) : null);
		po.setWebOrder(rs.getObject(8) != null ? new WebOrder(rs.getLong(8)) : null);
		po.setCreationWebUser(rs.getObject(9) != null ? new WEBUser(rs.getLong(9)) : null);
		po.setWebUser(rs.getObject(10) != null ? new WEBUser(rs.getLong(10)) : null);
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
	}

	@Override
	public List<WebOrderLine> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select WEBORDERLINE_ID, STATUS, PRODUCT_ID, QUANTITYORDERED, FINISHINGMETHOD_ID, DISTRIBUTIONPOINT_ID, SIZEDEFINITION_ID, WEBORDER_ID, CREATIONWEBUSER_ID, WEBUSER_ID, SYSTEMUSER_ID, TIMESTAMP from WEBORDERLINE" + (where != null ? " where " + where : "") + " order by WEBORDERLINE_ID", sc);
	}

	/** The rows of a select of all columns of WEBORDERLINE (in the order of LOAD), the criteria bound when given. */
	private List<WebOrderLine> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<WebOrderLine> result = new ArrayList<>();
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
				WebOrderLine po = new WebOrderLine(rs.getLong(1));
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


	public void resetWebOrderLinesQuantity(long webOrderID) throws ServerArchipelException {
		//BODY resetWebOrderLinesQuantity
		throw new UnsupportedOperationException("PDWebOrderLine.resetWebOrderLinesQuantity");
	}

	public List<WebOrderLinesPerDistribPoint> getWebOrderLinesPerDistribPointForReferenceDate(SelectionCriteria sc, boolean isDeliveryDateSelected, Date referenceDate, boolean isOrderEntryInProgress, boolean isOrderReceived, boolean isOrderProcessed) throws ServerArchipelException {
		//BODY getWebOrderLinesPerDistribPointForReferenceDate
		throw new UnsupportedOperationException("PDWebOrderLine.getWebOrderLinesPerDistribPointForReferenceDate");
	}

	public WebOrderLine getWebOrderLineForWeb(long woID, long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID, long webUserID) throws ServerArchipelException {
		//BODY getWebOrderLineForWeb
		throw new UnsupportedOperationException("PDWebOrderLine.getWebOrderLineForWeb");
	}
}
