/*
 * Each of the two methods decodes a mobile session string, opens a user session from its
 * credentials, makes one webservicesMgr call, and passes the session to cleanUpSession in a
 * finally block. Any exception from decoding, session setup or the call is caught and turned into
 * a result DTO that carries an error code, so nothing is thrown to the caller.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.dto.si.SIClientItemDTO;
import obvatia.dto.si.SIWebUserDTO;
import obvatia.dto.si.request.LoginRequestDTO;
import obvatia.dto.si.request.RetrieveClientItemRequestDTO;
import obvatia.exceptions.WebServicesException;

import org.springframework.stereotype.Service;

@Service
public class CITagService extends MobileWebUserService {

    public SIClientItemDTO retrieveClientItem(RetrieveClientItemRequestDTO request, String absMobileSessionString) {
        SIClientItemDTO result = null;
        UserSession userSession = null;
        try {
            AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
            userSession = tryEstablishSession(absMobileSession.systemUser(),
                    absMobileSession.password(), absMobileSession.stationNumber());
            // This line runs only after tryEstablishSession returns. If decoding or session setup
            // fails, the call is skipped and the catch block builds the result.
            result = webservicesMgr.retrieveClientItemSI(request.getIdCode(), request.getWebUserID(), request.getVersionNumber(), request.getDeviceUID());
        } catch (Exception e) {
            result = returnErrorObject(e);
        } finally {
            // This runs on both success and failure, and userSession is still null when the
            // failure came before the session was established.
            cleanUpSession(userSession);
        }

        return result;
    }

    public SIWebUserDTO loginWebUserSI(LoginRequestDTO request, String absMobileSessionString) {
        SIWebUserDTO result = null;
        UserSession userSession = null;
        try {
            AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);
            userSession = tryEstablishSession(absMobileSession.systemUser(),
                    absMobileSession.password(), absMobileSession.stationNumber());
            result = webservicesMgr.loginWebUserSI(request.getAppVersion(), request.getWebUserLoginName(), request.getWebUserPassword(), request.getDeviceID());
        } catch (Exception e) {
            // The error DTO is built inline here because this method returns SIWebUserDTO, and
            // returnErrorObject only produces SIClientItemDTO.
            result = new SIWebUserDTO();
            result.setErrorCode(errorCode(e));
        } finally {
            cleanUpSession(userSession);
        }
        return result;
    }

    private SIClientItemDTO returnErrorObject(Exception e) {
        SIClientItemDTO result = new SIClientItemDTO();
        result.setErrorCode(errorCode(e));
        return result;
    }

    /**
     * A WebServicesException keeps its own code. Any other exception becomes -999: a null request,
     * for example, throws NullPointerException at request.getIdCode().
     */
    private static String errorCode(Exception e) {
        return e instanceof WebServicesException ? ((WebServicesException) e).getErrorCode() : "-999";
    }
}
