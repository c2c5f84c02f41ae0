/*
 * Describes one clean scan: the scanned ID code, the previous route, customer, department,
 * distribution point and wearer number, and the widgets the caller asks for. It is a plain bean
 * with no validation.
 */
package obvatia.rest.client.dtos.scan;

import java.util.List;

public class CleanScanRequestDTO {

    private String idCode;
    /**
     * The previous-context values are primitive longs, so a request that leaves them out carries 0
     * for each rather than null.
     */
    private long previousRouteID;
    private long previousCustomerID;
    private long previousDepartmentID;
    private long previousDistributionPointID;
    private long previousWearerNumber;
    /**
     * Widget names are plain strings; the list is null until set.
     */
    private List<String> requestedWidgets;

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

    public List<String> getRequestedWidgets() {
        return requestedWidgets;
    }

    public void setRequestedWidgets(List<String> requestedWidgets) {
        this.requestedWidgets = requestedWidgets;
    }

    public long getPreviousDistributionPointID() {
        return previousDistributionPointID;
    }

    public void setPreviousDistributionPointID(long previousDistributionPointID) {
        this.previousDistributionPointID = previousDistributionPointID;
    }

    public long getPreviousWearerNumber() {
        return previousWearerNumber;
    }

    public void setPreviousWearerNumber(long previousWearerNumber) {
        this.previousWearerNumber = previousWearerNumber;
    }

}
