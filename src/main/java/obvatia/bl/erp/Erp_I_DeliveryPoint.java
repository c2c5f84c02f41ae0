/*
 * An ERP interface row for delivery points; all of its state is in ErpObject.
 */
package obvatia.bl.erp;

/** A row of ERP_I_DELIVERYPOINT (see ErpObject). */
public class Erp_I_DeliveryPoint extends ErpObject {

	private static final long serialVersionUID = 1L;

	public Erp_I_DeliveryPoint() {
	}

	public Erp_I_DeliveryPoint(long id) {
		super(id);
	}
}
