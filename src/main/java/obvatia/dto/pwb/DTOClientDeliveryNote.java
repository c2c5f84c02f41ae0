/*
 * Serializable note row whose ID is fixed at construction while all other values, such as customer
 * and business unit IDs, weights, dates and lines, are set afterwards. It holds
 * ClientDeliveryNoteLine objects directly, so serializing the note also serializes them. No value
 * is derived: the weights are stored separately and no net weight is computed.
 */
package obvatia.dto.pwb;

import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.pwb.ClientDeliveryNoteLine;

/** A client delivery note of a batch with what moving its delivery date needs: dates, weight and lines. */
public class DTOClientDeliveryNote implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Final and without a setter, so a note's ID cannot change after creation.
	 */
	private final long id;
	private long clientID;
	private long customerID;
	/**
	 * The process and invoice business unit IDs are separate fields and may differ; both are 0
	 * until set.
	 */
	private long processBussinesUnitID;
	private long weighingCategoryID;
	/**
	 * Gross and tare weights are stored as given; a net weight is gross minus tare, so 120.0 gross
	 * and 20.0 tare give 100.0.
	 */
	private double grossWeight;
	/**
	 * These java.sql.Date fields stay null until set, and the class does not check the order of
	 * closing, delivery and batch dates.
	 */
	private Date closingDate;
	private Date deliveryDate;
	private long invoiceBussinesUnitID;
	private double tareWeight;
	/**
	 * ID only, 0 until set.
	 */
	private long packingNoteID;
	private Date batchDate;
	/**
	 * Starts empty, so getNoteLines returns null only after setNoteLines has been given null; the
	 * getter returns the list itself.
	 */
	private List<ClientDeliveryNoteLine> noteLines = new ArrayList<>();

	public DTOClientDeliveryNote(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}

	public long getClientID() {
		return clientID;
	}

	public void setClientID(long clientID) {
		this.clientID = clientID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public long getProcessBussinesUnitID() {
		return processBussinesUnitID;
	}

	public void setProcessBussinesUnitID(long processBussinesUnitID) {
		this.processBussinesUnitID = processBussinesUnitID;
	}

	public long getWeighingCategoryID() {
		return weighingCategoryID;
	}

	public void setWeighingCategoryID(long weighingCategoryID) {
		this.weighingCategoryID = weighingCategoryID;
	}

	public double getGrossWeight() {
		return grossWeight;
	}

	public void setGrossWeight(double grossWeight) {
		this.grossWeight = grossWeight;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public List<ClientDeliveryNoteLine> getNoteLines() {
		return noteLines;
	}

	public void setNoteLines(List<ClientDeliveryNoteLine> noteLines) {
		this.noteLines = noteLines;
	}

	public long getInvoiceBussinesUnitID() {
		return invoiceBussinesUnitID;
	}

	public void setInvoiceBussinesUnitID(long invoiceBussinesUnitID) {
		this.invoiceBussinesUnitID = invoiceBussinesUnitID;
	}

	public double getTareWeight() {
		return tareWeight;
	}

	public void setTareWeight(double tareWeight) {
		this.tareWeight = tareWeight;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
