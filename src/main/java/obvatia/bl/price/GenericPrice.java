/*
 * Base for every price line. It holds the amount, priority, price type, validity dates,
 * ratification and creation audit data, and the owning GeneralPriceList. Subclasses add the keys a
 * line is priced by, such as product and size, and the list keeps them together in its priceLines
 * as GenericPrice. The owner can be held as a full GeneralPriceList or as a DTOGenericPriceList,
 * and the two fields are set independently.
 */
package obvatia.bl.price;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.dto.price.DTOGenericPriceList;

/**
 * A price of a price list line, valid from its start date; the base of all kinds of prices.
 */
public class GenericPrice extends PersistentObject implements IPOChild, IPOPrice {

	/**
	 * Starts as 'X' on every new line, matching the default in GeneralPriceList and
	 * GenericDiscount.
	 */
	private char dbFlag = 'X';
	private GeneralPriceList generalPriceList;
	private double price;
	private int priority;
	private int priceType;
	private Date startDate;
	/**
	 * May stay null; nothing here requires an end date or checks it against startDate.
	 */
	private Date endDate;
	private Date ratificationStartDate;
	private Timestamp ratificationTimestamp;
	/**
	 * A bare ID like creationUserID; it defaults to 0 until set.
	 */
	private long ratificationUserID;
	private Timestamp creationTimestamp;
	private long creationUserID;
	/**
	 * A plain flag that defaults to false; this class never derives it from the dates.
	 */
	private boolean lastActiveDefinedPrice;
	/**
	 * A DTO form of the owning list, kept apart from generalPriceList; setting one does not change
	 * the other.
	 */
	private DTOGenericPriceList DTOGeneralPriceList;

	public GenericPrice() {
	}

	public GenericPrice(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public Timestamp getRatificationTimestamp() {
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public long getRatificationUserID() {
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public boolean isLastActiveDefinedPrice() {
		return lastActiveDefinedPrice;
	}

	public void setLastActiveDefinedPrice(boolean lastActiveDefinedPrice) {
		this.lastActiveDefinedPrice = lastActiveDefinedPrice;
	}

	public DTOGenericPriceList getDTOGeneralPriceList() {
		return DTOGeneralPriceList;
	}

	public void setDTOGeneralPriceList(DTOGenericPriceList DTOGeneralPriceList) {
		this.DTOGeneralPriceList = DTOGeneralPriceList;
	}

}
