/*
 * Persistent currency record holding a code, an exchange rate, a number of decimals and a separate
 * number of decimals for invoice amounts; it has plain accessors and no conversion logic.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class Currency extends PersistentObject {

    private String code;
    private int decimals;
    private double exchangeRate;
    /**
     * Stays 2 in every constructor, including the four-argument one, which sets decimals but not
     * this field; decimals itself is 0 unless set.
     */
    private int invoiceAmountDecimals = 2;

    public Currency() {
    }
    public Currency(long id) {
        super(id);
    }
    public Currency(long id, String code, double exchangeRate, int decimals) {
        super(id);
        this.code = code;
        this.exchangeRate = exchangeRate;
        this.decimals = decimals;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDecimals() {
        return decimals;
    }

    public void setDecimals(int decimals) {
        this.decimals = decimals;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public int getInvoiceAmountDecimals() {
        return invoiceAmountDecimals;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }
}
