/*
 * Holds one RouteControlAD row, pointing at its route control through a field. It records who
 * started the day, when, with which notes and whether it was reviewed. The setters store values as
 * given.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * The start-my-day data of a route control: who started the day, when, notes and review.
 */
public class RouteControlAD extends PersistentObject {

	/**
	 * Linked by this reference; nothing here ties this object's own ID to the control's ID.
	 */
	private RouteControl routeControl;
	/**
	 * A plain string, not an Employee, so it is not checked against any employee here.
	 */
	private String startMyDayUser;
	private Timestamp startMyDayTimestamp;
	private String startMyDayNotes;
	/**
	 * Starts false until set.
	 */
	private boolean startMyDayReviewed;

	public RouteControlAD() {
	}

	public RouteControlAD(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public String getStartMyDayUser() {
		return startMyDayUser;
	}

	public void setStartMyDayUser(String startMyDayUser) {
		this.startMyDayUser = startMyDayUser;
	}

	public Timestamp getStartMyDayTimestamp() {
		return startMyDayTimestamp;
	}

	public void setStartMyDayTimestamp(Timestamp startMyDayTimestamp) {
		this.startMyDayTimestamp = startMyDayTimestamp;
	}

	public String getStartMyDayNotes() {
		return startMyDayNotes;
	}

	public void setStartMyDayNotes(String startMyDayNotes) {
		this.startMyDayNotes = startMyDayNotes;
	}

	public boolean isStartMyDayReviewed() {
		return startMyDayReviewed;
	}

	public void setStartMyDayReviewed(boolean startMyDayReviewed) {
		this.startMyDayReviewed = startMyDayReviewed;
	}

}
