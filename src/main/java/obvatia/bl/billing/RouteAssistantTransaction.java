/*
 * Holds one route assistant request, linking a route stop, its route and the customer with a type,
 * a status and a request date. The setters store what they get without checks, so references stay
 * null and the ints stay 0 until set.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

/**
 * A change that a route assistant asks for on a route stop (such as a permanent stop change).
 */
public class RouteAssistantTransaction extends PersistentObject {

	private RouteStop routeStop;
	private Route route;
	private Customer customer;
	/**
	 * transactionType and status are plain ints with no constants or checks here.
	 */
	private int transactionType;
	private int status;
	/**
	 * A java.util.Date, not the java.sql.Date that RemitBatch and RouteControl use.
	 */
	private Date requestDate;
	private String remark;

	public RouteAssistantTransaction() {
	}

	/**
	 * For an object whose ID is known; the ID is passed on to PersistentObject.
	 */
	public RouteAssistantTransaction(long id) {
		super(id);
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public int getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

}
