/*
 * Backs the truck load assistant app's calls for one route control. A scan is resolved to packing
 * notes by notesOfIDCode, filtered to the route and to the wanted loaded state by notesToChange,
 * and then changed by moving containers between stays 20 and 61 and by setting or clearing the
 * notes' truck load timestamps. notesToChange also writes the scan error code into the response,
 * and every changing call acts only while that code is still null. Loading a scan or identifying
 * the truck opens the route's truck load through openTruckLoad. The bean is prototype scoped, so
 * each lookup gets its own instance.
 */
package obvatia.bl.webservices.tla;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlExtraInfo;
import obvatia.bl.billing.StopVO;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.NumberOfNotesAndContainersDTO;
import obvatia.bl.delivery.Truck;
import obvatia.bl.delivery.TruckLoadCloseProcesses;
import obvatia.bl.delivery.TruckLoadService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.delivery.PDTruckLoad;
import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.truckload.TruckLoadCloseResponseDTO;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The truck load assistant's work on the server, in the session of the app's user: the route of a
 * scanned code, loading its containers and packing notes (container in stay 2/61 "loaded in truck",
 * note with its truck load moment), finishing the load, and marking the loaded route control ready
 * for the transfer to the drivers' handhelds. A scanned ID code is a container's ID or a packing
 * note number; it names the packed or processed notes (PN/25, PN/30) of the container, or the note.
 */
@Service
@Scope("prototype")
public class TruckLoadAssistantMobileWS implements MethodObject {

	/**
	 * Error codes answered to the app in the response's error code. How the scan codes are chosen
	 * is set out in notesToChange and scanIdentifyRoute.
	 */
	private static final String ERR_UNKNOWN_CODE = "ERR_SCAN_001";
	private static final String ERR_OTHER_ROUTE = "ERR_SCAN_002";
	private static final String ERR_ALREADY_LOADED = "ERR_SCAN_003";
	private static final String ERR_NOT_LOADED = "ERR_SCAN_004";
	private static final String ERR_UNKNOWN_TRUCK = "ERR_TRUCK_001";
	private static final String ERR_OTHER_TRUCK = "ERR_TRUCK_002";
	private static final String ERR_UNKNOWN_ROUTE = "ERR_ROUTE_001";

	/**
	 * Subquery for the stay ID of stay type 2 with the given stay number, filled in with %d.
	 */
	private static final String STAY = "(select ST.STAY_ID from STAY ST where ST.STAYTYPE = 2 and ST.STAYNR = %d)";
	/**
	 * The stay a container goes back to when it is taken out of the truck.
	 */
	private static final int STAY_READY = 20;
	/**
	 * The stay that counts as loaded in the truck. Loading, unloading and every loaded check
	 * compare against it.
	 */
	private static final int STAY_LOADED = 61;
	/**
	 * Ends with "and " so each caller appends one condition. Each row holds [0] the note ID, [1]
	 * the route control ID (possibly null) and [2] the truck load timestamp.
	 */
	private static final String NOTES = "select PN.PACKINGNOTE_ID, PN.ROUTECONTROL_ID, PN.TRUCKLOADTIMESTAMP from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID"
			+ " where S.STATUSTYPE = 'PN' and S.CODE in ('25', '30') and ";

	private PDContainer pdContainer;
	private PDTruck pdTruck;
	private PDTruckLoad pdTruckLoad;
	private PDRouteControlExtraInfo pdRouteControlExtraInfo;
	private TruckLoadService truckLoadService;
	private TruckLoadCloseProcesses truckLoadCloseProcesses;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/** The plant of the login must have the truck load assistant module; answers the user's name and the app's settings. */
	@AbsTransactional
	public TLALoginResponseDTO login(TLALoginRequestDTO request) throws ServerArchipelException {
		TLALoginResponseDTO response = new TLALoginResponseDTO();
		// The module is checked for the plant code sent by the device. On failure ERR_LOGIN_008 is
		// answered with neither user name nor settings.
		if (!systemSettingsAndModulesMgr.hasModuleForPlant(request.getMobileDeviceInfo().getPlantCode(), ABSModules.TRUCKLOADASSISTANT)) {
			response.setErrorCode("ERR_LOGIN_008");
			return response;
		}
		response.setFullUserName(getCurrentSystemUser().getFullName());
		Map<String, String> settings = new HashMap<>();
		// The setting is read for the session's current plant, not for the plant code in the
		// request.
		settings.put("SETTINGSPASSWORDTLA", getStringSettingValue(getCurrentPlant(), "SETTINGSPASSWORDTLA"));
		response.setSystemSettings(settings);
		return response;
	}

	/** The route control of the first note of the scanned code that is on a route and can still be loaded there (as processIDCodeForTruckLoading loads it). */
	@AbsTransactional
	public TLAIdentifyRouteResponseDTO scanIdentifyRoute(TLAIdentifyRouteRequestDTO request) throws ServerArchipelException {
		TLAIdentifyRouteResponseDTO response = new TLAIdentifyRouteResponseDTO();
		List<Object[]> notes = notesOfIDCode(request.getIdCode());
		boolean onRoute = false;
		// Notes are probed in the order notesOfIDCode gives, which for a container is delivery
		// date. The first note on a route for which notesToChange finds something loadable decides
		// the route. The probe gets a throwaway response so its error code does not leak into this
		// one.
		for (Object[] note : notes) {
			if (note[1] != null && !notesToChange(DbUtils.asLong(note[1]), request.getIdCode(), false, new TLAIdentifyRouteResponseDTO()).isEmpty()) {
				response.setRouteControlID(DbUtils.asLong(note[1]));
				return response;
			}
			// Remembers whether any note was on a route at all, for the error choice below.
			onRoute |= note[1] != null;
		}
		// No notes gives unknown code; notes on a route with nothing loadable gives already
		// loaded; notes on no route gives other route. For example, a container whose only note
		// has a null route control gets ERR_SCAN_002.
		response.setErrorCode(notes.isEmpty() ? ERR_UNKNOWN_CODE : onRoute ? ERR_ALREADY_LOADED : ERR_OTHER_ROUTE);
		return response;
	}

	@AbsTransactional
	public TLARouteInfoResponseDTO getRouteInfo(TLARouteInfoRequestDTO request) throws ServerArchipelException {
		TLARouteInfoResponseDTO response = new TLARouteInfoResponseDTO();
		response.setRouteDetails(truckLoadService.getRouteDetails(request.getRouteControlID()));
		return response;
	}

	/** The route's details (truck capacity, needed capacity ...), its packed notes' containers (loaded ones with status "-1") and what is not loaded yet. */
	@AbsTransactional
	public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(TLATruckLoadingInfoRequestDTO request) throws ServerArchipelException {
		TLATruckLoadingInfoResponseDTO response = new TLATruckLoadingInfoResponseDTO();
		response.setRouteDetails(truckLoadService.getRouteDetails(request.getRouteControlID()));
		response.setContainers(truckLoadService.getPackingNoteContainersPerRoute(request.getRouteControlID(), true));
		NumberOfNotesAndContainersDTO notLoaded = pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(request.getRouteControlID());
		response.setNumberOfNotLoadedNotes(notLoaded.getNumberOfNotes());
		response.setNumberOfNotLoadedContainers(notLoaded.getNumberOfContainers());
		return response;
	}

	/** The route's notes that the scanned code names and that can be loaded. */
	@AbsTransactional
	public TLAScanIDResponseDTO scanIDCodeForTruckLoading(TLAScanIDRequestDTO request) throws ServerArchipelException {
		TLAScanIDResponseDTO response = new TLAScanIDResponseDTO();
		// notesToChange also sets the error code on this response when the list is empty.
		response.setPackingNoteIDs(notesToChange(request.getRouteControlID(), request.getIdCode(), false, response));
		return response;
	}

	/** Loads the scanned container (or all containers of the scanned note) and marks its notes on the route loaded; the route's truck load is open. */
	@AbsTransactional(doCommit = true)
	public TLAProcessScanResponseDTO processIDCodeForTruckLoading(TLAProcessScanRequestDTO request) throws ServerArchipelException {
		TLAProcessScanResponseDTO response = new TLAProcessScanResponseDTO();
		// A null error code afterwards means at least one note on the route is still to be loaded.
		List<Long> notes = notesToChange(request.getRouteControlID(), request.getIdCode(), false, response);
		if (response.getErrorCode() == null) {
			// Only containers not yet in stay 61 are taken. For a container scan this is just that
			// container; for a note scan it is all the note's containers.
			for (long containerID : containersOfScan(request.getIdCode(), notes, false)) {
				pdContainer.updateContainerStay(containerID, STAY_LOADED, Timestamp.valueOf(LocalDateTime.now()));
			}
			for (long noteID : notes) {
				// The "is null" condition keeps the first load moment of a note that already has
				// one, for instance from an earlier container of the same note.
				DbUtils.update("update PACKINGNOTE set TRUCKLOADTIMESTAMP = ? where PACKINGNOTE_ID = ? and TRUCKLOADTIMESTAMP is null", Timestamp.valueOf(LocalDateTime.now()), noteID);
			}
			// Loading anything opens the route's truck load, the same as identifying the truck
			// does.
			openTruckLoad(request.getRouteControlID());
		}
		return response;
	}

	/** Takes the scanned container (or the scanned note's containers) out of the truck; notes left without a loaded container are not loaded any more. */
	@AbsTransactional(doCommit = true)
	public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
		TLAUnprocessIDCodeForTruckLoadingResponseDTO response = new TLAUnprocessIDCodeForTruckLoadingResponseDTO();
		// loaded true picks the notes whose scanned container is in stay 61 or, for a note scan,
		// that have a truck load moment.
		List<Long> notes = notesToChange(request.getRouteControlID(), request.getIdCode(), true, response);
		if (response.getErrorCode() == null) {
			for (long containerID : containersOfScan(request.getIdCode(), notes, true)) {
				pdContainer.updateContainerStay(containerID, STAY_READY, Timestamp.valueOf(LocalDateTime.now()));
			}
			for (long noteID : notes) {
				// The timestamp is cleared only when none of the note's containers is still in
				// stay 61. For example, a note with two loaded containers keeps its moment when
				// one is taken out, and loses it when the second follows.
				DbUtils.update("update PACKINGNOTE PN set PN.TRUCKLOADTIMESTAMP = null where PN.PACKINGNOTE_ID = ? and not exists (select 1 from PACKINGNOTECONTAINER PNC"
						+ " join CONTAINER C on C.CONTAINER_ID = PNC.CONTAINER_ID where PNC.PACKINGNOTE_ID = PN.PACKINGNOTE_ID and C.STAY_ID = " + STAY.formatted(STAY_LOADED) + ")", noteID);
			}
		}
		return response;
	}

	/** Puts the content of the scanned container, on the route's notes not loaded yet, into the target container. */
	@AbsTransactional(doCommit = true)
	public TLAMergeContainersResponseDTO mergeContainers(TLAMergeContainersRequestDTO request) throws ServerArchipelException {
		TLAMergeContainersResponseDTO response = new TLAMergeContainersResponseDTO();
		// The target is looked up first but only checked after notesToChange has set any scan
		// error.
		Container target = pdContainer.getContainerByIDCode(request.getTargetIDCode());
		List<Long> notes = notesToChange(request.getRouteControlID(), request.getIdCode(), false, response);
		Container source = pdContainer.getContainerByIDCode(request.getIdCode());
		// The scan error from notesToChange takes precedence. A scanned note number finds notes
		// but no source container, so it ends here with ERR_SCAN_001, as does an unknown target.
		if (response.getErrorCode() == null && (source == null || target == null)) {
			response.setErrorCode(ERR_UNKNOWN_CODE);
		}
		if (response.getErrorCode() == null) {
			for (long noteID : notes) {
				// Only the source's links to the route's not-yet-loaded notes move to the target.
				// Links to other notes and the containers' stays are left as they are.
				DbUtils.update("update PACKINGNOTECONTAINER set CONTAINER_ID = ? where CONTAINER_ID = ? and PACKINGNOTE_ID = ?", target.getID(), source.getID(), noteID);
			}
		}
		return response;
	}

	/** The containers of the route's packed notes for the customer. */
	@AbsTransactional
	public TLAStopDetailsResponseDTO getStopDetails(TLAStopDetailsRequestDTO request) throws ServerArchipelException {
		TLAStopDetailsResponseDTO response = new TLAStopDetailsResponseDTO();
		response.setContainers(truckLoadService.getPackingNoteContainersPerRoute(request.getRouteControlID(), true).stream()
				.filter(c -> c.getCustomerID() == request.getCustomerID()).toList());
		return response;
	}

	/** What is left behind when the load is finished now: notes and containers not loaded, notes loaded in part. */
	@AbsTransactional
	public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(TLAValidateFinishTruckLoadingRequestDTO request) throws ServerArchipelException {
		TLAValidateFinishTruckLoadingResponseDTO response = new TLAValidateFinishTruckLoadingResponseDTO();
		// Only counts are read; nothing is changed, so the app can warn before finishing.
		NumberOfNotesAndContainersDTO notLoaded = pdTruckLoad.getNumberOfNotLoadedNotesOrContainers(request.getRouteControlID());
		response.setNumberOfNotLoadedNotes(notLoaded.getNumberOfNotes());
		response.setNumberOfNotLoadedContainers(notLoaded.getNumberOfContainers());
		response.setNumberOfPartiallyLoadedNotes(pdTruckLoad.getNumberOfPartiallyLoadedNotes(request.getRouteControlID()));
		return response;
	}

	/** Closes the truck load (TruckLoadCloseProcesses, each step committed on its own); the transfer mark is a call of its own. */
	public TLAFinishTruckLoadingResponseDTO finishTruckLoading(TLAFinishTruckLoadingRequestDTO request) throws ServerArchipelException {
		// Runs without this class's transaction annotation. The close result's consignment note
		// numbers and error code are copied unchanged.
		TruckLoadCloseResponseDTO closed = truckLoadCloseProcesses.closeTruckLoadForTLA(request.getRouteControlID());
		TLAFinishTruckLoadingResponseDTO response = new TLAFinishTruckLoadingResponseDTO();
		response.setConsNoteNumberList(closed.getConsNoteNumberList());
		response.setErrorCode(closed.getErrorCode());
		return response;
	}

	/** The scanned barcode must be a truck of the plant and, when the route control has a truck, that one; then the truck load is open. */
	@AbsTransactional(doCommit = true)
	public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(TLATruckIdentificationRequestDTO request) throws ServerArchipelException {
		TLATruckIdentificationResponseDTO response = new TLATruckIdentificationResponseDTO();
		// The route's TRUCKCODE; an empty list means the route control does not exist.
		List<Object[]> routeControl = DbUtils.queryRows("select TRUCKCODE from ROUTECONTROL where ROUTECONTROL_ID = ?", request.getRouteControlID());
		Truck truck = pdTruck.getTruckByIdCode(request.getTruckIDCode(), true);
		// Checks go in order: unknown route, then unknown truck, then another truck. A route
		// without a truck code accepts any truck the lookup finds.
		if (routeControl.isEmpty()) {
			response.setErrorCode(ERR_UNKNOWN_ROUTE);
		} else if (truck == null) {
			response.setErrorCode(ERR_UNKNOWN_TRUCK);
		} else if (routeControl.get(0)[0] != null && !routeControl.get(0)[0].equals(truck.getCode())) {
			response.setErrorCode(ERR_OTHER_TRUCK);
		} else {
			openTruckLoad(request.getRouteControlID());
		}
		return response;
	}

	/**
	 * The notes (ID, route control, truck load moment) that the scanned code names: the packed or
	 * processed notes of the container with the ID code (by delivery date), else the note with the number.
	 */
	private List<Object[]> notesOfIDCode(String idCode) throws ServerArchipelException {
		// A null code skips the container lookup and, below, also yields no note.
		Container container = idCode == null ? null : pdContainer.getContainerByIDCode(idCode);
		if (container != null) {
			// A container scan names only the container's notes with PN status 25 or 30, ordered
			// by delivery date.
			return DbUtils.queryRows(NOTES + "PN.PACKINGNOTE_ID in (select PACKINGNOTE_ID from PACKINGNOTECONTAINER where CONTAINER_ID = ?) order by PN.DELIVERYDATE",
					container.getID());
		}
		// Otherwise the code must be a note number of 1 to 18 digits. The largest such value,
		// 999999999999999999, is below Long.MAX_VALUE, so parseLong cannot overflow. A code such
		// as "AB12" gives an empty list.
		if (idCode == null || !idCode.matches("\\d{1,18}")) {
			return new ArrayList<>();
		}
		return DbUtils.queryRows(NOTES + "PN.NOTENUMBER = ?", Long.parseLong(idCode));
	}

	/**
	 * The route's notes of the scanned code to be loaded (loaded false) or taken out (loaded true).
	 * A container is loaded when it is in the stay "loaded in truck", a note when it has its truck
	 * load moment. Sets the error code when there are none.
	 */
	private List<Long> notesToChange(long routeControlID, String idCode, boolean loaded, RestBasicResponseDTO response) throws ServerArchipelException {
		List<Object[]> notes = notesOfIDCode(idCode);
		List<Long> onRoute = new ArrayList<>();
		List<Long> toChange = new ArrayList<>();
		// Looked up again here to decide whether the scan is a container or a note number.
		Container container = idCode == null ? null : pdContainer.getContainerByIDCode(idCode);
		// A container is loaded when its STAY_ID is that of stay 61.
		boolean containerLoaded = container != null && DbUtils.queryLong(0, "select count(*) from CONTAINER where CONTAINER_ID = ? and STAY_ID = "
				+ STAY.formatted(STAY_LOADED), container.getID()) > 0;
		for (Object[] note : notes) {
			// Notes with no route control, or with another one, never count as on the route.
			if (note[1] != null && DbUtils.asLong(note[1]) == routeControlID) {
				onRoute.add(DbUtils.asLong(note[0]));
				// For a container scan every note follows the container's state; for a note scan
				// it follows the note's own timestamp. For example, loading a container in stay 20
				// adds its note, while one in stay 61 adds none and leads to ERR_SCAN_003.
				if ((container != null ? containerLoaded : note[2] != null) == loaded) {
					toChange.add(DbUtils.asLong(note[0]));
				}
			}
		}
		if (toChange.isEmpty()) {
			// The first matching case wins: no notes at all, then none on this route, then the
			// wrong loaded state for the direction.
			response.setErrorCode(notes.isEmpty() ? ERR_UNKNOWN_CODE : onRoute.isEmpty() ? ERR_OTHER_ROUTE : loaded ? ERR_NOT_LOADED : ERR_ALREADY_LOADED);
		}
		return toChange;
	}

	/** The scanned container, or the containers of the scanned note, that are (loaded) or are not in the stay "loaded in truck". */
	private List<Long> containersOfScan(String idCode, List<Long> notes, boolean loaded) throws ServerArchipelException {
		// A null container means a note number was scanned, so every matching container of the
		// notes is taken.
		Container container = pdContainer.getContainerByIDCode(idCode);
		List<Long> containers = new ArrayList<>();
		for (long noteID : notes) {
			for (long containerID : DbUtils.queryLongs("select distinct PNC.CONTAINER_ID from PACKINGNOTECONTAINER PNC join CONTAINER C on C.CONTAINER_ID = PNC.CONTAINER_ID"
					+ " where PNC.PACKINGNOTE_ID = ? and coalesce(C.STAY_ID, 0) " + (loaded ? "= " : "<> ") + STAY.formatted(STAY_LOADED), noteID)) {
				// A container on several of the notes is added only once.
				if ((container == null || container.getID() == containerID) && !containers.contains(containerID)) {
					containers.add(containerID);
				}
			}
		}
		return containers;
	}

	/** The truck load of the route control is open (loading), unless it is further already (loading, being closed, loaded). */
	private void openTruckLoad(long routeControlID) throws ServerArchipelException {
		// Creates the extra info row when it is missing, so the update below has a row to change.
		if (!pdRouteControlExtraInfo.existsRouteControlExtraInfo(routeControlID)) {
			pdRouteControlExtraInfo.create(new RouteControlExtraInfo(routeControlID));
		}
		// The status is raised to TRUCKLOAD_OPEN only when lower, with null counted as 0. A route
		// further along is never set back.
		DbUtils.update("update ROUTECONTROLEXTRAINFO set TRUCKLOADSTATUS = ? where ROUTECONTROL_ID = ? and coalesce(TRUCKLOADSTATUS, 0) < ?",
				PDRouteControlExtraInfo.TRUCKLOAD_OPEN, routeControlID, PDRouteControlExtraInfo.TRUCKLOAD_OPEN);
	}

	/**
	 * Marks the route control ready for transfer to the handhelds (POCKETPCSTATUS 1, when it was
	 * not handed on yet); with deleteNotVisitedStops, the stops that were not visited and have no
	 * notes are deleted first.
	 */
	@AbsTransactional(doCommit = true)
	public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(TLAMarkReadyForTransferRequestDTO request) throws ServerArchipelException {
		RouteControl routeControl = new RouteControl(request.getRouteControlID());
		if (request.isDeleteNotVisitedStops()) {
			List<StopVO> notVisited = new ArrayList<>();
			// Stops with STATUS null or 0 count as not visited.
			for (long stopID : DbUtils.queryLongs("select STOP_ID from STOP where ROUTECONTROL_ID = ? and coalesce(STATUS, 0) = 0", routeControl.getID())) {
				StopVO stop = new StopVO();
				stop.setStopID(stopID);
				stop.setRouteControlID(routeControl.getID());
				notVisited.add(stop);
			}
			getBean(DeliveryService.class).deleteNotVisitedStops(null, notVisited);
		}
		// The transfer mark is made for every request, whether or not stops were deleted.
		getBean(BillingService.class).markReadyForTransferToPDA(routeControl);
		TLAMarkReadyForTransferResponseDTO response = new TLAMarkReadyForTransferResponseDTO();
		// Success always answers "OK"; failures leave through the thrown exception instead.
		response.setErrorCode("OK");
		return response;
	}
}
