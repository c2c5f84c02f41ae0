/*
 * Adds a department room and a laundry-services flag to the fields inherited from Client. Both are
 * plain mutable fields: the room is null and the flag false on a new object until they are set.
 */
package obvatia.bl.pwb;


/**
 * A resident of a care home, living in a department room.
 */
public class ClientResident extends Client {

	private DepartmentRoom departmentRoom;
	private boolean laundryServicesParticipant;

	public ClientResident() {
	}

	public ClientResident(long id) {
		super(id);
	}

	public DepartmentRoom getDepartmentRoom() {
		return departmentRoom;
	}

	public void setDepartmentRoom(DepartmentRoom departmentRoom) {
		this.departmentRoom = departmentRoom;
	}

	public boolean isLaundryServicesParticipant() {
		return laundryServicesParticipant;
	}

	public void setLaundryServicesParticipant(boolean laundryServicesParticipant) {
		this.laundryServicesParticipant = laundryServicesParticipant;
	}
}
