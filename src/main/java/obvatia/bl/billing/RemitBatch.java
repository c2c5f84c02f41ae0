/*
 * Holds the data of one remit batch, with a plain getter and setter per field. The setters check
 * nothing, so a new object has null references, a zero amount and a zero batch number until they
 * are filled.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * A batch of payments remitted together.
 */
public class RemitBatch extends PersistentObject {

	private Date batchDate;
	/**
	 * An int code with no constants here, so any value can be set.
	 */
	private int paymentType;
	/**
	 * Stored as a double and only set; this class never sums it from payments.
	 */
	private double totalAmount;
	private Status status;
	private String code;
	private long batchNumber;
	private BusinessUnit businessUnit;
	/**
	 * Written with its full package name, as this class imports no Route type.
	 */
	private obvatia.bl.delivery.Route route;

	public RemitBatch() {
	}

	/**
	 * Passes the ID on to PersistentObject, for a batch that already has one.
	 */
	public RemitBatch(long id) {
		super(id);
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public obvatia.bl.delivery.Route getRoute() {
		return route;
	}

	public void setRoute(obvatia.bl.delivery.Route route) {
		this.route = route;
	}
}
