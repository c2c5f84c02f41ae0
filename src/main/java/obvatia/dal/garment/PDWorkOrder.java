package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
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
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Repository;

/**
 * Persistence for the work orders (mounting and sales orders) of table WORKORDER; the lines are in
 * WORKORDERLINE (PDWorkOrderLine). Statuses are of status type "WO" ("30" and "40" are closed).
 */
@Repository
public class PDWorkOrder extends PersistenceDelegate<WorkOrder> {

	private static final String FIELDS = "WORKORDER_ID, WORKORDERNUMBER, BUSINESSUNIT_ID, CUSTOMER_LINK_ID, WEAREREMPLOYMENT_LINK_ID, "
			+ "STATUS_ID, REASONCODE_ID, NEEDEDDATE, EXPECTEDCOMPLETEDATE, COMPLETIONDATE, SYSTEMUSER_ID, TIMESTAMP";

	private AppServerCache appServerCache;

	public PDWorkOrder() {
		CREATE = "insert into WORKORDER (" + FIELDS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDER set WORKORDERNUMBER = ?, BUSINESSUNIT_ID = ?, CUSTOMER_LINK_ID = ?, WEAREREMPLOYMENT_LINK_ID = ?, "
				+ "STATUS_ID = ?, REASONCODE_ID = ?, NEEDEDDATE = ?, EXPECTEDCOMPLETEDATE = ?, COMPLETIONDATE = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?";
		LOAD = "select " + FIELDS + " from WORKORDER where WORKORDER_ID = ?";
		REMOVE = "delete from WORKORDER where WORKORDER_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKORDER");
		stmt.setLong(1, id);
		bindFields(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
		int index = bindFields(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bindFields(PreparedStatement stmt, int index, WorkOrder po, long sysUserID) throws SQLException {
		stmt.setLong(index++, po.getWorkOrderNumber());
		setId(stmt, index++, po.getBusinessUnit() == null ? 0 : po.getBusinessUnit().getID());
		setId(stmt, index++, po.getCustomer() == null ? 0 : po.getCustomer().getID());
		setId(stmt, index++, po.getWearerEmployment() == null ? 0 : po.getWearerEmployment().getID());
		setId(stmt, index++, po.getStatus() == null ? 0 : po.getStatus().getID());
		setId(stmt, index++, po.getReasonCode() == null ? 0 : po.getReasonCode().getID());
		stmt.setDate(index++, toSqlDate(po.getNeededDate()));
		stmt.setDate(index++, toSqlDate(po.getExpectedCompleteDate()));
		stmt.setDate(index++, toSqlDate(po.getCompletionDate()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	private static void setId(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id <= 0) {
			stmt.setNull(index, Types.NUMERIC);
		} else {
			stmt.setLong(index, id);
		}
	}

	private static Date toSqlDate(java.util.Date date) {
		return date == null ? null : new Date(date.getTime());
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WorkOrder po) throws Exception {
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

	private void read(ResultSet rs, WorkOrder po) throws SQLException {
		po.setID(rs.getLong(1));
		po.setWorkOrderNumber(rs.getLong(2));
		long id = rs.getLong(3);
		po.setBusinessUnit(id == 0 ? null : new BusinessUnit(id));
		id = rs.getLong(4);
		po.setCustomer(id == 0 ? null : new Customer(id));
		id = rs.getLong(5);
		po.setWearerEmployment(id == 0 ? null : new WearerEmployment(id));
		id = rs.getLong(6);
		po.setStatus(id == 0 ? null : new Status(id));
		id = rs.getLong(7);
		po.setReasonCode(id == 0 ? null : new ReasonCode(id));
		po.setNeededDate(rs.getDate(8));
		po.setExpectedCompleteDate(rs.getDate(9));
		po.setCompletionDate(rs.getDate(10));
		po.setSystemUserID(rs.getLong(11));
		po.setTimestamp(rs.getTimestamp(12));
	}

	@Override
	public List<WorkOrder> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		List<WorkOrder> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + FIELDS + " from WORKORDER order by WORKORDERNUMBER, WORKORDER_ID");
			rs = stmt.executeQuery();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				read(rs, wo);
				result.add(wo);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Plant job 76. Nothing in the program shows more of this job than its name: the plainest
	 * version recomputes, for the open work orders of the plant's business units, the expected
	 * completion date as the latest expected date of their lines (lines still at the max date are
	 * left out), as the purchase order confirmation does for its work orders.
	 */
	public void checkMountOrderAvailability(PlantProcess plantProcess) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			Locale locale = getSession() == null ? Locale.getDefault() : getSession().getLocale();
			stmt = Transaction.getConnection().prepareStatement("update WORKORDER WO set WO.EXPECTEDCOMPLETEDATE = "
					+ "(select max(WOL.EXPECTEDDATE) from WORKORDERLINE WOL where WOL.EXPECTEDDATE <> ? and WOL.WORKORDER_ID = WO.WORKORDER_ID), "
					+ "WO.SYSTEMUSER_ID = ?, WO.TIMESTAMP = ? "
					+ "where WO.BUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?) "
					+ "and WO.STATUS_ID not in (?, ?) "
					+ "and exists (select 1 from WORKORDERLINE WOL where WOL.EXPECTEDDATE <> ? and WOL.WORKORDER_ID = WO.WORKORDER_ID)");
			int index = 1;
			stmt.setDate(index++, obvatia.util.ABSDateUtils.getABSMaxDate());
			stmt.setLong(index++, getSysUserID());
			stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(index++, plantProcess.getPlant().getID());
			stmt.setLong(index++, appServerCache.getStatusID("WO", "30", locale));
			stmt.setLong(index++, appServerCache.getStatusID("WO", "40", locale));
			stmt.setDate(index, obvatia.util.ABSDateUtils.getABSMaxDate());
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The numbers of the not completed work orders (status other than "30" and "40") of the wearer
	 * employment that have a line of the product, size and finishing method.
	 */
	public List<Long> existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID,
			long finishingMethodID) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Locale locale = getSession() == null ? Locale.getDefault() : getSession().getLocale();
			stmt = Transaction.getConnection().prepareStatement("select distinct WO.WORKORDERNUMBER from WORKORDER WO "
					+ "join WORKORDERLINE WOL on WOL.WORKORDER_ID = WO.WORKORDER_ID "
					+ "where WO.WEAREREMPLOYMENT_LINK_ID = ? and WOL.PRODUCT_LINK_ID = ? and WOL.SIZEDEFINITION_LINK_ID = ? "
					+ "and WOL.FINISHINGMETHOD_ID = ? and WO.STATUS_ID not in (?, ?) order by WO.WORKORDERNUMBER");
			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);
			stmt.setLong(5, appServerCache.getStatusID("WO", "30", locale));
			stmt.setLong(6, appServerCache.getStatusID("WO", "40", locale));
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The work orders of the cancelled stop lose their stop. */
	public void updateWorkOrdersForCancelStop(long stopID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(
					"update WORKORDER set STOP_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID = ?");
			stmt.setLong(1, getSysUserID());
			stmt.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
			stmt.setLong(3, stopID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	public void updateWorkOrdersForCancelStop(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			updateWorkOrdersForCancelStop(stop.getID());
		}
	}
}
