/*
 * Holds a container's fields as a mutable bean, typed to the Container domain class through
 * PersistentResource. Each accessor reads or writes exactly one field, with no checks, conversions
 * or derived values. Linked records such as the container type, customer, distribution points,
 * stay and content bundles are nested resource objects. The owner and business unit links are
 * plain long identifiers. No call order is needed, and unset fields keep Java defaults: null for
 * objects and the list, zero for numbers, false for the flag.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.Container;

import java.util.List;

public class ContainerResource extends PersistentResource<Container> {
    /**
     * Both IDs are free strings; nothing here checks that they are set, unique or different from
     * each other.
     */
    private String primaryID, secondaryID;
    private boolean usedByOtherBU;
    /**
     * The dates are plain longs with no unit or conversion applied here. A date that was never set
     * reads as zero, so readers cannot tell zero apart from missing.
     */
    private long ownerCustomerID, ownerBusinessUnitID, businessUnitID, dateActive, dateInactive;
    private ContainerTypeResource containerType;
    /**
     * tareWeight and totalWeight are stored independently. Neither setter derives one from the
     * other or from the content bundles, so callers keep them consistent themselves.
     */
    private double tareWeight;
    private CustomerResource customer;
    private DistributionPointResource distributionPoint;
    private StayResource stay;
    private double totalWeight;
    /**
     * Null until setContainerContentBundles is called, so callers iterating the getter's result
     * must handle null.
     */
    private List<ContainerContentBundleResource> containerContentBundles;
    /**
     * Independent of distributionPoint: setting either one never updates the other, so both may
     * point at different resources or one may stay null.
     */
    private DistributionPointResource lastDistributionPoint;

    public String getPrimaryID() {
        return primaryID;
    }

    public void setPrimaryID(String primaryID) {
        this.primaryID = primaryID;
    }

    public String getSecondaryID() {
        return secondaryID;
    }

    public void setSecondaryID(String secondaryID) {
        this.secondaryID = secondaryID;
    }

    public boolean isUsedByOtherBU() {
        return usedByOtherBU;
    }

    public void setUsedByOtherBU(boolean usedByOtherBU) {
        this.usedByOtherBU = usedByOtherBU;
    }

    public long getOwnerCustomerID() {
        return ownerCustomerID;
    }

    public void setOwnerCustomerID(long ownerCustomerID) {
        this.ownerCustomerID = ownerCustomerID;
    }

    public long getOwnerBusinessUnitID() {
        return ownerBusinessUnitID;
    }

    public void setOwnerBusinessUnitID(long ownerBusinessUnitID) {
        this.ownerBusinessUnitID = ownerBusinessUnitID;
    }

    public long getBusinessUnitID() {
        return businessUnitID;
    }

    public void setBusinessUnitID(long businessUnitID) {
        this.businessUnitID = businessUnitID;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public ContainerTypeResource getContainerType() {
        return containerType;
    }

    public void setContainerType(ContainerTypeResource containerType) {
        this.containerType = containerType;
    }

    public double getTareWeight() {
        return tareWeight;
    }

    public void setTareWeight(double tareWeight) {
        this.tareWeight = tareWeight;
    }

    public CustomerResource getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerResource customer) {
        this.customer = customer;
    }

    public StayResource getStay() {
        return stay;
    }

    public void setStay(StayResource stay) {
        this.stay = stay;
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(double totalWeight) {
        this.totalWeight = totalWeight;
    }

    /**
     * Returns the same list instance passed to the setter, not a copy, so changes through either
     * reference are seen by both.
     */
    public List<ContainerContentBundleResource> getContainerContentBundles() {
        return containerContentBundles;
    }

    public void setContainerContentBundles(List<ContainerContentBundleResource> containerContentBundles) {
        this.containerContentBundles = containerContentBundles;
    }

    public DistributionPointResource getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DistributionPointResource distributionPoint) {
        this.distributionPoint = distributionPoint;
    }

    public DistributionPointResource getLastDistributionPoint() {
        return lastDistributionPoint;
    }

    public void setLastDistributionPoint(DistributionPointResource lastDistributionPoint) {
        this.lastDistributionPoint = lastDistributionPoint;
    }
}
