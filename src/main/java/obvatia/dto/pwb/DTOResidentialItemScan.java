/*
 * Immutable, serializable row of a scan history: one constructor call sets the scan's ID, time,
 * station, transaction description, client, batch number and delivery note number, and the getters
 * only read them.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.util.Date;

/** A scan of a residential item as its history lists it. */
public class DTOResidentialItemScan implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long id;
	private final Date scanTimestamp;
	private final String scanStation;
	private final String transactionTypeDesc;
	private final String clientName;
	/**
	 * batchNumber and clientDeliveryNoteNumber are primitive longs, so a scan without a batch or
	 * note cannot hold null here and carries whatever number the caller passes, such as 0.
	 */
	private final long batchNumber;
	private final long clientDeliveryNoteNumber;

	public DTOResidentialItemScan(long id, Date scanTimestamp, String scanStation, String transactionTypeDesc, String clientName, long batchNumber, long clientDeliveryNoteNumber) {
		this.id = id;
		this.scanTimestamp = scanTimestamp;
		this.scanStation = scanStation;
		this.transactionTypeDesc = transactionTypeDesc;
		this.clientName = clientName;
		this.batchNumber = batchNumber;
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}

	public long getId() {
		return id;
	}

	public Date getScanTimestamp() {
		return scanTimestamp;
	}

	public String getScanStation() {
		return scanStation;
	}

	public String getTransactionTypeDesc() {
		return transactionTypeDesc;
	}

	public String getClientName() {
		return clientName;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public long getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}
}
