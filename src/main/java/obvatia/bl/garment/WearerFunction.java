package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerFunction extends PersistentObject {

	private String code;
	private String description;

	public WearerFunction() {
		super();
	}

	public WearerFunction(final long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
