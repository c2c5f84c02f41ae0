/*
 * Rebuilds the caller's server session from a request header before each controller call and
 * discards it afterwards. preHandle refuses a request that carries neither session header. For the
 * X-Abs-Session header, it decodes the value as Base64 JSON, or as plain JSON, into a
 * RestSessionDTO. createSession turns that DTO into a Session, swaps its business unit, user
 * profile, language and workstation for the instances held in AppServerCache, and pushes it onto
 * the list held by ServerSessionMgr's current-session object. afterCompletion removes that object
 * once the request has finished.
 */
package obvatia.spring.interceptor;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.RestSessionDTO;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.rest.exception.RestUnauthorizedException;
import obvatia.spring.security.ApiErrorResponse;
import obvatia.util.Holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Base64;
import java.util.LinkedList;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * The SessionHeader interceptor checks for Application's Session REST Services Header.
 * The session data is converted from Base64 JSON.
 */
@Component
public class SessionHeaderInterceptor implements HandlerInterceptor {

    private AppServerCache appServerCache;

    public static final String ABS_SESSION_HEADER = "X-Abs-Session";
    public static final String ABS_MOBILE_SESSION_HEADER = "Abs-Mobile-Session";

    public static final String MISSING_SESSION_HEADER = "ABS Session Header is missing!";
    public static final String APPLICATION_JSON = "application/json";
    public static final String UTF8 = "UTF-8";

    @Override
    public boolean preHandle(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler
    ) throws Exception {
        String value = request.getHeader(ABS_SESSION_HEADER);
        String mobileHeader = request.getHeader(ABS_MOBILE_SESSION_HEADER);
        // The request is refused only when both headers are null or empty; the error code is
        // passed through as given.
        if ((mobileHeader == null || mobileHeader.isEmpty()) && (value == null || value.isEmpty())) {
            throw new RestUnauthorizedException("ABS011");
        } else if (mobileHeader == null || mobileHeader.isEmpty()) {
            // Reached only without a mobile header; when Abs-Mobile-Session is present, no session
            // is built here and the request still proceeds.
            ObjectMapper objectMapper = new ObjectMapper();
            RestSessionDTO restSessionDTO = null;
            try {
                // Base64.getDecoder() uses the basic alphabet and throws IllegalArgumentException
                // on any other input, which sends the value to the plain-JSON parse below. A JSON
                // failure after a successful decode goes there too; if that second parse also
                // fails, its exception leaves preHandle.
                byte[] decode = Base64.getDecoder().decode(value);
                restSessionDTO = objectMapper.readValue(decode, RestSessionDTO.class);    // converts the base64 and parse it to RestDTO
            } catch (Exception e) {
                // fall back to parsing the header as plain JSON
                restSessionDTO = objectMapper.readValue(value, RestSessionDTO.class);
            }
            createSession(restSessionDTO);
        }
        return true; // Session Header is not null so the request can be redirected to the controller.
    }

    private void createSession(RestSessionDTO restSessionDTO) {
        // The order of the lookups below matters: the language fallback reads the session's
        // SysUserProfile, which by then is the cached one set two steps earlier.
        Session session = restSessionDTO.toSession();
        try {
            BusinessUnit businessUnit = getBusinessUnitFromCache(session);
            session.updateBusinessUnit(businessUnit);

            SysUserProfile sysUserProfile = getSysUserFromCache(session);
            session.setSysUserProfile(sysUserProfile);

            Language language = getSessionLanguageFromCache(session);
            session.updateCurrentLanguage(language);
            session.setCurrentLanguageForMenu(language);

            Workstation workstation = getWorkstationFromCache(session);
            session.setWorkstation(workstation);
        } catch (Exception ex) {
            // A failing lookup is only logged and the steps after it are skipped. The session is
            // still pushed below, with only the values replaced before the failure.
            ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
        }
        ((LinkedList) ServerSessionMgr.getCurrentSessionObject().get()).push(new Holder<>(session));
    }

    private Language getSessionLanguageFromCache(Session session) {
        Language language = session.getCurrentLanguage();
        // A language ID of 0 or below, or one the cache does not return, falls through to the
        // profile's language. For example, ID 3 found in the cache returns the cached Language,
        // while ID 0 skips the lookup.
        if ((language != null) && (language.getID() > 0)) {
            language = appServerCache.getLanguage(language.getID());
            if (language != null) {
                return language;
            }
        }

        SysUserProfile sysUserProfile = session.getSysUserProfile();
        language = sysUserProfile.getLanguage();
        return language;
    }

    private Workstation getWorkstationFromCache(Session session) {
        // Each of these helpers takes only the ID from the DTO-built object and returns whatever
        // the cache holds for that ID.
        return appServerCache.getWorkstation(session.getWorkstation().getID());
    }

    private SysUserProfile getSysUserFromCache(Session session) {
        return appServerCache.getAllSysUsersInfo().get(session.getSysUserProfile().getID());
    }

    private BusinessUnit getBusinessUnitFromCache(Session session) {
        return appServerCache.getBusinessUnit(session.getCurrentBusinessUnit().getID());
    }

    /**
     * Builds a JSON error body carrying status 400, the missing-header message and the request
     * URL. Content type and encoding are set before getWriter, so the writer encodes in UTF-8.
     */
    private void addErrorToResponse(
            HttpServletRequest request,
            HttpServletResponse response
    ) throws IOException {
        ApiErrorResponse errorResponse = new ApiErrorResponse();
        errorResponse.setErrorStatus(HttpStatus.BAD_REQUEST.value());
        errorResponse.setErrorType(HttpStatus.BAD_REQUEST.getReasonPhrase());
        errorResponse.setErrorMessage(MISSING_SESSION_HEADER);
        errorResponse.setPath(request.getRequestURL().toString());

        response.setContentType(APPLICATION_JSON);
        response.setCharacterEncoding(UTF8);
        response.getWriter().write(errorResponse.toJson());
    }

    /**
     * Spring calls this after the request completes, even when the handler threw, for every
     * request whose preHandle returned true.
     */
    @Override
    public void afterCompletion(
            HttpServletRequest request,
            HttpServletResponse response,
            Object handler, Exception ex)
            throws Exception {
        //After completing the response we need to remove the session Object from the stack.
        ServerSessionMgr.getCurrentSessionObject().remove();
    }

}
