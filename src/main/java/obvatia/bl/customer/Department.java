/*
 * Holds one customer department's stored settings and relations as a mutable bean built on
 * PersistentObject: delivery days, rooms, distribution points, contact person, cost center, owning
 * customer and plant department. Almost all members are plain accessors. Two methods compute
 * something: isDeliveredOn scans the delivery-day list, and makeDepartmentLink builds a smaller
 * DepartmentLink from this object's ID, number and description, plus a customer link when a
 * customer is set. Only the delivery-day list is copied when set; the other lists and objects are
 * stored as the references passed in.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.DepartmentRoom;

public class Department extends PersistentObject {

    private boolean active;
    /**
     * Starts as an empty list, so isDeliveredOn works on a new instance. After
     * setAllDeliveryDays(null) the field is null, and isDeliveredOn would then throw
     * NullPointerException.
     */
    private List<Day> allDeliveryDays = new ArrayList<>();
    /**
     * Has no initializer, so the getter returns null until a list is set.
     */
    private List<DepartmentRoom> allDepartmentRooms;
    private boolean allowedForSoilWeighing;
    private boolean bulkDeliveries;
    private ContactPerson contactPerson;
    private CostCenter costCenter;
    private Customer customer;
    private boolean delNoteToEmail;
    private String description;
    /**
     * Starts empty. The setter stores the caller's list itself, so later changes the caller makes
     * to that list show through the getter.
     */
    private List<DistributionPoint> distributionPoints = new ArrayList<>();
    private boolean excludeFromBulkDelivery;
    private String legacyDepartmentCode;
    private long number;
    private short occupancy;
    private PlantDepartment plantDepartment;
    private String sortAddress;
    private boolean standardPackAmount;
    private long transferId;

    public Department() {
    }
    public Department(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public List<Day> getAllDeliveryDays() {
        return allDeliveryDays;
    }

    public void setAllDeliveryDays(List<? extends Day> allDeliveryDays) {
        // Copies into a new ArrayList, which also turns a List of some Day subtype into a
        // List<Day>. Later changes to the caller's list do not reach this field, and null is kept
        // as null rather than copied.
        this.allDeliveryDays = allDeliveryDays == null ? null : new ArrayList<>(allDeliveryDays);
    }

    public List<DepartmentRoom> getAllDepartmentRooms() {
        return allDepartmentRooms;
    }

    public void setAllDepartmentRooms(List<DepartmentRoom> allDepartmentRooms) {
        this.allDepartmentRooms = allDepartmentRooms;
    }

    public boolean isAllowedForSoilWeighing() {
        return allowedForSoilWeighing;
    }

    public void setAllowedForSoilWeighing(boolean allowedForSoilWeighing) {
        this.allowedForSoilWeighing = allowedForSoilWeighing;
    }

    public boolean getBulkDeliveries() {
        return bulkDeliveries;
    }

    public void setBulkDeliveries(boolean bulkDeliveries) {
        this.bulkDeliveries = bulkDeliveries;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isDelNoteToEmail() {
        return delNoteToEmail;
    }

    public void setDelNoteToEmail(boolean delNoteToEmail) {
        this.delNoteToEmail = delNoteToEmail;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<DistributionPoint> getDistributionPoints() {
        return distributionPoints;
    }

    public void setDistributionPoints(List<DistributionPoint> distributionPoints) {
        this.distributionPoints = distributionPoints;
    }

    public boolean isExcludeFromBulkDelivery() {
        return excludeFromBulkDelivery;
    }

    public void setExcludeFromBulkDelivery(boolean excludeFromBulkDelivery) {
        this.excludeFromBulkDelivery = excludeFromBulkDelivery;
    }

    public String getLegacyDepartmentCode() {
        return legacyDepartmentCode;
    }

    public void setLegacyDepartmentCode(String legacyDepartmentCode) {
        this.legacyDepartmentCode = legacyDepartmentCode;
    }

    public long getNumber() {
        return number;
    }

    public void setNumber(long number) {
        this.number = number;
    }

    public short getOccupancy() {
        return occupancy;
    }

    public void setOccupancy(short occupancy) {
        this.occupancy = occupancy;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public String getSortAddress() {
        return sortAddress;
    }

    public void setSortAddress(String sortAddress) {
        this.sortAddress = sortAddress;
    }

    public boolean isStandardPackAmount() {
        return standardPackAmount;
    }

    public void setStandardPackAmount(boolean standardPackAmount) {
        this.standardPackAmount = standardPackAmount;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    /**
     * Compares each day's getDayNumber with the argument and returns true at the first match, so
     * duplicate days do no harm. An empty list gives false. Example: with days numbered 1 and 3,
     * an argument of 3 gives true and 2 gives false.
     */
    public boolean isDeliveredOn(int dayNumber) {
        for (Day day : allDeliveryDays) {
            if (day.getDayNumber() == dayNumber) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each call builds a new link that carries this department's ID from getID. A null customer
     * leaves the link's customerLink unset; otherwise Customer.makeCustomerLink supplies it.
     */
    public DepartmentLink makeDepartmentLink() {
        DepartmentLink link = new DepartmentLink(getID());
        link.setDepartmentNumber(number);
        link.setDescription(description);
        if (customer != null) {
            link.setCustomerLink(customer.makeCustomerLink());
        }
        return link;
    }
}
