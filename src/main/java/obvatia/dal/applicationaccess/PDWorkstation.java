/*
 * Maps Workstation objects to WORKSTATION rows, which hold many client settings, and answers the
 * station-level questions of the client. The column lists are built from SETTINGS, so the insert,
 * update, setValues and fill all depend on one fixed column order. create and store also write the
 * optional WORKSTATIONEXTRAINFO row, and loadDetails reads it back together with the local print
 * server. Every list query goes through select, which appends a where clause, binds positional
 * parameters, orders by CODE and then ID, and builds full objects with fill. The remaining methods
 * are single statements through DbUtils or PDMenu.ids on related tables.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.CountInfo;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.ReportServerCluster;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.WorkstationExtraInfo;
import obvatia.bl.ors.DTOOrLabelsPerWorkstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.WorkstationBoxPosition;
import obvatia.bl.scan.SignalLightsPosition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Persistence for WORKSTATION rows: a client station (CODE, the computer name it logs in with) of a
 * plant, business unit and plant department, printing through an optional report server cluster.
 */
@Repository
public class PDWorkstation extends PersistenceDelegate<Workstation> {

	/** The workstation's settings for the client, in the order that setValues binds them and fill reads them. */
	private static final String SETTINGS = "TIMEZONE, TOUCHSCREEN, CONFIRMCLOSING, DELNOTEHISTORYCONSULT, DELNOTEALLPLANTDEPARTMENTS, ALLOWSCANCONTAINERS, "
			+ "DELNOTERECORDWEIGHT, DELNOTEALLOWADDPRODUCTS, PRINTPARKNOTE, DELNOTEREQEMPLOYEENUMBER, LOCALPRINTSERVER_ID, PRINTCONTAINERSTICKER, "
			+ "CONTAINERSTICKERPRINTMOMENT, CONTAINERSCANMOMENT, WEIGHTCAPTUREMOMENT, KEYBOARDSCANNERATTACHED, PRINTSOILRECEPTIONTICKET, WEIGHTSOIL, "
			+ "AUTOCONFCAPTUREWEIGHT, AUTOCONFCUSTCHANGE, DEFAULTSOILWEIGHINGTYPE, SOILCOUNTMETHOD, MULTIREADOPERATIONMODE, TAGVALIDATIONINTERVAL, "
			+ "TAGVALIDATIONMAXBATCHSIZE, CONFIRMMULTIREADSCANS, MINIMUMTIMESTABLETAGCOUNT, UHFCLEARSCREENDELAYTIME, OUTSCANPOOLITEMS";

	/**
	 * Positions: 1 ID, 2 CODE, 3 DESCRIPTION, 4 plant, 5 business unit, 6 plant department, 7
	 * report server cluster, 8 system user, 9 TIMESTAMP, 10 the business unit's plant from the
	 * subselect, and 11 DELNOTEPRINTANDPROCESSING. SETTINGS then fills 12 to 40.
	 */
	private static final String COLUMNS = "W.WORKSTATION_ID, W.CODE, W.DESCRIPTION, W.PLANT_ID, W.BUSINESSUNIT_ID, W.PLANTDEPARTMENT_ID, "
			+ "W.REPORTSERVERCLUSTER_ID, W.SYSTEMUSER_ID, W.TIMESTAMP, (select B.PLANT_ID from BUSINESSUNIT B where B.BUSINESSUNIT_ID = W.BUSINESSUNIT_ID), W.DELNOTEPRINTANDPROCESSING, "
			+ SETTINGS;

	@Autowired
	private PDReportServerCluster pdReportServerCluster;
	@Autowired
	private PDWorkstationExtraInfo pdWorkstationExtraInfo;
	@Autowired
	private PDLocalPrintServer pdLocalPrintServer;

	public PDWorkstation() {
		// There are 39 placeholders: the 8 leading columns, the 29 SETTINGS columns, and
		// SYSTEMUSER_ID and TIMESTAMP.
		CREATE = "insert into WORKSTATION (WORKSTATION_ID, CODE, DESCRIPTION, PLANT_ID, BUSINESSUNIT_ID, PLANTDEPARTMENT_ID, REPORTSERVERCLUSTER_ID, "
				+ "DELNOTEPRINTANDPROCESSING, " + SETTINGS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(39) + ")";
		// Each comma in SETTINGS becomes " = ?,", and the last column gets " = ?" appended. For
		// example, "TIMEZONE, TOUCHSCREEN" becomes "TIMEZONE = ?, TOUCHSCREEN = ?". setValues
		// fills indices 1 to 38, and the ID is bound at 39.
		STORE = "update WORKSTATION set CODE = ?, DESCRIPTION = ?, PLANT_ID = ?, BUSINESSUNIT_ID = ?, PLANTDEPARTMENT_ID = ?, REPORTSERVERCLUSTER_ID = ?, "
				+ "DELNOTEPRINTANDPROCESSING = ?, " + SETTINGS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?";
		LOAD = "select " + COLUMNS + " from WORKSTATION W where W.WORKSTATION_ID = ?";
		REMOVE = "delete from WORKSTATION where WORKSTATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, Workstation po, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WORKSTATION");
		stmt.setLong(1, id);
		// setValues fills indices 2 to 39 after the ID at 1.
		setValues(stmt, 2, po, sysUserID);
		stmt.executeUpdate();
		po.setID(id);
		// The extra info is written only after the new ID is set on the object, because its row
		// uses the workstation's ID.
		storeExtraInfo(po);
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Workstation po, long sysUserID) throws Exception {
		int index = setValues(stmt, 1, po, sysUserID);
		stmt.setLong(index, po.getID());
		// If no row has the ID, an SQLException with vendor code 1403 is thrown, and the extra
		// info is not written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		storeExtraInfo(po);
	}

	/** The workstation's extra settings (WORKSTATIONEXTRAINFO, the row's ID is the workstation's), when it has them. */
	private void storeExtraInfo(Workstation po) throws ServerArchipelException {
		WorkstationExtraInfo extraInfo = po.getWorkstationExtraInfo();
		if (extraInfo == null) {
			return;
		}
		// The ID is set before the count so that the existence check and the store both address
		// the workstation's row. The count decides between update and insert.
		extraInfo.setID(po.getID());
		if (DbUtils.queryLong(0, "select count(*) from WORKSTATIONEXTRAINFO where WORKSTATIONEXTRAINFO_ID = ?", po.getID()) > 0) {
			pdWorkstationExtraInfo.store(extraInfo);
		} else {
			pdWorkstationExtraInfo.create(extraInfo);
		}
	}

	/** The extra settings (none stored: empty ones) and the local print server of the workstation. */
	@Override
	public void loadDetails(Workstation po) throws ServerArchipelException {
		// If no row exists, the workstation still gets an extra-info object, which carries only
		// its ID.
		WorkstationExtraInfo extraInfo = new WorkstationExtraInfo(po.getID());
		if (DbUtils.queryLong(0, "select count(*) from WORKSTATIONEXTRAINFO where WORKSTATIONEXTRAINFO_ID = ?", po.getID()) > 0) {
			pdWorkstationExtraInfo.loadInfo(extraInfo);
		}
		po.setWorkstationExtraInfo(extraInfo);
		// fill creates a local print server that holds only its ID. Here it is filled in place
		// with the full data.
		if (po.getLocalPrintServer() != null) {
			pdLocalPrintServer.loadInfo(po.getLocalPrintServer());
		}
	}

	/**
	 * The bind order must match CREATE and STORE: the 7 leading values, then the 29 settings in
	 * SETTINGS order, then the system user and time. It returns the next free index, which is 40
	 * when starting at 2 and 39 when starting at 1.
	 */
	private static int setValues(PreparedStatement stmt, int index, Workstation po, long sysUserID) throws SQLException {
		stmt.setString(index++, po.getCode());
		stmt.setString(index++, po.getDescription());
		// setObject takes the Long from idOf, which is null for a missing reference.
		stmt.setObject(index++, idOf(po.getPlant()));
		stmt.setObject(index++, idOf(po.getBusinessUnit()));
		stmt.setObject(index++, idOf(po.getPlantDepartment()));
		stmt.setObject(index++, idOf(po.getReportServerCluster()));
		stmt.setInt(index++, po.getDelNotePrintAndProcessing());
		stmt.setString(index++, po.getTimezone());
		stmt.setString(index++, po.isTouchScreenConnected() ? "Y" : "N");
		stmt.setString(index++, po.isConfirmClosingClient() ? "Y" : "N");
		stmt.setInt(index++, po.getDelNoteHistoryConsult());
		stmt.setInt(index++, po.getDelNoteAllPlantDepartments());
		stmt.setString(index++, po.isAllowScanContainers() ? "Y" : "N");
		stmt.setString(index++, po.isDelNoteRecordWeight() ? "Y" : "N");
		stmt.setInt(index++, po.getDelNoteAllowAddProducts());
		stmt.setString(index++, po.isPrintParkNote() ? "Y" : "N");
		stmt.setString(index++, po.isDelNoteReqEmployeeNumber() ? "Y" : "N");
		stmt.setObject(index++, idOf(po.getLocalPrintServer()));
		stmt.setString(index++, po.isPrintContainerSticker() ? "Y" : "N");
		stmt.setInt(index++, po.getContainerStickerPrintMoment());
		stmt.setInt(index++, po.getContainerScanMoment());
		stmt.setInt(index++, po.getWeightCaptureMoment());
		stmt.setString(index++, po.isKeyboardScannerAttached() ? "Y" : "N");
		stmt.setString(index++, po.isPrintSoilReceptionTicket() ? "Y" : "N");
		stmt.setString(index++, po.isWeightSoil() ? "Y" : "N");
		stmt.setString(index++, po.isAutoConfCaptureWeight() ? "Y" : "N");
		stmt.setString(index++, po.isAutoConfCustChange() ? "Y" : "N");
		stmt.setInt(index++, po.getDefaultSoilWeighingType());
		stmt.setInt(index++, po.getSoilCountMethod());
		stmt.setInt(index++, po.getMultiReadOperationMode());
		stmt.setLong(index++, po.getTagValidationInterval());
		stmt.setLong(index++, po.getTagValidationMaxBatchSize());
		stmt.setString(index++, po.isConfirmMultiReadScans() ? "Y" : "N");
		stmt.setLong(index++, po.getMinimumTimeStableTagCount());
		stmt.setInt(index++, po.getUhfClearScreenDelayTime());
		stmt.setInt(index++, po.getOutscanPoolItems());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * Returns null for a missing object. Otherwise it returns the object's ID as a Long.
	 */
	private static Long idOf(PersistentObject po) {
		return po == null ? null : po.getID();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Workstation po) throws Exception {
		stmt.setLong(1, po.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			fill(rs, po);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static Workstation fill(ResultSet rs, Workstation ws) throws SQLException {
		// fill also sets the ID from column 1, because select passes in new, empty Workstation
		// objects.
		ws.setID(rs.getLong(1));
		ws.setCode(rs.getString(2));
		ws.setDescription(rs.getString(3));
		// A NULL plant or business unit reads as 0, so these references are never null. Only the
		// plant department, the cluster and the local print server become null on NULL.
		ws.setPlant(new Plant(rs.getLong(4)));
		ws.setBusinessUnit(new BusinessUnit(rs.getLong(5)));
		ws.getBusinessUnit().setPlant(new Plant(rs.getLong(10))); // the plant of the business unit, as the web/mobile login loads it
		long plantDepartmentID = rs.getLong(6);
		// wasNull must follow the getLong call straight away, because getLong returns 0 for NULL.
		ws.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
		long clusterID = rs.getLong(7);
		ws.setReportServerCluster(rs.wasNull() ? null : new ReportServerCluster(clusterID));
		ws.setSystemUserID(rs.getLong(8));
		ws.setTimestamp(rs.getTimestamp(9));
		ws.setDelNotePrintAndProcessing(rs.getInt(11));
		// SETTINGS starts at column 12 and ends at column 40, with OUTSCANPOOLITEMS. The reading
		// order must match SETTINGS.
		int index = 12;
		ws.setTimezone(rs.getString(index++));
		// Flags are true only for 'Y'. NULL or any other value reads as false.
		ws.setTouchScreenConnected("Y".equals(rs.getString(index++)));
		ws.setConfirmClosingClient("Y".equals(rs.getString(index++)));
		ws.setDelNoteHistoryConsult(rs.getInt(index++));
		ws.setDelNoteAllPlantDepartments(rs.getInt(index++));
		ws.setAllowScanContainers("Y".equals(rs.getString(index++)));
		ws.setDelNoteRecordWeight("Y".equals(rs.getString(index++)));
		ws.setDelNoteAllowAddProducts(rs.getInt(index++));
		ws.setPrintParkNote("Y".equals(rs.getString(index++)));
		ws.setDelNoteReqEmployeeNumber("Y".equals(rs.getString(index++)));
		long localPrintServerID = rs.getLong(index++);
		ws.setLocalPrintServer(rs.wasNull() ? null : new LocalPrintServer(localPrintServerID));
		ws.setPrintContainerSticker("Y".equals(rs.getString(index++)));
		ws.setContainerStickerPrintMoment(rs.getInt(index++));
		ws.setContainerScanMoment(rs.getInt(index++));
		ws.setWeightCaptureMoment(rs.getInt(index++));
		ws.setKeyboardScannerAttached("Y".equals(rs.getString(index++)));
		ws.setPrintSoilReceptionTicket("Y".equals(rs.getString(index++)));
		ws.setWeightSoil("Y".equals(rs.getString(index++)));
		ws.setAutoConfCaptureWeight("Y".equals(rs.getString(index++)));
		ws.setAutoConfCustChange("Y".equals(rs.getString(index++)));
		ws.setDefaultSoilWeighingType(rs.getInt(index++));
		ws.setSoilCountMethod(rs.getInt(index++));
		ws.setMultiReadOperationMode(rs.getInt(index++));
		ws.setTagValidationInterval(rs.getLong(index++));
		ws.setTagValidationMaxBatchSize(rs.getLong(index++));
		ws.setConfirmMultiReadScans("Y".equals(rs.getString(index++)));
		ws.setMinimumTimeStableTagCount(rs.getLong(index++));
		ws.setUhfClearScreenDelayTime(rs.getInt(index++));
		ws.setOutscanPoolItems(rs.getInt(index));
		return ws;
	}

	/** The workstations selected by the given where clause and parameters, in CODE order. */
	private List<Workstation> select(String where, Object... params) throws ServerArchipelException {
		List<Workstation> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An empty where selects all workstations. Otherwise the clause must begin with a
			// space, as every caller's does.
			stmt = Transaction.getConnection().prepareStatement("select " + COLUMNS + " from WORKSTATION W" + where + " order by W.CODE, W.WORKSTATION_ID");
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				list.add(fill(rs, new Workstation()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public List<Workstation> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		long plantID = DbUtils.conditionLong(sc, "plant", -1);
		// If the value for "plant" is below 0 (-1 is the fallback passed in), all workstations are
		// returned. Otherwise only that plant's workstations are returned.
		return plantID < 0 ? select("") : select(" where W.PLANT_ID = ?", plantID);
	}

	public List<Workstation> getAllWorkstationsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		return select("");
	}

	public List<Workstation> getWorkstationsPerBusinessUnit(long businessUnitID) throws ServerArchipelException {
		return select(" where W.BUSINESSUNIT_ID = ?", businessUnitID);
	}

	public List<Workstation> loadWorkstations(List<Long> workstationIDs) throws ServerArchipelException {
		List<Workstation> list = new ArrayList<>();
		// A null list gives an empty result. Each ID is queried on its own, so the output keeps
		// the input order, skips unknown IDs and repeats duplicates.
		if (workstationIDs == null) {
			return list;
		}
		for (Long id : workstationIDs) {
			list.addAll(select(" where W.WORKSTATION_ID = ?", id));
		}
		return list;
	}

	/** The workstation with the given code (the computer name), or null when there is none. */
	public Workstation getWorkstation(String code) throws ServerArchipelException {
		List<Workstation> list = select(" where W.CODE = ?", code);
		// When several rows have the same code, the first by ID is returned, because select orders
		// by CODE and then WORKSTATION_ID.
		return list.isEmpty() ? null : list.get(0);
	}

	/** The settings of a workstation are kept under its code, which is the computer name. */
	public Workstation getWorkstation(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return getWorkstation(code);
	}

	public Workstation getWorkstationForResource(String code) throws ServerArchipelException {
		// Only a workstation that was found gets its details loaded. An unknown code gives null.
		Workstation ws = getWorkstation(code);
		if (ws != null) {
			loadDetails(ws);
		}
		return ws;
	}

	public boolean isWorkstationCodeValid(String code) throws ServerArchipelException {
		return !PDMenu.ids("select WORKSTATION_ID from WORKSTATION where CODE = ?", code).isEmpty();
	}

	public String getFirstWorkstationCode(long plantID) throws ServerArchipelException {
		List<Workstation> list = select(" where W.PLANT_ID = ?", plantID);
		// Returns the plant's workstation that sorts first by code. A plant with no workstations
		// gives null.
		return list.isEmpty() ? null : list.get(0).getCode();
	}

	/** The plant department of the workstation, 0 when it has none. */
	public long getPlantDepartmentIdForWorkstation(long workstationID) throws ServerArchipelException {
		// The "is not null" filter means an empty result stands for "no department", and the
		// method returns 0 in that case.
		for (long id : PDMenu.ids("select PLANTDEPARTMENT_ID from WORKSTATION where WORKSTATION_ID = ? and PLANTDEPARTMENT_ID is not null", workstationID)) {
			return id;
		}
		return 0;
	}

	public boolean hasLabelPrinterInWorkstation(long workstationID) throws ServerArchipelException {
		return !PDMenu.ids("select LABELPRINTER_ID from WORKSTATIONPRINTER where WORKSTATION_ID = ?", workstationID).isEmpty();
	}

	/** The report server cluster that the workstation with the given code prints through, or null. */
	public ReportServerCluster getSpecificReportServerCluster(String code) throws ServerArchipelException {
		// The query returns at most the first cluster ID. The cluster is loaded fully before it is
		// returned, and null is returned when there is no match.
		for (long id : PDMenu.ids("select REPORTSERVERCLUSTER_ID from WORKSTATION where CODE = ? and REPORTSERVERCLUSTER_ID is not null", code)) {
			ReportServerCluster cluster = new ReportServerCluster(id);
			pdReportServerCluster.loadInfo(cluster);
			return cluster;
		}
		return null;
	}

	/** The highest numeric workstation code, 0 when no code is a number. */
	public long getLastCandidateWorkstationIdentifier(Locale locale) throws ServerArchipelException {
		long last = 0;
		for (Workstation ws : select("")) {
			// A null code is treated as empty, and surrounding spaces are trimmed before the
			// check.
			String code = ws.getCode() == null ? "" : ws.getCode().trim();
			// The 18-digit limit keeps parseLong from overflowing a long. For example, codes "12",
			// " 007 " and "WS3" give 12, 7 and nothing, so the result is 12.
			if (code.matches("\\d{1,18}")) {
				last = Math.max(last, Long.parseLong(code));
			}
		}
		return last;
	}

	/** The scan counter of the workstation (WORKSTATIONCOUNTINFO; 0 before its first count). */
	public CountInfo getCountInfo(long workstationID) throws ServerArchipelException {
		CountInfo countInfo = new CountInfo(workstationID);
		// A workstation with no WORKSTATIONCOUNTINFO row gets the default 0 passed to queryLong.
		countInfo.setCount(DbUtils.queryLong(0, "select SCANCOUNT from WORKSTATIONCOUNTINFO where WORKSTATION_ID = ?", workstationID));
		return countInfo;
	}

	public void updateCountInfo(CountInfo countInfo) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// The update is tried first. Only if it changes no row is a new row inserted, using the
		// same timestamp.
		if (DbUtils.update("update WORKSTATIONCOUNTINFO set SCANCOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?", countInfo.getCount(),
				getSysUserID(), now, countInfo.getID()) == 0) {
			DbUtils.update("insert into WORKSTATIONCOUNTINFO (WORKSTATION_ID, SCANCOUNT, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)", countInfo.getID(),
					countInfo.getCount(), getSysUserID(), now);
		}
	}

	/** The lights of the workstation's signal lights set (their flags), in their order. */
	public List<SignalLightsPosition> getSignalsComponentsPerWS(long workstationID) throws ServerArchipelException {
		List<SignalLightsPosition> positions = new ArrayList<>();
		for (Long flagID : DbUtils.queryLongs("select C.FLAG_ID from SIGNALLIGHTSSETCOMPONENT C join WORKSTATION W on W.SIGNALLIGHTSSET_ID = C.SIGNALLIGHTSSET_ID "
				+ "where W.WORKSTATION_ID = ? order by C.SEQUENCENUMBER", workstationID)) {
			positions.add(new SignalLightsPosition(flagID));
		}
		return positions;
	}

	/** The number of workstations of the plant that work with a paternoster (PATERNOSTER 'Y'). */
	public int getNoOfWorkstationsWithPaterNoster(long plantID) throws ServerArchipelException {
		// Only the value 'Y' counts. The count is narrowed to an int.
		return (int) DbUtils.queryLong(0, "select count(*) from WORKSTATION where PLANT_ID = ? and PATERNOSTER = ?", plantID, "Y");
	}

	/** The workstations that the local print server prints for. */
	public List<Workstation> getServicedWorkstations(long localPrintServerID) throws ServerArchipelException {
		return select(" where W.LOCALPRINTSERVER_ID = ?", localPrintServerID);
	}

	/** The client program's settings of the workstation: start maximized, reopen the last dialog (0 no), confirm closing, close report selections. */
	public void updateWorkstationMenuSettings(long workstationID, boolean startMaximized, int autoOpenLastUsedDialogUponStart, boolean confirmClosing,
			boolean autoCloseReportSelection) throws ServerArchipelException {
		// The flags are stored as 'Y' or 'N', and the reopen setting as the given int. The system
		// user and timestamp are updated in the same statement.
		DbUtils.update("update WORKSTATION set STARTMAXIMIZED = ?, AUTOOPENLASTUSEDDIALOG = ?, CONFIRMCLOSING = ?, AUTOCLOSEREPORTSELECTION = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?", startMaximized ? "Y" : "N", autoOpenLastUsedDialogUponStart,
				confirmClosing ? "Y" : "N", autoCloseReportSelection ? "Y" : "N", getSysUserID(), new Timestamp(System.currentTimeMillis()), workstationID);
	}

	/** The workstation that a special scan is done at, or null. */
	public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {
		List<Workstation> list = select(" where W.WORKSTATION_ID = ?", workstationID);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Remembers the special scan the workstation did last. */
	public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
		// Only LASTSPECIALSCAN_ID changes. SYSTEMUSER_ID and TIMESTAMP are left as they were.
		DbUtils.update("update WORKSTATION set LASTSPECIALSCAN_ID = ? where WORKSTATION_ID = ?", specialScanID, workstationID);
	}

	/** Whether the workstation stands for a PDA (handheld) rather than a fixed station. */
	public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
		// True only when the row exists and ASSIGNEDTOPDA is 'Y'.
		return DbUtils.queryLong(0, "select count(*) from WORKSTATION where WORKSTATION_ID = ? and ASSIGNEDTOPDA = ?", workstationID, "Y") > 0;
	}

	/** Releases the work orders that the workstation was working on. */
	public void unblockAllWOinProcessAtWorkstation(long workstationID) throws ServerArchipelException {
		// Clears the link on every work order held by this workstation. If it holds none, nothing
		// changes.
		DbUtils.update("update WORKORDER set INPROCESSATWORKSTATION_ID = null where INPROCESSATWORKSTATION_ID = ?", workstationID);
	}

	public void updateDateLastUsed(long workstationID) throws ServerArchipelException {
		// Stores today's date without a time part.
		DbUtils.update("update WORKSTATION set DATELASTUSED = ? where WORKSTATION_ID = ?", java.sql.Date.valueOf(java.time.LocalDate.now()), workstationID);
	}

	/** The operating system, memory (bytes) and architecture (32/64) of the client computer of the workstation. */
	public void storeClientInfoWorkstation(long workstationID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException {
		DbUtils.update("update WORKSTATION set OSSYSTEM = ?, MAXMEMORY = ?, OSARCHITECTURE = ? where WORKSTATION_ID = ?", osSystem, maxMemory, osArchitecture,
				workstationID);
	}

	/** Whether one of the workstation's label printers prints curtain labels (LABELPRINTER.FORCURTAINS). */
	public boolean existsLabelPrinterForCurtains(long workstationID) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select count(*) from WORKSTATIONPRINTER WP join LABELPRINTER LP on LP.LABELPRINTER_ID = WP.LABELPRINTER_ID "
				+ "where WP.WORKSTATION_ID = ? and LP.FORCURTAINS = ?", workstationID, "Y") > 0;
	}

	/** Deletes the OR labels to print at the workstation. */
	public void deleteOrLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
		DbUtils.update("delete from ORLABELSPERWORKSTATION where WORKSTATION_ID = ?", workstationID);
	}

	/** The number of OR labels to print at the workstation. */
	public int getNoOfPrintingLabelsPerWorkstation(long workstationID) throws ServerArchipelException {
		// The sum of zero rows is NULL, and nvl turns it into 0. The result is narrowed to an int.
		return (int) DbUtils.queryLong(0, "select nvl(sum(QUANTITY), 0) from ORLABELSPERWORKSTATION where WORKSTATION_ID = ?", workstationID);
	}

	/** Stores the OR labels to print per product, size and finishing method at their workstations (the delivery point is not stored). */
	public void updateORLabelsPerWorkstation(List<DTOOrLabelsPerWorkstation> labels, long deliveryPointID) throws ServerArchipelException {
		for (DTOOrLabelsPerWorkstation label : labels) {
			// Each label is inserted as a new row with its own table ID. An empty list inserts
			// nothing. The system user comes from the session's user profile.
			DbUtils.update("insert into ORLABELSPERWORKSTATION (ORLABELSPERWORKSTATION_ID, PRODUCT_ID, FINISHINGMETHOD_ID, SIZE_ID, QUANTITY, WORKSTATION_ID, SYSTEMUSER_ID,"
					+ " TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)", getTableNextID("ORLABELSPERWORKSTATION"), label.getProductID(), label.getFinishingMethodID(),
					label.getSizeDefinitionID(), label.getQuantity(), label.getWorkstationID(), getSession().getSysUserProfile().getID(), Timestamp.valueOf(LocalDateTime.now()));
		}
	}

	/** The positions of the workstation's box: none are stored. */
	public HashMap<Integer, WorkstationBoxPosition> getWorkstationBoxPosition(long workstationID, int boxNumber) throws ServerArchipelException {
		return new HashMap<>();
	}

	/** The workstations with a TCP device (TCPDEVICE) to listen to. */
	public ArrayList<Workstation> getWorkstationsForTCPListen() throws ServerArchipelException {
		// Only workstations that appear in TCPDEVICE are returned, each once, because the filter
		// is an IN subquery and not a join.
		return new ArrayList<>(select(" where W.WORKSTATION_ID in (select T.WORKSTATION_ID from TCPDEVICE T)"));
	}

	/** The workstations with a TCP device in business units that have sterilizers. */
	public ArrayList<Workstation> getWorkstationsForTCPListenForSterilizers() throws ServerArchipelException {
		// Both conditions must hold: the workstation has a TCP device and its business unit
		// appears in STERILIZER.
		return new ArrayList<>(select(" where W.WORKSTATION_ID in (select T.WORKSTATION_ID from TCPDEVICE T)"
				+ " and W.BUSINESSUNIT_ID in (select S.BUSINESSUNIT_ID from STERILIZER S)"));
	}
}
