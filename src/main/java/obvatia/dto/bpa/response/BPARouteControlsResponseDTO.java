/*
 * Lists route controls, each a nested RouteControl bean with an ID, a route code and an int bulk
 * packing status, on top of the basic response fields. The routeControls list is null until set.
 */
package obvatia.dto.bpa.response;

import java.util.List;

import obvatia.dto.rest.RestBasicResponseDTO;

import lombok.Getter;
import lombok.Setter;

/** The answer of a mobile assistant call: BPA route controls response. */
@Getter
@Setter
public class BPARouteControlsResponseDTO extends RestBasicResponseDTO {
	private List<RouteControl> routeControls;

	/** A route control to pack: its route and bulk packing status. */
	@Getter
	@Setter
	public static class RouteControl {
		private long routeControlID;
		private String routeCode;
		private int bulkPackingStatus;
	}
}
