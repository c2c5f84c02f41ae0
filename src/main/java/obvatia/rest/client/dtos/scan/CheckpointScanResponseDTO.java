/*
 * Carries the outcome of a checkpoint scan as a list of mapped items plus a validation error, both
 * null until set.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class CheckpointScanResponseDTO {

    private List<CheckpointScannedItemDTO> uniqueItemList;
    private ScanValidationError scanValidationError;

    /**
     * The accessors are named for validationError, so under JavaBeans naming the property is
     * validationError, not scanValidationError.
     */
    public ScanValidationError getValidationError() {
        return scanValidationError;
    }

    public void setValidationError(ScanValidationError scanValidationError) {
        this.scanValidationError = scanValidationError;
    }

    public List<CheckpointScannedItemDTO> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<CheckpointScannedItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

}
