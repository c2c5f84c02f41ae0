/*
 * Parameter holder for making delivery notes from a work order: the employee, delivery date, work
 * order, parcel tracking text and a flag. Each setter returns this, so a caller can fill it in one
 * chained expression.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.garment.WorkOrder;

/** The parameters of the delivery notes made for a work order. */
public class WorkOrderForDeliveryNoteGeneration {

	/**
	 * A plain long, so an unset employee reads 0. Unlike the transfer objects beside it, this
	 * class is not Serializable.
	 */
	private long employeeID;
	private Date deliveryDate;
	private WorkOrder workOrder;
	private String parcelTracking;
	/**
	 * False unless set.
	 */
	private boolean forTSShippimgScan;

	public long getEmployeeID() {
		return employeeID;
	}

	/**
	 * Returning this lets calls chain, for example new
	 * WorkOrderForDeliveryNoteGeneration().setEmployeeID(5).setDeliveryDate(d).setWorkOrder(wo).
	 * The order of the setters does not matter, since none of them reads another field.
	 */
	public WorkOrderForDeliveryNoteGeneration setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
		return this;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public WorkOrderForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		return this;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public WorkOrderForDeliveryNoteGeneration setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
		return this;
	}

	public String getParcelTracking() {
		return parcelTracking;
	}

	public WorkOrderForDeliveryNoteGeneration setParcelTracking(String parcelTracking) {
		this.parcelTracking = parcelTracking;
		return this;
	}

	public boolean isForTSShippimgScan() {
		return forTSShippimgScan;
	}

	public WorkOrderForDeliveryNoteGeneration setForTSShippimgScan(boolean forTSShippimgScan) {
		this.forTSShippimgScan = forTSShippimgScan;
		return this;
	}
}
