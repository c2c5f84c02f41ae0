/*
 * Flat, mutable row for the list of price lines awaiting ratification, with the ID from
 * PersistentObject. Every related object, whether customer, product, size, finishing method or
 * currency, appears only as code and description text, and the amounts are doubles. Setters change
 * nothing but their own field: no value is checked or derived.
 */
package obvatia.dto.price;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * A price line waiting for ratification, as the ratification list shows it: its price list type, product, size, customer and amounts.
 */
public class DTOPriceRatification extends PersistentObject {

	/**
	 * Type of the price list the line belongs to, kept apart from priceType below, which types the
	 * price itself.
	 */
	private int priceListType;
	private int priceType;
	/**
	 * Day only, unlike creationTimestamp, which also keeps the time.
	 */
	private Date ratificationStartDate;
	private Timestamp creationTimestamp;
	/**
	 * creationUser and systemUser are separate texts, and neither is filled from the other here.
	 */
	private String creationUser;
	private String systemUser;
	/**
	 * A String here, while DTOCustomerRevenuePricingInfo holds a customer number as a long;
	 * convert when moving values between them.
	 */
	private String customerNumber;
	private String customerName;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	private String currencyCode;
	/**
	 * Amounts are doubles, so sums of them can show binary rounding, such as 0.1 + 0.2 giving
	 * 0.30000000000000004; round before display.
	 */
	private double price;
	/**
	 * Held as given; this class applies no scaling.
	 */
	private double percentage;
	/**
	 * Minimum and maximum are stored independently, and nothing here compares them.
	 */
	private double minimumAmount;
	private double maximumAmount;
	private double pricePerMinute;
	/**
	 * Whole number of changes per week, 0 when unset.
	 */
	private int changesPerWeek;
	private int invoiceFrequencyNumber;
	/**
	 * typeOfRent, volumePrice and selectableFor are int values stored as given and not interpreted
	 * here.
	 */
	private int typeOfRent;
	private int volumePrice;
	private int selectableFor;
	private boolean soil;

	public DTOPriceRatification() {
	}

	/**
	 * Passes the row ID to PersistentObject; the no-argument form leaves the ID at that class's
	 * default.
	 */
	public DTOPriceRatification(long id) {
		super(id);
	}

	public int getPriceListType() {
		return priceListType;
	}

	public void setPriceListType(int priceListType) {
		this.priceListType = priceListType;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public String getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(String creationUser) {
		this.creationUser = creationUser;
	}

	public String getSystemUser() {
		return systemUser;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescription() {
		return finishingMethodDescription;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getPercentage() {
		return percentage;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public double getMinimumAmount() {
		return minimumAmount;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public double getMaximumAmount() {
		return maximumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public double getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getVolumePrice() {
		return volumePrice;
	}

	public void setVolumePrice(int volumePrice) {
		this.volumePrice = volumePrice;
	}

	public int getSelectableFor() {
		return selectableFor;
	}

	public void setSelectableFor(int selectableFor) {
		this.selectableFor = selectableFor;
	}

	public boolean isSoil() {
		return soil;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}

}
