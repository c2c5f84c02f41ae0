/*
 * Business logic behind the service-event price facade, delegating storage to three DAOs. Reads
 * pass straight to the customer-specific or general price DAO. Writes either store every element
 * or dispatch on each element's db flag. Current prices are resolved per event type by comparing
 * the active customer-specific and general prices for today, where a lower priority number wins. A
 * separate check reports, for event types 1 and 2, whether the customer's specific price or list
 * outranks the price currently on the customer.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.CustomerGeneral;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.customer.serviceevent.PDCustomerServiceEventPrice;
import obvatia.dal.customer.serviceevent.PDGeneralServiceEventPrice;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.time.LocalDate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Service;

@Service
public class ServiceEventPricesProcessing implements MethodObject
{
    private PDCustomerServiceEventPrice pdCustomerServiceEventPrice;
    private PDGeneralServiceEventPrice pdGeneralServiceEventPrice;
    private PDPriceListPerCustomer pdPriceListPerCustomer;
    
    public List<CustomerServiceEventPrice> getCustomerSpecificServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdCustomerServiceEventPrice.getCustomerSpecificServiceEventPricesForCustomer(customerID, showOnlyActive);
    }
    
    public void updateCustomerServiceEventPrices(List<CustomerServiceEventPrice> serviceEventPricesList) throws ServerArchipelException {
        // Every element goes to store, with no flag check.
        for (CustomerServiceEventPrice crp : serviceEventPricesList
             ) {
            pdCustomerServiceEventPrice.store(crp);
        }
    }
    
    public List<GeneralServiceEventPrice> getGeneralServiceEventPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdGeneralServiceEventPrice.getGeneralServiceEventPricesForCustomer(customerID, showOnlyActive);
    }

    public List<CustomerServiceEventPrice> loadCustomerServiceEventPricesForType(int eventType, long customerId) throws ServerArchipelException {
        return pdCustomerServiceEventPrice.loadCustomerServiceEventPricesForType(eventType, customerId);
    }

    public void saveCustomerServiceEventPrices(List<CustomerServiceEventPrice> customerEventPrices) throws ServerArchipelException {
        // A null or empty list returns before any DAO call.
        if(customerEventPrices == null|| customerEventPrices.isEmpty()){
            return;
        }
        for (CustomerServiceEventPrice custEventPrice : customerEventPrices) {
            // 'D' removes by ID, 'I' creates and 'U' stores; any other flag leaves that element
            // untouched.
            switch (custEventPrice.getDbFlag()) {
                case 'D'  :
                    pdCustomerServiceEventPrice.remove(custEventPrice.getID());
                    break;
                case 'I':
                    pdCustomerServiceEventPrice.create(custEventPrice);
                    break;
                case 'U':
                    pdCustomerServiceEventPrice.store(custEventPrice);
                    break;
                default:
                    break;
            }
        }
    }
    
    // 0 when the customer-specific price applies, otherwise -1
    private int getSpecificPriorityForField(GenericPrice price, long customerID) throws ServerArchipelException
    {
        // Priority of the customer's active customer-specific list for today; 16 is passed as it
        // stands.
        int customerSpecificListPriority = pdPriceListPerCustomer.getPriorityForActiveCustomerSpecificList(customerID, 16,
                        Date.valueOf(LocalDate.now()));
        // Example: list priority 3 against a price of priority 5 gives 3 < 5, so 0. A list
        // priority of 0 gives -1 unless the price is itself a CustomerServiceEventPrice.
        return price instanceof CustomerServiceEventPrice || isCustomerSpecificListHighestPriority(price, customerSpecificListPriority)
                        ? 0 : -1;
    }

    public Map<Integer, Integer> getSpecificPrioritiesForServiceEventPrices(CustomerGeneral cg) throws ServerArchipelException {
        // Each call repeats the list-priority lookup, so the DAO is queried once per event type.
        int specificPriorityForIncreaseCircInventoryField = getSpecificPriorityForField(cg.getCurrentPrice(1), cg.getID());
        int specificPriorityForDecreaseCircInventoryField = getSpecificPriorityForField(cg.getCurrentPrice(2), cg.getID());

        Map<Integer, Integer> specificPrioritiesMap = new HashMap<>();

        specificPrioritiesMap.put(1, specificPriorityForIncreaseCircInventoryField);
        specificPrioritiesMap.put(2, specificPriorityForDecreaseCircInventoryField);

        return specificPrioritiesMap;
    }

    public Map<Integer, GenericPrice> getCurrentServiceEventPricesMap(long customerId) throws ServerArchipelException {
        var currentDate = Date.valueOf(LocalDate.now());
        Map<Integer, CustomerServiceEventPrice> customerPricePerEventTypeMap = pdCustomerServiceEventPrice.getAllActivePricesFromCustomerSpecificPerEventType(customerId, currentDate);
        Map<Integer, GeneralServiceEventPrice> generalPricePerEventTypeMap = pdGeneralServiceEventPrice.getAllActivePricesFromGeneralPriceListPerEventType(customerId, currentDate);
        Map<Integer, GenericPrice> currentPricePerEventTypeMap = new HashMap<>();
        // The union of both key sets gives a type found in only one map an entry, filled from that
        // one side.
        Set<Integer> allEventTypesKeySet = Stream.of(customerPricePerEventTypeMap.keySet(), generalPricePerEventTypeMap.keySet()).flatMap(Collection::stream).collect(Collectors.toSet());
        for(var eventType: allEventTypesKeySet){
            CustomerServiceEventPrice custServiceEventPrice = customerPricePerEventTypeMap.get(eventType);
            GeneralServiceEventPrice generalServiceEventPrice = generalPricePerEventTypeMap.get(eventType);
            currentPricePerEventTypeMap.put(eventType, calulateCurrentPriceBetween(generalServiceEventPrice, custServiceEventPrice));
        }
        return currentPricePerEventTypeMap;
    }

    public GenericPrice getCurrentServiceEventPrice(long customerId, int eventType) throws ServerArchipelException {
        // Both lookups use the same date, so the general and customer prices are compared for the
        // same day.
        var currentDate = Date.valueOf(LocalDate.now());
        GeneralServiceEventPrice generalServiceEventPrice = pdGeneralServiceEventPrice.getActivePriceFromGeneralPriceList(customerId, eventType, currentDate);
        CustomerServiceEventPrice custServiceEventPrice = pdCustomerServiceEventPrice.getActivePriceFromCustomerSpecific(customerId, eventType, currentDate);
        return calulateCurrentPriceBetween(generalServiceEventPrice, custServiceEventPrice);
    }

    private GenericPrice calulateCurrentPriceBetween(GeneralServiceEventPrice generalServiceEventPrice, CustomerServiceEventPrice custServiceEventPrice) {
        // The customer price wins only with a strictly lower priority number. Customer 1 against
        // general 2 returns the customer price. A tie at 2 returns the general one. Both null
        // returns null.
        if(custServiceEventPrice != null && (generalServiceEventPrice == null || custServiceEventPrice.getPriority() < generalServiceEventPrice.getPriority())){
            return custServiceEventPrice;
        }
        return generalServiceEventPrice;
    }
    
    private boolean isCustomerSpecificListHighestPriority(GenericPrice generalPrice, int customerSpecificListPriority) {
        // A list priority of 0 never counts as highest. Any other value wins against a null price
        // or a price with a higher number.
        return customerSpecificListPriority != 0 && (generalPrice == null || customerSpecificListPriority < generalPrice.getPriority());
    }
}
