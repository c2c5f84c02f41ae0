/*
 * Stores the settings of an invoice job: which invoice type it makes and which customers it
 * selects, by cluster and invoice frequency, with an option to exclude the cluster's customers. It
 * also holds where its summary is mailed, when its simulation and generation runs recur, and the
 * business units it covers. The cluster, frequency and exclude-cluster values match the selection
 * parameters of InvoiceConsolidatedGenerator.generateInvoices.
 */
package obvatia.bl.billing;

import java.util.ArrayList;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Cluster;

/**
 * An invoice job: which customers (cluster or invoice frequency) of which business units are invoiced, and when its simulation and generation runs come back.
 */
public class InvoiceJob extends PersistentObject {

	private String code;
	private String description;
	private boolean active;
	private int invoiceType;
	/**
	 * Together with invoiceFrequency, picks the customers to invoice. excludeCustomersIncluster
	 * turns the cluster into a set of customers to leave out instead.
	 */
	private Cluster cluster;
	private InvoiceFrequency invoiceFrequency;
	private boolean excludeCustomersIncluster;
	/**
	 * A single address string for the run summary; any splitting into several addresses is not
	 * done here.
	 */
	private String emailAddressSummary;
	/**
	 * The run schedules reuse InvoiceFrequency for their period. The job day is an int whose
	 * meaning depends on that frequency and is not checked here.
	 */
	private InvoiceFrequency simulationRunFrequency;
	private int simulationRunJobDay;
	private InvoiceFrequency generationRunFrequency;
	private int generationRunJobDay;
	/**
	 * Starts empty but can be set to null through its setter.
	 */
	private List<InvoiceJobBusinessUnit> allInvoiceJobBusinessUnits = new ArrayList<>();

	public InvoiceJob() {
	}

	public InvoiceJob(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isExcludeCustomersIncluster() {
		return excludeCustomersIncluster;
	}

	public void setExcludeCustomersIncluster(boolean excludeCustomersIncluster) {
		this.excludeCustomersIncluster = excludeCustomersIncluster;
	}

	public String getEmailAddressSummary() {
		return emailAddressSummary;
	}

	public void setEmailAddressSummary(String emailAddressSummary) {
		this.emailAddressSummary = emailAddressSummary;
	}

	public InvoiceFrequency getSimulationRunFrequency() {
		return simulationRunFrequency;
	}

	public void setSimulationRunFrequency(InvoiceFrequency simulationRunFrequency) {
		this.simulationRunFrequency = simulationRunFrequency;
	}

	public int getSimulationRunJobDay() {
		return simulationRunJobDay;
	}

	public void setSimulationRunJobDay(int simulationRunJobDay) {
		this.simulationRunJobDay = simulationRunJobDay;
	}

	public InvoiceFrequency getGenerationRunFrequency() {
		return generationRunFrequency;
	}

	public void setGenerationRunFrequency(InvoiceFrequency generationRunFrequency) {
		this.generationRunFrequency = generationRunFrequency;
	}

	public int getGenerationRunJobDay() {
		return generationRunJobDay;
	}

	public void setGenerationRunJobDay(int generationRunJobDay) {
		this.generationRunJobDay = generationRunJobDay;
	}

	public List<InvoiceJobBusinessUnit> getAllInvoiceJobBusinessUnits() {
		return allInvoiceJobBusinessUnits;
	}

	public void setAllInvoiceJobBusinessUnits(List<InvoiceJobBusinessUnit> allInvoiceJobBusinessUnits) {
		this.allInvoiceJobBusinessUnits = allInvoiceJobBusinessUnits;
	}

}
