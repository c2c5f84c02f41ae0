/*
 * Maps straight even return rows to and from STRAIGHTEVENRETURN. Each row is a quantity of one
 * product, size and finishing method at a distribution point, with a pick-up date and an
 * outstanding flag, and is linked to a packing note and a stop once planned. create, store and
 * loadInfo share the SELECT column order through bindColumns and readColumns. updateRecordsForStop
 * links outstanding returns to a stop and clears their flag. Deleting a packing note or cancelling
 * a stop makes them outstanding again, and moves and scheme changes rewrite the links in bulk.
 */
package obvatia.dal.delivery;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.StraightEvenReturn;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link StraightEvenReturn} objects (table STRAIGHTEVENRETURN).
 */
@Repository
public class PDStraightEvenReturn extends PersistenceDelegate<StraightEvenReturn> {

	/**
	 * Fifteen columns: the ID, nine references, PICKUPDATE, QUANTITY, OUTSTANDING, SYSTEMUSER_ID
	 * and TIMESTAMP. bindColumns and readColumns handle columns 2 to 15 by position.
	 */
	private static final String SELECT = "select STRAIGHTEVENRETURN_ID, BUSINESSUNIT_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, PACKINGNOTE_ID, STOP_ID, PICKUPDATE, QUANTITY, OUTSTANDING, SYSTEMUSER_ID, TIMESTAMP from STRAIGHTEVENRETURN";

	public PDStraightEvenReturn() {
		TABLENAME = "STRAIGHTEVENRETURN";
		TABLENAME_ID = "STRAIGHTEVENRETURN_ID";
		LOAD = SELECT + " where STRAIGHTEVENRETURN_ID = ?";
		CREATE = "insert into STRAIGHTEVENRETURN (STRAIGHTEVENRETURN_ID, BUSINESSUNIT_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, DELIVERYSCHEME_ID, PACKINGNOTE_ID, STOP_ID, PICKUPDATE, QUANTITY, OUTSTANDING, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(15) + ")";
		STORE = "update STRAIGHTEVENRETURN set BUSINESSUNIT_ID = ?, CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, DELIVERYSCHEME_ID = ?, PACKINGNOTE_ID = ?, STOP_ID = ?, PICKUPDATE = ?, QUANTITY = ?, OUTSTANDING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STRAIGHTEVENRETURN_ID = ?";
		REMOVE = "delete from STRAIGHTEVENRETURN where STRAIGHTEVENRETURN_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID, int idx) throws SQLException {
		// Each reference binds the ID from DbUtils.idOf with a NUMERIC type, so a null ID binds
		// SQL NULL.
		stmt.setObject(idx++, DbUtils.idOf(obj.getBusinessUnit()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getCustomer()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getProduct()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getSizeDefinition()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getFinishingMethod()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryScheme()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getPackingNote()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getStop()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getPickUpDate());
		stmt.setInt(idx++, obj.getQuantity());
		// The flag is stored as 'Y' or 'N'.
		stmt.setString(idx++, obj.isOutstanding() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, StraightEvenReturn obj) throws SQLException {
		// Column 1, the ID, is set by the caller, so reading starts at column 2.
		int idx = 2;
		long businessUnitID = rs.getLong(idx++);
		// wasNull keeps a NULL reference unset rather than creating an object with ID 0.
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long productID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProduct(new Product(productID));
		}
		long sizeDefinitionID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
		}
		long finishingMethodID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFinishingMethod(new FinishingMethod(finishingMethodID));
		}
		long deliverySchemeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryScheme(new DeliveryScheme(deliverySchemeID));
		}
		long packingNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPackingNote(new PackingNote(packingNoteID));
		}
		long stopID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStop(new Stop(stopID));
		}
		obj.setPickUpDate(rs.getDate(idx++));
		obj.setQuantity(rs.getInt(idx++));
		// Only 'Y' counts as outstanding; 'N', NULL or any other value reads as false.
		obj.setOutstanding("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "STRAIGHTEVENRETURN");
		stmt.setLong(1, id);
		// The object holds the new ID before the insert runs. Parameters 2 to 15 take the columns
		// after the ID in parameter 1.
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, StraightEvenReturn obj, long sysUserID) throws Exception {
		// Columns take parameters 1 to 14, and bindColumns returns 15, the position of the ID in
		// the where clause. Zero updated rows raises an SQLException with vendor code 1403.
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StraightEvenReturn obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Unlike store, a missing row here raises NoDataFoundException.
				throw new NoDataFoundException("STRAIGHTEVENRETURN " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<StraightEvenReturn> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are passed on only when they gave a where clause, and rows come in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by STRAIGHTEVENRETURN_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<StraightEvenReturn> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<StraightEvenReturn> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			// Criteria and plain parameters both bind from index 1, so one statement takes only
			// one of them; getCollection passes only criteria.
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StraightEvenReturn obj = new StraightEvenReturn(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Whether outstanding returns are linked to the packing note. */
	public boolean checkForOutstandingRecords(long packingNoteID) throws ServerArchipelException {
		// Only rows with OUTSTANDING 'Y' count, and a count above zero gives true.
		return DbUtils.queryLong(0, "select count(*) from STRAIGHTEVENRETURN where PACKINGNOTE_ID = ? and OUTSTANDING = 'Y'", packingNoteID) > 0;
	}

	/** Makes the returns of the deleted packing note outstanding again, without note nor stop. */
	public void updateRecordsForDeletedPackingNote(long packingNoteID) throws ServerArchipelException {
		// Clearing the note and the stop while setting the flag back to 'Y' lets
		// updateRecordsForStop pick these returns up again for a later stop.
		DbUtils.update("update STRAIGHTEVENRETURN set OUTSTANDING = 'Y', PACKINGNOTE_ID = null, STOP_ID = null where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** The stop with its route control (ID only), or null. */
	public Stop getStopMinInfo(long stopID) throws ServerArchipelException {
		// -1 is the fallback passed to queryLong for a missing stop, and a negative result returns
		// null. A found stop carries only its ID and its route control's ID.
		long routeControlID = DbUtils.queryLong(-1, "select ROUTECONTROL_ID from STOP where STOP_ID = ?", stopID);
		if (routeControlID < 0) {
			return null;
		}
		Stop stop = new Stop(stopID);
		stop.setRouteControl(new RouteControl(routeControlID));
		return stop;
	}

	/** Whether the customer has outstanding returns. */
	public boolean existsOutstandingStraightEvenReturns(long customerID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from STRAIGHTEVENRETURN where CUSTOMER_ID = ? and OUTSTANDING = 'Y'", customerID) > 0;
	}

	/** Whether the customer has outstanding returns on the stops of the route stop. */
	public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException {
		// The stops are those linked to the route stop through STOP.ROUTESTOP_ID. The customer's
		// ID binds first, as in the SQL, then the route stop's.
		return DbUtils.queryLong(0, "select count(*) from STRAIGHTEVENRETURN SER where SER.CUSTOMER_ID = ? and SER.OUTSTANDING = 'Y' and SER.STOP_ID in"
				+ " (select S.STOP_ID from STOP S where S.ROUTESTOP_ID = ?)", customerID, routeStopID) > 0;
	}

	/** Whether outstanding returns exist for the business unit, distribution point, product, size, finishing method and delivery scheme. */
	public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, long deliverySchemeID) throws ServerArchipelException {
		// All six keys must match exactly; updateOutstandingStraightEvenReturns uses the same set
		// to find rows.
		return DbUtils.queryLong(0, "select count(*) from STRAIGHTEVENRETURN where BUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ? and PRODUCT_ID = ?"
				+ " and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYSCHEME_ID = ? and OUTSTANDING = 'Y'", businessUnitID,
				distributionPointID, productID, sizeDefinitionID, finishingMethodID, deliverySchemeID) > 0;
	}

	/** Whether returns are linked to stops of the route control. */
	public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
		// Counts every linked return, outstanding or not.
		return DbUtils.queryLong(0, "select count(*) from STRAIGHTEVENRETURN SER, STOP S where S.STOP_ID = SER.STOP_ID and S.ROUTECONTROL_ID = ?", routeControlID) > 0;
	}

	/** Moves the returns of the original stop to the new stop. */
	public void updateRecordsForMoveStop(long originalStopID, long newStopID) throws ServerArchipelException {
		// Every return on the old stop moves, whatever its outstanding flag.
		DbUtils.update("update STRAIGHTEVENRETURN set STOP_ID = ? where STOP_ID = ?", newStopID, originalStopID);
	}

	/** Makes the returns of the cancelled stop outstanding again, without stop. */
	public void updateRecordsForCancelStop(long stopID) throws ServerArchipelException {
		// Undoes updateRecordsForStop for one stop: the returns get the flag 'Y' back and lose the
		// stop, keeping their packing note.
		DbUtils.update("update STRAIGHTEVENRETURN set OUTSTANDING = 'Y', STOP_ID = null where STOP_ID = ?", stopID);
	}

	/**
	 * Runs one update per stop in list order; an empty list changes nothing.
	 */
	public void updateRecordsForCancelStop(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			updateRecordsForCancelStop(stop.getID());
		}
	}

	/** Moves the outstanding returns of the distribution point line from the old to the new delivery scheme, with the pick-up date. */
	public void updateOutstandingStraightEvenReturns(long businessUnitID, long distributionPointID, long productID, long sizeDefinitionID,
			long finishingMethodID, long deliverySchemeID, long oldDeliverySchemeID, Date pickUpDate) throws ServerArchipelException {
		// Only outstanding rows still on the old scheme move, and already linked returns keep
		// their scheme and pick-up date. The new scheme binds first and the old one last, matching
		// the SQL.
		DbUtils.update("update STRAIGHTEVENRETURN set DELIVERYSCHEME_ID = ?, PICKUPDATE = ? where BUSINESSUNIT_ID = ? and DISTRIBUTIONPOINT_ID = ?"
				+ " and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and DELIVERYSCHEME_ID = ? and OUTSTANDING = 'Y'",
				deliverySchemeID, pickUpDate, businessUnitID, distributionPointID, productID, sizeDefinitionID, finishingMethodID, oldDeliverySchemeID);
	}

	/** Links the customer's outstanding returns at the delivery point up to the driving date to the stop. */
	public void updateRecordsForStop(long customerID, Date drivingDate, long stopID, DeliveryPoint deliveryPoint, long plantID) throws ServerArchipelException {
		// A return qualifies when it belongs to the customer, is outstanding, has a pick-up date
		// on or before the driving date, and has a distribution point at the delivery point. A
		// return with a pick-up date the day after the driving date stays outstanding for a later
		// stop.
		DbUtils.update("update STRAIGHTEVENRETURN set STOP_ID = ?, OUTSTANDING = 'N' where CUSTOMER_ID = ? and OUTSTANDING = 'Y' and PICKUPDATE <= ?"
				+ " and DISTRIBUTIONPOINT_ID in (select DP.DISTRIBUTIONPOINT_ID from DISTRIBUTIONPOINT DP where DP.DELIVERYPOINT_ID = ?)",
				stopID, customerID, drivingDate, DbUtils.idOf(deliveryPoint));
	}
}
