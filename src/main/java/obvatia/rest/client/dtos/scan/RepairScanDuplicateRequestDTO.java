/*
 * Pairs an ID code string with one selected ScannedItemDTO for a repair scan duplicate request.
 * Both fields can be null and are set only through their setters.
 */
package obvatia.rest.client.dtos.scan;

public class RepairScanDuplicateRequestDTO {

    private String idCode;

    private ScannedItemDTO selectedRepairScannedItem;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public ScannedItemDTO getSelectedRepairScannedItem() {
        return selectedRepairScannedItem;
    }

    public void setSelectedRepairScannedItem(ScannedItemDTO selectedRepairScannedItem) {
        this.selectedRepairScannedItem = selectedRepairScannedItem;
    }

}
