/*
 * Base type of the ERP interface rows. ERPOBJECTTOUPD pairs each kind of object taken over from
 * the ERP system with a numeric code and with the row class that getClassForObject returns for it.
 * Erp_I_Customer is an ErpObject but has no constant here.
 */
package obvatia.bl.erp;

import obvatia.bl.PersistentObject;

/**
 * A row of an ERP interface table (ERP_I_...): data that the ERP system hands over for the
 * program to take over as its own objects. Its ID is the row's TRANSFER_ID.
 */
public abstract class ErpObject extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/** The objects of a customer that are taken over from the ERP system (the type codes of ErpUtils). */
	public enum ERPOBJECTTOUPD {
		/**
		 * The codes skip 3, so getValue is not the same as ordinal() and cannot be used as an
		 * array index.
		 */
		CONSUMPTIONPOINT(1), COSTCENTER(2), DELIVERYPOINT(4), DEPARTMENT(5), CONTACTPERSON(6), DIALOGFLEXFIELDS(7);

		private final int value;

		ERPOBJECTTOUPD(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The interface row class of the type; its persistence delegate makes the objects. */
		public static Class<? extends ErpObject> getClassForObject(ERPOBJECTTOUPD o) {
			// A null argument makes this switch throw NullPointerException. The default branch
			// returns null only for a constant that has no case.
			switch (o) {
			case CONSUMPTIONPOINT:
				return Erp_I_ConsumptionPoint.class;
			case COSTCENTER:
				return Erp_I_CostCenter.class;
			case DELIVERYPOINT:
				return Erp_I_DeliveryPoint.class;
			case DEPARTMENT:
				return Erp_I_Department.class;
			case CONTACTPERSON:
				return Erp_I_ContactPerson.class;
			case DIALOGFLEXFIELDS:
				return ErpIDialogFlexFields.class;
			default:
				return null;
			}
		}
	}

	protected ErpObject() {
	}

	protected ErpObject(long id) {
		super(id);
	}
}
