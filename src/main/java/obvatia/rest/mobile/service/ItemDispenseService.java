package obvatia.rest.mobile.service;

import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.dto.id.ItemDispenseSyncronizeRequestDTO;
import obvatia.dto.id.ItemDispenseWebUserDTO;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.WebServicesException;

import org.springframework.stereotype.Service;

/**
 * Servicio para hacer las operaciones de Item Dispense de los usuarios
 *
 */
@Service
public class ItemDispenseService extends MobileWebUserService {

	/**
	 * Sincroniza los datos de Item Dispense
	 * @param request Request con los datos a sincronizar
	 * @param absMobileSessionString session a utilizar del registro de Usuarios
	 * @return ItemDispenseWebUserDTO - Objeto de respuesta, con el codigo de error si falla
	 */
	public ItemDispenseWebUserDTO synchronizeData(ItemDispenseSyncronizeRequestDTO request, String absMobileSessionString) {
		// Stays null until either the delegate call or returnErrorObject assigns it.
		ItemDispenseWebUserDTO result = null;
		UserSession userSession = null;
		
		try {
			
			/**
			 * 1) Leo la session del dispositivo y extraigo los parametros del usuario. 
			 *    Uso esos parametros para la autenticacion a Absolute
			 * 2) Con la sesion establecida llamo synchronizeDataItemDispense en el webservice manager
			 */
			AbsMobileSession absMobileSession = this.getAbsMobileSession(absMobileSessionString);
			
			// Authenticates with the credentials stored in the device session before the
			// synchronization runs.
			userSession = tryEstablishSession(absMobileSession.systemUser(), 
					absMobileSession.password(), absMobileSession.stationNumber());
			
			result = webservicesMgr.synchronizeDataItemDispense(request);
		} catch(Exception e){
			// Every exception is mapped to a response object, so callers get an error code instead
			// of an exception.
			result = this.returnErrorObject(e);
		}finally{
			// Cleanup runs unconditionally, on success as well as failure.
			cleanUpSession(userSession);
		}
		
		return result;
	}

	/**
	 * WebServicesException keeps its own code, InactiveSysUserException maps to "1003", and
	 * anything else maps to "GENERICERROR".
	 */
	private ItemDispenseWebUserDTO returnErrorObject(Exception e) {

		ItemDispenseWebUserDTO result = null;

		result = new ItemDispenseWebUserDTO();
		if (e instanceof WebServicesException) {
			result.setErrorCode(((WebServicesException) e).getErrorCode());
		} else if (e instanceof InactiveSysUserException) {
			result.setErrorCode("1003");
		} else {
			result.setErrorCode("GENERICERROR");
		}

		return result;
	}
	
}
