/*
 * Holds one customer's special charge as a plain bean on top of SpecialCharge: the customer,
 * business unit, turnover group, contract, tax group and the lists for invoice line types and
 * turnover groups. Every getter returns exactly what its setter stored, with no copying, checks or
 * derived values, so a list that is read back is the caller's own instance.
 */
package obvatia.bl.billing;

import java.util.List;
import obvatia.bl.contract.ContractDTO;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;

/**
 * A special charge of a customer, with its own tax group, business unit, turnover groups and invoice line types.
 */
public class CustomerSpecialCharge extends SpecialCharge {

	private Customer customer;
	private BusinessUnit businessUnit;
	private TurnoverGroup turnoverGroup;
	private ContractDTO contractDTO;
	private List<InvoiceLineType> invoiceLineTypes;
	/**
	 * Raw List: the compiler checks no element type here, unlike invoiceLineTypes, so whatever is
	 * stored comes back as Object.
	 */
	private List allTurnoverGroups;
	private TaxGroup specialChargeTaxGroup;

	/**
	 * Leaves every field null; the id-taking constructor hands the id to SpecialCharge instead.
	 */
	public CustomerSpecialCharge() {
	}

	public CustomerSpecialCharge(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public ContractDTO getContractDTO() {
		return contractDTO;
	}

	public void setContractDTO(ContractDTO contractDTO) {
		this.contractDTO = contractDTO;
	}

	public List<InvoiceLineType> getInvoiceLineTypes() {
		return invoiceLineTypes;
	}

	public void setInvoiceLineTypes(List<InvoiceLineType> invoiceLineTypes) {
		this.invoiceLineTypes = invoiceLineTypes;
	}

	public List getAllTurnoverGroups() {
		return allTurnoverGroups;
	}

	public void setAllTurnoverGroups(List allTurnoverGroups) {
		this.allTurnoverGroups = allTurnoverGroups;
	}

	public TaxGroup getSpecialChargeTaxGroup() {
		return specialChargeTaxGroup;
	}

	public void setSpecialChargeTaxGroup(TaxGroup specialChargeTaxGroup) {
		this.specialChargeTaxGroup = specialChargeTaxGroup;
	}

}
