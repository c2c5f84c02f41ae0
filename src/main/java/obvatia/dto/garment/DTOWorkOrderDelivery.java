/*
 * Holds a work order's two delivery dates together with a day count, as a plain mutable bean. No
 * date is derived from serviceDays here, so callers must keep the three values consistent
 * themselves.
 */
package obvatia.dto.garment;

import java.util.Date;

/** When the garments of a work order can be delivered: the expected delivery date and the internal shipping date. */
public class DTOWorkOrderDelivery {

	private Date expectedDeliveryDate;
	private Date internalShippingDate;
	/**
	 * Defaults to 0 when not set.
	 */
	private int serviceDays;

	public Date getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(final Date expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public Date getInternalShippingDate() {
		return internalShippingDate;
	}

	public void setInternalShippingDate(final Date internalShippingDate) {
		this.internalShippingDate = internalShippingDate;
	}

	public int getServiceDays() {
		return serviceDays;
	}

	public void setServiceDays(final int serviceDays) {
		this.serviceDays = serviceDays;
	}
}
