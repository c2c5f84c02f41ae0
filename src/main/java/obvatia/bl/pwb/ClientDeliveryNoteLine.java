/*
 * One product line of a client delivery note: product, size, finishing method, the scanned and
 * counted quantities out and in, and the business unit to invoice. When the note is closed,
 * createDeliveryHistory reads either the two out-quantities or the two in-quantities, depending on
 * a system setting. It adds them to the delivery history.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ClientDeliveryNoteLine extends PersistentObject {

	public ClientDeliveryNoteLine() {
	}

	public ClientDeliveryNoteLine(long id) {
		super(id);
	}

	private ClientDeliveryNote clientDeliveryNote;
	/**
	 * Must be set before closing: the history step loads its info to learn whether it is a pack
	 * and reads its ID.
	 */
	private Product product;
	/**
	 * Size and finishing method must both be non-null when the note is closed, as the history step
	 * reads their IDs.
	 */
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	/**
	 * Scanned and counted quantities are kept apart and summed only in the history. For example, 3
	 * scanned out plus 2 counted out gives 5 delivered when the setting CLIENTINVOICEDBASEDON is
	 * 0.
	 */
	private int qtyScannedOut;
	private int qtyCountedOut;
	private int qtyScannedIn;
	private int qtyCountedIn;
	/**
	 * A bare int code; its values are not defined here.
	 */
	private int origin;
	/**
	 * When null, a new history row takes the product's invoice business unit for the customer
	 * instead.
	 */
	private BusinessUnit invoiceBusinessUnit;
	private InvoiceLine invoiceLine;

	public ClientDeliveryNote getClientDeliveryNote() {
		return clientDeliveryNote;
	}

	public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
		this.clientDeliveryNote = clientDeliveryNote;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public int getQtyScannedOut() {
		return qtyScannedOut;
	}

	public void setQtyScannedOut(int qtyScannedOut) {
		this.qtyScannedOut = qtyScannedOut;
	}

	public int getQtyCountedOut() {
		return qtyCountedOut;
	}

	public void setQtyCountedOut(int qtyCountedOut) {
		this.qtyCountedOut = qtyCountedOut;
	}

	public int getQtyScannedIn() {
		return qtyScannedIn;
	}

	public void setQtyScannedIn(int qtyScannedIn) {
		this.qtyScannedIn = qtyScannedIn;
	}

	public int getQtyCountedIn() {
		return qtyCountedIn;
	}

	public void setQtyCountedIn(int qtyCountedIn) {
		this.qtyCountedIn = qtyCountedIn;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public BusinessUnit getInvoiceBusinessUnit() {
		return invoiceBusinessUnit;
	}

	public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
		this.invoiceBusinessUnit = invoiceBusinessUnit;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}
}
