/*
 * Persistent pairing of a WearerEmployment with a DistributionPoint. Both are null until set, and
 * neither setter checks the other, so a link may hold a point different from the employment's own
 * distributionPoint.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;

public class WearerEmploymentLink extends PersistentObject {



	public WearerEmploymentLink() {
		super();
	}

	public WearerEmploymentLink(final long id) {
		super(id);
	}


	private DistributionPoint distributionPoint;

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	private WearerEmployment wearerEmployment;

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}
}
