/*
 * Carries two price list IDs together so one lookup can return both; the empty constructor leaves
 * both at 0 until the setters fill them.
 */
package obvatia.dto;

import java.io.Serializable;

/** The IDs of a general price list and of its contract price list (-1 when there is none). */
public class DTOGeneralAndContractPriceListID implements Serializable {

    private static final long serialVersionUID = 1L;

    private long generalPriceListID;
    /**
     * Compare with -1 before loading a contract price list by this ID; the 0 left by the empty
     * constructor is a different value from that marker.
     */
    private long contractPriceListID;

    public DTOGeneralAndContractPriceListID() {
    }

    public DTOGeneralAndContractPriceListID(long generalPriceListID, long contractPriceListID) {
        this.generalPriceListID = generalPriceListID;
        this.contractPriceListID = contractPriceListID;
    }

    public long getGeneralPriceListID() {
        return generalPriceListID;
    }

    public void setGeneralPriceListID(long generalPriceListID) {
        this.generalPriceListID = generalPriceListID;
    }

    public long getContractPriceListID() {
        return contractPriceListID;
    }

    public void setContractPriceListID(long contractPriceListID) {
        this.contractPriceListID = contractPriceListID;
    }
}
