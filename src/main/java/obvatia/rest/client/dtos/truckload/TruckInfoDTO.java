/*
 * Mutable holder of a truck's ID, code, description and capacity, where each setter stores its
 * value exactly as given.
 */
package obvatia.rest.client.dtos.truckload;

/**
 * A truck that can be chosen for a truck load.
 */
public class TruckInfoDTO {
	private long truckID;
	private String code;
	private String description;
	/**
	 * An int that stays 0 when never set, so a zero capacity can also mean the value was not
	 * filled.
	 */
	private int capacity;

	public long getTruckID() {
		return truckID;
	}

	public void setTruckID(long truckID) {
		this.truckID = truckID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
