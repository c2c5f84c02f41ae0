/*
 * An ERP interface row for dialog flex fields, with no state beyond what ErpObject holds.
 */
package obvatia.bl.erp;

/** A row of ERP_I_DIALOGFLEXFIELDS (see ErpObject). */
public class ErpIDialogFlexFields extends ErpObject {

	private static final long serialVersionUID = 1L;

	public ErpIDialogFlexFields() {
	}

	public ErpIDialogFlexFields(long id) {
		super(id);
	}
}
