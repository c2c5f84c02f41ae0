/*
 * Bundles the figures for finishing a route's load: the counts of loaded and not-loaded
 * containers, a maximum capacity, the route control's driving date and the route's ID. It is a
 * mutable bean with no logic or validation.
 */
package obvatia.bl.delivery;

import java.sql.Date;

public class RouteInfoForFinishingLoadDTO {

	private int noContainerLoaded;
	private int noContainerNotLoaded;
	/**
	 * This class never sums the loaded and not-loaded counts or compares them with the capacity.
	 */
	private int maxCapacity;
	private Date routeControlDrivingDate;
	private long routeID;

	public int getNoContainerLoaded() {
		return noContainerLoaded;
	}

	public void setNoContainerLoaded(int noContainerLoaded) {
		this.noContainerLoaded = noContainerLoaded;
	}

	public int getNoContainerNotLoaded() {
		return noContainerNotLoaded;
	}

	public void setNoContainerNotLoaded(int noContainerNotLoaded) {
		this.noContainerNotLoaded = noContainerNotLoaded;
	}

	public int getMaxCapacity() {
		return maxCapacity;
	}

	public void setMaxCapacity(int maxCapacity) {
		this.maxCapacity = maxCapacity;
	}

	public Date getRouteControlDrivingDate() {
		return routeControlDrivingDate;
	}

	public void setRouteControlDrivingDate(Date routeControlDrivingDate) {
		this.routeControlDrivingDate = routeControlDrivingDate;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}
}
