package obvatia.bl.customer.containerbilling;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.price.GenericPrice;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.customer.containerbilling.PDContainerCharge;
import obvatia.dal.customer.containerbilling.PDContainerRent;
import obvatia.dal.customer.containerbilling.PDCustomerContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDCustomerContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDCustomerContainerRetCredit;
import obvatia.dal.customer.containerbilling.PDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRetCredit;
import obvatia.dal.delivery.PDContainer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Facade for container billing. Methods marked doCommit commit their work when they return; the
 * rest run under the class-level transactional setting. Most calls hand off to the processing
 * beans, which are fetched from Main on every call.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContainerBillingMgr extends GenericManager implements IContainerBillingMgr {

    private PDContainerRent pdContainerRent;
    private PDGeneralContainerRentPrice pdGeneralContainerRentPrice;
    private PDCustomerContainerRentPrice pdCustomerContainerRentPrice;
    private PDGeneralContainerDelPrice pdGeneralContainerDelPrice;
    private PDCustomerContainerDelPrice pdCustomerContainerDelPrice;
    private PDGeneralContainerRetCredit pdGeneralContainerRetCredit;
    private PDCustomerContainerRetCredit pdCustomerContainerRetCredit;
    private PDContainerCharge pdContainerCharge;
    private PDContainer pdContainer;

    /**
     * Get all records in ContainerBillPerCustomer entity type
     *
     * @param sc
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<ContainerBillPerCustomer> getAllContainerBillsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
        // The object cache is switched on before the lookup so entities loaded while building each
        // bill are reused within this transaction rather than fetched again per row.
        Transaction.startCaching(CacheManager.OBJECTS);
        return Main.getBean(ContainerBillPerCustomerProcessing.class).getAllContainerBillsPerCustomer(sc);
    }

    /**
     * Get the specified record, defined by its ID, in ContainerBillPerCustomer
     * entity type
     *
     * @param id
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public ContainerBillPerCustomer loadContainerBillPerCustomer(long id) throws ServerArchipelException {
        return Main.getBean(ContainerBillPerCustomerProcessing.class).loadContainerBillPerCustomer(id);
    }

    /**
     * Get the currently active price for a specific type of price (rent,
     * delivery, retrieval)
     *
     * @param containerBillperCustomer
     * @param currentDate
     * @param type
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public GenericPrice getCurrentContainerPrice(ContainerBillPerCustomer containerBillperCustomer, long currentDate, int type) throws ServerArchipelException {
        // The epoch-millisecond value is turned into a date before price lookup. A type other than
        // 13, 14 or 15 yields null instead of an error.
        return Main.getBean(ContainerPricesProcessing.class).getCurrentContainerPriceForType(containerBillperCustomer, ABSDateUtils.fromLongToDate(currentDate), type);
    }

    /**
     * Save the customer container prices of specific type for the
     * containerBillPerCustomer object
     *
     * @param priceType
     * @param priceList
     * @param contBillperCustomer
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void saveCustomerContainerPrices(int priceType, List<CustomerContainerPrice> priceList, ContainerBillPerCustomer contBillperCustomer) throws ServerArchipelException {
        // Entries are created, stored or removed according to each entry's db flag; an empty or
        // null list does nothing and commits nothing.
        Main.getBean(ContainerPricesProcessing.class).saveCustomerContainerPrices(priceType, priceList, contBillperCustomer);
    }

    /**
     * Load customer container prices for specific price type by using
     * container-billperCustomer object
     *
     * @param priceType
     * @param parentID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<CustomerContainerPrice> loadCustomerContainerPrices(int priceType, long parentID) throws ServerArchipelException {
        return Main.getBean(ContainerPricesProcessing.class).loadCustomerContainerPrices(priceType, parentID);
    }

    /**
     * Create the record in DB in case of ContainerBillPerCustomer
     *
     * @param cbpc
     * @param startRentForContainersOnSite
     * @return
     * @throws ServerArchipelException
     * @throws SQLException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public long createContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite) throws ServerArchipelException, SQLException {
        // When startRentForContainersOnSite is true, the processing bean may also begin rent for
        // containers already at the customer, inside the same committed transaction.
        return Main.getBean(ContainerBillPerCustomerProcessing.class).createContainerBillPerCustomer(cbpc, startRentForContainersOnSite);
    }

    /**
     * Update the selected record in entity type ContainerBillPerCustomer
     *
     * @param cbpc
     * @param startRentForContainersOnSite
     * @throws ServerArchipelException
     * @throws SQLException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite) throws ServerArchipelException, SQLException {
        Main.getBean(ContainerBillPerCustomerProcessing.class).updateContainerBillPerCustomer(cbpc, startRentForContainersOnSite);
    }

    /**
     * Delete the specified container price of specific type
     *
     * @param priceType
     * @param price
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteCustomerContainerPrice(int priceType, GenericPrice price) throws ServerArchipelException {
        // An unknown price type is silently ignored, so nothing is deleted.
        Main.getBean(ContainerPricesProcessing.class).deleteCustomerPrice(priceType, price);
    }

    /**
     * Load general rent prices related to the customer that are active or
     * not, depending on showOnlyActive parameter
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<GeneralContainerPrice> getGeneralContainerRentPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdGeneralContainerRentPrice.getGeneralContainerRentPricesForCustomer(customerID, showOnlyActive);
    }

    /**
     * Get all customer specific container rent prices for specified customer
     * that are active or not, depending on showOnlyActive parameter
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<CustomerContainerPrice> getCustomerSpecificContainerRentPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdCustomerContainerRentPrice.getCustomerSpecificContainerRentPricesForCustomer(customerID, showOnlyActive);
    }

    /**
     * Update customer specific container rent prices
     *
     * @param containerRentPricesList
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateCustomerContainerRentPrices(List<CustomerContainerRentPrice> containerRentPricesList) throws ServerArchipelException {
        // Each entry is updated one by one within the single committed transaction, so a failure
        // part way leaves the whole batch to the transaction's rollback handling. A null list
        // throws.
        for (CustomerContainerRentPrice crp : containerRentPricesList) {
            genericUpdate(crp);
        }
    }

    /**
     * Check if container rent or container charge billing lines exist for
     * the containerBillPerCustomer
     *
     * @param containerBillPerCustomerID
     * @return
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public boolean existBillingLinesForContainerBillPerCustomer(long containerBillPerCustomerID) throws ServerArchipelException {
        // Short-circuit: the charge table is queried only when no rent line exists. True means at
        // least one billing line exists of either kind.
        return pdContainerRent.existContainerRentForContainerBillPerCustomer(containerBillPerCustomerID) || pdContainerCharge
                .existsContainerChargeForContainerBillPerCustomer(containerBillPerCustomerID);
    }

    /**
     * Get general delivery prices for specified customer
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<GeneralContainerPrice> getGeneralContainerDeliveryPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdGeneralContainerDelPrice.getGeneralContainerDeliveryPricesForCustomer(customerID, showOnlyActive);
    }

    /**
     * Get customer specific delivery prices for specified customer
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<CustomerContainerPrice> getCustomerSpecificContainerDelPricesForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdCustomerContainerDelPrice.getCustomerSpecificContainerDelPricesForCustomer(customerID, showOnlyActive);
    }

    /**
     * Update Customer container delivery prices
     *
     * @param updatedPrices
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateCustomerContainerDelPrices(List<CustomerContainerDelPrice> updatedPrices) throws ServerArchipelException {
        // Same per-entry update pattern as the rent prices; a null list throws.
        for (CustomerContainerDelPrice cdp : updatedPrices) {
            genericUpdate(cdp);
        }
    }

    /**
     * Get general container return credit for specified customer
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<GeneralContainerPrice> getGeneralContainerRetCreditForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdGeneralContainerRetCredit.getGeneralContainerRetCreditForCustomer(customerID, showOnlyActive);
    }

    /**
     * Get customer specific container return credit for specified customer
     *
     * @param customerID
     * @param showOnlyActive
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<CustomerContainerPrice> getCustomerSpecificContainerRetCreditForCustomer(long customerID, boolean showOnlyActive) throws ServerArchipelException {
        return pdCustomerContainerRetCredit.getCustomerSpecificContainerRetCreditForCustomer(customerID, showOnlyActive);
    }

    /**
     * Update container retrieval credit
     *
     * @param updatedPrices
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateCustomerContainerRetCredit(List<CustomerContainerRetCredit> updatedPrices) throws ServerArchipelException {
        // Same per-entry update pattern as the rent prices; a null list throws.
        for (CustomerContainerRetCredit crc : updatedPrices) {
            genericUpdate(crc);
        }
    }

    /**
     * Get map of priority for price fields
     *
     * @param cbpc
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Map<Integer, Integer> getSpecificPriorityForFields(ContainerBillPerCustomer cbpc) throws ServerArchipelException {
        // Keys are the price types 13, 14 and 15; each value is 0 when that price counts as
        // customer specific and -1 otherwise.
        return Main.getBean(ContainerPricesProcessing.class).getSpecificPriorityForFields(cbpc);
    }

    /**
     * Get current container prices
     *
     * @param cbpc
     * @param currentDate
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public Map<Integer, GenericPrice> getCurrentContainerPrices(ContainerBillPerCustomer cbpc, long currentDate) throws ServerArchipelException {
        // The result always holds keys 13, 14 and 15; a value may be null when neither list has an
        // active price.
        return Main.getBean(ContainerPricesProcessing.class).getCurrentContainerPrices(cbpc, ABSDateUtils.fromLongToDate(currentDate));
    }

    /**
     * Get count of active containers of the container type that are on site
     * at the customer
     *
     * @param customerID
     * @param containerTypeID
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public int getCountOfActiveContainersOnSiteAtCustomerForContainerType(long customerID, long containerTypeID) throws ServerArchipelException {
        // Counts only containers that are active and on site for this customer and container type.
        return pdContainer.getCountOfActiveContainersOnSiteAtCustomerForContainerType(customerID, containerTypeID);
    }
}
