/*
 * Persistent inventory line of a wearer employment for one product, size and finishing method,
 * with new ones of each alongside, quantity limits, charges and an active period. Most fields are
 * plain accessor pairs. The two date setters convert any java.util.Date to java.sql.Date through
 * sqlDate, while fillDefaultValues writes dbFlag and both dates directly. Calling
 * fillDefaultValues after setDateActive or setDateInActive overwrites those dates, so defaults
 * must be filled first and overrides applied after.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Season;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.util.ABSDateUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WearerInventory extends PersistentObject {

	/**
	 * Stored as given, so the caller's ArrayList is shared; unlike Wearer.setWearerEmployments,
	 * this setter takes an ArrayList directly and copies nothing.
	 */
	private ArrayList<WearerInventoryModification> allModifications;
	private List<Long> canceledWorkOrderNumbers;
	private int changesPerWeek;
	private int circInventory;
	/**
	 * Stored as java.sql.Date, although the setters accept java.util.Date.
	 */
	private java.sql.Date dateActive;
	private java.sql.Date dateInActive;
	/**
	 * Integer, so null is a state of its own; WearerEmployment.dispenseCredit is an int.
	 */
	private Integer dispenseCredit;
	private EmblemTemplate emblemTemplate;
	private Timestamp externalTimestamp;
	private FinishingMethod finishingMethod;
	/**
	 * freeOfChargeQty, maxFreeOfCharge, maxInventory and temporaryMaxInventory are independent
	 * ints, 0 until set; nothing here keeps a quantity within its maximum.
	 */
	private int freeOfChargeQty;
	private int maxFreeOfCharge;
	private int maxInventory;
	private FinishingMethod newFinishingMethod;
	private Product newProduct;
	private SizeDefinition newSizeDefinition;
	private boolean personalizedGarment;
	private Product product;
	/**
	 * The two qtyToBeReturned counts are stored apart from the limits they are named after; their
	 * setters change no other field.
	 */
	private int qtyToBeReturnedDecreaseFree;
	private int qtyToBeReturnedDecreaseMax;
	private String remark;
	/**
	 * A String rather than a number or boolean; the class does not interpret it.
	 */
	private String replStillToBeCharged;
	private Season season;
	private int selectFlagReturn;
	private SizeDefinition sizeDefinition;
	private QualityGrade specialGrade;
	/**
	 * A short code whose meaning this class does not define; 0 until set.
	 */
	private short swingSuitStatus;
	private int temporaryMaxInventory;
	private WearerEmployment wearerEmployment;

	public WearerInventory() {
		super();
	}

	public WearerInventory(final long id) {
		super(id);
	}

	public ArrayList<WearerInventoryModification> getAllModifications() {
		return allModifications;
	}

	public void setAllModifications(final ArrayList<WearerInventoryModification> allModifications) {
		this.allModifications = allModifications;
	}

	public List<Long> getCanceledWorkOrderNumbers() {
		return canceledWorkOrderNumbers;
	}

	public void setCanceledWorkOrderNumbers(final List<Long> canceledWorkOrderNumbers) {
		this.canceledWorkOrderNumbers = canceledWorkOrderNumbers;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(final int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getCircInventory() {
		return circInventory;
	}

	public void setCircInventory(final int circInventory) {
		this.circInventory = circInventory;
	}

	public java.sql.Date getDateActive() {
		return dateActive;
	}

	/**
	 * Accepts any java.util.Date, including a java.sql.Timestamp, and stores it through sqlDate,
	 * so the getter yields a java.sql.Date or null.
	 */
	public void setDateActive(final Date dateActive) {
		this.dateActive = sqlDate(dateActive);
	}

	/**
	 * Null and existing java.sql.Date values pass through unchanged, as the same object, so later
	 * changes to that object show here. Anything else becomes a new java.sql.Date built from
	 * getTime(), keeping the milliseconds. For example, a Timestamp at 14:30 gives a java.sql.Date
	 * whose getTime() still includes 14:30, because nothing here truncates it.
	 */
	private static java.sql.Date sqlDate(final Date date) {
		return date == null || date instanceof java.sql.Date ? (java.sql.Date) date : new java.sql.Date(date.getTime());
	}

	public java.sql.Date getDateInActive() {
		return dateInActive;
	}

	/**
	 * Same conversion as setDateActive, through sqlDate.
	 */
	public void setDateInActive(final Date dateInActive) {
		this.dateInActive = sqlDate(dateInActive);
	}

	public Integer getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(final Integer dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(final EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public Timestamp getExternalTimestamp() {
		return externalTimestamp;
	}

	public void setExternalTimestamp(final Timestamp externalTimestamp) {
		this.externalTimestamp = externalTimestamp;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(final FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getFreeOfChargeQty() {
		return freeOfChargeQty;
	}

	public void setFreeOfChargeQty(final int freeOfChargeQty) {
		this.freeOfChargeQty = freeOfChargeQty;
	}

	public int getMaxFreeOfCharge() {
		return maxFreeOfCharge;
	}

	public void setMaxFreeOfCharge(final int maxFreeOfCharge) {
		this.maxFreeOfCharge = maxFreeOfCharge;
	}

	public int getMaxInventory() {
		return maxInventory;
	}

	public void setMaxInventory(final int maxInventory) {
		this.maxInventory = maxInventory;
	}

	public FinishingMethod getNewFinishingMethod() {
		return newFinishingMethod;
	}

	public void setNewFinishingMethod(final FinishingMethod newFinishingMethod) {
		this.newFinishingMethod = newFinishingMethod;
	}

	public Product getNewProduct() {
		return newProduct;
	}

	public void setNewProduct(final Product newProduct) {
		this.newProduct = newProduct;
	}

	public SizeDefinition getNewSizeDefinition() {
		return newSizeDefinition;
	}

	public void setNewSizeDefinition(final SizeDefinition newSizeDefinition) {
		this.newSizeDefinition = newSizeDefinition;
	}

	public boolean isPersonalizedGarment() {
		return personalizedGarment;
	}

	public void setPersonalizedGarment(final boolean personalizedGarment) {
		this.personalizedGarment = personalizedGarment;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public int getQtyToBeReturnedDecreaseFree() {
		return qtyToBeReturnedDecreaseFree;
	}

	public void setQtyToBeReturnedDecreaseFree(final int qtyToBeReturnedDecreaseFree) {
		this.qtyToBeReturnedDecreaseFree = qtyToBeReturnedDecreaseFree;
	}

	public int getQtyToBeReturnedDecreaseMax() {
		return qtyToBeReturnedDecreaseMax;
	}

	public void setQtyToBeReturnedDecreaseMax(final int qtyToBeReturnedDecreaseMax) {
		this.qtyToBeReturnedDecreaseMax = qtyToBeReturnedDecreaseMax;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(final String remark) {
		this.remark = remark;
	}

	public String getReplStillToBeCharged() {
		return replStillToBeCharged;
	}

	public void setReplStillToBeCharged(final String replStillToBeCharged) {
		this.replStillToBeCharged = replStillToBeCharged;
	}

	public Season getSeason() {
		return season;
	}

	public void setSeason(final Season season) {
		this.season = season;
	}

	public int getSelectFlagReturn() {
		return selectFlagReturn;
	}

	public void setSelectFlagReturn(final int selectFlagReturn) {
		this.selectFlagReturn = selectFlagReturn;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public QualityGrade getSpecialGrade() {
		return specialGrade;
	}

	public void setSpecialGrade(final QualityGrade specialGrade) {
		this.specialGrade = specialGrade;
	}

	public short getSwingSuitStatus() {
		return swingSuitStatus;
	}

	public void setSwingSuitStatus(final short swingSuitStatus) {
		this.swingSuitStatus = swingSuitStatus;
	}

	public int getTemporaryMaxInventory() {
		return temporaryMaxInventory;
	}

	public void setTemporaryMaxInventory(final int temporaryMaxInventory) {
		this.temporaryMaxInventory = temporaryMaxInventory;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	/**
	 * Declared after the other fields but behaves like them: a char that holds the zero char until
	 * it is set or fillDefaultValues runs.
	 */
	private char dbFlag;

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}


	/** A new inventory line: a row still to be inserted, active from today with no end. */
	public void fillDefaultValues() {
		dbFlag = 'I';
		// Built straight from the clock without sqlDate, so its milliseconds carry the current
		// time of day rather than midnight.
		dateActive = new java.sql.Date(System.currentTimeMillis());
		// This assignment compiles only because getABSMaxDate returns a java.sql.Date or a
		// subtype, so no conversion is needed here.
		dateInActive = ABSDateUtils.getABSMaxDate();
	}
}
