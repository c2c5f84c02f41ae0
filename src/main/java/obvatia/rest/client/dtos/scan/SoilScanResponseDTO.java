/*
 * Returns the soil scan outcome as a list of soil scanned items plus one validation error; both
 * are null until set.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

/**
 * Soil scan result, with an item list and an optional validation error.
 */
public class SoilScanResponseDTO {


    private List<SoilScannedItemDTO> uniqueItemList;
    private ScanValidationError scanValidationError;

    /**
     * The accessor pair is named getValidationError and setValidationError while the field is
     * scanValidationError, so under JavaBeans naming the property is validationError.
     */
    public ScanValidationError getValidationError() {
        return scanValidationError;
    }

    public void setValidationError(ScanValidationError scanValidationError) {
        this.scanValidationError = scanValidationError;
    }

    public List<SoilScannedItemDTO> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<SoilScannedItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

}
