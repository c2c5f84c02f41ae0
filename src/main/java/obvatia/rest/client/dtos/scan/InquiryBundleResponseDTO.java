/*
 * Holds the answer to an inquiry about one unique bundle: the bundle resource, its contents and
 * container primary IDs as plain string lists, its history records, a duplicate-ID-code flag, and
 * route and customer details. It is a mutable bean with no logic. Each field is read and written
 * only through its own getter and setter, and no value is checked or copied on the way in or out.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.rest.client.entities.UniqueBundleHistoryResource;
import obvatia.rest.client.entities.scan.UniqueBundleResource;

import java.util.List;

/**
 * Primitive fields start at zero or false, and list and string fields start as null, so a reader
 * cannot tell an unset route or customer number from a real zero.
 */
public class InquiryBundleResponseDTO {

    private UniqueBundleResource uniqueBundle;

    private List<String> uniqueBundleContents;

    private List<String> containerPrimaryIDs;

    /**
     * Entries are UniqueBundleHistoryResource objects rather than strings, unlike the two lists
     * above.
     */
    private List<UniqueBundleHistoryResource> uniqueBundleHistory;
    
    /**
     * Read through isDuplicateIDCode, the JavaBeans form for a primitive boolean, so bean tools
     * name the property duplicateIDCode.
     */
    private boolean duplicateIDCode;
    
    private long routeNumber;
    
    private String routeDescription;
    
    /**
     * Stored as a raw long rather than a date type, in whatever unit the caller of the setter
     * supplies.
     */
    private long packingNoteDeliveryDate;
    
    private long customerNumber;
    
    private String customerName;


    public UniqueBundleResource getUniqueBundle() {
        return uniqueBundle;
    }

    public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
        this.uniqueBundle = uniqueBundle;
    }

    public List<String> getUniqueBundleContents() {
        return uniqueBundleContents;
    }

    public void setUniqueBundleContents(List<String> uniqueBundleContents) {
        this.uniqueBundleContents = uniqueBundleContents;
    }

    public List<String> getContainerPrimaryIDs() {
        return containerPrimaryIDs;
    }

    public void setContainerPrimaryIDs(List<String> containerPrimaryIDs) {
        this.containerPrimaryIDs = containerPrimaryIDs;
    }

    public List<UniqueBundleHistoryResource> getUniqueBundleHistory() {
        return uniqueBundleHistory;
    }

    public void setUniqueBundleHistory(List<UniqueBundleHistoryResource> uniqueBundleHistory) {
        this.uniqueBundleHistory = uniqueBundleHistory;
    }

    public boolean isDuplicateIDCode() {
        return duplicateIDCode;
    }

    public void setDuplicateIDCode(boolean duplicateIDCode) {
        this.duplicateIDCode = duplicateIDCode;
    }

    public long getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(long routeNumber) {
        this.routeNumber = routeNumber;
    }

    public String getRouteDescription() {
        return routeDescription;
    }

    public void setRouteDescription(String routeDescription) {
        this.routeDescription = routeDescription;
    }

    public long getPackingNoteDeliveryDate() {
        return packingNoteDeliveryDate;
    }

    public void setPackingNoteDeliveryDate(long packingNoteDeliveryDate) {
        this.packingNoteDeliveryDate = packingNoteDeliveryDate;
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

}
