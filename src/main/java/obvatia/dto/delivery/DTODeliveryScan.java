/*
 * Gathers a delivery scan's ID and its place in the business objects: customer, department,
 * distribution point, delivery point and route control. It also holds a delivery date and two
 * counts. Each setter stores the reference it is given, and each getter returns that same
 * reference, so changes to those objects show through this DTO.
 */
package obvatia.dto.delivery;

import java.util.Date;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;

/** A delivery scan not yet on a delivery note: where it goes and how many dispatch cards it has. */
public class DTODeliveryScan {

	/**
	 * The scan is known here only by this ID; the class has no PersistentObject identity of its
	 * own.
	 */
	private long deliveryScanID;
	private CustomerLink customer;
	private Department department;
	private DistributionPoint distributionPoint;
	private DeliveryPoint deliveryPoint;
	private RouteControl routeControl;
	/**
	 * A java.util.Date, unlike the java.sql.Date used in other DTOs, so it can carry a time of
	 * day; null until set.
	 */
	private Date deliveryDate;
	/**
	 * numberDispatchCards and quantity are separate ints, both 0 until set, and neither is derived
	 * from the other.
	 */
	private int numberDispatchCards;
	private int quantity;

	public long getDeliveryScanID() {
		return deliveryScanID;
	}

	public void setDeliveryScanID(final long deliveryScanID) {
		this.deliveryScanID = deliveryScanID;
	}

	public CustomerLink getCustomer() {
		return customer;
	}

	public void setCustomer(final CustomerLink customer) {
		this.customer = customer;
	}

	public Department getDepartment() {
		return department;
	}

	public void setDepartment(final Department department) {
		this.department = department;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(final DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(final RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(final Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getNumberDispatchCards() {
		return numberDispatchCards;
	}

	public void setNumberDispatchCards(final int numberDispatchCards) {
		this.numberDispatchCards = numberDispatchCards;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
}
