/*
 * Service-event price facade: each method fetches the ServiceEventPricesProcessing bean through
 * Main.getBean on every call and returns its result unchanged, so the bean keeps no reference of
 * its own. The class-level @AbsTransactional covers the read methods. The two writing methods,
 * update and save, redeclare it with doCommit = true. The customer-specific, general, current and
 * priority lookups all resolve inside the processing bean.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * TARGET_CLASS makes Spring build a class-based proxy, so callers get a subclass proxy rather than
 * an interface-only one.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ServiceEventMgr extends GenericManager implements IServiceEventMgr
{
    @Override
    public List<CustomerServiceEventPrice> getCustomerSpecificServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException
    {
        // showOnlyActive is passed through as is; any filtering happens in the customer price DAO.
        return Main.getBean(ServiceEventPricesProcessing.class).getCustomerSpecificServiceEventPricesForCustomer(customerID, showOnlyActive);
                
    }
    
    @Override
    @AbsTransactional(doCommit = true)
    public void updateCustomerServiceEventPrices(List<CustomerServiceEventPrice> serviceEventPricesList) throws ServerArchipelException
    {
        // Every element is stored as it is, whatever its db flag, unlike
        // saveCustomerServiceEventPrices.
        Main.getBean(ServiceEventPricesProcessing.class).updateCustomerServiceEventPrices(serviceEventPricesList);
    }
    
    @Override
    public List<GeneralServiceEventPrice> getGeneralServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException
    {
        return Main.getBean(ServiceEventPricesProcessing.class).getGeneralServiceEventPricesForCustomer(customerID, showOnlyActive);
    }

    @Override
    public List<CustomerServiceEventPrice> loadCustomerServiceEventPricesForType(int eventType, long customerId) throws ServerArchipelException {
        // The argument order flips here: the processing method takes eventType first, then
        // customerId.
        return Main.getBean(ServiceEventPricesProcessing.class).loadCustomerServiceEventPricesForType(eventType, customerId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void saveCustomerServiceEventPrices(List<CustomerServiceEventPrice> customerEventPrices) throws ServerArchipelException {
        // Each price is removed, created or stored according to its db flag; a null or empty list
        // does nothing.
        Main.getBean(ServiceEventPricesProcessing.class).saveCustomerServiceEventPrices(customerEventPrices);
    }

    @Override
    public GenericPrice getCurrentServiceEventPrice(long customerId, int eventType) throws ServerArchipelException {
        // Returns whichever of the active general and customer-specific prices for today wins on
        // priority, or null when neither exists.
        return Main.getBean(ServiceEventPricesProcessing.class).getCurrentServiceEventPrice(customerId, eventType);
    }

    @Override
    public Map<Integer, GenericPrice> getCurrentServiceEventPricesMap(long customerId) throws ServerArchipelException {
        // Keys are event types found in either the customer-specific or the general active prices.
        return Main.getBean(ServiceEventPricesProcessing.class).getCurrentServiceEventPricesMap(customerId);
    }
    
    @Override
    public Map<Integer, Integer> getSpecificPrioritiesForServiceEventPrices(CustomerGeneral cg) throws ServerArchipelException {
        // The map holds keys 1 and 2, each mapped to 0 or -1.
        return Main.getBean(ServiceEventPricesProcessing.class).getSpecificPrioritiesForServiceEventPrices(cg);
    }
}
