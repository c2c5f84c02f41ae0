/*
 * Adds everything a periodical run selects on to the shared run parameters: a cluster, an invoice
 * frequency, customer and client number ranges, several date windows, mode flags, and an optional
 * route control, route stop and stop. Values are stored without checks, so ranges, dates and flags
 * are not reconciled here. The only logic is the overloaded setInvoiceFrequency, which builds an
 * InvoiceFrequency from a bare ID.
 */
package obvatia.dto.invgen;

import java.sql.Date;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Cluster;
import obvatia.bl.delivery.RouteStop;

/** Parameters of a periodical (or correction, down payment) invoice run. */
public class InvoiceParametersForPeriodicalInvoiceDTO extends InvoiceParametersForGlobalUseDTO {

	private static final long serialVersionUID = 1L;

	/**
	 * excludeCustomersInCluster is stored apart from cluster, so the flag can be true while
	 * cluster is still null.
	 */
	private Cluster cluster;
	private boolean excludeCustomersInCluster;
	/**
	 * Can be set either as an object or, through the long overload at the end of the class, as an
	 * ID wrapped in a new InvoiceFrequency. Whichever call comes last wins.
	 */
	private InvoiceFrequency invoiceFrequency;
	/**
	 * allCustomers is stored beside minCustomerNo and maxCustomerNo, and the three are
	 * independent. The range therefore keeps its values, 0 by default, even when allCustomers is
	 * true.
	 */
	private boolean allCustomers;
	private long minCustomerNo;
	private long maxCustomerNo;
	/**
	 * The client selection mirrors the customer selection: a flag plus a min and a max number,
	 * each independent and unchecked.
	 */
	private boolean allClients;
	private long minClientNo;
	private long maxClientNo;
	/**
	 * pwbClients, pwbCustomers and pwbSelection are stored as given. pwbSelection is an int with
	 * no range check and defaults to 0.
	 */
	private boolean pwbClients;
	private boolean pwbCustomers;
	private int pwbSelection;
	/**
	 * Every date is a java.sql.Date and is null until set. No order is enforced, so fromDate may
	 * lie after toDate, and fromDateInAdvance after toDateInAdvance.
	 */
	private Date cutOffDate;
	private Date fromDate;
	private Date toDate;
	private Date fromDateInAdvance;
	private Date toDateInAdvance;
	private Date downPaymentsDate;
	/**
	 * onlyGenerateCorectionInv and corectionsOnly are two separate flags. Both default to false,
	 * and setting one never changes the other.
	 */
	private boolean onlyGenerateCorectionInv;
	private boolean corectionsOnly;
	/**
	 * The remaining mode flags also default to false, so a run built without touching them has
	 * every such switch off.
	 */
	private boolean generateCreditInvoice;
	private boolean calledFromCreateCorrectionInvoice;
	private boolean closeActivitiesForPeriod;
	private boolean directInvoiceAllServices;
	private boolean fromInAdvanceToInArrear;
	private boolean generateRevenueInvoices;
	private boolean onlySales;
	private boolean simulationJob;
	private boolean tgForecastGen;
	/**
	 * routeControl, routeStop and stop are held by reference and are null until set. Nothing here
	 * requires them to belong together.
	 */
	private RouteControl routeControl;
	private RouteStop routeStop;
	private Stop stop;

	public Cluster getCluster() {
		return cluster;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public boolean isExcludeCustomersInCluster() {
		return excludeCustomersInCluster;
	}

	public void setExcludeCustomersInCluster(boolean excludeCustomersInCluster) {
		this.excludeCustomersInCluster = excludeCustomersInCluster;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isAllCustomers() {
		return allCustomers;
	}

	public void setAllCustomers(boolean allCustomers) {
		this.allCustomers = allCustomers;
	}

	public long getMinCustomerNo() {
		return minCustomerNo;
	}

	public void setMinCustomerNo(long minCustomerNo) {
		this.minCustomerNo = minCustomerNo;
	}

	public long getMaxCustomerNo() {
		return maxCustomerNo;
	}

	public void setMaxCustomerNo(long maxCustomerNo) {
		this.maxCustomerNo = maxCustomerNo;
	}

	public boolean isAllClients() {
		return allClients;
	}

	public void setAllClients(boolean allClients) {
		this.allClients = allClients;
	}

	public long getMinClientNo() {
		return minClientNo;
	}

	public void setMinClientNo(long minClientNo) {
		this.minClientNo = minClientNo;
	}

	public long getMaxClientNo() {
		return maxClientNo;
	}

	public void setMaxClientNo(long maxClientNo) {
		this.maxClientNo = maxClientNo;
	}

	public boolean isPwbClients() {
		return pwbClients;
	}

	public void setPwbClients(boolean pwbClients) {
		this.pwbClients = pwbClients;
	}

	public boolean isPwbCustomers() {
		return pwbCustomers;
	}

	public void setPwbCustomers(boolean pwbCustomers) {
		this.pwbCustomers = pwbCustomers;
	}

	public int getPwbSelection() {
		return pwbSelection;
	}

	public void setPwbSelection(int pwbSelection) {
		this.pwbSelection = pwbSelection;
	}

	public Date getCutOffDate() {
		return cutOffDate;
	}

	public void setCutOffDate(Date cutOffDate) {
		this.cutOffDate = cutOffDate;
	}

	public Date getFromDate() {
		return fromDate;
	}

	public void setFromDate(Date fromDate) {
		this.fromDate = fromDate;
	}

	public Date getToDate() {
		return toDate;
	}

	public void setToDate(Date toDate) {
		this.toDate = toDate;
	}

	public Date getFromDateInAdvance() {
		return fromDateInAdvance;
	}

	public void setFromDateInAdvance(Date fromDateInAdvance) {
		this.fromDateInAdvance = fromDateInAdvance;
	}

	public Date getToDateInAdvance() {
		return toDateInAdvance;
	}

	public void setToDateInAdvance(Date toDateInAdvance) {
		this.toDateInAdvance = toDateInAdvance;
	}

	public Date getDownPaymentsDate() {
		return downPaymentsDate;
	}

	public void setDownPaymentsDate(Date downPaymentsDate) {
		this.downPaymentsDate = downPaymentsDate;
	}

	public boolean isOnlyGenerateCorectionInv() {
		return onlyGenerateCorectionInv;
	}

	public void setOnlyGenerateCorectionInv(boolean onlyGenerateCorectionInv) {
		this.onlyGenerateCorectionInv = onlyGenerateCorectionInv;
	}

	public boolean isCorectionsOnly() {
		return corectionsOnly;
	}

	public void setCorectionsOnly(boolean corectionsOnly) {
		this.corectionsOnly = corectionsOnly;
	}

	public boolean isGenerateCreditInvoice() {
		return generateCreditInvoice;
	}

	public void setGenerateCreditInvoice(boolean generateCreditInvoice) {
		this.generateCreditInvoice = generateCreditInvoice;
	}

	public boolean isCalledFromCreateCorrectionInvoice() {
		return calledFromCreateCorrectionInvoice;
	}

	public void setCalledFromCreateCorrectionInvoice(boolean calledFromCreateCorrectionInvoice) {
		this.calledFromCreateCorrectionInvoice = calledFromCreateCorrectionInvoice;
	}

	public boolean isCloseActivitiesForPeriod() {
		return closeActivitiesForPeriod;
	}

	public void setCloseActivitiesForPeriod(boolean closeActivitiesForPeriod) {
		this.closeActivitiesForPeriod = closeActivitiesForPeriod;
	}

	public boolean isDirectInvoiceAllServices() {
		return directInvoiceAllServices;
	}

	public void setDirectInvoiceAllServices(boolean directInvoiceAllServices) {
		this.directInvoiceAllServices = directInvoiceAllServices;
	}

	public boolean isFromInAdvanceToInArrear() {
		return fromInAdvanceToInArrear;
	}

	public void setFromInAdvanceToInArrear(boolean fromInAdvanceToInArrear) {
		this.fromInAdvanceToInArrear = fromInAdvanceToInArrear;
	}

	public boolean isGenerateRevenueInvoices() {
		return generateRevenueInvoices;
	}

	public void setGenerateRevenueInvoices(boolean generateRevenueInvoices) {
		this.generateRevenueInvoices = generateRevenueInvoices;
	}

	public boolean isOnlySales() {
		return onlySales;
	}

	public void setOnlySales(boolean onlySales) {
		this.onlySales = onlySales;
	}

	public boolean isSimulationJob() {
		return simulationJob;
	}

	public void setSimulationJob(boolean simulationJob) {
		this.simulationJob = simulationJob;
	}

	public boolean isTgForecastGen() {
		return tgForecastGen;
	}

	public void setTgForecastGen(boolean tgForecastGen) {
		this.tgForecastGen = tgForecastGen;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	/**
	 * Wraps a bare ID in a new InvoiceFrequency and replaces whatever object was set before,
	 * dropping any other state it held. For example, setInvoiceFrequency(3L) leaves
	 * getInvoiceFrequency() returning a fresh InvoiceFrequency built from 3. An int argument also
	 * lands here by widening to long, while a null argument can only reach the object overload.
	 */
	public void setInvoiceFrequency(long invoiceFrequencyID) {
		this.invoiceFrequency = new InvoiceFrequency(invoiceFrequencyID);
	}
}
