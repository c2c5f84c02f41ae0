/*
 * Mutable bean for one route on a driving date, holding the route control key, the day name, the
 * route's ID, number and description, and two capacities. Its accessors store and return each
 * value unchanged.
 */
package obvatia.rest.client.dtos.truckload;

/**
 * One route of a delivery day with the capacity of its truck.
 */
public class TruckLoadManagerRouteInfo {
	private long routeControlID;
	/**
	 * Kept as a raw long with no date conversion here, and dayName is a separate field that is not
	 * derived from it.
	 */
	private long drivingDate;
	private String dayName;
	private long routeID;
	private long routeNumber;
	private String routeDescription;
	/**
	 * Truck capacity and needed capacity are independent ints that nothing here compares, so a
	 * needed value above the truck capacity is stored without complaint.
	 */
	private int truckCapacity;
	private int neededCapacity;

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate) {
		this.drivingDate = drivingDate;
	}

	public String getDayName() {
		return dayName;
	}

	public void setDayName(String dayName) {
		this.dayName = dayName;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public int getTruckCapacity() {
		return truckCapacity;
	}

	public void setTruckCapacity(int truckCapacity) {
		this.truckCapacity = truckCapacity;
	}

	public int getNeededCapacity() {
		return neededCapacity;
	}

	public void setNeededCapacity(int neededCapacity) {
		this.neededCapacity = neededCapacity;
	}
}
