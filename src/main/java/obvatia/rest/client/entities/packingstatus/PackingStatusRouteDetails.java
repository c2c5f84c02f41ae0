package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

/**
 * Row of the packing status view for one route (or the notes not linked to a route) of a delivery day. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
public class PackingStatusRouteDetails implements Serializable {

	private static final long serialVersionUID = 1L;

}
