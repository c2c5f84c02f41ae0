package obvatia.bl.customer.containerbilling;

import obvatia.bl.MethodObject;
import obvatia.bl.price.GenericPrice;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.PDPOChild;
import obvatia.dal.customer.containerbilling.PDCustomerContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDCustomerContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDCustomerContainerRetCredit;
import obvatia.dal.customer.containerbilling.PDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRetCredit;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Resolves and persists container prices for three price types, coded 13 (rent), 14 (delivery) and
 * 15 (return credit). Every switch and map here must use the same codes.
 */
@Service
public class ContainerPricesProcessing implements MethodObject {

    private PDGeneralContainerRentPrice pdGeneralContainerRentPrice;

    private PDPriceListPerCustomer pdPriceListPerCustomer;

    private PDCustomerContainerRentPrice pdCustomerContainerRentPrice;

    private PDGeneralContainerDelPrice pdGeneralContainerDelPrice;

    private PDCustomerContainerDelPrice pdCustomerContainerDelPrice;

    private PDGeneralContainerRetCredit pdGeneralContainerRetCredit;

    private PDCustomerContainerRetCredit pdCustomerContainerRetCredit;

    /**
     * Get the current price for customer by checking general and customer
     * specific price lists and comparing their priorities
     *
     * @param containerBillPerCustomer
     * @param date
     * @return
     * @throws ServerArchipelException
     */
    private GenericPrice getCurrentContainerRentPrice(ContainerBillPerCustomer containerBillPerCustomer, java.sql.Date date) throws ServerArchipelException {
        GeneralContainerRentPrice generalContainerRentPrice = pdGeneralContainerRentPrice.getActivePriceFromGeneralPriceList(containerBillPerCustomer.getCustomer()
                .getID(), containerBillPerCustomer.getContainerType().getID(), date);
        // 13 selects the rent kind of customer-specific list. A result of 0 means no active list
        // and disables the customer-specific path.
        int customerSpecificListPriority = pdPriceListPerCustomer.getPriorityForActiveCustomerSpecificList(containerBillPerCustomer.getCustomer()
                .getID(), 13, date);

        // The customer-specific price wins only when its list outranks the general one. If that
        // list holds no active price for the date, the general price is used, and it may be null.
        if (isCustomerSpecificListHighestPriority(generalContainerRentPrice, customerSpecificListPriority)) {
            CustomerContainerRentPrice customerSpecificPrice = pdCustomerContainerRentPrice.getActivePriceFromCustomerSpecific(containerBillPerCustomer.getID(), date);
            if (customerSpecificPrice != null) {
                return customerSpecificPrice;
            }
        }
        return generalContainerRentPrice;
    }

    /**
     * Get the current delivery price for customer by checking general and
     * customer specific price lists and comparing their priorities
     *
     * @param containerBillPerCustomer
     * @param date
     * @return
     * @throws ServerArchipelException
     */
    private GenericPrice getCurrentContainerDeliveryPrice(ContainerBillPerCustomer containerBillPerCustomer, java.sql.Date date) throws ServerArchipelException {
        GeneralContainerDelPrice generalContDeliveryPrice = pdGeneralContainerDelPrice.getActiveContainerDelPriceFromGeneralPriceList(containerBillPerCustomer.getCustomer()
                .getID(), containerBillPerCustomer.getContainerType().getID(), date);
        // 14 selects the delivery list; otherwise the steps match the rent lookup.
        int customerSpecificListPriority = pdPriceListPerCustomer.getPriorityForActiveCustomerSpecificList(containerBillPerCustomer.getCustomer()
                .getID(), 14, date);

        if (isCustomerSpecificListHighestPriority(generalContDeliveryPrice, customerSpecificListPriority)) {
            CustomerContainerDelPrice customerSpecificPrice = pdCustomerContainerDelPrice.getActivePriceFromCustomerSpecific(containerBillPerCustomer.getID(), date);
            if (customerSpecificPrice != null) {
                return customerSpecificPrice;
            }
        }

        return generalContDeliveryPrice;
    }

    /**
     * Get the current return credit for customer by checking general and
     * customer specific price lists and comparing their priorities
     *
     * @param containerBillPerCustomer
     * @param date
     * @return
     * @throws ServerArchipelException
     */
    private GenericPrice getCurrentContainerReturnPrice(ContainerBillPerCustomer containerBillPerCustomer, java.sql.Date date) throws ServerArchipelException {
        GeneralContainerRetCredit generalContainerReturnPrice = pdGeneralContainerRetCredit.getActivePriceFromGeneralPriceList(containerBillPerCustomer.getCustomer()
                .getID(), containerBillPerCustomer.getContainerType().getID(), date);

        // 15 selects the return-credit list; otherwise the steps match the rent lookup.
        int customerSpecificListPriority = pdPriceListPerCustomer.getPriorityForActiveCustomerSpecificList(containerBillPerCustomer.getCustomer()
                .getID(), 15, date);

        if (isCustomerSpecificListHighestPriority(generalContainerReturnPrice, customerSpecificListPriority)) {
            CustomerContainerRetCredit customerSpecificPrice = pdCustomerContainerRetCredit.getActivePriceFromCustomerSpecific(containerBillPerCustomer.getID(), date);
            if (customerSpecificPrice != null) {
                return customerSpecificPrice;
            }
        }

        return generalContainerReturnPrice;
    }

    /**
     * Get the current price for specific containerBillPerCustomer class,
     * corresponding date Input and price type(rent, delivery, retrieval credit)
     *
     * @param containerBillperCustomer
     * @param date
     * @param type
     * @return
     * @throws ServerArchipelException
     */
    public GenericPrice getCurrentContainerPriceForType(ContainerBillPerCustomer containerBillperCustomer, java.sql.Date date, int type) throws ServerArchipelException {
        GenericPrice currentPrice;
        switch (type) {
            case 13:
                currentPrice = getCurrentContainerRentPrice(containerBillperCustomer, date);
                break;
            case 14:
                currentPrice = getCurrentContainerDeliveryPrice(containerBillperCustomer, date);
                break;
            case 15:
                currentPrice = getCurrentContainerReturnPrice(containerBillperCustomer, date);
                break;
            // Unknown types return null rather than throwing, so callers must check for it.
            default:
                currentPrice = null;
                break;
        }
        return currentPrice;
    }

    /**
     * Get the current container price, which is defined depending on general
     * and customer specific price lists
     *
     * @param cbpc
     * @param currentDate
     * @return
     * @throws ServerArchipelException
     */
    public Map<Integer, GenericPrice> getCurrentContainerPrices(ContainerBillPerCustomer cbpc, java.sql.Date currentDate) throws ServerArchipelException {
        Map<Integer, GenericPrice> prices = new HashMap<>();
        prices.put(13, getCurrentContainerRentPrice(cbpc, currentDate));
        prices.put(14, getCurrentContainerDeliveryPrice(cbpc, currentDate));
        prices.put(15, getCurrentContainerReturnPrice(cbpc, currentDate));
        return prices;
    }

    /**
     * Check whether the price field is customer specific, by checking the
     * price class and comparing priorities of general and customer specific
     * price lists
     *
     * @param price
     * @param type
     * @param customerID
     * @return 0 if the field is customer specific, otherwise -1
     * @throws ServerArchipelException
     */
    private int getSpecificPriorityForField(GenericPrice price, int type, long customerID) throws ServerArchipelException {
        // Priority is judged against today's date, not the bill's date, so the answer can change
        // from one day to the next.
        int customerSpecificListPriority = pdPriceListPerCustomer.getPriorityForActiveCustomerSpecificList(customerID, type, Date.valueOf(LocalDate.now()));
        // Any customer-specific price class counts as specific whatever the priorities. A general
        // price counts only if a customer list would outrank it.
        if (!(price instanceof CustomerContainerRentPrice) && !(price instanceof CustomerContainerDelPrice) && !(price instanceof CustomerContainerRetCredit)
                && !isCustomerSpecificListHighestPriority(price, customerSpecificListPriority)) {
            return -1;
        }
        return 0;
    }

    /**
     * Get a map of next elements: containerRentSpecific field,
     * containerDelSpecific field and containerRetSpecific fields
     *
     * @param cbpc
     * @return
     * @throws ServerArchipelException
     */
    public Map<Integer, Integer> getSpecificPriorityForFields(ContainerBillPerCustomer cbpc) throws ServerArchipelException {
        Map<Integer, Integer> map = new HashMap<>();
        map.put(13,
                getSpecificPriorityForField(cbpc.getCurrentPrice(13), 13, cbpc
                        .getCustomer().getID()));
        map.put(14,
                getSpecificPriorityForField(cbpc.getCurrentPrice(14), 14, cbpc
                        .getCustomer().getID()));
        map.put(15,
                getSpecificPriorityForField(cbpc.getCurrentPrice(15), 15, cbpc
                        .getCustomer().getID()));
        return map;
    }

    /**
     * Compare the priority of customer specific price list and general price
     * list and return if customer specific price list has the highest priority
     *
     * @param generalPrice
     * @param customerSpecificListPriority
     * @return true if customerSpecificListPriority is not 0 and either there
     * is no general price or customerSpecificListPriority is less than the
     * general price priority
     */
    private boolean isCustomerSpecificListHighestPriority(GenericPrice generalPrice, int customerSpecificListPriority) {
        // A lower number means a higher priority. Example: customer list 2 against general price 5
        // is true, against 2 is false. Priority 0 always means false, and a missing general price
        // with any non-zero priority means true.
        return customerSpecificListPriority != 0
                && (generalPrice == null || customerSpecificListPriority < generalPrice.getPriority());
    }

    /**
     * Save the customer container prices for specific container-bill-per
     * customer object
     *
     * @param priceType
     * @param pricesList
     * @param contBillPerCustomer
     * @throws ServerArchipelException
     */
    public void saveCustomerContainerPrices(int priceType, List<CustomerContainerPrice> pricesList, ContainerBillPerCustomer contBillPerCustomer) throws ServerArchipelException {
        if (pricesList != null && !pricesList.isEmpty()) {
            IPersistenceDelegate pd = getPricePDForType(priceType);
            // Every entry is linked to the parent bill first, including entries about to be
            // deleted, so created and stored rows point at this bill.
            pricesList.forEach(l -> l.setContainerBillperCustomer(contBillPerCustomer));
            for (CustomerContainerPrice custContainerPrice : pricesList) {
                if (pd != null) {
                    switch (custContainerPrice.getDbFlag()) {
                        case 'I':
                            pd.create(custContainerPrice);
                            break;
                        case 'U':
                            pd.store(custContainerPrice);
                            break;
                        case 'D':
                            pd.remove(custContainerPrice.getID());
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Get Persistent delegate object for corresponding type of price
     *
     * @param priceType
     * @return
     */
    private IPersistenceDelegate<? extends CustomerContainerPrice> getPricePDForType(int priceType) {
        PDPOChild pd;
        switch (priceType) {
            case 13:
                pd = pdCustomerContainerRentPrice;
                break;
            case 14:
                pd = pdCustomerContainerDelPrice;
                break;
            case 15:
                pd = pdCustomerContainerRetCredit;
                break;
            default:
                pd = null;
                break;
        }
        return pd;
    }

    /**
     * Load customer container prices of specific price type by using
     * parentClassID
     *
     * @param priceType
     * @param parentID
     * @return list of Customer container prices
     * @throws ServerArchipelException
     */
    public List<CustomerContainerPrice> loadCustomerContainerPrices(int priceType, long parentID) throws ServerArchipelException {
        List list;
        switch (priceType) {
            case 13:
                // The result is copied into a new list so callers can change it; for unknown types
                // the returned empty list cannot be changed.
                list = new ArrayList(pdCustomerContainerRentPrice.loadAll(parentID));
                break;
            case 14:
                list = new ArrayList(pdCustomerContainerDelPrice.loadAll(parentID));
                break;
            case 15:
                list = new ArrayList(pdCustomerContainerRetCredit.loadAll(parentID));
                break;
            default:
                list = Collections.emptyList();
                break;
        }
        return list;
    }

    /**
     * Create Customer specific prices(rent prices, delivery prices, retrieval
     * credit) for containerBillPerCustomer object
     *
     * @param containerBillPerCustomer
     * @throws SQLException
     */
    public void createCustomerContainerPrices(ContainerBillPerCustomer containerBillPerCustomer) throws SQLException {
        // The casts assume getAllPrices returns instances of the matching customer class for each
        // type; otherwise a ClassCastException is thrown. Each price gets the ID returned by its
        // insert, so the bill must already have its own ID.
        List<GenericPrice> customerContainerRentPrices = containerBillPerCustomer.getAllPrices(13);
        if (customerContainerRentPrices != null && !customerContainerRentPrices.isEmpty()) {
            for (GenericPrice price : customerContainerRentPrices) {
                price.setID(pdCustomerContainerRentPrice.createCustomerContainerRentPrice((CustomerContainerRentPrice) price, containerBillPerCustomer.getID()));
            }
        }

        List<GenericPrice> customerContainerDelPrices = containerBillPerCustomer.getAllPrices(14);
        if (customerContainerDelPrices != null && !customerContainerDelPrices.isEmpty()) {
            for (GenericPrice price : customerContainerDelPrices) {
                price.setID(pdCustomerContainerDelPrice.createCustomerContainerDelPrice((CustomerContainerDelPrice) price, containerBillPerCustomer.getID()));
            }
        }

        List<GenericPrice> customerContainerRetPrices = containerBillPerCustomer.getAllPrices(15);
        if (customerContainerRetPrices != null && !customerContainerRetPrices.isEmpty()) {
            for (GenericPrice price : customerContainerRetPrices) {
                price.setID(pdCustomerContainerRetCredit.createCustomerContainerRetCredit((CustomerContainerRetCredit) price, containerBillPerCustomer.getID()));
            }
        }
    }

    /**
     * Delete corresponding price of specific price type
     *
     * @param priceType
     * @param price
     * @throws ServerArchipelException
     */
    public void deleteCustomerPrice(int priceType, GenericPrice price) throws ServerArchipelException {
        IPersistenceDelegate<? extends CustomerContainerPrice> pd = getPricePDForType(priceType);
        if (pd != null) {
            // A null price throws; an unknown type removes nothing.
            pd.remove(price.getID());
        }
    }
}
