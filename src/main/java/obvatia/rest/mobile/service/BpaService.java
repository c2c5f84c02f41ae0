/*
 * Serves the bulk packing assistant mobile app. Each public method hands its work to call(), which
 * sets up the device's user session, runs the work in a WebservicesMgr transaction and turns any
 * exception into the answer's error code. The work runs SQL directly through DbUtils and shares
 * the query fragments in the constants. The helpers read the rows of mat(), line() and LINES by
 * column position, so those shapes must stay in step. Several step-packing and BPA2 calls reuse
 * the one-step handlers unchanged.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.ABSModules;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.DeliveryMgr;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.scan.ActiveStockLocation;
import obvatia.bl.scan.ScanMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.bl.webservices.util.HelperServiceWS;
import obvatia.dal.DbUtils;
import obvatia.dal.applicationaccess.PDSystemUserAppDefaults;
import obvatia.dal.billing.PDRouteControlContainer;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.DTONumber;
import obvatia.dto.bpa.request.BPAAddReplacementMatRequestDTO;
import obvatia.dto.bpa.request.BPABulkPackingRequestDTO;
import obvatia.dto.bpa.request.BPACompletePackingRequestDTO;
import obvatia.dto.bpa.request.BPADeliveryDayRequestDTO;
import obvatia.dto.bpa.request.BPAFullyPackProductRequestDTO;
import obvatia.dto.bpa.request.BPALogOutDTO;
import obvatia.dto.bpa.request.BPAProcessScanMatForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAReturnItemsRequestDTO;
import obvatia.dto.bpa.request.BPAReturnQtyProductRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlContainerRequestDTO;
import obvatia.dto.bpa.request.BPARouteControlRequestDTO;
import obvatia.dto.bpa.request.BPAScanCustomerLogoMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanHiveLocationRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatRequestDTO;
import obvatia.dto.bpa.request.BPAScanMatsForPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortPack2RequestDTO;
import obvatia.dto.bpa.request.BPAShortageRequestDTO;
import obvatia.dto.bpa.request.BPAStoreMatRequestDTO;
import obvatia.dto.bpa.request.BPASystemUserRequestDTO;
import obvatia.dto.bpa.request.BPAUndoMatScanRequestDTO;
import obvatia.dto.bpa.response.BPAAddReplacementMatResponseDTO;
import obvatia.dto.bpa.response.BPABulkPackingLineReponseDTO;
import obvatia.dto.bpa.response.BPACompletePackingResponseDTO;
import obvatia.dto.bpa.response.BPADeliveryDaysResponseDTO;
import obvatia.dto.bpa.response.BPAFullyPackProductResponseDTO;
import obvatia.dto.bpa.response.BPAProcessScanMatForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAReturnItemsResponseDTO;
import obvatia.dto.bpa.response.BPAReturnQtyProductResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlContainerResponseDTO;
import obvatia.dto.bpa.response.BPARouteControlsResponseDTO;
import obvatia.dto.bpa.response.BPAScanCustomerLogoMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanHiveLocationResponsetDTO;
import obvatia.dto.bpa.response.BPAScanMatResponseDTO;
import obvatia.dto.bpa.response.BPAScanMatsForPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortPack2ResponseDTO;
import obvatia.dto.bpa.response.BPAShortageResponseDTO;
import obvatia.dto.bpa.response.BPAStoreMatResponseDTO;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.dto.bpa.response.BPAUndoMatScanResponseDTO;
import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.springframework.stereotype.Service;

/**
 * The bulk packing assistant's calls. Each logs the app's user in from the device info of its request
 * (or takes the user's running session), runs its work in one transaction of WebservicesMgr and
 * answers with an error code: "OK", an ERR_ code of a refused request, or a WRN_ code beside "OK"
 * for a scan the user must accept; the session lasts until the logout call. The bulk packing notes of a route control are its notes that other notes are linked to
 * (BULKPACKINGNOTE_ID), not cancelled; a line is packed by its DELIVEREDAMOUNT, a mat (unique item)
 * by linking it to the line (UNIQUEITEM.PACKINGNOTELINE_ID).
 */
@Service
public class BpaService extends MobileWebUserService {

	/**
	 * nvl compares a note without a status as 0, so such a note is kept unless a cancelled status
	 * has ID 0.
	 */
	private static final String NOT_CANCELLED = "nvl(PN.STATUS_ID, 0) not in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '40')";
	/**
	 * Refers to the outer note by the alias PN and the child notes by CH. A note is a bulk note
	 * only if at least one other note names it in BULKPACKINGNOTE_ID.
	 */
	private static final String BULK_NOTE = NOT_CANCELLED + " and exists (select 1 from PACKINGNOTE CH where CH.BULKPACKINGNOTE_ID = PN.PACKINGNOTE_ID)";
	/**
	 * Uses the alias RC from the surrounding query, so it can only be appended to a query over
	 * ROUTECONTROL aliased RC. It declares its own PN inside the exists.
	 */
	private static final String ROUTE_WITH_BULK = "exists (select 1 from PACKINGNOTE PN where PN.ROUTECONTROL_ID = RC.ROUTECONTROL_ID and " + BULK_NOTE + ")";
	/** The bulk packing lines of the route control (parameter 1): line, note, customer, product, size, to pack, packed, mats scanned. */
	private static final String LINES = "select PNL.PACKINGNOTELINE_ID, PN.PACKINGNOTE_ID, C.NAME, P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, nvl(PNL.SIZEDEFINITION_ID, 0),"
			+ " nvl(PNL.TOBEDELIVEREDAMOUNT, 0), nvl(PNL.DELIVEREDAMOUNT, 0), (select count(*) from UNIQUEITEM UI where UI.PACKINGNOTELINE_ID = PNL.PACKINGNOTELINE_ID)"
			+ " from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID join PRODUCT P on P.PRODUCT_ID = PNL.PRODUCT_ID"
			+ " left join CUSTOMER C on C.CUSTOMER_ID = PN.CUSTOMER_ID where PN.ROUTECONTROL_ID = ? and " + BULK_NOTE;
	/** Logo mats: the customer of the note owns items of the line's product. */
	private static final String LOGO_MAT_LINE = " and exists (select 1 from UNIQUEITEM UI where UI.PRODUCT_ID = PNL.PRODUCT_ID and UI.CUSTOMER_ID = PN.CUSTOMER_ID and UI.CUSTOMEROWNED = 'Y')";
	/** The route's bulk packing status once packing is complete (3 and 4 let its invoicing go ahead). */
	private static final int PACKING_COMPLETED = 4;

	private DeliveryMgr deliveryMgr;
	private DeliveryService deliveryService;
	private ScanMgr scanMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private PDSystemUserAppDefaults pdSystemUserAppDefaults;
	private PDRouteControlContainer pdRouteControlContainer;
	private PDStockQuantity pdStockQuantity;

	/** Checks the plant's module and group sequence setting; the user's defaults and the settings the app needs. */
	public BPASystemUserResponseDTO login(BPASystemUserRequestDTO request) {
		// The true flag makes call() close the session again when the login is refused, so a
		// failed login leaves no session behind.
		return call(request.getMobileDeviceInfo(), new BPASystemUserResponseDTO(), true, () -> {
			// The module check comes first, so without the module ERR_LOGIN_008 is answered before
			// any setting is read, and a blank BPAGROUPSEQ then answers ERR_LOGIN_009.
			if (!systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT))
				throw new WebServicesException("ERR_LOGIN_008");
			String groupSequence = systemSettingsAndModulesMgr.getStringSettingValue("BPAGROUPSEQ");
			if (groupSequence.isBlank())
				throw new WebServicesException("ERR_LOGIN_009");
			BPASystemUserResponseDTO response = pdSystemUserAppDefaults.getBPASystemUserInfo(request.getMobileDeviceInfo().getMobileUser());
			// Map.of refuses null values, so both settings must have a value for the login to
			// succeed.
			response.setSystemSettings(Map.of("BPAGROUPSEQ", groupSequence, "BPAPACKBYSTOP", systemSettingsAndModulesMgr.getStringSettingValue("BPAPACKBYSTOP")));
			return response;
		});
	}

	public BPALogOutDTO logout(BPALogOutDTO request) {
		try {
			// Logout does not go through call(). It reuses or opens the device's session only to
			// clean it up, and answers with the request object itself carrying the error code.
			cleanUpSession(tryEstablishSession(request.getMobileDeviceInfo()));
			request.setErrorCode("OK");
		} catch (Exception e) {
			request.setErrorCode(HelperServiceWS.parseException(e));
		}
		return request;
	}

	public BPADeliveryDaysResponseDTO getDeliveryDays(BPADeliveryDayRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPADeliveryDaysResponseDTO(), this::deliveryDays);
	}

	/** The step packing works on the same delivery days, route controls and lines as the packing in one step. */
	public BPADeliveryDaysResponseDTO getDeliveryDaysForStepPacking(BPADeliveryDayRequestDTO request) {
		return getDeliveryDays(request);
	}

	public BPARouteControlsResponseDTO getRouteControls(BPARouteControlRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPARouteControlsResponseDTO(), () -> routeControls(request.getDeliveryDate()));
	}

	public BPARouteControlsResponseDTO getRouteControlsForStepPacking(BPARouteControlRequestDTO request) {
		return getRouteControls(request);
	}

	public BPAScanMatResponseDTO scanMat(BPAScanMatRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAScanMatResponseDTO(), () -> {
			// Reads the mat's ID, product code, description and location ID code at positions 0,
			// 5, 6 and 7 of the mat() row. An unknown primary ID answers ERR_BPA_001.
			Object[] mat = mat(request.getPrimaryID());
			BPAScanMatResponseDTO response = new BPAScanMatResponseDTO();
			response.setUniqueItemID(DbUtils.asLong(mat[0]));
			response.setProductCode((String) mat[5]);
			response.setProductDescription((String) mat[6]);
			// The location ID code is null when the mat is on no active stock location, because of
			// the left join in mat().
			response.setLocationIDCode(mat[7] == null ? null : String.valueOf(mat[7]));
			return response;
		});
	}

	public BPABulkPackingLineReponseDTO getBulkPackingLines(BPABulkPackingRequestDTO request) {
		// An empty condition lists every bulk packing line of the route control.
		return call(request.getMobileDeviceInfo(), new BPABulkPackingLineReponseDTO(), () -> lines(request.getRouteControlID(), ""));
	}

	public BPABulkPackingLineReponseDTO getBulkPackingLinesForBPA2(BPABulkPackingRequestDTO request) {
		return getBulkPackingLines(request);
	}

	public BPABulkPackingLineReponseDTO getBulkPackingLogoMats(BPABulkPackingRequestDTO request) {
		// Appends the logo mat filter to the same line query, so the rows keep the shape of LINES.
		return call(request.getMobileDeviceInfo(), new BPABulkPackingLineReponseDTO(), () -> lines(request.getRouteControlID(), LOGO_MAT_LINE));
	}

	public BPAShortageResponseDTO shortProduct(BPAShortageRequestDTO request) {
		// The packed quantity must be short, below the line's quantity to pack; pack() checks
		// this.
		return call(request.getMobileDeviceInfo(), new BPAShortageResponseDTO(), () -> pack(request.getPackingNoteLineID(), request.getPackedQuantity(), new BPAShortageResponseDTO()));
	}

	public BPAShortPack2ResponseDTO shortProductForPack2(BPAShortPack2RequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAShortPack2ResponseDTO(), () -> pack(request.getPackingNoteLineID(), request.getPackedQuantity(), new BPAShortPack2ResponseDTO()));
	}

	/** Packs the logo mat on its customer's line at once unless the user must accept a warning first. */
	public BPAScanCustomerLogoMatResponseDTO scanCustomerLogoMat(BPAScanCustomerLogoMatRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAScanCustomerLogoMatResponseDTO(), () -> logoMat(request, false));
	}

	public BPAScanMatsForPack2ResponseDTO scanMatsForPack2(BPAScanMatsForPack2RequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAScanMatsForPack2ResponseDTO(), () -> {
			// Only validates the scan and picks the line; nothing is packed here.
			// processScanMatForPack2 repeats the same selection and packs, and the warning tells
			// the app the chosen line is full.
			Object[] line = lineForMat(request.getRouteControlID(), mat(request.getPrimaryID()), false);
			BPAScanMatsForPack2ResponseDTO response = new BPAScanMatsForPack2ResponseDTO();
			response.setPackingNoteLineID(DbUtils.asLong(line[0]));
			response.setWarningCode(warning(line));
			return response;
		});
	}

	public BPARouteControlContainerResponseDTO scanRouteControlContainer(BPARouteControlContainerRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPARouteControlContainerResponseDTO(), () -> {
			// An ID code that names no container answers ERR_BPA_001.
			PersistentObject container = deliveryMgr.getContainer(request.getIdCode());
			if (container == null)
				throw new WebServicesException("ERR_BPA_001");
			long containerID = container.getID();
			// Links the container to the route control only once, so scanning it again changes
			// nothing but still returns the list. A new link starts unloaded ('N'), records the
			// current user and takes the container's lowest mat carry unit.
			if (DbUtils.queryLong(0, "select count(*) from ROUTECONTROLCONTAINER where ROUTECONTROL_ID = ? and CONTAINER_ID = ?", request.getRouteControlID(), containerID) == 0) {
				DbUtils.update("insert into ROUTECONTROLCONTAINER (ROUTECONTROLCONTAINER_ID, ROUTECONTROL_ID, MATCARRYUNIT_ID, CONTAINER_ID, CONTAINERIDCODE, LOADED, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (SEQ_ROUTECONTROLCONTAINER.nextval, ?, (select min(MATCARRYUNIT_ID) from MATCARRYUNIT where CONTAINER_ID = ?), ?, ?, 'N', ?, systimestamp)",
						request.getRouteControlID(), containerID, containerID, request.getIdCode(), ServerSessionMgr.getCurrentSysUserID());
			}
			BPARouteControlContainerResponseDTO response = new BPARouteControlContainerResponseDTO();
			response.setContainers(pdRouteControlContainer.getMatCarryUnitsForRouteControl(request.getRouteControlID()));
			return response;
		});
	}

	public BPAScanHiveLocationResponsetDTO scanActiveStockLocation(BPAScanHiveLocationRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAScanHiveLocationResponsetDTO(), () -> location(request.getIdCode()));
	}

	public BPAScanHiveLocationResponsetDTO unlinkMatFromStockLocation(BPAScanHiveLocationRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAScanHiveLocationResponsetDTO(), () -> {
			Object[] mat = mat(request.getPrimaryID());
			// The mat must sit on the scanned location: its stored location ID (mat[8], 0 when
			// none) must equal the location's ID, otherwise ERR_BPA_005 is answered.
			if (DbUtils.asLong(mat[8]) != location(request.getIdCode()).getActiveStockLocationID())
				throw new WebServicesException("ERR_BPA_005");
			scanMgr.clearUniqueItemActiveLocation(DbUtils.asLong(mat[0]));
			// The location is read again after the mat is cleared, so the answer's list of mats no
			// longer holds it.
			return location(request.getIdCode());
		});
	}

	/** Puts the (validated) mat on the active stock location. */
	public BPAStoreMatResponseDTO storeMat(BPAStoreMatRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAStoreMatResponseDTO(), () -> {
			// The location is checked before the mat. Both an unknown location and an unknown mat
			// answer ERR_BPA_001, with the location checked first.
			long locationID = location(request.getLocationIDCode()).getActiveStockLocationID();
			// Overwrites any location the mat had before.
			DbUtils.update("update UNIQUEITEM set ACTIVESTOCKLOCATION_ID = ? where UNIQUEITEM_ID = ?", locationID, mat(request.getPrimaryID())[0]);
			return new BPAStoreMatResponseDTO();
		});
	}

	public BPAScanCustomerLogoMatResponseDTO updateCustomerLogoMatRecords(BPAScanCustomerLogoMatRequestDTO request) {
		// With warningAccepted true, the mat is packed even when its line is full; this is how the
		// app confirms a WRN_BPA_001 from scanCustomerLogoMat.
		return call(request.getMobileDeviceInfo(), new BPAScanCustomerLogoMatResponseDTO(), () -> logoMat(request, true));
	}

	public BPAFullyPackProductResponseDTO fullyPackProduct(BPAFullyPackProductRequestDTO request) {
		// A null packed quantity packs the line's whole quantity to pack.
		return call(request.getMobileDeviceInfo(), new BPAFullyPackProductResponseDTO(), () -> pack(request.getPackingNoteLineID(), null, new BPAFullyPackProductResponseDTO()));
	}

	/** The product sizes in stock in the stock room location (STOCKROOMLOCATION_ID) with their quantities. */
	public BPAReturnItemsResponseDTO getProductsForStockRoomLocation(BPAReturnItemsRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAReturnItemsResponseDTO(), () -> {
			// An unknown location answers ERR_BPA_001, while an existing location without stock
			// answers an empty list.
			if (DbUtils.queryLong(0, "select count(*) from STOCKROOMLOCATION where STOCKROOMLOCATION_ID = ?", request.getStockRoomLocationID()) == 0)
				throw new WebServicesException("ERR_BPA_001");
			List<BPAReturnItemsResponseDTO.Product> products = new ArrayList<>();
			// Sums the non-unique quantities per product and size, so several grades of one size
			// come back as one product. A product without a size gets size ID 0.
			for (Object[] row : DbUtils.queryRows("select P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, nvl(SDI.SIZEDEFINITION_LINK_ID, 0), sum(nvl(SQ.QTYNONUNIQUE, 0))"
					+ " from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT P where SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID"
					+ " and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID and P.PRODUCT_ID = SDI.PRODUCT_LINK_ID and SQ.STOCKROOMLOCATION_ID = ?"
					+ " group by P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, SDI.SIZEDEFINITION_LINK_ID order by P.CODE", request.getStockRoomLocationID())) {
				BPAReturnItemsResponseDTO.Product product = new BPAReturnItemsResponseDTO.Product();
				product.setProductID(DbUtils.asLong(row[0]));
				product.setProductCode((String) row[1]);
				product.setProductDescription((String) row[2]);
				product.setSizeDefinitionID(DbUtils.asLong(row[3]));
				product.setQuantity((int) DbUtils.asLong(row[4]));
				products.add(product);
			}
			BPAReturnItemsResponseDTO response = new BPAReturnItemsResponseDTO();
			response.setProducts(products);
			return response;
		});
	}

	/** Processes the route control's open bulk packing notes and marks its bulk packing completed; tells whether any line is short. */
	public BPACompletePackingResponseDTO completePacking(BPACompletePackingRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPACompletePackingResponseDTO(), () -> {
			// Besides cancelled notes, notes with a status of code 30 are skipped. If none remain,
			// ERR_BPA_002 is answered and nothing changes.
			List<Long> bulkNoteIDs = DbUtils.queryLongs("select PN.PACKINGNOTE_ID from PACKINGNOTE PN where PN.ROUTECONTROL_ID = ? and " + BULK_NOTE
					+ " and nvl(PN.STATUS_ID, 0) not in (select S.STATUS_ID from STATUS S where S.STATUSTYPE = 'PN' and S.CODE = '30') order by 1", request.getRouteControlID());
			if (bulkNoteIDs.isEmpty())
				throw new WebServicesException("ERR_BPA_002");
			BPACompletePackingResponseDTO response = new BPACompletePackingResponseDTO();
			for (long bulkNoteID : bulkNoteIDs) {
				// Each note's shortage check is made before the note is processed. The flag is
				// ORed over all notes, so one short note is enough to report shortages.
				response.setShortages(response.isShortages() || deliveryMgr.hasShortagesForReport(bulkNoteID));
				deliveryMgr.processBulkPackingNote(bulkNoteID, false);
			}
			// Runs after all notes, so an exception on any note stops the work before the route's
			// status changes.
			deliveryMgr.updateBulkPackingStatus(request.getRouteControlID(), PACKING_COMPLETED);
			return response;
		});
	}

	/** Adds the returned quantity to the stock of the product size in the stock room location. */
	public BPAReturnQtyProductResponseDTO returnQtyProduct(BPAReturnQtyProductRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAReturnQtyProductResponseDTO(), () -> {
			// Zero and negative quantities are refused with ERR_BPA_006.
			if (request.getQuantity() <= 0)
				throw new WebServicesException("ERR_BPA_006");
			// Size ID 0 stands for a product without a size, matching the nvl on the stock
			// definition. Of several matching stock records, the one with the lowest ID gets the
			// quantity.
			List<Object[]> rows = DbUtils.queryRows("select SQ.STOCKQUANTITY_ID, SQ.STOCKRESERVATIONPERGRADE_ID from STOCKQUANTITY SQ, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI"
					+ " where SRG.STOCKRESERVATIONPERGRADE_ID = SQ.STOCKRESERVATIONPERGRADE_ID and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID"
					+ " and SQ.STOCKROOMLOCATION_ID = ? and SDI.PRODUCT_LINK_ID = ? and nvl(SDI.SIZEDEFINITION_LINK_ID, 0) = ? order by 1",
					request.getStockRoomLocationID(), request.getProductID(), request.getSizeDefinitionID());
			if (rows.isEmpty())
				throw new WebServicesException("ERR_BPA_001");
			// Only the IDs are set on these objects before they go to updateStockDifference.
			StockQuantity stockQuantity = new StockQuantity(DbUtils.asLong(rows.get(0)[0]));
			stockQuantity.setStockReservationPerGrade(new StockReservationPerGrade(DbUtils.asLong(rows.get(0)[1])));
			pdStockQuantity.updateStockDifference(stockQuantity, request.getQuantity());
			return new BPAReturnQtyProductResponseDTO();
		});
	}

	/** Packs the mat on the selected line as a replacement, whatever its product. */
	public BPAAddReplacementMatResponseDTO addReplacementMat(BPAAddReplacementMatRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAAddReplacementMatResponseDTO(), () -> {
			// Called only to check that the line belongs to a bulk packing note (ERR_BPA_002
			// otherwise); its row is not used.
			line(request.getPackingNoteLineID());
			Object[] mat = mat(request.getPrimaryID());
			// A mat already packed on any line (mat[3] above 0) answers ERR_BPA_005.
			if (DbUtils.asLong(mat[3]) > 0)
				throw new WebServicesException("ERR_BPA_005");
			packMat(request.getPackingNoteLineID(), mat);
			return new BPAAddReplacementMatResponseDTO();
		});
	}

	/** Takes the mat off the selected line (DeliveryService.undoOutscan). */
	public BPAUndoMatScanResponseDTO undoMatScan(BPAUndoMatScanRequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAUndoMatScanResponseDTO(), () -> {
			// The line must be a bulk packing line, and its note's ID is passed to undoOutscan.
			long packingNoteID = DbUtils.asLong(line(request.getPackingNoteLineID())[0]);
			Object[] mat = mat(request.getPrimaryID());
			// The mat must be packed on exactly this line, otherwise ERR_BPA_005 is answered.
			if (DbUtils.asLong(mat[3]) != request.getPackingNoteLineID())
				throw new WebServicesException("ERR_BPA_005");
			deliveryService.undoOutscan(new DTONumber(request.getPackingNoteLineID()), DbUtils.asLong(mat[0]), packingNoteID, false);
			return new BPAUndoMatScanResponseDTO();
		});
	}

	/** Packs the scanned mat on its line of the route control, once scanMatsForPack2 has validated it. */
	public BPAProcessScanMatForPack2ResponseDTO processScanMatForPack2(BPAProcessScanMatForPack2RequestDTO request) {
		return call(request.getMobileDeviceInfo(), new BPAProcessScanMatForPack2ResponseDTO(), () -> {
			Object[] mat = mat(request.getPrimaryID());
			// Chooses the same line as scanMatsForPack2 but does not check the warning, so a line
			// that is already full is packed over. The answer names the line packed.
			Object[] line = lineForMat(request.getRouteControlID(), mat, false);
			packMat(DbUtils.asLong(line[0]), mat);
			BPAProcessScanMatForPack2ResponseDTO response = new BPAProcessScanMatForPack2ResponseDTO();
			response.setPackingNoteLineID(DbUtils.asLong(line[0]));
			return response;
		});
	}

	private <T extends RestBasicResponseDTO> T call(DTOMobileDeviceInfo device, T response, Callable<T> work) {
		// Ordinary calls keep the session even when they fail.
		return call(device, response, false, work);
	}

	/**
	 * Runs the work in the session of the request's device and a transaction of WebservicesMgr; on a
	 * refusal or failure the answer carries its code, and a refused login leaves no session.
	 */
	private <T extends RestBasicResponseDTO> T call(DTOMobileDeviceInfo device, T response, boolean logoutOnError, Callable<T> work) {
		// The session stays null when establishing it fails, so the finally block then has nothing
		// to clean up.
		UserSession session = null;
		try {
			session = tryEstablishSession(device);
			// The work runs only after the session is set, because the helpers read the plant and
			// user from the current session.
			T result = webservicesMgr.runBPACall(work);
			result.setErrorCode("OK");
			// The work's own object becomes the answer; the object passed in is only filled when
			// the work fails.
			response = result;
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
			// Only errors parsed as GENERICERROR are logged; refusals with their own codes go back
			// to the app unlogged.
			if ("GENERICERROR".equals(response.getErrorCode()))
				ExceptionHandlerServer.handleWithLogOnly(e, "Bulk packing assistant");
		} finally {
			// Passes the session for clean-up only when a login is refused. Other calls pass null,
			// so the session lasts until logout.
			cleanUpSession(logoutOnError && !"OK".equals(response.getErrorCode()) ? session : null);
		}
		return response;
	}

	/** The days from today to 6 days ahead on which route controls of the session's plant have bulk packing notes. */
	private BPADeliveryDaysResponseDTO deliveryDays() throws ServerArchipelException {
		LocalDate today = LocalDate.now();
		List<LocalDate> days = new ArrayList<>();
		// The window runs from today up to but not including today plus 7, that is today and the 6
		// days after it. Each day comes back once, sorted, as text that is parsed back into a
		// LocalDate.
		for (Object[] row : DbUtils.queryRows("select distinct to_char(RC.DRIVINGDATE, 'YYYY-MM-DD') from ROUTECONTROL RC where RC.PLANT_ID = ? and RC.DRIVINGDATE >= ?"
				+ " and RC.DRIVINGDATE < ? and " + ROUTE_WITH_BULK + " order by 1", plantID(), Date.valueOf(today), Date.valueOf(today.plusDays(7)))) {
			days.add(LocalDate.parse((String) row[0]));
		}
		BPADeliveryDaysResponseDTO response = new BPADeliveryDaysResponseDTO();
		response.setDeliveryDays(days);
		return response;
	}

	/** The route controls of the session's plant driving on the day that have bulk packing notes. */
	private BPARouteControlsResponseDTO routeControls(LocalDate day) throws ServerArchipelException {
		List<BPARouteControlsResponseDTO.RouteControl> routeControls = new ArrayList<>();
		// Driving dates are compared after trunc, so a date carrying a time still matches the day.
		// A route control without extra info gets bulk packing status 0.
		for (Object[] row : DbUtils.queryRows("select RC.ROUTECONTROL_ID, R.CODE, nvl(RCEI.BULKPACKINGSTATUS, 0) from ROUTECONTROL RC join ROUTE R on R.ROUTE_ID = RC.ROUTE_ID"
				+ " left join ROUTECONTROLEXTRAINFO RCEI on RCEI.ROUTECONTROL_ID = RC.ROUTECONTROL_ID where RC.PLANT_ID = ? and trunc(RC.DRIVINGDATE) = ? and "
				+ ROUTE_WITH_BULK + " order by R.CODE", plantID(), Date.valueOf(day))) {
			BPARouteControlsResponseDTO.RouteControl routeControl = new BPARouteControlsResponseDTO.RouteControl();
			routeControl.setRouteControlID(DbUtils.asLong(row[0]));
			routeControl.setRouteCode((String) row[1]);
			routeControl.setBulkPackingStatus((int) DbUtils.asLong(row[2]));
			routeControls.add(routeControl);
		}
		BPARouteControlsResponseDTO response = new BPARouteControlsResponseDTO();
		response.setRouteControls(routeControls);
		return response;
	}

	private static long plantID() {
		// Needs an established session with a current business unit, which call() sets up before
		// the work runs.
		return ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant().getID();
	}

	private BPABulkPackingLineReponseDTO lines(long routeControlID, String condition) throws ServerArchipelException {
		List<BPABulkPackingLineReponseDTO.Line> lines = new ArrayList<>();
		// The condition is appended after the WHERE of LINES and before the ordering, so it must
		// start with " and".
		for (Object[] row : DbUtils.queryRows(LINES + condition + " order by C.NAME, P.CODE, PNL.PACKINGNOTELINE_ID", routeControlID)) {
			BPABulkPackingLineReponseDTO.Line line = new BPABulkPackingLineReponseDTO.Line();
			// The columns are read by their positions in LINES. Positions 7 to 9 hold the quantity
			// to pack, the packed quantity and the count of scanned mats, and warning() reads 7
			// and 8 the same way.
			line.setPackingNoteLineID(DbUtils.asLong(row[0]));
			line.setPackingNoteID(DbUtils.asLong(row[1]));
			line.setCustomerName((String) row[2]);
			line.setProductID(DbUtils.asLong(row[3]));
			line.setProductCode((String) row[4]);
			line.setProductDescription((String) row[5]);
			line.setSizeDefinitionID(DbUtils.asLong(row[6]));
			line.setQuantityToPack((int) DbUtils.asLong(row[7]));
			line.setQuantityPacked((int) DbUtils.asLong(row[8]));
			line.setScannedQuantity((int) DbUtils.asLong(row[9]));
			lines.add(line);
		}
		BPABulkPackingLineReponseDTO response = new BPABulkPackingLineReponseDTO();
		response.setLines(lines);
		return response;
	}

	/** The bulk packing line: its note and quantity to pack; ERR_BPA_002 when the line is no bulk packing line. */
	private static Object[] line(long packingNoteLineID) throws ServerArchipelException {
		// The row holds the note's ID at position 0 and the quantity to pack at position 1, as
		// read by pack() and undoMatScan().
		List<Object[]> rows = DbUtils.queryRows("select PN.PACKINGNOTE_ID, nvl(PNL.TOBEDELIVEREDAMOUNT, 0) from PACKINGNOTELINE PNL join PACKINGNOTE PN on PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID"
				+ " where PNL.PACKINGNOTELINE_ID = ? and " + BULK_NOTE, packingNoteLineID);
		if (rows.isEmpty())
			throw new WebServicesException("ERR_BPA_002");
		return rows.get(0);
	}

	/** Packs the line in full (packed null) or short: fewer than its quantity to pack (ERR_BPA_006 otherwise). */
	private static <T> T pack(long packingNoteLineID, Integer packed, T response) throws ServerArchipelException {
		// The line is read first, so a line that belongs to no bulk packing note answers
		// ERR_BPA_002 before the quantity is checked.
		long toPack = DbUtils.asLong(line(packingNoteLineID)[1]);
		// Short packing needs 0 <= packed < to pack. With 5 to pack, 3 is accepted, while 5 and -1
		// answer ERR_BPA_006; 0 is allowed and records nothing packed.
		if (packed != null && (packed < 0 || packed >= toPack))
			throw new WebServicesException("ERR_BPA_006");
		// DELIVEREDAMOUNT is set, not increased, so this value replaces whatever the line held,
		// including what packMat added for scanned mats.
		DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = ? where PACKINGNOTELINE_ID = ?", packed == null ? toPack : packed, packingNoteLineID);
		return response;
	}

	/** The mat with the primary ID: ID, product, customer, line it is packed on, customer owned, product code and description, location ID code and ID. */
	private static Object[] mat(String primaryID) throws ServerArchipelException {
		// The left joins keep a mat that has no product or location. Null customer, line and
		// location values become 0, so callers test them with > 0 or by equality.
		List<Object[]> rows = DbUtils.queryRows("select UI.UNIQUEITEM_ID, UI.PRODUCT_ID, nvl(UI.CUSTOMER_ID, 0), nvl(UI.PACKINGNOTELINE_ID, 0), UI.CUSTOMEROWNED, P.CODE, P.SHORTDESCRIPTION,"
				+ " ASL.UNIQUEID, nvl(UI.ACTIVESTOCKLOCATION_ID, 0) from UNIQUEITEM UI left join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID"
				+ " left join ACTIVESTOCKLOCATION ASL on ASL.ACTIVESTOCKLOCATION_ID = UI.ACTIVESTOCKLOCATION_ID where UI.PRIMARYID = ?", primaryID);
		if (rows.isEmpty())
			throw new WebServicesException("ERR_BPA_001");
		return rows.get(0);
	}

	/**
	 * The route control's bulk packing line (as LINES gives it) that the mat is packed on: of its product,
	 * and of its customer for a logo mat, lines still to pack first. ERR_BPA_005: packed already;
	 * ERR_BPA_004: no logo mat; ERR_BPA_003: no such line on the route.
	 */
	private static Object[] lineForMat(long routeControlID, Object[] mat, boolean logoMat) throws ServerArchipelException {
		// Reads the line the mat is packed on (position 3); a mat already packed on a line answers
		// ERR_BPA_005. For a logo mat, position 4 must then be 'Y'.
		if (DbUtils.asLong(mat[3]) > 0)
			throw new WebServicesException("ERR_BPA_005");
		if (logoMat && !"Y".equals(mat[4]))
			throw new WebServicesException("ERR_BPA_004");
		// A customer ID of 0 switches the customer filter off through "? = 0", so an ordinary mat
		// matches lines of any customer with its product.
		long customerID = logoMat ? DbUtils.asLong(mat[2]) : 0;
		// Lines with quantity still to pack sort first, then by line ID. Example: with two lines
		// of the product, the first packed 5 of 5 and the second 2 of 4, the second is chosen.
		// When all are full, the lowest ID is returned and warning() flags it.
		List<Object[]> rows = DbUtils.queryRows(LINES + " and PNL.PRODUCT_ID = ? and (? = 0 or PN.CUSTOMER_ID = ?) order by case when nvl(PNL.DELIVEREDAMOUNT, 0)"
				+ " < nvl(PNL.TOBEDELIVEREDAMOUNT, 0) then 0 else 1 end, PNL.PACKINGNOTELINE_ID", routeControlID, DbUtils.asLong(mat[1]), customerID, customerID);
		if (rows.isEmpty())
			throw new WebServicesException("ERR_BPA_003");
		return rows.get(0);
	}

	/** WRN_BPA_001 when the line is packed in full already, so the mat would be packed over. */
	private static String warning(Object[] line) {
		// Example: 4 packed of 4 to pack gives WRN_BPA_001, while 3 of 4 gives none.
		return DbUtils.asLong(line[8]) >= DbUtils.asLong(line[7]) ? "WRN_BPA_001" : null;
	}

	private static void packMat(long packingNoteLineID, Object[] mat) throws ServerArchipelException {
		// Moves the mat's current stay into PREVSTAY_ID while linking the mat to the line.
		DbUtils.update("update UNIQUEITEM set PACKINGNOTELINE_ID = ?, PREVSTAY_ID = STAY_ID where UNIQUEITEM_ID = ?", packingNoteLineID, mat[0]);
		// Each mat raises both the delivered and the scanned amounts by one, with null counting as
		// 0.
		DbUtils.update("update PACKINGNOTELINE set DELIVEREDAMOUNT = nvl(DELIVEREDAMOUNT, 0) + 1, SCANNEDQTY = nvl(SCANNEDQTY, 0) + 1 where PACKINGNOTELINE_ID = ?",
				packingNoteLineID);
	}

	private BPAScanCustomerLogoMatResponseDTO logoMat(BPAScanCustomerLogoMatRequestDTO request, boolean warningAccepted) throws ServerArchipelException {
		Object[] mat = mat(request.getPrimaryID());
		Object[] line = lineForMat(request.getRouteControlID(), mat, true);
		BPAScanCustomerLogoMatResponseDTO response = new BPAScanCustomerLogoMatResponseDTO();
		response.setPackingNoteLineID(DbUtils.asLong(line[0]));
		response.setWarningCode(warning(line));
		// Packs at once when there is no warning. With a warning it packs only when
		// warningAccepted is set; otherwise the answer carries the line and the warning, and
		// processed stays unset.
		if (warningAccepted || response.getWarningCode() == null) {
			packMat(response.getPackingNoteLineID(), mat);
			response.setProcessed(true);
		}
		return response;
	}

	/** The active stock location of the session's business unit with the ID code, and the mats on it; ERR_BPA_001 when there is none. */
	private BPAScanHiveLocationResponsetDTO location(String idCode) throws ServerArchipelException {
		ActiveStockLocation location = scanMgr.getActiveStockLocation(idCode);
		if (location == null)
			throw new WebServicesException("ERR_BPA_001");
		BPAScanHiveLocationResponsetDTO response = new BPAScanHiveLocationResponsetDTO();
		response.setActiveStockLocationID(location.getID());
		response.setSection(location.getSection());
		List<String> primaryIDs = new ArrayList<>();
		// Lists the primary IDs of all mats on the location, sorted.
		for (Object[] row : DbUtils.queryRows("select PRIMARYID from UNIQUEITEM where ACTIVESTOCKLOCATION_ID = ? order by 1", location.getID())) {
			primaryIDs.add((String) row[0]);
		}
		response.setPrimaryIDs(primaryIDs);
		return response;
	}
}
