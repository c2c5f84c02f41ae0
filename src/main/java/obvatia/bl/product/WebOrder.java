/*
 * Holds a web order header: the customer and processing business unit, the order entry and
 * delivery dates, status and origin codes, a customer reference, a web order number, two linked
 * web users and the order lines. Lines point back through WebOrderLine.getWebOrder, but
 * setWebOrderLines does not set that back reference, so the caller must set both sides.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;

public class WebOrder extends PersistentObject {

	public WebOrder() {
	}

	public WebOrder(long id) {
		super(id);
	}

	/**
	 * Both origin and status are bare ints with no named values in this class.
	 */
	private int origin;
	private String customerReference;
	/**
	 * Null until set, and the getter returns the stored list itself, so changes made through it
	 * alter the order's lines.
	 */
	private List<WebOrderLine> webOrderLines;
	private Date deliveryDate;
	private String overruleDelStd;
	/**
	 * Separate from the ID inherited from PersistentObject, and nothing here assigns or checks it.
	 */
	private int webOrderNumber;
	private int status;
	private WEBUser webUser;
	private BusinessUnit processingBusinessUnit;
	private Customer customer;
	private Date orderEntryDate;
	/**
	 * Kept apart from webUser, so the creating user and the other linked user can differ.
	 * WebOrderLine holds the same pair of fields.
	 */
	private WEBUser creationWebUser;

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public String getCustomerReference() {
		return customerReference;
	}

	public void setCustomerReference(String customerReference) {
		this.customerReference = customerReference;
	}

	public List<WebOrderLine> getWebOrderLines() {
		return webOrderLines;
	}

	public void setWebOrderLines(List<WebOrderLine> webOrderLines) {
		this.webOrderLines = webOrderLines;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getOverruleDelStd() {
		return overruleDelStd;
	}

	public void setOverruleDelStd(String overruleDelStd) {
		this.overruleDelStd = overruleDelStd;
	}

	public int getWebOrderNumber() {
		return webOrderNumber;
	}

	public void setWebOrderNumber(int webOrderNumber) {
		this.webOrderNumber = webOrderNumber;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public WEBUser getWebUser() {
		return webUser;
	}

	public void setWebUser(WEBUser webUser) {
		this.webUser = webUser;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getOrderEntryDate() {
		return orderEntryDate;
	}

	public void setOrderEntryDate(Date orderEntryDate) {
		this.orderEntryDate = orderEntryDate;
	}

	public WEBUser getCreationWebUser() {
		return creationWebUser;
	}

	public void setCreationWebUser(WEBUser creationWebUser) {
		this.creationWebUser = creationWebUser;
	}
}
