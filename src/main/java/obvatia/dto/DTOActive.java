/*
 * A serializable pair of an ID and an active flag; the ID-only constructor leaves the flag false,
 * and the no-argument one leaves the ID at 0 as well.
 */
package obvatia.dto;

/** An ID with an active flag (a pack that is complete ...). */
public class DTOActive implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private boolean active;

	public DTOActive() {
	}

	public DTOActive(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}


	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
