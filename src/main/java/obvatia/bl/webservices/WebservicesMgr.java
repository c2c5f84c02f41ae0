package obvatia.bl.webservices;

import obvatia.bl.webservices.eca.ExchangeCartAssistantMobileWS;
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

import org.springframework.stereotype.Service;

/**
 * The entry of the mobile assistants' web services into the server: passes each call on to the
 * processing of its assistant (exchange cart assistant, client item tag app ...), in the session
 * that the calling REST service set up.
 */
@Service
public class WebservicesMgr {

	private ExchangeCartAssistantMobileWS exchangeCartAssistantMobileWS;
	private SITagMobileWS siTagMobileWS;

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
}
