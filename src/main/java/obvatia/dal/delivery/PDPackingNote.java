package obvatia.dal.delivery;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The persistence delegate for {@link PackingNote} objects (table PACKINGNOTE).
 */
@Repository
public class PDPackingNote extends PersistenceDelegate<PackingNote> {

	private static final String SELECT = "select PACKINGNOTE_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, REMARK, REFERENCENUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NOTENUMBER, ORIGIN, STATUS_ID, PRODUCTIONDATE, ORIGINALDATE, WEEK, DAYNUMBER, YEAR, SEQUENCENUMBER, OCCUPANCY, ROUTECONTROL_ID, ROUTE_ID, STOP_ID, STOPNUMBER, CONSIGNMENTNOTE_ID, CUSTOMER_ID, PNREMARK, INPROCESSATWORKSTATION_ID, PARKEDBYEMPLOYEE_ID, CORRECTEDNOTENUMBER, BULKPACKINGNOTE_ID, CONTAINERSCANTIMESTAMP, PARENTPACKINGNOTE_ID, EMPLOYEE_ID, DEPARTMENT_ID, ENDDATEFORUSE, INPROCESSSTARTTIMESTAMP, CLEANRETURN, FREEOFCHARGEREASON_ID, CREATIONTIMESTAMP, PRICESCALCULATED, EMAILMAYBESENT, EMAILSTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, CORRECTCONSIGNMENTNOTE, CORRECTIONFORNOTE_ID, INTERNALPROCESSINGBU_ID, DEADLINE, FOLLOWUPFORREJECTNOTE_ID, CLEANROOMBATCH, NUMBEROFCOLLI, NOOFINVOICEHEADERIDS, INVOICESTATUS, INVOICEHEADER_ID, NOOFLOCKERS, STRAIGHTEVENRETURN, CREATIONSYSTEMUSER_ID, SALESNOTE, SHOWONINVOICEAPPENDIX, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTE";

	public PDPackingNote() {
		TABLENAME = "PACKINGNOTE";
		TABLENAME_ID = "PACKINGNOTE_ID";
		LOAD = SELECT + " where PACKINGNOTE_ID = ?";
		CREATE = "insert into PACKINGNOTE (PACKINGNOTE_ID, DELIVERYDATE, DISTRIBUTIONPOINT_ID, DELIVERYPOINT_ID, PLANTDEPARTMENT_ID, TRANSPORTARTICLE_ID, REMARK, REFERENCENUMBER, PROCESSBUSINESSUNIT_ID, INVOICEBUSINESSUNIT_ID, NOTENUMBER, ORIGIN, STATUS_ID, PRODUCTIONDATE, ORIGINALDATE, WEEK, DAYNUMBER, YEAR, SEQUENCENUMBER, OCCUPANCY, ROUTECONTROL_ID, ROUTE_ID, STOP_ID, STOPNUMBER, CONSIGNMENTNOTE_ID, CUSTOMER_ID, PNREMARK, INPROCESSATWORKSTATION_ID, PARKEDBYEMPLOYEE_ID, CORRECTEDNOTENUMBER, BULKPACKINGNOTE_ID, CONTAINERSCANTIMESTAMP, PARENTPACKINGNOTE_ID, EMPLOYEE_ID, DEPARTMENT_ID, ENDDATEFORUSE, INPROCESSSTARTTIMESTAMP, CLEANRETURN, FREEOFCHARGEREASON_ID, CREATIONTIMESTAMP, PRICESCALCULATED, EMAILMAYBESENT, EMAILSTATUS, TOTALAMOUNT, TOTALAMOUNTEXCLUDINGVAT, CORRECTCONSIGNMENTNOTE, CORRECTIONFORNOTE_ID, INTERNALPROCESSINGBU_ID, DEADLINE, FOLLOWUPFORREJECTNOTE_ID, CLEANROOMBATCH, NUMBEROFCOLLI, NOOFINVOICEHEADERIDS, INVOICESTATUS, INVOICEHEADER_ID, NOOFLOCKERS, STRAIGHTEVENRETURN, CREATIONSYSTEMUSER_ID, SALESNOTE, SHOWONINVOICEAPPENDIX, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(62) + ")";
		STORE = "update PACKINGNOTE set DELIVERYDATE = ?, DISTRIBUTIONPOINT_ID = ?, DELIVERYPOINT_ID = ?, PLANTDEPARTMENT_ID = ?, TRANSPORTARTICLE_ID = ?, REMARK = ?, REFERENCENUMBER = ?, PROCESSBUSINESSUNIT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, NOTENUMBER = ?, ORIGIN = ?, STATUS_ID = ?, PRODUCTIONDATE = ?, ORIGINALDATE = ?, WEEK = ?, DAYNUMBER = ?, YEAR = ?, SEQUENCENUMBER = ?, OCCUPANCY = ?, ROUTECONTROL_ID = ?, ROUTE_ID = ?, STOP_ID = ?, STOPNUMBER = ?, CONSIGNMENTNOTE_ID = ?, CUSTOMER_ID = ?, PNREMARK = ?, INPROCESSATWORKSTATION_ID = ?, PARKEDBYEMPLOYEE_ID = ?, CORRECTEDNOTENUMBER = ?, BULKPACKINGNOTE_ID = ?, CONTAINERSCANTIMESTAMP = ?, PARENTPACKINGNOTE_ID = ?, EMPLOYEE_ID = ?, DEPARTMENT_ID = ?, ENDDATEFORUSE = ?, INPROCESSSTARTTIMESTAMP = ?, CLEANRETURN = ?, FREEOFCHARGEREASON_ID = ?, CREATIONTIMESTAMP = ?, PRICESCALCULATED = ?, EMAILMAYBESENT = ?, EMAILSTATUS = ?, TOTALAMOUNT = ?, TOTALAMOUNTEXCLUDINGVAT = ?, CORRECTCONSIGNMENTNOTE = ?, CORRECTIONFORNOTE_ID = ?, INTERNALPROCESSINGBU_ID = ?, DEADLINE = ?, FOLLOWUPFORREJECTNOTE_ID = ?, CLEANROOMBATCH = ?, NUMBEROFCOLLI = ?, NOOFINVOICEHEADERIDS = ?, INVOICESTATUS = ?, INVOICEHEADER_ID = ?, NOOFLOCKERS = ?, STRAIGHTEVENRETURN = ?, CREATIONSYSTEMUSER_ID = ?, SALESNOTE = ?, SHOWONINVOICEAPPENDIX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?";
		REMOVE = "delete from PACKINGNOTE where PACKINGNOTE_ID = ?";
	}

	/** Binds the columns after the ID, in the order of SELECT; returns the next index. */
	private int bindColumns(PreparedStatement stmt, PackingNote obj, long sysUserID, int idx) throws SQLException {
		stmt.setDate(idx++, obj.getDeliveryDate());
		if (obj.getDistributionPoint() != null) {
			stmt.setLong(idx++, obj.getDistributionPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDeliveryPoint() != null) {
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getPlantDepartment() != null) {
			stmt.setLong(idx++, obj.getPlantDepartment().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getTransportArticle() != null) {
			stmt.setLong(idx++, obj.getTransportArticle().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getRemark());
		stmt.setString(idx++, obj.getReferenceNumber());
		if (obj.getProcessBU() != null) {
			stmt.setLong(idx++, obj.getProcessBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getInvoiceBU() != null) {
			stmt.setLong(idx++, obj.getInvoiceBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, obj.getNoteNumber());
		stmt.setInt(idx++, obj.getOrigin());
		if (obj.getStatus() != null) {
			stmt.setLong(idx++, obj.getStatus().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getProductionDate());
		stmt.setDate(idx++, obj.getOriginalDate());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getDayNumber());
		stmt.setInt(idx++, obj.getYear());
		stmt.setByte(idx++, obj.getSequenceNumber());
		stmt.setShort(idx++, obj.getOccupancy());
		if (obj.getRouteControl() != null) {
			stmt.setLong(idx++, obj.getRouteControl().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getRoute() != null) {
			stmt.setLong(idx++, obj.getRoute().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getStop() != null) {
			stmt.setLong(idx++, obj.getStop().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getStopNumber());
		stmt.setLong(idx++, obj.getConsignmentNoteID());
		if (obj.getCustomer() != null) {
			stmt.setLong(idx++, obj.getCustomer().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setString(idx++, obj.getPnRemark());
		if (obj.getInProcessAtWorkStation() != null) {
			stmt.setLong(idx++, obj.getInProcessAtWorkStation().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getParkedByEmployee() != null) {
			stmt.setLong(idx++, obj.getParkedByEmployee().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setLong(idx++, obj.getCorrectedNoteNumber());
		stmt.setLong(idx++, obj.getBulkPackingNoteID());
		stmt.setTimestamp(idx++, obj.getContainerScanTimestamp());
		if (obj.getParentPackingNote() != null) {
			stmt.setLong(idx++, obj.getParentPackingNote().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getEmployee() != null) {
			stmt.setLong(idx++, obj.getEmployee().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		if (obj.getDepartment() != null) {
			stmt.setLong(idx++, obj.getDepartment().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setDate(idx++, obj.getEndDateForUse());
		stmt.setTimestamp(idx++, obj.getInProcessStartTimestamp());
		stmt.setString(idx++, obj.isCleanReturn() ? "Y" : "N");
		if (obj.getFreeOfChargeReason() != null) {
			stmt.setLong(idx++, obj.getFreeOfChargeReason().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setString(idx++, obj.isPricesCalculated() ? "Y" : "N");
		stmt.setString(idx++, obj.isEmailMayBeSent() ? "Y" : "N");
		stmt.setInt(idx++, obj.getEmailStatus());
		stmt.setDouble(idx++, obj.getTotalAmount());
		stmt.setDouble(idx++, obj.getTotalAmountExcludingVat());
		stmt.setString(idx++, obj.isCorrectConsignmentNote() ? "Y" : "N");
		stmt.setLong(idx++, obj.getCorrectionForNoteID());
		if (obj.getInternalProcessingBU() != null) {
			stmt.setLong(idx++, obj.getInternalProcessingBU().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setTime(idx++, obj.getDeadline());
		stmt.setLong(idx++, obj.getFollowUpForRejectNoteID());
		stmt.setString(idx++, obj.isCleanroomBatch() ? "Y" : "N");
		stmt.setLong(idx++, obj.getNumberOfColli());
		stmt.setInt(idx++, obj.getNoOfInvoiceHeaderIds());
		stmt.setInt(idx++, obj.getInvoiceStatus());
		if (obj.getInvoiceHeaderShortCut() != null) {
			stmt.setLong(idx++, obj.getInvoiceHeaderShortCut().getID());
		} else {
			stmt.setNull(idx++, Types.NUMERIC);
		}
		stmt.setInt(idx++, obj.getNoOfLockers());
		stmt.setString(idx++, obj.isStraightEvenReturn() ? "Y" : "N");
		stmt.setLong(idx++, obj.getCreationSystemUserID());
		stmt.setString(idx++, obj.getSalesNote());
		stmt.setString(idx++, obj.isShowOnInvoiceAppendix() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		return idx;
	}

	/** Reads the columns of SELECT from the current row into the object. */
	private void readColumns(ResultSet rs, PackingNote obj) throws SQLException {
		int idx = 2;
		obj.setDeliveryDate(rs.getDate(idx++));
		long distributionPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDistributionPoint(new DistributionPoint(distributionPointID));
		}
		long deliveryPointID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		}
		long plantDepartmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setPlantDepartment(new PlantDepartment(plantDepartmentID));
		}
		long transportArticleID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setTransportArticle(new TransportArticle(transportArticleID));
		}
		obj.setRemark(rs.getString(idx++));
		obj.setReferenceNumber(rs.getString(idx++));
		long processBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setProcessBU(new BusinessUnit(processBUID));
		}
		long invoiceBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceBU(new BusinessUnit(invoiceBUID));
		}
		obj.setNoteNumber(rs.getLong(idx++));
		obj.setOrigin(rs.getInt(idx++));
		long statusID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStatus(new Status(statusID));
		}
		obj.setProductionDate(rs.getDate(idx++));
		obj.setOriginalDate(rs.getDate(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setDayNumber(rs.getInt(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setSequenceNumber(rs.getByte(idx++));
		obj.setOccupancy(rs.getShort(idx++));
		long routeControlID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRouteControl(new RouteControl(routeControlID));
		}
		long routeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setRoute(new Route(routeID));
		}
		long stopID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setStop(new Stop(stopID));
		}
		obj.setStopNumber(rs.getInt(idx++));
		obj.setConsignmentNoteID(rs.getLong(idx++));
		long customerID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setCustomer(new Customer(customerID));
		}
		obj.setPnRemark(rs.getString(idx++));
		long inProcessAtWorkStationID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInProcessAtWorkStation(new Workstation(inProcessAtWorkStationID));
		}
		long parkedByEmployeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setParkedByEmployee(new Employee(parkedByEmployeeID));
		}
		obj.setCorrectedNoteNumber(rs.getLong(idx++));
		obj.setBulkPackingNoteID(rs.getLong(idx++));
		obj.setContainerScanTimestamp(rs.getTimestamp(idx++));
		long parentPackingNoteID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setParentPackingNote(new PackingNote(parentPackingNoteID));
		}
		long employeeID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setEmployee(new Employee(employeeID));
		}
		long departmentID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setDepartment(new Department(departmentID));
		}
		obj.setEndDateForUse(rs.getDate(idx++));
		obj.setInProcessStartTimestamp(rs.getTimestamp(idx++));
		obj.setCleanReturn("Y".equals(rs.getString(idx++)));
		long freeOfChargeReasonID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setFreeOfChargeReason(new ReasonCode(freeOfChargeReasonID));
		}
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setPricesCalculated("Y".equals(rs.getString(idx++)));
		obj.setEmailMayBeSent("Y".equals(rs.getString(idx++)));
		obj.setEmailStatus(rs.getInt(idx++));
		obj.setTotalAmount(rs.getDouble(idx++));
		obj.setTotalAmountExcludingVat(rs.getDouble(idx++));
		obj.setCorrectConsignmentNote("Y".equals(rs.getString(idx++)));
		obj.setCorrectionForNoteID(rs.getLong(idx++));
		long internalProcessingBUID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInternalProcessingBU(new BusinessUnit(internalProcessingBUID));
		}
		obj.setDeadline(rs.getTime(idx++));
		obj.setFollowUpForRejectNoteID(rs.getLong(idx++));
		obj.setCleanroomBatch("Y".equals(rs.getString(idx++)));
		obj.setNumberOfColli(rs.getLong(idx++));
		obj.setNoOfInvoiceHeaderIds(rs.getInt(idx++));
		obj.setInvoiceStatus(rs.getInt(idx++));
		long invoiceHeaderShortCutID = rs.getLong(idx++);
		if (!rs.wasNull()) {
			obj.setInvoiceHeaderShortCut(new InvoiceHeader(invoiceHeaderShortCutID));
		}
		obj.setNoOfLockers(rs.getInt(idx++));
		obj.setStraightEvenReturn("Y".equals(rs.getString(idx++)));
		obj.setCreationSystemUserID(rs.getLong(idx++));
		obj.setSalesNote(rs.getString(idx++));
		obj.setShowOnInvoiceAppendix("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx));
	}

	@Override
	public long create(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "PACKINGNOTE");
		stmt.setLong(1, id);
		obj.setID(id);
		bindColumns(stmt, obj, sysUserID, 2);
		stmt.execute();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, PackingNote obj, long sysUserID) throws Exception {
		int idx = bindColumns(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PackingNote obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new NoDataFoundException("PACKINGNOTE " + obj.getID() + " not found");
			}
			readColumns(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public List<PackingNote> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String sqlWhere = getSQLWhere(sc);
		return select(SELECT + (sqlWhere != null ? " where " + sqlWhere : "") + " order by PACKINGNOTE_ID", sqlWhere != null ? sc : null);
	}

	/** Runs a select of the SELECT columns, binding the criteria when given. */
	private List<PackingNote> select(String sqlStatement, SelectionCriteria sc, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<PackingNote> result = new ArrayList<>();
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
				PackingNote obj = new PackingNote(rs.getLong(1));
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
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}


	/** Statuses are looked up by type and code inside the SQL. */
	private static final String STATUS_PN = "(select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '%s')";

	private PDPackingNoteContainer pdPackingNoteContainer;

	@org.springframework.beans.factory.annotation.Autowired
	public void setPdPackingNoteContainer(PDPackingNoteContainer pdPackingNoteContainer) {
		this.pdPackingNoteContainer = pdPackingNoteContainer;
	}

	private static String inList(List<?> ids) {
		return ids.isEmpty() ? "(null)" : "(" + getParams(ids.size()) + ")";
	}

	private List<Long> ids(String sqlStatement, Object... params) throws ServerArchipelException {
		List<Long> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sqlStatement);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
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

	/** Sets the number of colli of the packing note to the number of its containers. */
	public void autoAdjustNumberOfColli(long packingNoteID) throws ServerArchipelException {
		execute("update PACKINGNOTE set NUMBEROFCOLLI = (select count(*) from PACKINGNOTECONTAINER PNC where PNC.PACKINGNOTE_ID = ?)"
				+ " where PACKINGNOTE_ID = ?", packingNoteID, packingNoteID);
	}

	public void updateNumberOfColli(PackingNote packingNote) throws ServerArchipelException {
		execute("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", packingNote.getNumberOfColli(), packingNote.getID());
	}

	public Date getDeliveryDate(long packingNoteID) throws ServerArchipelException {
		return (Date) queryValue("select DELIVERYDATE from PACKINGNOTE where PACKINGNOTE_ID = ?", packingNoteID);
	}

	/** The next note number of the business unit, from its sequence SEQ_PACKINGNOTE_<code>, else from SEQ_PACKINGNOTENUMBER. */
	public long getNoteNumber(String businessUnitCode) throws ServerArchipelException {
		String seqName = "SEQ_PACKINGNOTE_" + businessUnitCode;
		return existsSequence(seqName) ? getSequenceNextVal(seqName) : getSequenceNextVal("SEQ_PACKINGNOTENUMBER");
	}

	/** The packing note with the note number, with its lines' containers when asked; null when there is none. */
	public PackingNote getPackingNoteForResource(long noteNumber, boolean loadContainers) throws ServerArchipelException {
		List<PackingNote> notes = select(SELECT + " where NOTENUMBER = ?", null, noteNumber);
		if (notes.isEmpty()) {
			return null;
		}
		PackingNote packingNote = notes.get(0);
		if (loadContainers) {
			packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));
		}
		return packingNote;
	}

	/** The containers of the packing note; with onlyWithContainer, only the entries that have a container. */
	public List<PackingNoteContainer> getAllPNContainers(long packingNoteID, boolean onlyWithContainer) throws ServerArchipelException {
		List<PackingNoteContainer> result = pdPackingNoteContainer.loadAll(packingNoteID);
		if (onlyWithContainer) {
			result.removeIf(pnc -> pnc.getContainer() == null);
		}
		return result;
	}

	/** Parks the packing note: it goes back to status PN/10 and is no longer in process at a workstation. */
	public void parkPackingNote(long packingNoteID) throws ServerArchipelException {
		execute("update PACKINGNOTE set STATUS_ID = " + STATUS_PN.formatted("10") + ", INPROCESSATWORKSTATION_ID = null,"
				+ " PARKEDBYEMPLOYEE_ID = (select SU.EMPLOYEE_ID from SYSTEMUSER SU where SU.SYSTEMUSER_ID = ?) where PACKINGNOTE_ID = ?",
				getSysUserID(), packingNoteID);
	}

	/**
	 * Marks the packing note as in process at the workstation, or releases it; returns the
	 * workstation that now has it, or null.
	 */
	public Workstation updateInProcessAtWorkstation(long packingNoteID, long workstationID, boolean inProcess) throws ServerArchipelException {
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTTIMESTAMP = ? where PACKINGNOTE_ID = ?",
				inProcess ? workstationID : null, inProcess ? Timestamp.valueOf(LocalDateTime.now()) : null, packingNoteID);
		return inProcess ? new Workstation(workstationID) : null;
	}

	/** Releases the packing notes in process at the workstation. */
	public void unlockPNsInProcessAtWorkstation(long workstationID) throws ServerArchipelException {
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = null where INPROCESSATWORKSTATION_ID = ?", workstationID);
	}

	public void updatePackingNoteStatus(long packingNoteID, long statusID) throws ServerArchipelException {
		execute("update PACKINGNOTE set STATUS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTE_ID = ?",
				statusID, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), packingNoteID);
	}

	public void updatePackingNoteStatusForList(List<Long> packingNoteIDs, long statusID) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			updatePackingNoteStatus(packingNoteID, statusID);
		}
	}

	/** Puts the packing note in status PN/20 (in progress). */
	public void updatePackingNoteStatusInProgress(long packingNoteID) throws ServerArchipelException {
		execute("update PACKINGNOTE set STATUS_ID = " + STATUS_PN.formatted("20") + " where PACKINGNOTE_ID = ?", packingNoteID);
	}

	public void updateEmployeeID(List<Long> packingNoteIDs, long employeeID) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set EMPLOYEE_ID = ? where PACKINGNOTE_ID = ?", employeeID, packingNoteID);
		}
	}

	public void updateEmailStatusInBatch(List<Long> packingNoteIDs, int emailStatus) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set EMAILSTATUS = ? where PACKINGNOTE_ID = ?", emailStatus, packingNoteID);
		}
	}

	/** The customer ID of the packing note, through its distribution point and department. */
	public long getCustomerForPackingNote(long packingNoteID) throws ServerArchipelException {
		Object customerID = queryValue("select D.CUSTOMER_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where PN.PACKINGNOTE_ID = ?", packingNoteID);
		return customerID == null ? -1 : ((Number) customerID).longValue();
	}

	/** The language of the customer of the packing note, or null. */
	public Language getLanguageFromPackingNoteID(long packingNoteID) throws ServerArchipelException {
		Object languageID = queryValue("select C.LANGUAGE_ID from PACKINGNOTE PN join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
				+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID where PN.PACKINGNOTE_ID = ?",
				packingNoteID);
		return languageID == null ? null : new Language(((Number) languageID).longValue());
	}

	/** Whether a signature or a proof of visit was recorded for the packing note with the note number. */
	public boolean existsSignatureOrProofOfVisitForPN(long noteNumber) throws ServerArchipelException {
		Object count = queryValue("select count(*) from PACKINGNOTE where NOTENUMBER = ? and (SIGNATURE_ID is not null or PROOFOFVISIT = 'Y')", noteNumber);
		return count != null && ((Number) count).intValue() > 0;
	}

	/** The IDs of the packing notes of the route control. */
	public List<Long> getDeliveryNotesForRouteControl(long routeControlID) throws ServerArchipelException {
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where ROUTECONTROL_ID = ? order by NOTENUMBER", routeControlID);
	}

	/** The packing notes of a bulk packing note (the bulk note itself included) for container packing. */
	public List<PackingNote> getPackingNotesForContainerPacking(long noteNumber) throws ServerArchipelException {
		return select(SELECT + " where NOTENUMBER = ? or BULKPACKINGNOTE_ID in (select P.PACKINGNOTE_ID from PACKINGNOTE P where P.NOTENUMBER = ?)"
				+ " order by NOTENUMBER", null, noteNumber, noteNumber);
	}

	/** Marks the packing note and the notes of its bulk note as in process at the session's workstation. */
	public void lockPNsForContainerPacking(long packingNoteID) throws ServerArchipelException {
		execute("update PACKINGNOTE set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTTIMESTAMP = ? where PACKINGNOTE_ID = ? or BULKPACKINGNOTE_ID = ?",
				getSession().getWorkstationID(), Timestamp.valueOf(LocalDateTime.now()), packingNoteID, packingNoteID);
	}

	/** Gives the packing note the delivery date, route control, stop and stop number of the bulk packing note. */
	public void updatePackingNoteDeliveryDateAndRoute(long bulkPackingNoteID, long packingNoteID) throws ServerArchipelException {
		execute("update PACKINGNOTE PN set (DELIVERYDATE, ROUTECONTROL_ID, STOP_ID, STOPNUMBER) ="
				+ " (select B.DELIVERYDATE, B.ROUTECONTROL_ID, B.STOP_ID, B.STOPNUMBER from PACKINGNOTE B where B.PACKINGNOTE_ID = ?)"
				+ " where PN.PACKINGNOTE_ID = ?", bulkPackingNoteID, packingNoteID);
	}

	/** The packing notes with their delivery point (ID and customer). */
	public List<PackingNote> getPackingNotesWithDeliveryPoints(List<Long> packingNoteIDs) throws ServerArchipelException {
		List<PackingNote> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select PN.PACKINGNOTE_ID, PN.NOTENUMBER, DP.DELIVERYPOINT_ID, DP.CUSTOMER_ID"
					+ " from PACKINGNOTE PN join DELIVERYPOINT DP on DP.DELIVERYPOINT_ID = PN.DELIVERYPOINT_ID where PN.PACKINGNOTE_ID in " + inList(packingNoteIDs));
			for (int i = 0; i < packingNoteIDs.size(); i++) {
				stmt.setLong(i + 1, packingNoteIDs.get(i));
			}
			rs = stmt.executeQuery();
			Map<Long, DeliveryPoint> deliveryPoints = new HashMap<>();
			while (rs.next()) {
				PackingNote packingNote = new PackingNote(rs.getLong(1));
				packingNote.setNoteNumber(rs.getLong(2));
				long deliveryPointID = rs.getLong(3);
				long customerID = rs.getLong(4);
				// One object per delivery point, so the notes can be grouped on it.
				packingNote.setDeliveryPoint(deliveryPoints.computeIfAbsent(deliveryPointID, id -> {
					DeliveryPoint deliveryPoint = new DeliveryPoint(id);
					deliveryPoint.setCustomer(new Customer(customerID));
					return deliveryPoint;
				}));
				result.add(packingNote);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** The other packing notes of the route control that share a container with the given notes. */
	public List<Long> getOtherPackingNotesLinkedToContainerAndRouteControl(List<Long> packingNoteIDs, long routeControlID) throws ServerArchipelException {
		List<Object> params = new ArrayList<>(packingNoteIDs);
		params.add(routeControlID);
		params.addAll(packingNoteIDs);
		return ids("select distinct PNC.PACKINGNOTE_ID from PACKINGNOTECONTAINER PNC where PNC.CONTAINER_ID in"
				+ " (select C.CONTAINER_ID from PACKINGNOTECONTAINER C where C.PACKINGNOTE_ID in " + inList(packingNoteIDs) + ")"
				+ " and PNC.PACKINGNOTE_ID in (select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ?)"
				+ " and PNC.PACKINGNOTE_ID not in " + inList(packingNoteIDs), params.toArray());
	}

	/** Links the packing notes to the route control and stop. */
	public void linkPackingNotesToRouteAndStop(List<Long> packingNoteIDs, long routeControlID, Stop stop) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set ROUTECONTROL_ID = ?, STOP_ID = ?, STOPNUMBER = ? where PACKINGNOTE_ID = ?",
					routeControlID, stop != null ? stop.getID() : null, stop != null ? stop.getStopNumber() : null, packingNoteID);
		}
	}

	public void unlinkPackingNoteFromRoute(List<Long> packingNoteIDs) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where PACKINGNOTE_ID = ?", packingNoteID);
		}
	}

	/** The IDs of the packing notes per stop, for the stops. */
	public Map<Long, List<Long>> getPackingNotesPerStop(List<Stop> stops) throws ServerArchipelException {
		Map<Long, List<Long>> result = new HashMap<>();
		for (Stop stop : stops) {
			result.put(stop.getID(), getPackingNotesToMove(stop.getID()));
		}
		return result;
	}

	/** The IDs of the packing notes of the stop. */
	public List<Long> getPackingNotesToMove(long stopID) throws ServerArchipelException {
		return ids("select PACKINGNOTE_ID from PACKINGNOTE where STOP_ID = ? order by NOTENUMBER", stopID);
	}

	/** Detaches the packing notes of the cancelled stop from it and its route control. */
	public void updatePackingNotesForCancelStop(long stopID) throws ServerArchipelException {
		execute("update PACKINGNOTE set ROUTECONTROL_ID = null, STOP_ID = null, STOPNUMBER = null where STOP_ID = ?", stopID);
	}

	public void updatePackingNotesForCancelStop(List<Stop> stops) throws ServerArchipelException {
		for (Stop stop : stops) {
			updatePackingNotesForCancelStop(stop.getID());
		}
	}

	/**
	 * Moves the packing notes of a stop to the new stop of the destination route control, with the
	 * new delivery date; a stop number of 0 keeps the number of the new stop.
	 */
	public void updatePackingNotesForMoveStop(long oldStopID, long newStopID, RouteControl routeControl, int stopNumber, Date deliveryDate)
			throws ServerArchipelException {
		execute("update PACKINGNOTE set STOP_ID = ?, ROUTECONTROL_ID = ?, DELIVERYDATE = ?,"
				+ " STOPNUMBER = case when ? = 0 then (select S.STOPNUMBER from STOP S where S.STOP_ID = ?) else ? end where STOP_ID = ?",
				newStopID, routeControl != null ? routeControl.getID() : null, deliveryDate, stopNumber, newStopID, stopNumber, oldStopID);
	}

	public void updatePackingNotesForStopNumber(long stopID, int stopNumber) throws ServerArchipelException {
		execute("update PACKINGNOTE set STOPNUMBER = ? where STOP_ID = ?", stopNumber, stopID);
	}

	public void updatePackingNoteWithStop(long packingNoteID, Stop stop) throws ServerArchipelException {
		execute("update PACKINGNOTE set STOP_ID = ?, STOPNUMBER = ?, ROUTECONTROL_ID = ? where PACKINGNOTE_ID = ?",
				stop.getID(), stop.getStopNumber(), stop.getRouteControl() != null ? stop.getRouteControl().getID() : null, packingNoteID);
	}

	/**
	 * Writes one fixed-width line per delivered line of the plant's processed packing notes that are
	 * not exported yet: delivery date, customer number, product code, quantity and note number.
	 * Returns the number of lines written; each line is also written to the log.
	 */
	public long getPackingNotesForExportToDelNote(Plant plant, OutputStreamWriter osw, FileWriter log) throws ServerArchipelException {
		long count = 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select PN.DELIVERYDATE, C.CUSTOMERNUMBER, P.CODE, PNL.DELIVEREDAMOUNT, PN.NOTENUMBER"
					+ " from PACKINGNOTE PN join PACKINGNOTELINE PNL on PNL.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID"
					+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID"
					+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID"
					+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID"
					+ " where BU.PLANT_ID = ? and PN.EXPORTED is null and PN.STATUS_ID = " + STATUS_PN.formatted("30")
					+ " and PNL.DELIVEREDAMOUNT <> 0 order by PN.NOTENUMBER, P.CODE");
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("MM-dd-yyyy");
			while (rs.next()) {
				String line = String.format("%-10s %-10s %-15s %10d %12d", sdf.format(rs.getDate(1)), rs.getString(2), rs.getString(3),
						rs.getLong(4), rs.getLong(5));
				osw.write(line + "\r\n");
				if (log != null) {
					log.write(line + "\r\n");
				}
				count++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return count;
	}

	/** Marks the plant's processed packing notes as exported. */
	public void updateExportedPackingNotes(Plant plant) throws ServerArchipelException {
		execute("update PACKINGNOTE PN set EXPORTED = ? where PN.EXPORTED is null and PN.STATUS_ID = " + STATUS_PN.formatted("30")
				+ " and PN.PROCESSBUSINESSUNIT_ID in (select BU.BUSINESSUNIT_ID from BUSINESSUNIT BU where BU.PLANT_ID = ?)",
				Timestamp.valueOf(LocalDateTime.now()), plant.getID());
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "origin":
			return "PACKINGNOTE.ORIGIN";
		case "statuscode":
			return "(select S.CODE from STATUS S where S.STATUS_ID = PACKINGNOTE.STATUS_ID)";
		case "bulkpackingnote":
			return "PACKINGNOTE.BULKPACKINGNOTE_ID";
		case "noteNumber":
			return "PACKINGNOTE.NOTENUMBER";
		case "deliveryDate":
			return "PACKINGNOTE.DELIVERYDATE";
		default:
			return null;
		}
	}

	/** The packing notes that match the criteria, with their containers when asked. */
	public List<PackingNote> getCollection(SelectionCriteria sc, boolean loadContainers) throws ServerArchipelException {
		List<PackingNote> result = getCollection(sc);
		if (loadContainers) {
			for (PackingNote packingNote : result) {
				packingNote.setAllPNContainers(pdPackingNoteContainer.loadAll(packingNote.getID()));
			}
		}
		return result;
	}

	/** The correction notes (origin 7) of the customer for the delivery date that are not on a consignment note yet. */
	public List<PackingNote> getNotesForBulkConsignment(long customerID, Date deliveryDate) throws ServerArchipelException {
		return select(SELECT + " where CUSTOMER_ID = ? and DELIVERYDATE = ? and CORRECTIONFORNOTE_ID > 0 and CONSIGNMENTNOTE_ID is null"
				+ " order by NOTENUMBER", null, customerID, deliveryDate);
	}

	/** Puts the packing notes on the consignment note. */
	public void setNotesForConsignment(List<PackingNote> packingNotes, long consignmentNoteID) throws ServerArchipelException {
		for (PackingNote packingNote : packingNotes) {
			execute("update PACKINGNOTE set CONSIGNMENTNOTE_ID = ? where PACKINGNOTE_ID = ?", consignmentNoteID, packingNote.getID());
			packingNote.setConsignmentNoteID(consignmentNoteID);
		}
	}

	public void updateNumberOfColli(List<Long> packingNoteIDs, long numberOfColli) throws ServerArchipelException {
		for (Long packingNoteID : packingNoteIDs) {
			execute("update PACKINGNOTE set NUMBEROFCOLLI = ? where PACKINGNOTE_ID = ?", numberOfColli, packingNoteID);
		}
	}
}
