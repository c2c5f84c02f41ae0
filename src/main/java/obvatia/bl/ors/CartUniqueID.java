/*
 * Links a primary ID string within a plant to a cart; this cart reference and Cart's own
 * cartUniqueID are separate fields, so callers set both sides.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class CartUniqueID extends PersistentObject {

	private Plant plant;
	private String primaryID;
	private Cart cart;

	public CartUniqueID() {
	}

	public CartUniqueID(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public Cart getCart() {
		return cart;
	}

	public void setCart(Cart cart) {
		this.cart = cart;
	}
}
