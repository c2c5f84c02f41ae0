/*
 * Clean return ticket request: the shared LPS values plus a weighing transaction ID as a long, 0
 * until set.
 */
package obvatia.rest.printing.dtos;

public class LPSCleanReturnTicketDTO extends LPSBasicDTO {

	private long weighingTransactionID;

	public long getWeighingTransactionID() {
		return weighingTransactionID;
	}

	public void setWeighingTransactionID(long weighingTransactionID) {
		this.weighingTransactionID = weighingTransactionID;
	}
}
