package obvatia.rest.client.entities;

import obvatia.bl.PersistentObject;

/**
 * A resource that a smart search returns; the type tells the client where the hit comes from (for
 * a customer: CustomerResource.SmartSearchOrigin), 0 for a plain hit.
 */
public abstract class SmartSearchPersistentResource<P extends PersistentObject> extends PersistentResource<P> {
	private int type;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
