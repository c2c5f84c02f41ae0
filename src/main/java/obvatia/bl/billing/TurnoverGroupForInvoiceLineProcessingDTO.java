/*
 * Carries the inputs of one turnover group lookup: the invoice line, its customer, lookup tables
 * by line type and by sub type, and switches that steer the search and its side effects. It also
 * holds currency and tax data for callers.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;

/**
 * What TurnoverGroupForInvoiceLineProcessing needs to find the turnover group of an invoice line.
 */
public class TurnoverGroupForInvoiceLineProcessingDTO implements Serializable {

	/**
	 * Must be set, with a line type, before the lookup runs; the chosen group is set on this same
	 * object.
	 */
	private InvoiceLine invoiceline;
	private Customer customer;
	private Currency currency;
	private List<TaxGroup> taxes;
	private boolean taxDefinitionUS;
	private TaxAuthoritiesDTO taxAuthoritiesUS;
	/**
	 * Indexed by the line type's int code. The lookup checks bounds, so a short array or a null
	 * slot just means no group. It is tried after the map below.
	 */
	private TurnoverGroup[] turnoverGroups;
	/**
	 * Keyed by the line type code boxed to Integer, and tried before the array above; a missing
	 * key yields null.
	 */
	private Map<Integer,TurnoverGroup> turnoverGroupsPerLineTypes;
	/**
	 * When true and the line has a positive ID, the chosen group is also written to the
	 * INVOICELINE table.
	 */
	private boolean updateInvoiceLine;
	/**
	 * When true, finding no group throws ServerArchipelException naming the line number and code;
	 * when false, the line is left unchanged.
	 */
	private boolean turnoverGroupObligated;
	/**
	 * Triggers the customer-level table query only when a customer is also set; that query is
	 * tried first.
	 */
	private boolean shouldDetermineTurnoverGroupOnCustomerLevel;
	/**
	 * The three sub type arrays are alternatives: only the first non-null of repair, service costs
	 * and budget is consulted, indexed by the line's sub type.
	 */
	private TurnoverGroup[] turnoverGroupsPerSubtypesRepair;
	private TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts;
	private TurnoverGroup[] turnoverGroupsPerSubtypesBudget;
	/**
	 * Keyed by the Long sub type; consulted only when all three arrays are null.
	 */
	private HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem;
	/**
	 * A raw map keyed by the sub type and consulted last. A value that is not a TurnoverGroup
	 * counts as no group rather than causing a ClassCastException.
	 */
	private HashMap turnoverGroupsPerSubtypesLoss;

	public InvoiceLine getInvoiceline() {
		return invoiceline;
	}

	public void setInvoiceline(InvoiceLine invoiceline) {
		this.invoiceline = invoiceline;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public List<TaxGroup> getTaxes() {
		return taxes;
	}

	public void setTaxes(List<TaxGroup> taxes) {
		this.taxes = taxes;
	}

	public boolean isTaxDefinitionUS() {
		return taxDefinitionUS;
	}

	public void setTaxDefinitionUS(boolean taxDefinitionUS) {
		this.taxDefinitionUS = taxDefinitionUS;
	}

	public TaxAuthoritiesDTO getTaxAuthoritiesUS() {
		return taxAuthoritiesUS;
	}

	public void setTaxAuthoritiesUS(TaxAuthoritiesDTO taxAuthoritiesUS) {
		this.taxAuthoritiesUS = taxAuthoritiesUS;
	}

	public TurnoverGroup[] getTurnoverGroups() {
		return turnoverGroups;
	}

	public void setTurnoverGroups(TurnoverGroup[] turnoverGroups) {
		this.turnoverGroups = turnoverGroups;
	}

	public Map<Integer,TurnoverGroup> getTurnoverGroupsPerLineTypes() {
		return turnoverGroupsPerLineTypes;
	}

	public void setTurnoverGroupsPerLineTypes(Map<Integer,TurnoverGroup> turnoverGroupsPerLineTypes) {
		this.turnoverGroupsPerLineTypes = turnoverGroupsPerLineTypes;
	}

	public boolean isUpdateInvoiceLine() {
		return updateInvoiceLine;
	}

	public void setUpdateInvoiceLine(boolean updateInvoiceLine) {
		this.updateInvoiceLine = updateInvoiceLine;
	}

	public boolean isTurnoverGroupObligated() {
		return turnoverGroupObligated;
	}

	public void setTurnoverGroupObligated(boolean turnoverGroupObligated) {
		this.turnoverGroupObligated = turnoverGroupObligated;
	}

	public boolean isShouldDetermineTurnoverGroupOnCustomerLevel() {
		return shouldDetermineTurnoverGroupOnCustomerLevel;
	}

	public void setShouldDetermineTurnoverGroupOnCustomerLevel(boolean shouldDetermineTurnoverGroupOnCustomerLevel) {
		this.shouldDetermineTurnoverGroupOnCustomerLevel = shouldDetermineTurnoverGroupOnCustomerLevel;
	}

	public TurnoverGroup[] getTurnoverGroupsPerSubtypesRepair() {
		return turnoverGroupsPerSubtypesRepair;
	}

	public void setTurnoverGroupsPerSubtypesRepair(TurnoverGroup[] turnoverGroupsPerSubtypesRepair) {
		this.turnoverGroupsPerSubtypesRepair = turnoverGroupsPerSubtypesRepair;
	}

	public TurnoverGroup[] getTurnoverGroupsPerSubtypesServiceCosts() {
		return turnoverGroupsPerSubtypesServiceCosts;
	}

	public void setTurnoverGroupsPerSubtypesServiceCosts(TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts) {
		this.turnoverGroupsPerSubtypesServiceCosts = turnoverGroupsPerSubtypesServiceCosts;
	}

	public TurnoverGroup[] getTurnoverGroupsPerSubtypesBudget() {
		return turnoverGroupsPerSubtypesBudget;
	}

	public void setTurnoverGroupsPerSubtypesBudget(TurnoverGroup[] turnoverGroupsPerSubtypesBudget) {
		this.turnoverGroupsPerSubtypesBudget = turnoverGroupsPerSubtypesBudget;
	}

	public HashMap<Long,TurnoverGroup> getTurnoverGroupsPerSubtypesEmblem() {
		return turnoverGroupsPerSubtypesEmblem;
	}

	public void setTurnoverGroupsPerSubtypesEmblem(HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem) {
		this.turnoverGroupsPerSubtypesEmblem = turnoverGroupsPerSubtypesEmblem;
	}

	public HashMap getTurnoverGroupsPerSubtypesLoss() {
		return turnoverGroupsPerSubtypesLoss;
	}

	public void setTurnoverGroupsPerSubtypesLoss(HashMap turnoverGroupsPerSubtypesLoss) {
		this.turnoverGroupsPerSubtypesLoss = turnoverGroupsPerSubtypesLoss;
	}

}
