/*
 * Holds an item's fixed data as plain fields: purchase price and date, supplier, currency, quality
 * grade, stock-room location, issue dates and counts, historical replacement prices and the
 * issuing work order. Every accessor only reads or writes its own field, with no check, conversion
 * or link between fields. Keeping dates and counts consistent is therefore up to whoever fills the
 * object.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.Supplier;
import java.util.Date;

/**
 * Primitive fields start at 0 or false, so a new object cannot tell a loaded zero from an unset
 * one; object fields start null.
 */
public class UniqueItemFixedInfo extends PersistentObject {

	private Currency currency;
	/**
	 * Day counts are plain ints with no range check; negative values are stored as given.
	 */
	private int daysInCircPrevIssue;
	private int daysInStockPrevious;
	private Date endDateFullRent;
	/**
	 * firstIssueDate and lastIssueDate are independent fields; nothing here keeps the first on or
	 * before the last or ties them to numberOfIssues.
	 */
	private Date firstIssueDate;
	/**
	 * The first-use and last-use replacement prices are separate doubles; setting one never
	 * changes the other.
	 */
	private double histReplacementPriceFirstUse;
	private double histReplacementPriceLastUse;
	private Date lastIssueDate;
	private int numberOfIssues;
	private Date purchaseDate;
	private double purchasePrice;
	private QualityGrade qualityGrade;
	private ReasonCode reasonCode;
	private StockRoomLocation stockRoomLocation;
	private Supplier supplier;
	private boolean temporaryID;

	public UniqueItemFixedInfo() {
		super();
	}

	public UniqueItemFixedInfo(final long id) {
		super(id);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(final Currency currency) {
		this.currency = currency;
	}

	public int getDaysInCircPrevIssue() {
		return daysInCircPrevIssue;
	}

	public void setDaysInCircPrevIssue(final int daysInCircPrevIssue) {
		this.daysInCircPrevIssue = daysInCircPrevIssue;
	}

	public int getDaysInStockPrevious() {
		return daysInStockPrevious;
	}

	public void setDaysInStockPrevious(final int daysInStockPrevious) {
		this.daysInStockPrevious = daysInStockPrevious;
	}

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	/**
	 * Like every Date setter here, this keeps the caller's Date object itself, not a copy, so
	 * later changes to that Date show through the getter.
	 */
	public void setEndDateFullRent(final Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public Date getFirstIssueDate() {
		return firstIssueDate;
	}

	public void setFirstIssueDate(final Date firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public double getHistReplacementPriceFirstUse() {
		return histReplacementPriceFirstUse;
	}

	public void setHistReplacementPriceFirstUse(final double histReplacementPriceFirstUse) {
		this.histReplacementPriceFirstUse = histReplacementPriceFirstUse;
	}

	public double getHistReplacementPriceLastUse() {
		return histReplacementPriceLastUse;
	}

	public void setHistReplacementPriceLastUse(final double histReplacementPriceLastUse) {
		this.histReplacementPriceLastUse = histReplacementPriceLastUse;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(final Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public int getNumberOfIssues() {
		return numberOfIssues;
	}

	public void setNumberOfIssues(final int numberOfIssues) {
		this.numberOfIssues = numberOfIssues;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public void setPurchaseDate(final Date purchaseDate) {
		this.purchaseDate = purchaseDate;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(final double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(final StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(final Supplier supplier) {
		this.supplier = supplier;
	}

	public boolean isTemporaryID() {
		return temporaryID;
	}

	public void setTemporaryID(final boolean temporaryID) {
		this.temporaryID = temporaryID;
	}

	/**
	 * issuedByWorkOrder, lastOnStockDate, lossChargeInvoiceLine and noOfWeeksTotal are declared
	 * among the accessors but are ordinary instance fields like those above.
	 */
	private WorkOrder issuedByWorkOrder;

	public WorkOrder getIssuedByWorkOrder() {
		return issuedByWorkOrder;
	}

	public void setIssuedByWorkOrder(final WorkOrder issuedByWorkOrder) {
		this.issuedByWorkOrder = issuedByWorkOrder;
	}

	private Date lastOnStockDate;

	public Date getLastOnStockDate() {
		return lastOnStockDate;
	}

	public void setLastOnStockDate(final Date lastOnStockDate) {
		this.lastOnStockDate = lastOnStockDate;
	}

	/**
	 * Holds a reference to an InvoiceLine, null until set, with no check that the line belongs to
	 * this item.
	 */
	private InvoiceLine lossChargeInvoiceLine;

	public InvoiceLine getLossChargeInvoiceLine() {
		return lossChargeInvoiceLine;
	}

	public void setLossChargeInvoiceLine(final InvoiceLine lossChargeInvoiceLine) {
		this.lossChargeInvoiceLine = lossChargeInvoiceLine;
	}

	/**
	 * A plain int, 0 until set; nothing here derives it from the issue or rent dates.
	 */
	private int noOfWeeksTotal;

	public int getNoOfWeeksTotal() {
		return noOfWeeksTotal;
	}

	public void setNoOfWeeksTotal(final int noOfWeeksTotal) {
		this.noOfWeeksTotal = noOfWeeksTotal;
	}
}
