/*
 * Bundles the original soil scan request with one soil scanned item so both can be sent together;
 * both fields are references stored as given and null until set.
 */
package obvatia.rest.client.dtos.scan;

/**
 * Request body used when a soil scan matched more than one item, pairing the original request with the chosen item.
 */
public class SoilScanDuplicateRequestDTO {

    private SoilScanRequestDTO soilScanRequest;
    /**
     * The selected item is a SoilScannedItemDTO, so it carries every ScannedItemDTO field,
     * including uniqueItemID and idCode.
     */
    private SoilScannedItemDTO selectedSoilScannedItem;

    public SoilScanRequestDTO getSoilScanRequest() {
        return soilScanRequest;
    }

    public void setSoilScanRequest(SoilScanRequestDTO soilScanRequest) {
        this.soilScanRequest = soilScanRequest;
    }

    public SoilScannedItemDTO getSelectedSoilScannedItem() {
        return selectedSoilScannedItem;
    }

    public void setSelectedSoilScannedItem(SoilScannedItemDTO selectedSoilScannedItem) {
        this.selectedSoilScannedItem = selectedSoilScannedItem;
    }

}
