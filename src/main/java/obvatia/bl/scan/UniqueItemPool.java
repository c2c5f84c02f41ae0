package obvatia.bl.scan;

import obvatia.bl.customer.DistributionPoint;

public class UniqueItemPool extends UniqueItem {

	private DistributionPoint distributionPoint;
	private DistributionPoint lastDistributionPointInfo;
	private obvatia.bl.customer.DistributionPointLink lastDistributionPointLink;

	public UniqueItemPool() {
		super();
	}

	public UniqueItemPool(final long id) {
		super(id);
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public DistributionPoint getLastDistributionPointInfo() {
		return lastDistributionPointInfo;
	}

	public void setLastDistributionPointInfo(final DistributionPoint lastDistributionPointInfo) {
		this.lastDistributionPointInfo = lastDistributionPointInfo;
	}

	public obvatia.bl.customer.DistributionPointLink getLastDistributionPointLink() {
		return lastDistributionPointLink;
	}

	public void setLastDistributionPointLink(obvatia.bl.customer.DistributionPointLink lastDistributionPointLink) {
		this.lastDistributionPointLink = lastDistributionPointLink;
	}
}
