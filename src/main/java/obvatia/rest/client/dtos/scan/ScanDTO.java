/*
 * Carries a list of UniqueItem business objects, not DTOs, with an optional ScanValidationError.
 * Its accessors are named getValidationError and setValidationError, so bean tools see a property
 * called validationError.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.bl.scan.UniqueItem;

import java.util.List;

public class ScanDTO {

    private List<UniqueItem> uniqueItemList;

    private ScanValidationError scanValidationError;

    public ScanValidationError getValidationError() {
        return scanValidationError;
    }

    public void setValidationError(ScanValidationError scanValidationError) {
        this.scanValidationError = scanValidationError;
    }

    public List<UniqueItem> getUniqueItemList() {
        return uniqueItemList;
    }

    public void setUniqueItemList(List<UniqueItem> uniqueItemList) {
        this.uniqueItemList = uniqueItemList;
    }

}
