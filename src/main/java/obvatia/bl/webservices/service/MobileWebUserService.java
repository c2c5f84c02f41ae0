/*
 * Shared base for mobile web services that turns configured or device credentials into a
 * UserSession and binds the matching server Session to the current thread.
 * getUserSessionBasedOnAppCode either keeps the caller's session or logs in with the per-app
 * system user, password and station taken from MobileRestProperties. tryEstablishSession then
 * pushes the Session onto a fresh thread-local stack, and cleanUpSession logs out and removes that
 * stack. A single-permit semaphore lets only one thread at a time run the login check on a given
 * service instance. The manager fields are protected and are not assigned in this class.
 */
package obvatia.bl.webservices.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.proxy.MobileAppCode;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.util.HelperServiceWS;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.MobileRestProperties;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSStringUtils;
import obvatia.util.Holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.springframework.stereotype.Service;

/**
 * The Class Mobile WebAppService.
 */
@Service
public abstract class MobileWebUserService {


	/** The webservices mgr. */
	protected WebservicesMgr webservicesMgr;

	/** The authentication mgr. */
	protected AuthenticationMgr authenticationMgr;

	/** The server session mgr. */
	protected ServerSessionMgr serverSessionMgr;


	/** The login semaphore. */
	private final Semaphore loginSemaphore = new Semaphore(1);


	protected UserSession initOrReuseUserSessionForWebUser(String systemUser, String systemPass, String workstation) throws Exception {
		UserSession userSession = null;
		// The semaphore is acquired before the try, so the release in finally only runs after a
		// successful acquire. An interrupt while waiting propagates as InterruptedException.
		loginSemaphore.acquire();
		try {
			if(ABSStringUtils.isEmpty(systemUser) || ABSStringUtils.isEmpty(workstation)) {
				// Missing user or workstation is reported as a login error
				throw new WebServicesException("1000");
			}
			// The logout check receives the local userSession. Only when it returns true is that
			// session logged out and a new login made. Otherwise userSession stays null and the
			// next check throws error 1000.
			boolean isLoggedOut = authenticationMgr.isLogoutWebMobileUser(userSession);
			if(isLoggedOut) {
				logoutWebMobileUser(userSession);
				userSession = loginWebMobileUser(systemUser, systemPass, workstation);
			}
			if(userSession==null) {
				throw new WebServicesException("1000");
			}
		} finally {
			// Releasing in finally frees the permit on every exit, including both error 1000
			// throws and login exceptions.
			loginSemaphore.release();
		}
		return userSession;
	}

	/**
	 * Login web application user
	 * @param mobileUser
	 * @param password
	 * @param workstation
	 * @return the user session
	 * @throws Exception
	 */
	protected UserSession loginWebMobileUser(String mobileUser, String password, String workstation) throws Exception {
		return authenticationMgr.loginWebMobileUser2(mobileUser, password, workstation);
	}

	/**
	 * Logs out the given user session, if there is one.
	 *
	 * @param userSession the user session
	 */
	protected void logoutWebMobileUser(UserSession userSession) {
		if(userSession == null )
			return;
		authenticationMgr.logout(userSession.getSessionUUID());		
	}


	/**
	 * Gets the user session for mobile app, based on specified parameters.
	 *
	 * @param session the mobile session
	 * @param mobileRestProperties the mobile rest properties
	 * @param mobileAppCode the app code
	 * @return the user session for mobile app
	 */
	protected UserSession getUserSessionBasedOnAppCode(UserSession session, MobileRestProperties mobileRestProperties, MobileAppCode mobileAppCode) throws Exception {
		// As a switch expression over the enum, this must name every MobileAppCode constant to
		// compile. RA, PA, BPA, TLA and ECA reuse the caller's session, while the other four log
		// in with their own credential set.
		return switch(mobileAppCode) {
		
		case RA : yield session;
		case PA : yield session;
		case BPA : yield session;
		case TLA : yield session;
		case ECA : yield session;

		case LA : yield initOrReuseUserSessionForWebUser(mobileRestProperties.getSystemUserLA(), mobileRestProperties.getPasswordLA(), mobileRestProperties.getStationNumberLA());
		case GA : yield initOrReuseUserSessionForWebUser(mobileRestProperties.getSystemUserGA(), mobileRestProperties.getPasswordGA(), mobileRestProperties.getStationNumberGA());
		// SITAG takes the CI user, password and station values, not a SITAG-named set.
		case SITAG :yield initOrReuseUserSessionForWebUser(mobileRestProperties.getSystemUserCI(), mobileRestProperties.getPasswordCI(), mobileRestProperties.getStationNumberCI());
		case ITEMDISP :	yield initOrReuseUserSessionForWebUser(mobileRestProperties.getSystemUserIDA(), mobileRestProperties.getPasswordIDA(), mobileRestProperties.getStationNumberIDA());

		};
		

	}

	/**
	 * Logs out the session and clears the session stack of the current thread.
	 *
	 * @param session the user session
	 */
	protected void cleanUpSession(UserSession session) {
		// A logout exception is caught and passed to HelperServiceWS.parseException instead of
		// being propagated here. The stack removal below also runs when session is null.
		if(session != null) {
			try {
				authenticationMgr.logout(session.getSessionUUID());	
			} catch (Exception ex) {
				HelperServiceWS.parseException(ex);
			}
		}
		// Removing the thread's stack keeps a reused thread from carrying this session into its
		// next request.
		ServerSessionMgr.getCurrentSessionObject().remove();
	}

	/**
	 * Gets the abs mobile session from JSON String
	 *
	 * @param absMobileSessionString the abs mobile session string
	 * @return the abs mobile session
	 */
	protected AbsMobileSession getAbsMobileSession(String absMobileSessionString) {
		AbsMobileSession absMobileSession = null;
		try {
			// A new ObjectMapper is made per call. Any parse failure, including null input, is
			// printed and leaves the result null, so callers must test it.
			ObjectMapper om = new ObjectMapper();
			absMobileSession = om.readValue(absMobileSessionString, AbsMobileSession.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return absMobileSession;
	}

	
	protected UserSession tryEstablishSession(String systemUser, String systemPass, String workstation) throws Exception{
		// Try to init/load Session for web user first
		UserSession session = initOrReuseUserSessionForWebUser(systemUser, systemPass, workstation);
		if (session == null) {
			throw new WebServicesException("1000");
		}
		// The UserSession supplies only the UUID, from which the server-side Session is resolved
		// and then wrapped in a Holder.
		Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());
		//  ThreadVar for Storing Sessions
		ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<Holder<Session>>());
		// Setting a new LinkedList replaces any stack already on the thread, so the pushed Holder
		// is its only entry.
		ServerSessionMgr.getCurrentSessionObject().get().push(new Holder<Session>(actualSession));	
		return session;
	}

	/** Logs the mobile device's user in (or finds the user's open session) and binds that session to the current thread. */
	protected UserSession tryEstablishSession(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);
		if (session == null) {
			throw new WebServicesException("1000");
		}
		// This binds the session the same way as the credential overload, but login goes straight
		// through loginMobileUser without the semaphore.
		ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<Holder<Session>>());
		ServerSessionMgr.getCurrentSessionObject().get().push(new Holder<Session>(serverSessionMgr.getSessionByUUID(session.getSessionUUID())));
		return session;
	}
}
