/*
 * Holds when one route control's download to the route assistant started and ended, as
 * java.sql.Timestamp values, tied to the route control by its ID.
 */
package obvatia.bl.billing;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;

/**
 * When the route assistant downloaded a route control: start and end of the download.
 */
public class RouteControlRADownload extends PersistentObject {

	/**
	 * Null until set; the end is never checked against the start.
	 */
	private Timestamp endDownloadTimestamp;
	/**
	 * A primitive long, so it reads 0 when the object is built without setting it.
	 */
	private long routeControlId;
	private Timestamp startDownloadTimestamp;

	public RouteControlRADownload() {
	}

	public RouteControlRADownload(long id) {
		super(id);
	}

	public Timestamp getEndDownloadTimestamp() {
		return endDownloadTimestamp;
	}

	public void setEndDownloadTimestamp(Timestamp endDownloadTimestamp) {
		this.endDownloadTimestamp = endDownloadTimestamp;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public Timestamp getStartDownloadTimestamp() {
		return startDownloadTimestamp;
	}

	public void setStartDownloadTimestamp(Timestamp startDownloadTimestamp) {
		this.startDownloadTimestamp = startDownloadTimestamp;
	}

}
