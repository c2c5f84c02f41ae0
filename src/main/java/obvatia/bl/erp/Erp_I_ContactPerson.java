/*
 * An ERP interface row for contact persons; all of its state is in ErpObject.
 */
package obvatia.bl.erp;

/** A row of ERP_I_CONTACTPERSON (see ErpObject). */
public class Erp_I_ContactPerson extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_ContactPerson() {
	}

	public Erp_I_ContactPerson(long id) {
		super(id);
	}
}
