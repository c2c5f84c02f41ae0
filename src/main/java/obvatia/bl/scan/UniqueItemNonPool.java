/*
 * Extends UniqueItem with the data of an item issued to a wearer: employment, inventory, garment
 * sequence, work order lines and repair count. The customer, department and distribution point
 * come from the wearer employment when it has them, and from the inherited values otherwise. The
 * two factory methods turn the current fields into a GDTransaction or an IssueHistory for an
 * issue.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrderLine;
import java.sql.Timestamp;
import java.util.Date;

public class UniqueItemNonPool extends UniqueItem {

	/**
	 * Object fields start null and int fields 0 until set; no field is filled by this class
	 * itself.
	 */
	private ActiveStockLocation activeStockLocation;
	private boolean freeExtraGarment;
	private int garmentSequenceNumber;
	private Date lastCleanScanDate;
	private WorkOrderLine replacementWorkOrderLine;
	/**
	 * Every override below reads this field first, so replacing the employment changes the item's
	 * customer, department and distribution point at once.
	 */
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

	/** The distribution point of the wearer's employment (0: none). */
	@Override
	public long getDistributionPointID() {
		// Example: with an employment whose distribution point has id 42 this returns 42; with no
		// employment or no point it returns the inherited value.
		return wearerEmployment != null && wearerEmployment.getDistributionPoint() != null ? wearerEmployment.getDistributionPoint().getID() : super.getDistributionPointID();
	}

	/** The department of the wearer employment's distribution point. */
	@Override
	public obvatia.bl.customer.Department getDepartment() {
		// Falls back to the inherited department as soon as any link of employment, distribution
		// point or department is null.
		return wearerEmployment != null && wearerEmployment.getDistributionPoint() != null && wearerEmployment.getDistributionPoint().getDepartment() != null
				? wearerEmployment.getDistributionPoint().getDepartment() : super.getDepartment();
	}

	/** The customer of the wearer. */
	@Override
	public obvatia.bl.customer.Customer getCustomer() {
		// Likewise, any null in employment, wearer or customer falls back to the inherited
		// customer.
		return wearerEmployment != null && wearerEmployment.getWearer() != null && wearerEmployment.getWearer().getCustomer() != null
				? wearerEmployment.getWearer().getCustomer() : super.getCustomer();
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
		// A new transaction on each call; nothing is stored on this item.
		final GDTransaction gdTransaction = new GDTransaction();
		gdTransaction.setStatus(new Status(gdTransactionStatusID));
		// The creation date is the current system time at the call, not the issue date.
		gdTransaction.setCreationDate(new Timestamp(System.currentTimeMillis()));
		gdTransaction.setPrimaryID(getPrimaryID());
		// A missing product or size leaves its code null rather than failing.
		gdTransaction.setProductCode(getProduct() != null ? getProduct().getCode() : null);
		gdTransaction.setSizeCode(getSizeDefinition() != null ? getSizeDefinition().getCode() : null);
		gdTransaction.setCustomer(getCustomer());
		gdTransaction.setBusinessUnit(getBusinessUnit());
		gdTransaction.setNumberOfWashings(getWashesTotal());
		// Without an employment or dispenser the dispenser code is never set and keeps the
		// GDTransaction default.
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

	/**
	 * The issue history of issuing this item to its wearer employment, in circulation from the date (null: not yet): the customer, the grade (as
	 * original and issue grade), its product and size; quantity 1; free of charge (issue status 1) or to be invoiced (0), as the issue says.
	 */
	public IssueHistory makeIssueHistory(obvatia.bl.session.UserSession userSession, java.util.Date issueDate, obvatia.bl.customer.Customer customer, long qualityGradeID,
			boolean itemFreeOfCharge) {
		// userSession must not be null, since its business unit is read first; the customer is the
		// argument, not getCustomer(), so the caller chooses it.
		IssueHistory history = new IssueHistory();
		history.setProcessBusinessUnit(userSession.getBusinessUnit());
		history.setCustomer(customer);
		history.setWearerEmployment(getWearerEmployment());
		history.setProduct(getProduct());
		history.setSizeDefinition(getSizeDefinition());
		// Example: qualityGradeID 0 or below sets both grades to null; 7 sets both to the same new
		// QualityGrade(7) instance.
		obvatia.bl.garment.QualityGrade grade = qualityGradeID > 0 ? new obvatia.bl.garment.QualityGrade(qualityGradeID) : null;
		history.setOriginalGrade(grade);
		history.setIssueGrade(grade);
		history.setQuantity(1);
		history.setIssueStatus(itemFreeOfCharge ? 1 : 0);
		// issueDate is stored as given, null included.
		history.setInCirculationDate(issueDate);
		return history;
	}
}
