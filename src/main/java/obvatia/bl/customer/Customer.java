/*
 * Holds one customer's settings as a large persistent record: names and contact data, dates and an
 * active flag, addresses, currencies, billing, delivery and garment options, and links to many
 * related objects, mostly plain fields with accessors and no checks. The few methods with logic
 * derive values from stored fields: the delivery-day checks map a date to a day number and look
 * for it in the linen or garment list, makeCustomerLink copies ID, number and name into a new
 * link, and addCogPrice and getMinimumInvoiceAmount read single fields. No code keeps related
 * fields consistent with each other, so callers must set them together.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.States;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.util.ABSDateUtils;

public class Customer extends PersistentObject {

    /**
     * False for a new instance; only setActive and the widest constructor change it, and it is not
     * tied to dateActive or dateInactive.
     */
    private boolean active;
    /**
     * Null unless set; no constructor fills it.
     */
    private CustomerResidentialSettings customerResidentialSettings;
    private Date addFlagStartDate;
    /**
     * Stored next to the delivery-day lists, but adding a day does not set these flags; callers
     * set them themselves.
     */
    private boolean addedNewGarmentDeliveryDay;
    private boolean addedNewLinenDeliveryDay;
    /**
     * Raw lists that start empty; element types are not checked, so readers cast each element.
     */
    private List allDeliverySchemes = new ArrayList<>();
    private List allSpecialCharges = new ArrayList<>();
    /**
     * The int settings here default to 0 when not set, and this class does not interpret their
     * values.
     */
    private int allocationMethod;
    private boolean bulkDelivery;
    private boolean chargeLossCharge;
    /**
     * Read by addCogPrice: any value above 0 makes it return true.
     */
    private int chargeRepairCog;
    private int chargeRepairs;
    private boolean chargeWashFirstIssue;
    /**
     * cityTaxAuthority and countyTaxAuthority share the type CityCounty but are separate fields;
     * setting one leaves the other unchanged.
     */
    private CityCounty cityTaxAuthority;
    private LabelLayout codeLabelLayout;
    /**
     * commonCustomer, otherCustomer and relatedCustomer are separate references of the same type;
     * each is null until set, and none is checked against this customer.
     */
    private Customer commonCustomer;
    private CommunicationMethod communicationMethod;
    private int consignmentNoteLevel;
    private double contractCoefficient;
    private int contractPurchaseOrderType;
    private int contractUsage;
    private long contractWeeksLeft;
    private boolean correctOverDeliveries;
    private boolean correctShortages;
    private Country country;
    private CityCounty countyTaxAuthority;
    private CreditCardChargeSchedule creditCardChargeSchedule;
    /**
     * currency and invoiceCurrency are independent; setting one leaves the other as it was,
     * including null.
     */
    private Currency currency;
    private long custInterfaceID;
    private CustomerBillingInfo customerBillingInfo;
    /**
     * Unlike the delivery-day lists, this one starts null, so callers test for null before
     * iterating or adding.
     */
    private List<CustomerContainerType> customerContainerTypes;
    private CustomerExtraInfo customerExtraInfo;
    private CustomerGeneral customerGeneral;
    private CustomerInternetOptions customerInternetOptions;
    private CustomerLockerManagement customerLockerManagement;
    private CustomerPurchaseOrder customerPurchaseOrder;
    private int customerRelated;
    /**
     * Typed only as PersistentObject, so readers cast it to the concrete type that was stored.
     */
    private PersistentObject customerStockChargeInfo;
    private int customerType;
    /**
     * A java.sql.Date, as are the other date fields; the delivery checks take a java.util.Date and
     * convert it themselves.
     */
    private Date dateActive;
    private Date dateInactive;
    private Debtor debtor;
    /**
     * defaultBU and defaultInvoiceBU are separate references of the same type; either may be null
     * while the other is set.
     */
    private BusinessUnit defaultBU;
    private BusinessUnit defaultInvoiceBU;
    private boolean deliveryNoteWithPrices;
    private int delnoteForBulkputupItems;
    private boolean directInvAllServices;
    private boolean directInvDeliveries;
    /**
     * Its accessors are getEMail and setEMail, so JavaBeans introspection names the property
     * EMail, not eMail.
     */
    private String eMail;
    private String emblemSpecification;
    private String extraname1;
    private String extraname2;
    private String faxNo;
    /**
     * firstDaysGrade, firstIssueGrade and qualityGrade are three separate QualityGrade references,
     * each null until set.
     */
    private QualityGrade firstDaysGrade;
    private QualityGrade firstIssueGrade;
    /**
     * Starts empty; isDeliveredGarmOnDate and isBilledGarmOnDate scan it, and after
     * setGarmentDeliveryDays(null) both return false.
     */
    private List<DeliveryDay> garmentDeliveryDays = new ArrayList<>();
    private int garmentInsurance;
    private int garmentRentSpecification;
    private boolean hasRagReasons;
    private boolean hasReasonCodes;
    private long ilnNumber;
    private boolean inOutscanConfirmDept;
    private int insurancePriceType;
    /**
     * invoiceAddress and visitAddress are separate references; nothing copies one into the other.
     */
    private Address invoiceAddress;
    private obvatia.bl.billing.CustomerBillingComment invoiceComment;
    private Currency invoiceCurrency;
    private InvoiceFrequency invoiceFrequency;
    private Language language;
    private String legacyCustomerNumber;
    private String legalName;
    /**
     * Starts empty; isDeliveredLinenOnDate and isBilledLinenOnDate scan it, and after
     * setLinenDeliveryDays(null) both return false.
     */
    private List<DeliveryDay> linenDeliveryDays = new ArrayList<>();
    private int linenReduceFactor;
    private boolean lockerManagement;
    private LostBusiness lostBusiness;
    private MarketSegment marketSegment;
    /**
     * The masterAccount reference is stored apart from the ownMasterAccount and useMasterAccount
     * settings, and no code here keeps the three consistent.
     */
    private MasterAccount masterAccount;
    private String name;
    private LabelLayout nameLabelLayout;
    private Date newCutOffDate;
    /**
     * Read by getNumber, getCustomerNumber and makeCustomerLink; the two- and three-argument
     * constructors set it, and it is 0 otherwise.
     */
    private long number;
    private StockRoom orderingStockRoom;
    private Customer otherCustomer;
    private int outscanConfirmDeptCPChange;
    private boolean outscanConfirmWearerChange;
    private boolean ownMasterAccount;
    private int ownedContainer;
    private int paymentMethod;
    private int paymentType;
    private int phasedDeliverySalesNotes;
    private int phasedDeliveryWO;
    private String phoneNo;
    private PlantDepartment plantDepartment;
    private String pnNumber;
    /**
     * Starts empty, like the linen and garment lists, but none of the date checks reads it.
     */
    private List<DeliveryDay> pwbDeliveryDays = new ArrayList<>();
    private QualityGrade qualityGrade;
    private Customer relatedCustomer;
    private String remark;
    private int rentPeriod;
    private int returnGarments;
    private boolean returnedToStockItems;
    private SalesArea salesArea;
    private String scansOnDeliveryNote;
    private String searchName;
    private int sendInvoiceTo;
    private String sortCustomer;
    private int splitInvoices;
    private int standardQtyDefinition;
    private States states;
    /**
     * suppressPrintDelNote and suppressPrintDelNoteBatch are independent flags; setting one does
     * not change the other.
     */
    private boolean suppressPrintDelNote;
    private boolean suppressPrintDelNoteBatch;
    private boolean swingSuitDelivery;
    private boolean taxable;
    private long transferId;
    private int useMasterAccount;
    private boolean useProdSizeSurchargePricing;
    private boolean usesBundles;
    private boolean usesGarmentDispenser;
    private Address visitAddress;
    private boolean wearerGarmentsBudget;

    /**
     * Leaves every field at its default: false, 0 or null, except the delivery-day and raw lists,
     * which start empty.
     */
    public Customer() {
    }
    /**
     * Sets only the inherited ID; useful where a reference needs nothing but the key, as in
     * CostCenterSpecialChargeProcessor.
     */
    public Customer(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public Date getAddFlagStartDate() {
        return addFlagStartDate;
    }

    public void setAddFlagStartDate(Date addFlagStartDate) {
        this.addFlagStartDate = addFlagStartDate;
    }

    public boolean isAddedNewGarmentDeliveryDay() {
        return addedNewGarmentDeliveryDay;
    }

    public void setAddedNewGarmentDeliveryDay(boolean addedNewGarmentDeliveryDay) {
        this.addedNewGarmentDeliveryDay = addedNewGarmentDeliveryDay;
    }

    public boolean isAddedNewLinenDeliveryDay() {
        return addedNewLinenDeliveryDay;
    }

    public void setAddedNewLinenDeliveryDay(boolean addedNewLinenDeliveryDay) {
        this.addedNewLinenDeliveryDay = addedNewLinenDeliveryDay;
    }

    /**
     * Returns the live list, so additions through it change this customer.
     */
    public List getAllDeliverySchemes() {
        return allDeliverySchemes;
    }

    /**
     * Replaces the list with the caller's own instance; later changes the caller makes to that
     * list show here.
     */
    public void setAllDeliverySchemes(List allDeliverySchemes) {
        this.allDeliverySchemes = allDeliverySchemes;
    }

    /**
     * Returns the live raw list; its elements are untyped, so readers cast them.
     */
    public List getAllSpecialCharges() {
        return allSpecialCharges;
    }

    public void setAllSpecialCharges(List allSpecialCharges) {
        this.allSpecialCharges = allSpecialCharges;
    }

    public int getAllocationMethod() {
        return allocationMethod;
    }

    public void setAllocationMethod(int allocationMethod) {
        this.allocationMethod = allocationMethod;
    }

    public boolean isBulkDelivery() {
        return bulkDelivery;
    }

    public void setBulkDelivery(boolean bulkDelivery) {
        this.bulkDelivery = bulkDelivery;
    }

    public boolean isChargeLossCharge() {
        return chargeLossCharge;
    }

    public void setChargeLossCharge(boolean chargeLossCharge) {
        this.chargeLossCharge = chargeLossCharge;
    }

    /**
     * Also consulted by addCogPrice, which tests only whether the value is above 0.
     */
    public int getChargeRepairCog() {
        return chargeRepairCog;
    }

    public void setChargeRepairCog(int chargeRepairCog) {
        this.chargeRepairCog = chargeRepairCog;
    }

    public int getChargeRepairs() {
        return chargeRepairs;
    }

    public void setChargeRepairs(int chargeRepairs) {
        this.chargeRepairs = chargeRepairs;
    }

    public boolean isChargeWashFirstIssue() {
        return chargeWashFirstIssue;
    }

    public void setChargeWashFirstIssue(boolean chargeWashFirstIssue) {
        this.chargeWashFirstIssue = chargeWashFirstIssue;
    }

    public CityCounty getCityTaxAuthority() {
        return cityTaxAuthority;
    }

    public void setCityTaxAuthority(CityCounty cityTaxAuthority) {
        this.cityTaxAuthority = cityTaxAuthority;
    }

    public LabelLayout getCodeLabelLayout() {
        return codeLabelLayout;
    }

    public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
        this.codeLabelLayout = codeLabelLayout;
    }

    /**
     * May return null; the linked customer is whatever instance was last set and is not loaded
     * here.
     */
    public Customer getCommonCustomer() {
        return commonCustomer;
    }

    public void setCommonCustomer(Customer commonCustomer) {
        this.commonCustomer = commonCustomer;
    }

    public CommunicationMethod getCommunicationMethod() {
        return communicationMethod;
    }

    public void setCommunicationMethod(CommunicationMethod communicationMethod) {
        this.communicationMethod = communicationMethod;
    }

    public int getConsignmentNoteLevel() {
        return consignmentNoteLevel;
    }

    public void setConsignmentNoteLevel(int consignmentNoteLevel) {
        this.consignmentNoteLevel = consignmentNoteLevel;
    }

    public double getContractCoefficient() {
        return contractCoefficient;
    }

    public void setContractCoefficient(double contractCoefficient) {
        this.contractCoefficient = contractCoefficient;
    }

    public int getContractPurchaseOrderType() {
        return contractPurchaseOrderType;
    }

    public void setContractPurchaseOrderType(int contractPurchaseOrderType) {
        this.contractPurchaseOrderType = contractPurchaseOrderType;
    }

    public int getContractUsage() {
        return contractUsage;
    }

    public void setContractUsage(int contractUsage) {
        this.contractUsage = contractUsage;
    }

    public long getContractWeeksLeft() {
        return contractWeeksLeft;
    }

    public void setContractWeeksLeft(long contractWeeksLeft) {
        this.contractWeeksLeft = contractWeeksLeft;
    }

    public boolean isCorrectOverDeliveries() {
        return correctOverDeliveries;
    }

    public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
        this.correctOverDeliveries = correctOverDeliveries;
    }

    public boolean isCorrectShortages() {
        return correctShortages;
    }

    public void setCorrectShortages(boolean correctShortages) {
        this.correctShortages = correctShortages;
    }

    /**
     * Null until set; setting a country does not set currency from the country's default currency.
     */
    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public CityCounty getCountyTaxAuthority() {
        return countyTaxAuthority;
    }

    public void setCountyTaxAuthority(CityCounty countyTaxAuthority) {
        this.countyTaxAuthority = countyTaxAuthority;
    }

    public CreditCardChargeSchedule getCreditCardChargeSchedule() {
        return creditCardChargeSchedule;
    }

    public void setCreditCardChargeSchedule(CreditCardChargeSchedule creditCardChargeSchedule) {
        this.creditCardChargeSchedule = creditCardChargeSchedule;
    }

    /**
     * Independent of getInvoiceCurrency; either may be null while the other is set.
     */
    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public long getCustInterfaceID() {
        return custInterfaceID;
    }

    public void setCustInterfaceID(long custInterfaceID) {
        this.custInterfaceID = custInterfaceID;
    }

    public CustomerBillingInfo getCustomerBillingInfo() {
        return customerBillingInfo;
    }

    public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo) {
        this.customerBillingInfo = customerBillingInfo;
    }

    /**
     * May return null, since the field starts without a list.
     */
    public List<CustomerContainerType> getCustomerContainerTypes() {
        return customerContainerTypes;
    }

    /**
     * Stores the caller's list, and null is accepted.
     */
    public void setCustomerContainerTypes(List<CustomerContainerType> customerContainerTypes) {
        this.customerContainerTypes = customerContainerTypes;
    }

    public CustomerExtraInfo getCustomerExtraInfo() {
        return customerExtraInfo;
    }

    public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo) {
        this.customerExtraInfo = customerExtraInfo;
    }

    public CustomerGeneral getCustomerGeneral() {
        return customerGeneral;
    }

    public void setCustomerGeneral(CustomerGeneral customerGeneral) {
        this.customerGeneral = customerGeneral;
    }

    public CustomerInternetOptions getCustomerInternetOptions() {
        return customerInternetOptions;
    }

    public void setCustomerInternetOptions(CustomerInternetOptions customerInternetOptions) {
        this.customerInternetOptions = customerInternetOptions;
    }

    public CustomerLockerManagement getCustomerLockerManagement() {
        return customerLockerManagement;
    }

    public void setCustomerLockerManagement(CustomerLockerManagement customerLockerManagement) {
        this.customerLockerManagement = customerLockerManagement;
    }

    public CustomerPurchaseOrder getCustomerPurchaseOrder() {
        return customerPurchaseOrder;
    }

    public void setCustomerPurchaseOrder(CustomerPurchaseOrder customerPurchaseOrder) {
        this.customerPurchaseOrder = customerPurchaseOrder;
    }

    public int getCustomerRelated() {
        return customerRelated;
    }

    public void setCustomerRelated(int customerRelated) {
        this.customerRelated = customerRelated;
    }

    public PersistentObject getCustomerStockChargeInfo() {
        return customerStockChargeInfo;
    }

    public void setCustomerStockChargeInfo(PersistentObject customerStockChargeInfo) {
        this.customerStockChargeInfo = customerStockChargeInfo;
    }

    public int getCustomerType() {
        return customerType;
    }

    public void setCustomerType(int customerType) {
        this.customerType = customerType;
    }

    /**
     * Not derived from isActive; both dates and the flag are set separately.
     */
    public Date getDateActive() {
        return dateActive;
    }

    public void setDateActive(Date dateActive) {
        this.dateActive = dateActive;
    }

    public Date getDateInactive() {
        return dateInactive;
    }

    public void setDateInactive(Date dateInactive) {
        this.dateInactive = dateInactive;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public BusinessUnit getDefaultBU() {
        return defaultBU;
    }

    public void setDefaultBU(BusinessUnit defaultBU) {
        this.defaultBU = defaultBU;
    }

    public BusinessUnit getDefaultInvoiceBU() {
        return defaultInvoiceBU;
    }

    public void setDefaultInvoiceBU(BusinessUnit defaultInvoiceBU) {
        this.defaultInvoiceBU = defaultInvoiceBU;
    }

    public boolean isDeliveryNoteWithPrices() {
        return deliveryNoteWithPrices;
    }

    public void setDeliveryNoteWithPrices(boolean deliveryNoteWithPrices) {
        this.deliveryNoteWithPrices = deliveryNoteWithPrices;
    }

    public int getDelnoteForBulkputupItems() {
        return delnoteForBulkputupItems;
    }

    public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems) {
        this.delnoteForBulkputupItems = delnoteForBulkputupItems;
    }

    public boolean isDirectInvAllServices() {
        return directInvAllServices;
    }

    public void setDirectInvAllServices(boolean directInvAllServices) {
        this.directInvAllServices = directInvAllServices;
    }

    public boolean isDirectInvDeliveries() {
        return directInvDeliveries;
    }

    public void setDirectInvDeliveries(boolean directInvDeliveries) {
        this.directInvDeliveries = directInvDeliveries;
    }

    /**
     * The JavaBeans property name taken from this pair is EMail.
     */
    public String getEMail() {
        return eMail;
    }

    public void setEMail(String eMail) {
        this.eMail = eMail;
    }

    public String getEmblemSpecification() {
        return emblemSpecification;
    }

    public void setEmblemSpecification(String emblemSpecification) {
        this.emblemSpecification = emblemSpecification;
    }

    public String getExtraname1() {
        return extraname1;
    }

    public void setExtraname1(String extraname1) {
        this.extraname1 = extraname1;
    }

    public String getExtraname2() {
        return extraname2;
    }

    public void setExtraname2(String extraname2) {
        this.extraname2 = extraname2;
    }

    public String getFaxNo() {
        return faxNo;
    }

    public void setFaxNo(String faxNo) {
        this.faxNo = faxNo;
    }

    public QualityGrade getFirstDaysGrade() {
        return firstDaysGrade;
    }

    public void setFirstDaysGrade(QualityGrade firstDaysGrade) {
        this.firstDaysGrade = firstDaysGrade;
    }

    public QualityGrade getFirstIssueGrade() {
        return firstIssueGrade;
    }

    public void setFirstIssueGrade(QualityGrade firstIssueGrade) {
        this.firstIssueGrade = firstIssueGrade;
    }

    /**
     * Returns the live list, so a day added through it counts in the next garment date check.
     */
    public List<DeliveryDay> getGarmentDeliveryDays() {
        return garmentDeliveryDays;
    }

    /**
     * Stores the caller's list; null makes the garment date checks return false rather than
     * throwing.
     */
    public void setGarmentDeliveryDays(List<DeliveryDay> garmentDeliveryDays) {
        this.garmentDeliveryDays = garmentDeliveryDays;
    }

    public int getGarmentInsurance() {
        return garmentInsurance;
    }

    public void setGarmentInsurance(int garmentInsurance) {
        this.garmentInsurance = garmentInsurance;
    }

    public int getGarmentRentSpecification() {
        return garmentRentSpecification;
    }

    public void setGarmentRentSpecification(int garmentRentSpecification) {
        this.garmentRentSpecification = garmentRentSpecification;
    }

    public boolean isHasRagReasons() {
        return hasRagReasons;
    }

    public void setHasRagReasons(boolean hasRagReasons) {
        this.hasRagReasons = hasRagReasons;
    }

    public boolean isHasReasonCodes() {
        return hasReasonCodes;
    }

    public void setHasReasonCodes(boolean hasReasonCodes) {
        this.hasReasonCodes = hasReasonCodes;
    }

    public long getIlnNumber() {
        return ilnNumber;
    }

    public void setIlnNumber(long ilnNumber) {
        this.ilnNumber = ilnNumber;
    }

    public boolean isInOutscanConfirmDept() {
        return inOutscanConfirmDept;
    }

    public void setInOutscanConfirmDept(boolean inOutscanConfirmDept) {
        this.inOutscanConfirmDept = inOutscanConfirmDept;
    }

    public int getInsurancePriceType() {
        return insurancePriceType;
    }

    public void setInsurancePriceType(int insurancePriceType) {
        this.insurancePriceType = insurancePriceType;
    }

    public Address getInvoiceAddress() {
        return invoiceAddress;
    }

    public void setInvoiceAddress(Address invoiceAddress) {
        this.invoiceAddress = invoiceAddress;
    }

    public obvatia.bl.billing.CustomerBillingComment getInvoiceComment() {
        return invoiceComment;
    }

    public void setInvoiceComment(obvatia.bl.billing.CustomerBillingComment invoiceComment) {
        this.invoiceComment = invoiceComment;
    }

    /**
     * Separate from getCurrency; nothing falls back to the other when this is null.
     */
    public Currency getInvoiceCurrency() {
        return invoiceCurrency;
    }

    public void setInvoiceCurrency(Currency invoiceCurrency) {
        this.invoiceCurrency = invoiceCurrency;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public String getLegacyCustomerNumber() {
        return legacyCustomerNumber;
    }

    public void setLegacyCustomerNumber(String legacyCustomerNumber) {
        this.legacyCustomerNumber = legacyCustomerNumber;
    }

    public String getLegalName() {
        return legalName;
    }

    public void setLegalName(String legalName) {
        this.legalName = legalName;
    }

    /**
     * Returns the live list, so a day added through it counts in the next linen date check.
     */
    public List<DeliveryDay> getLinenDeliveryDays() {
        return linenDeliveryDays;
    }

    /**
     * Stores the caller's list; null makes the linen date checks return false rather than
     * throwing.
     */
    public void setLinenDeliveryDays(List<DeliveryDay> linenDeliveryDays) {
        this.linenDeliveryDays = linenDeliveryDays;
    }

    public int getLinenReduceFactor() {
        return linenReduceFactor;
    }

    public void setLinenReduceFactor(int linenReduceFactor) {
        this.linenReduceFactor = linenReduceFactor;
    }

    public boolean isLockerManagement() {
        return lockerManagement;
    }

    public void setLockerManagement(boolean lockerManagement) {
        this.lockerManagement = lockerManagement;
    }

    public LostBusiness getLostBusiness() {
        return lostBusiness;
    }

    public void setLostBusiness(LostBusiness lostBusiness) {
        this.lostBusiness = lostBusiness;
    }

    public MarketSegment getMarketSegment() {
        return marketSegment;
    }

    public void setMarketSegment(MarketSegment marketSegment) {
        this.marketSegment = marketSegment;
    }

    public MasterAccount getMasterAccount() {
        return masterAccount;
    }

    public void setMasterAccount(MasterAccount masterAccount) {
        this.masterAccount = masterAccount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LabelLayout getNameLabelLayout() {
        return nameLabelLayout;
    }

    public void setNameLabelLayout(LabelLayout nameLabelLayout) {
        this.nameLabelLayout = nameLabelLayout;
    }

    public Date getNewCutOffDate() {
        return newCutOffDate;
    }

    public void setNewCutOffDate(Date newCutOffDate) {
        this.newCutOffDate = newCutOffDate;
    }

    /**
     * Same field as getCustomerNumber.
     */
    public long getNumber() {
        return number;
    }

    /**
     * Also changes what getCustomerNumber and later makeCustomerLink calls return.
     */
    public void setNumber(long number) {
        this.number = number;
    }

    public StockRoom getOrderingStockRoom() {
        return orderingStockRoom;
    }

    public void setOrderingStockRoom(StockRoom orderingStockRoom) {
        this.orderingStockRoom = orderingStockRoom;
    }

    public Customer getOtherCustomer() {
        return otherCustomer;
    }

    public void setOtherCustomer(Customer otherCustomer) {
        this.otherCustomer = otherCustomer;
    }

    public int getOutscanConfirmDeptCPChange() {
        return outscanConfirmDeptCPChange;
    }

    public void setOutscanConfirmDeptCPChange(int outscanConfirmDeptCPChange) {
        this.outscanConfirmDeptCPChange = outscanConfirmDeptCPChange;
    }

    public boolean isOutscanConfirmWearerChange() {
        return outscanConfirmWearerChange;
    }

    public void setOutscanConfirmWearerChange(boolean outscanConfirmWearerChange) {
        this.outscanConfirmWearerChange = outscanConfirmWearerChange;
    }

    public boolean isOwnMasterAccount() {
        return ownMasterAccount;
    }

    public void setOwnMasterAccount(boolean ownMasterAccount) {
        this.ownMasterAccount = ownMasterAccount;
    }

    public int getOwnedContainer() {
        return ownedContainer;
    }

    public void setOwnedContainer(int ownedContainer) {
        this.ownedContainer = ownedContainer;
    }

    public int getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(int paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public int getPhasedDeliverySalesNotes() {
        return phasedDeliverySalesNotes;
    }

    public void setPhasedDeliverySalesNotes(int phasedDeliverySalesNotes) {
        this.phasedDeliverySalesNotes = phasedDeliverySalesNotes;
    }

    public int getPhasedDeliveryWO() {
        return phasedDeliveryWO;
    }

    public void setPhasedDeliveryWO(int phasedDeliveryWO) {
        this.phasedDeliveryWO = phasedDeliveryWO;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public PlantDepartment getPlantDepartment() {
        return plantDepartment;
    }

    public void setPlantDepartment(PlantDepartment plantDepartment) {
        this.plantDepartment = plantDepartment;
    }

    public String getPnNumber() {
        return pnNumber;
    }

    public void setPnNumber(String pnNumber) {
        this.pnNumber = pnNumber;
    }

    /**
     * Returns the live list; the date checks never read it.
     */
    public List<DeliveryDay> getPwbDeliveryDays() {
        return pwbDeliveryDays;
    }

    public void setPwbDeliveryDays(List<DeliveryDay> pwbDeliveryDays) {
        this.pwbDeliveryDays = pwbDeliveryDays;
    }

    public QualityGrade getQualityGrade() {
        return qualityGrade;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
        this.qualityGrade = qualityGrade;
    }

    public Customer getRelatedCustomer() {
        return relatedCustomer;
    }

    public void setRelatedCustomer(Customer relatedCustomer) {
        this.relatedCustomer = relatedCustomer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRentPeriod() {
        return rentPeriod;
    }

    public void setRentPeriod(int rentPeriod) {
        this.rentPeriod = rentPeriod;
    }

    public int getReturnGarments() {
        return returnGarments;
    }

    public void setReturnGarments(int returnGarments) {
        this.returnGarments = returnGarments;
    }

    public boolean isReturnedToStockItems() {
        return returnedToStockItems;
    }

    public void setReturnedToStockItems(boolean returnedToStockItems) {
        this.returnedToStockItems = returnedToStockItems;
    }

    public SalesArea getSalesArea() {
        return salesArea;
    }

    public void setSalesArea(SalesArea salesArea) {
        this.salesArea = salesArea;
    }

    public String getScansOnDeliveryNote() {
        return scansOnDeliveryNote;
    }

    public void setScansOnDeliveryNote(String scansOnDeliveryNote) {
        this.scansOnDeliveryNote = scansOnDeliveryNote;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public int getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(int sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }

    public String getSortCustomer() {
        return sortCustomer;
    }

    public void setSortCustomer(String sortCustomer) {
        this.sortCustomer = sortCustomer;
    }

    public int getSplitInvoices() {
        return splitInvoices;
    }

    public void setSplitInvoices(int splitInvoices) {
        this.splitInvoices = splitInvoices;
    }

    public int getStandardQtyDefinition() {
        return standardQtyDefinition;
    }

    public void setStandardQtyDefinition(int standardQtyDefinition) {
        this.standardQtyDefinition = standardQtyDefinition;
    }

    public States getStates() {
        return states;
    }

    public void setStates(States states) {
        this.states = states;
    }

    public boolean isSuppressPrintDelNote() {
        return suppressPrintDelNote;
    }

    public void setSuppressPrintDelNote(boolean suppressPrintDelNote) {
        this.suppressPrintDelNote = suppressPrintDelNote;
    }

    public boolean isSuppressPrintDelNoteBatch() {
        return suppressPrintDelNoteBatch;
    }

    public void setSuppressPrintDelNoteBatch(boolean suppressPrintDelNoteBatch) {
        this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
    }

    public boolean isSwingSuitDelivery() {
        return swingSuitDelivery;
    }

    public void setSwingSuitDelivery(boolean swingSuitDelivery) {
        this.swingSuitDelivery = swingSuitDelivery;
    }

    public boolean isTaxable() {
        return taxable;
    }

    public void setTaxable(boolean taxable) {
        this.taxable = taxable;
    }

    public long getTransferId() {
        return transferId;
    }

    public void setTransferId(long transferId) {
        this.transferId = transferId;
    }

    public int getUseMasterAccount() {
        return useMasterAccount;
    }

    public void setUseMasterAccount(int useMasterAccount) {
        this.useMasterAccount = useMasterAccount;
    }

    public boolean isUseProdSizeSurchargePricing() {
        return useProdSizeSurchargePricing;
    }

    public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
        this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
    }

    public boolean isUsesBundles() {
        return usesBundles;
    }

    public void setUsesBundles(boolean usesBundles) {
        this.usesBundles = usesBundles;
    }

    /**
     * Named get rather than is; JavaBeans introspection accepts either for a boolean, so the
     * property is still usesGarmentDispenser.
     */
    public boolean getUsesGarmentDispenser() {
        return usesGarmentDispenser;
    }

    public void setUsesGarmentDispenser(boolean usesGarmentDispenser) {
        this.usesGarmentDispenser = usesGarmentDispenser;
    }

    public Address getVisitAddress() {
        return visitAddress;
    }

    public void setVisitAddress(Address visitAddress) {
        this.visitAddress = visitAddress;
    }

    public boolean isWearerGarmentsBudget() {
        return wearerGarmentsBudget;
    }

    public void setWearerGarmentsBudget(boolean wearerGarmentsBudget) {
        this.wearerGarmentsBudget = wearerGarmentsBudget;
    }

    /**
     * Every other field keeps its default, so such a customer is inactive and has no name.
     */
    public Customer(long id, long number) {
        super(id);
        this.number = number;
    }

    /**
     * Chains to the two-argument constructor for ID and number, then sets the name.
     */
    public Customer(long id, long number, String name) {
        this(id, number);
        this.name = name;
    }

    /**
     * A customer row of the customer table (the dashboard's first, dummy row): its own columns; the columns of its related
     * objects (master account, codes, address ...) are shown from those objects and not kept here.
     */
    public Customer(long id, long number, String name, String searchName, String extraname1, String extraname2, String legalName, Date dateActive,
            Date dateInactive, boolean active, Object... relatedColumns) {
        // Chains through the three-argument constructor for ID, number and name, then copies the
        // customer's remaining own columns one by one.
        this(id, number, name);
        this.searchName = searchName;
        this.extraname1 = extraname1;
        this.extraname2 = extraname2;
        this.legalName = legalName;
        this.dateActive = dateActive;
        this.dateInactive = dateInactive;
        this.active = active;
    }

    /**
     * Builds a new link on each call from only the ID, number and name; for example, a customer
     * with ID 7, number 1001 and name North gives a link with ID 7, customer number 1001 and name
     * North.
     */
    public CustomerLink makeCustomerLink() {
        CustomerLink link = new CustomerLink(getID());
        link.setCustomerNumber(number);
        link.setName(name);
        return link;
    }

    /** True if one of the days is the day of week of the date and, when type is not blank, of that delivery type. */
    private static boolean isOnDate(List<DeliveryDay> days, java.util.Date date, char type) {
        // A null list, possible after a setter call with null, or a null date gives false instead
        // of throwing.
        if (days == null || date == null) {
            return false;
        }
        // The instant is wrapped in a java.sql.Date for ABSDateUtils, and the number it returns
        // must use the same numbering as DeliveryDay.getDayNumber, or no day will ever match.
        int dayNo = ABSDateUtils.getABSDayOfWeek(new java.sql.Date(date.getTime()));
        for (DeliveryDay day : days) {
            // A blank type accepts any delivery type; otherwise the types must be equal. Example:
            // if the date maps to day 3 and the list holds a day 3 of type 'B', both the blank
            // check and the 'B' check return true; if that day 3 has any other type, only the
            // blank check does.
            if (day.getDayNumber() == dayNo && (type == ' ' || day.getDeliveryType() == type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any delivery type counts, so this is true whenever isBilledLinenOnDate is true for the same
     * date.
     */
    public boolean isDeliveredLinenOnDate(java.util.Date date) {
        return isOnDate(linenDeliveryDays, date, ' ');
    }

    /**
     * Any delivery type counts, so this is true whenever isBilledGarmOnDate is true for the same
     * date.
     */
    public boolean isDeliveredGarmOnDate(java.util.Date date) {
        return isOnDate(garmentDeliveryDays, date, ' ');
    }

    /**
     * Counts only linen days whose delivery type is 'B'.
     */
    public boolean isBilledLinenOnDate(java.util.Date date) {
        return isOnDate(linenDeliveryDays, date, 'B');
    }

    /**
     * Counts only garment days whose delivery type is 'B'.
     */
    public boolean isBilledGarmOnDate(java.util.Date date) {
        return isOnDate(garmentDeliveryDays, date, 'B');
    }

    /** The customer number (the same as getNumber). */
    public long getCustomerNumber() {
        // Reads the same field as getNumber; there is no matching setter, so setNumber changes
        // both results.
        return number;
    }

    /** The residential-care settings, when loaded (null otherwise). */
    public CustomerResidentialSettings getCustomerResidentialSettings() {
        return customerResidentialSettings;
    }

    public void setCustomerResidentialSettings(CustomerResidentialSettings customerResidentialSettings) {
        this.customerResidentialSettings = customerResidentialSettings;
    }

    /** The budget protection (module BUDGETPROTECTION), when loaded or edited (null otherwise). */
    private CustomerBudgetProtection customerBudgetProtection;

    public CustomerBudgetProtection getCustomerBudgetProtection() {
        return customerBudgetProtection;
    }

    public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection) {
        this.customerBudgetProtection = customerBudgetProtection;
    }

    /** The minimum amount of an invoice of the customer (column MINIMUMINVOICEAMOUNT). */
    private double minimumInvoiceAmount;

    /**
     * Returns the stored value directly; the overload that takes a header can return 0 instead.
     */
    public double getMinimumInvoiceAmount() {
        return minimumInvoiceAmount;
    }

    /** The minimum amount of the customer's invoice (the header's customer is this one); 0 when none is set. */
    public double getMinimumInvoiceAmount(obvatia.bl.billing.InvoiceHeader invoiceHeader) {
        // Uses the header only to test for null: with the field at 50.0, a null header gives 0 and
        // any non-null header gives 50.0.
        return invoiceHeader == null ? 0 : minimumInvoiceAmount;
    }

    public void setMinimumInvoiceAmount(double minimumInvoiceAmount) {
        this.minimumInvoiceAmount = minimumInvoiceAmount;
    }

    /** True when the customer's own garments (COG) are charged for repairs, so that it needs a price list for them. */
    public boolean addCogPrice() {
        // Example: chargeRepairCog 0 gives false, 1 or 2 give true, and a negative value gives
        // false.
        return chargeRepairCog > 0;
    }
}
