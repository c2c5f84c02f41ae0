/*
 * Answers a scan batch request with the batch ID and, when something failed, an error code. The
 * one-argument constructor sets only the ID and leaves the error code null.
 */
package obvatia.dto.uhfconcentrator;


public class MultiReadScanBatchResponseDTO {

	private long multiReadScanBatchID;
	private String errorCode;

	public MultiReadScanBatchResponseDTO() {
	}

	public MultiReadScanBatchResponseDTO(final long multiReadScanBatchID) {
		this.multiReadScanBatchID = multiReadScanBatchID;
	}

	public long getMultiReadScanBatchID() {
		return multiReadScanBatchID;
	}

	public void setMultiReadScanBatchID(final long multiReadScanBatchID) {
		this.multiReadScanBatchID = multiReadScanBatchID;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(final String errorCode) {
		this.errorCode = errorCode;
	}
}
