/*
 * Handles the SI tag mobile app's login and ID code lookup, each in its own committed REQUIRES_NEW
 * transaction. Outcomes are reported through an error code on the returned DTO rather than by
 * exceptions. Login finds the web user by login name and accepts the password if it verifies after
 * either ABSCripto or ABSAES256MobileEncryption decryption. It then requires an active,
 * non-read-only user with at least one customer before logging the event, recording the device and
 * returning OK. retrieveClientItem logs the scan first and then returns the unique residential
 * items for the user and ID code. Prototype scope gives each bean lookup a new instance.
 */
package obvatia.bl.webservices.si;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.WebEventType;
import obvatia.bl.customer.WEBUser;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDWebPortalEvent;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.customer.PDWEBUserCustomer;
import obvatia.dal.pwb.PDUniqueResidentialItem;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIUniqueResidentialItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.util.ABSAES256MobileEncryption;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("prototype")
public class SITagMobileWS  implements ISITagMobileWS, MethodObject {
	
	private static final Logger logger = LogManager.getLogger();
	private PDUniqueResidentialItem pdUniqueResidentialItem;
	private PDWEBUser pdWebUser;
	private PDWEBUserCustomer pdWebUserCustomer;
	private PDWebPortalEvent pdWebPortalEvent;
	
	public SITagMobileWS() {}

	@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
	@Override
	public SIWebUserDTO loginWebUserSI(final String appVersion, final String webUserLoginName, final String webUserPassword, final String deviceUID) throws Exception{
		
		SIWebUserDTO responseDTO = new SIWebUserDTO();
		
		WEBUser webUser = null;
		
		//- Retrieve WebUser based on Login name only
		webUser = pdWebUser.getWebUserSILogin(webUserLoginName);
		
		//- Check for valid web user
		if(webUser==null){
			
			// An unknown login name stops here with WU001, before any decryption or password work.
			responseDTO.setErrorCode("WU001");
			
			return responseDTO;
			
		} else {
			//- User exists
			
			//- Check password for validity
			ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption(webUser.getPasswordEncryption());
			
			boolean validPassword;
			try {
				// This is the first attempt, using ABSCripto decryption. Any exception resets its
				// cipher and counts as a mismatch, so the second scheme is still tried.
				validPassword = absEncryption.verify(ABSCripto.decryptPassword(webUserPassword), webUser.getEncryptedPassword(), webUser.getID());
			} catch(Exception e) {
				ABSCripto.resetCipher();
				validPassword = false;
			}
			
			if(!validPassword) {
				
				boolean validAES256Password;
				try {
					// This fallback uses the same verifier on ABSAES256MobileEncryption output and
					// logs its exceptions. WU005 is returned only when both attempts fail.
					validAES256Password = absEncryption.verify(ABSAES256MobileEncryption.decrypt(webUserPassword, true), webUser.getEncryptedPassword(), webUser.getID());
				} catch(Exception e) {
					validAES256Password = false;
					logger.error("", e);
				}
				
				if(!validAES256Password) {
					responseDTO.setErrorCode("WU005");
					return responseDTO;
				}
				
			}
			// If user is not active then it's illegal attempt for login under this username.
			if(!webUser.isActive()){
				responseDTO.setErrorCode("WU002");
				return responseDTO;
			}
			// The checks run in the order password, active, read-only, customers, and a user
			// failing several gets the first code. For example, a wrong password on an inactive
			// account yields WU005, not WU002.
			if(webUser.isReadOnly()){
				responseDTO.setErrorCode("WU003");
				return responseDTO;
			}
			
			List<Long> webUserCustomerIDs = pdWebUserCustomer.getWebUserCustomerIDs(webUser.getID());
	
			// A null and an empty customer list both give WU004. No event is logged and no device
			// is recorded on any failed login.
			if(webUserCustomerIDs == null || webUserCustomerIDs.isEmpty()){
				responseDTO.setErrorCode("WU004");
				return responseDTO;
			} else {
				//------------------------------------
				//-				Success	
				//------------------------------------
				
				// Create  LOG record
				pdWebPortalEvent.createWebPortalEventForSITagMobileApp(webUser.getID(), WebEventType.SITAG_MOBILE_LOGIN, "Login");
				
				responseDTO.setWebUserID(webUser.getID());
				responseDTO.setNrOfCustomers(webUserCustomerIDs.size());
				responseDTO.setAbsInterfaceVersion("1");	// Hardcoded interface version
				
				// Update device used
				pdWebUser.updatePhoneId(webUser.getID(), deviceUID, false, false);
				
				responseDTO.setErrorCode("OK");
				return responseDTO;
			}
			
		}
		
		
	}

	@AbsTransactional(doCommit = true, propagation=AbsPropagation.REQUIRES_NEW)
	@Override
	public SIClientItemDTO retrieveClientItem(final long webUserID, final String idCode, final String versionNumber, final String deviceUID) throws Exception {
		
		SIClientItemDTO clientItemDTO = new SIClientItemDTO();
		
		// Create  LOG record
		pdWebPortalEvent.createWebPortalEventForSITagMobileApp(webUserID, WebEventType.SITAG_MOBILE_IDCODE_SCAN, "ID Code Scan:" + idCode);
		
		// The scan event is written before the lookup, so a scan that finds nothing is still
		// logged.
		List<SIUniqueResidentialItemDTO> unqResItems = pdUniqueResidentialItem.retrieveUniqueResItemsForSIApp(webUserID, idCode);
		
		// Check if unique Residential item is found for this ID code
		if(unqResItems == null || unqResItems.isEmpty()){
			// A null or empty result gives WU006 with no item list set on the DTO.
			clientItemDTO.setErrorCode("WU006");
			return clientItemDTO;
		} else {
			clientItemDTO.setUniqueResidentialItems(unqResItems);
			clientItemDTO.setErrorCode("OK");
		}
	
		return clientItemDTO;
	}

}
