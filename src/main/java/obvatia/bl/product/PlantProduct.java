/*
 * Persistent link between a plant, given by its id, and a product, with a dbFlag for saving.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProduct extends PersistentObject {

	/**
	 * A bare long id, not a Plant object; 0 until set.
	 */
	private long plantID;
	private Product product;
	private char dbFlag;


	public PlantProduct() {
	}

	public PlantProduct(long id) {
		super(id);
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
