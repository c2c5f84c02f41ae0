/*
 * Describes how unique ids are produced for one package type. It holds the id type, length, text
 * range and format, plus purchase data and a flag to generate codes. It also carries
 * read-only-style figures about codes already in use and the next sequence value as text. There is
 * no logic: every field is set and read independently, and no ranges are checked.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;

/**
 * How the unique ids (barcodes, chips) of a package type are made: type, length, range, format.
 */
public class UniqueIdConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * An int code whose values are not defined here. The same applies to type and format.
	 */
	private int packageType;
	private int type;
	private int length;
	/**
	 * Range ends are held as text. Nothing here checks that the minimum is at most the maximum, or
	 * that either matches length.
	 */
	private String minimumRange;
	private String maximumRange;
	private boolean primaryID;
	private int format;
	private boolean generateIDCodes;
	private BusinessUnit businessUnit;
	private Currency currency;
	private Supplier supplier;
	/**
	 * A double, paired with the currency and supplier fields. The amount is not converted anywhere
	 * in this class.
	 */
	private double purchasePrice;
	/**
	 * A separate flag. setGenerateIDCodes never copies the old value into it, so the caller must
	 * set it.
	 */
	private boolean prevGenerateIDCodes;
	/**
	 * The in-use extremes are text like the configured range, and nrIDCodesInUse is their count.
	 * All three are filled only through their setters.
	 */
	private String maxIDCodesInUse;
	private String minIDCodesInUse;
	private long nrIDCodesInUse;
	/**
	 * Held as text. Nothing here advances it or checks it against maximumRange.
	 */
	private String sequenceNextVal;

	public UniqueIdConfiguration() {
	}

	public UniqueIdConfiguration(long id) {
		super(id);
	}

	public int getPackageType() {
		return packageType;
	}

	public void setPackageType(int packageType) {
		this.packageType = packageType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getMinimumRange() {
		return minimumRange;
	}

	public void setMinimumRange(String minimumRange) {
		this.minimumRange = minimumRange;
	}

	public String getMaximumRange() {
		return maximumRange;
	}

	public void setMaximumRange(String maximumRange) {
		this.maximumRange = maximumRange;
	}

	public boolean isPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(boolean primaryID) {
		this.primaryID = primaryID;
	}

	public int getFormat() {
		return format;
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public boolean isGenerateIDCodes() {
		return generateIDCodes;
	}

	/**
	 * Changes only generateIDCodes. prevGenerateIDCodes keeps whatever value it had.
	 */
	public void setGenerateIDCodes(boolean generateIDCodes) {
		this.generateIDCodes = generateIDCodes;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public boolean isPrevGenerateIDCodes() {
		return prevGenerateIDCodes;
	}

	public void setPrevGenerateIDCodes(boolean prevGenerateIDCodes) {
		this.prevGenerateIDCodes = prevGenerateIDCodes;
	}

	public String getMaxIDCodesInUse() {
		return maxIDCodesInUse;
	}

	public void setMaxIDCodesInUse(String maxIDCodesInUse) {
		this.maxIDCodesInUse = maxIDCodesInUse;
	}

	public String getMinIDCodesInUse() {
		return minIDCodesInUse;
	}

	public void setMinIDCodesInUse(String minIDCodesInUse) {
		this.minIDCodesInUse = minIDCodesInUse;
	}

	public long getNrIDCodesInUse() {
		return nrIDCodesInUse;
	}

	public void setNrIDCodesInUse(long nrIDCodesInUse) {
		this.nrIDCodesInUse = nrIDCodesInUse;
	}

	public String getSequenceNextVal() {
		return sequenceNextVal;
	}

	public void setSequenceNextVal(String sequenceNextVal) {
		this.sequenceNextVal = sequenceNextVal;
	}
}
