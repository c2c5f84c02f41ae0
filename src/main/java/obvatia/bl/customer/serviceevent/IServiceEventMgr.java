/*
 * Declares the service event price operations for one customer: listing and saving
 * customer-specific prices, listing general prices, and finding the current price, either for one
 * event type or for all types as an Integer-keyed map.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.price.GenericPrice;
import obvatia.exceptions.ServerArchipelException;
import java.util.List;
import java.util.Map;

/** The operations of ServiceEventMgr that the clients call. */
public interface IServiceEventMgr {

    List<CustomerServiceEventPrice> getCustomerSpecificServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    void updateCustomerServiceEventPrices(List<CustomerServiceEventPrice> serviceEventPricesList) throws ServerArchipelException;

    List<GeneralServiceEventPrice> getGeneralServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    /**
     * Narrows the customer's prices to one event type, unlike the list method above, which takes
     * an active-only flag instead.
     */
    List<CustomerServiceEventPrice> loadCustomerServiceEventPricesForType(int eventType, long customerId) throws ServerArchipelException;

    void saveCustomerServiceEventPrices(List<CustomerServiceEventPrice> customerEventPrices) throws ServerArchipelException;

    /**
     * Takes no date, unlike the container price lookup, so how "current" is judged rests with the
     * implementation.
     */
    GenericPrice getCurrentServiceEventPrice(long customerId, int eventType) throws ServerArchipelException;

    Map<Integer, GenericPrice> getCurrentServiceEventPricesMap(long customerId) throws ServerArchipelException;

    Map<Integer, Integer> getSpecificPrioritiesForServiceEventPrices(CustomerGeneral cg) throws ServerArchipelException;
}
