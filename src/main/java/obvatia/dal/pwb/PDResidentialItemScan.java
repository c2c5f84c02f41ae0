package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.bl.pwb.UniqueResidentialItem;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import java.util.List;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.pwb.ResidentialItemScan;
import obvatia.dal.PersistenceDelegate;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/** Persistence for RESIDENTIALITEMSCAN. */
@Repository
public class PDResidentialItemScan extends PersistenceDelegate<ResidentialItemScan> {

	public PDResidentialItemScan() {
		CREATE = "insert into RESIDENTIALITEMSCAN (RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(24) + ")";
		STORE = "update RESIDENTIALITEMSCAN set SCANTIMESTAMP = ?, UNIQUERESIDENTIALITEM_ID = ?, BUSINESSUNIT_ID = ?, PRIMARYID = ?, CUSTOMER_ID = ?, CLIENT_ID = ?, DEPARTMENTROOM_ID = ?, STATUS_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, SCANSTATION = ?, ROUTE_ID = ?, YEAR = ?, WEEK = ?, DAYNO = ?, EMPLOYEENUMBER = ?, BATCH_ID = ?, BATCHNUMBER = ?, CLIENTDELIVERYNOTENUMBER = ?, CLIENTDELIVERYNOTELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where RESIDENTIALITEMSCAN_ID = ?";
		LOAD = "select RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
		REMOVE = "delete from RESIDENTIALITEMSCAN where RESIDENTIALITEMSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "RESIDENTIALITEMSCAN");
		po.setID(id);
		DbUtils.bind(stmt, id,
			po.getScanTimestamp(),
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getPrimaryID(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getDepartmentRoom() != null ? (Object) po.getDepartmentRoom().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getScanStation(),
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getYear(),
			po.getWeek(),
			po.getDayNo(),
			po.getEmployeeNumber(),
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getBatchNumber(),
			po.getClientDeliveryNoteNumber(),
			po.getClientDeliveryNoteLine() != null ? (Object) po.getClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ResidentialItemScan po, long sysUserID) throws Exception {
		DbUtils.bind(stmt,
			po.getScanTimestamp(),
			po.getUniqueResidentialItem() != null ? (Object) po.getUniqueResidentialItem().getID() : null,
			po.getBusinessUnit() != null ? (Object) po.getBusinessUnit().getID() : null,
			po.getPrimaryID(),
			po.getCustomer() != null ? (Object) po.getCustomer().getID() : null,
			po.getClient() != null ? (Object) po.getClient().getID() : null,
			po.getDepartmentRoom() != null ? (Object) po.getDepartmentRoom().getID() : null,
			po.getStatus() != null ? (Object) po.getStatus().getID() : null,
			po.getProduct() != null ? (Object) po.getProduct().getID() : null,
			po.getSizeDefinition() != null ? (Object) po.getSizeDefinition().getID() : null,
			po.getFinishingMethod() != null ? (Object) po.getFinishingMethod().getID() : null,
			po.getScanStation(),
			po.getRoute() != null ? (Object) po.getRoute().getID() : null,
			po.getYear(),
			po.getWeek(),
			po.getDayNo(),
			po.getEmployeeNumber(),
			po.getBatch() != null ? (Object) po.getBatch().getID() : null,
			po.getBatchNumber(),
			po.getClientDeliveryNoteNumber(),
			po.getClientDeliveryNoteLine() != null ? (Object) po.getClientDeliveryNoteLine().getID() : null,
			sysUserID, new Timestamp(System.currentTimeMillis()), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ResidentialItemScan po) throws Exception {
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

	private static void read(ResultSet rs, ResidentialItemScan po) throws SQLException {
		po.setScanTimestamp(rs.getTimestamp(2));
		po.setUniqueResidentialItem(rs.getObject(3) != null ? new UniqueResidentialItem(rs.getLong(3)) : null);
		po.setBusinessUnit(rs.getObject(4) != null ? new BusinessUnit(rs.getLong(4)) : null);
		po.setPrimaryID(rs.getString(5));
		po.setCustomer(rs.getObject(6) != null ? new Customer(rs.getLong(6)) : null);
		po.setClient(rs.getObject(7) != null ? new Client(rs.getLong(7)) : null);
		po.setDepartmentRoom(rs.getObject(8) != null ? new DepartmentRoom(rs.getLong(8)) : null);
		po.setStatus(rs.getObject(9) != null ? new Status(rs.getLong(9)) : null);
		po.setProduct(rs.getObject(10) != null ? new Product(rs.getLong(10)) : null);
		po.setSizeDefinition(rs.getObject(11) != null ? new SizeDefinition(rs.getLong(11)) : null);
		po.setFinishingMethod(rs.getObject(12) != null ? new FinishingMethod(rs.getLong(12)) : null);
		po.setScanStation(rs.getString(13));
		po.setRoute(rs.getObject(14) != null ? new Route(rs.getLong(14)) : null);
		po.setYear(rs.getInt(15));
		po.setWeek(rs.getInt(16));
		po.setDayNo(rs.getInt(17));
		po.setEmployeeNumber(rs.getLong(18));
		po.setBatch(rs.getObject(19) != null ? new Batch(rs.getLong(19)) : null);
		po.setBatchNumber(rs.getObject(20) != null ? Long.valueOf(rs.getLong(20)) : null);
		po.setClientDeliveryNoteNumber(rs.getObject(21) != null ? Long.valueOf(rs.getLong(21)) : null);
		po.setClientDeliveryNoteLine(rs.getObject(22) != null ? new ClientDeliveryNoteLine(rs.getLong(22)) : null);
		po.setSystemUserID(rs.getLong(23));
		po.setTimestamp(rs.getTimestamp(24));
	}

	@Override
	public List<ResidentialItemScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = sc != null ? getSQLWhere(sc) : null;
		return query("select RESIDENTIALITEMSCAN_ID, SCANTIMESTAMP, UNIQUERESIDENTIALITEM_ID, BUSINESSUNIT_ID, PRIMARYID, CUSTOMER_ID, CLIENT_ID, DEPARTMENTROOM_ID, STATUS_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, SCANSTATION, ROUTE_ID, YEAR, WEEK, DAYNO, EMPLOYEENUMBER, BATCH_ID, BATCHNUMBER, CLIENTDELIVERYNOTENUMBER, CLIENTDELIVERYNOTELINE_ID, SYSTEMUSER_ID, TIMESTAMP from RESIDENTIALITEMSCAN" + (where != null ? " where " + where : "") + " order by RESIDENTIALITEMSCAN_ID", sc);
	}

	/** The rows of a select of all columns of RESIDENTIALITEMSCAN (in the order of LOAD), the criteria bound when given. */
	private List<ResidentialItemScan> query(String sql, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		List<ResidentialItemScan> result = new ArrayList<>();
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
				ResidentialItemScan po = new ResidentialItemScan(rs.getLong(1));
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


	public void processCreateResidentialInscan(PlantProcess plantprocess) throws ServerArchipelException {
		//BODY processCreateResidentialInscan
		throw new UnsupportedOperationException("PDResidentialItemScan.processCreateResidentialInscan");
	}

	public List<DTOResidentialItemScan> getScansForUniqueItem(long residentialItemID, long languageID) throws ServerArchipelException {
		//BODY getScansForUniqueItem
		throw new UnsupportedOperationException("PDResidentialItemScan.getScansForUniqueItem");
	}

	public List<String> getOutscanWorkstationsCodes(long clientDelNoteID) throws ServerArchipelException {
		//BODY getOutscanWorkstationsCodes
		throw new UnsupportedOperationException("PDResidentialItemScan.getOutscanWorkstationsCodes");
	}

	public List<ResidentialItemScan> getResidentialItemScansForClient(SelectionCriteria sc, long clientID) throws ServerArchipelException {
		//BODY getResidentialItemScansForClient
		throw new UnsupportedOperationException("PDResidentialItemScan.getResidentialItemScansForClient");
	}
}
