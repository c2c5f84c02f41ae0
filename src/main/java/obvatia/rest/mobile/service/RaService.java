/*
 * Serves the RA mobile operations. Each public method first uses setCredetials to copy the user
 * and password from the JSON session string into an RAGeneralRequestDTO. tryEstablishSession then
 * logs that user in, looks up the server Session and binds it to the current thread; setCredetials
 * must run first because the login uses the values it writes. After the webservicesMgr call,
 * cleanUpSession logs out and unbinds. A WebServicesException contributes its own error code, any
 * other exception is reduced by HelperServiceWS.parseException, and the code comes back either as
 * the String result or in the response's error field.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.WebservicesMgr;
import obvatia.bl.webservices.dto.AbsMobileSession;
import obvatia.bl.webservices.util.HelperServiceWS;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.WsEndpoint;
import obvatia.dto.ra.ContactDataSyncRequest;
import obvatia.dto.ra.ContactDataSyncResponse;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeRequest;
import obvatia.dto.ra.DeliveryPointImagesSynchronizeResponse;
import obvatia.dto.ra.LoadMCUAsExtraUnitResponse;
import obvatia.dto.ra.LoadMatCarryUnitAsExtraUnitRequest;
import obvatia.dto.ra.MobileDeviceDataDTO;
import obvatia.dto.ra.request.DownloadRequestDTO;
import obvatia.dto.ra.request.MarkRoutesAsExportedRequestDTO;
import obvatia.dto.ra.request.RAGeneralRequestDTO;
import obvatia.dto.ra.request.UploadRequestDTO;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.util.ABSAES256MobileEncryption;
import obvatia.util.ABSCripto;
import obvatia.util.ExceptionHandler;
import obvatia.util.Holder;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.ProviderException;
import java.util.LinkedList;

import javax.crypto.AEADBadTagException;

import org.springframework.stereotype.Service;

@Service
public class RaService {
	/**
	 * Receives every operation call once a session is bound to the thread.
	 */
	private WebservicesMgr webservicesMgr;
	/**
	 * Logs mobile users in from device info and logs them out by session UUID.
	 */
	private AuthenticationMgr authenticationMgr;
	/**
	 * Resolves the server-side Session for a logged-in user's UUID.
	 */
	private ServerSessionMgr serverSessionMgr;

	/**
	 * Only this operation logs in with the ROUTE_ASSISTANT_DOWNLOAD endpoint; all others go
	 * through the overload that passes NONE.
	 */
	public MobileDeviceDataDTO downloadAllData(DownloadRequestDTO downloadRequestDTO, String absMobileSessionString) {
		String operationName = "downloadAllData";
		UserSession userSession = null;
		MobileDeviceDataDTO importData = null;

		try {
			setCredetials(downloadRequestDTO, absMobileSessionString);
			userSession = tryEstablishSession(downloadRequestDTO, WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD);
			importData = webservicesMgr.downloadAllData(downloadRequestDTO.getAppVersion(), operationName,
					downloadRequestDTO.getMobileUser(), downloadRequestDTO.getPlantCode(),
					downloadRequestDTO.getMobileDeviceCode());
		} catch (WebServicesException webServEx) {
			// importData is still null on this path, so a new DTO is built just to carry the
			// exception's own code.
			importData = new MobileDeviceDataDTO();
			importData.setErrorCode(webServEx.getErrorCode());
			return importData;
		} catch (Exception e) {
			importData = returnMobileDTOException(e);
			return importData;
		} finally {
			cleanUpSession(userSession);
		}

		return importData;

	}

	/**
	 * Wraps any non-WebServicesException failure into an otherwise empty DTO, using parseException
	 * to turn it into a code.
	 */
	private MobileDeviceDataDTO returnMobileDTOException(Exception ex) {

		MobileDeviceDataDTO importData = new MobileDeviceDataDTO();
		importData.setErrorCode(HelperServiceWS.parseException(ex));

		return importData;
	}

	/**
	 * The result and any error code share one String return type, so the caller gets either the
	 * upload result or a code in the same slot.
	 */
	public String uploadRouteData(UploadRequestDTO uploadRequestDTO, String absMobileSessionString) {
		String operationName = "uploadRouteData";
		UserSession session = null;
		String importData = "";

		try {
			setCredetials(uploadRequestDTO, absMobileSessionString);
			session = tryEstablishSession(uploadRequestDTO);
			importData = webservicesMgr.uploadRouteData(uploadRequestDTO.getAppVersion(), operationName,
					uploadRequestDTO.getMobileUser(), uploadRequestDTO.getPlantCode(),
					uploadRequestDTO.getMobileDeviceCode(), uploadRequestDTO.getTransList());
		} catch (WebServicesException webServEx) {
			return webServEx.getErrorCode();
		} catch (Exception e) {
			return HelperServiceWS.parseException(e);
		} finally {
			cleanUpSession(session);
		}

		return importData;
	}

	public String markRoutesAsExportedToPDA(MarkRoutesAsExportedRequestDTO request,
			String absMobileSessionString) {
		String operationName = "markRoutesAsExportedToPDA";
		UserSession session = null;
		String response = "";

		try {
			setCredetials(request, absMobileSessionString);
			session = tryEstablishSession(request);

			response = webservicesMgr.markRoutesAsExportedToPDA(request.getAppVersion(), operationName,
					request.getMobileUser(), request.getPlantCode(), request.getMobileDeviceCode(),
					request.getRoutesList());

			// The token is sent only when present and non-empty, and only after the routes were
			// marked. Its result is ignored, but an exception it throws still replaces the whole
			// response with an error code.
			if (request.getFirebaseToken() != null && !request.getFirebaseToken().isEmpty()) {
				webservicesMgr.sendFirebaseTokenFromRA(request.getAppVersion(), "sendFirebaseTokenFromRA",
						request.getMobileUser(), request.getPlantCode(), request.getMobileDeviceCode(),
						request.getRoutesList(), request.getFirebaseToken());
			}

		} catch (WebServicesException webServEx) {
			return webServEx.getErrorCode();
		} catch (Exception e) {
			return HelperServiceWS.parseException(e);
		} finally {
			cleanUpSession(session);
		}

		return response;
	}

	/************************************************
	 * Aux *
	 *************************************************/

	private UserSession tryEstablishSession(RAGeneralRequestDTO raGeneralRequestDTO) throws Exception {

		// Convenience overload for operations that need no specific endpoint.
		return tryEstablishSession(raGeneralRequestDTO, WsEndpoint.NONE);
	}

	public DeliveryPointImagesSynchronizeResponse synchronizeDeliveryPointImages(
			DeliveryPointImagesSynchronizeRequest deliveryPointImagesSynchronizeRequest,
			String absMobileSessionString) {

		UserSession session = null;
		// Created up front so the catch blocks always have an object to put the error code in; it
		// is replaced only when the web service call succeeds.
		DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
		try {
			// The request is copied into a general request so the shared credential and login
			// helpers can be used. The mobile user and password copied here are overwritten by
			// setCredetials, so the session string's credentials take precedence.
			RAGeneralRequestDTO raGeneralRequestDTO = new RAGeneralRequestDTO();

			raGeneralRequestDTO.setAppVersion(deliveryPointImagesSynchronizeRequest.getAppVersion());
			raGeneralRequestDTO.setMobileUser(deliveryPointImagesSynchronizeRequest.getMobileUser());
			raGeneralRequestDTO.setPassword(deliveryPointImagesSynchronizeRequest.getPassword());
			raGeneralRequestDTO.setPlantCode(deliveryPointImagesSynchronizeRequest.getPlantCode());
			raGeneralRequestDTO.setMobileDeviceCode(deliveryPointImagesSynchronizeRequest.getMobileDeviceCode());

			setCredetials(raGeneralRequestDTO, absMobileSessionString);

			session = tryEstablishSession(raGeneralRequestDTO);

			response = webservicesMgr.synchronizeDeliveryPointImages(deliveryPointImagesSynchronizeRequest);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
			return response;
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
			return response;
		} finally {
			cleanUpSession(session);
		}

		return response;
	}

	public LoadMCUAsExtraUnitResponse loadMatCarryUnitAsExtraUnit(
			LoadMatCarryUnitAsExtraUnitRequest loadMatCarryUnitAsExtraUnitRequest, String absMobileSessionString) {
		UserSession session = null;
		LoadMCUAsExtraUnitResponse response = new LoadMCUAsExtraUnitResponse();

		try {
			// Same copy-then-overwrite pattern as the image sync: the session string, not the
			// request, supplies the final user and password.
			RAGeneralRequestDTO raGeneralRequestDTO = new RAGeneralRequestDTO();

			raGeneralRequestDTO.setAppVersion(loadMatCarryUnitAsExtraUnitRequest.getAppVersion());
			raGeneralRequestDTO.setMobileUser(loadMatCarryUnitAsExtraUnitRequest.getMobileUser());
			raGeneralRequestDTO.setPassword(loadMatCarryUnitAsExtraUnitRequest.getPassword());
			raGeneralRequestDTO.setPlantCode(loadMatCarryUnitAsExtraUnitRequest.getPlantCode());
			raGeneralRequestDTO.setMobileDeviceCode(loadMatCarryUnitAsExtraUnitRequest.getMobileDeviceCode());

			setCredetials(raGeneralRequestDTO, absMobileSessionString);

			session = tryEstablishSession(raGeneralRequestDTO);

			response = webservicesMgr.loadMatCarryUnitAsExtraUnit(loadMatCarryUnitAsExtraUnitRequest);

		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
			return response;
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
			return response;
		} finally {
			cleanUpSession(session);
		}

		return response;
	}

	public ContactDataSyncResponse synchronizeContactData(ContactDataSyncRequest request,
			String absMobileSessionString) {
		String operationName = "synchronizeContactData";
		ContactDataSyncResponse response = new ContactDataSyncResponse();
		UserSession session = null;
		try {
			// The request is handed to setCredetials directly, so its mobile user and password are
			// replaced before login and before it is forwarded.
			setCredetials(request, absMobileSessionString);
			session = tryEstablishSession(request);
			response = webservicesMgr.synchronizeContactData(request, operationName, request.getAppVersion());
		} catch (WebServicesException webServEx) {
			response.setErrorCode(webServEx.getErrorCode());
			return response;
		} catch (Exception e) {
			response.setErrorCode(HelperServiceWS.parseException(e));
			return response;
		} finally {
			cleanUpSession(session);
		}

		return response;
	}

	/**
	 * Decrypts the session's user and password when possible, then stores the user as it is and
	 * the password in the form produced by ABSCripto.encryptPassword. A null session from
	 * getAbsMobileSession makes the next lines throw, which the callers' generic catch turns into
	 * an error code.
	 */
	private void setCredetials(RAGeneralRequestDTO raGeneralRequestDTO, String absMobileSessionString) throws Exception {
		AbsMobileSession absMobileSession = getAbsMobileSession(absMobileSessionString);

		String systemUser = absMobileSession.systemUser();
		String password = absMobileSession.password();

		try {
			// Order matters: if the user fails to decrypt, both stay raw; if only the password
			// fails, the user is already decrypted and the password stays raw.
			systemUser = ABSAES256MobileEncryption.decrypt(systemUser);
			password = ABSAES256MobileEncryption.decrypt(password);
		} catch (AEADBadTagException | ProviderException exGood) {
			// values that cannot be decrypted are used as they are
		}

		raGeneralRequestDTO.setMobileUser(systemUser);
		// The password is always passed through encryptPassword, whether or not decryption
		// succeeded.
		raGeneralRequestDTO.setPassword(ABSCripto.encryptPassword(password));
	}

	protected AbsMobileSession getAbsMobileSession(String absMobileSessionString) {

		AbsMobileSession absMobileSession = null;

		try {
			// Any parse failure is logged and swallowed, so a malformed or missing session string
			// yields null rather than an exception.
			absMobileSession = new ObjectMapper().readValue(absMobileSessionString, AbsMobileSession.class);

		} catch (Exception e) {
			ExceptionHandler.handleWithLogOnly(e, "Could not parse abs mobile session!");
		}

		return absMobileSession;
	}

	private UserSession tryEstablishSession(RAGeneralRequestDTO raGeneralRequestDTO, WsEndpoint wsEndpoint)
			throws Exception {
		// Tags the login as the RA application and carries the endpoint, set just below, on the
		// same device info object.
		DTOMobileDeviceInfo mobileDeviceInfo = new DTOMobileDeviceInfo(MobileAppCode.RA.getCode(),
				raGeneralRequestDTO.getAppVersion(), raGeneralRequestDTO.getMobileUser(),
				raGeneralRequestDTO.getPassword(), raGeneralRequestDTO.getPlantCode(),
				raGeneralRequestDTO.getMobileDeviceCode(), null, -1L);
		mobileDeviceInfo.setWsEndpoint(wsEndpoint);

		UserSession session = authenticationMgr.loginMobileUser(mobileDeviceInfo);

		// A failed login surfaces as code 1000 through the callers' WebServicesException handler.
		if (session == null)
			throw new WebServicesException("1000");

		Session actualSession = serverSessionMgr.getSessionByUUID(session.getSessionUUID());

		// bind the server session to the current thread
		ServerSessionMgr.getCurrentSessionObject().set(new LinkedList<>());

		// push places the holder at the head of the list.
		ServerSessionMgr.getCurrentSessionObject().get()
				.push(new Holder<Session>(actualSession));

		return session;
	}

	/**
	 * Does nothing for null, which is what callers pass when login never completed. Otherwise it
	 * logs out and then clears the thread binding.
	 */
	private void cleanUpSession(UserSession session) {
		if (session != null) {

			try {
				authenticationMgr.logout(session.getSessionUUID());
			} catch (Exception ex) {
				// The parsed code is discarded, so a failed logout neither escapes nor prevents
				// the binding from being removed below.
				HelperServiceWS.parseException(ex);
			}
			// Clearing the binding keeps a reused thread from carrying this Session into a later
			// request.
			ServerSessionMgr.getCurrentSessionObject().remove();
		}
	}

}
