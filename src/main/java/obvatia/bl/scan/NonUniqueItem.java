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

	/**
	 * The issue history of issuing a non-unique item to the wearer employment: in circulation from the date, free of charge
	 * (issue status 1) or to be invoiced (0), with the original (requested) and issue grades, the product and size; quantity 1.
	 * The issue history keeps no reason code and no to-be-sold mark.
	 */
	public static IssueHistory makeIssueHistory(obvatia.bl.session.UserSession userSession, obvatia.bl.plant.BusinessUnit processBusinessUnit,
			obvatia.bl.customer.Customer customer, obvatia.bl.customer.Customer relatedCustomer, java.util.Date inCirculationDate, boolean freeOfCharge, boolean willBeSold,
			obvatia.bl.garment.QualityGrade issueGrade, obvatia.bl.garment.QualityGrade requestedGrade, ReasonCode reasonCode, obvatia.bl.product.Product product,
			obvatia.bl.product.SizeDefinition sizeDefinition, obvatia.bl.garment.WearerEmployment wearerEmployment) {
		IssueHistory history = new IssueHistory();
		history.setProcessBusinessUnit(processBusinessUnit != null ? processBusinessUnit : userSession.getBusinessUnit());
		history.setCustomer(relatedCustomer != null ? relatedCustomer : customer);
		history.setWearerEmployment(wearerEmployment);
		history.setProduct(product);
		history.setSizeDefinition(sizeDefinition);
		history.setOriginalGrade(requestedGrade);
		history.setIssueGrade(issueGrade);
		history.setQuantity(1);
		history.setFromNonUniqueStock(true);
		history.setIssueStatus(freeOfCharge ? 1 : 0);
		history.setInCirculationDate(inCirculationDate);
		return history;
	}
}
