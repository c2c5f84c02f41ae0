/*
 * Holds the scanned ID code, the route, customer and department of the item scanned before it, and
 * a flag for scanning collected today.
 */
package obvatia.rest.client.dtos.scan;

/**
 * Soil (in) scan request. The previous* fields describe the item scanned just before this one; 0 means none.
 */
public class SoilScanRequestDTO {

    private String idCode;
    /**
     * The three previous* IDs are longs that default to 0, so a new instance already means no
     * previous item without any setter being called.
     */
    private long previousRouteID;
    private long previousCustomerID;
    private long previousDepartmentID;
    /**
     * Defaults to false when not set.
     */
    private boolean scanningCollectedToday;

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getPreviousRouteID() {
        return previousRouteID;
    }

    public void setPreviousRouteID(long previousRouteID) {
        this.previousRouteID = previousRouteID;
    }

    public long getPreviousCustomerID() {
        return previousCustomerID;
    }

    public void setPreviousCustomerID(long previousCustomerID) {
        this.previousCustomerID = previousCustomerID;
    }

    public long getPreviousDepartmentID() {
        return previousDepartmentID;
    }

    public void setPreviousDepartmentID(long previousDepartmentID) {
        this.previousDepartmentID = previousDepartmentID;
    }

    public boolean isScanningCollectedToday() {
        return scanningCollectedToday;
    }

    public void setScanningCollectedToday(boolean scanningCollectedToday) {
        this.scanningCollectedToday = scanningCollectedToday;
    }

}
