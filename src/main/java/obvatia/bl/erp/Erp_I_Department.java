/*
 * An ERP interface row for departments; all of its state is in ErpObject.
 */
package obvatia.bl.erp;

/** A row of ERP_I_DEPARTMENT (see ErpObject). */
public class Erp_I_Department extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_Department() {
	}

	public Erp_I_Department(long id) {
		super(id);
	}
}
