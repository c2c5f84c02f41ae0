/*
 * Serializable, read-only counts of the records that refer to one packing family: products,
 * machines and plant product settings.
 */
package obvatia.bl.product;

import java.io.Serializable;

/**
 * How many records link to a packing family: products, machines and plant product settings.
 */
public class PackingFamilyLinkedRecordsDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and set only in the constructor, so an instance never changes after it is built.
	 */
	private final int products;
	private final int machines;
	private final int plantProducts;

	/**
	 * The arguments are stored as given; negative values are not rejected.
	 */
	public PackingFamilyLinkedRecordsDTO(int products, int machines, int plantProducts) {
		this.products = products;
		this.machines = machines;
		this.plantProducts = plantProducts;
	}

	public int getProducts() {
		return products;
	}

	public int getMachines() {
		return machines;
	}

	public int getPlantProducts() {
		return plantProducts;
	}
}
