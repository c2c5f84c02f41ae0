package obvatia.rest.client.dtos.truckload;

import java.util.List;

/**
 * Result of closing a truck load: the consignment note numbers made and an error code.
 */
public class TruckLoadCloseResponseDTO {
	private List<Long> consNoteNumberList;
	private String errorCode;

	public List<Long> getConsNoteNumberList() {
		return consNoteNumberList;
	}

	public void setConsNoteNumberList(List<Long> consNoteNumberList) {
		this.consNoteNumberList = consNoteNumberList;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
