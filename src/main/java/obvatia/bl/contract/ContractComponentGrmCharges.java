/*
 * Holds garment charges tied to one contract, with a garment rent specification int and a dbFlag
 * char, all read and written through plain accessors without checks.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/** The garment charges of a contract component (children of the contract). */
public class ContractComponentGrmCharges extends PersistentObject implements IPOChild {
	/**
	 * Reads 0 until set.
	 */
	private int garmentRentSpecification;


    private Contract contract;
    /**
     * Holds the char with value 0 until set, whereas ContractCustomerQM starts its flag at 'X'.
     */
    private char dbFlag;

    public ContractComponentGrmCharges() {
    }

    public ContractComponentGrmCharges(long id) {
        super(id);
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}
}
