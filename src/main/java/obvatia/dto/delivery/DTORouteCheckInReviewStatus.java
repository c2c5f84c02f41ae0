/*
 * Declares only the nested ReviewCategory enum and has no fields besides its serial version.
 */
package obvatia.dto.delivery;

import java.io.Serializable;

/** The review flags of a route control on the route check-in screen. */
public class DTORouteCheckInReviewStatus implements Serializable {

	private static final long serialVersionUID = 1L;


	/** The parts of a route control that are reviewed on check-in. */
	public enum ReviewCategory {
		/**
		 * The order of the constants fixes each ordinal, so reordering them changes ordinal()
		 * values.
		 */
		INVOICEADJUSTMENTREVIEW, WEARERMAINTENANCEREVIEW, SOILCOUNTREVIEW, CONTACTSREVIEW, ARDEBTREVIEW, NEXTROUTEREVIEW, CUSTOMERHOLDREVIEW
	}
}
