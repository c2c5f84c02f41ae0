/*
 * Holds a sales history record: an id, cost centre, sales wearer, invoice line and work order line
 * emblem id, with no behaviour beyond plain accessors.
 */
package obvatia.bl.garment;

import obvatia.bl.billing.InvoiceLine;

public class DTOGarmentSalesHistory {
	private long id;
	private long costCenterID;
	private long salesWearerId;
	private InvoiceLine invLine;
	private long workOrderLineEmblemId;

	/**
	 * Leaves every field at its Java default, so costCenterID and salesWearerId are 0 here, not
	 * -1.
	 */
	public DTOGarmentSalesHistory() {
	}

	/**
	 * Sets the id, then applies the -1 and null defaults from fillDefaultValues.
	 */
	public DTOGarmentSalesHistory(long swhId) {
		id = swhId;
		fillDefaultValues();
	}

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	/**
	 * Resets cost centre and sales wearer to -1 and the invoice line to null;
	 * workOrderLineEmblemId is left as it was.
	 */
	public void fillDefaultValues() {
		costCenterID = -1;
		salesWearerId = -1;
		invLine = null;
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}

	public long getSalesWearerId() {
		return salesWearerId;
	}

	public void setSalesWearerId(long salesWearerId) {
		this.salesWearerId = salesWearerId;
	}

	public InvoiceLine getInvLine() {
		return invLine;
	}

	public void setInvLine(InvoiceLine invLine) {
		this.invLine = invLine;
	}

	public long getWorkOrderLineEmblemId() {
		return workOrderLineEmblemId;
	}

	public void setWorkOrderLineEmblemId(long workOrderLineEmblemId) {
		this.workOrderLineEmblemId = workOrderLineEmblemId;
	}

}
