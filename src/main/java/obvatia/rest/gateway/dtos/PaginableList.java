/*
 * Holds one page returned to the client and is built in a single constructor call. It has no
 * setters, so a page cannot be changed after it is built.
 */
package obvatia.rest.gateway.dtos;

import java.io.Serializable;
import java.util.List;

/**
 * One page of a paged gateway list: its records, the cursor (ID of the last record, 0 when no
 * page follows) and the timestamp of the last record, which the client sends back for the next page.
 */
public class PaginableList<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The list reference is kept as passed, not copied, so later changes to the caller's list show
	 * through this page.
	 */
	private List<T> resourceList;
	private long cursor;
	private String lastTimestamp;

	public PaginableList(List<T> resourceList, long cursor, String lastTimestamp) {
		this.resourceList = resourceList;
		this.cursor = cursor;
		this.lastTimestamp = lastTimestamp;
	}

	public List<T> getResourceList() {
		return resourceList;
	}

	public long getCursor() {
		return cursor;
	}

	public String getLastTimestamp() {
		return lastTimestamp;
	}
}
