/*
 * A persistent record of the ordered, delivered and shortage amounts of one product and size on
 * one delivery day. The customer, department, distribution point, currency and business units are
 * attached as objects. Every setter stores its value as given and no field is derived, so whoever
 * fills the record must keep its amounts, dates and IDs consistent.
 */
package obvatia.bl.delivery;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

/** The delivered quantities of a product per distribution point and day (table DELIVERYHISTORY). */
public class DeliveryHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The customer, department and distribution point are stored as three separate links, so
	 * nothing here keeps them pointing at the same customer.
	 */
	private CustomerLink customerLink;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private ProductLink productLink;
	private SizeDefinitionLink sizeDefinitionLink;
	private FinishingMethod finishingMethod;
	private Currency currency;
	/**
	 * There are two independent BusinessUnit fields, one for processing and one for invoicing, and
	 * either may be null.
	 */
	private BusinessUnit processBusinessUnit;
	private BusinessUnit invoiceBusinessUnit;
	/**
	 * The date and its dayNumber, week and year are stored independently. Setting the date does
	 * not update the other three, so a caller who changes one must set them all.
	 */
	private Date deliveryDate;
	private int dayNumber;
	private int week;
	private int year;
	/**
	 * The ordered, delivered and shortage amounts are longs, while amountStandard is an int. The
	 * shortage is stored as given and is not computed from ordered minus delivered.
	 */
	private long amountOrdered;
	private long amountDelivered;
	private long amountShortage;
	private int amountStandard;
	/**
	 * Stored as a short, so a value outside -32768 to 32767 can't be passed without a cast.
	 */
	private short packIndication;
	/**
	 * Parent products are held as plain IDs, not links, and start at 0.
	 */
	private long parentProductID;
	private long parentPackProductID;
	/**
	 * The packing note line is kept as a bare ID, 0 until set.
	 */
	private long packingNoteLineID;
	/**
	 * A double, so a weight can carry fractions. It is 0.0 until set.
	 */
	private double pieceWeight;

	/**
	 * Every field starts null or 0.
	 */
	public DeliveryHistory() {
	}

	/**
	 * Passes the ID on to PersistentObject, and the other fields stay null or 0.
	 */
	public DeliveryHistory(long id) {
		super(id);
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getDayNumber() {
		return dayNumber;
	}

	public void setDayNumber(int dayNumber) {
		this.dayNumber = dayNumber;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public long getAmountOrdered() {
		return amountOrdered;
	}

	public void setAmountOrdered(long amountOrdered) {
		this.amountOrdered = amountOrdered;
	}

	public long getAmountDelivered() {
		return amountDelivered;
	}

	public void setAmountDelivered(long amountDelivered) {
		this.amountDelivered = amountDelivered;
	}

	public long getAmountShortage() {
		return amountShortage;
	}

	public void setAmountShortage(long amountShortage) {
		this.amountShortage = amountShortage;
	}

	public int getAmountStandard() {
		return amountStandard;
	}

	public void setAmountStandard(int amountStandard) {
		this.amountStandard = amountStandard;
	}

	public short getPackIndication() {
		return packIndication;
	}

	public void setPackIndication(short packIndication) {
		this.packIndication = packIndication;
	}

	public long getParentProductID() {
		return parentProductID;
	}

	public void setParentProductID(long parentProductID) {
		this.parentProductID = parentProductID;
	}

	public long getParentPackProductID() {
		return parentPackProductID;
	}

	public void setParentPackProductID(long parentPackProductID) {
		this.parentPackProductID = parentPackProductID;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public double getPieceWeight() {
		return pieceWeight;
	}

	public void setPieceWeight(double pieceWeight) {
		this.pieceWeight = pieceWeight;
	}
}
