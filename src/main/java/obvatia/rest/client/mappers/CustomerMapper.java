/*
 * Maps customers between the business layer and their REST resource, and tells the smart search
 * which origins it recognises. Debtor and master account travel as IDs: -1 for none outbound, and
 * any ID of zero or less read as none inbound. The resource's short name holds the customer's
 * search name, and only the city of the visit address is carried.
 */
package obvatia.rest.client.mappers;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.MasterAccount;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.entities.CustomerResource;
import obvatia.util.ABSDateUtilsJavaScript;

import org.springframework.stereotype.Service;

@Service
public class CustomerMapper implements GenericSmartSearchMapper<CustomerResource, Customer> 
{

    @Override
    public void updateResourceFromPO(CustomerResource customerResource, Customer customer) throws ServerArchipelException
    {
        customerResource.setNumber(customer.getNumber());
        customerResource.setName(customer.getName());
        customerResource.setOwnedContainer(customer.getOwnedContainer());
        // A missing debtor or master account is sent as -1.
        customerResource.setDebtorID(customer.getDebtor()!=null? customer.getDebtor().getID(): -1);
        customerResource.setMasterAccountID(customer.getMasterAccount()!=null? customer.getMasterAccount().getID(): -1);
        customerResource.setShortName(customer.getSearchName());
        // A missing visit address gives an empty city rather than null.
        customerResource.setCity(customer.getVisitAddress() != null? customer.getVisitAddress().getCity() : "");
        customerResource.setCustomerRelated(customer.getCustomerRelated());
        customerResource.setActive(customer.isActive());
        customerResource.setDateActive(ABSDateUtilsJavaScript.fromDateToLong(customer.getDateActive()));
        customerResource.setDateInactive(ABSDateUtilsJavaScript.fromDateToLong(customer.getDateInactive()));


    }

    @Override
    public void updatePOFromResource(Customer customer, CustomerResource customerResource) throws ServerArchipelException
    {
        customer.setNumber(customerResource.getNumber());
        customer.setName(customerResource.getName());
        customer.setOwnedContainer(customerResource.getOwnedContainer());
        // A debtorID of 7 gives new Debtor(7) holding just that ID, while 0 or -1 clears the
        // debtor to null.
        customer.setDebtor(customerResource.getDebtorID()>0?new Debtor(customerResource.getDebtorID()):null);
        customer.setMasterAccount(customerResource.getMasterAccountID()>0?new MasterAccount(customerResource.getMasterAccountID()):null);
        customer.setSearchName(customerResource.getShortName());
        // The existing visit address is reused so its other fields survive, and a new one is
        // created only when none exists; just the city is overwritten.
        Address visitAddress = customer.getVisitAddress();
        if (visitAddress == null)
            visitAddress = new Address();
        visitAddress.setCity(customerResource.getCity());
        customer.setVisitAddress(visitAddress);
        customer.setCustomerRelated(customerResource.getCustomerRelated());
        customer.setActive(customerResource.isActive());
        customer.setDateActive(ABSDateUtilsJavaScript.fromLongToDate(customerResource.getDateActive()));
        customer.setDateInactive(ABSDateUtilsJavaScript.fromLongToDate(customerResource.getDateInactive()));
    }

    /**
     * Returns the origin unchanged when it is one of the three recognised smart search origins
     * (recent, route or current customer) and 0 for any other value.
     */
    @Override
    public int getTypeFromOrigin(int origin)
    {
        if (origin == CustomerResource.SmartSearchOrigin.RECENT_CUSTOMERS.getType() || origin == CustomerResource.SmartSearchOrigin.ROUTE_CUSTOMERS.getType() || origin == CustomerResource.SmartSearchOrigin.CURRENT_CUSTOMER.getType())
            return origin;
        return 0;
    }

}
