/*
 * Answers the mobile assistants' calls. Exchange cart, client item tag and route assistant calls
 * pass their arguments on to the assistant's own processing. The linen and garment assistant and
 * item dispense calls are answered here, each with an error code. A login verifies the web user's
 * password and returns its customers. Data calls first check that the customer is linked to the
 * web user. Uploads read a JSON list, check every row's customer through checkUpload and only then
 * write, so one failing row leaves all rows unwritten. Uploads name no user and find it by the
 * device ID that a successful login stored as its phone ID, so they need a prior login on that
 * device.
 */
package obvatia.bl.webservices;

import obvatia.bl.webservices.eca.ExchangeCartAssistantMobileWS;
import obvatia.bl.webservices.ra.RouteAssistantMobileWS;
import obvatia.bl.webservices.si.SITagMobileWS;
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
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;

import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.contract.IContractMgr;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.IProductMgr;
import obvatia.bl.product.Product;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.la.LAProductDTO;
import obvatia.bl.delivery.InternetOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.delivery.PDInternetOrder;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDLocker;
import obvatia.bl.delivery.StockCountingService;
import obvatia.dto.eca.request.ECADepartmentListRequestDTO;
import obvatia.dto.ga.GALockerDTO;
import obvatia.dto.la.LAInternetOrderDTO;
import obvatia.dto.la.LAInternetOrderLineDTO;
import obvatia.dto.la.LAPlpdDTO;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.dto.ga.request.GAScanRequestDTO;
import obvatia.dto.la.LAInternetOrderRequestDTO;
import obvatia.dto.la.LAInternetOrderResponseDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.util.ABSAES256MobileEncryption;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToLongFunction;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.stereotype.Service;

/**
 * The entry of the mobile assistants' web services into the server: passes each call on to the
 * processing of its assistant (exchange cart assistant, client item tag app ...), in the session
 * that the calling REST service set up, each call in a transaction that commits its work.
 */
@Service
@AbsTransactional(doCommit = true)
public class WebservicesMgr {

	/**
	 * The assistants' processing and data access objects that the calls below delegate to or read
	 * through; the calls use them as they are set, without null checks.
	 */
	private ExchangeCartAssistantMobileWS exchangeCartAssistantMobileWS;
	private SITagMobileWS siTagMobileWS;
	private PDWEBUser pdWebUser;
	private PDWEBUserCustomer pdWebUserCustomer;
	private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	private StockCountingService stockCountingService;
	private PDLocker pdLocker;
	private PDFlag pdFlag;
	private PDDepartment pdDepartment;
	private PDInternetOrder pdInternetOrder;
	private IContractMgr contractMgr;
	private IProductMgr productMgr;

	// ---- bulk packing assistant (BPA)

	/** Runs the work of a bulk packing assistant call (BpaService, which set up the session) in this transaction. */
	public <T> T runBPACall(java.util.concurrent.Callable<T> work) throws Exception {
		// The work runs inside this manager's transaction; its result and any exception it throws
		// are passed on unchanged.
		return work.call();
	}

	// ---- exchange cart assistant (ECA)

	public ECALoginResponseDTO loginECAUserAndRetrieveData(ECALoginRequestDTO request) throws ServerArchipelException, WebServicesException {
		// Each exchange cart assistant call hands its request unchanged to
		// ExchangeCartAssistantMobileWS and returns that answer, so the checks and error codes are
		// made there.
		return exchangeCartAssistantMobileWS.loginECAUserAndRetrieveData(request);
	}

	public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO request) throws ServerArchipelException, WebServicesException {
		return exchangeCartAssistantMobileWS.scanContainer(request);
	}

	public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		return exchangeCartAssistantMobileWS.processCounts(request);
	}

	public ECACustomerListResponseDTO getCustomerList(ECACustomerListRequestDTO request) throws ServerArchipelException {
		return exchangeCartAssistantMobileWS.getCustomerList(request);
	}

	public ECADepartmentListResponseDTO getDepartmentList(ECADepartmentListRequestDTO request) throws ServerArchipelException {
		return exchangeCartAssistantMobileWS.getDepartmentList(request);
	}

	public ECAConsumptionPointListResponseDTO getConsumptionPointList(ECAConsumptionPointListRequestDTO request) throws ServerArchipelException {
		return exchangeCartAssistantMobileWS.getConsumptionPointList(request);
	}

	public ECAAddCartResponseDTO addCart(ECAAddCartRequestDTO request) throws ServerArchipelException {
		return exchangeCartAssistantMobileWS.addCart(request);
	}

	public ECAProcessCountsResponseDTO createPackingNoteEmptyCountLines(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		return exchangeCartAssistantMobileWS.createPackingNoteEmptyCountLines(request);
	}

	public ECAProcessCountsResponseDTO unassignCart(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		return exchangeCartAssistantMobileWS.unassignCart(request);
	}

	public ECAProcessCountsResponseDTO parkCart(ECAProcessCountsRequestDTO request) throws ServerArchipelException, WebServicesException {
		return exchangeCartAssistantMobileWS.parkCart(request);
	}

	// ---- client item tags (SI)

	public SIWebUserDTO loginWebUserSI(String appVersion, String webUserLoginName, String webUserPassword, long deviceUID) throws Exception {
		// The device UID goes on as its decimal text, e.g. 42 becomes "42".
		return siTagMobileWS.loginWebUserSI(appVersion, webUserLoginName, webUserPassword, String.valueOf(deviceUID));
	}

	public SIClientItemDTO retrieveClientItemSI(String idCode, long webUserID, long versionNumber, long deviceUID) throws Exception {
		// The processing takes the web user ID before the ID code, the reverse of this method's
		// order; the version number and device UID go on as text.
		return siTagMobileWS.retrieveClientItem(webUserID, idCode, String.valueOf(versionNumber), String.valueOf(deviceUID));
	}

	// ---- linen assistant (LA): the web user's login and customers, a customer's products, departments, the product lists of its
	// distribution points and its internet orders entered on the web; the uploads of counts, occupancy levels and count sequences.
	// The code shows no other data of the app (its unique items, replenishment schedules and deliveries, its scans),
	// so those calls answer NOTAVAILABLE after their checks

	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion, String webUserLoginName, String webUserPassword, long deviceID) throws Exception {
		// The login's error code, web user ID and customers become the response; the app version
		// plays no part.
		return laResponse(loginWebUser(webUserLoginName, webUserPassword, deviceID));
	}

	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID, boolean downloadStockRotation) throws Exception {
		// Checks only that the customer is linked to the web user, then answers NOTAVAILABLE; e.g.
		// web user 5 without customer 12 gets WU004, with it NOTAVAILABLE.
		return laResponse(notAvailable(checkWebUserCustomer(webUserID, customerID)));
	}

	/** The active products of the web user's customer's product list. */
	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID) throws Exception {
		// A response built from a bare error code has web user ID 0 and no customers; the products
		// are added only on OK.
		LAResponseDTO response = laResponse(checkWebUserCustomer(webUserID, customerID));
		if ("OK".equals(response.getErrorCode())) {
			// Descriptions come in the web user's language, falling back to the plant's, as
			// products() resolves them.
			WebLanguagesDTO languages = webLanguages(webUserID);
			response.setProducts(products(contractMgr.getAllActiveProductsPerCustomer(customerID, languages, false), languages));
		}
		return response;
	}

	/** The customer's departments, as the exchange cart assistant lists them. */
	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID) throws Exception {
		// checkCustomer needs only a positive ID, so this download checks no web user.
		LAResponseDTO response = laResponse(checkCustomer(customerID));
		if ("OK".equals(response.getErrorCode())) {
			ECADepartmentListRequestDTO request = new ECADepartmentListRequestDTO();
			request.setCustomerID(customerID);
			// Reuses the exchange cart assistant's department list for the customer.
			response.setDepartments(exchangeCartAssistantMobileWS.getDepartmentList(request).getDepartmentList());
		}
		return response;
	}

	/** The product list lines of the customer's distribution points. */
	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID) throws Exception {
		LAResponseDTO response = laResponse(checkCustomer(customerID));
		if ("OK".equals(response.getErrorCode())) {
			// Each product list line becomes the IDs of its distribution point, product, size
			// definition and finishing method, together with its count sequence.
			response.setPlpds(pdProductListPerDistributionPoint.getAllPLPDP(customerID, -1, -1, -1).stream().map(l -> new LAPlpdDTO(l.getID(),
					l.getDistributionPoint().getID(), l.getProduct().getID(), l.getSizeDefinition().getID(), l.getFinishingMethod().getID(),
					l.getCountSequence())).toList());
		}
		return response;
	}

	public LAResponseDTO refreshCustomerDataLA(long webUserID) throws Exception {
		// OK with the linked customers, or WU004 when there are none.
		return laResponse(webUserCustomers(webUserID));
	}

	/**
	 * The counts of the web user (login name) on its customers' internet order lines: a JSON list named as InternetOrderLine's fields, each
	 * with its order; a stored line (its ID) takes the counted quantity and status, another is added. With confirmOrders the customers'
	 * orders not processed become delivery variations as the linen assistant's processing (androidLA) makes them.
	 */
	public LAResponseDTO uploadCountTransactions(String mobileDeviceInfo, String countTransactions, String webUser, boolean confirmOrders) throws Exception {
		// A missing login name leaves user null, which checkUpload turns into WU001 through ID -1.
		WEBUser user = webUser == null ? null : pdWebUser.getWEBUserByLoginName(webUser);
		// Malformed JSON gives null, which checkUpload answers with GENERICERROR before any other
		// check.
		List<InternetOrderLine> counts = readList(countTransactions, InternetOrderLine.class);
		// A count without an order yields ID -1; ORDER_CUSTOMER then finds no row, and the
		// resulting customer -1 is checked against the user's customers like any other ID.
		String errorCode = checkUpload(user == null ? -1 : user.getID(), counts, l -> l.getInternetOrder() == null ? -1 : l.getInternetOrder().getID(), ORDER_CUSTOMER);
		if ("OK".equals(errorCode)) {
			// Loads the stored lines of every uploaded order in one call, each order ID once,
			// keyed by order ID.
			Map<Long, List<InternetOrderLine>> stored = pdInternetOrder.getIOLsForMultipleIOs(counts.stream().map(l -> l.getInternetOrder().getID()).distinct().toList());
			for (InternetOrderLine count : counts) {
				// Matches the count to a stored line of its own order by line ID; without a match
				// the count itself is used, so line == count tells createOrStoreLine to add it.
				// E.g. a count with ID 0 on order 7, whose lines are 31 and 32, is added.
				InternetOrderLine line = stored.getOrDefault(count.getInternetOrder().getID(), List.of()).stream().filter(l -> l.getID() == count.getID())
						.findFirst().orElse(count);
				// Only quantity and status are copied onto a stored line; its other fields stay as
				// loaded.
				line.setQuantity(count.getQuantity());
				line.setStatus(count.getStatus());
				pdInternetOrder.createOrStoreLine(count.getInternetOrder().getID(), line, line == count);
			}
			if (confirmOrders) {
				// Collects each order's customer once, in upload order, so each customer's orders
				// are processed once however many counts it has.
				Set<Long> customerIDs = new LinkedHashSet<>();
				for (InternetOrderLine count : counts) {
					customerIDs.add(customerOf(ORDER_CUSTOMER, count.getInternetOrder().getID()));
				}
				for (long customerID : customerIDs) {
					// A null answer marks the upload GENERICERROR, yet the remaining customers are
					// still processed and the stored counts stay. user is not null here because
					// checkUpload passed.
					if (stockCountingService.processInternetOrdersWithTrans(null, customerID, null, user.getID(), false, null, null, null, true) == null) {
						errorCode = "GENERICERROR";
					}
				}
			}
		}
		return laResponse(errorCode);
	}

	public LAResponseDTO uploadScanTransactions(String mobileDeviceInfo, String scanTransactions, String stationNumber) throws Exception {
		// Nothing is stored: a blank upload is GENERICERROR, any other NOTAVAILABLE.
		return laResponse(notAvailable(checkTransactions(scanTransactions)));
	}

	/** The occupancy levels of the departments of the device's web user: a JSON list named as Department's fields (ID, occupancy). */
	public LAResponseDTO uploadOccupationLevelsTransactions(String mobileDeviceInfo, String olTransactions) throws Exception {
		// The device info is matched against the PHONEID stored at login; a device with no single
		// matching user gets WU001 from checkUpload.
		List<Department> levels = readList(olTransactions, Department.class);
		String errorCode = checkUpload(deviceWebUser(mobileDeviceInfo), levels, Department::getID, "select CUSTOMER_ID from DEPARTMENT where DEPARTMENT_ID = ?");
		if ("OK".equals(errorCode)) {
			for (Department level : levels) {
				// Occupancies are written only after every row passed the check, so a single
				// foreign department leaves all of them unwritten.
				pdDepartment.updateOccupancy(level.getID(), level.getOccupancy());
			}
		}
		return laResponse(errorCode);
	}

	/**
	 * The new count sequences of the product list lines of the device's web user: a JSON list named as ProductListPerDistributionPoint's
	 * fields (ID, countSequence); the lines of each distribution point swap their count sequences into the uploaded order, as the web does.
	 */
	public LAResponseDTO uploadProductSeqChangesTransactions(String mobileDeviceInfo, String pscTransactions) throws Exception {
		List<ProductListPerDistributionPoint> changes = readList(pscTransactions, ProductListPerDistributionPoint.class);
		// Looked up once and used both for the check and as the user of the swap.
		long webUserID = deviceWebUser(mobileDeviceInfo);
		String errorCode = checkUpload(webUserID, changes, ProductListPerDistributionPoint::getID, "select D.CUSTOMER_ID from PRODUCTLISTPERDISTRIBPOINT L,"
				+ " DISTRIBUTIONPOINT DP, DEPARTMENT D where DP.DISTRIBUTIONPOINT_ID = L.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
				+ " and L.PRODUCTLISTPERDISTRIBPOINT_ID = ?");
		if ("OK".equals(errorCode)) {
			// The stored lines, loaded by ID, give each line's distribution point and current
			// count sequence; the uploaded rows need carry only ID and countSequence.
			Map<Long, ProductListPerDistributionPoint> stored = new HashMap<>();
			for (ProductListPerDistributionPoint change : changes) {
				ProductListPerDistributionPoint line = new ProductListPerDistributionPoint(change.getID());
				pdProductListPerDistributionPoint.load(line);
				stored.put(line.getID(), line);
			}
			// Grouping by the stored distribution point keeps sequences exchanged only within one
			// point.
			Comparator<ProductListPerDistributionPoint> byPoint = Comparator.comparingLong(l -> stored.get(l.getID()).getDistributionPoint().getID());
			// Passes the lines twice, sorted by stored sequence and by uploaded sequence. E.g. on
			// point 3, line A (stored 1, uploaded 2) and line B (stored 2, uploaded 1) give [A, B]
			// and [B, A], the order the swap is to reach.
			contractMgr.swapPLPDPCountSequencesForWeb(changes.stream().sorted(byPoint.thenComparingInt(l -> stored.get(l.getID()).getCountSequence()))
					.mapToLong(ProductListPerDistributionPoint::getID).toArray(), changes.stream().sorted(byPoint.thenComparingInt(
							ProductListPerDistributionPoint::getCountSequence)).mapToLong(ProductListPerDistributionPoint::getID).toArray(), webUserID);
		}
		return laResponse(errorCode);
	}

	public LAResponseDTO downloadReplSchedDataLA(long customerID, long webUserID) throws Exception {
		// Like downloadUIDataLA, a linked customer answers NOTAVAILABLE.
		return laResponse(notAvailable(checkWebUserCustomer(webUserID, customerID)));
	}

	public LAResponseDTO downloadDeliveryDataLA(long customerID) throws Exception {
		// Only the customer ID's sign is checked before NOTAVAILABLE.
		return laResponse(notAvailable(checkCustomer(customerID)));
	}

	/** The web user's customer's internet orders entered on the web and not processed yet, with their lines. */
	public LAInternetOrderResponseDTO customerRetrieveInternetOrderDataLA(LAInternetOrderRequestDTO request) throws Exception {
		LAInternetOrderResponseDTO response = new LAInternetOrderResponseDTO();
		// The error code comes straight from the customer check; without OK no orders are sent.
		response.setErrorCode(checkWebUserCustomer(request.getWebUserID(), request.getCustomerID()));
		if ("OK".equals(response.getErrorCode())) {
			// Each order goes with its distribution point ID, its date as a long from
			// ABSDateUtils, its status and its lines; an order whose line list is null goes with
			// an empty one.
			response.setInternetOrders(stockCountingService.getNotProcessedForCustomerFromWeb(request.getCustomerID(), request.getWebUserID()).stream()
					.map(io -> new LAInternetOrderDTO(io.getID(), io.getDistributionPoint().getID(), ABSDateUtils.fromDateToLong(io.getDate()), io.getStatus(),
							io.getInternetOrderLines() == null ? List.of() : io.getInternetOrderLines().stream().map(l -> new LAInternetOrderLineDTO(l.getID(),
									l.getProduct().getID(), l.getSizeDefinition().getID(), l.getFinishingMethod().getID(), l.getType(), l.getStatus(),
									l.getQuantity())).toList())).toList());
		}
		return response;
	}

	// ---- garment assistant (GA): as the linen assistant; the customer's lockers

	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion, String webUserLoginName, String webUserPassword, long deviceID) throws Exception {
		// The same login as the linen assistant, wrapped in a GAResponseDTO.
		return gaResponse(loginWebUser(webUserLoginName, webUserPassword, deviceID));
	}

	public GAResponseDTO refreshCustomerDataGA(long webUserID) throws Exception {
		return gaResponse(webUserCustomers(webUserID));
	}

	/** The products of the web user's customer's active product list lines. */
	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		GAResponseDTO response = gaResponse(checkWebUserCustomer(webUserID, customerID));
		if ("OK".equals(response.getErrorCode())) {
			// Takes the product of each product list per customer line; products() then keeps each
			// product once, in first-seen order.
			response.setProducts(products(productMgr.getAllPlpcForCustomer(customerID).stream().map(ProductListPerCustomer::getProduct).toList(),
					webLanguages(webUserID)));
		}
		return response;
	}

	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		return gaResponse(notAvailable(checkWebUserCustomer(webUserID, customerID)));
	}

	public GAResponseDTO uploadScanTransactionsGA(GAScanRequestDTO request, String stationNumber) throws Exception {
		// Makes no web user or customer check: a null request is GENERICERROR, any other
		// NOTAVAILABLE.
		return gaResponse(request == null ? "GENERICERROR" : NOT_AVAILABLE);
	}

	/** The lockers of the web user's customer (table LOCKER). */
	public GAResponseDTO downloadLockerDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		GAResponseDTO response = gaResponse(checkWebUserCustomer(webUserID, customerID));
		if ("OK".equals(response.getErrorCode())) {
			SelectionCriteria sc = new SelectionCriteria();
			// Selects lockers by their customer field; each becomes its ID, bank, locker and
			// status.
			sc.addEqualCondition("customer", customerID);
			response.setLockers(pdLocker.getCollection(sc).stream().map(l -> new GALockerDTO(l.getID(), l.getBank(), l.getLocker(), l.getLockerStatus()))
					.toList());
		}
		return response;
	}

	// ---- item dispense: the web user's login, its customers and the garment flags in its language

	public ItemDispenseWebUserDTO synchronizeDataItemDispense(ItemDispenseSyncronizeRequestDTO request) throws Exception {
		// Uses the assistants' login, so on OK the device ID is stored as the web user's phone ID.
		WebUserCustomers login = loginWebUser(request.getWebUserLoginName(), request.getWebUserPassword(), request.getDeviceID());
		ItemDispenseWebUserDTO response = new ItemDispenseWebUserDTO();
		response.setErrorCode(login.errorCode());
		response.setWebUserID(login.webUserID());
		response.setCustomers(login.customers());
		if ("OK".equals(login.errorCode())) {
			// The user is read again by login name for its language, and exists because the login
			// passed; a user without a language sends -1 to the flag lookup.
			WEBUser webUser = pdWebUser.getWEBUserByLoginName(request.getWebUserLoginName());
			response.setFlags(pdFlag.getAllFlagsForGarments(webUser.getLanguage() == null ? -1 : webUser.getLanguage().getID()));
		}
		return response;
	}

	// ---- route assistant (RA): the caller has set up the session of the mobile user on the plant

	private RouteAssistantMobileWS routeAssistantMobileWS;

	public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode) throws Exception {
		// Throws WebServicesException 1002 when the mobile user or plant code is null or blank;
		// the device code is passed on as it is.
		checkRouteAssistantCall(mobileUser, plantCode, mobileDeviceCode);
		return routeAssistantMobileWS.downloadAllData(appVersion, mobileDeviceCode);
	}

	public String uploadRouteData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, String transList) throws Exception {
		checkRouteAssistantCall(mobileUser, plantCode, mobileDeviceCode);
		return routeAssistantMobileWS.uploadRouteData(mobileDeviceCode, transList);
	}

	public String markRoutesAsExportedToPDA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, String routesList) throws Exception {
		checkRouteAssistantCall(mobileUser, plantCode, mobileDeviceCode);
		return routeAssistantMobileWS.markRoutesAsExportedToPDA(routesList);
	}

	public void sendFirebaseTokenFromRA(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode, String routesList, String firebaseToken) throws Exception {
		checkRouteAssistantCall(mobileUser, plantCode, mobileDeviceCode);
		routeAssistantMobileWS.sendFirebaseTokenFromRA(routesList, firebaseToken);
	}

	/**
	 * Unlike the other route assistant calls, no mobile user or plant check runs before the
	 * request is passed on.
	 */
	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest request) throws Exception {
		// RaService logged in with the credentials of the session header, set on a copy of the request
		return routeAssistantMobileWS.synchronizeDeliveryPointImages(request);
	}

	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest request) throws Exception {
		// RaService logged in with the credentials of the session header, set on a copy of the request
		return routeAssistantMobileWS.loadMatCarryUnitAsExtraUnit(request);
	}

	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest request, String operationName, String appVersion) throws Exception {
		// The three values checked come from the request itself.
		checkRouteAssistantCall(request.getMobileUser(), request.getPlantCode(), request.getMobileDeviceCode());
		return routeAssistantMobileWS.synchronizeContactData(request);
	}

	// ---- helpers: the checks of the web user (codes WU001-WU005 as in the client item tag app)

	/** The answer of a web user's call: its error code, and with OK the web user and its customers. */
	private record WebUserCustomers(String errorCode, long webUserID, List<DTOCustomerInfo> customers) {
	}

	/**
	 * The code answered for data the app asks for but these calls do not provide.
	 */
	private static final String NOT_AVAILABLE = "NOTAVAILABLE";

	/** The languages of the web user and of its plant. */
	private static WebLanguagesDTO webLanguages(long webUserID) throws ServerArchipelException {
		// Each query yields -1 when the web user, its language or its plant's language is missing.
		return new WebLanguagesDTO(DbUtils.queryLong(-1, "select LANGUAGE_ID from WEBUSER where WEBUSER_ID = ?", webUserID),
				DbUtils.queryLong(-1, "select P.LANGUAGE_ID from WEBUSER W, PLANT P where P.PLANT_ID = W.PLANT_ID and W.WEBUSER_ID = ?", webUserID));
	}

	/** The products, each once, with their code and description in the web user's language, else its plant's. */
	private static List<LAProductDTO> products(List<Product> products, WebLanguagesDTO languages) throws ServerArchipelException {
		List<LAProductDTO> result = new java.util.ArrayList<>();
		// The LinkedHashSet keeps each product ID once, in list order.
		for (long productID : products.stream().map(Product::getID).collect(java.util.stream.Collectors.toCollection(LinkedHashSet::new))) {
			// The description in the web user's language wins, else the plant language's, else
			// null; a product ID without a PRODUCT row adds nothing. E.g. product 9, described
			// only in the plant language, gets that description.
			for (Object[] row : DbUtils.queryRows("select CODE, coalesce((select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?),"
					+ " (select DESCRIPTION from PRODUCT_DESC where PRODUCT_ID = P.PRODUCT_ID and LANGUAGE_ID = ?)) from PRODUCT P where PRODUCT_ID = ?",
					languages.getWebUserLanguageID(), languages.getWebUserPlantLanguageID(), productID)) {
				result.add(new LAProductDTO(productID, (String) row[0], (String) row[1]));
			}
		}
		return result;
	}

	/** NOTAVAILABLE where the checks passed: the call's data is not available. */
	private static String notAvailable(String errorCode) {
		// Other error codes pass through unchanged, so a failed check is still reported.
		return "OK".equals(errorCode) ? NOT_AVAILABLE : errorCode;
	}

	private WebUserCustomers loginWebUser(String loginName, String password, long deviceID) throws Exception {
		// An unknown login name answers WU001 before any password work.
		WEBUser webUser = pdWebUser.getWEBUserByLoginName(loginName);
		if (webUser == null) {
			return new WebUserCustomers("WU001", 0, null);
		}
		// The verifier is chosen by the encryption that the user's password was stored with.
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUser.getPasswordEncryption());
		boolean validPassword;
		try {
			// First tries the password as ABSCripto-encrypted; any failure resets that cipher, and
			// the password is then tried as AES-256 mobile-encrypted.
			validPassword = absEncryption.verify(ABSCripto.decryptPassword(password), webUser.getEncryptedPassword(), webUser.getID());
		} catch (Exception e) {
			ABSCripto.resetCipher();
			validPassword = false;
		}
		if (!validPassword) {
			try {
				validPassword = absEncryption.verify(ABSAES256MobileEncryption.decrypt(password, true), webUser.getEncryptedPassword(), webUser.getID());
			} catch (Exception e) {
				validPassword = false;
			}
		}
		// WU005 for a password that matches neither form; activity is checked only afterwards, so
		// an inactive user with a wrong password gets WU005, not WU002.
		if (!validPassword) {
			return new WebUserCustomers("WU005", 0, null);
		}
		if (!webUser.isActive()) {
			return new WebUserCustomers("WU002", 0, null);
		}
		// WU004 when the user has no customers.
		WebUserCustomers customers = webUserCustomers(webUser.getID());
		if ("OK".equals(customers.errorCode())) {
			// Stores the device ID as the user's phone ID only on a full OK; deviceWebUser later
			// finds upload users by it.
			pdWebUser.updatePhoneId(webUser.getID(), String.valueOf(deviceID), false, false);
		}
		return customers;
	}

	/** The customers linked to the web user (WU004 without any). */
	private WebUserCustomers webUserCustomers(long webUserID) throws ServerArchipelException {
		// Each link gives its customer's ID, number and name.
		List<DTOCustomerInfo> customers = pdWebUserCustomer.loadAll(webUserID).stream().map(WEBUserCustomer::getCustomer)
				.map(c -> new DTOCustomerInfo(c.getID(), c.getNumber(), c.getName())).toList();
		// Empty gives WU004 with null customers, never an empty list.
		return new WebUserCustomers(customers.isEmpty() ? "WU004" : "OK", webUserID, customers.isEmpty() ? null : customers);
	}

	/** OK when the customer (its ID, not the ID of its link) is one of the web user's, else WU004. */
	private String checkWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException {
		List<DTOCustomerInfo> customers = webUserCustomers(webUserID).customers();
		// Reloads the user's links on every call, and a user with no customers always fails.
		return customers != null && customers.stream().anyMatch(c -> c.getId() == customerID) ? "OK" : "WU004";
	}

	private static String checkCustomer(long customerID) {
		// Only the sign is tested; the customer need not exist or belong to the caller.
		return customerID > 0 ? "OK" : "GENERICERROR";
	}

	private static String checkTransactions(String transactions) {
		// GENERICERROR for null, empty or whitespace-only text.
		return transactions == null || transactions.isBlank() ? "GENERICERROR" : "OK";
	}

	/**
	 * Finds an order's customer through its distribution point and that point's department.
	 */
	private static final String ORDER_CUSTOMER = "select D.CUSTOMER_ID from INTERNETORDER IO, DISTRIBUTIONPOINT DP, DEPARTMENT D"
			+ " where DP.DISTRIBUTIONPOINT_ID = IO.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID and IO.INTERNETORDER_ID = ?";

	/** The customer of the row that the query finds by its ID, -1 without. */
	private static long customerOf(String customerQuery, long id) throws ServerArchipelException {
		// The query gets the ID as its only parameter; -1 comes back when it finds no row.
		return DbUtils.queryLong(-1, customerQuery, id);
	}

	/** The checks of an upload: GENERICERROR for a malformed list, WU001 without the web user, WU004 for a row not of its customers. */
	private <T> String checkUpload(long webUserID, List<T> rows, ToLongFunction<T> id, String customerQuery) throws ServerArchipelException {
		// The checks run in this order: malformed list, unknown user (negative ID), then each row
		// in turn, stopping at the first that fails; an empty list is OK.
		if (rows == null) {
			return "GENERICERROR";
		}
		if (webUserID < 0) {
			return "WU001";
		}
		for (T row : rows) {
			// Each row reloads the user's customers, so a list of n rows queries the links n
			// times.
			String errorCode = checkWebUserCustomer(webUserID, customerOf(customerQuery, id.applyAsLong(row)));
			if (!"OK".equals(errorCode)) {
				return errorCode;
			}
		}
		return "OK";
	}

	/** The web user that logged in on the device (its ID, which the login stores as the user's PHONEID); -1 without exactly one. */
	private static long deviceWebUser(String deviceID) throws ServerArchipelException {
		List<Long> webUserIDs = DbUtils.queryLongs("select WEBUSER_ID from WEBUSER where PHONEID = ?", deviceID);
		// Zero or several users on the device give -1, which checkUpload answers with WU001.
		return webUserIDs.size() == 1 ? webUserIDs.get(0) : -1;
	}

	/** An uploaded JSON list read by the fields of its entity (their setters are not all plain); null when it is malformed. */
	public static <T> List<T> readList(String json, Class<T> type) {
		try {
			// Reads only through fields of any visibility, matching property names regardless of
			// case; a new mapper is built on every call and registers the modules found on the
			// classpath.
			ObjectMapper mapper = new ObjectMapper().findAndRegisterModules().setVisibility(PropertyAccessor.ALL, Visibility.NONE)
					.setVisibility(PropertyAccessor.FIELD, Visibility.ANY).configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
			return mapper.readValue(json, mapper.getTypeFactory().constructCollectionType(List.class, type));
		} catch (Exception e) {
			// Any read failure, such as invalid JSON, comes back as null instead of an exception.
			return null;
		}
	}

	private static void checkRouteAssistantCall(String mobileUser, String plantCode, String mobileDeviceCode) throws WebServicesException {
		if (mobileUser == null || mobileUser.isBlank() || plantCode == null || plantCode.isBlank()) {
			// Fails the call with an exception instead of answering an error code.
			throw new WebServicesException("1002");
		}
	}

	private static LAResponseDTO laResponse(String errorCode) {
		// A bare error code answers with web user ID 0 and no customers.
		return laResponse(new WebUserCustomers(errorCode, 0, null));
	}

	private static LAResponseDTO laResponse(WebUserCustomers answer) {
		LAResponseDTO response = new LAResponseDTO();
		response.setErrorCode(answer.errorCode());
		response.setWebUserID(answer.webUserID());
		response.setCustomers(answer.customers());
		return response;
	}

	private static GAResponseDTO gaResponse(String errorCode) {
		// The same shape as laResponse, for the garment assistant.
		return gaResponse(new WebUserCustomers(errorCode, 0, null));
	}

	private static GAResponseDTO gaResponse(WebUserCustomers answer) {
		GAResponseDTO response = new GAResponseDTO();
		response.setErrorCode(answer.errorCode());
		response.setWebUserID(answer.webUserID());
		response.setCustomers(answer.customers());
		return response;
	}
}
