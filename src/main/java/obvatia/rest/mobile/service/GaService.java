package obvatia.rest.mobile.service;

import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.dto.ga.GAResponseDTO;
import obvatia.dto.ga.request.GACustomerDataRequestDTO;
import obvatia.dto.ga.request.GACustomerProductsRequestDTO;
import obvatia.dto.ga.request.GACustomerUIDataRequestDTO;
import obvatia.dto.ga.request.GALockerRequestDTO;
import obvatia.dto.ga.request.GALoginRequestDTO;
import obvatia.dto.ga.request.GAScanRequestDTO;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.WebServicesException;

import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * GA mobile operations. Unlike EcaService, each method authenticates with the system user,
 * password and station taken from the device session string, and always cleans up in finally.
 */
@Service
public class GaService extends MobileWebUserService{

	/**
	 * Logs a web user in through the GA webservice. Failures become fixed codes: "1002" for an
	 * invalid system user, "1003" for an inactive one, "1001" for an invalid workstation, "1000"
	 * for other web service errors and "GENERICERROR" for anything else.
	 */
	public GAResponseDTO loginWebUserAndRetrieveDataGA(GALoginRequestDTO request, String absMobileSessionString) {
		GAResponseDTO result = null;
		// This stays null if parsing the session string or authenticating throws, so
		// cleanUpSession receives null in that case.
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo loginWebUserAndRetrieveDataGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			// Session setup has to finish before the webservicesMgr call that follows it.
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.loginWebUserAndRetrieveDataGA(
					request.getAppVersion(), 
					request.getWebUserLoginName(),
					request.getWebUserPassword(), 
					request.getDeviceID());
		}catch(InvalidSysUserException ise){
			result = this.returnGarmentDTOError("1002");
		}catch(InactiveSysUserException ise){
			result = this.returnGarmentDTOError("1003");
		}catch(InvalidWebServiceWorkstationException e){
			result = this.returnGarmentDTOError("1001");
		}catch(WebServicesException e){
			result = this.returnGarmentDTOError("1000");
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			// This runs on success too, so no GA session outlives the request.
			cleanUpSession(userSession);
		}
		
		return result;
	}
	
	/**
	 * Every failure here collapses to "GENERICERROR", including authentication errors that login
	 * reports with their own codes.
	 */
	public GAResponseDTO refreshCustomersDataGA(GACustomerDataRequestDTO request, String absMobileSessionString) {
		GAResponseDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo refreshCustomerDataGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			// Only the web user id from the request is passed on.
			result = webservicesMgr.refreshCustomerDataGA(request.getWebUserID());
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			//clean up userSession
			cleanUpSession(userSession);
		}
		
		return result;
	}
	
	/**
	 * Usa la session en absMobileSessionString para recuperar la informacion.
	 */
	public GAResponseDTO customerRetrieveProductsDataGA(GACustomerProductsRequestDTO request, String absMobileSessionString) {
		GAResponseDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo downloadCustomerProductDataGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.downloadCustomerProductDataGA(
					request.getAppVersion(),
					request.getWebUserID(), 
					request.getCustomerID());
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			//clean up userSession
			cleanUpSession(userSession);
		}
		
		return result;
		
	}

	/**
	 * Usa la session en absMobileSessionString para recuperar la informacion.
	 */
	public GAResponseDTO customerRetrieveUIDataGA(@RequestBody GACustomerUIDataRequestDTO request,
			String absMobileSessionString) {
		GAResponseDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo downloadUIDataGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.downloadUIDataGA(
					request.getAppVersion(),
					request.getWebUserID(), 
					request.getCustomerID());
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			//clean up userSession
			cleanUpSession(userSession);
		}
		
		return result;
	}

	/**
	 * Usa la session en absMobileSessionString para subir los escaneos.
	 */
	public GAResponseDTO uploadScansGA(GAScanRequestDTO request, String absMobileSessionString) {
		GAResponseDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo uploadScanTransactionsGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.uploadScanTransactionsGA(request, 
					absMobileSession.stationNumber());
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			//clean up userSession
			cleanUpSession(userSession);
		}
		
		return result;
	}

	/**
	 * Same flow as the other GA downloads, delegating to the locker data call.
	 */
	public GAResponseDTO customerRetrieveLockerDataGA(GALockerRequestDTO request, final String absMobileSessionString) {
		GAResponseDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo downloadLockerDataGA en el webservice manager
			 */
			
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.downloadLockerDataGA(
					request.getAppVersion(),request.getWebUserID(),
					request.getCustomerID());
		}catch(Exception e){
			result = this.returnGarmentDTOError("GENERICERROR");
		}finally{
			//clean up userSession
			cleanUpSession(userSession);
		}
		
		return result;
	}

	/*
	 * Return a GAResponseDTO with the given error code
	 */
	private GAResponseDTO returnGarmentDTOError(String errorCode) {
		GAResponseDTO result = new GAResponseDTO();
		result.setErrorCode(errorCode);
		return result;
	}
	
}
