/*
 * A plain data holder for a batch, with plain getters and setters and no logic. It ties a batch to
 * its customer, route, colour and weekday, and may point to another batch as its bulk master.
 * ClientDeliveryNoteProcessing reloads a batch and reads its ID and batchDate. It writes the
 * status back when the whole batch is closed.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;

import java.sql.Date;

/**
 * A batch (washing round) of residential items, by year and week.
 */
public class Batch extends PersistentObject {

	private long batchNumber;
	/**
	 * A java.sql.Date, unlike firstDeliveryDate. The processing service turns it into the delivery
	 * date of the batch's notes when no specific date is given.
	 */
	private Date batchDate;
	private int year;
	private int week;
	/**
	 * Held as a bare int code; the closing code writes 4 when a batch is closed without a presort
	 * number.
	 */
	private int status;
	private int origin;
	private Customer customer;
	private Route route;
	private int numberOfDeliveryNotes;
	private java.util.Date firstDeliveryDate;
	/**
	 * Points to another Batch of the same type, so batches can chain; nothing here stops a batch
	 * from pointing to itself.
	 */
	private Batch bulkMasterBatch;
	private BatchColor batchColor;
	/**
	 * Written with its full package name because Day is not imported here.
	 */
	private obvatia.bl.customer.Day day;

	public Batch() {
	}

	public Batch(long id) {
		super(id);
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Batch getBulkMasterBatch() {
		return bulkMasterBatch;
	}

	public void setBulkMasterBatch(Batch bulkMasterBatch) {
		this.bulkMasterBatch = bulkMasterBatch;
	}

	public int getNumberOfDeliveryNotes() {
		return numberOfDeliveryNotes;
	}

	public void setNumberOfDeliveryNotes(int numberOfDeliveryNotes) {
		this.numberOfDeliveryNotes = numberOfDeliveryNotes;
	}

	public java.util.Date getFirstDeliveryDate() {
		return firstDeliveryDate;
	}

	public void setFirstDeliveryDate(java.util.Date firstDeliveryDate) {
		this.firstDeliveryDate = firstDeliveryDate;
	}

	public BatchColor getBatchColor() {
		return batchColor;
	}

	public void setBatchColor(BatchColor batchColor) {
		this.batchColor = batchColor;
	}

	public obvatia.bl.customer.Day getDay() {
		return day;
	}

	public void setDay(obvatia.bl.customer.Day day) {
		this.day = day;
	}
}
