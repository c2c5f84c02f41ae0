/*
 * Common contract of the printing entry points: an implementation validates its DTO, returns that
 * error early, and otherwise builds the PDF URL, turning failures into responses instead of
 * throwing.
 */
package obvatia.bl.printing;

import obvatia.rest.printing.dtos.PrinterResponseDTO;

/**
 * A document that the label printing service (LPS) asks the server to render as PDF.
 *
 * @param <T> the request DTO of the document
 */
public interface IPrintingBasics<T> {

	/**
	 * @return the error response, or null if the dto is ok
	 */
	PrinterResponseDTO validateDTO(T dto);

	/**
	 * Validates the dto and returns the URL of the PDF in the response.
	 */
	PrinterResponseDTO getPDF(T dto);

	/**
	 * Transforms an exception into an error response; the exception message is the detail.
	 */
	default PrinterResponseDTO calculateResponse(Exception ex) {
		// If the exception has no message, the detail of the response is null.
		return new PrinterResponseDTO(PrinterResponseDTO.ErrorCode.OTHERERROR, ex.getMessage());
	}
}
