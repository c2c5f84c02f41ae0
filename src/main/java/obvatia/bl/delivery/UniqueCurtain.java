/*
 * Persistent record of one curtain, keyed by a primary ID string and tied to the distribution
 * point where it hangs and to a washing process, with only accessors.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.product.WashingProcess;

/** A uniquely identified curtain (UNIQUECURTAIN), hanging at a distribution point. */
public class UniqueCurtain extends PersistentObject {

	/**
	 * The curtain's own identifier string, held apart from the numeric id that PersistentObject
	 * receives through the constructor.
	 */
	private String primaryID;
	private DistributionPoint distributionPoint;
	private WashingProcess washingProcess;

	/**
	 * Both constructors defer to PersistentObject, and only the second supplies an id.
	 */
	public UniqueCurtain() {
		super();
	}

	public UniqueCurtain(final long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(final String primaryID) {
		this.primaryID = primaryID;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public WashingProcess getWashingProcess() {
		return washingProcess;
	}

	public void setWashingProcess(final WashingProcess washingProcess) {
		this.washingProcess = washingProcess;
	}
}
