/*
 * Bundles a checkpoint scan request together with one selected checkpoint scanned item so both
 * travel as a single object. It holds only the two references, has no logic, and is not
 * Serializable, unlike the bag DTOs.
 */
package obvatia.rest.client.dtos.scan;

public class CheckPointScanDuplicateRequestDTO {

    private CheckpointScanRequestDTO checkpointScanRequest;
    private CheckpointScannedItemDTO selectedCheckpointScannedItem;

    public CheckpointScanRequestDTO getCheckpointScanRequest() {
        return checkpointScanRequest;
    }

    public void setCheckpointScanRequest(CheckpointScanRequestDTO checkpointScanRequest) {
        this.checkpointScanRequest = checkpointScanRequest;
    }

    public CheckpointScannedItemDTO getSelectedCheckpointScannedItem() {
        return selectedCheckpointScannedItem;
    }

    public void setSelectedCheckpointScannedItem(CheckpointScannedItemDTO selectedCheckpointScannedItem) {
        this.selectedCheckpointScannedItem = selectedCheckpointScannedItem;
    }

}
