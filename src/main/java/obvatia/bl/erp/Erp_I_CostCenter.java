/*
 * An ERP interface row for cost centers; all of its state is in ErpObject.
 */
package obvatia.bl.erp;

/** A row of ERP_I_COSTCENTER (see ErpObject). */
public class Erp_I_CostCenter extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_CostCenter() {
	}

	public Erp_I_CostCenter(long id) {
		super(id);
	}
}
