/*
 * Holds a rewash scan request: the scanned ID code, the ID of the selected washing process, and a
 * list of requested widget strings.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class RewashScanRequestDTO {

    private String idCode;

    /**
     * A primitive long, so a request built without calling this setter carries 0 as the washing
     * process ID.
     */
    private long selectedWashingProcessID;

    private List<String> requestedWidgets;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public List<String> getRequestedWidgets() {
        return requestedWidgets;
    }

    public void setRequestedWidgets(List<String> requestedWidgets) {
        this.requestedWidgets = requestedWidgets;
    }

    public long getSelectedWashingProcessID() {
        return selectedWashingProcessID;
    }

    public void setSelectedWashingProcessID(long selectedWashingProcessID) {
        this.selectedWashingProcessID = selectedWashingProcessID;
    }

}
