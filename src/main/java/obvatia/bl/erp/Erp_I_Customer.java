/*
 * An ERP interface row for customers; all of its state is in ErpObject.
 */
package obvatia.bl.erp;

/** A row of ERP_I_CUSTOMER (see ErpObject). */
public class Erp_I_Customer extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_Customer() {
	}

	public Erp_I_Customer(long id) {
		super(id);
	}
}
