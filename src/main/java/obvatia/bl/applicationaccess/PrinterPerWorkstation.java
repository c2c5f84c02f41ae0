/*
 * Links a workstation to a printer name it may use, with a flag for its default printer. It stores
 * values only; nothing here keeps a workstation to a single default.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A printer (by its name in the operating system) that a workstation may print on; one may be its default. */
public class PrinterPerWorkstation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	/**
	 * The name as the operating system knows it, matched as stored with no normalising here.
	 */
	private String printerName;
	private boolean defaultPrinter;

	public PrinterPerWorkstation() {
	}

	public PrinterPerWorkstation(long id) {
		super(id);
	}

	public Workstation getWorkstation() {
		return workstation;
	}

	public void setWorkstation(Workstation workstation) {
		this.workstation = workstation;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}

	public boolean isDefaultPrinter() {
		return defaultPrinter;
	}

	public void setDefaultPrinter(boolean defaultPrinter) {
		this.defaultPrinter = defaultPrinter;
	}
}
