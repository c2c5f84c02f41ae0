/*
 * Translates between UniqueItemRoute and its flat DTO. Going out, each Route or Stop reference is
 * reduced to its ID and each date to a long. Coming back, the IDs become new Route or Stop objects
 * built from the ID alone, and the longs become dates again. The mapper holds no fields, so the
 * two methods share no state and can be called in any order.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtilsJavaScript;

import org.springframework.stereotype.Service;

@Service
public class UniqueItemRouteDTOMapper implements IABSInjectable {
	

	/**
	 * A null route or stop is skipped, which leaves its ID at the default 0, while the dates are
	 * converted unconditionally. For example, with lastInRoute null and lastOutRoute having ID 42,
	 * the DTO gets lastInRouteID 0 and lastOutRouteID 42.
	 */
	public UniqueItemRouteDTO mapUniqueItemRouteToDTO(UniqueItemRoute uniqueItemRoute) {
		UniqueItemRouteDTO uniqueItemRouteDTO = new UniqueItemRouteDTO();
		if (uniqueItemRoute.getLastInRoute() != null) {
			uniqueItemRouteDTO.setLastInRouteID(uniqueItemRoute.getLastInRoute().getID());
		}
		uniqueItemRouteDTO.setLastInDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItemRoute.getLastInDate()));
		uniqueItemRouteDTO.setLastOutDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItemRoute.getLastOutDate()));
		if (uniqueItemRoute.getLastOutRoute() != null) {
			uniqueItemRouteDTO.setLastOutRouteID(uniqueItemRoute.getLastOutRoute().getID());
		}
		uniqueItemRouteDTO.setPlannedOutDate(ABSDateUtilsJavaScript.fromDateToLong(uniqueItemRoute.getPlannedOutDate()));
		if (uniqueItemRoute.getPlannedOutRoute() != null) {
			uniqueItemRouteDTO.setPlannedOutRouteID(uniqueItemRoute.getPlannedOutRoute().getID());
		}
		if (uniqueItemRoute.getLastInStop() != null) {
			uniqueItemRouteDTO.setLastInStopID(uniqueItemRoute.getLastInStop().getID());
		}
		if (uniqueItemRoute.getLastOutStop() != null) {
			uniqueItemRouteDTO.setLastOutStopID(uniqueItemRoute.getLastOutStop().getID());
		}
		if (uniqueItemRoute.getPlannedOutStop() != null) {
			uniqueItemRouteDTO.setPlannedOutStopID(uniqueItemRoute.getPlannedOutStop().getID());
		}
		return uniqueItemRouteDTO;
	}

	
	/**
	 * Only IDs greater than 0 produce references, so 0 (what the forward mapping writes for a
	 * missing reference) and negative IDs leave that property unset. Each Route or Stop is built
	 * from its ID only and carries no other data. Tracing the example back: lastOutRouteID 42
	 * becomes new Route(42), and lastInRouteID 0 leaves lastInRoute unset.
	 */
	public UniqueItemRoute mapDTOToUniqueItemRoute(UniqueItemRouteDTO uniqueItemRouteDTO) {
		UniqueItemRoute uniqueItemRoute = new UniqueItemRoute();
		if (uniqueItemRouteDTO.getLastInRouteID() > 0) {
			uniqueItemRoute.setLastInRoute(new Route(uniqueItemRouteDTO.getLastInRouteID()));
		}
		uniqueItemRoute.setLastInDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueItemRouteDTO.getLastInDate()));
		uniqueItemRoute.setLastOutDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueItemRouteDTO.getLastOutDate()));
		if (uniqueItemRouteDTO.getLastOutRouteID() > 0) {
			uniqueItemRoute.setLastOutRoute(new Route(uniqueItemRouteDTO.getLastOutRouteID()));
		}
		uniqueItemRoute.setPlannedOutDate(ABSDateUtilsJavaScript.fromLongToDate(uniqueItemRouteDTO.getPlannedOutDate()));
		if (uniqueItemRouteDTO.getPlannedOutRouteID() > 0) {
			uniqueItemRoute.setPlannedOutRoute(new Route(uniqueItemRouteDTO.getPlannedOutRouteID()));
		}
		if (uniqueItemRouteDTO.getLastInStopID() > 0) {
			uniqueItemRoute.setLastInStop(new Stop(uniqueItemRouteDTO.getLastInStopID()));
		}
		if (uniqueItemRouteDTO.getLastOutStopID() > 0) {
			uniqueItemRoute.setLastOutStop(new Stop(uniqueItemRouteDTO.getLastOutStopID()));
		}
		if (uniqueItemRouteDTO.getPlannedOutStopID() > 0) {
			uniqueItemRoute.setPlannedOutStop(new Stop(uniqueItemRouteDTO.getPlannedOutStopID()));
		}
		return uniqueItemRoute;
	}

}
