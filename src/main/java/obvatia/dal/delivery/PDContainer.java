/*
 * Maps CONTAINER rows to Container objects for the inherited persistence cycle. It adds container
 * lookups by ID code, bundle, packing note and customer, plus direct updates of stay, tare weight,
 * ID codes and location. Reads go through readColumns for the row and readLinks for the
 * descriptive data of the distribution points, business unit and stay, which costs up to four
 * extra queries per container; some lookups also load the container type through the injected
 * PDContainerType. create and store set SYSTEMUSER_ID and TIMESTAMP through bindColumns, while the
 * direct update methods change only the columns they name and leave those two as they were.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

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

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link Container} objects (table CONTAINER).
 */
@Repository
public class PDContainer extends PersistenceDelegate<Container> {

	/**
	 * 26 columns: column 1 is the ID, and readColumns reads columns 2 to 26 in this order.
	 */
	private static final String SELECT = "select CONTAINER_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID, PRIMARYID, SECONDARYID, USEDBYOTHERBU, OWNERCUSTOMER_ID, OWNERBUSINESSUNIT_ID, BUSINESSUNIT_ID, DATEACTIVE, DATEINACTIVE, CONTAINERTYPE_ID, TAREWEIGHT, STAY_ID, TOTALWEIGHT, PREVSTAY_ID, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV, STAYCHANGEDATE, LASTINSCANDATE, LASTNOTENUMBER, NUMBEROFDESINFECTIONS, LASTRETAREDATE, LASTBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP from CONTAINER";

	public PDContainer() {
		TABLENAME = "CONTAINER";
		TABLENAME_ID = "CONTAINER_ID";
		LOAD = SELECT + " where CONTAINER_ID = ?";
		// Reads the audit columns with for update, which locks the container's row until the
		// transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTAINER where CONTAINER_ID = ? for update";
		// 26 placeholders: the ID, then the 25 columns that bindColumns binds from index 2.
		CREATE = "insert into CONTAINER (CONTAINER_ID, DISTRIBUTIONPOINT_ID, LASTDISTRIBUTIONPOINT_ID, PRIMARYID, SECONDARYID, USEDBYOTHERBU, OWNERCUSTOMER_ID, OWNERBUSINESSUNIT_ID, BUSINESSUNIT_ID, DATEACTIVE, DATEINACTIVE, CONTAINERTYPE_ID, TAREWEIGHT, STAY_ID, TOTALWEIGHT, PREVSTAY_ID, LASTOUTSCANDATE, NUMBEROFDAYSATCUSTPREV, STAYCHANGEDATE, LASTINSCANDATE, LASTNOTENUMBER, NUMBEROFDESINFECTIONS, LASTRETAREDATE, LASTBUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(26) + ")";
		// The 25 set columns follow bindColumns' order from index 1, and the ID follows at index
		// 26.
		STORE = "update CONTAINER set DISTRIBUTIONPOINT_ID = ?, LASTDISTRIBUTIONPOINT_ID = ?, PRIMARYID = ?, SECONDARYID = ?, USEDBYOTHERBU = ?, OWNERCUSTOMER_ID = ?, OWNERBUSINESSUNIT_ID = ?, BUSINESSUNIT_ID = ?, DATEACTIVE = ?, DATEINACTIVE = ?, CONTAINERTYPE_ID = ?, TAREWEIGHT = ?, STAY_ID = ?, TOTALWEIGHT = ?, PREVSTAY_ID = ?, LASTOUTSCANDATE = ?, NUMBEROFDAYSATCUSTPREV = ?, STAYCHANGEDATE = ?, LASTINSCANDATE = ?, LASTNOTENUMBER = ?, NUMBEROFDESINFECTIONS = ?, LASTRETAREDATE = ?, LASTBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTAINER_ID = ?";
		REMOVE = "delete from CONTAINER where CONTAINER_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, Container obj, long sysUserID, int idx) throws SQLException {
		// Each reference is bound as its ID, or as a NUMERIC NULL when absent.
		if (obj.getDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The last distribution point is a link object, and its own ID is what is stored;
		// readColumns also uses that ID for the point inside the link.
		if (obj.getLastDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getLastDistributionPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setString(idx++, obj.getSecondaryID());
		// The flag is stored as 'Y' or 'N'; readColumns treats every other value, NULL included,
		// as false.
		stmt.setString(idx++, obj.isUsedByOtherBU() ? "Y" : "N");
		if (obj.getOwnerCustomer() != null) {
			stmt.setLong(idx++, obj.getOwnerCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getOwnerBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getOwnerBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		if (obj.getContainerType() != null) {
			stmt.setLong(idx++, obj.getContainerType().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// Weights and counts are primitives, so they are never written as NULL.
		stmt.setDouble(idx++, obj.getTareWeight());
		if (obj.getStay() != null) {
			stmt.setLong(idx++, obj.getStay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDouble(idx++, obj.getTotalWeight());
		if (obj.getPrevStay() != null) {
			stmt.setLong(idx++, obj.getPrevStay().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getLastOutScanDate());
		stmt.setInt(idx++, obj.getNumberOfDaysAtCustPrev());
		stmt.setTimestamp(idx++, obj.getStayChangeDate());
		stmt.setTimestamp(idx++, obj.getLastInScanDate());
		stmt.setLong(idx++, obj.getLastNoteNumber());
		stmt.setInt(idx++, obj.getNumberOfDesinfections());
		stmt.setTimestamp(idx++, obj.getLastRetareDate());
		if (obj.getLastBusinessUnit() != null) {
			stmt.setLong(idx++, obj.getLastBusinessUnit().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		// The audit columns use the caller's user and the current time. Started at 2 this returns
		// 27, and started at 1 it returns 26.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, Container obj) throws SQLException {
		// Starts at 2 because the caller reads column 1, the ID.
		int idx = 2;
		long distributionPointID = rs.getLong(idx++);
		// wasNull separates a NULL reference from ID 0; on NULL the field keeps its old value.
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long lastDistributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			// The link and the point inside it get the same ID, and readLinks fills the rest of
			// both.
			DistributionPointLink lastDistributionPoint = new DistributionPointLink(lastDistributionPointID);
			lastDistributionPoint.setDistributionPoint(new DistributionPoint(lastDistributionPointID));
			obj.setLastDistributionPoint(lastDistributionPoint);
		}
		obj.setPrimaryID(rs.getString(idx++));
		obj.setSecondaryID(rs.getString(idx++));
		obj.setUsedByOtherBU("Y".equals(rs.getString(idx++)));
		long ownerCustomerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setOwnerCustomer(new Customer(ownerCustomerID));
		}
		long ownerBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setOwnerBusinessUnit(new BusinessUnit(ownerBusinessUnitID));
		}
		long businessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setBusinessUnit(new BusinessUnit(businessUnitID));
		}
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		long containerTypeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setContainerType(new ContainerType(containerTypeID));
		}
		// Weights, counts and the note number read NULL as 0.
		obj.setTareWeight(rs.getDouble(idx++));
		long stayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStay(new Stay(stayID));
		}
		obj.setTotalWeight(rs.getDouble(idx++));
		long prevStayID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPrevStay(new Stay(prevStayID));
		}
		obj.setLastOutScanDate(rs.getDate(idx++));
		obj.setNumberOfDaysAtCustPrev(rs.getInt(idx++));
		obj.setStayChangeDate(rs.getTimestamp(idx++));
		obj.setLastInScanDate(rs.getTimestamp(idx++));
		obj.setLastNoteNumber(rs.getLong(idx++));
		obj.setNumberOfDesinfections(rs.getInt(idx++));
		obj.setLastRetareDate(rs.getTimestamp(idx++));
		long lastBusinessUnitID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setLastBusinessUnit(new BusinessUnit(lastBusinessUnitID));
		}
		obj.setSystemUserID(rs.getLong(idx++));
		// The last read does not increment: index 26, the TIMESTAMP.
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, Container obj, long sysUserID) throws Exception {
		// The ID is fetched and set on the object before binding, so a failed insert still leaves
		// it set.
		long id = getTableNextID(Transaction.getConnection(), "CONTAINER");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Container obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row becomes an SQLException with vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Container obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("CONTAINER " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
		// readLinks runs after the result set is closed and issues queries of its own. A missing
		// row has already thrown by then, so readLinks never runs for it.
		readLinks(obj);
	}

	/**
	 * Column order matters: readLinks reads, by index 0 to 6, the delivery point ID, the
	 * department ID and description, the customer ID and name, and the point's description and
	 * number. The joins are inner joins, so a point without a department or customer returns no
	 * row.
	 */
	private static final String POINT = "select DP.DELIVERYPOINT_ID, DP.DEPARTMENT_ID, D.DESCRIPTION, D.CUSTOMER_ID, C.NAME, DP.DESCRIPTION, DP.DISTRIBUTIONPOINTNUMBER from DISTRIBUTIONPOINT DP"
			+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where DP.DISTRIBUTIONPOINT_ID = ?";

	/**
	 * Fills what the containers' readers take of its links: the description, number, delivery point, department (description) and customer
	 * (name) of its distribution point and last distribution point (its link and the link's point), the code of its business unit and the
	 * type and number of its stay.
	 */
	private static void readLinks(Container obj) throws ServerArchipelException {
		// Each link that is present is filled by one query, and a query that returns no row leaves
		// the link with only its ID. A NULL delivery point stays null, while department and
		// customer IDs are read without a NULL check.
		if (obj.getDistributionPoint() != null) {
			for (Object[] row : DbUtils.queryRows(POINT, obj.getDistributionPoint().getID())) {
				obj.getDistributionPoint().setDeliveryPoint(row[0] == null ? null : new DeliveryPoint(DbUtils.asLong(row[0])));
				obj.getDistributionPoint().setDepartment(new Department(DbUtils.asLong(row[1])));
				obj.getDistributionPoint().getDepartment().setDescription((String) row[2]);
				obj.getDistributionPoint().getDepartment().setCustomer(new Customer(DbUtils.asLong(row[3])));
				obj.getDistributionPoint().getDepartment().getCustomer().setName((String) row[4]);
				obj.getDistributionPoint().setDescription((String) row[5]);
				obj.getDistributionPoint().setDistributionPointNumber(DbUtils.asLong(row[6]));
			}
		}
		// The last distribution point is filled at two levels: the link gets department and
		// customer links, and both the link and the point it wraps get the description and number.
		if (obj.getLastDistributionPoint() != null) {
			for (Object[] row : DbUtils.queryRows(POINT, obj.getLastDistributionPoint().getID())) {
				obj.getLastDistributionPoint().setDeliveryPoint(row[0] == null ? null : new DeliveryPoint(DbUtils.asLong(row[0])));
				obj.getLastDistributionPoint().setDepartmentLink(new DepartmentLink(DbUtils.asLong(row[1])));
				obj.getLastDistributionPoint().getDepartmentLink().setDescription((String) row[2]);
				obj.getLastDistributionPoint().getDepartmentLink().setCustomerLink(new CustomerLink(DbUtils.asLong(row[3])));
				obj.getLastDistributionPoint().getDepartmentLink().getCustomerLink().setName((String) row[4]);
				obj.getLastDistributionPoint().setDescription((String) row[5]);
				obj.getLastDistributionPoint().setDistributionPointNumber(DbUtils.asLong(row[6]));
				obj.getLastDistributionPoint().getDistributionPoint().setDescription((String) row[5]);
				obj.getLastDistributionPoint().getDistributionPoint().setDistributionPointNumber(DbUtils.asLong(row[6]));
			}
		}
		if (obj.getBusinessUnit() != null) {
			// Only the business unit's code is filled; the owner and last business units keep just
			// their ID.
			for (Object[] row : DbUtils.queryRows("select CODE from BUSINESSUNIT where BUSINESSUNIT_ID = ?", obj.getBusinessUnit().getID())) {
				obj.getBusinessUnit().setCode((String) row[0]);
			}
		}
		if (obj.getStay() != null) {
			// Only the current stay is filled; the previous stay keeps just its ID.
			for (Object[] row : DbUtils.queryRows("select STAYTYPE, STAYNR from STAY where STAY_ID = ?", obj.getStay().getID())) {
				obj.getStay().setStayType((short) DbUtils.asLong(row[0]));
				obj.getStay().setStayNr((int) DbUtils.asLong(row[1]));
			}
		}
	}

	@Override
	public List<Container> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		// Criteria are bound only when they produced a where clause; containers come in ID order.
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by CONTAINER_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<Container> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Container> result = new ArrayList<>();
		try {
			stmt = con.prepareStatement(sqlStatement);
			if (sc != null) {
				doBindVariables(stmt, sc);
			}
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Container obj = new Container(rs.getLong(1));
				readColumns(rs, obj);
				result.add(obj);
			}
			// Links are read after all rows, while the outer result set is still open. Each
			// container adds up to four queries, so a long list costs that many extra round trips.
			for (Container obj : result) {
				readLinks(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The first column of the first row of the query with the given parameters, or null. */
	private Object queryValue(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// Returns null both for no row and for a NULL first column.
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** Runs an insert, update or delete with the given parameters; returns the number of rows. */
	private int execute(String sqlStatement, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			// Returns the affected row count, or the 0 below after a handled exception.
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}


	/** Matches a container on its primary or secondary ID code. */
	private static final String BY_IDCODE = " where (PRIMARYID = ? or SECONDARYID = ?)";

	/** Stays are looked up by type and number inside the SQL. */
	private static final String STAY = "(select ST.STAY_ID from STAY ST where ST.STAYTYPE = 2 and ST.STAYNR = %d)";

	/**
	 * Injected through the setter below. getContainer, getContainerForReTareFlag and
	 * getContainerByIDForECA use it to load the full container type.
	 */
	private PDContainerType pdContainerType;

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdContainerType(PDContainerType pdContainerType) {
		this.pdContainerType = pdContainerType;
	}

	/** Creates a container of the type, in the stay, for each ID code. */
	public List<Container> addContainersInBatch(List<String> idCodes, ContainerType containerType, Stay stay) throws ServerArchipelException {
		// Each ID code gets its own container, created through the inherited create. Duplicates in
		// the list are not filtered here, and a null containerType fails on its default tare
		// weight.
		List<Container> result = new ArrayList<>();
		// One timestamp serves the whole batch, so all containers share the same stay change time;
		// the active date is today's date from the JVM clock.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (String idCode : idCodes) {
			Container container = new Container();
			container.setPrimaryID(idCode);
			container.setContainerType(containerType);
			container.setTareWeight(containerType.getDefaultTareWeight());
			container.setStay(stay);
			container.setStayChangeDate(now);
			container.setDateActive(new Date(System.currentTimeMillis()));
			container.setBusinessUnit(getSession().getCurrentBusinessUnit());
			create(container);
			result.add(container);
		}
		return result;
	}

	public void addSecondaryID(long containerID, String secondaryID) throws ServerArchipelException {
		// A direct update: SYSTEMUSER_ID and TIMESTAMP keep their old values, and the row count
		// from execute is discarded, so an unknown ID passes silently.
		execute("update CONTAINER set SECONDARYID = ? where CONTAINER_ID = ?", secondaryID, containerID);
	}

	public void changeIDCode(long containerID, String newIDCode, boolean isPrimary) throws ServerArchipelException {
		// The column name comes from the boolean and never from caller text, so only PRIMARYID or
		// SECONDARYID can change.
		execute("update CONTAINER set " + (isPrimary ? "PRIMARYID" : "SECONDARYID") + " = ? where CONTAINER_ID = ?", newIDCode, containerID);
	}

	public String getPrimaryID(long containerID) throws ServerArchipelException {
		// Goes through the inherited loadInfo, so the whole row is loaded to return one column.
		Container container = new Container(containerID);
		loadInfo(container);
		return container.getPrimaryID();
	}

	public String getSecondaryID(long containerID) throws ServerArchipelException {
		Container container = new Container(containerID);
		loadInfo(container);
		return container.getSecondaryID();
	}

	/** The container with the ID code, with its container type, or null. */
	public Container getContainer(String idCode) throws ServerArchipelException {
		// The same code is bound to both placeholders of BY_IDCODE. With several matches the first
		// row returned is used, in no set order.
		List<Container> result = select(SELECT + BY_IDCODE, null, idCode, idCode);
		if (result.isEmpty()) {
			return null;
		}
		Container container = result.get(0);
		// Replaces the ID-only type from readColumns with a fully loaded one.
		if (container.getContainerType() != null) {
			pdContainerType.loadInfo(container.getContainerType());
		}
		return container;
	}

	public Container getExistingContainerByIDCode(String idCode) throws ServerArchipelException {
		return getContainer(idCode);
	}

	/** The container with the ID code, or null. */
	public Container getContainerByIDCode(String idCode) throws ServerArchipelException {
		return getContainer(idCode);
	}

	/**
	 * The container with the ID code; with loadTotalWeight, its total weight is the gross weight of
	 * its last weighing that was not cancelled.
	 */
	public Container getContainerByIDCode(String idCode, boolean loadTotalWeight) throws ServerArchipelException {
		Container container = getContainerByIDCode(idCode);
		if (container != null && loadTotalWeight) {
			// Takes the gross weight of the newest weighing by CREATIONTIMESTAMP that is not
			// cancelled. For example, when no such weighing exists, the total weight becomes the
			// tare weight.
			Object weight = queryValue("select GROSSWEIGHT from WEIGHINGTRANSACTION where CONTAINER_ID = ?"
					+ " and CANCELLATIONTIMESTAMP is null order by CREATIONTIMESTAMP desc fetch first 1 rows only", container.getID());
			container.setTotalWeight(weight == null ? container.getTareWeight() : ((Number) weight).doubleValue());
		}
		return container;
	}

	public Container getContainerByIDCodeForECA(String idCode) throws ServerArchipelException {
		return getContainerByIDCode(idCode);
	}

	/** The container that holds the bundle, or null. */
	public Container getContainerLinkedToUniqueBundle(long uniqueBundleID) throws ServerArchipelException {
		// A container reached through several bundle rows is still returned once, because the
		// match is an in-subquery.
		List<Container> result = select(SELECT + " where CONTAINER_ID in (select CCB.CONTAINER_ID from CONTAINERCONTENTBUNDLE CCB"
				+ " where CCB.UNIQUEBUNDLE_ID = ?)", null, uniqueBundleID);
		return result.isEmpty() ? null : result.get(0);
	}

	/** The customer (ID and name) of the container's distribution point. */
	public Customer getContainerCustomer(long containerID) throws ServerArchipelException {
		return getContainerCustomer(containerID, false);
	}

	/**
	 * The customer (ID and name) of the container's distribution point, or of its last
	 * distribution point; null when it has none.
	 */
	public Customer getContainerCustomer(long containerID, boolean lastDistributionPoint) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The join column is picked by the boolean. The joins are inner joins, so a missing
			// point, department or customer gives null.
			stmt = con.prepareStatement("select C.CUSTOMER_ID, C.NAME from CONTAINER CT"
					+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CT." + (lastDistributionPoint ? "LASTDISTRIBUTIONPOINT_ID" : "DISTRIBUTIONPOINT_ID")
					+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
					+ " where CT.CONTAINER_ID = ?");
			stmt.setLong(1, containerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Customer customer = new Customer(rs.getLong(1));
				customer.setName(rs.getString(2));
				return customer;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The active containers whose type is scheduled for a retare, with their container type, that
	 * are not flagged for a retare (flags 47 and 48) yet.
	 */
	public List<Container> getContainerForReTareFlag() throws ServerArchipelException {
		// SELECT ends with the table name, so the alias CT can be appended. The bound date is
		// today from the JVM clock, so a container whose inactive date is today is already
		// excluded.
		List<Container> result = select(SELECT + " CT where (CT.DATEINACTIVE is null or CT.DATEINACTIVE > ?)"
				+ " and CT.CONTAINERTYPE_ID in (select T.CONTAINERTYPE_ID from CONTAINERTYPE T where T.SCHEDULEDRETAREDAYS > 0 or T.SCHEDULEDRETARECLEANINGS > 0)"
				+ " and not exists (select 1 from CONTAINERFLAG CF where CF.CONTAINER_ID = CT.CONTAINER_ID and CF.FLAG_ID in (select AF.FLAG_ID from AUTOMATICFLAG AF where AF.AUTOMATICFLAG_ID in (47, 48)))"
				+ " order by CT.PRIMARYID", null, new Date(System.currentTimeMillis()));
		// The container type of each result is loaded fully, one call per container.
		for (Container container : result) {
			if (container.getContainerType() != null) {
				pdContainerType.loadInfo(container.getContainerType());
			}
		}
		return result;
	}

	/** The ID of the first container that matches the criteria, or -1. */
	public long getContainerID(SelectionCriteria sc) throws ServerArchipelException {
		// getCollection orders by ID, so this is the lowest matching ID; all matches are loaded
		// with their links just to pick one.
		List<Container> result = getCollection(sc);
		return result.isEmpty() ? -1 : result.get(0).getID();
	}

	/** The containers of the packing note. */
	public List<Container> getContainersAttachedToPackingNote(long packingNoteID) throws ServerArchipelException {
		return select(SELECT + " where CONTAINER_ID in (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)",
				null, packingNoteID);
	}

	public int getNumberOfContainersForRouteControl(long routeControlID) throws ServerArchipelException {
		// distinct counts a container that sits on several notes of the route control only once.
		Object count = queryValue("select count(distinct PNC.CONTAINER_ID) from PACKINGNOTECONTAINER PNC"
				+ " join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID where PN.ROUTECONTROL_ID = ?", routeControlID);
		return count == null ? 0 : ((Number) count).intValue();
	}

	/** Whether containers belong to more than one business unit. */
	public boolean hasMoreBU() throws ServerArchipelException {
		// count distinct skips NULL, so containers without a business unit do not add a unit.
		Object count = queryValue("select count(distinct BUSINESSUNIT_ID) from CONTAINER");
		return count != null && ((Number) count).intValue() > 1;
	}

	/**
	 * Whether the container is on a packing note that is not delivered yet; in the expedition zone
	 * only processed notes (PN/30) count, elsewhere notes in progress (PN/20) as well.
	 */
	public boolean isContainerLinkedToDeliveryNote(long containerID, boolean inExpeditionZone) throws ServerArchipelException {
		// The list of codes is a literal chosen by the boolean, and notes with a
		// TRUCKLOADTIMESTAMP are excluded.
		Object count = queryValue("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
				+ " join STATUS S on S.STATUS_ID = PN.STATUS_ID where PNC.CONTAINER_ID = ?"
				+ " and S.STATUSTYPE = 'PN' and S.CODE in (" + (inExpeditionZone ? "'30'" : "'20', '30'") + ")"
				+ " and PN.TRUCKLOADTIMESTAMP is null", containerID);
		return count != null && ((Number) count).intValue() > 0;
	}

	/** Puts the container in the stay 2/stayNumber; the stay change date is left unchanged when null. */
	public void updateContainerStay(long containerID, int stayNumber, Timestamp stayChangeDate) throws ServerArchipelException {
		// The stay is looked up inside the update; if no stay 2/stayNumber exists, STAY_ID becomes
		// NULL.
		String stay = "(select ST.STAY_ID from STAY ST where ST.STAYTYPE = 2 and ST.STAYNR = ?)";
		if (stayChangeDate != null) {
			// PREVSTAY_ID takes the value STAY_ID had before the update, because SQL evaluates the
			// right-hand sides on the old row. The parameters follow placeholder order: stay
			// number, date, ID.
			execute("update CONTAINER set PREVSTAY_ID = STAY_ID, STAY_ID = " + stay + ", STAYCHANGEDATE = ? where CONTAINER_ID = ?",
					stayNumber, stayChangeDate, containerID);
		} else {
			execute("update CONTAINER set PREVSTAY_ID = STAY_ID, STAY_ID = " + stay + " where CONTAINER_ID = ?", stayNumber, containerID);
		}
	}

	/**
	 * Puts the containers of the processed packing note at its distribution point in the stay
	 * "outscanned" (2/20).
	 */
	public void updateContainerStayOutscanForPackingNote(PackingNote packingNote) throws ServerArchipelException {
		// STAYCHANGEDATE is now, while LASTOUTSCANDATE is the note's delivery date and
		// LASTNOTENUMBER its number.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// STAY.formatted(20) writes the stay number into the SQL instead of binding it. A note
		// without a distribution point clears the containers' DISTRIBUTIONPOINT_ID.
		execute("update CONTAINER set PREVSTAY_ID = STAY_ID, STAY_ID = " + STAY.formatted(20) + ", STAYCHANGEDATE = ?, LASTOUTSCANDATE = ?,"
				+ " DISTRIBUTIONPOINT_ID = ?, LASTNOTENUMBER = ?"
				+ " where CONTAINER_ID in (select PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)",
				now, packingNote.getDeliveryDate(), packingNote.getDistributionPoint() != null ? packingNote.getDistributionPoint().getID() : null,
				packingNote.getNoteNumber(), packingNote.getID());
	}

	/** Stores a new tare weight; the retare date is now and the disinfections count restarts. */
	public void updateTareWeightInfo(long containerID, double tareWeight) throws ServerArchipelException {
		// NUMBEROFDESINFECTIONS is reset to 0 together with the retare date, which becomes now.
		execute("update CONTAINER set TAREWEIGHT = ?, LASTRETAREDATE = ?, NUMBEROFDESINFECTIONS = 0 where CONTAINER_ID = ?",
				tareWeight, Timestamp.valueOf(LocalDateTime.now()), containerID);
	}

	/** The number of active containers of the type that are at a distribution point of the customer. */
	public int getCountOfActiveContainersOnSiteAtCustomerForContainerType(long customerID, long containerTypeID) throws ServerArchipelException {
		// Counts containers in stay 2/20 at the customer's points. The active check uses the
		// database date through TRUNC(SYSDATE), whereas getContainerForReTareFlag uses the JVM
		// date.
		Object count = queryValue("select count(*) from CONTAINER CT join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = CT.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ?"
				+ " and CT.CONTAINERTYPE_ID = ? and CT.STAY_ID = " + STAY.formatted(20)
				+ " and (CT.DATEINACTIVE is null or CT.DATEINACTIVE > TRUNC(SYSDATE))", customerID, containerTypeID);
		return count == null ? 0 : ((Number) count).intValue();
	}

	/** Whether a packing note for the distribution point and delivery date already has the container. */
	public boolean existsDeliveryPlannedForSelectedDeliveryDay(long containerID, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		// The extra condition adds a third placeholder, which is bound from containerID.
		return countPlanned(" and PNC.CONTAINER_ID = ?", distributionPointID, deliveryDate, containerID) > 0;
	}

	/** Whether a packing note for the distribution point and delivery date already has a cart. */
	public boolean isSecondIncomingCart(long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		// With no extra condition, any container on a note for the point and date counts.
		return countPlanned("", distributionPointID, deliveryDate) > 0;
	}

	/** Whether the cart is on a packing note of another distribution point for the delivery date. */
	public boolean isCartAlreadyAssigned(long containerID, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
		// Any packing note of another point on that date counts, whatever its status.
		Object count = queryValue(
				"select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
						+ " where PNC.CONTAINER_ID = ? and PN.DISTRIBUTIONPOINT_ID <> ? and PN.DELIVERYDATE = ?",
				containerID, distributionPointID, deliveryDate);
		return count != null && ((Number) count).intValue() > 0;
	}

	/**
	 * extraCondition is appended to the SQL as text, and the callers pass fixed strings. The point
	 * and date are bound at 1 and 2, and the extras from index 3.
	 */
	private long countPlanned(String extraCondition, long distributionPointID, Date deliveryDate, Object... extra) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select count(*) from PACKINGNOTECONTAINER PNC join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID"
					+ " where PN.DISTRIBUTIONPOINT_ID = ? and PN.DELIVERYDATE = ? and PNC.CONTAINER_ID is not null" + extraCondition);
			stmt.setLong(1, distributionPointID);
			stmt.setDate(2, deliveryDate);
			for (int i = 0; i < extra.length; i++) {
				stmt.setObject(3 + i, extra[i]);
			}
			rs = stmt.executeQuery();
			// Returns 0 when there is no row, and the 0 below after a handled exception.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/** The container with the ID for the exchange cart assistant (its type and stay loaded as the container's own), or null. */
	public Container getContainerByIDForECA(long containerID) throws ServerArchipelException {
		// Looks the container up by CONTAINER_ID through select, so its links are read as well;
		// the container type is loaded fully when present.
		List<Container> list = select(SELECT + " where CONTAINER_ID = ?", null, containerID);
		if (!list.isEmpty() && list.get(0).getContainerType() != null) {
			pdContainerType.loadInfo(list.get(0).getContainerType());
		}
		return list.isEmpty() ? null : list.get(0);
	}

	/** The numbers (IDs) of the customer's containers at it that are not among the excluded ones (IDs), for the delivery note's container difference. */
	public List<Integer> getContainersDifferenceForDeliveryNote(long customerID, List<?> excludeContainers) throws ServerArchipelException {
		// The customer ID is bound first. Each excluded entry adds one placeholder and is bound as
		// its ID when it is a PersistentObject, or as given otherwise; for example, IDs 7 and 9
		// give " and C.CONTAINER_ID not in (?, ?)" with params [customerID, 7, 9].
		List<Object> params = new ArrayList<>();
		params.add(customerID);
		StringBuilder notIn = new StringBuilder();
		// A null or empty list adds no not in clause.
		for (Object o : excludeContainers == null ? List.of() : excludeContainers) {
			params.add(o instanceof obvatia.bl.PersistentObject ? ((obvatia.bl.PersistentObject) o).getID() : o);
			notIn.append(notIn.length() == 0 ? "?" : ", ?");
		}
		List<Integer> result = new ArrayList<>();
		for (Long id : DbUtils.queryLongs("select C.CONTAINER_ID from CONTAINER C, DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID"
				+ " and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and D.CUSTOMER_ID = ?" + (notIn.length() > 0 ? " and C.CONTAINER_ID not in (" + notIn + ")" : "") + " order by 1",
				params.toArray())) {
			// The IDs are narrowed to int with intValue.
			result.add(id.intValue());
		}
		return result;
	}

	/** The soil scan state of the container: its previous stay number and whether it is on an open note (one delivered in the future, too). */
	public obvatia.rest.client.dtos.SoilScannedContainerDTO getSoilScannedContainer(long containerID) throws ServerArchipelException {
		obvatia.rest.client.dtos.SoilScannedContainerDTO dto = new obvatia.rest.client.dtos.SoilScannedContainerDTO();
		// Reads the stay number of the container's previous stay, through PREVSTAY_ID.
		dto.setPreviousStayNumber(DbUtils.queryLong(0, "select S.STAYNR from STAY S, CONTAINER C where S.STAY_ID = C.PREVSTAY_ID and C.CONTAINER_ID = ?", containerID));
		// Open notes here are those with status code 10 or 20, whatever their status type.
		String open = "select count(*) from PACKINGNOTECONTAINER PNC, PACKINGNOTE PN, STATUS S where PN.PACKINGNOTE_ID = PNC.PACKINGNOTE_ID and S.STATUS_ID = PN.STATUS_ID"
				+ " and S.CODE in ('10', '20') and PNC.CONTAINER_ID = ?";
		dto.setLinkedToPackingNote(DbUtils.queryLong(0, open, containerID) > 0);
		// Runs the same count, limited to delivery dates after today by the JVM clock.
		dto.setLinkedToPackingNoteWithFutureDeliveryDate(DbUtils.queryLong(0, open + " and PN.DELIVERYDATE > ?", containerID, new java.sql.Date(System.currentTimeMillis())) > 0);
		return dto;
	}

	/** The container goes to the customer's distribution point. */
	public void updateCustomerAndDistributionPoint(long containerID, long customerID, long distributionPointID) throws ServerArchipelException {
		// nvl keeps an existing owner customer, so the owner is set only when it was NULL. A
		// non-positive ID binds NULL, so 0 for the distribution point clears it.
		execute("update CONTAINER set OWNERCUSTOMER_ID = nvl(OWNERCUSTOMER_ID, ?), DISTRIBUTIONPOINT_ID = ? where CONTAINER_ID = ?", customerID > 0 ? customerID : null,
				distributionPointID > 0 ? distributionPointID : null, containerID);
	}
}
