/*
 * Assigns a GeneralPriceList, with its price type, priority and currency, to one MarketSegment. As
 * an IPOChild it carries a dbFlag that starts at 'X' and changes only through setDbFlag, so
 * whoever edits these children must set the flag as well.
 */
package obvatia.bl.price;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.MarketSegment;

/**
 * A price list that applies to the customers of a market segment.
 */
public class PriceListPerMarketSegment extends PersistentObject implements IPOChild {

	private char dbFlag = 'X';
	private GeneralPriceList generalPriceList;
	/**
	 * Price type and priority are shorts that read 0 until they are set.
	 */
	private short priceType;
	private short priority;
	private Currency currency;
	private MarketSegment marketSegment;

	public PriceListPerMarketSegment() {
	}

	public PriceListPerMarketSegment(long id) {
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

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

}
