/*
 * Holds one stored distribution point of a customer: its number, description, delivery address and
 * point, owning department, cost center, two protection-flag objects, note remarks with end dates,
 * and driver instructions. The members are plain accessors. makeDistributionPointLink is the only
 * method that computes anything: it builds a DistributionPointLink that refers back to this object
 * and chains on to Department.makeDepartmentLink, which in turn can add a customer link. No setter
 * updates any related object.
 */
package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.PersistentObject;

public class DistributionPoint extends PersistentObject {

    private boolean active;
    private long combinedTransportationNr;
    private CostCenter costCenter;
    /**
     * Held as a bare ID rather than a Customer reference. It is 0 until set.
     */
    private long customerID;
    /**
     * Null until set, like packRemarkEndDate.
     */
    private Date deliverRemarkEndDate;
    private Address deliveryAddress;
    /**
     * The delivery point is kept both as an object and as deliveryPointID. Each setter changes
     * only its own field, so callers must keep the two consistent.
     */
    private DeliveryPoint deliveryPoint;
    private long deliveryPointID;
    /**
     * Setting the department here does not add this point to that department's distributionPoints
     * list.
     */
    private Department department;
    private String description;
    /**
     * This field and distributionPointBgProtection have the same type but are independent. Each
     * pair of accessors reads and writes only its own field.
     */
    private DistribPointBgProtection distribPointBgProtection;
    private DistribPointBgProtection distributionPointBgProtection;
    private long distributionPointNumber;
    private String driverInstruction;
    private String legacyDistributionPointNumber;
    private Date packRemarkEndDate;
    private String proofOfVisitBarcode;
    private String remarkOnDeliveryNote;
    private String remarkOnPackingNote;
    private long transferId;

    public DistributionPoint() {
    }
    public DistributionPoint(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public long getCombinedTransportationNr() {
        return combinedTransportationNr;
    }

    public void setCombinedTransportationNr(long combinedTransportationNr) {
        this.combinedTransportationNr = combinedTransportationNr;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public Date getDeliverRemarkEndDate() {
        return deliverRemarkEndDate;
    }

    public void setDeliverRemarkEndDate(Date deliverRemarkEndDate) {
        this.deliverRemarkEndDate = deliverRemarkEndDate;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public DeliveryPoint getDeliveryPoint() {
        return deliveryPoint;
    }

    public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
        this.deliveryPoint = deliveryPoint;
    }

    public long getDeliveryPointID() {
        return deliveryPointID;
    }

    public void setDeliveryPointID(long deliveryPointID) {
        this.deliveryPointID = deliveryPointID;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DistribPointBgProtection getDistribPointBgProtection() {
        return distribPointBgProtection;
    }

    public void setDistribPointBgProtection(DistribPointBgProtection distribPointBgProtection) {
        this.distribPointBgProtection = distribPointBgProtection;
    }

    public DistribPointBgProtection getDistributionPointBgProtection() {
        return distributionPointBgProtection;
    }

    public void setDistributionPointBgProtection(DistribPointBgProtection distributionPointBgProtection) {
        this.distributionPointBgProtection = distributionPointBgProtection;
    }

    public long getDistributionPointNumber() {
        return distributionPointNumber;
    }

    public void setDistributionPointNumber(long distributionPointNumber) {
        this.distributionPointNumber = distributionPointNumber;
    }

    public String getDriverInstruction() {
        return driverInstruction;
    }

    public void setDriverInstruction(String driverInstruction) {
        this.driverInstruction = driverInstruction;
    }

    public String getLegacyDistributionPointNumber() {
        return legacyDistributionPointNumber;
    }

    public void setLegacyDistributionPointNumber(String legacyDistributionPointNumber) {
        this.legacyDistributionPointNumber = legacyDistributionPointNumber;
    }

    public Date getPackRemarkEndDate() {
        return packRemarkEndDate;
    }

    public void setPackRemarkEndDate(Date packRemarkEndDate) {
        this.packRemarkEndDate = packRemarkEndDate;
    }

    public String getProofOfVisitBarcode() {
        return proofOfVisitBarcode;
    }

    public void setProofOfVisitBarcode(String proofOfVisitBarcode) {
        this.proofOfVisitBarcode = proofOfVisitBarcode;
    }

    public String getRemarkOnDeliveryNote() {
        return remarkOnDeliveryNote;
    }

    public void setRemarkOnDeliveryNote(String remarkOnDeliveryNote) {
        this.remarkOnDeliveryNote = remarkOnDeliveryNote;
    }

    public String getRemarkOnPackingNote() {
        return remarkOnPackingNote;
    }

    public void setRemarkOnPackingNote(String remarkOnPackingNote) {
        this.remarkOnPackingNote = remarkOnPackingNote;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    /**
     * Builds a new link with this object's ID. The number and description are copied; the delivery
     * point and this object itself are shared references. Example: for number 7 with a department
     * and customer set, the result holds number 7, a new DepartmentLink, and inside that a new
     * customer link.
     */
    public DistributionPointLink makeDistributionPointLink() {
        DistributionPointLink link = new DistributionPointLink(getID());
        // The link keeps a reference back to this object, so later changes show through
        // getDistributionPoint but not in the number and description already copied.
        link.setDistributionPoint(this);
        link.setDistributionPointNumber(distributionPointNumber);
        link.setDescription(description);
        link.setDeliveryPoint(deliveryPoint);
        // With no department set, the link's departmentLink stays null.
        if (department != null) {
            link.setDepartmentLink(department.makeDepartmentLink());
        }
        return link;
    }
}
