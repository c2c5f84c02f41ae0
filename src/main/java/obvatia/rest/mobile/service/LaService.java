/*
 * Exposes the LA mobile operations as a Spring service. Every public method parses the mobile
 * session string and opens a server session with the system user, password and station number it
 * carries. It then forwards selected request fields to webservicesMgr and returns that result. Any
 * exception becomes a response that carries only an error code, so no exception reaches the
 * caller. The finally block always hands the session, possibly still null, to cleanUpSession, so
 * release happens on success and on every error return. Session parsing, session setup, cleanup
 * and webservicesMgr are inherited from MobileWebUserService.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.dto.la.LAInternetOrderRequestDTO;
import obvatia.dto.la.LAInternetOrderResponseDTO;
import obvatia.dto.la.LAResponseDTO;
import obvatia.dto.la.request.LACustomerDeliveryDataRequestDTO;
import obvatia.dto.la.request.LACustomerProductRequestDTO;
import obvatia.dto.la.request.LACustomerReplSchRequestDTO;
import obvatia.dto.la.request.LACustomerUIDataRequestDTO;
import obvatia.dto.la.request.LADepartmentRequestDTO;
import obvatia.dto.la.request.LALoginRequestDTO;
import obvatia.dto.la.request.LAPlpdRequestDTO;
import obvatia.dto.la.request.LARefreshCustomersRequestDTO;
import obvatia.dto.la.request.LAUploadCountsRequestDTO;
import obvatia.dto.la.request.LAUploadOccLevelsRequestDTO;
import obvatia.dto.la.request.LAUploadProductSeqChangesRequestDTO;
import obvatia.dto.la.request.LAUploadScanRequestDTO;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.WebServicesException;

import org.springframework.stereotype.Service;

/**
 * One public method per LA operation, all using the same establish, call, clean-up shape; only the
 * arguments passed to webservicesMgr and the error handling in login differ.
 */
@Service
public class LaService extends MobileWebUserService {

	/**
	 * Only this operation maps session failures to distinct codes. The system user comes from the
	 * session string, while the web user's login name, password and device ID come from the
	 * request body.
	 */
	public LAResponseDTO loginWebUserAndRetrieveData(LALoginRequestDTO laLoginRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			// If parsing or session setup throws, userSession is still null when the finally block
			// runs, so cleanUpSession receives null.
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			laResponseDTO = webservicesMgr.loginWebUserAndRetrieveData(laLoginRequestDTO.getAppVersion(), laLoginRequestDTO.getWebUserLoginName(), laLoginRequestDTO.getWebUserPassword(), laLoginRequestDTO.getDeviceID());
		} catch (InvalidSysUserException ise) {
			// login failed : incorrect system user
			laResponseDTO = returnLinenDTOError("1002");
			// A return inside a catch still runs the finally block first, so the session is
			// cleaned up before the error DTO leaves the method.
			return laResponseDTO;
		} catch (InactiveSysUserException ise) {
			// login failed : inactive system user
			laResponseDTO = returnLinenDTOError("1003");
			return laResponseDTO;
		} catch (InvalidWebServiceWorkstationException e) {
			// login error : Invalid Web Service Workstation
			laResponseDTO = returnLinenDTOError("1001");
			return laResponseDTO;
		} catch (WebServicesException e) {
			// login error : Error establishing ws session
			laResponseDTO = returnLinenDTOError("1000");
			return laResponseDTO;
		} catch (Exception e) {
			// Any other failure, including one thrown by the web-user login call itself, reports
			// the generic code.
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		// Reached only when no exception occurred, and then it carries whatever webservicesMgr
		// returned.
		return laResponseDTO;
	}
	
	/**
	 * Unlike login, every failure here collapses to GENERICERROR, so a bad system user cannot be
	 * told apart from a data error.
	 */
	public LAResponseDTO customerRetrieveUIDataLA(LACustomerUIDataRequestDTO laCustomerUIDataRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// The stock-rotation flag from the request decides the last argument, alongside app
			// version, web user and customer.
			laResponseDTO = webservicesMgr.downloadUIDataLA(laCustomerUIDataRequestDTO.getAppVersion(), laCustomerUIDataRequestDTO.getWebUserID(), laCustomerUIDataRequestDTO.getCustomerID(), laCustomerUIDataRequestDTO.isDownloadStockRotation());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}
		
		return laResponseDTO;
	}
	
	public LAResponseDTO customerRetrieveProductsDataLA(LACustomerProductRequestDTO laCustomerProductDataRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Product data is keyed by app version, web user ID and customer ID.
			laResponseDTO = webservicesMgr.downloadCustomerProductDataLA(laCustomerProductDataRequestDTO.getAppVersion(), laCustomerProductDataRequestDTO.getWebUserID(), laCustomerProductDataRequestDTO.getCustomerID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO customerRetrieveDepartmentDataLA(LADepartmentRequestDTO laDepartmentRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Department data is requested by customer ID alone; the request's other fields are
			// not forwarded.
			laResponseDTO = webservicesMgr.downloadCustomerDepartmentDataLA(laDepartmentRequestDTO.getCustomerID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO customerRetrievePLPDDataLA(LAPlpdRequestDTO laPlpdRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// PLPD data, like department data, needs only the customer ID.
			laResponseDTO = webservicesMgr.downloadCustomerPLPDDataLA(laPlpdRequestDTO.getCustomerID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO refreshCustomersDataLA(LARefreshCustomersRequestDTO laRefreshCustomersRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// The refresh is driven solely by the web user ID.
			laResponseDTO = webservicesMgr.refreshCustomerDataLA(laRefreshCustomersRequestDTO.getWebUserID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO uploadCountsLA(LAUploadCountsRequestDTO laUploadCountsRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// The confirm-orders flag from the request is forwarded with the device info, count
			// transactions and web user.
			laResponseDTO = webservicesMgr.uploadCountTransactions(laUploadCountsRequestDTO.getMobileDeviceInfo(), laUploadCountsRequestDTO.getCountTransactions(), laUploadCountsRequestDTO.getWebUser(), laUploadCountsRequestDTO.isConfirmOrders());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO uploadScansLA(LAUploadScanRequestDTO laUploadScansRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// The station number comes from the parsed session, not from the request body, so
			// scans are tied to the workstation that opened the session.
			laResponseDTO = webservicesMgr.uploadScanTransactions(laUploadScansRequestDTO.getMobileDeviceInfo(), laUploadScansRequestDTO.getScanTransactions(), absMobileSession.stationNumber());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO uploadOccLevelsLA(LAUploadOccLevelsRequestDTO laUploadOccLevelsRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Only device info and occupation-level transactions are forwarded.
			laResponseDTO = webservicesMgr.uploadOccupationLevelsTransactions(laUploadOccLevelsRequestDTO.getMobileDeviceInfo(), laUploadOccLevelsRequestDTO.getOlTransactions());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO uploadProdSeqChgsLA(LAUploadProductSeqChangesRequestDTO laUploadProductSeqChangesRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;
		
		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Only device info and product-sequence-change transactions are forwarded.
			laResponseDTO = webservicesMgr.uploadProductSeqChangesTransactions(laUploadProductSeqChangesRequestDTO.getMobileDeviceInfo(), laUploadProductSeqChangesRequestDTO.getPscTransactions());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO customerRetrieveReplSchedDataLA(LACustomerReplSchRequestDTO laCustomerReplSchRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Argument order is customer ID first, then web user ID, the reverse of the product
			// download above.
			laResponseDTO = webservicesMgr.downloadReplSchedDataLA(laCustomerReplSchRequestDTO.getCustomerID(), laCustomerReplSchRequestDTO.getWebUserID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}
	
	public LAResponseDTO customerRetrieveDeliveryDataLA(LACustomerDeliveryDataRequestDTO laCustomerDeliveryDataRequestDTO, String absMobileSessionString) {
		LAResponseDTO laResponseDTO = null;

		UserSession userSession = null;
		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			// Delivery data is requested by customer ID only.
			laResponseDTO = webservicesMgr.downloadDeliveryDataLA(laCustomerDeliveryDataRequestDTO.getCustomerID());
		} catch (Exception e) {
			laResponseDTO = returnLinenDTOError("GENERICERROR");
			return laResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laResponseDTO;
	}

	/**
	 * Returns a different DTO type, so it cannot reuse returnLinenDTOError and passes the whole
	 * request object through instead of single fields.
	 */
	public LAInternetOrderResponseDTO customerRetrieveInternetOrderDataLA(LAInternetOrderRequestDTO laInternetOrderRequestDTO, String absMobileSessionString) {
		LAInternetOrderResponseDTO laInternetOrderResponseDTO = null;

		UserSession userSession = null;

		try {
			AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
			userSession = tryEstablishSession(absMobileSession.systemUser(), absMobileSession.password(), absMobileSession.stationNumber());
			laInternetOrderResponseDTO = webservicesMgr.customerRetrieveInternetOrderDataLA(laInternetOrderRequestDTO);
		} catch (Exception e) {
			// Builds its own error response of the matching type, with the same GENERICERROR code
			// the other operations use.
			laInternetOrderResponseDTO = new LAInternetOrderResponseDTO();
			laInternetOrderResponseDTO.setErrorCode("GENERICERROR");
			return laInternetOrderResponseDTO;
		} finally {
			cleanUpSession(userSession);
		}

		return laInternetOrderResponseDTO;
	}

	/************************************************************
	 * Aux methods *
	 ************************************************************/

	private LAResponseDTO returnLinenDTOError(String errorCode) {
		// Creates a fresh response each time and sets only the error code; every other field keeps
		// whatever the LAResponseDTO constructor gives it.
		LAResponseDTO result = new LAResponseDTO();
		result.setErrorCode(errorCode);

		return result;
	}
}
