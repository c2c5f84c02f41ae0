/*
 * Carries one customer's invoice settings from a run generator to its customer generator. Each
 * generator here fills a new instance per invoice and sets only the fields its run needs. Being
 * Serializable, it serializes only when the objects held in its fields are serializable too.
 */
package obvatia.bl.invgen;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.customer.PaymentTerms;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;

/** The parameters of the invoice of one customer within a run. */
public class InvoiceParametersForCustomerDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * The down payment and periodical runs pass the run's business unit as it is, which may be
	 * null. The other runs fall back to the session's unit.
	 */
	private BusinessUnit invoiceBU;
	/**
	 * Stays 0 unless set, and the run generators here set 1 or 4.
	 */
	private int invoiceType;
	private Date startDate;
	/**
	 * The periodical run puts the cut-off date here when there is one, and the to date otherwise.
	 */
	private Date endDate;
	/**
	 * Set by the down payment run from the customer's billing info, when there is any.
	 */
	private PaymentTerms paymentTerms;
	private RouteControl routeControl;
	/**
	 * Set together with routeControl by the route control runs, to the visited stop being
	 * invoiced.
	 */
	private Stop stop;
	/**
	 * The sales note run puts a one-element list here.
	 */
	private List<WorkOrder> workOrders;
	private ArrayList<Long> deliveryNotesIDs;
	/**
	 * Follows the route control generator's isSampleInvoice.
	 */
	private boolean sampleInvoice;
	/**
	 * The route control and periodical runs set this to true.
	 */
	private boolean createMinInvAmountLines;
	/**
	 * The route control, periodical and delivery note runs set this to true.
	 */
	private boolean createSpecialChargeLines;
	private boolean customerWithSalesNotesNotVisited;
	private boolean differentInvoiceFromSalesFromRSC;
	private List reBillEntities;
	/** The delivery notes to invoice when they are given rather than looked up. */
	private List<PackingNote> deliveryNotes;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public int getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(int invoiceType) {
		this.invoiceType = invoiceType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public PaymentTerms getPaymentTerms() {
		return paymentTerms;
	}

	public void setPaymentTerms(PaymentTerms paymentTerms) {
		this.paymentTerms = paymentTerms;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public List<WorkOrder> getWorkOrders() {
		return workOrders;
	}

	public void setWorkOrders(List<WorkOrder> workOrders) {
		this.workOrders = workOrders;
	}

	public ArrayList<Long> getDeliveryNotesIDs() {
		return deliveryNotesIDs;
	}

	public void setDeliveryNotesIDs(ArrayList<Long> deliveryNotesIDs) {
		this.deliveryNotesIDs = deliveryNotesIDs;
	}

	public boolean isSampleInvoice() {
		return sampleInvoice;
	}

	public void setSampleInvoice(boolean sampleInvoice) {
		this.sampleInvoice = sampleInvoice;
	}

	public boolean isCreateMinInvAmountLines() {
		return createMinInvAmountLines;
	}

	public void setCreateMinInvAmountLines(boolean createMinInvAmountLines) {
		this.createMinInvAmountLines = createMinInvAmountLines;
	}

	public boolean isCreateSpecialChargeLines() {
		return createSpecialChargeLines;
	}

	public void setCreateSpecialChargeLines(boolean createSpecialChargeLines) {
		this.createSpecialChargeLines = createSpecialChargeLines;
	}

	public boolean isCustomerWithSalesNotesNotVisited() {
		return customerWithSalesNotesNotVisited;
	}

	public void setCustomerWithSalesNotesNotVisited(boolean customerWithSalesNotesNotVisited) {
		this.customerWithSalesNotesNotVisited = customerWithSalesNotesNotVisited;
	}

	public boolean isDifferentInvoiceFromSalesFromRSC() {
		return differentInvoiceFromSalesFromRSC;
	}

	public void setDifferentInvoiceFromSalesFromRSC(boolean differentInvoiceFromSalesFromRSC) {
		this.differentInvoiceFromSalesFromRSC = differentInvoiceFromSalesFromRSC;
	}

	public List getReBillEntities() {
		return reBillEntities;
	}

	public void setReBillEntities(List reBillEntities) {
		this.reBillEntities = reBillEntities;
	}

	public List<PackingNote> getDeliveryNotes() {
		return deliveryNotes;
	}

	public void setDeliveryNotes(List<PackingNote> deliveryNotes) {
		this.deliveryNotes = deliveryNotes;
	}
}
