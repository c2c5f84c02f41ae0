/*
 * A stored set of payment terms: a code, the days allowed for discount and for net payment, and
 * two discount values.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PaymentTerms extends PersistentObject {

    private String code;
    /**
     * An int count of days, zero on a new object, like netPaymentDays below.
     */
    private int discountDays;
    /**
     * Unlike discountDays, this second value is a String, and so are both discounts. No parsing
     * happens here, so callers must turn them into numbers themselves.
     */
    private String discountDays2;
    private int netPaymentDays;
    private String paymentDiscount;
    private String paymentDiscount2;

    public PaymentTerms() {
    }
    public PaymentTerms(long id) {
        super(id);
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getDiscountDays() {
        return discountDays;
    }

    public void setDiscountDays(int discountDays) {
        this.discountDays = discountDays;
    }

    public String getDiscountDays2() {
        return discountDays2;
    }

    public void setDiscountDays2(String discountDays2) {
        this.discountDays2 = discountDays2;
    }

    public int getNetPaymentDays() {
        return netPaymentDays;
    }

    public void setNetPaymentDays(int netPaymentDays) {
        this.netPaymentDays = netPaymentDays;
    }

    public String getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(String paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public String getPaymentDiscount2() {
        return paymentDiscount2;
    }

    public void setPaymentDiscount2(String paymentDiscount2) {
        this.paymentDiscount2 = paymentDiscount2;
    }
}
