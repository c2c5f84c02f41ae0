/*
 * Wraps a list of route controls in one Serializable object so the whole list travels as a single
 * value.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The route controls of routes and dates, sent and returned as one object.
 */
public class RouteControlsArray implements Serializable {

	private ArrayList<RouteControl> routeControls;

	public ArrayList<RouteControl> getRouteControls() {
		return routeControls;
	}

	public void setRouteControls(ArrayList<RouteControl> routeControls) {
		this.routeControls = routeControls;
	}

}
