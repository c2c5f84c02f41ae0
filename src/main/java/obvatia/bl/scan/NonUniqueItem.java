package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import java.util.Date;

public class NonUniqueItem extends PersistentObject {

	private Date issueDate;
	private ReasonCode reasonCode;
	private byte sequenceNumber;
	private WearerInventory wearerInventory;

	public NonUniqueItem() {
		super();
	}

	public NonUniqueItem(final long id) {
		super(id);
	}

	public Date getIssueDate() {
		return issueDate;
	}

	public void setIssueDate(final Date issueDate) {
		this.issueDate = issueDate;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public byte getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final byte sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(final WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}
}
