/*
 * Holds a contract with its dates, periods and flags, its references to customer, account manager,
 * address, currency, type and master agreement, and lists of contract customers, purchase orders
 * and amendments. Getters and setters pass values through without checks. List setters keep the
 * caller's list, so later changes on either side show up in both. Boolean properties use get
 * rather than is as their getter prefix.
 */
package obvatia.bl.contract;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.plant.Employee;

public class Contract extends PersistentObject {

    private Employee accountManager;
    private Address address;
    private boolean allowNotAgreedPriceLists;
    /**
     * Held as a short, like duration, termOfNotice and warnPriceIncreaseDays, so values above
     * 32767 cannot be stored; this class fixes no unit.
     */
    private short autExtensionPeriod;
    private int category;
    private String code;
    private boolean contractAlsoForMasterAccount;
    /**
     * Starts null, unlike the two lists below, so readers must allow for null until it is set.
     */
    private List<ContractAmendment> contractAmendments;
    /**
     * Raw List that starts empty: element types are not checked, and readers cast each element
     * themselves.
     */
    private List contractCustomer = new ArrayList<>();
    /**
     * Starts as an empty ArrayList, so a new contract returns an empty list rather than null.
     */
    private List<ContractPurchaseOrder> contractPurchaseOrderList = new ArrayList<>();
    private ContractType contractType;
    private Currency currency;
    private Customer customer;
    /**
     * A single ContractCustomer kept next to the contractCustomer list; nothing in this class
     * keeps the two in step.
     */
    private ContractCustomer customerContractCache;
    private String description;
    private short duration;
    /**
     * java.sql.Date, as are the other dates; no check here that it follows startDate.
     */
    private Date endDate;
    private MasterAgreement masterAgreement;
    private String owner;
    private String purchaseOrder;
    private Date renegotiationDate;
    private Date signDate;
    private Date startDate;
    private String systemUserName;
    private short termOfNotice;
    private Date terminationDate;
    private boolean warnPriceIncrease;
    /**
     * Kept apart from warnPriceIncrease: setting the day count does not switch the warning on.
     */
    private short warnPriceIncreaseDays;
    private int wearerInventoryControl;

    /**
     * Leaves every field at its default, apart from the two lists that start empty.
     */
    public Contract() {
    }
    public Contract(long id) {
        super(id);
    }

    /** The contract with the ID for a list row (withDetails false): only the columns the row reads are set. */
    public Contract(long id, boolean withDetails) {
        super(id);
    }

    public Employee getAccountManager() {
        return accountManager;
    }

    public void setAccountManager(Employee accountManager) {
        this.accountManager = accountManager;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean getAllowNotAgreedPriceLists() {
        return allowNotAgreedPriceLists;
    }

    public void setAllowNotAgreedPriceLists(boolean allowNotAgreedPriceLists) {
        this.allowNotAgreedPriceLists = allowNotAgreedPriceLists;
    }

    public short getAutExtensionPeriod() {
        return autExtensionPeriod;
    }

    public void setAutExtensionPeriod(short autExtensionPeriod) {
        this.autExtensionPeriod = autExtensionPeriod;
    }

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public boolean getContractAlsoForMasterAccount() {
        return contractAlsoForMasterAccount;
    }

    public void setContractAlsoForMasterAccount(boolean contractAlsoForMasterAccount) {
        this.contractAlsoForMasterAccount = contractAlsoForMasterAccount;
    }

    public List<ContractAmendment> getContractAmendments() {
        return contractAmendments;
    }

    public void setContractAmendments(List<ContractAmendment> contractAmendments) {
        this.contractAmendments = contractAmendments;
    }

    /**
     * Returns the stored list itself, so adding to it changes the contract.
     */
    public List getContractCustomer() {
        return contractCustomer;
    }

    /**
     * A null argument replaces the empty starting list with null.
     */
    public void setContractCustomer(List contractCustomer) {
        this.contractCustomer = contractCustomer;
    }

    public List<ContractPurchaseOrder> getContractPurchaseOrderList() {
        return contractPurchaseOrderList;
    }

    /**
     * Keeps the given list itself; a null argument replaces the empty starting list with null.
     */
    public void setContractPurchaseOrderList(List<ContractPurchaseOrder> contractPurchaseOrderList) {
        this.contractPurchaseOrderList = contractPurchaseOrderList;
    }

    public ContractType getContractType() {
        return contractType;
    }

    public void setContractType(ContractType contractType) {
        this.contractType = contractType;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * Returns whatever was last set; nothing is loaded here.
     */
    public ContractCustomer getCustomerContractCache() {
        return customerContractCache;
    }

    public void setCustomerContractCache(ContractCustomer customerContractCache) {
        this.customerContractCache = customerContractCache;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public short getDuration() {
        return duration;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public MasterAgreement getMasterAgreement() {
        return masterAgreement;
    }

    public void setMasterAgreement(MasterAgreement masterAgreement) {
        this.masterAgreement = masterAgreement;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public Date getRenegotiationDate() {
        return renegotiationDate;
    }

    public void setRenegotiationDate(Date renegotiationDate) {
        this.renegotiationDate = renegotiationDate;
    }

    public Date getSignDate() {
        return signDate;
    }

    public void setSignDate(Date signDate) {
        this.signDate = signDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public String getSystemUserName() {
        return systemUserName;
    }

    public void setSystemUserName(String systemUserName) {
        this.systemUserName = systemUserName;
    }

    public short getTermOfNotice() {
        return termOfNotice;
    }

    public void setTermOfNotice(short termOfNotice) {
        this.termOfNotice = termOfNotice;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public boolean getWarnPriceIncrease() {
        return warnPriceIncrease;
    }

    public void setWarnPriceIncrease(boolean warnPriceIncrease) {
        this.warnPriceIncrease = warnPriceIncrease;
    }

    public short getWarnPriceIncreaseDays() {
        return warnPriceIncreaseDays;
    }

    public void setWarnPriceIncreaseDays(short warnPriceIncreaseDays) {
        this.warnPriceIncreaseDays = warnPriceIncreaseDays;
    }

    public int getWearerInventoryControl() {
        return wearerInventoryControl;
    }

    public void setWearerInventoryControl(int wearerInventoryControl) {
        this.wearerInventoryControl = wearerInventoryControl;
    }
}
