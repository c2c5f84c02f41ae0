/*
 * Carries a contract ID and two charge lists, garment and non-garment, as one serializable unit.
 * The two constructors differ only in whether the ID is set; otherwise it stays 0.
 */
package obvatia.bl.contract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The garment and non-garment charges of the components of a contract. */
public class ContractComponentProductSettingsChargesDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private long contractID;
    /**
     * Both lists start empty, so a fresh instance never returns null from its getters. A setter
     * can still store null. The getters hand out the live list, so adding to a returned list
     * changes this object.
     */
    private List<ContractComponentGrmCharges> garmentCharges = new ArrayList<>();
    private List<ContractComponentNonGrmCharges> nonGarmentCharges = new ArrayList<>();

    public ContractComponentProductSettingsChargesDTO() {
    }

    public long getContractID() {
        return contractID;
    }

    public void setContractID(long contractID) {
        this.contractID = contractID;
    }

    public List<ContractComponentGrmCharges> getGarmentCharges() {
        return garmentCharges;
    }

    public void setGarmentCharges(List<ContractComponentGrmCharges> garmentCharges) {
        this.garmentCharges = garmentCharges;
    }

    public List<ContractComponentNonGrmCharges> getNonGarmentCharges() {
        return nonGarmentCharges;
    }

    public void setNonGarmentCharges(List<ContractComponentNonGrmCharges> nonGarmentCharges) {
        this.nonGarmentCharges = nonGarmentCharges;
    }

    public ContractComponentProductSettingsChargesDTO(long contractID) {
        this.contractID = contractID;
    }
}
