package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

/**
 * Row of the packing status view for one product of a packing status level. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
public class PackingStatusProduct implements Serializable {

	private static final long serialVersionUID = 1L;

}
