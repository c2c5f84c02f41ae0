/*
 * Entry of a distribution point in a cleanroom batch, with its delivery route and its required
 * sterilization and delivery dates; batch contents and counted contents point back to it.
 */
package obvatia.bl.ors;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;

public class CleanroomBatchCustomer extends PersistentObject {

	private CleanroomBatch cleanroomBatch;
	private Route deliveryRoute;
	/**
	 * Both dates are java.sql.Date with no ordering check, so a delivery date before the
	 * sterilization date is accepted here.
	 */
	private Date requiredSterilizationDate;
	private Date deliveryDate;
	/**
	 * A reference here, while CleanroomBatchPKBox keeps only the distribution point ID.
	 */
	private DistributionPoint distributionPoint;

	public CleanroomBatchCustomer() {
	}

	public CleanroomBatchCustomer(long id) {
		super(id);
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public Route getDeliveryRoute() {
		return deliveryRoute;
	}

	public void setDeliveryRoute(Route deliveryRoute) {
		this.deliveryRoute = deliveryRoute;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
