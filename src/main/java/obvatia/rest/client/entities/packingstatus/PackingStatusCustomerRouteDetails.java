/*
 * Holds the note counts of one customer stop; Lombok generates a getter and setter for every
 * field, so the class has no code of its own and the fields are its whole contract.
 */
package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the packing status view for one customer stop of a route or delivery day. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
@Getter
@Setter
public class PackingStatusCustomerRouteDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	private long customerID;
	private long customerNumber;
	private String customerName;
	private long stopNumber;
	private int totalNotes;
	private int packedNotes;
	/**
	 * Taken from the query as is; nothing in this class derives it from packedNotes and
	 * totalNotes.
	 */
	private double percentage;
}
