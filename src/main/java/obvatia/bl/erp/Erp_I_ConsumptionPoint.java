/*
 * An ERP interface row for consumption points, with no state beyond what ErpObject holds.
 */
package obvatia.bl.erp;

/** A row of ERP_I_CONSUMPTIONPOINT (see ErpObject). */
public class Erp_I_ConsumptionPoint extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_ConsumptionPoint() {
	}

	public Erp_I_ConsumptionPoint(long id) {
		super(id);
	}
}
