/*
 * Persistent record of a label print engine with a code, a description and an active flag;
 * LabelPrinter refers to one through its labelPrintEngine field.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A label print engine (printer language, e.g. ZPL) that label printers use. */
public class LabelPrintEngine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * A new engine starts active, unlike LabelPrinter, whose active flag starts false.
	 */
	private boolean active = true;

	public LabelPrintEngine() {
	}

	public LabelPrintEngine(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
}
