/*
 * Plain bean with the dialog code, sub batch number, operation type, pickup date, reader
 * configuration ID and the list of scanned unique items.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.dto.uhf.UniqueItemDTO;

/**
 * What the client sends to validate and process a multi-read scan batch.
 */
public class MultireadProcessValidateParamsDTO {
	private String dialogCode;
	private int subBatchNumber;
	/**
	 * Operation type is a bare int, and no constants or checks for its values appear here.
	 */
	private int operationType;
	/**
	 * Pickup date is a long that reads 0 when never set.
	 */
	private long pickupDate;
	private long uhfReaderConfigurationID;
	/**
	 * The scan events list is kept as given, not copied, and is null until set.
	 */
	private List<UniqueItemDTO> scanEvents;

	public String getDialogCode() {
		return dialogCode;
	}

	public void setDialogCode(String dialogCode) {
		this.dialogCode = dialogCode;
	}

	public int getSubBatchNumber() {
		return subBatchNumber;
	}

	public void setSubBatchNumber(int subBatchNumber) {
		this.subBatchNumber = subBatchNumber;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public long getPickupDate() {
		return pickupDate;
	}

	public void setPickupDate(long pickupDate) {
		this.pickupDate = pickupDate;
	}

	public long getUhfReaderConfigurationID() {
		return uhfReaderConfigurationID;
	}

	public void setUhfReaderConfigurationID(long uhfReaderConfigurationID) {
		this.uhfReaderConfigurationID = uhfReaderConfigurationID;
	}

	public List<UniqueItemDTO> getScanEvents() {
		return scanEvents;
	}

	public void setScanEvents(List<UniqueItemDTO> scanEvents) {
		this.scanEvents = scanEvents;
	}
}
