package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class Status extends PersistentObject {

	private String statusType;
	private String code;
	private String description;

	public Status() {
	}

	public Status(long id) {
		super(id);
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
