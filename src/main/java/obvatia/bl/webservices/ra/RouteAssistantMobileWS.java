/*
 * Serves the route assistant app's calls for the session's current plant and user. downloadAllData
 * hands out the plant's route controls that are at POCKETPCSTATUS 1 and not fully downloaded, and
 * opens a download record for each. markRoutesAsExportedToPDA closes those records, which keeps
 * the routes out of later downloads, so a device is expected to download first and confirm
 * afterwards. Every other call first passes its route control through checkRouteControl and fails
 * with ERR_RA_ROUTECONTROL when the route control is not the plant's or is no longer at status 1.
 * Replies carry "OK" as their error code on success, and failures are thrown as
 * WebServicesException with an ERR_RA_* code.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.GenericService;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.RouteControlRADownload;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.billing.StopVO;
import obvatia.bl.garment.MobileDevice;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDContactFollowUpNote;
import obvatia.dal.applicationaccess.PDContactFollowUpNoteRASync;
import obvatia.dal.applicationaccess.PDRouteAssistantSyncRequest;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDRouteControlRADownload;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDDeliveryPointImage;
import obvatia.dal.customer.PDGender;
import obvatia.dal.delivery.PDMatCarryUnit;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.ContactFollowUpNoteDTO;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.RouteControlDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSMobileUtils;
import obvatia.bl.webservices.WebservicesMgr;


import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The route assistant's calls (RaService through WebservicesMgr), in the session of the mobile user on
 * the plant of the call: the download of the plant's route controls ready for the assistant
 * (POCKETPCSTATUS 1) that no assistant took yet, with what it shows of their stops' customers; the record
 * of the routes it took (ROUTECONTROLRADOWNLOAD) and of its Firebase token (ROUTECONTROLEXTRAINFO.TOKEN);
 * its route transactions; the sync of delivery point images and contact follow-up notes; a mat carry unit
 * loaded as an extra unit on a route control. The error codes ERR_RA_* are the class's own.
 */
@Service
public class RouteAssistantMobileWS extends GenericService {

	/** POCKETPCSTATUS of a route control ready for (and on) the route assistant. */
	static final int READY_FOR_PDA = 1;
	/** The route control is not one of the plant's on the route assistant. */
	static final String ERR_ROUTECONTROL = "ERR_RA_ROUTECONTROL";
	/** The list sent is not a list of route controls or route transactions. */
	static final String ERR_LIST = "ERR_RA_LIST";
	/** No mat carry unit has the scanned code, or it is already loaded. */
	static final String ERR_MCU_NOT_FOUND = "ERR_RA_MCU_NOT_FOUND";
	/**
	 * Thrown by loadMatCarryUnitAsExtraUnit when isPalletLoaded reports the found unit's container
	 * as loaded; this is checked only after the code was found.
	 */
	static final String ERR_MCU_LOADED = "ERR_RA_MCU_LOADED";

	/**
	 * Writes ROUTECONTROLRADOWNLOAD rows: a start-only row from downloadAllData, and a row with
	 * both start and end from markRoutesAsExportedToPDA when no open row exists.
	 */
	private PDRouteControlRADownload pdRouteControlRADownload;
	/**
	 * Holds the ROUTECONTROLEXTRAINFO row of a route control, created on demand before its TOKEN
	 * column is written.
	 */
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private PDRouteTransaction pdRouteTransaction;
	/**
	 * Used only to stamp a route's sync time once its contact notes have been synchronized.
	 */
	private PDRouteAssistantSyncRequest pdRouteAssistantSyncRequest;
	private PDContactPerson pdContactPerson;
	private PDDeliveryPointImage pdDeliveryPointImage;
	private PDContactFollowUpNote pdContactFollowUpNote;
	/**
	 * Called right after each getNewContactFollowUpNotes to record the returned notes as sent to
	 * that device for that route.
	 */
	private PDContactFollowUpNoteRASync pdContactFollowUpNoteRASync;
	private PDFlag pdFlag;
	private PDGender pdGender;
	private PDModificationGroup pdModificationGroup;
	/**
	 * Asked only whether a container is already loaded.
	 */
	private PDMatCarryUnit pdMatCarryUnit;

	/**
	 * The route controls of the plant ready for the assistant and not taken by one yet (each download is
	 * recorded with its start), their active stops, and of the stops' customers the contact persons, the
	 * active delivery point images and the follow-up notes not sent yet (now recorded as sent to the device);
	 * with the flags, genders and modification groups.
	 */
	public MobileDeviceDataDTO downloadAllData(String appVersion, String mobileDeviceCode) throws ServerArchipelException {
		// Parsed once and passed to every date conversion and notes query in this call.
		double raVersion = raVersion(appVersion);
		// The device is looked up within the session's plant, so a code that belongs to another
		// plant's device is not matched.
		long mobileDeviceID = mobileDeviceID(mobileDeviceCode);
		MobileDeviceDataDTO data = new MobileDeviceDataDTO();
		// The three lists start empty so that a plant with no ready routes still gets empty lists
		// and not nulls.
		data.setRouteControls(new ArrayList<>());
		data.setStops(new ArrayList<>());
		data.setContactFollowUpNotes(new ArrayList<>());
		// Collects customers across all routes without duplicates, in first-seen order, so contact
		// persons and images are fetched once per customer; routes with customers [5, 7] and [7,
		// 9] give 5, 7, 9.
		LinkedHashSet<Long> customerIDs = new LinkedHashSet<>();
		// One timestamp for every download row opened by this call.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// The not-exists clause drops only routes whose download has an end. A route that was
		// downloaded but never confirmed is returned again, and each repeat opens another start
		// row. Results are sorted by driving date, then route number.
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, RC.CODE, RC.DRIVINGDATE, R.ROUTENUMBER, RC.TRUCKCODE, RC.DRIVERNUMBER"
				+ " from ROUTECONTROL RC left join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID where RC.PLANT_ID = ? and RC.POCKETPCSTATUS = ?"
				+ " and not exists (select 1 from ROUTECONTROLRADOWNLOAD D where D.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and D.ENDDOWNLOADTIMESTAMP is not null)"
				+ " order by RC.DRIVINGDATE, R.ROUTENUMBER", getSession().getCurrentPlantID(), READY_FOR_PDA)) {
			RouteControlDTO routeControl = new RouteControlDTO();
			routeControl.setRouteControlID(DbUtils.asLong(row[0]));
			routeControl.setCode((String) row[1]);
			// A null driving date leaves the DTO's date unset; otherwise it is converted in the
			// format that matches the app's version.
			if (row[2] != null) {
				routeControl.setDrivingDate(ABSMobileUtils.fromDateToLongForMobile(DbUtils.asDate(row[2]), MobileAppCode.RA, raVersion));
			}
			routeControl.setRouteNumber((int) DbUtils.asLong(row[3]));
			routeControl.setTruckCode((String) row[4]);
			routeControl.setDriverNumber(DbUtils.asLong(row[5]));
			data.getRouteControls().add(routeControl);
			// This open row is the one markRoutesAsExportedToPDA later closes for this route.
			RouteControlRADownload download = new RouteControlRADownload();
			download.setRouteControlId(routeControl.getRouteControlID());
			download.setStartDownloadTimestamp(now);
			pdRouteControlRADownload.create(download);

			// Customers are also kept per route, because the notes query below is per route
			// control and device.
			List<Long> routeCustomerIDs = new ArrayList<>();
			for (StopVO stop : stops(routeControl.getRouteControlID())) {
				data.getStops().add(stop);
				routeCustomerIDs.add(stop.getCustomerID());
			}
			customerIDs.addAll(routeCustomerIDs);
			// Notes are fetched and recorded as sent for each route in turn, so a later
			// synchronizeContactData for the same route and device does not return them again.
			List<ContactFollowUpNoteDTO> notes = pdContactFollowUpNote.getNewContactFollowUpNotes(routeCustomerIDs, routeControl.getRouteControlID(), mobileDeviceID, raVersion);
			pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(notes, routeControl.getRouteControlID(), mobileDeviceID);
			data.getContactFollowUpNotes().addAll(notes);
		}
		// With no customers, the two customer queries are skipped and empty lists are returned.
		List<Long> customers = new ArrayList<>(customerIDs);
		data.setContactPersons(customers.isEmpty() ? new ArrayList<>() : pdContactPerson.getContactPersonsForRA(customers));
		data.setDeliveryPointImages(customers.isEmpty() ? new ArrayList<>() : pdDeliveryPointImage.getAllDeliveryPointsImagesForRA(customers));
		// These reference lists do not depend on the routes and are returned even when no route
		// matched.
		data.setFlags(pdFlag.getAllFlagsForRA());
		data.setGenders(pdGender.getAllGenderForRA());
		data.setModificationGroups(pdModificationGroup.getAllModificationGroupsForRA());
		data.setErrorCode("OK");
		return data;
	}

	/** The routes (route control IDs, separated by commas) that the assistant took: their download ends. */
	public String markRoutesAsExportedToPDA(String routesList) throws ServerArchipelException {
		// One timestamp is used for both the end and the TIMESTAMP column across all listed
		// routes.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// routeControls validates the whole list before this loop runs, so one bad ID means no row
		// is updated.
		for (long routeControlID : routeControls(routesList)) {
			// Closes every open download row of the route. When none is open (the route was never
			// downloaded, or was already confirmed), a row that starts and ends now is inserted
			// instead, so confirming a route twice leaves two closed rows.
			if (DbUtils.update("update ROUTECONTROLRADOWNLOAD set ENDDOWNLOADTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ROUTECONTROL_ID = ? and ENDDOWNLOADTIMESTAMP is null",
					now, getSession().getSysUserProfile().getID(), now, routeControlID) == 0) {
				RouteControlRADownload download = new RouteControlRADownload();
				download.setRouteControlId(routeControlID);
				download.setStartDownloadTimestamp(now);
				download.setEndDownloadTimestamp(now);
				pdRouteControlRADownload.create(download);
			}
		}
		return "OK";
	}

	/** The Firebase token of the device that took the routes, to which their sync requests are sent. */
	public void sendFirebaseTokenFromRA(String routesList, String firebaseToken) throws ServerArchipelException {
		// The whole list is validated first. The row is created when missing so that updateColumn
		// has a row to write, and every listed route gets the same token.
		for (long routeControlID : routeControls(routesList)) {
			if (!pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
				pdRouteControlExtraInfo.create(new RouteControlExtraInfo(routeControlID));
			}
			pdRouteControlExtraInfo.updateColumn("ROUTECONTROLEXTRAINFO", "ROUTECONTROL_ID", Long.valueOf(routeControlID), "TOKEN", firebaseToken, Types.VARCHAR);
		}
	}

	/**
	 * The route transactions that the assistant recorded (a JSON list of route transactions, named as the
	 * RouteTransaction's properties), stored from the device, not processed yet, for the route check-in.
	 */
	public String uploadRouteData(String mobileDeviceCode, String transList) throws ServerArchipelException {
		// A null result from readList is answered with ERR_RA_LIST. An empty list passes, stores
		// nothing and returns "OK".
		List<RouteTransaction> transactions = WebservicesMgr.readList(transList, RouteTransaction.class);
		if (transactions == null) {
			throw new WebServicesException(ERR_LIST);
		}
		// Every transaction is checked before any is stored, so one foreign route rejects the
		// whole upload. A transaction without a route control is checked as ID 0.
		for (RouteTransaction transaction : transactions) {
			checkRouteControl(transaction.getRouteControl() == null ? 0 : transaction.getRouteControl().getID());
		}
		// One device object, looked up within the plant, is shared by all the stored transactions.
		MobileDevice mobileDevice = new MobileDevice(mobileDeviceID(mobileDeviceCode));
		for (RouteTransaction transaction : transactions) {
			transaction.setMobileDevice(mobileDevice);
			// The creating user comes from the session, not from the uploaded JSON, and status 0
			// is set regardless of what was sent.
			transaction.setCreationSystemUserID(getSession().getSysUserProfile().getID());
			transaction.setProcessStatus(0);
			pdRouteTransaction.create(transaction);
		}
		return "OK";
	}

	/** The active images of the route's delivery points saved since the assistant's last upload. */
	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest request) throws ServerArchipelException {
		checkRouteControl(request.getRouteControlID());
		// The device's last-upload time is converted according to the app's version.
		LocalDateTime lastUpload = ABSMobileUtils.fromLongToLocalDateTimeForMobile(request.getLastUploadTimestamp(), MobileAppCode.RA, raVersion(request.getAppVersion()));
		DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
		// When the conversion yields null, 1900-01-01 is used as the lower bound, which asks for
		// all the route's active images.
		response.setDeliveryPointImages(pdDeliveryPointImage.getDeliveryPointImagesForSync(request.getRouteControlID(),
				lastUpload == null ? LocalDateTime.of(1900, 1, 1, 0, 0) : lastUpload));
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * A mat carry unit, scanned by its container's ID code, loaded on the route control as an extra unit
	 * (ROUTECONTROLCONTAINER, loaded), the unit marked loaded.
	 */
	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest request) throws ServerArchipelException {
		checkRouteControl(request.getRouteControlID());
		// Matches on the container's PRIMARYID; if several units match, only the first row is
		// used.
		List<Object[]> units = DbUtils.queryRows("select M.MATCARRYUNIT_ID, M.CONTAINER_ID from MATCARRYUNIT M join CONTAINER C on C.CONTAINER_ID = M.CONTAINER_ID where C.PRIMARYID = ?",
				request.getMatCarryUnitCode());
		if (units.isEmpty()) {
			throw new WebServicesException(ERR_MCU_NOT_FOUND);
		}
		long matCarryUnitID = DbUtils.asLong(units.get(0)[0]);
		long containerID = DbUtils.asLong(units.get(0)[1]);
		// The loaded check comes before both writes, so a second scan of the same unit fails
		// without adding a row.
		if (pdMatCarryUnit.isPalletLoaded(containerID)) {
			throw new WebServicesException(ERR_MCU_LOADED);
		}
		// Both writes share the same user and timestamp.
		long sysUserID = getSession().getSysUserProfile().getID();
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		// The scanned code is stored as CONTAINERIDCODE, and the new row is marked loaded ('Y') at
		// once.
		DbUtils.update("insert into ROUTECONTROLCONTAINER (ROUTECONTROLCONTAINER_ID, ROUTECONTROL_ID, MATCARRYUNIT_ID, CONTAINER_ID, CONTAINERIDCODE, LOADED, SYSTEMUSER_ID, TIMESTAMP)"
				+ " values (SEQ_ROUTECONTROLCONTAINER.nextval, ?, ?, ?, ?, 'Y', ?, ?)", request.getRouteControlID(), matCarryUnitID, containerID, request.getMatCarryUnitCode(), sysUserID, now);
		// The unit itself is marked loaded, which makes a later isPalletLoaded check on its
		// container refuse it.
		DbUtils.update("update MATCARRYUNIT set LOADED = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where MATCARRYUNIT_ID = ?", sysUserID, now, matCarryUnitID);
		LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();
		response.setMatCarryUnitID(matCarryUnitID);
		response.setContainerID(containerID);
		response.setErrorCode("OK");
		return response;
	}

	/**
	 * The follow-up notes of the route's customers' contacts not sent to an assistant yet (now recorded as
	 * sent to the device); the route's sync requests are done.
	 */
	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest request) throws ServerArchipelException {
		checkRouteControl(request.getRouteControlID());
		// Customers come from the route's active stops, and one customer with several stops
		// appears several times.
		List<Long> customerIDs = new ArrayList<>();
		for (StopVO stop : stops(request.getRouteControlID())) {
			customerIDs.add(stop.getCustomerID());
		}
		long mobileDeviceID = mobileDeviceID(request.getMobileDeviceCode());
		// The same fetch-then-record pair as in downloadAllData, here for a single route.
		List<ContactFollowUpNoteDTO> notes = pdContactFollowUpNote.getNewContactFollowUpNotes(customerIDs, request.getRouteControlID(), mobileDeviceID, raVersion(request.getAppVersion()));
		pdContactFollowUpNoteRASync.addNewContactFollowUpNotesRASync(notes, request.getRouteControlID(), mobileDeviceID);
		// The route's sync timestamp is stamped only after the notes were recorded as sent.
		pdRouteAssistantSyncRequest.updateSyncTimestamp(request.getRouteControlID());
		ContactDataSyncResponse response = new ContactDataSyncResponse();
		response.setContactFollowUpNotes(notes);
		response.setErrorCode("OK");
		return response;
	}

	/** The active stops of the route control with their customers, in stop order. */
	private static List<StopVO> stops(long routeControlID) throws ServerArchipelException {
		// PDStop.ACTIVE_STATUSES is concatenated into the SQL text, so it must read as a valid IN
		// list. The left join keeps stops whose customer row is missing.
		List<StopVO> stops = new ArrayList<>();
		for (Object[] row : DbUtils.queryRows("select S.STOP_ID, S.STOPNUMBER, S.CUSTOMER_LINK_ID, C.CUSTOMERNUMBER, C.NAME from STOP S"
				+ " left join CUSTOMER C on C.CUSTOMER_ID = S.CUSTOMER_LINK_ID where S.ROUTECONTROL_ID = ? and S.STATUS in " + PDStop.ACTIVE_STATUSES
				+ " order by S.STOPNUMBER", routeControlID)) {
			StopVO stop = new StopVO();
			// Row indexes follow the select list: stop ID, stop number, customer ID, customer
			// number, name.
			stop.setStopID(DbUtils.asLong(row[0]));
			stop.setRouteControlID(routeControlID);
			stop.setStopNumber((int) DbUtils.asLong(row[1]));
			stop.setCustomerID(DbUtils.asLong(row[2]));
			stop.setCustomerNumber(DbUtils.asLong(row[3]));
			stop.setCustomerName((String) row[4]);
			stops.add(stop);
		}
		return stops;
	}

	/** The route control must be one of the plant's on the route assistant. */
	private void checkRouteControl(long routeControlID) throws ServerArchipelException {
		// count(*) always returns one row, so the check depends only on the count: the ID, the
		// session's plant and status 1 must all match.
		if (DbUtils.queryLong(0, "select count(*) from ROUTECONTROL where ROUTECONTROL_ID = ? and PLANT_ID = ? and POCKETPCSTATUS = ?",
				routeControlID, getSession().getCurrentPlantID(), READY_FOR_PDA) == 0) {
			throw new WebServicesException(ERR_ROUTECONTROL);
		}
	}

	/** The route control IDs of the list, each one of the plant's on the route assistant. */
	private List<Long> routeControls(String routesList) throws ServerArchipelException {
		List<Long> ids = new ArrayList<>();
		// A null list gives no IDs and ends in ERR_RA_LIST below. " 12, 15" gives [12, 15], ","
		// gives no IDs, and "12,,15" fails parsing on the empty token.
		for (String id : routesList == null ? new String[0] : routesList.split(",")) {
			try {
				ids.add(Long.valueOf(id.trim()));
			} catch (NumberFormatException e) {
				throw new WebServicesException(ERR_LIST, e);
			}
			// Each ID is checked right after it is parsed, so the first ID that is not the plant's
			// stops the loop with ERR_RA_ROUTECONTROL.
			checkRouteControl(ids.get(ids.size() - 1));
		}
		if (ids.isEmpty()) {
			throw new WebServicesException(ERR_LIST);
		}
		return ids;
	}

	/**
	 * Looks up the device's ID by its code within the session's plant; the result feeds the notes'
	 * sync records and the uploaded transactions.
	 */
	private long mobileDeviceID(String mobileDeviceCode) throws ServerArchipelException {
		return DbUtils.queryLong(0, "select MOBILEDEVICE_ID from MOBILEDEVICE where CODE = ? and PLANT_ID = ?", mobileDeviceCode, getSession().getCurrentPlantID());
	}

	/** The app's version as a number (0 when it is none), which decides how it reads times. */
	private static double raVersion(String appVersion) {
		try {
			// "2.10" parses as 2.1, the same as "2.1". "2.1.3" throws NumberFormatException and
			// null throws NullPointerException; both are caught as RuntimeException, so either
			// gives 0.
			return Double.parseDouble(appVersion);
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
