/*
 * A customer's delivery point: an active flag, a code and description, the customer and optionally
 * a department, a delivery address, and a transfer id. Every value is stored and read only through
 * its accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryPoint extends PersistentObject {

    /**
     * False for a new instance, so a point stays inactive until setActive(true) is called.
     */
    private boolean active;
    private String code;
    /**
     * The customer and department are set separately, and nothing checks that the department
     * belongs to this customer.
     */
    private Customer customer;
    private Address deliveryAddress;
    private Department department;
    private String description;
    /**
     * A plain long that is 0 until set; no method here reads or derives it.
     */
    private long transferId;

    public DeliveryPoint() {
    }
    public DeliveryPoint(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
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

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }
}
