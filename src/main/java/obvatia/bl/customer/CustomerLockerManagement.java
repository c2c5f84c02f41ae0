/*
 * Holds a customer's locker settings: rent and service price lists, the integer codes for charging
 * rent and service, a fixed number bank, route list and obligation flags, links to the customer
 * and web user, and a one-character database flag. It is an IPOChild persistent object made only
 * of plain accessors, so no call order is required.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.price.GenericPrice;

public class CustomerLockerManagement extends PersistentObject implements IPOChild {

    /**
     * Both price lists start empty and are returned live. The setters store the given list
     * reference, so a null or shared list replaces the owned one.
     */
    private List<GenericPrice> allRentPrices = new ArrayList<>();
    private List<GenericPrice> allServicePrices = new ArrayList<>();
    /**
     * The charge settings are ints, not booleans, and zero until set. They are not tied to whether
     * the matching price list has entries.
     */
    private int chargeRent;
    private int chargeService;
    private Customer customer;
    /**
     * Held next to the customer object. Neither setter updates the other, so both must be set for
     * them to agree.
     */
    private long customerID;
    private int fixedNumberBank;
    private boolean showLockerOnRouteList;
    private boolean useLockerObligated;
    private long webUserID;
    /**
     * Starts as 'X'; getDbFlag and getDBFlag, with their setters, all use this one field.
     */
    private char dbFlag = 'X';

    public CustomerLockerManagement() {
    }
    public CustomerLockerManagement(long id) {
        super(id);
    }

    public List<GenericPrice> getAllRentPrices() {
        return allRentPrices;
    }

    public void setAllRentPrices(List<GenericPrice> allRentPrices) {
        this.allRentPrices = allRentPrices;
    }

    public List<GenericPrice> getAllServicePrices() {
        return allServicePrices;
    }

    public void setAllServicePrices(List<GenericPrice> allServicePrices) {
        this.allServicePrices = allServicePrices;
    }

    public int getChargeRent() {
        return chargeRent;
    }

    public void setChargeRent(int chargeRent) {
        this.chargeRent = chargeRent;
    }

    public int getChargeService() {
        return chargeService;
    }

    public void setChargeService(int chargeService) {
        this.chargeService = chargeService;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public int getFixedNumberBank() {
        return fixedNumberBank;
    }

    public void setFixedNumberBank(int fixedNumberBank) {
        this.fixedNumberBank = fixedNumberBank;
    }

    public boolean isShowLockerOnRouteList() {
        return showLockerOnRouteList;
    }

    public void setShowLockerOnRouteList(boolean showLockerOnRouteList) {
        this.showLockerOnRouteList = showLockerOnRouteList;
    }

    public boolean isUseLockerObligated() {
        return useLockerObligated;
    }

    public void setUseLockerObligated(boolean useLockerObligated) {
        this.useLockerObligated = useLockerObligated;
    }

    public long getWebUserID() {
        return webUserID;
    }

    public void setWebUserID(long webUserID) {
        this.webUserID = webUserID;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public char getDBFlag() {
        return dbFlag;
    }

    public void setDBFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
