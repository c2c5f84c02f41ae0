/*
 * A status row built on PersistentObjectDesc, adding a factory description, a status type and a
 * code. StraightEvenReturnProcessing matches the code column in SQL to select packing notes.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObjectDesc;

public class Status extends PersistentObjectDesc {

	private String factoryDescription;
	private String statusType;
	/**
	 * The code is a String, so SQL compares it as text, e.g. '30'.
	 */
	private String code;

	public Status() {
	}

	public Status(long id) {
		super(id);
	}

	public String getFactoryDescription() {
		return factoryDescription;
	}

	public void setFactoryDescription(String factoryDescription) {
		this.factoryDescription = factoryDescription;
	}

	public String getStatusType() {
		return statusType;
	}

	public void setStatusType(String statusType) {
		this.statusType = statusType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
