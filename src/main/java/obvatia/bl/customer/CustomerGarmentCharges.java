/*
 * Holds a customer's garment charge settings. These are flags for charging rent on loss and for
 * waiving emblem and preparation charges on the first invoice, a default BM1 rent CPW maximum, and
 * separate rent calculation codes for negative and positive moves.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerGarmentCharges extends PersistentObject {

    private boolean chargeRentForLoss;
    private int defaultBM1RentCPWMax;
    /**
     * False until set. Nothing here tracks which invoice is the first one, so callers decide when
     * these two flags apply.
     */
    private boolean noEmblemCharge1stInvoice;
    private boolean noPrepCharge1stInvoice;
    /**
     * Negative and positive moves each get their own code, both zero until set and stored without
     * a range check; setting one leaves the other unchanged.
     */
    private int rentCalcMethodNegativeMove;
    private int rentCalcMethodPositiveMove;

    public CustomerGarmentCharges() {
    }
    public CustomerGarmentCharges(long id) {
        super(id);
    }

    public boolean isChargeRentForLoss() {
        return chargeRentForLoss;
    }

    public void setChargeRentForLoss(boolean chargeRentForLoss) {
        this.chargeRentForLoss = chargeRentForLoss;
    }

    public int getDefaultBM1RentCPWMax() {
        return defaultBM1RentCPWMax;
    }

    public void setDefaultBM1RentCPWMax(int defaultBM1RentCPWMax) {
        this.defaultBM1RentCPWMax = defaultBM1RentCPWMax;
    }

    public boolean isNoEmblemCharge1stInvoice() {
        return noEmblemCharge1stInvoice;
    }

    public void setNoEmblemCharge1stInvoice(boolean noEmblemCharge1stInvoice) {
        this.noEmblemCharge1stInvoice = noEmblemCharge1stInvoice;
    }

    public boolean isNoPrepCharge1stInvoice() {
        return noPrepCharge1stInvoice;
    }

    public void setNoPrepCharge1stInvoice(boolean noPrepCharge1stInvoice) {
        this.noPrepCharge1stInvoice = noPrepCharge1stInvoice;
    }

    public int getRentCalcMethodNegativeMove() {
        return rentCalcMethodNegativeMove;
    }

    public void setRentCalcMethodNegativeMove(int rentCalcMethodNegativeMove) {
        this.rentCalcMethodNegativeMove = rentCalcMethodNegativeMove;
    }

    public int getRentCalcMethodPositiveMove() {
        return rentCalcMethodPositiveMove;
    }

    public void setRentCalcMethodPositiveMove(int rentCalcMethodPositiveMove) {
        this.rentCalcMethodPositiveMove = rentCalcMethodPositiveMove;
    }
}
