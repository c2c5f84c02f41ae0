/*
 * Persistent record of an item taken out of circulation. It records who and what the item
 * concerned (customer, wearer employment, product, size, unique item) and why it was taken out
 * (reason code, rag reason). It also records where (business units, stock room, location and row
 * codes, workstation code) and the charging data (amount, currency, percentages, residual value,
 * invoice ids). Every member is a plain field with a getter and setter; no method computes or
 * validates anything, so callers must keep related fields consistent. Some links are entity
 * references, while invoice, packing note and user links are raw long ids.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;
import java.sql.Timestamp;

public class OutOfCirculationHistory extends PersistentObject {

	private Customer customer;
	/**
	 * A raw id rather than an entity reference; it is 0 when never set, as are the other long ids
	 * here.
	 */
	private long invoiceHeaderID;
	/**
	 * Separate from processBusinessUnit and forBusinessUnit; the three units are set
	 * independently.
	 */
	private BusinessUnit invoicedBusinessUnit;
	/**
	 * Text identifier stored as given; no link to uniqueItem is checked.
	 */
	private String primaryID;
	private Product product;
	/**
	 * RagReason and reasonCode are independent references; either may be null.
	 */
	private RagReason ragReason;
	private ReasonCode reasonCode;
	/**
	 * Int code whose values are not defined in this class; it is 0 until set.
	 */
	private int status;

	public OutOfCirculationHistory() {
		super();
	}

	public OutOfCirculationHistory(final long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(final long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(final BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(final RagReason ragReason) {
		this.ragReason = ragReason;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	/**
	 * Plain double, so money values carry binary rounding; it is paired with the currency field,
	 * which is set separately, and no conversion happens here.
	 */
	private double amount;

	public double getAmount() {
		return amount;
	}

	public void setAmount(final double amount) {
		this.amount = amount;
	}

	private String areaCode;

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(final String areaCode) {
		this.areaCode = areaCode;
	}

	/**
	 * Int code, 0 by default; both DTOs carry a field of the same name and type.
	 */
	private int chargeType;

	public int getChargeType() {
		return chargeType;
	}

	public void setChargeType(final int chargeType) {
		this.chargeType = chargeType;
	}

	/**
	 * User id kept as a long rather than a user entity; it is 0 when unset.
	 */
	private long creationSystemUserId;

	public long getCreationSystemUserId() {
		return creationSystemUserId;
	}

	public void setCreationSystemUserId(final long creationSystemUserId) {
		this.creationSystemUserId = creationSystemUserId;
	}

	/**
	 * java.sql.Timestamp, which keeps the sub-second precision that a java.sql.Date field would
	 * drop.
	 */
	private Timestamp creationTimestamp;

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(final Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	private Currency currency;

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(final Currency currency) {
		this.currency = currency;
	}

	/**
	 * customerOwned and customerRelated are two independent flags; setting one never changes the
	 * other.
	 */
	private boolean customerOwned;

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	private boolean customerRelated;

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(final boolean customerRelated) {
		this.customerRelated = customerRelated;
	}

	private DistributionPoint distributionPoint;

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	/**
	 * The name dummy is used as it stands; a plain long, 0 until set.
	 */
	private long dummyFinishingMethodID;

	public long getDummyFinishingMethodID() {
		return dummyFinishingMethodID;
	}

	public void setDummyFinishingMethodID(final long dummyFinishingMethodID) {
		this.dummyFinishingMethodID = dummyFinishingMethodID;
	}

	private long dummyNANNumber;

	public long getDummyNANNumber() {
		return dummyNANNumber;
	}

	public void setDummyNANNumber(final long dummyNANNumber) {
		this.dummyNANNumber = dummyNANNumber;
	}

	/**
	 * java.sql.Date is a subclass of java.util.Date, so the value can be handed to the
	 * java.util.Date endDateFullRent of OutOfCirculationHistoryDTO without conversion.
	 */
	private Date endDateFullRent;

	public Date getEndDateFullRent() {
		return endDateFullRent;
	}

	public void setEndDateFullRent(final Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	/**
	 * The entered, theoretical and to-be-charged percentages are three separate doubles; nothing
	 * here derives one from another or checks a range.
	 */
	private double enteredPercentage;

	public double getEnteredPercentage() {
		return enteredPercentage;
	}

	public void setEnteredPercentage(final double enteredPercentage) {
		this.enteredPercentage = enteredPercentage;
	}

	private BusinessUnit forBusinessUnit;

	public BusinessUnit getForBusinessUnit() {
		return forBusinessUnit;
	}

	public void setForBusinessUnit(final BusinessUnit forBusinessUnit) {
		this.forBusinessUnit = forBusinessUnit;
	}

	/**
	 * A day-precision java.sql.Date, while outOfCircDate is a Timestamp; the two are not compared
	 * here.
	 */
	private Date inCircDate;

	public Date getInCircDate() {
		return inCircDate;
	}

	public void setInCircDate(final Date inCircDate) {
		this.inCircDate = inCircDate;
	}

	private long invoiceLineSubtypeID;

	public long getInvoiceLineSubtypeID() {
		return invoiceLineSubtypeID;
	}

	public void setInvoiceLineSubtypeID(final long invoiceLineSubtypeID) {
		this.invoiceLineSubtypeID = invoiceLineSubtypeID;
	}

	/**
	 * invoiceNumber, invoiceHeaderID, invoiceLineSubtypeID and lossChargeInvoiceLineID are
	 * separate raw longs; none of them is looked up or checked against another here.
	 */
	private long invoiceNumber;

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(final long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	private String locationCode;

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(final String locationCode) {
		this.locationCode = locationCode;
	}

	private long lossChargeInvoiceLineID;

	public long getLossChargeInvoiceLineID() {
		return lossChargeInvoiceLineID;
	}

	public void setLossChargeInvoiceLineID(final long lossChargeInvoiceLineID) {
		this.lossChargeInvoiceLineID = lossChargeInvoiceLineID;
	}

	/**
	 * Boolean flag that defaults to false; no amount logic in this class sets it.
	 */
	private boolean minimumAmountCharged;

	public boolean isMinimumAmountCharged() {
		return minimumAmountCharged;
	}

	public void setMinimumAmountCharged(final boolean minimumAmountCharged) {
		this.minimumAmountCharged = minimumAmountCharged;
	}

	/**
	 * Int with no unit defined in this class; the weeksInUse fields are separate ints and are not
	 * compared with it.
	 */
	private int normLifeTime;

	public int getNormLifeTime() {
		return normLifeTime;
	}

	public void setNormLifeTime(final int normLifeTime) {
		this.normLifeTime = normLifeTime;
	}

	/**
	 * Int code, 0 by default; both DTOs also carry it, set through setOrigin rather than through
	 * their constructors.
	 */
	private int origin;

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(final int origin) {
		this.origin = origin;
	}

	/**
	 * Full timestamp of leaving circulation. The day, week and year fields below are stored
	 * separately and are not derived from it, so a caller that changes the timestamp must set them
	 * too to keep them in step.
	 */
	private Timestamp outOfCircDate;

	public Timestamp getOutOfCircDate() {
		return outOfCircDate;
	}

	public void setOutOfCircDate(final Timestamp outOfCircDate) {
		this.outOfCircDate = outOfCircDate;
	}

	private int outOfCircDay;

	public int getOutOfCircDay() {
		return outOfCircDay;
	}

	public void setOutOfCircDay(final int outOfCircDay) {
		this.outOfCircDay = outOfCircDay;
	}

	private int outOfCircWeek;

	public int getOutOfCircWeek() {
		return outOfCircWeek;
	}

	public void setOutOfCircWeek(final int outOfCircWeek) {
		this.outOfCircWeek = outOfCircWeek;
	}

	/**
	 * Year paired with outOfCircWeek; neither setter checks the range of its value.
	 */
	private int outOfCircYear;

	public int getOutOfCircYear() {
		return outOfCircYear;
	}

	public void setOutOfCircYear(final int outOfCircYear) {
		this.outOfCircYear = outOfCircYear;
	}

	/**
	 * The packing note as a raw id, unlike MultiReadScanBatch, which holds a PackingNote
	 * reference.
	 */
	private long packingNoteID;

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(final long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}

	private BusinessUnit processBusinessUnit;

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(final BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	/**
	 * A single quality grade reference; the restocking DTO carries a qualityGradeCode string
	 * instead.
	 */
	private QualityGrade qualityGrade;

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	/**
	 * Plain int count; no check rejects zero or negative values.
	 */
	private int quantity;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	/**
	 * A double with no relation to amount enforced.
	 */
	private double residualValue;

	public double getResidualValue() {
		return residualValue;
	}

	public void setResidualValue(final double residualValue) {
		this.residualValue = residualValue;
	}

	/**
	 * A text code, named rowCode here and rowcode in OutOfCirculationHistoryDTO.
	 */
	private String rowCode;

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(final String rowCode) {
		this.rowCode = rowCode;
	}

	private SizeDefinition sizeDefinition;

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	private StockRoom stockRoom;

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	private double theoreticalPercentage;

	public double getTheoreticalPercentage() {
		return theoreticalPercentage;
	}

	public void setTheoreticalPercentage(final double theoreticalPercentage) {
		this.theoreticalPercentage = theoreticalPercentage;
	}

	/**
	 * Named toBeChargePercentage here, while OutOfCirculationHistoryDTO calls the matching value
	 * toBeChargedPercentage.
	 */
	private double toBeChargePercentage;

	public double getToBeChargePercentage() {
		return toBeChargePercentage;
	}

	public void setToBeChargePercentage(final double toBeChargePercentage) {
		this.toBeChargePercentage = toBeChargePercentage;
	}



	/**
	 * weeksInUsePrevIssue and weeksInUseThisIssue are independent ints; no total is kept.
	 */
	private int weeksInUsePrevIssue;

	public int getWeeksInUsePrevIssue() {
		return weeksInUsePrevIssue;
	}

	public void setWeeksInUsePrevIssue(final int weeksInUsePrevIssue) {
		this.weeksInUsePrevIssue = weeksInUsePrevIssue;
	}

	private int weeksInUseThisIssue;

	public int getWeeksInUseThisIssue() {
		return weeksInUseThisIssue;
	}

	public void setWeeksInUseThisIssue(final int weeksInUseThisIssue) {
		this.weeksInUseThisIssue = weeksInUseThisIssue;
	}

	/**
	 * The workstation as a code string, unlike MultiReadScanBatch, which holds a Workstation
	 * entity.
	 */
	private String workstationCode;

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(final String workstationCode) {
		this.workstationCode = workstationCode;
	}

	private UniqueItem uniqueItem;

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(final UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	/**
	 * The wearer employment reference; customer is stored separately and is not derived from it.
	 */
	private WearerEmployment wearerEmployment;

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
