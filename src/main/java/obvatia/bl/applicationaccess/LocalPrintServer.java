package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A local print server that prints the forms of the workstations linked to it.
 */
public class LocalPrintServer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public LocalPrintServer() {
	}

	public LocalPrintServer(long id) {
		super(id);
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
