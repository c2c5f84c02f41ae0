/*
 * Holds one special charge line of a client delivery note as plain mutable state: the charge, its
 * quantity, a price, an optional second price and the invoice line it is tied to. The class keeps
 * no rules of its own. Every field is set and read through its accessors, and the owning delivery
 * note, the charge and the invoice line are held as object references.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.billing.SpecialCharge;

/**
 * A special charge on a client delivery note.
 */
public class ClientDeliveryNoteSpecCharge extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' on every new instance, whichever constructor runs, until a caller sets another
	 * flag.
	 */
	private char dbFlag = 'X';
	private ClientDeliveryNote clientDeliveryNote;
	private SpecialCharge specialCharge;
	private int quantity;
	private double price;
	/**
	 * A boxed Double, unlike price, so it can be null where price can't; code that unboxes it must
	 * check for null first.
	 */
	private Double priceOnDelNote;
	private InvoiceLine invoiceLine;
	private boolean priceFromCustomerSpecialChargePrice;

	public ClientDeliveryNoteSpecCharge() {
	}

	public ClientDeliveryNoteSpecCharge(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Double getPriceOnDelNote() {
		return priceOnDelNote;
	}

	public void setPriceOnDelNote(Double priceOnDelNote) {
		this.priceOnDelNote = priceOnDelNote;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public boolean isPriceFromCustomerSpecialChargePrice() {
		return priceFromCustomerSpecialChargePrice;
	}

	public void setPriceFromCustomerSpecialChargePrice(boolean priceFromCustomerSpecialChargePrice) {
		this.priceFromCustomerSpecialChargePrice = priceFromCustomerSpecialChargePrice;
	}
}
