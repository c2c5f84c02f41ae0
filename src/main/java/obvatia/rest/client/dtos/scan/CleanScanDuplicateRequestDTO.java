/*
 * Pairs a clean scan request with one selected clean scanned item so both are sent as one object;
 * like the checkpoint variant, it holds only references and has no logic.
 */
package obvatia.rest.client.dtos.scan;

public class CleanScanDuplicateRequestDTO {

    private CleanScanRequestDTO cleanScanRequest;
    private CleanScannedItemDTO selectedCleanScannedItem;

    public CleanScanRequestDTO getCleanScanRequest() {
        return cleanScanRequest;
    }

    public void setCleanScanRequest(CleanScanRequestDTO cleanScanRequest) {
        this.cleanScanRequest = cleanScanRequest;
    }

    public CleanScannedItemDTO getSelectedCleanScannedItem() {
        return selectedCleanScannedItem;
    }

    public void setSelectedCleanScannedItem(CleanScannedItemDTO selectedCleanScannedItem) {
        this.selectedCleanScannedItem = selectedCleanScannedItem;
    }

}
