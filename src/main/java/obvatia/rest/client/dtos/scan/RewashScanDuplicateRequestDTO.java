/*
 * Nests a complete RewashScanRequestDTO, with its ID code, washing process ID and requested
 * widgets, together with one selected RewashScannedItemDTO. The repair counterpart holds only an
 * ID code, but here the whole request travels with the chosen item.
 */
package obvatia.rest.client.dtos.scan;

public class RewashScanDuplicateRequestDTO {

    private RewashScanRequestDTO rewashScanRequest;

    private RewashScannedItemDTO selectedRewashScannedItem;

    public RewashScanRequestDTO getRewashScanRequest() {
        return rewashScanRequest;
    }

    public void setRewashScanRequest(RewashScanRequestDTO rewashScanRequest) {
        this.rewashScanRequest = rewashScanRequest;
    }

    public RewashScannedItemDTO getSelectedRewashScannedItem() {
        return selectedRewashScannedItem;
    }

    public void setSelectedRewashScannedItem(RewashScannedItemDTO selectedRewashScannedItem) {
        this.selectedRewashScannedItem = selectedRewashScannedItem;
    }

}
