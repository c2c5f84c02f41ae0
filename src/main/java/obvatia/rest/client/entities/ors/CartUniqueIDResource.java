/*
 * Links a primary ID string to a cart and a plant as a bean typed on CartUniqueID; since the
 * accessors only store and return references, nothing checks that this plant matches the cart's
 * own plant.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.ors.CartUniqueID;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.PlantResource;

public class CartUniqueIDResource extends PersistentResource<CartUniqueID> {
	private PlantResource plant;
	private CartResource cart;
	private String primaryID;	

	public PlantResource getPlant() { return plant;	}
	public void setPlant(PlantResource plant) { this.plant = plant;	}
	
	public CartResource getCart() { return cart;	}
	public void setCart(CartResource cart) { this.cart = cart;	}
	
	public String getPrimaryID() { return primaryID; }
	public void setPrimaryID(String primaryID) { this.primaryID = primaryID; }		
}
