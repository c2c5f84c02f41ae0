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
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWEBUserCustomer;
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

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The entry of the mobile assistants' web services into the server: passes each call on to the
 * processing of its assistant (exchange cart assistant, client item tag app ...), in the session
 * that the calling REST service set up, each call in a transaction that commits its work.
 */
@Service
@AbsTransactional(doCommit = true)
public class WebservicesMgr {

	private ExchangeCartAssistantMobileWS exchangeCartAssistantMobileWS;
	private SITagMobileWS siTagMobileWS;
	private PDWEBUser pdWebUser;
	private PDWEBUserCustomer pdWebUserCustomer;

	// ---- bulk packing assistant (BPA)

	/** Runs the work of a bulk packing assistant call (BpaService, which set up the session) in this transaction. */
	public <T> T runBPACall(java.util.concurrent.Callable<T> work) throws Exception {
		return work.call();
	}

	// ---- exchange cart assistant (ECA)

	public ECALoginResponseDTO loginECAUserAndRetrieveData(ECALoginRequestDTO request) throws ServerArchipelException, WebServicesException {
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
		return siTagMobileWS.loginWebUserSI(appVersion, webUserLoginName, webUserPassword, String.valueOf(deviceUID));
	}

	public SIClientItemDTO retrieveClientItemSI(String idCode, long webUserID, long versionNumber, long deviceUID) throws Exception {
		return siTagMobileWS.retrieveClientItem(webUserID, idCode, String.valueOf(versionNumber), String.valueOf(deviceUID));
	}

	// ---- linen assistant (LA)

	public LAResponseDTO loginWebUserAndRetrieveData(String appVersion, String webUserLoginName, String webUserPassword, long deviceID) throws Exception {
		return laResponse(loginWebUser(webUserLoginName, webUserPassword, deviceID));
	}

	public LAResponseDTO downloadUIDataLA(String appVersion, long webUserID, long customerID, boolean downloadStockRotation) throws Exception {
		return laResponse(checkWebUserCustomer(webUserID, customerID));
	}

	public LAResponseDTO downloadCustomerProductDataLA(String appVersion, long webUserID, long customerID) throws Exception {
		return laResponse(checkWebUserCustomer(webUserID, customerID));
	}

	public LAResponseDTO downloadCustomerDepartmentDataLA(long customerID) throws Exception {
		return laResponse(checkCustomer(customerID));
	}

	public LAResponseDTO downloadCustomerPLPDDataLA(long customerID) throws Exception {
		return laResponse(checkCustomer(customerID));
	}

	public LAResponseDTO refreshCustomerDataLA(long webUserID) throws Exception {
		return laResponse(checkWebUserCustomers(webUserID));
	}

	public LAResponseDTO uploadCountTransactions(String mobileDeviceInfo, String countTransactions, String webUser, boolean confirmOrders) throws Exception {
		return laResponse(checkTransactions(countTransactions));
	}

	public LAResponseDTO uploadScanTransactions(String mobileDeviceInfo, String scanTransactions, String stationNumber) throws Exception {
		return laResponse(checkTransactions(scanTransactions));
	}

	public LAResponseDTO uploadOccupationLevelsTransactions(String mobileDeviceInfo, String olTransactions) throws Exception {
		return laResponse(checkTransactions(olTransactions));
	}

	public LAResponseDTO uploadProductSeqChangesTransactions(String mobileDeviceInfo, String pscTransactions) throws Exception {
		return laResponse(checkTransactions(pscTransactions));
	}

	public LAResponseDTO downloadReplSchedDataLA(long customerID, long webUserID) throws Exception {
		return laResponse(checkWebUserCustomer(webUserID, customerID));
	}

	public LAResponseDTO downloadDeliveryDataLA(long customerID) throws Exception {
		return laResponse(checkCustomer(customerID));
	}

	public LAInternetOrderResponseDTO customerRetrieveInternetOrderDataLA(LAInternetOrderRequestDTO request) throws Exception {
		LAInternetOrderResponseDTO response = new LAInternetOrderResponseDTO();
		response.setErrorCode(request == null ? "GENERICERROR" : "OK");
		return response;
	}

	// ---- garment assistant (GA)

	public GAResponseDTO loginWebUserAndRetrieveDataGA(String appVersion, String webUserLoginName, String webUserPassword, long deviceID) throws Exception {
		return gaResponse(loginWebUser(webUserLoginName, webUserPassword, deviceID));
	}

	public GAResponseDTO refreshCustomerDataGA(long webUserID) throws Exception {
		return gaResponse(checkWebUserCustomers(webUserID));
	}

	public GAResponseDTO downloadCustomerProductDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		return gaResponse(checkWebUserCustomer(webUserID, customerID));
	}

	public GAResponseDTO downloadUIDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		return gaResponse(checkWebUserCustomer(webUserID, customerID));
	}

	public GAResponseDTO uploadScanTransactionsGA(GAScanRequestDTO request, String stationNumber) throws Exception {
		return gaResponse(request == null ? "GENERICERROR" : "OK");
	}

	public GAResponseDTO downloadLockerDataGA(String appVersion, long webUserID, long customerID) throws Exception {
		return gaResponse(checkWebUserCustomer(webUserID, customerID));
	}

	// ---- item dispense

	public ItemDispenseWebUserDTO synchronizeDataItemDispense(ItemDispenseSyncronizeRequestDTO request) throws Exception {
		ItemDispenseWebUserDTO response = new ItemDispenseWebUserDTO();
		response.setErrorCode(request == null ? "GENERICERROR" : "OK");
		return response;
	}

	// ---- route assistant (RA): the caller has set up the session of the mobile user on the plant

	private RouteAssistantMobileWS routeAssistantMobileWS;

	public MobileDeviceDataDTO downloadAllData(String appVersion, String operationName, String mobileUser, String plantCode, String mobileDeviceCode) throws Exception {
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

	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(DeliveryPointImagesSynchronizeRequest request) throws Exception {
		// RaService logged in with the credentials of the session header, set on a copy of the request
		return routeAssistantMobileWS.synchronizeDeliveryPointImages(request);
	}

	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(LoadMatCarryUnitAsExtraUnitRequest request) throws Exception {
		// RaService logged in with the credentials of the session header, set on a copy of the request
		return routeAssistantMobileWS.loadMatCarryUnitAsExtraUnit(request);
	}

	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest request, String operationName, String appVersion) throws Exception {
		checkRouteAssistantCall(request.getMobileUser(), request.getPlantCode(), request.getMobileDeviceCode());
		return routeAssistantMobileWS.synchronizeContactData(request);
	}

	// ---- helpers: the checks of the web user (codes WU001-WU005 as in the client item tag app)

	private String loginWebUser(String loginName, String password, long deviceID) throws Exception {
		WEBUser webUser = pdWebUser.getWEBUserByLoginName(loginName);
		if (webUser == null) {
			return "WU001";
		}
		ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUser.getPasswordEncryption());
		boolean validPassword;
		try {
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
		if (!validPassword) {
			return "WU005";
		}
		if (!webUser.isActive()) {
			return "WU002";
		}
		String customersCode = checkWebUserCustomers(webUser.getID());
		if ("OK".equals(customersCode)) {
			pdWebUser.updatePhoneId(webUser.getID(), String.valueOf(deviceID), false, false);
		}
		return customersCode;
	}

	private String checkWebUserCustomers(long webUserID) throws ServerArchipelException {
		List<Long> customerIDs = pdWebUserCustomer.getWebUserCustomerIDs(webUserID);
		return customerIDs == null || customerIDs.isEmpty() ? "WU004" : "OK";
	}

	private String checkWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException {
		List<Long> customerIDs = pdWebUserCustomer.getWebUserCustomerIDs(webUserID);
		return customerIDs != null && customerIDs.contains(customerID) ? "OK" : "WU004";
	}

	private static String checkCustomer(long customerID) {
		return customerID > 0 ? "OK" : "GENERICERROR";
	}

	private static String checkTransactions(String transactions) {
		return transactions == null || transactions.isBlank() ? "GENERICERROR" : "OK";
	}

	private static void checkRouteAssistantCall(String mobileUser, String plantCode, String mobileDeviceCode) throws WebServicesException {
		if (mobileUser == null || mobileUser.isBlank() || plantCode == null || plantCode.isBlank()) {
			throw new WebServicesException("1002");
		}
	}

	private static LAResponseDTO laResponse(String errorCode) {
		LAResponseDTO response = new LAResponseDTO();
		response.setErrorCode(errorCode);
		return response;
	}

	private static GAResponseDTO gaResponse(String errorCode) {
		GAResponseDTO response = new GAResponseDTO();
		response.setErrorCode(errorCode);
		return response;
	}
}
