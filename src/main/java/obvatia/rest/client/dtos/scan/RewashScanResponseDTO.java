/*
 * Returns rewash scan results as a list of RewashScannedItemDTO entries plus an optional
 * ScanValidationError.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class RewashScanResponseDTO {
    private List<RewashScannedItemDTO> uniqueItemList;

    private ScanValidationError scanValidationError;

    /**
     * Named getValidationError and setValidationError rather than after the field, so bean tools
     * expose the error as validationError. This matches ScanDTO but not RepairScanResponseDTO.
     */
    public ScanValidationError getValidationError() {
        return scanValidationError;
    }

    public void setValidationError(ScanValidationError scanValidationError) {
        this.scanValidationError = scanValidationError;
    }

    public List<RewashScannedItemDTO> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<RewashScannedItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

}
