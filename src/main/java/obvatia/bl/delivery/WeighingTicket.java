/*
 * Persistent header of a weighing ticket. It holds whether the ticket is a soil ticket, its
 * customer, weighing, delivery and last-in dates, status, origin, ticket number, the business
 * units involved, the creating workstation and employee, and who created or cancelled it and when.
 * Each WeighingTicketLine points back to its ticket. The only list here is linesToInvoice, filled
 * for invoicing. Cancellation is held as a timestamp and a system user id, both empty until set.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

public class WeighingTicket extends PersistentObject {

	/**
	 * True for a soil ticket; false, the default, marks the other kind.
	 */
	private boolean soilTicket;
	private Date weighingDate;
	private Status status;
	/**
	 * A plain int code with no mapping in this class; it reads 0 until set.
	 */
	private int origin;
	private Timestamp creationTimestamp;
	private int dayNumber;
	private Date deliveryDate;
	private Customer customer;
	/**
	 * A long ticket number separate from the persistent id. Nothing here makes it unique.
	 */
	private long ticketNumber;
	/**
	 * Null until set. It is paired with cancelSystemUserID, which as a plain long reads 0 when no
	 * user is recorded.
	 */
	private Timestamp cancelTimestamp;
	private BusinessUnit processBU;
	private BusinessUnit invoiceBU;
	private Workstation creationWorkstation;
	private BusinessUnit internalProcessingBu;
	/**
	 * Users are kept as raw long ids while the employee is an object reference, so the two kinds
	 * of actor are not interchangeable.
	 */
	private long creationSystemUserID;
	private Date lastInDate;
	private Employee employee;
	private long cancelSystemUserID;

	public WeighingTicket() {
	}

	public WeighingTicket(long id) {
		super(id);
	}

	public boolean isSoilTicket() {
		return soilTicket;
	}

	public void setSoilTicket(boolean soilTicket) {
		this.soilTicket = soilTicket;
	}

	public Date getWeighingDate() {
		return weighingDate;
	}

	public void setWeighingDate(Date weighingDate) {
		this.weighingDate = weighingDate;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(long ticketNumber) {
		this.ticketNumber = ticketNumber;
	}

	public Timestamp getCancelTimestamp() {
		return cancelTimestamp;
	}

	public void setCancelTimestamp(Timestamp cancelTimestamp) {
		this.cancelTimestamp = cancelTimestamp;
	}

	public BusinessUnit getProcessBU() {
		return processBU;
	}

	public void setProcessBU(BusinessUnit processBU) {
		this.processBU = processBU;
	}

	public BusinessUnit getInvoiceBU() {
		return invoiceBU;
	}

	public void setInvoiceBU(BusinessUnit invoiceBU) {
		this.invoiceBU = invoiceBU;
	}

	public Workstation getCreationWorkstation() {
		return creationWorkstation;
	}

	public void setCreationWorkstation(Workstation creationWorkstation) {
		this.creationWorkstation = creationWorkstation;
	}

	public BusinessUnit getInternalProcessingBu() {
		return internalProcessingBu;
	}

	public void setInternalProcessingBu(BusinessUnit internalProcessingBu) {
		this.internalProcessingBu = internalProcessingBu;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public Date getLastInDate() {
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public long getCancelSystemUserID() {
		return cancelSystemUserID;
	}

	public void setCancelSystemUserID(long cancelSystemUserID) {
		this.cancelSystemUserID = cancelSystemUserID;
	}

	/** The lines of the ticket that are to be invoiced (filled for invoicing). */
	private List<WeighingTicketLine> linesToInvoice;

	public List<WeighingTicketLine> getLinesToInvoice() {
		return linesToInvoice;
	}

	public void setLinesToInvoice(List<WeighingTicketLine> linesToInvoice) {
		this.linesToInvoice = linesToInvoice;
	}
}
