/*
 * Carries a cart's plant, status, last workstation and last-use time as a bean typed on Cart
 * through PersistentResource, each read and written through a plain accessor pair that performs no
 * checks.
 */
package obvatia.rest.client.entities.ors;

import obvatia.bl.ors.Cart;
import obvatia.rest.client.entities.PersistentResource;
import obvatia.rest.client.entities.PlantResource;
import obvatia.rest.client.entities.StatusResource;
import obvatia.rest.client.entities.WorkstationResource;

public class CartResource extends PersistentResource<Cart> {
	private PlantResource plant;
	private StatusResource status;
	/**
	 * A raw long with no unit or conversion in this class; a fresh instance holds 0.
	 */
	private long lastUsedTimeStamp;
	private WorkstationResource lastWorkstation;
	
	public PlantResource getPlant() { return plant;	}
	public void setPlant(PlantResource plant) {this.plant = plant;}	
	
	public StatusResource getStatus() {	return status; }
	public void setStatus(StatusResource status) { this.status = status; }

	public long getLastUsedTimeStamp() { return lastUsedTimeStamp; }
	public void setLastUsedTimeStamp(long lastUsedTimeStamp) { this.lastUsedTimeStamp = lastUsedTimeStamp;}

	public WorkstationResource getLastWorkstation() { return lastWorkstation; }
	public void setLastWorkstation(WorkstationResource lastWorkstation) { this.lastWorkstation = lastWorkstation;}	
	
}
