package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A label printer that a workstation may use (WORKSTATIONPRINTER row); defaultPrinter marks the one used first. */
public class WorkstationPrinter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Workstation workstation;
	private LabelPrinter labelPrinter;
	private boolean defaultPrinter;

	public WorkstationPrinter() {
	}

	public WorkstationPrinter(long id) {
		super(id);
	}

	public Workstation getWorkstation() { return workstation; }
	public void setWorkstation(Workstation workstation) { this.workstation = workstation; }
	public LabelPrinter getLabelPrinter() { return labelPrinter; }
	public void setLabelPrinter(LabelPrinter labelPrinter) { this.labelPrinter = labelPrinter; }
	public boolean isDefaultPrinter() { return defaultPrinter; }
	public void setDefaultPrinter(boolean defaultPrinter) { this.defaultPrinter = defaultPrinter; }
}
