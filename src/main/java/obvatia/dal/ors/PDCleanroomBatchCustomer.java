/*
 * Maps CLEANROOMBATCHCUSTOMER rows to CleanroomBatchCustomer objects and back. Each row ties a
 * cleanroom batch to a distribution point, an optional delivery route, a delivery date and a
 * required sterilization date. The constructor fills in the SQL texts that the PersistenceDelegate
 * base class prepares; create, store and loadInfo receive those statements and share bindColumns
 * and readColumns, which both follow the column order of SELECT. Every object read goes through
 * readColumns, whether by ID, by criteria or by a finder, so a column change must be made in
 * SELECT, the insert and update texts and both helpers together. The other methods answer lookups
 * over this table and the content, count-content and box tables, each on the connection of the
 * current Transaction.
 */
package obvatia.dal.ors;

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
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOCleanroomBatchContent;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link CleanroomBatchCustomer} objects (table CLEANROOMBATCHCUSTOMER).
 */
@Repository
public class PDCleanroomBatchCustomer extends PersistenceDelegate<CleanroomBatchCustomer> {

	/**
	 * Column 1 is always the ID; readColumns starts at column 2 and bindColumns binds the seven
	 * remaining columns in this same order, so the three must be kept in step.
	 */
	private static final String SELECT = "select CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DELIVERYROUTE_ID, REQUIREDSTERILIZATIONDATE, DELIVERYDATE, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP from CLEANROOMBATCHCUSTOMER";

	/**
	 * The insert lists the ID first and the update puts it last, which is why create binds the
	 * data columns from index 2 and store from index 1.
	 */
	public PDCleanroomBatchCustomer() {
		TABLENAME = "CLEANROOMBATCHCUSTOMER";
		TABLENAME_ID = "CLEANROOMBATCHCUSTOMER_ID";
		LOAD = SELECT + " where CLEANROOMBATCHCUSTOMER_ID = ?";
		CREATE = "insert into CLEANROOMBATCHCUSTOMER (CLEANROOMBATCHCUSTOMER_ID, CLEANROOMBATCH_ID, DELIVERYROUTE_ID, REQUIREDSTERILIZATIONDATE, DELIVERYDATE, DISTRIBUTIONPOINT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		STORE = "update CLEANROOMBATCHCUSTOMER set CLEANROOMBATCH_ID = ?, DELIVERYROUTE_ID = ?, REQUIREDSTERILIZATIONDATE = ?, DELIVERYDATE = ?, DISTRIBUTIONPOINT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCUSTOMER_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCHCUSTOMER_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, CleanroomBatchCustomer obj, long sysUserID, int idx) throws SQLException {
		// Foreign keys are bound with setObject typed as NUMERIC, so that when idOf yields null
		// for an absent reference the column is written as a typed SQL NULL rather than 0.
		stmt.setObject(idx++, DbUtils.idOf(obj.getCleanroomBatch()), Types.NUMERIC);
		stmt.setObject(idx++, DbUtils.idOf(obj.getDeliveryRoute()), Types.NUMERIC);
		stmt.setDate(idx++, obj.getRequiredSterilizationDate());
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setObject(idx++, DbUtils.idOf(obj.getDistributionPoint()), Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// Every insert and update stamps the row with the current local time and the caller's
		// system user ID, not with the values held in the object.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, CleanroomBatchCustomer obj) throws SQLException {
		// Column 1, the ID, is read by the caller: loadInfo already knows it and select passes it
		// to the constructor.
		int idx = 2;
		long cleanroomBatchID = rs.getLong(idx++);
		// getLong returns 0 for SQL NULL, so wasNull decides whether a reference is set; a NULL
		// column leaves the object's reference untouched instead of pointing it at ID 0.
		if (!rs.wasNull()) {
			obj.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
		}
		long deliveryRouteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryRoute(new Route(deliveryRouteID));
		}
		obj.setRequiredSterilizationDate(rs.getDate(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		// The timestamp is the last column, so the index is not advanced after it.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	/**
	 * Takes a new ID from getTableNextID on the transaction's connection, binds it as column 1 and
	 * the rest from column 2. The ID is set on the object before the insert runs, so it stays set
	 * even if the insert fails.
	 */
	@Override
	public long create(PreparedStatement stmt, CleanroomBatchCustomer obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCUSTOMER");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	/**
	 * Binds the data columns from index 1 and the ID into the final where placeholder; for this
	 * table bindColumns returns 8, the index of that placeholder.
	 */
	@Override
	public void store(PreparedStatement stmt, CleanroomBatchCustomer obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that finds no row with the ID is turned into an SQLException with vendor code
		// 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the object's ID into the LOAD statement and fills the object from the single row; only
	 * the result set is closed here, not the statement.
	 */
	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchCustomer obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("CLEANROOMBATCHCUSTOMER " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * getSQLWhere turns the criteria into a where clause; when it yields null, the whole table is
	 * read and no criteria are bound. Rows always come back ordered by ID.
	 */
	@Override
	public List<CleanroomBatchCustomer> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CLEANROOMBATCHCUSTOMER_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given, then the parameters. */
	private List<CleanroomBatchCustomer> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<CleanroomBatchCustomer> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			// The extra parameters are bound from index 1 whatever the criteria bound, so callers
			// pass either criteria or parameters; every caller here passes null criteria with
			// parameters, or criteria alone.
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each row becomes a new object built from its ID in column 1 before readColumns
				// fills columns 2 onward.
				CleanroomBatchCustomer obj = new CleanroomBatchCustomer(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer; should it return instead of throwing, the
			// rows read so far are still returned, and the finally block closes the result set and
			// statement in either case.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Another row of the same batch, distribution point, route and delivery date, or -1. */
	@Override
	public long getUnique(CleanroomBatchCustomer cbcu) throws ServerArchipelException {
		// Excludes the object's own ID so that a stored row does not find itself. nvl maps a NULL
		// route on either side to -1, so two rows without a route count as equal. min picks the
		// lowest matching ID: if rows 10 and 12 share these values and 12 is checked, the answer
		// is 10.
		return DbUtils.queryLong(-1, "select min(CLEANROOMBATCHCUSTOMER_ID) from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ? and DISTRIBUTIONPOINT_ID = ?"
				+ " and nvl(DELIVERYROUTE_ID, -1) = nvl(?, -1) and DELIVERYDATE = ? and CLEANROOMBATCHCUSTOMER_ID <> ?", DbUtils.idOf(cbcu.getCleanroomBatch()),
				DbUtils.idOf(cbcu.getDistributionPoint()), DbUtils.idOf(cbcu.getDeliveryRoute()), cbcu.getDeliveryDate(), cbcu.getID());
	}

	/** The batch customer of the content row, or -1. */
	public long getCleanroomBatchCustomerIdForCBContent(long cleanroomBatchContentID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?", cleanroomBatchContentID);
	}

	/** The batch customer of the count row, or -1. */
	public long getCleanroomBatchCustomerIdForCBCountContent(long cleanroomBatchCountContentID) throws ServerArchipelException {
		return DbUtils.queryLong(-1, "select CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCOUNTCONTENT_ID = ?", cleanroomBatchCountContentID);
	}

	public boolean existCleanRoomBatchContentLinkedToCleanroombatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException {
		// The count query always returns one row, so the result is simply whether any content row
		// points at the batch customer.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID) > 0;
	}

	public boolean existCleanRoomBatchCountContentLinkedToCleanroombatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException {
		// Same test as above against the count-content rows.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCOUNTCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID) > 0;
	}

	/** Whether a distribution point of the customer is in the batch. */
	public boolean existsCustomerInBatch(long cleanroomBatchID, long customerID) throws ServerArchipelException {
		// Customers are reached through the distribution point's department, so a customer counts
		// as in the batch when a distribution point of any of its departments has a row here.
		return DbUtils.queryLong(0, "select count(*) from CLEANROOMBATCHCUSTOMER CBCU, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = CBCU.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and CBCU.CLEANROOMBATCH_ID = ? and D.CUSTOMER_ID = ?", cleanroomBatchID, customerID) > 0;
	}

	/** The distribution points in the batch. */
	public List<DistributionPoint> getDistributionPointsForBatch(long cleanroomBatchID) throws ServerArchipelException {
		List<DistributionPoint> result = new ArrayList<>();
		// distinct removes points that appear on several rows of the batch, such as rows for
		// different delivery dates, and order by 1 sorts the result by point ID.
		for (Long id : DbUtils.queryLongs("select distinct DISTRIBUTIONPOINT_ID from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ? order by 1", cleanroomBatchID)) {
			result.add(new DistributionPoint(id));
		}
		return result;
	}

	/** The customer, distribution point and delivery date of the box label with the number in the batch, or null. */
	public DTOCleanroomBatchContent getBatchInfoForBoxNumber(long cleanroomBatchID, int boxNumber) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select D.CUSTOMER_ID, B.DISTRIBUTIONPOINT_ID, CBCU.DELIVERYDATE from CLEANROOMBATCHPKBOX B, DISTRIBUTIONPOINT DP, DEPARTMENT D,"
				+ " CLEANROOMBATCHCUSTOMER CBCU where DP.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and CBCU.CLEANROOMBATCH_ID = B.CLEANROOMBATCH_ID and CBCU.DISTRIBUTIONPOINT_ID = B.DISTRIBUTIONPOINT_ID and B.CLEANROOMBATCH_ID = ? and B.BOXNUMBER = ?",
				cleanroomBatchID, boxNumber);
		// A box whose batch and point have no batch-customer row joins to nothing, hence null.
		if (rows.isEmpty()) {
			return null;
		}
		DTOCleanroomBatchContent dto = new DTOCleanroomBatchContent();
		// Only the first row is used; when the point has several batch-customer rows in the batch,
		// each joins to the box, and the query gives no order among them.
		dto.setCustomerID(DbUtils.asLong(rows.get(0)[0]));
		dto.setConsPointID(DbUtils.asLong(rows.get(0)[1]));
		dto.setDeliveryDate(DbUtils.asDate(rows.get(0)[2]));
		return dto;
	}

	/** The required sterilization date of the distribution point in the batch, or null. */
	public Date getSterilizationDateIfRequired(long cleanroomBatchID, long distributionPointID) throws ServerArchipelException {
		List<Object[]> rows = DbUtils.queryRows("select max(REQUIREDSTERILIZATIONDATE) from CLEANROOMBATCHCUSTOMER where CLEANROOMBATCH_ID = ? and DISTRIBUTIONPOINT_ID = ?",
				cleanroomBatchID, distributionPointID);
		// max is an aggregate, so exactly one row always comes back; when nothing matches its
		// value is NULL and the result is null. Several rows for the point resolve to the latest
		// required date.
		return DbUtils.asDate(rows.get(0)[0]);
	}

	/** The batch customer of the distribution point, batch, route and delivery date, or null. */
	public CleanroomBatchCustomer getCleanroomBatchCustomer(long distributionPointID, long cleanroomBatchID, long deliveryRouteID, long deliveryDate)
			throws ServerArchipelException {
		// The route parameter is compared with nvl(DELIVERYROUTE_ID, -1), so a caller asks for
		// rows without a route by passing -1. The delivery date arrives as a long and is turned
		// into a date by ABSDateUtils before binding; the first row is returned when several
		// match.
		List<CleanroomBatchCustomer> list = select(SELECT + " where DISTRIBUTIONPOINT_ID = ? and CLEANROOMBATCH_ID = ? and nvl(DELIVERYROUTE_ID, -1) = ? and DELIVERYDATE = ?",
				null, distributionPointID, cleanroomBatchID, deliveryRouteID, ABSDateUtils.fromLongToDate(deliveryDate));
		return list.isEmpty() ? null : list.get(0);
	}

	/** The batch customer of the unique item's content row in the batch, or null. */
	public CleanroomBatchCustomer getCleanroomBatchCustomerByUiId(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException {
		// The subquery finds the batch-customer IDs of the unique item's content rows in the
		// batch; when there are several, the first row returned is used, with no order given.
		List<CleanroomBatchCustomer> list = select(SELECT + " where CLEANROOMBATCHCUSTOMER_ID in (select CBC.CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCONTENT CBC"
				+ " where CBC.UNIQUEITEM_ID = ? and CBC.CLEANROOMBATCH_ID = ?)", null, uniqueItemID, cleanroomBatchID);
		return list.isEmpty() ? null : list.get(0);
	}
}
