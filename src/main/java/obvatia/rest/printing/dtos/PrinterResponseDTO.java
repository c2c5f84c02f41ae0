/*
 * Base answer of every printing request, extended by LabelPrinterResponseDTO.
 */
package obvatia.rest.printing.dtos;

/**
 * Answer of a printing request: an error code, and the PDF URL or an error detail as message.
 */
public class PrinterResponseDTO {

	/**
	 * Null after the no-argument constructor until set; only the two-argument constructor fills
	 * both fields at once.
	 */
	private ErrorCode errorCode;
	private String detailMessage;

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	/**
	 * OK marks success; each other value names one way a request fails, such as an invalid note
	 * number or an invalid container ID.
	 */
	public enum ErrorCode {
		OK, OTHERERROR, INVALIDNOTENR, NOTENRNOTFOUND, FAILEDGETNRCONTAINERS, NOLANGUAGE, FAILEDTOGETLABELFILE,
		INVALID_BUNDLE_STICKER_ERROR_CODE, INVALID_BUNDLE_STICKER_ID, INVALID_CONTAINER_ID, INVALID_WEIGHING_TRANSACTION_ID
	}

	public PrinterResponseDTO() {
	}

	public PrinterResponseDTO(ErrorCode errorCode, String detailMessage) {
		this.errorCode = errorCode;
		this.detailMessage = detailMessage;
	}
}
