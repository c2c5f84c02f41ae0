/*
 * Holds the ordered and delivered quantities of one product in one size; Lombok writes every
 * getter and setter, so adding a field adds its accessors with no further code.
 */
package obvatia.rest.client.entities.packingstatus;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Row of the packing status view for one product of a packing status level. PDPackingStatus builds it from
 * its query; its values are the columns that query selects.
 */
@Getter
@Setter
public class PackingStatusProduct implements Serializable {

	private static final long serialVersionUID = 1L;

	private long productID;
	private String productCode;
	private String productDescription;
	private long sizeDefinitionID;
	private String sizeCode;
	/** The quantity of the notes' lines (standard and variation). */
	private int orderedQuantity;
	/**
	 * Kept beside orderedQuantity as a separate value; nothing here computes the difference
	 * between the two or checks that one stays within the other.
	 */
	private int deliveredQuantity;
}
