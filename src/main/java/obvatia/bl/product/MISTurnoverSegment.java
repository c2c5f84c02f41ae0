/*
 * Persistent, described record of a report turnover segment that adds only a code to its base.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A turnover segment of the management information reports.
 */
public class MISTurnoverSegment extends PersistentObjectDesc {

	private String code;

	public MISTurnoverSegment() {
	}

	public MISTurnoverSegment(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
