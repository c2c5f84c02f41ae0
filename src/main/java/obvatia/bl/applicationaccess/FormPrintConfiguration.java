/*
 * A persistent triple of a form code, a printer name and a workstation. It only holds them;
 * whether the code or printer exists is not checked here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * Which printer a workstation prints one kind of form on.
 */
public class FormPrintConfiguration extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String formCode;
	private String printerName;
	private Workstation workstation;

	/**
	 * All three fields start null.
	 */
	public FormPrintConfiguration() {
	}

	public FormPrintConfiguration(long id) {
		super(id);
	}

	public String getFormCode() {
		return formCode;
	}

	public void setFormCode(String formCode) {
		this.formCode = formCode;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}
}
