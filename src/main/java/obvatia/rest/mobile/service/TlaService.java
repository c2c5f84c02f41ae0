/*
 * Exposes the truck loading operations as a Spring service, each public method handing the
 * request's device info, a response factory and a lambda to run. run establishes the user session,
 * calls the matching TruckLoadAssistantMobileWS method and fills in the error code; any exception
 * becomes a fresh response carrying the parsed error code. Whatever the outcome, the finally
 * blocks remove the session bound to the current thread by ServerSessionMgr, so a later request on
 * the same thread does not see it. unprocessIDCodeForTruckLoading follows the same path by hand
 * but rethrows some server failures.
 */
package obvatia.rest.mobile.service;

import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.UserSession;
import obvatia.bl.webservices.service.MobileWebUserService;
import obvatia.bl.webservices.tla.TruckLoadAssistantMobileWS;
import obvatia.bl.webservices.util.HelperServiceWS;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.rest.RestBasicResponseDTO;
import obvatia.dto.rest.RestSessionLogOutDTO;
import obvatia.dto.tla.request.TLAFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAIdentifyRouteRequestDTO;
import obvatia.dto.tla.request.TLALoginRequestDTO;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.request.TLAMergeContainersRequestDTO;
import obvatia.dto.tla.request.TLAProcessScanRequestDTO;
import obvatia.dto.tla.request.TLARouteInfoRequestDTO;
import obvatia.dto.tla.request.TLAScanIDRequestDTO;
import obvatia.dto.tla.request.TLAStopDetailsRequestDTO;
import obvatia.dto.tla.request.TLATruckIdentificationRequestDTO;
import obvatia.dto.tla.request.TLATruckLoadingInfoRequestDTO;
import obvatia.dto.tla.request.TLAUnprocessIDCodeForTruckLoadingRequestDTO;
import obvatia.dto.tla.request.TLAValidateFinishTruckLoadingRequestDTO;
import obvatia.dto.tla.response.TLAFinishTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAIdentifyRouteResponseDTO;
import obvatia.dto.tla.response.TLALoginResponseDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.dto.tla.response.TLAMergeContainersResponseDTO;
import obvatia.dto.tla.response.TLAProcessScanResponseDTO;
import obvatia.dto.tla.response.TLARouteInfoResponseDTO;
import obvatia.dto.tla.response.TLAScanIDResponseDTO;
import obvatia.dto.tla.response.TLAStopDetailsResponseDTO;
import obvatia.dto.tla.response.TLATruckIdentificationResponseDTO;
import obvatia.dto.tla.response.TLATruckLoadingInfoResponseDTO;
import obvatia.dto.tla.response.TLAUnprocessIDCodeForTruckLoadingResponseDTO;
import obvatia.dto.tla.response.TLAValidateFinishTruckLoadingResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;

import java.util.function.Supplier;

import org.springframework.stereotype.Service;

/**
 * The truck load assistant's calls. Each request carries the app's login (user, encrypted password,
 * plant code); the mobile login of the TLA app (a counted, single-task session) finds the user's
 * open session or opens one, which stays open until logout. The work runs in
 * TruckLoadAssistantMobileWS; failures come back as error codes ("OK" when none).
 */
@Service
public class TlaService extends MobileWebUserService {

	/**
	 * Does all the loading work; the methods here only wrap its calls with session setup, cleanup
	 * and error-code mapping.
	 */
	private TruckLoadAssistantMobileWS truckLoadAssistantMobileWS;

	/** A call's work in the established session. */
	private interface Work<R> {
		/**
		 * May throw any Exception; run converts whatever escapes into an error code, so callers of
		 * the public methods never see it.
		 */
		R run(UserSession session) throws Exception;
	}

	/** A refused login (no module) closes the session it opened. */
	public TLALoginResponseDTO login(TLALoginRequestDTO request) {
		// establishSession has already opened or found the session before the web service checks
		// the login, so a refusal must undo it here.
		return run(request.getMobileDeviceInfo(), TLALoginResponseDTO::new, session -> {
			TLALoginResponseDTO response = truckLoadAssistantMobileWS.login(request);
			// Any non-null code counts as a refusal; ok only replaces a null code, so the
			// refusal's code reaches the caller unchanged.
			if (response.getErrorCode() != null) {
				logoutWebMobileUser(session);
			}
			return response;
		});
	}

	public RestSessionLogOutDTO logout(RestSessionLogOutDTO request) {
		// The request itself serves as the failure response, so on error the same DTO comes back
		// with its error code set. Logging out first establishes a session, which may mean opening
		// one just to close it.
		return run(request.getMobileDeviceInfo(), () -> request, session -> {
			logoutWebMobileUser(session);
			return request;
		});
	}

	public TLAIdentifyRouteResponseDTO scanIdentifyRoute(TLAIdentifyRouteRequestDTO request) {
		// The session only authenticates the caller and binds it to the thread; the web service
		// call receives the request alone.
		return run(request.getMobileDeviceInfo(), TLAIdentifyRouteResponseDTO::new, session -> truckLoadAssistantMobileWS.scanIdentifyRoute(request));
	}

	public TLARouteInfoResponseDTO getRouteInfo(TLARouteInfoRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLARouteInfoResponseDTO::new, session -> truckLoadAssistantMobileWS.getRouteInfo(request));
	}

	public TLATruckLoadingInfoResponseDTO getTruckLoadingInfo(TLATruckLoadingInfoRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLATruckLoadingInfoResponseDTO::new, session -> truckLoadAssistantMobileWS.getTruckLoadingInfo(request));
	}

	public TLAScanIDResponseDTO scanIDCodeForTruckLoading(TLAScanIDRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAScanIDResponseDTO::new, session -> truckLoadAssistantMobileWS.scanIDCodeForTruckLoading(request));
	}

	public TLAProcessScanResponseDTO processIDCodeForTruckLoading(TLAProcessScanRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAProcessScanResponseDTO::new, session -> truckLoadAssistantMobileWS.processIDCodeForTruckLoading(request));
	}

	public TLAMergeContainersResponseDTO mergeContainers(TLAMergeContainersRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAMergeContainersResponseDTO::new, session -> truckLoadAssistantMobileWS.mergeContainers(request));
	}

	public TLAStopDetailsResponseDTO getStopDetails(TLAStopDetailsRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAStopDetailsResponseDTO::new, session -> truckLoadAssistantMobileWS.getStopDetails(request));
	}

	public TLAFinishTruckLoadingResponseDTO finishTruckLoading(TLAFinishTruckLoadingRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAFinishTruckLoadingResponseDTO::new, session -> truckLoadAssistantMobileWS.finishTruckLoading(request));
	}

	public TLATruckIdentificationResponseDTO scanTruckIdentificationBarcode(TLATruckIdentificationRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLATruckIdentificationResponseDTO::new, session -> truckLoadAssistantMobileWS.scanTruckIdentificationBarcode(request));
	}

	public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(TLAMarkReadyForTransferRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAMarkReadyForTransferResponseDTO::new, session -> truckLoadAssistantMobileWS.markReadyForTransfer(request));
	}

	public TLAValidateFinishTruckLoadingResponseDTO validateFinishTruckLoading(TLAValidateFinishTruckLoadingRequestDTO request) {
		return run(request.getMobileDeviceInfo(), TLAValidateFinishTruckLoadingResponseDTO::new, session -> truckLoadAssistantMobileWS.validateFinishTruckLoading(request));
	}

	/** A failure of the server's work (ServerArchipelException) is handed to the caller. */
	public TLAUnprocessIDCodeForTruckLoadingResponseDTO unprocessIDCodeForTruckLoading(TLAUnprocessIDCodeForTruckLoadingRequestDTO request) throws ServerArchipelException {
		// Stays null until establishSession returns, which lets the catch tell a login failure
		// from a failure in the work.
		UserSession session = null;
		try {
			session = establishSession(request.getMobileDeviceInfo());
			return ok(truckLoadAssistantMobileWS.unprocessIDCodeForTruckLoading(request));
		} catch (ServerArchipelException ex) {
			// Login failures and WebServicesException become an error-code response; any other
			// ServerArchipelException raised by the work is rethrown to the caller. For example, a
			// null device gives ERR_LOGIN_001 in the response rather than an exception.
			if (session == null || ex instanceof WebServicesException) {
				TLAUnprocessIDCodeForTruckLoadingResponseDTO response = new TLAUnprocessIDCodeForTruckLoadingResponseDTO();
				response.setErrorCode(HelperServiceWS.parseException(ex));
				return response;
			}
			throw ex;
		} catch (Exception ex) {
			TLAUnprocessIDCodeForTruckLoadingResponseDTO response = new TLAUnprocessIDCodeForTruckLoadingResponseDTO();
			response.setErrorCode(HelperServiceWS.parseException(ex));
			return response;
		} finally {
			// Runs on the rethrow path too, so the thread's session binding is cleared before the
			// exception leaves.
			ServerSessionMgr.getCurrentSessionObject().remove();
		}
	}

	/**
	 * failed builds the response used on error, so any partial result from the work is discarded
	 * and only the error code is reported.
	 */
	private <R extends RestBasicResponseDTO> R run(DTOMobileDeviceInfo device, Supplier<R> failed, Work<R> work) {
		try {
			// The session is established before the work starts, so a login failure skips the work
			// entirely.
			return ok(work.run(establishSession(device)));
		} catch (Exception ex) {
			// Only exceptions other than WebServicesException are logged; either kind still ends
			// in an error code.
			if (!(ex instanceof WebServicesException)) {
				ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
			}
			R response = failed.get();
			response.setErrorCode(HelperServiceWS.parseException(ex));
			return response;
		} finally {
			ServerSessionMgr.getCurrentSessionObject().remove();
		}
	}

	/**
	 * Leaves an existing code untouched: a response with code "X" stays "X", while one with null
	 * becomes "OK".
	 */
	private static <R extends RestBasicResponseDTO> R ok(R response) {
		if (response.getErrorCode() == null) {
			response.setErrorCode("OK");
		}
		return response;
	}

	/** Logs the user in as the TLA app (or finds the open session) and binds the session to the current thread. */
	private UserSession establishSession(DTOMobileDeviceInfo device) throws Exception {
		// A missing device info fails as a login error; the callers turn the thrown exception into
		// an error code.
		if (device == null) {
			throw new WebServicesException("ERR_LOGIN_001");
		}
		// The first constructor argument is always the TLA app code, and the other fields are
		// copied from the client's device info.
		return tryEstablishSession(new DTOMobileDeviceInfo(MobileAppCode.TLA.getCode(), device.getAppVersion(), device.getMobileUser(),
				device.getPassword(), device.getPlantCode(), device.getMobileDeviceCode(), device.getBuCode(), device.getMobileDeviceID()));
	}
}
