/*
 * Tags a web service call with its process name, plant ID and customer ID, and renders them as one
 * short text for the log.
 */
package obvatia.dto.ws.freedompay;

/** What a logged web service call belongs to: the process, plant and customer, for the SOAP log. */
public class LoggingDataDTO {

	private String processName;
	private long plantID;
	private long customerID;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	@Override
	public String toString() {
		// For example, process "Pay" with plant 3 and customer 12 gives "process=Pay, plant=3,
		// customer=12". A null process name prints as null.
		return "process=" + processName + ", plant=" + plantID + ", customer=" + customerID;
	}
}
