/*
 * Persistent record of a serial device, holding a code and a description beside the inherited id.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A serial device (scale, scanner, sorter) that a workstation's COM port is connected to.
 */
public class SerialDevice extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

	public SerialDevice() {
	}

	/**
	 * Only the id is set; code and description stay null.
	 */
	public SerialDevice(long id) {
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
