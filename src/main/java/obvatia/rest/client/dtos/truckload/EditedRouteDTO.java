/*
 * Carries the editable settings of one route control record, keyed by routeControlID: truck code,
 * driver number, driving date as a long, and the relief-driver flag. It is a plain bean read and
 * written only through its getters and setters, and it does no validation or conversion of any
 * value.
 */
package obvatia.rest.client.dtos.truckload;

public class EditedRouteDTO {
	// The routeControlID
	private long routeControlID;
	// The Truck Code
	private String truckCode;
	// The driver number.
	private long driverNumber;
	// The new driving date.
	private long drivingDate;
	// Whether the driver is a relief driver.
	private boolean reliefDriver;

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public long getDriverNumber() {
		return driverNumber;
	}

	public void setDriverNumber(long driverNumber) {
		this.driverNumber = driverNumber;
	}

	public long getDrivingDate() {
		return drivingDate;
	}

	public void setDrivingDate(long drivingDate) {
		this.drivingDate = drivingDate;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}
}
