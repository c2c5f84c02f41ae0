/*
 * Persistent record of one employment of a wearer, carrying budgets, prices, delivery and
 * distribution points, lockers, dispenser, flag and function. It points back to its Wearer and
 * holds WearerEmpPrice objects that point back to it. Setters only assign, so callers must keep
 * both ends of each link in step. fillDefaultValues is the only method with logic, and it
 * overwrites dbFlag unconditionally.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import java.util.Date;
import java.util.List;

public class WearerEmployment extends PersistentObject implements IPOChild {

	/**
	 * actualBudget and reservedBudget are separate doubles; nothing here subtracts one from the
	 * other or keeps reservedBudget within actualBudget.
	 */
	private double actualBudget;
	/**
	 * actualPrice need not be one of defaultPrices; the class does not check membership.
	 */
	private WearerEmpPrice actualPrice;
	private Date annualBudgetDueDate;
	private double annualBudgetIncrease;
	private boolean attachUniqueItemFlags;
	private String cardNumber;
	private char dbFlag;
	/**
	 * Stored as given, so the caller's list is shared; null until set.
	 */
	private List<WearerEmpPrice> defaultPrices;
	private DeliveryPoint deliveryPoint;
	/**
	 * An int, so it reads 0 until set; WearerFunction.defaultDispenseCredit and
	 * WearerInventory.dispenseCredit are Integer, and assigning a null Integer here unboxes it and
	 * throws NullPointerException.
	 */
	private int dispenseCredit;
	private DistributionPoint distributionPoint;
	private boolean existUniqueItemNonPool;
	/**
	 * externalLocker and locker are two independent Locker references, and either may be null.
	 */
	private Locker externalLocker;
	private Flag flag;
	/**
	 * Fully qualified because java.util.Date is imported for the other dates; this one is
	 * java.sql.Date, like Wearer's flagStartDate.
	 */
	private java.sql.Date flagStartDate;
	private GarmentDispenser garmentDispenser;
	private Locker locker;
	/**
	 * Set separately from deliveryPoint; the class requires the two neither to match nor to
	 * differ.
	 */
	private DeliveryPoint mainCustDeliveryPoint;
	private double reservedBudget;
	/**
	 * A short, so an int above 32767 wraps when a caller casts it down;
	 * Wearer.minWearerEmploymentSeq is an int.
	 */
	private short sequenceNumber;
	/**
	 * Back reference; setting it does not add this employment to the wearer's employment list.
	 */
	private Wearer wearer;
	private WearerFunction wearerFunction;

	public WearerEmployment() {
		super();
	}

	public WearerEmployment(final long id) {
		super(id);
	}

	public double getActualBudget() {
		return actualBudget;
	}

	public void setActualBudget(final double actualBudget) {
		this.actualBudget = actualBudget;
	}

	public WearerEmpPrice getActualPrice() {
		return actualPrice;
	}

	public void setActualPrice(final WearerEmpPrice actualPrice) {
		this.actualPrice = actualPrice;
	}

	public Date getAnnualBudgetDueDate() {
		return annualBudgetDueDate;
	}

	public void setAnnualBudgetDueDate(final Date annualBudgetDueDate) {
		this.annualBudgetDueDate = annualBudgetDueDate;
	}

	public double getAnnualBudgetIncrease() {
		return annualBudgetIncrease;
	}

	public void setAnnualBudgetIncrease(final double annualBudgetIncrease) {
		this.annualBudgetIncrease = annualBudgetIncrease;
	}

	public boolean isAttachUniqueItemFlags() {
		return attachUniqueItemFlags;
	}

	public void setAttachUniqueItemFlags(final boolean attachUniqueItemFlags) {
		this.attachUniqueItemFlags = attachUniqueItemFlags;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(final String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public List<WearerEmpPrice> getDefaultPrices() {
		return defaultPrices;
	}

	public void setDefaultPrices(final List<WearerEmpPrice> defaultPrices) {
		this.defaultPrices = defaultPrices;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(final DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public int getDispenseCredit() {
		return dispenseCredit;
	}

	public void setDispenseCredit(final int dispenseCredit) {
		this.dispenseCredit = dispenseCredit;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public boolean isExistUniqueItemNonPool() {
		return existUniqueItemNonPool;
	}

	public void setExistUniqueItemNonPool(final boolean existUniqueItemNonPool) {
		this.existUniqueItemNonPool = existUniqueItemNonPool;
	}

	public Locker getExternalLocker() {
		return externalLocker;
	}

	public void setExternalLocker(final Locker externalLocker) {
		this.externalLocker = externalLocker;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(final Flag flag) {
		this.flag = flag;
	}

	public java.sql.Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(final java.sql.Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public GarmentDispenser getGarmentDispenser() {
		return garmentDispenser;
	}

	public void setGarmentDispenser(final GarmentDispenser garmentDispenser) {
		this.garmentDispenser = garmentDispenser;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(final Locker locker) {
		this.locker = locker;
	}

	public DeliveryPoint getMainCustDeliveryPoint() {
		return mainCustDeliveryPoint;
	}

	public void setMainCustDeliveryPoint(final DeliveryPoint mainCustDeliveryPoint) {
		this.mainCustDeliveryPoint = mainCustDeliveryPoint;
	}

	public double getReservedBudget() {
		return reservedBudget;
	}

	public void setReservedBudget(final double reservedBudget) {
		this.reservedBudget = reservedBudget;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(final Wearer wearer) {
		this.wearer = wearer;
	}

	public WearerFunction getWearerFunction() {
		return wearerFunction;
	}

	public void setWearerFunction(final WearerFunction wearerFunction) {
		this.wearerFunction = wearerFunction;
	}


	/** A new employment: a row still to be inserted. */
	public void fillDefaultValues() {
		// Only dbFlag is set; every other field keeps its Java default of 0, false or null, unlike
		// WearerInventory.fillDefaultValues, which also sets dates.
		dbFlag = 'I';
	}
}
