/*
 * A plain value pair, not persistent, of a flag id and the response given to it. Scan keeps a list
 * of these pairs.
 */
package obvatia.bl.scan;


public class ScanFlagVO {

	private long id;
	private String flagResponse;

	public long getID() {
		return id;
	}

	public void setID(final long id) {
		this.id = id;
	}

	public String getFlagResponse() {
		return flagResponse;
	}

	public void setFlagResponse(final String flagResponse) {
		this.flagResponse = flagResponse;
	}
}
