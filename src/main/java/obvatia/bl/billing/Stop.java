/*
 * Records one visit of a route control to a customer stop. It links the route control, the planned
 * route stop, the customer, delivery point and contact, an optional reason code, and two other
 * Stop objects for stops moved in or out. Progress through the visit is kept as plain int codes
 * (status, services, scrutiny, sorting, unloading, email state) along with arrival and departure
 * times. All members are get/set pairs without checks. The only logic is the nested comparator,
 * which puts stops into route order by stop number.
 */
package obvatia.bl.billing;

import java.io.Serializable;
import java.sql.Time;
import java.util.Comparator;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.ReasonCode;

/**
 * A visit of a route control at a route stop (customer, delivery point): its services and states.
 */
public class Stop extends PersistentObject {

	private RouteControl routeControl;
	private RouteStop routeStop;
	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private ContactPerson contactPerson;
	private ReasonCode reasonCode;
	/**
	 * Both links are other Stop instances and may be null; code that follows them walks from stop
	 * to stop.
	 */
	private Stop moveToStop;
	private Stop moveOutStop;
	private int stopNumber;
	private int stopType;
	/**
	 * These int codes start at 0 on a new Stop and are stored as given; this class does not check
	 * their values.
	 */
	private int status;
	private int services;
	private int deliveryFee;
	private int scrutinyStatus;
	private int sortingStatusBag;
	private int unloadingStatus;
	private int emailStatusCNTUsageRpt;
	private boolean hasContact;
	/**
	 * java.sql.Time holds only a time of day, so a visit that runs past midnight shows a departure
	 * earlier than its arrival.
	 */
	private Time arrivalTime;
	private Time departureTime;
	private String containerNumber;
	private String routeListInstructions;

	public Stop() {
	}

	public Stop(long id) {
		super(id);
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

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Stop getMoveToStop() {
		return moveToStop;
	}

	public void setMoveToStop(Stop moveToStop) {
		this.moveToStop = moveToStop;
	}

	public Stop getMoveOutStop() {
		return moveOutStop;
	}

	public void setMoveOutStop(Stop moveOutStop) {
		this.moveOutStop = moveOutStop;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public int getStopType() {
		return stopType;
	}

	public void setStopType(int stopType) {
		this.stopType = stopType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getServices() {
		return services;
	}

	public void setServices(int services) {
		this.services = services;
	}

	public int getDeliveryFee() {
		return deliveryFee;
	}

	public void setDeliveryFee(int deliveryFee) {
		this.deliveryFee = deliveryFee;
	}

	public int getScrutinyStatus() {
		return scrutinyStatus;
	}

	public void setScrutinyStatus(int scrutinyStatus) {
		this.scrutinyStatus = scrutinyStatus;
	}

	public int getSortingStatusBag() {
		return sortingStatusBag;
	}

	public void setSortingStatusBag(int sortingStatusBag) {
		this.sortingStatusBag = sortingStatusBag;
	}

	public int getUnloadingStatus() {
		return unloadingStatus;
	}

	public void setUnloadingStatus(int unloadingStatus) {
		this.unloadingStatus = unloadingStatus;
	}

	public int getEmailStatusCNTUsageRpt() {
		return emailStatusCNTUsageRpt;
	}

	public void setEmailStatusCNTUsageRpt(int emailStatusCNTUsageRpt) {
		this.emailStatusCNTUsageRpt = emailStatusCNTUsageRpt;
	}

	public boolean isHasContact() {
		return hasContact;
	}

	public void setHasContact(boolean hasContact) {
		this.hasContact = hasContact;
	}

	public Time getArrivalTime() {
		return arrivalTime;
	}

	public void setArrivalTime(Time arrivalTime) {
		this.arrivalTime = arrivalTime;
	}

	public Time getDepartureTime() {
		return departureTime;
	}

	public void setDepartureTime(Time departureTime) {
		this.departureTime = departureTime;
	}

	public String getContainerNumber() {
		return containerNumber;
	}

	public void setContainerNumber(String containerNumber) {
		this.containerNumber = containerNumber;
	}

	public String getRouteListInstructions() {
		return routeListInstructions;
	}

	public void setRouteListInstructions(String routeListInstructions) {
		this.routeListInstructions = routeListInstructions;
	}

	/** Orders stops by their stop number. */
	public static class MyStopComparator implements Comparator<Stop>, Serializable {
		/**
		 * Integer.compare gives the sign without the overflow that subtracting two stop numbers
		 * could cause. Stops with equal numbers compare as 0, so a stable sort such as List.sort
		 * keeps them in their given order. A null Stop throws NullPointerException. Being
		 * Serializable lets a sorted collection built with this comparator be serialized too.
		 * Example: numbers 3 and 12 give a negative result, so stop 3 comes first.
		 */
		@Override
		public int compare(Stop s1, Stop s2) {
			return Integer.compare(s1.getStopNumber(), s2.getStopNumber());
		}
	}
}
