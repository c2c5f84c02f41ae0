/*
 * Links one product to a client invoice category. It holds only the two references and a flag,
 * with no logic, and ClientInvoiceCategory keeps a list of these rows.
 */
package obvatia.bl.pwb;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

/**
 * A product of a client invoice category.
 */
public class ClientInvoiceCategoryProduct extends PersistentObject implements IPOChild {

	/**
	 * Starts as 'X' on every new instance until it is set.
	 */
	private char dbFlag = 'X';
	private ClientInvoiceCategory clientInvoiceCategory;
	private Product product;

	public ClientInvoiceCategoryProduct() {
	}

	public ClientInvoiceCategoryProduct(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ClientInvoiceCategory getClientInvoiceCategory() {
		return clientInvoiceCategory;
	}

	public void setClientInvoiceCategory(ClientInvoiceCategory clientInvoiceCategory) {
		this.clientInvoiceCategory = clientInvoiceCategory;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
