/*
 * Data holder for one invoice line and the base class of the product, various and excess-amount
 * lines. It carries the owning header, the line number, code and description, the amount, price
 * and billed quantity, a separate adjustment with its own amount, quantity, price and reason, and
 * the type, tax group, turnover group, cost center and processing business unit the line is booked
 * under. Child collections (special charges, taxes, cost center and report lines, additions,
 * currency amounts, details) are null until set, except the per turnover group and business unit
 * amount map, which starts empty. Nothing here computes a value; InvoiceManualMaintenance sets
 * amount from price and quantity and reads the type to decide how each line is treated.
 */
package obvatia.bl.billing;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;

/**
 * A line of an invoice: what is charged (type, code, quantity, price, amount) and how it is taxed and booked.
 */
public class InvoiceLine extends PersistentObject {

	/**
	 * Back reference to the owning header; InvoiceManualMaintenance reads its ID to reload the
	 * sibling lines and to number a new line.
	 */
	private InvoiceHeader invoiceHeader;
	/**
	 * 0 means not numbered yet: saving through InvoiceManualMaintenance then assigns one more than
	 * the highest number stored for the header.
	 */
	private int lineNumber;
	private String code;
	private String description;
	/**
	 * amount, price and billedQty are independent fields; nothing here keeps amount equal to price
	 * times billedQty.
	 */
	private double amount;
	private double price;
	private double billedQty;
	/**
	 * The adjustment values are held apart from amount, price and billedQty and are never added to
	 * them here.
	 */
	private double adjustmentAmount;
	private double adjustmentBilledQty;
	private double adjustmentPrice;
	private ReasonCode adjustmentReason;
	/**
	 * Starts as 'X' in every new line until setDbFlag changes it.
	 */
	private char dbFlag = 'X';
	/**
	 * Lines are told apart by the type's number (getType()), not its ID; InvoiceManualMaintenance
	 * loads that number when only the ID is known, and a null type matches no type at all.
	 */
	private InvoiceLineType invoiceLineType;
	/**
	 * A raw number, not an InvoiceLineSubType reference, so nothing is resolved from it here.
	 */
	private long invoiceLineSubType;
	/**
	 * In InvoiceManualMaintenance the line's amount is added to the tax line of this group; a line
	 * without a tax group adds to no tax line.
	 */
	private TaxGroup taxGroup;
	private TurnoverGroup turnoverGroup;
	private CostCenter costCenter;
	private BusinessUnit processingBusinessUnit;
	private int taxType;
	private boolean extend;
	/**
	 * Plain flags with no behaviour here; all start as false.
	 */
	private boolean selected;
	private boolean generated;
	private boolean subjectToMinimum;
	private List<SpecialCharge> allSpecialCharges;
	private List<InvoiceLineTax> invoiceLineTaxes;
	/**
	 * The only collection created up front, so its getter returns an empty map rather than null
	 * until the setter replaces it; the setter keeps the caller's map itself, so later changes to
	 * that map show here.
	 */
	private Map<String,Double> amountPerCustomerTurnoverGroupAndBU = new HashMap<>();
	/**
	 * Raw lists without an element type: the compiler does not check what they hold and readers
	 * must cast the elements. Like the typed lists above they are null until set.
	 */
	private List allCostCenterInvoiceLines;
	private List allCostCenterReportLines;
	private List allCostReportExtraInfoLines;
	private List allInvoiceLineAdditions;
	private List allInvoiceLineCurrency;
	private List allInvoiceLineVariousCurrency;
	private List allInvoiceLineDetails;
	/**
	 * Bare ID of a related credit line, 0 until set.
	 */
	private long creditInvoiceLineID;

	public InvoiceLine() {
	}

	public InvoiceLine(long id) {
		super(id);
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getBilledQty() {
		return billedQty;
	}

	public void setBilledQty(double billedQty) {
		this.billedQty = billedQty;
	}

	public double getAdjustmentAmount() {
		return adjustmentAmount;
	}

	public void setAdjustmentAmount(double adjustmentAmount) {
		this.adjustmentAmount = adjustmentAmount;
	}

	public double getAdjustmentBilledQty() {
		return adjustmentBilledQty;
	}

	public void setAdjustmentBilledQty(double adjustmentBilledQty) {
		this.adjustmentBilledQty = adjustmentBilledQty;
	}

	public double getAdjustmentPrice() {
		return adjustmentPrice;
	}

	public void setAdjustmentPrice(double adjustmentPrice) {
		this.adjustmentPrice = adjustmentPrice;
	}

	public ReasonCode getAdjustmentReason() {
		return adjustmentReason;
	}

	public void setAdjustmentReason(ReasonCode adjustmentReason) {
		this.adjustmentReason = adjustmentReason;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public InvoiceLineType getInvoiceLineType() {
		return invoiceLineType;
	}

	public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
		this.invoiceLineType = invoiceLineType;
	}

	public long getInvoiceLineSubType() {
		return invoiceLineSubType;
	}

	public void setInvoiceLineSubType(long invoiceLineSubType) {
		this.invoiceLineSubType = invoiceLineSubType;
	}

	public TaxGroup getTaxGroup() {
		return taxGroup;
	}

	public void setTaxGroup(TaxGroup taxGroup) {
		this.taxGroup = taxGroup;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public CostCenter getCostCenter() {
		return costCenter;
	}

	public void setCostCenter(CostCenter costCenter) {
		this.costCenter = costCenter;
	}

	public BusinessUnit getProcessingBusinessUnit() {
		return processingBusinessUnit;
	}

	public void setProcessingBusinessUnit(BusinessUnit processingBusinessUnit) {
		this.processingBusinessUnit = processingBusinessUnit;
	}

	public int getTaxType() {
		return taxType;
	}

	public void setTaxType(int taxType) {
		this.taxType = taxType;
	}

	public boolean isExtend() {
		return extend;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public boolean isSubjectToMinimum() {
		return subjectToMinimum;
	}

	public void setSubjectToMinimum(boolean subjectToMinimum) {
		this.subjectToMinimum = subjectToMinimum;
	}

	public List<SpecialCharge> getAllSpecialCharges() {
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(List<SpecialCharge> allSpecialCharges) {
		this.allSpecialCharges = allSpecialCharges;
	}

	public List<InvoiceLineTax> getInvoiceLineTaxes() {
		return invoiceLineTaxes;
	}

	public void setInvoiceLineTaxes(List<InvoiceLineTax> invoiceLineTaxes) {
		this.invoiceLineTaxes = invoiceLineTaxes;
	}

	public Map<String,Double> getAmountPerCustomerTurnoverGroupAndBU() {
		return amountPerCustomerTurnoverGroupAndBU;
	}

	public void setAmountPerCustomerTurnoverGroupAndBU(Map<String,Double> amountPerCustomerTurnoverGroupAndBU) {
		this.amountPerCustomerTurnoverGroupAndBU = amountPerCustomerTurnoverGroupAndBU;
	}

	public List getAllCostCenterInvoiceLines() {
		return allCostCenterInvoiceLines;
	}

	public void setAllCostCenterInvoiceLines(List allCostCenterInvoiceLines) {
		this.allCostCenterInvoiceLines = allCostCenterInvoiceLines;
	}

	public List getAllCostCenterReportLines() {
		return allCostCenterReportLines;
	}

	public void setAllCostCenterReportLines(List allCostCenterReportLines) {
		this.allCostCenterReportLines = allCostCenterReportLines;
	}

	public List getAllCostReportExtraInfoLines() {
		return allCostReportExtraInfoLines;
	}

	public void setAllCostReportExtraInfoLines(List allCostReportExtraInfoLines) {
		this.allCostReportExtraInfoLines = allCostReportExtraInfoLines;
	}

	public List getAllInvoiceLineAdditions() {
		return allInvoiceLineAdditions;
	}

	public void setAllInvoiceLineAdditions(List allInvoiceLineAdditions) {
		this.allInvoiceLineAdditions = allInvoiceLineAdditions;
	}

	public List getAllInvoiceLineCurrency() {
		return allInvoiceLineCurrency;
	}

	public void setAllInvoiceLineCurrency(List allInvoiceLineCurrency) {
		this.allInvoiceLineCurrency = allInvoiceLineCurrency;
	}

	public List getAllInvoiceLineVariousCurrency() {
		return allInvoiceLineVariousCurrency;
	}

	public void setAllInvoiceLineVariousCurrency(List allInvoiceLineVariousCurrency) {
		this.allInvoiceLineVariousCurrency = allInvoiceLineVariousCurrency;
	}

	public List getAllInvoiceLineDetails() {
		return allInvoiceLineDetails;
	}

	public void setAllInvoiceLineDetails(List allInvoiceLineDetails) {
		this.allInvoiceLineDetails = allInvoiceLineDetails;
	}

	public long getCreditInvoiceLineID() {
		return creditInvoiceLineID;
	}

	public void setCreditInvoiceLineID(long creditInvoiceLineID) {
		this.creditInvoiceLineID = creditInvoiceLineID;
	}

	/**
	 * Widens the int: setAmount(12) stores 12.0, the same as setAmount(12.0).
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Same widening for the adjustment amount.
	 */
	public void setAdjustmentAmount(int adjustmentAmount) {
		this.adjustmentAmount = adjustmentAmount;
	}
}
