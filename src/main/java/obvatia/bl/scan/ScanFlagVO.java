package obvatia.bl.scan;

/** A flag of the scanned item and the operator's answer to it ("Y" accepted, "N" not). */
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
