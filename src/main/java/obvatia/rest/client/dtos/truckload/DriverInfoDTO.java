/*
 * Plain data holder for a driver's number, name, phone number and relief flag, read and written
 * through matching accessors that do no checks.
 */
package obvatia.rest.client.dtos.truckload;

/**
 * A driver that can be put on a truck load.
 */
public class DriverInfoDTO {
	/**
	 * Zero when never set, because the setter is the only thing that assigns it.
	 */
	private long driverNumber;
	private String driverName;
	private String driverPhoneNumber;
	/**
	 * False until setReliefDriver(true) is called, since a boolean field starts as false.
	 */
	private boolean reliefDriver;

	public long getDriverNumber() {
		return driverNumber;
	}

	public void setDriverNumber(long driverNumber) {
		this.driverNumber = driverNumber;
	}

	public String getDriverName() {
		return driverName;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public String getDriverPhoneNumber() {
		return driverPhoneNumber;
	}

	public void setDriverPhoneNumber(String driverPhoneNumber) {
		this.driverPhoneNumber = driverPhoneNumber;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}
}
