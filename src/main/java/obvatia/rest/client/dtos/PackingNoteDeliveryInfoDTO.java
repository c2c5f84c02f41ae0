/*
 * Plain mutable holder for a packing note's planned delivery: six fields, each read and written
 * through a getter and setter that store and return the value as given, with no checks and no
 * derived values.
 */
package obvatia.rest.client.dtos;

/**
 * The planned outgoing route, stop and date of a packing note.
 */
public class PackingNoteDeliveryInfoDTO {
	/**
	 * The stop number is an int, while the route, stop and route control references below are long
	 * IDs; an instance that was never filled leaves all of them at 0.
	 */
	private int plannedOutRouteStopNumber;
	private long plannedOutRouteID;
	private long plannedOutStopID;
	private long plannedOutRouteControlID;
	/**
	 * Kept as a long number rather than a date object, so callers must agree on its unit when they
	 * convert it.
	 */
	private long plannedOutDate;
	/**
	 * Defaults to false until set.
	 */
	private boolean regularDeliveryDay;

	public int getPlannedOutRouteStopNumber() {
		return plannedOutRouteStopNumber;
	}

	public void setPlannedOutRouteStopNumber(int plannedOutRouteStopNumber) {
		this.plannedOutRouteStopNumber = plannedOutRouteStopNumber;
	}

	public long getPlannedOutRouteID() {
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID) {
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public long getPlannedOutStopID() {
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID) {
		this.plannedOutStopID = plannedOutStopID;
	}

	public long getPlannedOutRouteControlID() {
		return plannedOutRouteControlID;
	}

	public void setPlannedOutRouteControlID(long plannedOutRouteControlID) {
		this.plannedOutRouteControlID = plannedOutRouteControlID;
	}

	public long getPlannedOutDate() {
		return plannedOutDate;
	}

	public void setPlannedOutDate(long plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public boolean isRegularDeliveryDay() {
		return regularDeliveryDay;
	}

	public void setRegularDeliveryDay(boolean regularDeliveryDay) {
		this.regularDeliveryDay = regularDeliveryDay;
	}
}
