/*
 * Links a nested wearer and department with a short sequence number, typed by WearerEmployment
 * through the generic base SmartSearchPersistentResource; accessors assign fields directly and
 * both references stay null until set.
 */
package obvatia.rest.client.entities;

import obvatia.bl.garment.WearerEmployment;

public class WearerEmploymentResource extends SmartSearchPersistentResource<WearerEmployment> {
	
	private short sequenceNumber;
	private WearerResource wearer;
	private DepartmentResource department;
	
	public short getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public WearerResource getWearer() {
		return wearer;
	}
	public void setWearer(WearerResource wearer) {
		this.wearer = wearer;
	}
	public DepartmentResource getDepartment() {
		return department;
	}
	public void setDepartment(DepartmentResource department) {
		this.department = department;
	}

}
