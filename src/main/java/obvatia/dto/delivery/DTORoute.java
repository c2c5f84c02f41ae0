/*
 * Holds a route control ID, a route ID, a code, a description and a driving date, each through a
 * plain accessor.
 */
package obvatia.dto.delivery;

import java.io.Serializable;

/** A route as the route screens list it. */
public class DTORoute implements Serializable {
	/**
	 * routeControlID and routeID are separate IDs that are both 0 until set; setting one does not
	 * set the other.
	 */
	private long routeControlID;
	private long routeID;
	private String code;
	private String description;
	/**
	 * Written as java.sql.Date in full because java.sql is not imported; it is null until set.
	 */
	private java.sql.Date drivingDate;


    private static final long serialVersionUID = 1L;


    public DTORoute() {
    }

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public java.sql.Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(java.sql.Date drivingDate) {
		this.drivingDate = drivingDate;
	}
}
