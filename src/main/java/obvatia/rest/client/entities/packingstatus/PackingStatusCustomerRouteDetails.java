package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

/**
 * Row of the packing status view for one customer stop of a route or delivery day. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
public class PackingStatusCustomerRouteDetails implements Serializable {

	private static final long serialVersionUID = 1L;

}
