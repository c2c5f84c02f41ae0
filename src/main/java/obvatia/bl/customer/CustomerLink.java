/*
 * Pairs a customer number with a name as a plain persistent object. The number is a long that is
 * zero until set, and the name is null until set.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerLink extends PersistentObject {

    private long customerNumber;
    private String name;

    public CustomerLink() {
    }
    public CustomerLink(long id) {
        super(id);
    }

    public long getCustomerNumber() {
        return customerNumber;
    }

    public void setCustomerNumber(long customerNumber) {
        this.customerNumber = customerNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
