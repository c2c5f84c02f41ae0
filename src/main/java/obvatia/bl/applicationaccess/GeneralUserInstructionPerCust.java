/*
 * A persistent link row joining one GeneralUserInstruction to one Customer. Unlike
 * GeneralUserInstructionExclPlantDep, it is not an IPOChild and has no dbFlag.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * A customer for whom a general user instruction is shown.
 */
public class GeneralUserInstructionPerCust extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private GeneralUserInstruction generalUserInstruction;
	private Customer customer;

	/**
	 * Both references start null, and nothing here stops two rows from linking the same
	 * instruction and customer.
	 */
	public GeneralUserInstructionPerCust() {
	}

	public GeneralUserInstructionPerCust(long id) {
		super(id);
	}

	public GeneralUserInstruction getGeneralUserInstruction() {
		return generalUserInstruction;
	}

	public void setGeneralUserInstruction(GeneralUserInstruction generalUserInstruction) {
		this.generalUserInstruction = generalUserInstruction;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
