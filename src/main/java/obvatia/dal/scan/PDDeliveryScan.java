package obvatia.dal.scan;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemLink;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/** Persistence for DELIVERYSCAN, the scans of items outscanned for delivery. */
@Repository
public class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> {

	private static final String COLUMNS = "BUSINESSUNIT_ID, PLANNEDDELIVERYDATE, ROUTECONTROL_ID, UNIQUEITEM_LINK_ID, PRODUCT_LINK_ID, WEAREREMPLOYMENT_LINK_ID";

	public PDDeliveryScan() {
		CREATE = "insert into DELIVERYSCAN (DELIVERYSCAN_ID, " + COLUMNS + ") values (" + getParams(7) + ")";
		STORE = "update DELIVERYSCAN set BUSINESSUNIT_ID = ?, PLANNEDDELIVERYDATE = ?, ROUTECONTROL_ID = ?, UNIQUEITEM_LINK_ID = ?, "
				+ "PRODUCT_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ? where DELIVERYSCAN_ID = ?";
		LOAD = "select DELIVERYSCAN_ID, " + COLUMNS + " from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
		REMOVE = "delete from DELIVERYSCAN where DELIVERYSCAN_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "DELIVERYSCAN");
		stmt.setLong(1, id);
		setValues(stmt, po, 2);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DeliveryScan po, long sysUserID) throws Exception {
		stmt.setLong(setValues(stmt, po, 1), po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int setValues(PreparedStatement stmt, DeliveryScan po, int idx) throws SQLException {
		stmt.setObject(idx++, po.getBusinessUnit() != null ? po.getBusinessUnit().getID() : null);
		stmt.setDate(idx++, po.getPlannedDeliveryDate() != null ? new Date(po.getPlannedDeliveryDate().getTime()) : null);
		stmt.setObject(idx++, po.getRouteControl() != null ? po.getRouteControl().getID() : null);
		stmt.setObject(idx++, po.getUniqueItemLink() != null ? po.getUniqueItemLink().getID() : null);
		stmt.setObject(idx++, po.getProductLink() != null ? po.getProductLink().getID() : null);
		stmt.setObject(idx++, po.getWearerEmploymentLink() != null ? po.getWearerEmploymentLink().getID() : null);
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DeliveryScan po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			po.setBusinessUnit(rs.getObject(2) != null ? new BusinessUnit(rs.getLong(2)) : null);
			po.setPlannedDeliveryDate(rs.getDate(3));
			po.setRouteControl(rs.getObject(4) != null ? new RouteControl(rs.getLong(4)) : null);
			po.setUniqueItemLink(rs.getObject(5) != null ? new UniqueItemLink(rs.getLong(5)) : null);
			po.setProductLink(rs.getObject(6) != null ? new ProductLink(rs.getLong(6)) : null);
			po.setWearerEmploymentLink(rs.getObject(7) != null ? new WearerEmploymentLink(rs.getLong(7)) : null);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Deletes the delivery scans of the plant's business units that are on a packing note and were
	 * planned for delivery more than the given number of days ago.
	 */
	public void cleanUpDeliveryScans(PlantProcess plantProcess, int days) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("delete from DELIVERYSCAN where PACKINGNOTE_ID is not null "
					+ "and PLANNEDDELIVERYDATE < ? and BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)");
			stmt.setDate(1, Date.valueOf(LocalDate.now().minusDays(days)));
			stmt.setLong(2, plantProcess.getPlant().getID());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** All rows (the criteria are not applied), each loaded with loadInfo. */
	@Override
	public List<DeliveryScan> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<DeliveryScan> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select DELIVERYSCAN_ID from DELIVERYSCAN order by DELIVERYSCAN_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new DeliveryScan(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (DeliveryScan po : result) {
			loadInfo(po);
		}
		return result;
	}
}
