/*
 * Persistent Intrastat commodity code: a numeric code plus a description, with no logic beyond its
 * accessors.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

/**
 * An Intrastat (foreign trade statistics) commodity code.
 */
public class Intrastat extends PersistentObject {

	/**
	 * Held as a long, so any leading zeros of the code are not kept here.
	 */
	private long intrastatNumber;
	private String description;

	public Intrastat() {
	}

	public Intrastat(long id) {
		super(id);
	}

	public long getIntrastatNumber() {
		return intrastatNumber;
	}

	public void setIntrastatNumber(long intrastatNumber) {
		this.intrastatNumber = intrastatNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
