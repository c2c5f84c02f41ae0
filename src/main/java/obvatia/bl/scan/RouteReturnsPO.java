package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The state of a route returns scan. */
public class RouteReturnsPO extends PersistentObject {

	public RouteReturnsPO() {
		super();
	}

	public RouteReturnsPO(final long id) {
		super(id);
	}
}
