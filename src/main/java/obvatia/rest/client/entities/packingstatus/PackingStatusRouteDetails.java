/*
 * Holds one route's note counts for a delivery day; Lombok generates all accessors, and the route
 * fields only describe the group that the counts belong to.
 */
package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the packing status view for one route (or the notes not linked to a route) of a delivery day. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
@Getter
@Setter
public class PackingStatusRouteDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The route control, -1 for the notes not linked to a route control. */
	private long routeControlID;
	private String routeCode;
	private String routeDescription;
	/** The delivery day (yyyymmdd, as the client's dates). */
	private long deliveryDate;
	private int totalNotes;
	private int packedNotes;
	/**
	 * Taken from the query as is, like totalNotes and packedNotes; no arithmetic happens in this
	 * class, so a zero totalNotes needs no guard here.
	 */
	private double percentage;
}
