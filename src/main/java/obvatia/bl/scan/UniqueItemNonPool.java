package obvatia.bl.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import java.sql.Timestamp;
import java.util.Date;

public class UniqueItemNonPool extends UniqueItem {

	private ActiveStockLocation activeStockLocation;
	private boolean freeExtraGarment;
	private int garmentSequenceNumber;
	private Date lastCleanScanDate;
	private WorkOrderLine replacementWorkOrderLine;
	private WearerEmployment wearerEmployment;
	private WearerInventory wearerInventory;
	private int repairsThisIssue;
	private obvatia.bl.garment.WorkOrderLine substituteWorkOrderLine;

	public UniqueItemNonPool() {
		super();
	}

	public UniqueItemNonPool(final long id) {
		super(id);
	}

	/** The item's customer; without one of its own, its wearer's (as the scans tie the wearer to the customer). */
	@Override
	public obvatia.bl.customer.Customer getCustomer() {
		obvatia.bl.customer.Customer customer = super.getCustomer();
		return customer == null && wearerEmployment != null && wearerEmployment.getWearer() != null ? wearerEmployment.getWearer().getCustomer() : customer;
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(final ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public boolean isFreeExtraGarment() {
		return freeExtraGarment;
	}

	public void setFreeExtraGarment(final boolean freeExtraGarment) {
		this.freeExtraGarment = freeExtraGarment;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(final int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public Date getLastCleanScanDate() {
		return lastCleanScanDate;
	}

	public void setLastCleanScanDate(final Date lastCleanScanDate) {
		this.lastCleanScanDate = lastCleanScanDate;
	}

	public WorkOrderLine getReplacementWorkOrderLine() {
		return replacementWorkOrderLine;
	}

	public void setReplacementWorkOrderLine(final WorkOrderLine replacementWorkOrderLine) {
		this.replacementWorkOrderLine = replacementWorkOrderLine;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(final WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	/**
	 * A garment dispenser transaction for issuing this item, with the given status, the item's
	 * codes, customer, business unit and washes, and the dispenser of the wearer's employment.
	 */
	public GDTransaction makeGDTransactionForIssue(final long gdTransactionStatusID) {
		final GDTransaction gdTransaction = new GDTransaction();
		gdTransaction.setStatus(new Status(gdTransactionStatusID));
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setPrimaryID(getPrimaryID());
		gdTransaction.setProductCode(getProduct() != null ? getProduct().getCode() : null);
		gdTransaction.setSizeCode(getSizeDefinition() != null ? getSizeDefinition().getCode() : null);
		gdTransaction.setCustomer(getCustomer());
		gdTransaction.setBusinessUnit(getBusinessUnit());
		gdTransaction.setNumberOfWashings(getWashesTotal());
		if (wearerEmployment != null && wearerEmployment.getGarmentDispenser() != null) {
			gdTransaction.setGarmentDispenserCode(wearerEmployment.getGarmentDispenser().getCode());
		}
		return gdTransaction;
	}

	public int getRepairsThisIssue() {
		return repairsThisIssue;
	}

	public void setRepairsThisIssue(int repairsThisIssue) {
		this.repairsThisIssue = repairsThisIssue;
	}

	public obvatia.bl.garment.WorkOrderLine getSubstituteWorkOrderLine() {
		return substituteWorkOrderLine;
	}

	public void setSubstituteWorkOrderLine(obvatia.bl.garment.WorkOrderLine substituteWorkOrderLine) {
		this.substituteWorkOrderLine = substituteWorkOrderLine;
	}

	/** The issue history of issuing this item to its wearer employment, in circulation from the date (null: not yet): the customer, the grade (as original and issue grade), its product and size; quantity 1. */
	public IssueHistory makeIssueHistory(obvatia.bl.session.UserSession userSession, java.util.Date issueDate, obvatia.bl.customer.Customer customer, long qualityGradeID,
			boolean fromNonUniqueStock) {
		IssueHistory history = new IssueHistory();
		history.setProcessBusinessUnit(userSession.getBusinessUnit());
		history.setCustomer(customer);
		history.setWearerEmployment(getWearerEmployment());
		history.setProduct(getProduct());
		history.setSizeDefinition(getSizeDefinition());
		obvatia.bl.garment.QualityGrade grade = qualityGradeID > 0 ? new obvatia.bl.garment.QualityGrade(qualityGradeID) : null;
		history.setOriginalGrade(grade);
		history.setIssueGrade(grade);
		history.setQuantity(1);
		history.setFromNonUniqueStock(fromNonUniqueStock);
		history.setInCirculationDate(issueDate);
		return history;
	}
}
