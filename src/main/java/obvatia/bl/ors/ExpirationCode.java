/*
 * Maps a code to a day count and derives an expiry date from a start date.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/** An expiration code of OR packs: how many days a sterilised pack stays usable. */
public class ExpirationCode extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private int days;

	public ExpirationCode() {
	}

	public ExpirationCode(long id) {
		super(id);
	}

	/** The date the pack expires when sterilised on the date. */
	public Date getExpirationDate(Date from) {
		// Adds calendar days through LocalDate, so month ends roll over, e.g. day 30 of a 31-day
		// month plus 3 lands on day 2 of the next; negative days go back, and a null from throws
		// NullPointerException.
		return Date.valueOf(from.toLocalDate().plusDays(days));
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getDays() {
		return days;
	}

	public void setDays(int days) {
		this.days = days;
	}
}
