/*
 * Handles the server side of a mobile exchange-cart app: login, scanning a cart to get the lines
 * to count, turning the counts into a packing note, and parking, unassigning or assigning carts
 * through customer, department and consumption-point look-ups. Each public method fills a response
 * DTO and reports the outcome as an error code string, "OK" on success, returning at the first
 * failed check. A device normally scans a cart with scanContainer first, then calls processCounts,
 * parkCart or unassignCart with the container ID it got back. When the current plant has the LINEN
 * module, the cart's weighing transaction becomes a weighing ticket whose net weight is split over
 * weighing categories in proportion to theoretical weights, and the weighing history is updated.
 * Delivery dates arrive as longs and are converted per app version, and versions at or above
 * APP_VERSION_ASSIGN_CART get the park and assign checks.
 */
package obvatia.bl.webservices.eca;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.LocalPrintServer;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.ParkedContainerContent;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.delivery.WeighingTicketLine;
import obvatia.bl.delivery.WeighingTransaction;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.webservices.eca.dto.WeighingCategoryDTO;
import obvatia.dal.applicationaccess.PDFormPrintConfiguration;
import obvatia.dal.applicationaccess.PDLocalPrintServer;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerContainerType;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDParkedContainerContent;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.delivery.PDWeighingHistory;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.delivery.PDWeighingTicketLine;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProductSize;
import obvatia.dto.eca.ECACountLineDTO;
import obvatia.dto.eca.ECALiveSearchItemLineDTO;
import obvatia.dto.eca.ECANoteLineDTO;
import obvatia.dto.eca.ECAPrintNoteDTO;
import obvatia.dto.eca.ECAProductSizeDTO;
import obvatia.dto.eca.LPSSettingsDTO;
import obvatia.dto.eca.request.ECAAddCartRequestDTO;
import obvatia.dto.eca.request.ECAConsumptionPointListRequestDTO;
import obvatia.dto.eca.request.ECACustomerListRequestDTO;
import obvatia.dto.eca.request.ECADepartmentListRequestDTO;
import obvatia.dto.eca.request.ECALoginRequestDTO;
import obvatia.dto.eca.request.ECAProcessCountsRequestDTO;
import obvatia.dto.eca.request.ECAScanContainerRequestDTO;
import obvatia.dto.eca.response.ECAAddCartResponseDTO;
import obvatia.dto.eca.response.ECAConsumptionPointListResponseDTO;
import obvatia.dto.eca.response.ECACustomerListResponseDTO;
import obvatia.dto.eca.response.ECADepartmentListResponseDTO;
import obvatia.dto.eca.response.ECALoginResponseDTO;
import obvatia.dto.eca.response.ECAProcessCountsResponseDTO;
import obvatia.dto.eca.response.ECAScanContainerResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.ServerVersionCheckMgr;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSMobileUtils;
import obvatia.util.ABSNumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ExchangeCartAssistantMobileWS extends GenericService {

	/**
	 * Lowest app version that gets the parked-cart and planned-delivery checks. It is compared
	 * with Double.valueOf of the version string the device sends, so "104.9" stays below it and
	 * "105" or "105.2" passes.
	 */
	final static int APP_VERSION_ASSIGN_CART = 105;
	
	/**************** Data Acces Layer references *************************/

	private PDSysUserProfile pdSysUserProfile;
	private PDPlant pdPlant;
	private PDContainer pdContainer;
	private PDContainerScan pdContainerScan;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;	
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private PDPackingNote pdPackingNote;
	private PDDistributionPoint pdDistributionPoint;
	private PDRoute pdRoute;
	private PDCustomer pdCustomer;
	private PDStandardDelivery pdStandardDelivery;
	private PDStockCountScheduleDist pdStockCountScheduleDist;
	/**
	 * Answers module questions per plant code (EXCHANGECARTASSISTANT, LINEN) and reads plant-level
	 * string and int settings.
	 */
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	private ServerVersionCheckMgr serverVersionCheckMgr;
	/**
	 * Turns code pairs into stay IDs and status IDs, always with Locale.getDefault(), for stays,
	 * packing-note statuses and weighing-ticket statuses.
	 */
	private AppServerCache appServerCache;
		
	private PDStop pdStop;
	private PDRouteControl pdRouteControl;
	
	private PDWorkstation pdWorkstation;
	private PDLocalPrintServer pdLocalPrintServer;
	private PDFormPrintConfiguration pdFormPrintConfiguration;
	private PDWeighingTransaction pdWeighingTransaction;
	private PDWeighingTicketLine pdWeighingTicketLine;
	private PDWeighingHistory pdWeighingHistory;
	private PDWeighingTicket pdWeighingTicket;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDDepartment pdDepartment;
	private PDCustomerContainerType pdCustomerContainerType;
	private PDDeliveryPoint pdDeliveryPoint;
	private PDProductSize pdProductSize;
	private PDParkedContainerContent pdParkedContainerContent;


	/**
	 * Runs the login checks in a fixed order: plant lookup (ERR_LOGIN_002), module presence
	 * (ERR_LOGIN_008), then, only if a workstation code is given, workstation validity, print
	 * server and print dialog. The first failure returns with only the fields set so far. On
	 * success it adds the plant settings and the server version and sets "OK".
	 */
	public ECALoginResponseDTO loginECAUserAndRetrieveData(ECALoginRequestDTO request) throws ServerArchipelException, WebServicesException {

		ECALoginResponseDTO response = new ECALoginResponseDTO();

		Plant plant = getPlant(request.getMobileDeviceInfoDTO().getBusinessUnitCode());

		if(!hasExchangeCartAssistant(plant)) {
			response.setErrorCode("ERR_LOGIN_008");
			return response;
		}

		// An unknown username does not fail the login. The user name fields are then simply left
		// unset in the response.
		SysUserProfile systemUser = pdSysUserProfile.getSysUserProfileByUsername(request.getMobileDeviceInfoDTO().getSystemUser());

		if (systemUser != null) {
			response.setSystemUser(systemUser.getName());
			response.setFullUserName(systemUser.getFullName());
		}

		// The workstation is optional. With a null or empty code the print-server checks are
		// skipped and no LPS settings are sent, but the login still succeeds.
		if (request.getWorkstationCode() != null && !request.getWorkstationCode().isEmpty()) {
			if (!pdWorkstation.isWorkstationCodeValid(request.getWorkstationCode())) {
				response.setErrorCode("ERR_LOGIN_012");
				return response;
			}
			
			long workstationID = pdWorkstation.getWorkstation(request.getWorkstationCode()).getID();
			
			LocalPrintServer localPrintServer = pdLocalPrintServer.getLocalPrintServerForWorkstation(workstationID);
			
			if (localPrintServer == null) {
				response.setErrorCode("ERR_LOGIN_013");
				return response;
			}
			 
			// The workstation's print server must also have the "ExchangeCartAssistant" dialog
			// configured, or the device could not print packing notes through it.
			if (!pdFormPrintConfiguration.checkDialogForLocalPrintServer(workstationID, "ExchangeCartAssistant")) {
				response.setErrorCode("ERR_LOGIN_014");
				return response;
			}	
			
			// Gives the device the host, port and protocol it needs to reach the local print
			// server directly.
			LPSSettingsDTO lpsSettingsDTO = new LPSSettingsDTO();
			lpsSettingsDTO.setHostname(localPrintServer.getHostname());
			lpsSettingsDTO.setPort(localPrintServer.getWebsrvPort());
			lpsSettingsDTO.setProtocol(localPrintServer.getProtocol());
			response.setLpsSettings(lpsSettingsDTO);
		}

		addResponseSystemSettings(plant, response);

		response.setAbssoluteVersion(serverVersionCheckMgr.getServerVersion(false));
		response.setErrorCode("OK");
		
		return response;

	}

	/**
	 * The device receives the value under the key SETTINGSPASSWORDECA, but the value is read from
	 * the plant setting named SETTINGSPASSWORDTLA, so the key and its source setting differ in
	 * name.
	 */
	private void addResponseSystemSettings(Plant plant, ECALoginResponseDTO response) throws ServerArchipelException {
		Map<String, String> settings = new HashMap<>();
		settings.put("SETTINGSPASSWORDECA", systemSettingsAndModulesMgr.getStringSettingValue(plant, "SETTINGSPASSWORDTLA"));
		response.setSystemSettings(settings);
	}

	/**
	 * Any exception from the plant lookup is replaced by a WebServicesException carrying
	 * ERR_LOGIN_002, and the original cause is not kept. A null result is returned as it is.
	 */
	private Plant getPlant(String businessUnitCode) throws WebServicesException {

		Plant plant = null;

		try {
			plant = pdPlant.getPlantForBusinessUnitCode(businessUnitCode, true);
		} catch (Exception e) {
			throw new WebServicesException("ERR_LOGIN_002");
		}

		return plant;
	}


	/**
	 * Expects a non-null plant, because the module check is keyed by the plant code.
	 */
	private boolean hasExchangeCartAssistant(Plant plant) {

		return systemSettingsAndModulesMgr.hasModuleForPlant(plant.getCode(), ABSModules.EXCHANGECARTASSISTANT);
	}

	/**
	 * Checks a scanned cart and returns the count lines for its consumption point. It handles
	 * three modes: a normal scan, an unassign (request.isUnassign) and confirming earlier parked
	 * counts (request.isConfirmParkedCounts). The checks run in order and the first failure's code
	 * is returned. On success the response carries the names, the count lines and the container
	 * ID, which later calls send back.
	 */
	public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO request) throws ServerArchipelException, WebServicesException {

		ECAScanContainerResponseDTO response = new ECAScanContainerResponseDTO();
		
		Container container = pdContainer.getContainerByIDCodeForECA(request.getIdCode());

		// validateContainerScan reports failure only by setting an error code. A null code
		// afterwards means the cart exists, belongs to the device's business unit, is active and
		// has a current or last distribution point.
		validateContainerScan(container, request, response);
		
		if(response.getErrorCode() != null) {
			return response;
		}
		
		java.sql.Date deliveryDate = null;
		// The current distribution point is preferred and the last one is the fallback. The
		// validation above ensures at least one of them is set.
		long distributionPointID = container.getDistributionPoint() != null ? container.getDistributionPoint().getID() : container.getLastDistributionPoint().getID();
		
		// The delivery date depends on the mode. A normal scan takes the date from the device. An
		// unassign takes the delivery date of the cart's latest processed packing note. Confirming
		// parked counts takes the date stored with the parked content.
		if (!request.isUnassign() && !request.isConfirmParkedCounts()) {
			deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));
		} else if (request.isUnassign() && !request.isConfirmParkedCounts()) {
			deliveryDate = pdPackingNote.getDeliveryDateOfLatestProcessedPackingNote(container.getID());

			// With no processed note to date the unassign from, an open ECA packing note for the
			// cart returns ERR_SCAN_007 with its print note, and a packing note from another
			// source returns ERR_SCAN_018.
			if (deliveryDate == null) {
				long existingPackingNoteID = pdPackingNote.getExistingPackingNoteIDForContainerScanECA(container.getID());
				
				if(existingPackingNoteID > 0) {
					response.setErrorCode("ERR_SCAN_007");
					response.setPrintNote(getECAPrintNote(existingPackingNoteID, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
					return response;
				}
				
				if (pdPackingNote.existNonEcaPackingNotesForCart(container.getID())) {
					response.setErrorCode("ERR_SCAN_018");
					return response;
				}
			}
			
		} else if (request.isConfirmParkedCounts()) {
			deliveryDate = pdParkedContainerContent.getDeliveryDateForPCC(container.getID(), distributionPointID);
		}

		// Weekday number used for the delivery-scheme, count-schedule and count-line queries
		// below.
		int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);
		
		// The consumption point must be delivered on that weekday, otherwise there is nothing to
		// count for.
		if( !pdCustomerDeliveryScheme.isCustomerDeliveredOnDayForECA(dayID, distributionPointID)) {
			response.setErrorCode("ERR_SCAN_005");
			return response;
		}
		
		// Newer apps only, and not when confirming parked counts. A delivery already planned for
		// that day blocks a normal scan but lets an unassign through. Parked content at this point
		// always blocks, because it must be confirmed through the confirm path instead.
		if(Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()) >= APP_VERSION_ASSIGN_CART && !request.isConfirmParkedCounts()) {
			if(pdContainer.existsDeliveryPlannedForSelectedDeliveryDay(container.getID(), distributionPointID, deliveryDate) && !request.isUnassign()) {
				response.setErrorCode("ERR_SCAN_017");
				return response;	
			}
			
			if(pdParkedContainerContent.existsParkedContainer(container.getID(), distributionPointID)) {
				response.setErrorCode("ERR_SCAN_016");
				return response;
			}
		}
		
		// An unassign may go on despite an open packing note. Any other scan is stopped, and the
		// note is returned so the device can show or reprint it.
		long existingPackingNoteID = pdPackingNote.getExistingPackingNoteIDForContainerScanECA(container.getID());
		
		if(!request.isUnassign() && existingPackingNoteID > 0) {
			response.setErrorCode("ERR_SCAN_007");
			response.setPrintNote(getECAPrintNote(existingPackingNoteID, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
			return response;
		}
				
		// Two or more count days for this point and weekday are ambiguous (ERR_SCAN_009). Exactly
		// one count day is passed to the count-line query and none passes 0.
		List<Integer> countDaysList = pdStockCountScheduleDist.getCountDaysForDistributionPointIDAndDayID(distributionPointID, dayID);
		
		if (countDaysList.size() > 1) {
			response.setErrorCode("ERR_SCAN_009");
			return response;
		}

		List<ECACountLineDTO> countLines = pdProductListPerDistributionPoint.getCountLinesForECA(distributionPointID, dayID, countDaysList.size() == 1 ? countDaysList.get(0) : 0, deliveryDate);

		// Drops lines that have neither a norm stock level nor a standard amount, since
		// createPackingNote could derive no quantity for them. For example, norm 0 with standard 5
		// stays, and norm 0 with standard 0 goes.
		countLines.removeIf(item -> item.getNormStockLevel() == 0 && item.getStandardAmount() == 0);

		if (countLines.isEmpty()) {
			response.setErrorCode("ERR_SCAN_006");	
			return response;
		}
		
		// Newer apps get the parked counts filled in, so a parked cart resumes where it was left.
		// A return of -1 means no stored count for that line, and the line's actualCount is left
		// as the query returned it.
		if(Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()) >= APP_VERSION_ASSIGN_CART) {
			if(pdParkedContainerContent.existsParkedContainer(container.getID(), distributionPointID)) {
				for(int i=0;i<countLines.size();i++) {
					int count = pdParkedContainerContent.getStockCount(request.getIdCode(), countLines.get(i).getPlpdID());
					
					if (count != -1) {
						countLines.get(i).setActualCount(count);
					}
				}
			}			
		}
		
		// Customer dates, the point's active flag and the department's active flag are checked in
		// that order, and only the first failure is reported.
		DistributionPoint distributionPoint = pdDistributionPoint.getDistributionPointDetailsForECA(distributionPointID);
		
		if( ! isCustomerActiveOnDeliveryDate(deliveryDate, distributionPoint.getDepartment().getCustomer().getDateActive(), distributionPoint.getDepartment().getCustomer().getDateInactive())) {
			response.setErrorCode("ERR_SCAN_008");
			return response;
		}
		
		if(! distributionPoint.isActive()) {
			response.setErrorCode("ERR_SCAN_010");
			return response;
		}
		
		if(! distributionPoint.getDepartment().isActive()) {
			response.setErrorCode("ERR_SCAN_011");
			return response;
		}
		
		// Computed after the checks above. When it is true, the weighing-transaction requirement
		// for a normal scan and the second-cart check are both skipped.
		boolean existsParkedContainer = pdParkedContainerContent.existsParkedContainer(container.getID(), distributionPointID);
		
		// The module check uses the plant of the session's current business unit, not the business
		// unit code sent by the device.
		if(systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.LINEN)) {
			if(request.isUnassign()) {
				// An unassign of a cart that still has a weighing transaction detaches the cart
				// from its distribution points right away and reports ERR_SCAN_019, so no count
				// lines are returned.
				if (pdWeighingTransaction.getWeighingTransactionForECA(container.getID(), request.isUnassign()) != null) {
					updateDistributionPointForUnassign(container);
					
					response.setErrorCode("ERR_SCAN_019");
					return response;
				}
			} else if(!existsParkedContainer) {				
				// A normal scan without parked content needs the weighing transaction, because
				// processCounts later turns it into a weighing ticket.
				if (pdWeighingTransaction.getWeighingTransactionForECA(container.getID()) == null) {
					response.setErrorCode("ERR_SCAN_012");
					return response;
				}
			}

			// Every count line needs a weighing category and a non-zero theoretical weight. The
			// ticket lines are keyed by category and weighted by the theoretical weight, so a zero
			// weight would take no share of the measured weight.
			if(countLines.stream().anyMatch(cl -> cl.getWeighingCategoryID() == 0)) {
				response.setErrorCode("ERR_SCAN_013");
				return response;
			}
			
			if(countLines.stream().anyMatch(cl -> cl.getTheoreticalWeight() == 0)) {
				response.setErrorCode("ERR_SCAN_014");
				return response;
			}
		}
		
		// Only for a fresh normal scan on a newer app. If another cart already came in for this
		// point and date, ERR_SCAN_015 is returned with a print note that holds only the customer,
		// department and point names, so the device can show whose cart it is.
		if(Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()) >= APP_VERSION_ASSIGN_CART 
				&& !request.isPark() && !request.isUnassign() && !existsParkedContainer) {
			if(pdContainer.isSecondIncomingCart(distributionPointID, deliveryDate)) {
				response.setErrorCode("ERR_SCAN_015");
				
				ECAPrintNoteDTO printNote = new ECAPrintNoteDTO();
				printNote.setCustomerName(distributionPoint.getDepartment().getCustomer().getName());
				printNote.setDepartmentDescription(distributionPoint.getDepartment().getDescription());
				printNote.setConsumptionPointDescription(distributionPoint.getDescription());
				response.setPrintNote(printNote);
				
				return response;
			}
		}
		
		// A cart in stay type 2 is moved to stay number 10 with a scan record. A cart already at
		// 10 is left alone, so scanning it again adds no duplicate scan.
		if(container.getStay().getStayType() == 2 && container.getStay().getStayNr() != 10) {
			createContainerScan(container);
		}
		
		response.setConsumptionPointDescription(distributionPoint.getDescription());
		response.setCustomerName(distributionPoint.getDepartment().getCustomer().getName());
		response.setCountLines(countLines);
		response.setContainerID(container.getID());
		response.setErrorCode("OK");
		
		return response;		
	}

	/**
	 * Updates the stay in the database with the current time first, then mirrors the change on the
	 * in-memory container so that makeScan records the new stay. The previous stay must be copied
	 * before setStay replaces it, or it would be lost. The scan is created with code 521L for the
	 * session user.
	 */
	private void createContainerScan(Container container) throws ServerArchipelException {
		pdContainer.updateContainerStay(container.getID(), 10, Timestamp.valueOf(LocalDateTime.now()));
		container.setPrevStay(container.getStay());
		container.setStay(new Stay(appServerCache.getStayID(2, 10, Locale.getDefault())));
		pdContainerScan.create(container.makeScan(getSession().toUserSession(), 521L));
	}

	/**
	 * Treats compareSQLDates below 1 as "not after". The customer is active when its start is on
	 * or before the delivery date and the delivery date is on or before its end, so a start on the
	 * delivery day itself (result 0) passes.
	 */
	public static boolean isCustomerActiveOnDeliveryDate(Date deliveryDate, java.util.Date startDate, java.util.Date endDate) {
		return ABSDateUtils.compareSQLDates(startDate, deliveryDate) < 1 && ABSDateUtils.compareSQLDates(deliveryDate, endDate) < 1;
	}

	/**
	 * Only the first failing rule sets its code: missing cart, another business unit, inactive
	 * dates, then no current or last distribution point. On success the error code stays null.
	 */
	private void validateContainerScan(Container container, ECAScanContainerRequestDTO request, ECAScanContainerResponseDTO response) {
		
		if (container == null) {
			response.setErrorCode("ERR_SCAN_001");
		} else if (container.getBusinessUnit() == null || !container.getBusinessUnit().getCode().equals(request.getMobileDeviceInfoDTO().getBusinessUnitCode())) {
			response.setErrorCode("ERR_SCAN_003");
		} else if (!ABSDateUtils.isActive(container.getDateActive(), container.getDateInactive())) {
			response.setErrorCode("ERR_SCAN_004");
		} else if (container.getDistributionPoint() == null && container.getLastDistributionPoint() == null) {
			response.setErrorCode("ERR_SCAN_002");
		}
		
	}
	
	/**
	 * Creates and stores the packing note first, because the weighing ticket takes its dates,
	 * business units and categories from that note. The print note is built from the stored note.
	 * Parked content for each confirmed line is removed only after the note exists.
	 */
	public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
				
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();
		
		PackingNote packingNote = createPackingNote(request);
		
		// When confirming parked counts, the weighing was already turned into a ticket by
		// parkCart, so it is not processed a second time.
		if(!request.isConfirmParkedCounts() && systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.LINEN)) {			
			processWeighingCategories(request, packingNote);
		}
		
		
		response.setPrintNote(getECAPrintNote(packingNote.getID(), Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
		
		if(request.isConfirmParkedCounts()) {
			for (ECACountLineDTO line : request.getCountLines()) {
				pdParkedContainerContent.removeParkedContainerContentForCart(request.getContainerID(), line.getPlpdID());
			}
		}
			
		response.setErrorCode("OK");
		
		return response;
	}
	
	/**
	 * Books the weighing against the counts, detaches the cart, moves it to stay 10 with a scan,
	 * and clears any confirmed parked rows. The weighing step must run before
	 * updateDistributionPointForUnassign, because createWighingTicketWithoutPackingNote reads the
	 * container's distribution point, which is cleared afterwards.
	 */
	public ECAProcessCountsResponseDTO unassignCart(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();
		
		Container container = pdContainer.getContainerByIDForECA(request.getContainerID());
		
		if(systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.LINEN)) {						
			processWeighingCategoriesForUnassign(request, container);
		}
		
		updateDistributionPointForUnassign(container);
		
		createContainerScan(container);
		
		if(request.isConfirmParkedCounts()) {
			for (ECACountLineDTO line : request.getCountLines()) {
				pdParkedContainerContent.removeParkedContainerContentForCart(container.getID(), line.getPlpdID());
			}
		}
			
		response.setErrorCode("OK");
		
		return response;
	}
	
	/**
	 * Stores the device's counts as parked content instead of a packing note, so a later scan can
	 * prefill them and a confirm can turn them into a note. The weighing transaction is still
	 * booked now as a ticket built from these counts.
	 */
	public ECAProcessCountsResponseDTO parkCart(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();
		
		Container container = pdContainer.getContainerByIDForECA(request.getContainerID());
		
		if(systemSettingsAndModulesMgr.hasModuleForPlant(getSession().getCurrentBusinessUnit().getPlant().getCode(), ABSModules.LINEN)) {						
			processWeighingCategoriesForPark(request, container);
		}
		
		pdContainer.load(container);
		
		// Records a scan with stay (2, 55) on the reloaded container. Unlike createContainerScan,
		// it does not update the container's stay in the database here.
		ContainerScan containerScan = container.makeScan(getSession().toUserSession(), 521L);
		containerScan.setStay(new Stay(appServerCache.getStayID(2, 55, Locale.getDefault())));
		pdContainerScan.create(containerScan);
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.parseDouble(request.getMobileDeviceInfoDTO().getAppVersion()));
			
		// Writes one parked row per count line, keyed by container and plpd ID. scanContainer and
		// validateCartScan later read these rows through existsParkedContainer and getStockCount.
		for(ECACountLineDTO ecaCountLineDTO: request.getCountLines()) {
			ParkedContainerContent parkedContainerContent = new ParkedContainerContent();
			parkedContainerContent.setContainer(container);
			parkedContainerContent.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(ecaCountLineDTO.getPlpdID()));
			parkedContainerContent.setStockCountQty(ecaCountLineDTO.getActualCount());
			parkedContainerContent.setDeliveryDate(deliveryDate);
			parkedContainerContent.setCreationSystemUserID(getSession().getSysUserProfile().getID());
			// Each LocalDateTime.now() call is separate, so the creation and change timestamps can
			// differ by a few milliseconds.
			parkedContainerContent.setCreationTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			parkedContainerContent.setSystemUserID(getSession().getSysUserProfile().getID());
			parkedContainerContent.setTimestamp(Timestamp.valueOf(LocalDateTime.now()));
			
			pdParkedContainerContent.create(parkedContainerContent);
		}
		
		response.setErrorCode("OK");
		
		return response;
	}
	
	/**
	 * With no weighing transaction for the container, nothing is booked. Otherwise the
	 * transaction's transfer status is set to the negated business unit ID while the ticket is
	 * built (for example ID 7 gives -7), and it ends at 1 once the ticket is done.
	 */
	private void processWeighingCategoriesForUnassign(ECAProcessCountsRequestDTO request, Container container) throws ServerArchipelException {
		WeighingTransaction wtr = pdWeighingTransaction.getWeighingTransactionForECA(request.getContainerID());
		
		if(wtr != null) {
			pdWeighingTransaction.updateWeighingTransactionTransferStatus(wtr.getID(), -1 * (int) wtr.getBusinessUnit().getID());
			createWighingTicketWithoutPackingNote(wtr.getCustomer().getID(), wtr.getWeighingDate(), wtr, request, container);	
		}
	}
	
	/**
	 * Loads the container first so that store writes its current state with only the two
	 * distribution-point references cleared.
	 */
	private void updateDistributionPointForUnassign(Container container) throws ServerArchipelException {
		pdContainer.load(container);
		
		container.setDistributionPoint(null);
		container.setLastDistributionPoint(null);
		
		pdContainer.store(container);
	}
	
	/**
	 * Works the same as the unassign variant: negated business unit ID as transfer status, then a
	 * ticket built from the request's counts.
	 */
	private void processWeighingCategoriesForPark(ECAProcessCountsRequestDTO request, Container container) throws ServerArchipelException {
		WeighingTransaction wtr = pdWeighingTransaction.getWeighingTransactionForECA(request.getContainerID());
		
		if(wtr != null) {
			pdWeighingTransaction.updateWeighingTransactionTransferStatus(wtr.getID(), -1 * (int) wtr.getBusinessUnit().getID());
			createWighingTicketWithoutPackingNote(wtr.getCustomer().getID(), wtr.getWeighingDate(), wtr, request, container);	
		}
	}
	
	/**
	 * Builds a ticket when there is no packing note. The process business unit is the session's,
	 * the invoice business unit belongs to the container's distribution point, and the delivery
	 * date comes from the request. The ticket is created with the "WN"/"20" status, gets its
	 * lines, and is then moved to "WN"/"30". After that the transaction's transfer status is set
	 * to 1. The container must still have a current or last distribution point when this runs.
	 */
	public void createWighingTicketWithoutPackingNote(long customerID, java.sql.Date weighingDate, WeighingTransaction wtr, ECAProcessCountsRequestDTO request, Container container) throws ServerArchipelException {
		
		long distributionPointID = container.getDistributionPoint() != null ? container.getDistributionPoint().getID() : container.getLastDistributionPoint().getID();
		BusinessUnit invoiceBu = pdCustomer.getCustomerInvoiceBUForDistributionPoint(distributionPointID);
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.parseDouble(request.getMobileDeviceInfoDTO().getAppVersion()));
		
		WeighingTicket weighingTicket = createWeighingTicket(customerID, weighingDate,deliveryDate, wtr, getSession().getCurrentBusinessUnit(), invoiceBu);

		List<WeighingCategoryDTO> weigCategoryDTOs = getWeighingCategoryDTOList(request);

		createWeighingTicketLinesList(wtr, weighingTicket, weigCategoryDTOs);
		pdWeighingTicket.updateWeighingTicketStatus(weighingTicket.getID(), appServerCache.getStatusID("WN", "30", Locale.getDefault()));
		pdWeighingTransaction.updateWeighingTransactionTransferStatus(wtr.getID(), 1);
	}
	
	private List<WeighingCategoryDTO> getWeighingCategoryDTOList(ECAProcessCountsRequestDTO request) throws ServerArchipelException {

		// Loads the theoretical weights once for the distinct product and size pairs instead of
		// once per line. The deduplication relies on how ECAProductSizeDTO defines equality.
		List<ECAProductSizeDTO> ecaProductSizeList = request.getCountLines().stream().map(e ->
						new ECAProductSizeDTO(e.getProductID(), e.getSizeDefinitionID())).distinct().toList();

		List<ProductSize> productSizeList = pdProductSize.getProductSizeTheoreticalWeightsForECA(ecaProductSizeList);

		List<WeighingCategoryDTO> weigCategoryDTOs = new ArrayList<WeighingCategoryDTO>();

		// One DTO per count line, even when two lines share a weighing category, so each becomes
		// its own ticket line and history update.
		for (ECACountLineDTO countLine : request.getCountLines()) {
			ProductSize productSize = productSizeList.stream()
					.filter(ps -> ps.getID() == countLine.getSizeDefinitionID()
							&& ps.getProduct().getID() == countLine.getProductID())
					.findFirst().orElse(null);
			WeighingCategoryDTO weighingCategoryDTO = new WeighingCategoryDTO();

			// A size weight above 0 is used, otherwise the product's weight. For example, 4
			// counted items with size weight 0 and product weight 1.5 give a theoretical weight of
			// 6.0.
			double theoreticalWeight = productSize.getTheoreticalWeight() > 0 ? productSize.getTheoreticalWeight()
					: productSize.getProduct().getTheoreticalWeight();

			weighingCategoryDTO.setTheoreticalWeight(countLine.getActualCount() * theoreticalWeight);
			weighingCategoryDTO.setWeighingCategoryID(productSize.getProduct().getWeighingCategory().getID());

			weigCategoryDTOs.add(weighingCategoryDTO);
		}
		return weigCategoryDTOs;
	}
	
	/**
	 * Requires a weighing transaction for the container, which a normal scan ensures with
	 * ERR_SCAN_012. The status sequence matches the park and unassign paths, but the categories
	 * come from the stored packing note.
	 */
	private void processWeighingCategories(ECAProcessCountsRequestDTO request, PackingNote packingNote) throws ServerArchipelException {
		WeighingTransaction wtr = pdWeighingTransaction.getWeighingTransactionForECA(request.getContainerID());
		
		pdWeighingTransaction.updateWeighingTransactionTransferStatus(wtr.getID(), -1 * (int) wtr.getBusinessUnit().getID());
		createWighingTicket(wtr.getCustomer().getID(), wtr.getWeighingDate(), packingNote, wtr);
	}
	
	public void createWighingTicket(long customerID, java.sql.Date weighingDate, PackingNote pn, WeighingTransaction wtr) throws ServerArchipelException {
		
		// The delivery date and both business units come from the packing note rather than from
		// the request.
		WeighingTicket weighingTicket = createWeighingTicket(customerID, weighingDate, pn.getDeliveryDate(), wtr,
				pn.getProcessBU(), pn.getInvoiceBU());					

		// The category weights are read back per packing note ID, so the note must already be
		// stored.
		List<WeighingCategoryDTO> weigCategoryDTOs = pdWeighingTransaction.getWeighingCategoryList(pn.getID());

		createWeighingTicketLinesList(wtr, weighingTicket, weigCategoryDTOs);
		pdWeighingTicket.updateWeighingTicketStatus(weighingTicket.getID(), appServerCache.getStatusID("WN", "30", Locale.getDefault()));
		pdWeighingTransaction.updateWeighingTransactionTransferStatus(wtr.getID(), 1);
	}
	
	/**
	 * Creates the ticket header with status "WN"/"20", origin 3, the weekday of the delivery date
	 * and one timestamp shared by the change and creation fields. It is persisted here so that the
	 * lines created afterwards can reference it.
	 */
	private WeighingTicket createWeighingTicket(long customerID, java.sql.Date weighingDate, java.sql.Date deliveryDate, WeighingTransaction wtr, BusinessUnit procesBu, BusinessUnit invoiceBu) throws ServerArchipelException {
		
		WeighingTicket weighingTicket = new WeighingTicket();
		weighingTicket.setCustomer(new Customer(customerID));
		weighingTicket.setWeighingDate(weighingDate);
		weighingTicket.setStatus(new Status(appServerCache.getStatusID("WN", "20", Locale.getDefault())));
		weighingTicket.setProcessBU(procesBu);
		weighingTicket.setInvoiceBU(invoiceBu);
		weighingTicket.setOrigin(3);
		weighingTicket.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
		weighingTicket.setDeliveryDate(deliveryDate);
		weighingTicket.setSystemUserID(getSession().getSysUserProfile().getID());
		
		LocalDateTime currentTime = LocalDateTime.now();
		
		weighingTicket.setTimestamp(Timestamp.valueOf(currentTime));
		weighingTicket.setCreationSystemUserID(getSession().getSysUserProfile().getID());
		weighingTicket.setCreationTimestamp(Timestamp.valueOf(currentTime));
		// The creation workstation is taken from the weighing transaction, not from the device's
		// session.
		weighingTicket.setCreationWorkstation(pdWorkstation.getWorkstation(wtr.getCreationWorkstation()));
		pdWeighingTicket.create(weighingTicket);
		
		return weighingTicket;
	}
	
	/**
	 * Splits the net weighed weight over the categories in proportion to their theoretical
	 * weights, stores each share as a negative gross weight, forces the shares to add up exactly
	 * to the net weight, then persists each line and updates its history.
	 */
	private void createWeighingTicketLinesList(WeighingTransaction wtr, WeighingTicket weighingTicket,
			List<WeighingCategoryDTO> weigCategoryDTOs) throws ServerArchipelException {
		// For example, gross 110 and tare 10 give a real weight of 100.
		double realWeight = wtr.getGrossWeight() - wtr.getTareWeight();

		// BigDecimal addition keeps the sum of many doubles from collecting binary rounding error.
		double totalTheoreticalWeight = weigCategoryDTOs.stream()
				.map(weighingCategoryDTO -> BigDecimal.valueOf(weighingCategoryDTO.getTheoreticalWeight()))
				.reduce(BigDecimal.ZERO, BigDecimal::add).doubleValue();

		double factor = 0;

		// A total theoretical weight of practically zero leaves the factor at 0, so every line
		// gets weight 0 and the correction below puts the whole real weight on one line.
		if (Math.abs(totalTheoreticalWeight) >= 1e-9) {

			// The factor is rounded to the transaction's weight decimals, HALF_UP. For example,
			// real 100 and theoretical 30, 30, 30 give 100/90 = 1.11 with 2 decimals.
			factor = BigDecimal.valueOf(realWeight)
					.divide(BigDecimal.valueOf(totalTheoreticalWeight), wtr.getWeightDecimals(), RoundingMode.HALF_UP)
					.doubleValue();
			
		}

		short sequenceNumber = 1;
		
		LocalDateTime currentTime = LocalDateTime.now();

		List<WeighingTicketLine> weighingTicketLines = new ArrayList<WeighingTicketLine>();

		for (WeighingCategoryDTO weighingCategoryDTO : weigCategoryDTOs) {
			WeighingTicketLine wtl = new WeighingTicketLine();
			wtl.setSequenceNumber(sequenceNumber++);
			wtl.setWeighingTicket(weighingTicket);
			wtl.setContainerType(wtr.getContainerType());
			wtl.setContainer(wtr.getContainer());
			wtl.setDepartment(wtr.getDepartment());
			wtl.setDistributionPoint(wtr.getDistributionPoint());
			wtl.setWeighingCategory(new WeighingCategory(weighingCategoryDTO.getWeighingCategoryID()));
			// Each share is the factor times the theoretical weight, rounded and negated. With the
			// numbers above, each line becomes -33.3 (1.11 × 30 = 33.3).
			wtl.setGrossWeight(
					ABSNumberUtils.round(factor * weighingCategoryDTO.getTheoreticalWeight(), wtr.getWeightDecimals())
							* -1);
			wtl.setWeightDecimals(wtr.getWeightDecimals());
			wtl.setWeighingSequenceNr(wtr.getWeighingSequencenr());			
			wtl.setTimestamp(wtr.getCreationTimestamp());
			wtl.setSystemUserID(getSession().getSysUserProfile().getID());
			wtl.setWeighingTimestamp(wtr.getCreationTimestamp());
			wtl.setTimestamp(Timestamp.valueOf(currentTime));

			weighingTicketLines.add(wtl);
		}

		// Because the lines are negative, realWeight plus their sum is the remainder left by
		// rounding. In the example, 100 + (-99.9) = 0.1. When they balance, the remainder is 0 and
		// subtracting it changes nothing.
		if (weighingTicketLines != null && !weighingTicketLines.isEmpty()) {
			double totalWeightSum = weighingTicketLines.stream()
					.map(weighinTicketLine -> BigDecimal.valueOf(weighinTicketLine.getGrossWeight()))
					.reduce(BigDecimal.ZERO, BigDecimal::add).doubleValue();
			
			if (ABSNumberUtils.compareDoubles(ABSNumberUtils.round(realWeight, wtr.getWeightDecimals()),
					totalWeightSum) != 0) {
				// The remainder goes to the line with the lowest, most negative gross weight,
				// which is the largest share. In the example one line moves from -33.3 to -33.4,
				// so the lines total -100 exactly.
				weighingTicketLines.stream()
						.min(Comparator.comparingDouble(WeighingTicketLine::getGrossWeight))
						.ifPresent(wtl -> {
							BigDecimal roudingDifference = BigDecimal.valueOf(realWeight)
									.add(BigDecimal.valueOf(totalWeightSum));
							wtl.setGrossWeight(BigDecimal.valueOf(wtl.getGrossWeight()).subtract(roudingDifference)
									.setScale(wtr.getWeightDecimals(), RoundingMode.HALF_UP).doubleValue());
						});
			}

			// Each line is persisted before its history update, and the lines go in
			// sequence-number order.
			for (WeighingTicketLine wtl : weighingTicketLines) {
				pdWeighingTicketLine.create(wtl);

				createOrUpdateWeighingHistory(weighingTicket, wtl);
			}
		}
	}
	
	/**
	 * Looks up a history row matching the ticket line. If one exists, the line's clean weight
	 * (gross minus tare, negative on ECA lines) is added to it, lowering the stored weight.
	 * Otherwise a new row is created for the customer, department, point, category and weighing
	 * date, with year, week and weekday derived from that date.
	 */
	private void createOrUpdateWeighingHistory(WeighingTicket weighingTicket, WeighingTicketLine wtl) throws ServerArchipelException {
		WeighingHistory wh = pdWeighingHistory.getWeighingHistoryForECA(wtl);

		if (wh != null) {
			wh.setCleanWeight(wh.getCleanWeight() + (wtl.getGrossWeight() - wtl.getTareWeight()));
			pdWeighingHistory.updateWeighingHistoryCleanWeightForECA(wh);
		} else {
			wh = new WeighingHistory();

			wh.setCustomerLink(new CustomerLink(weighingTicket.getCustomer().getID()));
			wh.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
			wh.setDistributionPointLink(new DistributionPointLink(wtl.getDistributionPoint().getID()));
			wh.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory().getID()));
			wh.setWeighingDate(weighingTicket.getWeighingDate());
			wh.setProcessBusinessUnit(weighingTicket.getProcessBU());
			wh.setInvoiceBusinessUnit(weighingTicket.getInvoiceBU());
			wh.setYear(ABSDateUtils.getYearNumber(weighingTicket.getWeighingDate()));
			wh.setWeek(ABSDateUtils.getWeekNumber(weighingTicket.getWeighingDate()));
			wh.setDayNumber(ABSDateUtils.getABSDayOfWeek(weighingTicket.getWeighingDate()));
			wh.setCleanWeight(wtl.getGrossWeight() - wtl.getTareWeight());
			wh.setSystemUserID(getSession().getSysUserProfile().getID());

			pdWeighingHistory.create(wh);
		}
	}
	
	private ECAPrintNoteDTO getECAPrintNote(long packingNoteID, double ecaVersion) throws ServerArchipelException {	
		
		// Uses a query that loads the note with its distribution point, department, customer and
		// lines, all of which the mapping below reads.
		PackingNote packingNote = pdPackingNote.getPackingNoteDetailsForECAPrint(packingNoteID);
		ECAPrintNoteDTO dto = new ECAPrintNoteDTO();
		dto.setPackingNoteNumber(packingNote.getNoteNumber());
		dto.setConsumptionPointDescription(packingNote.getDistributionPoint().getDescription());
		dto.setConsumptionPointNumber(packingNote.getDistributionPoint().getDistributionPointNumber());
		dto.setDepartmentNumber(packingNote.getDistributionPoint().getDepartment().getNumber());
		dto.setDepartmentDescription(packingNote.getDistributionPoint().getDepartment().getDescription());
		dto.setCustomerName(packingNote.getDistributionPoint().getDepartment().getCustomer().getName());
		dto.setCustomerNumber(packingNote.getDistributionPoint().getDepartment().getCustomer().getNumber());
		// The date goes back as a long in the format the given app version expects, mirroring how
		// the device's dates are converted on the way in.
		dto.setDeliveryDate(ABSMobileUtils.fromDateToLongForMobile(packingNote.getDeliveryDate(), MobileAppCode.ECA, ecaVersion));
		dto.setNoteLines(new ArrayList<>());

		for (PackingNoteLine pnl : packingNote.getAllPackingNoteLines()) {
			ECANoteLineDTO noteLine = new ECANoteLineDTO();
			noteLine.setProductDescription(pnl.getProduct().getDescription());
			noteLine.setSequenceNumber(pnl.getPackingSequence());
			noteLine.setSizeDescription(pnl.getSizeDefinition().getDescription());
			noteLine.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount());
			dto.getNoteLines().add(noteLine);
		}
		
		return dto;
	}
	
	/**
	 * Builds and stores a packing note from the request's count lines. The consumption point,
	 * delivery point, route, route control, stop and business units are resolved first, then one
	 * container entry and one line per count line are added. A consumption point in the request
	 * wins over the container's current or last point.
	 */
	private PackingNote createPackingNote(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		
		PackingNote packingNote = new PackingNote();

		LocalDateTime now = LocalDateTime.now();
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA,
				Double.parseDouble(request.getMobileDeviceInfoDTO().getAppVersion()));
				
		Container container = pdContainer.getContainerByIDForECA(request.getContainerID());
		
		long distributionPointID;
		long deliveryPointID;
		
		if(request.getConsumptionPointID() > 0) {
			distributionPointID = request.getConsumptionPointID();
			// With an explicit consumption point, the delivery point is looked up. Otherwise it is
			// read from the same distribution point taken from the container.
			deliveryPointID = pdDeliveryPoint.getDeliveryPointForDistribPoint(distributionPointID).getID();
			
		} else {
			distributionPointID = container.getDistributionPoint() != null ? 
					container.getDistributionPoint().getID() : container.getLastDistributionPoint().getID();
			
			deliveryPointID = container.getDistributionPoint() != null ? 
					container.getDistributionPoint().getDeliveryPoint().getID() : container.getLastDistributionPoint().getDeliveryPoint().getID();
		}
		

		// An unknown business unit stops here with ERR_LOGIN_002 before anything is stored.
		Plant plant = getPlant(request.getMobileDeviceInfoDTO().getBusinessUnitCode());

		packingNote.setEmployee(getSession().getSysUserProfile().getEmployee());
		packingNote.setProductionDate(java.sql.Date.valueOf(now.toLocalDate()));
		packingNote.setDeliveryDate(deliveryDate);
		// New notes start with status "PN"/"10", a production date of today and the device's
		// delivery date.
		packingNote.setStatus(new Status(appServerCache.getStatusID("PN", "10", Locale.getDefault())));
		packingNote.setDistributionPoint(new DistributionPoint(distributionPointID));
		packingNote.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
		// The plant department and transport article are copied from the point's standard
		// delivery.
		StandardDelivery sd = pdStandardDelivery.getStandardDeliveryDetailsForECA(packingNote.getDistributionPoint().getID());
		packingNote.setPlantDepartment(sd.getPlantDepartment());
		packingNote.setTransportArticle(sd.getTransportArticle());
		packingNote.setProcessBU(getSession().getCurrentBusinessUnit());
		// The route is chosen by point, weekday and delivery date together.
		packingNote.setRoute(pdRoute.getRouteForDistributionPointAndDay(packingNote.getDistributionPoint().getID(), ABSDateUtils.getABSDayOfWeek(deliveryDate), deliveryDate));

		Customer customer = pdCustomer.getCustomerForDistributionPoint(distributionPointID);

		// Unless the ROUTECONTROLCREATION setting is 1, a missing route control for this customer
		// and date is created on the note's route.
		if (systemSettingsAndModulesMgr.getIntSettingValue(plant, "ROUTECONTROLCREATION") != 1
				&& pdRouteControl.getRouteControlForDeliveryDateAndCustomers(deliveryDate, List.of(customer.getID())).isEmpty()) {
			PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);

			packingNote.setRouteControl(packingNoteGenerator.createNewRouteControl(packingNote.getRoute(), deliveryDate));
		}

		// A stop found for the customer on the delivery date sets the stop and its number, and its
		// route control replaces the one set above.
		Stop stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate, false);

		if (stop != null) {
			packingNote.setStop(stop);
			packingNote.setStopNumber(stop.getStopNumber());
			packingNote.setRouteControl(stop.getRouteControl());
		}

		packingNote.setInvoiceBU(pdCustomer.getCustomerInvoiceBUForDistributionPoint(packingNote.getDistributionPoint().getID()));
		// The original date starts equal to the delivery date. The note gets origin 22, sequence
		// number 1, and a week and year taken from the delivery date.
		packingNote.setOriginalDate(packingNote.getDeliveryDate());
		packingNote.setOrigin(22);
		packingNote.setDayNumber(ABSDateUtils.getABSDayOfWeek(deliveryDate));
		packingNote.setCreationTimestamp(Timestamp.valueOf(now));
		
		packingNote.setWeek(ABSDateUtils.getWeekNumber(deliveryDate));
		packingNote.setYear(ABSDateUtils.getYearNumber(deliveryDate));
		packingNote.setSequenceNumber((byte) 1);
		
		packingNote.setAllPackingNoteLines(new ArrayList<>());
		
		// The scanned container becomes the note's only container entry, with its type and tare
		// weight copied.
		PackingNoteContainer pnc = new PackingNoteContainer();
		pnc.setContainerType(container.getContainerType());
		pnc.setContainer(container);
		pnc.setTareWeight(container.getTareWeight());
		pnc.setDbFlag('I');
		
		packingNote.setAllPNContainers(new ArrayList<>());
		packingNote.getAllPNContainers().add(pnc);
		
		// Each count line's plpd ID is loaded to get the product, finishing method and size. The
		// counted quantity is kept as the stock count.
		for (ECACountLineDTO countLine : request.getCountLines()) {
			PackingNoteLine pnl = new PackingNoteLine();
			pnl.setDbFlag('I');
			pnl.setDetPlantProductSettings(false);
			
			ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint.getProductListPerDistributionPointForECA(countLine.getPlpdID());
		
			pnl.setProduct(plpd.getProduct());
			pnl.setPackingSequence(plpd.getProduct().getPackingSequence());
			pnl.setFinishingMethod(plpd.getFinishingMethod());
			pnl.setSizeDefinition(plpd.getSizeDefinition());
			pnl.setStockCountQty(countLine.getActualCount());
			
			// The quantity to deliver tops the stock up to the norm, or failing that to the
			// standard amount, and never goes below 0. For example, norm 10 with a count of 7
			// gives 3, and a count of 12 gives 0. A line with neither value gets no amount set
			// here.
			if(countLine.getNormStockLevel() > 0) {
				pnl.setNormStockLevel(countLine.getNormStockLevel());			
				pnl.setToBeDeliveredAmount(Math.max(countLine.getNormStockLevel() - countLine.getActualCount(), 0));
			} else if(countLine.getStandardAmount() > 0) {
				pnl.setToBeDeliveredAmount(Math.max(countLine.getStandardAmount() - countLine.getActualCount(), 0));
			}

			// The variation amount mirrors the quantity to deliver, and the standard amount is
			// always stored as 0.
			pnl.setVariationAmount(pnl.getToBeDeliveredAmount());
			pnl.setStandardAmount(0);
			
			// The customer's product settings are looked up with today's date, not the delivery
			// date.
			ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerLoadInfo(Date.valueOf(LocalDate.now()), customer.getID(),
					pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());

			// The delivered amount is preset to the quantity to deliver, and PackingNoteGenerator
			// then recalculates it with the customer's product settings.
			pnl.setDeliveredAmount(pnl.getToBeDeliveredAmount());

			Main.getBean(PackingNoteGenerator.class).calculateDeliveredAmountForPNL(packingNote, pnl, plpc);

			pnl.setOrigin(22);
			pnl.setPutUpType(1);
			pnl.setPackingNote(packingNote);
			
			packingNote.getAllPackingNoteLines().add(pnl);
		}
					
		// Any exception from storing the note is passed to ExceptionHandlerServer.handle instead
		// of being thrown straight from here.
		try {
			pdPackingNote.create(packingNote);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		
		return packingNote;
	}

	/**
	 * Lists the business unit's active customers for the weekday of the device's delivery date.
	 */
	public ECACustomerListResponseDTO getCustomerList(ECACustomerListRequestDTO request) throws ServerArchipelException {
		ECACustomerListResponseDTO response = new ECACustomerListResponseDTO();
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA,
				Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));
		
		int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);

		response.setCustomerList(pdCustomer.getAllActiveCustomersForBU(request.getMobileDeviceInfoDTO().getBusinessUnitCode(), dayID));
		
		response.setErrorCode("OK");
		
		return response;
	}
	
	public ECADepartmentListResponseDTO getDepartmentList(ECADepartmentListRequestDTO request) throws ServerArchipelException {
		ECADepartmentListResponseDTO response = new ECADepartmentListResponseDTO();
		
		List<Department> departmentList = pdDepartment.getDepartmentsForCustomer(request.getCustomerID(), false);
		// Maps each department to a live-search item of ID, number as text and description.
		response.setDepartmentList(departmentList.stream().map(a -> new ECALiveSearchItemLineDTO(a.getID(), String.valueOf(a.getNumber()), a.getDescription())).toList());
		
		response.setErrorCode("OK");
		
		return response;
	}
	
	/**
	 * Lists a department's consumption points that scanContainer could count on this date, so a
	 * point picked here will not fail with ERR_SCAN_009 or ERR_SCAN_006 on the same date.
	 * ERR_ASSIGN_001 covers both a department with no points and one where every point is filtered
	 * out.
	 */
	public ECAConsumptionPointListResponseDTO getConsumptionPointList(ECAConsumptionPointListRequestDTO request) throws ServerArchipelException {
		
		ECAConsumptionPointListResponseDTO response = new ECAConsumptionPointListResponseDTO();
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA,
				Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));
		
		int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);
		
		List<DistributionPoint> distributionPointList = pdDistributionPoint.getDistributionPointsForDepartment(request.getDepartmentID());
		
		if(distributionPointList.isEmpty()) {
			response.setErrorCode("ERR_ASSIGN_001");
		} else {
			List<DistributionPoint> filteredDistributionPointList = new ArrayList<>();
			
			for(DistributionPoint distributionPoint: distributionPointList) {				
				List<Integer> countDaysList = pdStockCountScheduleDist.getCountDaysForDistributionPointIDAndDayID(distributionPoint.getID(), dayID);
		
				// Uses the same rules as scanContainer: at most one count day for the weekday, and
				// at least one line with a norm or a standard amount.
				if(countDaysList.size() == 1 || countDaysList.isEmpty()) {
					List<ECACountLineDTO> countLines = pdProductListPerDistributionPoint.getCountLinesForECA(distributionPoint.getID(), dayID, countDaysList.size() == 1 ? countDaysList.get(0) : 0, deliveryDate);
			
					countLines.removeIf(item -> item.getNormStockLevel() == 0 && item.getStandardAmount() == 0);
			
					if(!countLines.isEmpty()) {
						filteredDistributionPointList.add(distributionPoint);
					}
				}
			}
			
			if(filteredDistributionPointList.isEmpty()) {
				response.setErrorCode("ERR_ASSIGN_001");
			} else {			
				response.setConsumptionPointList(filteredDistributionPointList.stream().map(a -> new ECALiveSearchItemLineDTO(a.getID(), String.valueOf(a.getDistributionPointNumber()), a.getDescription())).toList());
				response.setErrorCode("OK");
			}
		}
		
		return response;
	}
	
	/**
	 * Checks a cart the user wants to assign to a chosen consumption point. The container ID is
	 * returned whenever the cart exists, even on error, so the device can refer to it. Only a
	 * fully valid cart is moved to stay 10 with a scan record.
	 */
	public ECAAddCartResponseDTO addCart(ECAAddCartRequestDTO request) throws ServerArchipelException {
		
		ECAAddCartResponseDTO response = new ECAAddCartResponseDTO();
		
		Container cart = pdContainer.getContainerByIDCodeForECA(request.getCartIDCode());
		
		// The returned DTO is ignored, because validateCartScan writes into the same response
		// object and signals failure only by a non-null error code.
		validateCartScan(cart, request, response);
		
		if(cart != null) {
			response.setContainerID(cart.getID());
		}
		
		if(response.getErrorCode() != null) {
			return response;
		}
		
		// Unlike scanContainer, the stay change and scan are done whatever the cart's current stay
		// is.
		createContainerScan(cart);
		
		response.setErrorCode("OK");
		
		return response;
	}	
	
	/**
	 * Checks the cart like validateContainerScan, then checks assignment rules against the
	 * requested consumption point. It leaves the error code null when assignment may go ahead, and
	 * on the confirm path it also adds the count lines.
	 */
	private ECAAddCartResponseDTO validateCartScan(Container cart, ECAAddCartRequestDTO request, ECAAddCartResponseDTO response) throws ServerArchipelException {
		if (cart == null) {
			response.setErrorCode("ERR_SCAN_001");
			return response;
		} else if (cart.getBusinessUnit() == null || !cart.getBusinessUnit().getCode().equals(request.getMobileDeviceInfoDTO().getBusinessUnitCode())) {
			response.setErrorCode("ERR_SCAN_003");
			return response;
		} else if (!ABSDateUtils.isActive(cart.getDateActive(), cart.getDateInactive())) {
			response.setErrorCode("ERR_SCAN_004");
			return response;
		}
		
		// A customer with no active container types accepts any cart type. Otherwise the cart's
		// type must be in the list, as judged by its equals.
		List<ContainerType> customerContainerTypeList = pdCustomerContainerType.loadAllActiveContainerTypes(request.getCustomerID());
		
		if(!customerContainerTypeList.isEmpty() && !customerContainerTypeList.contains(cart.getContainerType())) {
			response.setErrorCode("ERR_ASSIGN_002");
			return response;
		}
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));
		
		// A second cart for the point on this date, or a delivery already planned for this cart,
		// point and date, both give ERR_SCAN_017.
		if(pdContainer.isSecondIncomingCart(request.getConsumptionPointID(), deliveryDate) || pdContainer.existsDeliveryPlannedForSelectedDeliveryDay(cart.getID(), request.getConsumptionPointID(), deliveryDate)) {
			response.setErrorCode("ERR_SCAN_017");
			return response;
		}

		// An open packing note blocks the assignment, and its print note is returned for
		// reprinting.
		long existingPackingNoteID = pdPackingNote.getExistingPackingNoteIDForContainerScanECA(cart.getID());
		
		if(existingPackingNoteID > 0) {
			response.setErrorCode("ERR_SCAN_007");
			response.setPrintNote(getECAPrintNote(existingPackingNoteID, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
			return response;
		}
		
		// A cart with no current or last distribution point passes straight through as free to
		// assign.
		if(cart.getDistributionPoint() != null || cart.getLastDistributionPoint() != null) {
			long distributionPointID = cart.getDistributionPoint() != null ? cart.getDistributionPoint().getID() : cart.getLastDistributionPoint().getID();
			
			// The cart belongs elsewhere when it is not assigned for this date, has no parked
			// content at any point (null point), and the requested point differs. The reply is
			// ERR_ASSIGN_003 with the current owner's names so the user can see where it belongs.
			if(!pdContainer.isCartAlreadyAssigned(cart.getID(), distributionPointID, deliveryDate) 
				&& !pdParkedContainerContent.existsParkedContainer(cart.getID(), null)
				&& !(request.getConsumptionPointID() == distributionPointID)) {			
				// Reloads the cart to get its point, department and customer names. For the last
				// point they are read through the link objects.
				pdContainer.load(cart);
				response.setCustomerName(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDepartment().getCustomer().getName() : cart.getLastDistributionPoint().getDepartmentLink().getCustomerLink().getName());
				response.setDepartmentDesc(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDepartment().getDescription() : cart.getLastDistributionPoint().getDepartmentLink().getDescription());
				response.setConsumptionPointDesc(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDescription() : cart.getLastDistributionPoint().getDescription());
				response.setErrorCode("ERR_ASSIGN_003");
				return response;
			
			} else if(pdParkedContainerContent.existsParkedContainer(cart.getID(), distributionPointID)
					&& !request.isConfirmParkedCounts()) {
				// Parked content at the cart's own point: requesting another point gives
				// ERR_ASSIGN_004 with the owner's names, and requesting the same point gives
				// ERR_SCAN_016, telling the device to confirm the parked counts.
				if( !(request.getConsumptionPointID() == distributionPointID)) {
					pdContainer.load(cart);
					response.setCustomerName(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDepartment().getCustomer().getName() : cart.getLastDistributionPoint().getDepartmentLink().getCustomerLink().getName());
					response.setDepartmentDesc(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDepartment().getDescription() : cart.getLastDistributionPoint().getDepartmentLink().getDescription());
					response.setConsumptionPointDesc(cart.getDistributionPoint() != null ? cart.getDistributionPoint().getDescription() : cart.getLastDistributionPoint().getDescription());
					response.setErrorCode("ERR_ASSIGN_004");
					return response;
				}
				response.setErrorCode("ERR_SCAN_016");
				return response;	
				
			} else if(request.isConfirmParkedCounts()) {
				int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);
				
				// Rebuilds the count lines as scanContainer does and prefills them from the parked
				// rows. Unlike scanContainer, more than one count day does not stop this path; it
				// simply passes 0.
				List<Integer> countDaysList = pdStockCountScheduleDist.getCountDaysForDistributionPointIDAndDayID(distributionPointID, dayID);

				List<ECACountLineDTO> countLines = pdProductListPerDistributionPoint.getCountLinesForECA(distributionPointID, dayID, countDaysList.size() == 1 ? countDaysList.get(0) : 0, deliveryDate);
				
				countLines.removeIf(item -> item.getNormStockLevel() == 0 && item.getStandardAmount() == 0);
				
				if (countLines.isEmpty()) {
					response.setErrorCode("ERR_SCAN_006");	
					return response;
				}
				
				if(Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()) >= APP_VERSION_ASSIGN_CART) {
					if(pdParkedContainerContent.existsParkedContainer(cart.getID(), distributionPointID)) {
						for(int i=0;i<countLines.size();i++) {
							// Parked counts are looked up by the cart's primary ID here, while
							// scanContainer uses the scanned ID code.
							int count = pdParkedContainerContent.getStockCount(cart.getPrimaryID(), countLines.get(i).getPlpdID());
							
							if (count != -1) {
								countLines.get(i).setActualCount(count);
							}
						}
					}			
				}
				
				response.setCountLines(countLines);
			}
		}
		
		return response;
	}
	
	/**
	 * Creates a packing note for a chosen consumption point without counts from the device, using
	 * the count lines the query returns for that point and date. It then assigns the cart to the
	 * requested customer and point.
	 */
	public ECAProcessCountsResponseDTO createPackingNoteEmptyCountLines(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();
		
		java.sql.Date deliveryDate = ABSMobileUtils.fromLongToDateForMobile(request.getDeliveryDate(), MobileAppCode.ECA, Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion()));
		
		int dayID = ABSDateUtils.getABSDayOfWeek(deliveryDate);

		List<Integer> countDaysList = pdStockCountScheduleDist.getCountDaysForDistributionPointIDAndDayID(request.getConsumptionPointID(), dayID);
		
		// More than one count day for the weekday is ambiguous, the same as in scanContainer.
		if (countDaysList.size() > 1) {
			response.setErrorCode("ERR_SCAN_009");
			return response;
		}

		List<ECACountLineDTO> countLines = pdProductListPerDistributionPoint.getCountLinesForECA(request.getConsumptionPointID(), dayID, countDaysList.size() == 1 ? countDaysList.get(0) : 0, deliveryDate);

		// Unlike scanContainer, an empty list after filtering is not an error here, so the note
		// can have no lines.
		countLines.removeIf(item -> item.getNormStockLevel() == 0 && item.getStandardAmount() == 0);

		// The request's count lines are replaced because createPackingNote builds its lines only
		// from the request.
		request.setCountLines(countLines);
		
		Container container = pdContainer.getContainerByIDForECA(request.getContainerID());
		
		PackingNote packingNote = createPackingNote(request);
		
		response.setPrintNote(getECAPrintNote(packingNote.getID(), Double.valueOf(request.getMobileDeviceInfoDTO().getAppVersion())));
		
		container.setOwnerCustomer(new Customer(request.getCustomerID()));
		container.setDistributionPoint(new DistributionPoint(request.getConsumptionPointID()));
		
		// The cart's owner customer and distribution point are written in one database update. The
		// in-memory settings just above do not by themselves store anything.
		pdContainer.updateCustomerAndDistributionPoint(container.getID(), request.getCustomerID(), request.getConsumptionPointID());
		
		response.setErrorCode("OK");
		
		return response;
	}
}
