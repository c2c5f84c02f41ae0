/*
 * Returns the result of a repair scan as a list of ScannedItemDTO entries plus an optional
 * ScanValidationError. Its accessors keep the field's name, which gives a scanValidationError bean
 * property, unlike the rewash response and ScanDTO.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class RepairScanResponseDTO {

    private List<ScannedItemDTO> uniqueItemList;

    private ScanValidationError scanValidationError;

    public List<ScannedItemDTO> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<ScannedItemDTO> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

    public ScanValidationError getScanValidationError() {
        return scanValidationError;
    }

    public void setScanValidationError(ScanValidationError scanValidationError) {
        this.scanValidationError = scanValidationError;
    }

}
