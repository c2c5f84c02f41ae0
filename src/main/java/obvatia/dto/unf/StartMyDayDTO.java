/*
 * Carries a route control's ID, its route code, the driving date and the truck code. It is
 * Serializable with a fixed version ID.
 */
package obvatia.dto.unf;

import java.sql.Date;

/** The route control that a driver starts the day with. */
public class StartMyDayDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long routeControlID;
	private String routeCode;
	/**
	 * Held as a java.sql.Date, the JDBC date type, not as a java.util.Date.
	 */
	private Date drivingDate;
	private String truckCode;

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

	public Date getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(Date drivingDate) {
		this.drivingDate = drivingDate;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}
}
