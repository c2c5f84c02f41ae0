/*
 * A flat transfer object for a unique item's route history. For the last inbound, last outbound
 * and planned outbound legs it holds a route ID, a stop ID and a date, each as a primitive long.
 * Because they are primitives, an absent route or stop reads as 0 rather than null.
 * UniqueItemRouteDTOMapper writes 0 for null references and, when mapping back, treats only values
 * above 0 as present.
 */
package obvatia.rest.client.dtos.scan;

public class UniqueItemRouteDTO {
	private long lastInRouteID;
	/**
	 * The date fields hold the long form produced by ABSDateUtilsJavaScript.fromDateToLong in the
	 * mapper, not Date objects.
	 */
	private long lastInDate;
	private long lastOutRouteID;
	private long lastOutDate;
	private long plannedOutRouteID;
	private long plannedOutDate;
	private long lastInStopID;
	private long lastOutStopID;
	private long plannedOutStopID;

	public long getLastInRouteID() {
		return lastInRouteID;
	}
	public void setLastInRouteID(long lastInRouteID) {
		this.lastInRouteID = lastInRouteID;
	}

	public long getLastInDate() {
		return lastInDate;
	}

	public void setLastInDate(long lastInDate) {
		this.lastInDate = lastInDate;
	}

	public long getLastOutRouteID() {
		return lastOutRouteID;
	}

	public void setLastOutRouteID(long lastOutRouteID) {
		this.lastOutRouteID = lastOutRouteID;
	}

	public long getLastOutDate() {
		return lastOutDate;
	}

	public void setLastOutDate(long lastOutDate) {
		this.lastOutDate = lastOutDate;
	}

	public long getPlannedOutRouteID() {
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID) {
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public long getPlannedOutDate() {
		return plannedOutDate;
	}

	public void setPlannedOutDate(long plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public long getLastInStopID() {
		return lastInStopID;
	}

	public void setLastInStopID(long lastInStopID) {
		this.lastInStopID = lastInStopID;
	}

	public long getLastOutStopID() {
		return lastOutStopID;
	}

	public void setLastOutStopID(long lastOutStopID) {
		this.lastOutStopID = lastOutStopID;
	}

	public long getPlannedOutStopID() {
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID) {
		this.plannedOutStopID = plannedOutStopID;
	}

}
