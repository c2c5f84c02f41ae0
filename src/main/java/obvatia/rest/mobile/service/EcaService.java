/*
 * Runs the mobile ECA operations (login, container scan, counts, customer, department and
 * consumption point lists, cart handling and packing notes) through one shared pattern. Each
 * public method logs the device in with tryEstablishSession, which installs the session on the
 * current thread, and then passes the request to webservicesMgr. Exceptions become an error code
 * on the response. In the finally block, cleanUpSession logs out and clears the thread's session
 * stack only when the response is null or its error code is set to something other than "OK"; on
 * success the session stays open.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.util.HelperServiceWS;
import obvatia.dto.DTOMobileDeviceInfo;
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
import obvatia.exceptions.WebServicesException;
import obvatia.util.Holder;

import java.util.LinkedList;

import org.springframework.stereotype.Service;

/**
 * Servicio para las operaciones ECA de los dispositivos moviles
 *
 */
@Service
public class EcaService {
	/**
	 * Every public operation passes its request to this manager, and only after
	 * tryEstablishSession has succeeded.
	 */
	private WebservicesMgr webservicesMgr;
	private AuthenticationMgr authenticationMgr;
	private ServerSessionMgr serverSessionMgr;

	/**
	 * Metodo que autentica al usuario ECA y recupera sus datos
	 * 
	 * @param request
	 *            Request que contiene los datos del usuario a autenticar
	 * @return ECALoginResponseDTO - Objeto de respuesta
	 */
	public ECALoginResponseDTO login(ECALoginRequestDTO request) {
		// Created up front so the catch blocks always have an object to carry the error code when
		// the manager call is never reached or throws.
		ECALoginResponseDTO response = new ECALoginResponseDTO();

		// Stays null if establishing the session fails, and cleanUpSession does nothing for null,
		// so there is no logout to undo.
		UserSession session = null;
		try {

			// Must run before the manager call; if it throws, the manager is never called and the
			// pre-built response gets the error code. A missing device info DTO raises a
			// NullPointerException that the generic catch maps.
			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());
			// Replaces the pre-built response. A null return triggers cleanup and is returned as
			// null. A returned error code of null keeps the session just as "OK" does.
			response = webservicesMgr.loginECAUserAndRetrieveData(request);
		} catch (WebServicesException webServEx) {
			// Carries the exception's own code, for example "1000" when tryEstablishSession finds
			// no user session.
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			// Any other failure, including a runtime exception from the manager, gets the code
			// computed by HelperServiceWS.parseException.
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		// On success the user stays logged in, and the thread still holds the session stack pushed
		// by tryEstablishSession.
		return response;
	}

	/**
	 * Logs the device in, looks up the matching Session by its UUID, and makes it the only entry
	 * of a new thread-local stack. It returns the UserSession so the caller can log it out later.
	 */
	private UserSession tryEstablishSession(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		// create a user session
		UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);

		// A null session means the device login was refused; the thrown code "1000" reaches the
		// caller's WebServicesException catch.
		if (session == null)
			throw new WebServicesException("1000");

		// create standard user session to be used
		Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());
		// A fresh list replaces any stack left on this thread by an earlier call, so the pushed
		// session is the only entry.
		ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<Holder<Session>>());
		ServerSessionMgr.getCurrentSessionObject().get()
				.push(new Holder<Session>(actualSession));

		return session;
	}

	/**
	 * Logs out by session UUID and then drops the thread-local session stack, in that order.
	 */
	private void cleanUpSession(UserSession session) {
		if (session != null) {
			try {
				// force a cleanup if there was an error
				authenticationMgr.logout(session.getSessionUUID());
			} catch (Exception ex) {
				// The parsed code is discarded, so a failed logout does not stop the thread-local
				// from being removed below.
				HelperServiceWS.parseException(ex);
			}
			// Sits inside the null check: when no session was established, the thread-local is
			// left as it was.
			ServerSessionMgr.getCurrentSessionObject().remove();
		}
	}

	/*
	 * Scan Container
	 */
	public ECAScanContainerResponseDTO scanContainer(ECAScanContainerRequestDTO request) {
		// Same session, delegation and cleanup sequence as login, with scan-specific request and
		// response types.
		ECAScanContainerResponseDTO response = new ECAScanContainerResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			// An error code such as "1000" on the returned DTO still triggers logout in the
			// finally block, while "OK" keeps the session.
			response = webservicesMgr.scanContainer(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Process counts
	 */
	public ECAProcessCountsResponseDTO processCounts(ECAProcessCountsRequestDTO request) {
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			// A thrown WebServicesException does not replace the response, so the caller receives
			// the empty ECAProcessCountsResponseDTO with only the error code set.
			response = webservicesMgr.processCounts(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Get Customer List
	 */
	public ECACustomerListResponseDTO getCustomerList(ECACustomerListRequestDTO request) {
		ECACustomerListResponseDTO response = new ECACustomerListResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());
			// On an error return, the returned DTO is handed back unchanged after cleanup.
			response = webservicesMgr.getCustomerList(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Get Department List
	 */
	public ECADepartmentListResponseDTO getDepartmentList(ECADepartmentListRequestDTO request) {
		ECADepartmentListResponseDTO response = new ECADepartmentListResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());
			// Any code other than "OK" or null, for example "GENERICERROR" from parseException,
			// forces logout before returning.
			response = webservicesMgr.getDepartmentList(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * ECA Consumption Point List
	 */
	public ECAConsumptionPointListResponseDTO getConsumptionPointList(
			ECAConsumptionPointListRequestDTO request) {
		ECAConsumptionPointListResponseDTO response = new ECAConsumptionPointListResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());
			// The request's device info drives the login, so each call opens its own user session.
			response = webservicesMgr.getConsumptionPointList(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Add cart
	 */
	public ECAAddCartResponseDTO addCart(ECAAddCartRequestDTO request) {
		ECAAddCartResponseDTO response = new ECAAddCartResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			// The cleanup rule applies to the DTO returned here: if it is null, the method logs
			// out and returns null.
			response = webservicesMgr.addCart(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Create PackingNote and CountLines
	 */
	public ECAProcessCountsResponseDTO createPackingNoteEmptyCountLines(
			ECAProcessCountsRequestDTO request) {
		// Uses the same request and response types as processCounts; only the manager method
		// differs.
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			// The manager's result replaces the pre-built response only when the call returns
			// normally.
			response = webservicesMgr.createPackingNoteEmptyCountLines(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Unassign Cart
	 */
	public ECAProcessCountsResponseDTO unassignCart(ECAProcessCountsRequestDTO request) {
		// Shares processCounts' request and response types, so the same error-code handling
		// applies.
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			// Cleanup is decided by this result's error code, not by whether the cart was changed.
			response = webservicesMgr.unassignCart(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		return response;
	}

	/*
	 * Park Cart
	 */
	public ECAProcessCountsResponseDTO parkCart(ECAProcessCountsRequestDTO request) {
		// Follows the same pattern as unassignCart, delegating to the manager's parkCart.
		ECAProcessCountsResponseDTO response = new ECAProcessCountsResponseDTO();

		UserSession session = null;
		try {

			session = tryEstablishSession(request.getMobileDeviceInfoDTO().getMobileDeviceInfo());

			response = webservicesMgr.parkCart(request);
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
		} finally {
			// forcecleanUp
			if ((response == null)
					|| ((response.getErrorCode() != null) && !response.getErrorCode().equals("OK")))
				cleanUpSession(session);
		}
		// As in every public method here, an "OK" result leaves the user logged in with the
		// thread-local stack in place.
		return response;
	}
}
