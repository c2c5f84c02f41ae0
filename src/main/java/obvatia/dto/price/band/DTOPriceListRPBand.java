/*
 * Holds one band row for a price list: its code, the linked general price list by id, code and
 * description, a customer by id, number and name, and the revenue, period, lock date and invoice
 * amount settings. It is a plain mutable bean: setters store values unchecked, and unset fields
 * keep Java defaults of 0, 0.0 or null.
 */
package obvatia.dto.price.band;

import java.sql.Date;

public class DTOPriceListRPBand {

    private String code;
    private long generalPriceListID;
    private String gplCode;
    private String gplDesc;
    private double dailyRevenueThreshold;
    /**
     * customerID and custNr are set separately, and nothing here keeps them consistent with each
     * other.
     */
    private long customerID;
    private int custNr;
    private String custName;
    private int numberOfPeriods;
    /**
     * Stored as a raw int code; the values it may take are not checked here.
     */
    private int revenueCalcMethod;
    /**
     * java.sql.Date is the JDBC date type, so values pass straight to and from SQL DATE columns;
     * null when unset.
     */
    private Date lockdedUntil;
    private int invAmountDecimals;

    public String getCode() {
        return code;
    }

    /**
     * The parameter is named bandCode but lands in code, the value getCode returns.
     */
    public void setCode(String bandCode) {
        this.code = bandCode;
    }

    public long getGeneralPriceListID() {
        return generalPriceListID;
    }

    public void setGeneralPriceListID(long generalPriceListID) {
        this.generalPriceListID = generalPriceListID;
    }

    public String getGplCode() {
        return gplCode;
    }

    public void setGplCode(String gplCode) {
        this.gplCode = gplCode;
    }

    public String getGplDesc() {
        return gplDesc;
    }

    public void setGplDesc(String gplDesc) {
        this.gplDesc = gplDesc;
    }

    public double getDailyRevenueThreshold() {
        return dailyRevenueThreshold;
    }

    public void setDailyRevenueThreshold(double dailyRevenueThreshold) {
        this.dailyRevenueThreshold = dailyRevenueThreshold;
    }

    public long getCustomerID() {
        return customerID;
    }

    public int getCustNr() {
        return custNr;
    }

    public void setCustNr(int custNr) {
        this.custNr = custNr;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public int getNumberOfPeriods() {
        return numberOfPeriods;
    }

    public void setNumberOfPeriods(int numberOfPeriods) {
        this.numberOfPeriods = numberOfPeriods;
    }

    public int getRevenueCalcMethod() {
        return revenueCalcMethod;
    }

    public void setRevenueCalcMethod(int revenueCalcMethod) {
        this.revenueCalcMethod = revenueCalcMethod;
    }

    public Date getLockdedUntil() {
        return lockdedUntil;
    }

    public void setLockdedUntil(Date lockdedUntil) {
        this.lockdedUntil = lockdedUntil;
    }

    public int getInvAmountDecimals() {
        return invAmountDecimals;
    }

    public void setInvAmountDecimals(int invAmountDecimals) {
        this.invAmountDecimals = invAmountDecimals;
    }
}
