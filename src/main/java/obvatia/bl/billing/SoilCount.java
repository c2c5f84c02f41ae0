/*
 * Adds a count date, the distribution point counted and an optional bag tag to the SoilHeader it
 * extends; the lines are set through SoilHeader.
 */
package obvatia.bl.billing;

import java.sql.Date;
import obvatia.bl.customer.DistributionPoint;

/**
 * A count of the soiled items collected at a distribution point.
 */
public class SoilCount extends SoilHeader {

	/**
	 * Counts are looked up by distribution point together with this date.
	 */
	private Date countDate;
	private DistributionPoint distributionPoint;
	private SoilBagTag bagTag;

	public SoilCount() {
	}

	public SoilCount(long id) {
		super(id);
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public SoilBagTag getBagTag() {
		return bagTag;
	}

	public void setBagTag(SoilBagTag bagTag) {
		this.bagTag = bagTag;
	}

}
