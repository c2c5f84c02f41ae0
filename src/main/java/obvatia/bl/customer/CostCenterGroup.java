/*
 * Persistent record tying a code and a description to one customer and one address, with a
 * no-argument constructor and an ID-only constructor and plain accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

/** A group of cost centres of a customer, with its own (invoice) address. */
public class CostCenterGroup extends PersistentObject {

    /**
     * All four fields stay null until set; the ID constructor fills only the inherited ID.
     */
    private Customer customer;
    private String code;
    private String description;
    private Address address;

    public CostCenterGroup() {
    }

    public CostCenterGroup(long id) {
        super(id);
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
