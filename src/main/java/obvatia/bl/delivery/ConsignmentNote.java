/*
 * Persistent consignment note, holding a note number kept apart from the database ID and the
 * customer, status, employee and business unit it belongs to. It also records its place on a route
 * through the delivery date and stop number. ContainerPackingProcesses reads only getNoteNumber
 * from the notes the delivery service generates, to report which were made.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

public class ConsignmentNote extends PersistentObject {

	/**
	 * The note's own number, separate from the ID in PersistentObject, and the value
	 * generateConsignmentNotes collects.
	 */
	private long noteNumber;
	private Customer customer;
	private Status status;
	private Employee employee;
	private String remark;
	private Date deliveryDate;
	private Route route;
	/**
	 * A plain int stop position, whereas BagTag refers to a Stop object.
	 */
	private int stopNumber;
	private BusinessUnit businessUnit;
	/**
	 * Free-text order reference that is not checked here.
	 */
	private String externalOrderNumber;

	public ConsignmentNote() {
	}

	public ConsignmentNote(long id) {
		super(id);
	}

	public long getNoteNumber() {
		return noteNumber;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getExternalOrderNumber() {
		return externalOrderNumber;
	}

	public void setExternalOrderNumber(String externalOrderNumber) {
		this.externalOrderNumber = externalOrderNumber;
	}
}
