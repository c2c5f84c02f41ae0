/*
 * Serializable row for one route control: its ID, the route code and description, and a count of
 * pending notes. It has plain accessors and no checks.
 */
package obvatia.dto.delivery;

/** A route control of a day, with its number of pending notes. */
public class DTOTSRouteInfo implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long routeControlID;
	private String routeCode;
	private String description;
	/**
	 * This is an int count filled by whoever builds the row, so it reads zero rather than null
	 * when never set.
	 */
	private int pendingNotes;

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getPendingNotes() {
		return pendingNotes;
	}

	public void setPendingNotes(int pendingNotes) {
		this.pendingNotes = pendingNotes;
	}
}
