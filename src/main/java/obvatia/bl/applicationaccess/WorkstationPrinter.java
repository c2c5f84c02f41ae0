/*
 * Adds to a LabelPrinter the workstation using it and a default flag; all printer data comes from
 * the LabelPrinter superclass.
 */
package obvatia.bl.applicationaccess;

/**
 * A label printer as a workstation uses it (WORKSTATIONPRINTER row: workstation and label printer,
 * the id is the label printer's); defaultPrinter marks the printer the workstation uses first.
 */
public class WorkstationPrinter extends LabelPrinter {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	/**
	 * Each row holds its own flag; nothing here stops two printers of one workstation from both
	 * being marked default.
	 */
	private boolean defaultPrinter;

	public WorkstationPrinter() {
	}

	public WorkstationPrinter(long labelPrinterID) {
		super(labelPrinterID);
	}

	public Workstation getWorkstation() { return workstation; }
	public void setWorkstation(Workstation workstation) { this.workstation = workstation; }
	public boolean isDefaultPrinter() { return defaultPrinter; }
	public void setDefaultPrinter(boolean defaultPrinter) { this.defaultPrinter = defaultPrinter; }
}
