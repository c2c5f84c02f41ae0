/*
 * Declares the container billing operations for clients: bill lookup, creation and update;
 * customer-specific price lists per price type; general and customer prices of one customer for
 * rent, delivery and return credit; and current-price lookup by date. Its bill methods have the
 * same signatures as those of ContainerBillPerCustomerProcessing, including the flag that opens
 * rent for containers already on site.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.price.GenericPrice;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/** The operations of ContainerBillingMgr that the clients call. */
public interface IContainerBillingMgr {

    List<ContainerBillPerCustomer> getAllContainerBillsPerCustomer(SelectionCriteria sc) throws ServerArchipelException;

    ContainerBillPerCustomer loadContainerBillPerCustomer(long id) throws ServerArchipelException;

    /**
     * currentDate is a long, not a Date. type is a price type such as 13, 14 or 15, as named on
     * the price classes.
     */
    GenericPrice getCurrentContainerPrice(ContainerBillPerCustomer containerBillperCustomer, long currentDate, int type) throws ServerArchipelException;

    /**
     * priceType says which kind of customer price the list holds; parentID in
     * loadCustomerContainerPrices plays the bill's part on the way back.
     */
    void saveCustomerContainerPrices(int priceType, List<CustomerContainerPrice> priceList, ContainerBillPerCustomer contBillperCustomer) throws ServerArchipelException;

    List<CustomerContainerPrice> loadCustomerContainerPrices(int priceType, long parentID) throws ServerArchipelException;

    /**
     * Declares SQLException besides ServerArchipelException, as the processing method does.
     */
    long createContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite) throws ServerArchipelException, SQLException;

    void updateContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite) throws ServerArchipelException, SQLException;

    void deleteCustomerContainerPrice(int priceType, GenericPrice price) throws ServerArchipelException;

    /**
     * Each price kind has a pair of lookups: general prices as GeneralContainerPrice, customer
     * prices as CustomerContainerPrice, both filtered by showOnlyActive.
     */
    List<GeneralContainerPrice> getGeneralContainerRentPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    List<CustomerContainerPrice> getCustomerSpecificContainerRentPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    /**
     * Each update method takes a list of the concrete subclass for its kind, not the common
     * CustomerContainerPrice type.
     */
    void updateCustomerContainerRentPrices(List<CustomerContainerRentPrice> containerRentPricesList) throws ServerArchipelException;

    boolean existBillingLinesForContainerBillPerCustomer(long containerBillPerCustomerID) throws ServerArchipelException;

    List<GeneralContainerPrice> getGeneralContainerDeliveryPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    List<CustomerContainerPrice> getCustomerSpecificContainerDelPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    void updateCustomerContainerDelPrices(List<CustomerContainerDelPrice> updatedPrices) throws ServerArchipelException;

    List<GeneralContainerPrice> getGeneralContainerRetCreditForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    List<CustomerContainerPrice> getCustomerSpecificContainerRetCreditForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException;

    void updateCustomerContainerRetCredit(List<CustomerContainerRetCredit> updatedPrices) throws ServerArchipelException;

    Map<Integer, Integer> getSpecificPriorityForFields(ContainerBillPerCustomer cbpc) throws ServerArchipelException;

    /**
     * Returns a map of the same type as the bill's current-price map, which setCurrentPrice fills
     * with one entry per price type.
     */
    Map<Integer, GenericPrice> getCurrentContainerPrices(ContainerBillPerCustomer cbpc, long currentDate) throws ServerArchipelException;

    /**
     * Takes ids rather than objects.
     */
    int getCountOfActiveContainersOnSiteAtCustomerForContainerType(long customerID, long containerTypeID) throws ServerArchipelException;
}
