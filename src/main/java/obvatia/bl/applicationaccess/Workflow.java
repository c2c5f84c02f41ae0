/*
 * Holds one wizard definition as plain state: its code, active and toolbar flags, display
 * position, business unit, the dialog it opens and its steps. Nothing here orders, validates or
 * persists the steps; callers fill and read the step list directly.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObjectDesc;

/**
 * A workflow (wizard): an ordered list of steps, started from the toolbar or the wizard menu,
 * assigned to business units and user groups. The dialog is the one the workflow opens.
 */
public class Workflow extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	private String code;
	/**
	 * New workflows start active, while every other flag and number starts at false or 0.
	 */
	private boolean active = true;
	private boolean showInToolbar;
	private int displaySequence;
	private long businessUnitID;
	private Dialogs dialog;
	/**
	 * Starts as an empty list, so a fresh workflow has zero steps rather than null.
	 */
	private List<WorkflowStep> workflowSteps = new ArrayList<>();

	public Workflow() {
	}

	public Workflow(long id) {
		super(id);
	}

	public String getCode() { return code; }
	public void setCode(String code) { this.code = code; }
	public boolean isActive() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public boolean isShowInToolbar() { return showInToolbar; }
	public void setShowInToolbar(boolean showInToolbar) { this.showInToolbar = showInToolbar; }
	public int getDisplaySequence() { return displaySequence; }
	public void setDisplaySequence(int displaySequence) { this.displaySequence = displaySequence; }
	/** 0: the workflow is offered in all business units. */
	public long getBusinessUnitID() { return businessUnitID; }
	public void setBusinessUnitID(long businessUnitID) { this.businessUnitID = businessUnitID; }
	public Dialogs getDialog() { return dialog; }
	public void setDialog(Dialogs dialog) { this.dialog = dialog; }
	/**
	 * Returns the stored list itself, so adding to or removing from it changes this workflow's
	 * steps.
	 */
	public List<WorkflowStep> getWorkflowSteps() { return workflowSteps; }
	/**
	 * A null argument is replaced by a new empty list, so getWorkflowSteps never returns null. Any
	 * other list is kept as given, in its own order.
	 */
	public void setWorkflowSteps(List<WorkflowStep> workflowSteps) { this.workflowSteps = workflowSteps == null ? new ArrayList<>() : workflowSteps; }
}
