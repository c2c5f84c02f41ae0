/*
 * A flat, Serializable copy of a department room: the department is a bare ID instead of a
 * Department object, and it adds a resident count that DepartmentRoom lacks. Its accessor is
 * spelled getId, not getID as in ClientRentAdjustmentView, so code written for one spelling won't
 * find the other.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class DepartmentRoomWeb implements Serializable {

	private static final long serialVersionUID = 1L;
	private long id;
	private long departmentID;
	private String roomNumber;
	private boolean active;
	private int numberOfResidents;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public String getRoomNumber() {
		return roomNumber;
	}

	public void setRoomNumber(String roomNumber) {
		this.roomNumber = roomNumber;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getNumberOfResidents() {
		return numberOfResidents;
	}

	public void setNumberOfResidents(int numberOfResidents) {
		this.numberOfResidents = numberOfResidents;
	}
}
