package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.List;

public class DTOCustomerSpecialScansOnBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private int neededBoxes;
	private long iD;
	private List<Long> clientsSpecialScans;

	public int getNeededBoxes() {
		return neededBoxes;
	}

	public void setNeededBoxes(int neededBoxes) {
		this.neededBoxes = neededBoxes;
	}

	public long getID() {
		return iD;
	}

	public void setID(long iD) {
		this.iD = iD;
	}

	public List<Long> getClientsSpecialScans() {
		return clientsSpecialScans;
	}

	public void setClientsSpecialScans(List<Long> clientsSpecialScans) {
		this.clientsSpecialScans = clientsSpecialScans;
	}
}
