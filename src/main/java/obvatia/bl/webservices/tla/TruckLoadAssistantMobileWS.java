package obvatia.bl.webservices.tla;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.delivery.DeliveryService;
import obvatia.dal.AbsTransactional;
import obvatia.dal.DbUtils;
import obvatia.dto.tla.request.TLAMarkReadyForTransferRequestDTO;
import obvatia.dto.tla.response.TLAMarkReadyForTransferResponseDTO;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * The truck load assistant's work on the server: marking a loaded route control ready for the
 * transfer to the drivers' handhelds.
 */
@Service
@Scope("prototype")
public class TruckLoadAssistantMobileWS implements MethodObject {

	/**
	 * Marks the route control ready for transfer to the handhelds (POCKETPCSTATUS 1, when it was
	 * not handed on yet); with deleteNotVisitedStops, the stops that were not visited and have no
	 * notes are deleted first.
	 */
	@AbsTransactional(doCommit = true)
	public TLAMarkReadyForTransferResponseDTO markReadyForTransfer(TLAMarkReadyForTransferRequestDTO request) throws ServerArchipelException {
		RouteControl routeControl = new RouteControl(request.getRouteControlID());
		if (request.isDeleteNotVisitedStops()) {
			List<StopVO> notVisited = new ArrayList<>();
			for (long stopID : DbUtils.queryLongs("select STOP_ID from STOP where ROUTECONTROL_ID = ? and coalesce(STATUS, 0) = 0", routeControl.getID())) {
				StopVO stop = new StopVO();
				stop.setStopID(stopID);
				stop.setRouteControlID(routeControl.getID());
				notVisited.add(stop);
			}
			getBean(DeliveryService.class).deleteNotVisitedStops(null, notVisited);
		}
		getBean(BillingService.class).markReadyForTransferToPDA(routeControl);
		TLAMarkReadyForTransferResponseDTO response = new TLAMarkReadyForTransferResponseDTO();
		response.setErrorCode("OK");
		return response;
	}
}
