/*
 * Extends CustomerLink with a currency and builds itself from an ID, a number and a name.
 */
package obvatia.dto.customer;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;

/** A customer with its number, name and currency, as lists and links show it. */
public class DTOCustomer extends CustomerLink {

    private Currency currency;

    public DTOCustomer() {
    }

    /**
     * Passes the ID to CustomerLink and stores the number and name through the inherited setters.
     */
    public DTOCustomer(long id, long number, String name, Currency currency) {
        super(id);
        setCustomerNumber(number);
        setName(name);
        this.currency = currency;
    }

    /**
     * Reads the customer number from CustomerLink; this class keeps no number field of its own.
     */
    public long getNumber() {
        return getCustomerNumber();
    }

    public Currency getCurrency() {
        return currency;
    }
}
