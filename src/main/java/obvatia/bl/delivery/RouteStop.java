/*
 * Represents one stop of a route: its number on the route, the customer, delivery point and
 * contact person, and the active period. It also holds the soil ticket count, stop type, delivery
 * fee, route list instructions with their own date span, and an optional return route. It is a
 * persistent bean that also implements IPOChild and carries a char database flag. All members are
 * plain getters and setters.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;

public class RouteStop extends PersistentObject implements IPOChild {

	private Route route;
	private int stopNumber;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	/**
	 * A char, so a new RouteStop holds the zero char until a flag is set.
	 */
	private char dbFlag;
	/**
	 * The active flag and the active and inactive dates are separate fields, each set on its own.
	 */
	private boolean active;
	private Date activeDate;
	private Date inactiveDate;
	private int soilTickets;
	private ContactPerson contactPerson;
	private int stopType;
	/**
	 * The delivery fee is an int, so only whole values can be held.
	 */
	private int deliveryFee;
	/**
	 * The instruction text is stored next to its start and end dates; this class does not compare
	 * the text's use with that period.
	 */
	private String routListInstructions;
	/**
	 * Written with the full java.sql.Date name although the imported Date is the same type.
	 */
	private java.sql.Date instructionsStartDate;
	private java.sql.Date instructionsEndDate;
	/**
	 * A second Route link besides route, left null on a new stop.
	 */
	private Route returnRoute;

	public RouteStop() {
	}

	public RouteStop(long id) {
		super(id);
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

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Date getActiveDate() {
		return activeDate;
	}

	public void setActiveDate(Date activeDate) {
		this.activeDate = activeDate;
	}

	public Date getInactiveDate() {
		return inactiveDate;
	}

	public void setInactiveDate(Date inactiveDate) {
		this.inactiveDate = inactiveDate;
	}

	public int getSoilTickets() {
		return soilTickets;
	}

	public void setSoilTickets(int soilTickets) {
		this.soilTickets = soilTickets;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public int getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public String getRoutListInstructions() {
		return routListInstructions;
	}

	public void setRoutListInstructions(String routListInstructions) {
		this.routListInstructions = routListInstructions;
	}

	public java.sql.Date getInstructionsStartDate() {
		return instructionsStartDate;
	}

	public void setInstructionsStartDate(java.sql.Date instructionsStartDate) {
		this.instructionsStartDate = instructionsStartDate;
	}

	public java.sql.Date getInstructionsEndDate() {
		return instructionsEndDate;
	}

	public void setInstructionsEndDate(java.sql.Date instructionsEndDate) {
		this.instructionsEndDate = instructionsEndDate;
	}

	public Route getReturnRoute() {
		return returnRoute;
	}

	public void setReturnRoute(Route returnRoute) {
		this.returnRoute = returnRoute;
	}
}
