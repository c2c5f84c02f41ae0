/*
 * Holds a room number, an active flag and the department the room belongs to as plain mutable
 * fields. ClientResident refers to its room, but the room keeps no list of residents, so finding
 * the residents of a room means searching from the client side.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Department;

/**
 * A room of a department of a care home.
 */
public class DepartmentRoom extends PersistentObject {

	private Department department;
	private String roomNumber;
	private boolean active;

	public DepartmentRoom() {
	}

	public DepartmentRoom(long id) {
		super(id);
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(Department department) {
		this.department = department;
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
}
