/*
 * A persisted entry that places a product sort group in a plant at a sequence number.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class ProductSortGroupPerPlant extends PersistentObject {

	private Plant plant;
	private ProductSortGroup productSortGroup;
	private int sequenceNumber;

	public ProductSortGroupPerPlant() {
		super();
	}

	public ProductSortGroupPerPlant(final long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(final Plant plant) {
		this.plant = plant;
	}

	public ProductSortGroup getProductSortGroup() {
		return productSortGroup;
	}

	public void setProductSortGroup(final ProductSortGroup productSortGroup) {
		this.productSortGroup = productSortGroup;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/** The row of a product sort group for a plant. */
	public ProductSortGroupPerPlant(final long productSortGroupID, final long plantID) {
		// The entry takes the sort group's ID as its own, so the group and the entry share one ID.
		// Example: (12, 3) gives ID 12, group 12 and plant 3.
		super(productSortGroupID);
		// The group and plant are references by ID only; their other fields stay unset.
		this.productSortGroup = new ProductSortGroup(productSortGroupID);
		this.plant = new Plant(plantID);
	}
}
