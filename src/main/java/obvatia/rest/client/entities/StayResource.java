/*
 * Bean carrying a stay's number, type and description, with the id, user and timestamp from
 * PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.Stay;

/**
 * Resource form of Stay.
 */
public class StayResource extends PersistentResource<Stay> {
	private int stayNr;
	/**
	 * A short, so types fit in -32768..32767; 0 until set.
	 */
	private short stayType;
	private String description;

	public int getStayNr() {
		return stayNr;
	}

	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

	public short getStayType() {
		return stayType;
	}

	public void setStayType(short stayType) {
		this.stayType = stayType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
