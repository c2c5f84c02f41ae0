/*
 * A persistent dialog row with a code, a description, an optional report server cluster, a demo
 * end date and a set of boolean flags. It only stores and returns these values; any decision based
 * on them is made by its callers, and no flag depends on another here.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A dialog (screen) of the clients, with the licence flags that enable it.
 */
public class Dialogs extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String description;
	private ReportServerCluster reportServerCluster;

	private String code;
	/**
	 * Stored as given; nothing in this class reads it to hide or block the dialog.
	 */
	private boolean active;
	private boolean demo;
	/**
	 * Kept apart from demo: nothing here compares the end date with today or clears demo when the
	 * date passes, and a demo dialog may have a null end date.
	 */
	private Date demoEndDate;
	/**
	 * gridOnly and dialogOnly are independent fields; nothing here stops both from being true at
	 * once.
	 */
	private boolean gridOnly;
	private boolean dialogOnly;
	private boolean singleTask;
	private boolean garmentScan;
	private boolean orPackScan;
	private boolean containerScan;
	private boolean confPrintPreview;

	/**
	 * Leaves every flag false and the code, description, cluster and demo end date null.
	 */
	public Dialogs() {
	}

	/**
	 * Sets only the id through PersistentObject; all other fields keep the defaults of the
	 * no-argument constructor.
	 */
	public Dialogs(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(boolean demo) {
		this.demo = demo;
	}

	public Date getDemoEndDate() {
		return demoEndDate;
	}

	public void setDemoEndDate(Date demoEndDate) {
		this.demoEndDate = demoEndDate;
	}

	public boolean isGridOnly() {
		return gridOnly;
	}

	public void setGridOnly(boolean gridOnly) {
		this.gridOnly = gridOnly;
	}

	public boolean isDialogOnly() {
		return dialogOnly;
	}

	public void setDialogOnly(boolean dialogOnly) {
		this.dialogOnly = dialogOnly;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	public boolean isGarmentScan() {
		return garmentScan;
	}

	public void setGarmentScan(boolean garmentScan) {
		this.garmentScan = garmentScan;
	}

	public boolean isOrPackScan() {
		return orPackScan;
	}

	public void setOrPackScan(boolean orPackScan) {
		this.orPackScan = orPackScan;
	}

	public boolean isContainerScan() {
		return containerScan;
	}

	public void setContainerScan(boolean containerScan) {
		this.containerScan = containerScan;
	}

	public boolean isConfPrintPreview() {
		return confPrintPreview;
	}

	public void setConfPrintPreview(boolean confPrintPreview) {
		this.confPrintPreview = confPrintPreview;
	}

	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	/** The report server cluster that prints the dialog's reports; null: the default cluster. */
	public ReportServerCluster getReportServerCluster() { return reportServerCluster; }
	public void setReportServerCluster(ReportServerCluster reportServerCluster) { this.reportServerCluster = reportServerCluster; }
}
