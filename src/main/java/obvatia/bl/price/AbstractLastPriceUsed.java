/*
 * Persistent record of one price remembered for a customer link and a general price list, both
 * held as numeric IDs. It also stores the list type, the price, an InvoiceHeader reference and a
 * separate creation invoice ID. It is not declared abstract, so it can be instantiated directly.
 */
package obvatia.bl.price;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;

/**
 * The last price used for a customer (link) and price list, kept to charge the same price again.
 */
public class AbstractLastPriceUsed extends PersistentObject {

	private long customerLinkId;
	private long generalPriceListId;
	private int priceListType;
	private double price;
	private InvoiceHeader invoiceHeader;
	/**
	 * Kept apart from invoiceHeader; setInvoiceHeader never updates it, so the two may name
	 * different invoices.
	 */
	private long creationInvoiceHeaderId;
	/**
	 * Starts at 'X', though the class does not declare IPOChild.
	 */
	private char dbFlag = 'X';

	public AbstractLastPriceUsed() {
	}

	public AbstractLastPriceUsed(long id) {
		super(id);
	}

	public long getCustomerLinkId() {
		return customerLinkId;
	}

	public void setCustomerLinkId(long customerLinkId) {
		this.customerLinkId = customerLinkId;
	}

	public long getGeneralPriceListId() {
		return generalPriceListId;
	}

	public void setGeneralPriceListId(long generalPriceListId) {
		this.generalPriceListId = generalPriceListId;
	}

	public int getPriceListType() {
		return priceListType;
	}

	public void setPriceListType(int priceListType) {
		this.priceListType = priceListType;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public long getCreationInvoiceHeaderId() {
		return creationInvoiceHeaderId;
	}

	public void setCreationInvoiceHeaderId(long creationInvoiceHeaderId) {
		this.creationInvoiceHeaderId = creationInvoiceHeaderId;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
