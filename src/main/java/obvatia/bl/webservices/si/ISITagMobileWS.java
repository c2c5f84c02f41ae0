/*
 * Declares the SI tag assistant's two calls: a web user login with app version and device, and a
 * client item lookup by ID code for that user.
 */
package obvatia.bl.webservices.si;

import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;

/** The calls of the client item (SI) tag assistant. */
public interface ISITagMobileWS {

	SIWebUserDTO loginWebUserSI(String appVersion, String webUserLoginName, String webUserPassword, String deviceUID) throws Exception;

	SIClientItemDTO retrieveClientItem(long webUserID, String idCode, String versionNumber, String deviceUID) throws Exception;
}

