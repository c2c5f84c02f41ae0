/*
 * Pairs a Client with a parent ID and a department ID in a persistent record. Both IDs are bare
 * longs that stay 0 until set, and nothing here checks that they point anywhere.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class NoBudgetClient extends PersistentObject {

	private Client client;
	private long parentID;
	private long departmentID;


	public NoBudgetClient() {
	}

	public NoBudgetClient(long id) {
		super(id);
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}
}
