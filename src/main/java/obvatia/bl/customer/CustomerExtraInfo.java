/*
 * Holds a customer's extra settings: charge switches for exchange, buyout and special size
 * charges, mobile template and cleanroom links, a store number, and integer codes for periods,
 * messages, revenue calculation and wearer inventory control. Each field has its own getter and
 * setter with no checks or cross-field rules, so fields never change each other. A new object has
 * false flags, zero codes and null references.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.enhancedcleanroom.CleanroomCustomerType;
import obvatia.bl.mobile.MAATemplateHeader;

public class CustomerExtraInfo extends PersistentObject {

    private boolean chargeExchangeCharge;
    private CleanroomCustomerType cleanroomCustomerType;
    /**
     * Integer code stored as given with no range check, and zero until set, like the other int
     * fields here.
     */
    private int driverChangeMessage;
    /**
     * Read by both getGuaranteedMinimumDelivery and hasGuaranteedMinimumDelivery, which return the
     * same value; only setGuaranteedMinimumDelivery writes it.
     */
    private boolean guaranteedMinimumDelivery;
    private boolean merchandiseBuyoutCharge;
    /**
     * Null until set; the class does not load the template header itself.
     */
    private MAATemplateHeader mobileTemplateHeader;
    /**
     * False until set, like every boolean flag in this class.
     */
    private boolean myUniformAssistAllow;
    /**
     * Count stored as given; zero or negative values are accepted unchanged.
     */
    private int numberOfPeriods;
    private boolean raOnSiteDeliveryScan;
    /**
     * Integer code for the revenue calculation. This class applies no calculation; it only stores
     * the number.
     */
    private int revenueCalcMethod;
    private boolean salesNotePOMandatory;
    private boolean specialSizeCharge;
    /**
     * Period length stored as an int, with no unit or range fixed here.
     */
    private int sterilizationExpirationPeriod;
    /**
     * Kept as text, so leading zeros or letters survive; null until set.
     */
    private String storeNumber;
    private int wearerInventoryControl;

    public CustomerExtraInfo() {
    }
    public CustomerExtraInfo(long id) {
        super(id);
    }

    public boolean isChargeExchangeCharge() {
        return chargeExchangeCharge;
    }

    public void setChargeExchangeCharge(boolean chargeExchangeCharge) {
        this.chargeExchangeCharge = chargeExchangeCharge;
    }

    public CleanroomCustomerType getCleanroomCustomerType() {
        return cleanroomCustomerType;
    }

    public void setCleanroomCustomerType(CleanroomCustomerType cleanroomCustomerType) {
        this.cleanroomCustomerType = cleanroomCustomerType;
    }

    public int getDriverChangeMessage() {
        return driverChangeMessage;
    }

    public void setDriverChangeMessage(int driverChangeMessage) {
        this.driverChangeMessage = driverChangeMessage;
    }

    public boolean getGuaranteedMinimumDelivery() {
        return guaranteedMinimumDelivery;
    }

    public void setGuaranteedMinimumDelivery(boolean guaranteedMinimumDelivery) {
        this.guaranteedMinimumDelivery = guaranteedMinimumDelivery;
    }

    public boolean isMerchandiseBuyoutCharge() {
        return merchandiseBuyoutCharge;
    }

    public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
        this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
    }

    public MAATemplateHeader getMobileTemplateHeader() {
        return mobileTemplateHeader;
    }

    public void setMobileTemplateHeader(MAATemplateHeader mobileTemplateHeader) {
        this.mobileTemplateHeader = mobileTemplateHeader;
    }

    public boolean isMyUniformAssistAllow() {
        return myUniformAssistAllow;
    }

    public void setMyUniformAssistAllow(boolean myUniformAssistAllow) {
        this.myUniformAssistAllow = myUniformAssistAllow;
    }

    public int getNumberOfPeriods() {
        return numberOfPeriods;
    }

    public void setNumberOfPeriods(int numberOfPeriods) {
        this.numberOfPeriods = numberOfPeriods;
    }

    public boolean isRaOnSiteDeliveryScan() {
        return raOnSiteDeliveryScan;
    }

    public void setRaOnSiteDeliveryScan(boolean raOnSiteDeliveryScan) {
        this.raOnSiteDeliveryScan = raOnSiteDeliveryScan;
    }

    public int getRevenueCalcMethod() {
        return revenueCalcMethod;
    }

    public void setRevenueCalcMethod(int revenueCalcMethod) {
        this.revenueCalcMethod = revenueCalcMethod;
    }

    public boolean isSalesNotePOMandatory() {
        return salesNotePOMandatory;
    }

    public void setSalesNotePOMandatory(boolean salesNotePOMandatory) {
        this.salesNotePOMandatory = salesNotePOMandatory;
    }

    public boolean isSpecialSizeCharge() {
        return specialSizeCharge;
    }

    public void setSpecialSizeCharge(boolean specialSizeCharge) {
        this.specialSizeCharge = specialSizeCharge;
    }

    public int getSterilizationExpirationPeriod() {
        return sterilizationExpirationPeriod;
    }

    public void setSterilizationExpirationPeriod(int sterilizationExpirationPeriod) {
        this.sterilizationExpirationPeriod = sterilizationExpirationPeriod;
    }

    public String getStoreNumber() {
        return storeNumber;
    }

    public void setStoreNumber(String storeNumber) {
        this.storeNumber = storeNumber;
    }

    public int getWearerInventoryControl() {
        return wearerInventoryControl;
    }

    public void setWearerInventoryControl(int wearerInventoryControl) {
        this.wearerInventoryControl = wearerInventoryControl;
    }

    /**
     * Same field as getGuaranteedMinimumDelivery, so the two getters can be used interchangeably.
     */
    public boolean hasGuaranteedMinimumDelivery() {
        return guaranteedMinimumDelivery;
    }
}
