/*
 * Persistent modification applied to a work order line, with its code, a short sequence number, a
 * stock-with-standard-size flag and a back-reference to the line.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Modification;

public class WorkOrderLineModification extends PersistentObject {

	private String code;
	private char dbFlag;
	private short sequenceNumber;
	private boolean stockWithStandardSize;
	private WorkOrderLine workOrderLine;

	public WorkOrderLineModification() {
		super();
	}

	public WorkOrderLineModification(final long id) {
		super(id);
	}

	/** The modification (its ID and code) in the slot of the line's product. */
	public WorkOrderLineModification(final Modification modification, final short sequenceNumber) {
		// The object takes the modification's own ID as its ID, so two line modifications built
		// from the same modification share one ID. dbFlag, stockWithStandardSize and workOrderLine
		// keep their defaults until set.
		super(modification.getID());
		this.code = modification.getCode();
		this.sequenceNumber = sequenceNumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isStockWithStandardSize() {
		return stockWithStandardSize;
	}

	public void setStockWithStandardSize(final boolean stockWithStandardSize) {
		this.stockWithStandardSize = stockWithStandardSize;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(final WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}
}
