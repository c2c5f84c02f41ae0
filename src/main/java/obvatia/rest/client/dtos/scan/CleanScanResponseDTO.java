/*
 * Holds the result of a clean scan as a list of mapped clean items plus a validation error, both
 * null until set.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class CleanScanResponseDTO {

	private List<CleanScannedItemDTO> uniqueItemList;
	private ScanValidationError scanValidationError;

	/**
	 * Named for validationError, so that is the bean property name rather than the field name.
	 */
	public ScanValidationError getValidationError() {
		return scanValidationError;
	}
	public void setValidationError(ScanValidationError scanValidationError) {
		this.scanValidationError = scanValidationError;
	}
	public List<CleanScannedItemDTO> getUniqueItemList() {
		return uniqueItemList;
	}
	public void setUniqueItemList(List<CleanScannedItemDTO> uniqueItemList) {
		this.uniqueItemList = uniqueItemList;
	}
	
	
}
