/*
 * Mutable, serializable holder that pairs an ID with a count of needed boxes and a list of Long
 * values, all filled through setters. Each field stays 0 or null until its setter is called.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.List;

public class DTOCustomerSpecialScansOnBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private int neededBoxes;
	private long id;
	private List<Long> clientsSpecialScans;

	public int getNeededBoxes() {
		return neededBoxes;
	}

	public void setNeededBoxes(int neededBoxes) {
		this.neededBoxes = neededBoxes;
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public List<Long> getClientsSpecialScans() {
		return clientsSpecialScans;
	}

	public void setClientsSpecialScans(List<Long> clientsSpecialScans) {
		this.clientsSpecialScans = clientsSpecialScans;
	}
}
