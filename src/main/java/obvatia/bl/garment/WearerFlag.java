/*
 * Flag with an added java.sql.Date start date; all other state comes from Flag, and startDate is
 * null until set.
 */
package obvatia.bl.garment;

import java.sql.Date;

/** A flag put on a wearer, from its start date on. */
public class WearerFlag extends Flag {

	private Date startDate;

	public WearerFlag() {
		super();
	}

	public WearerFlag(final long id) {
		super(id);
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(final Date startDate) {
		this.startDate = startDate;
	}
}
