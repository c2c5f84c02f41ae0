/*
 * Wraps a single Dialogs reference that a workflow step prints as a report; it holds no link back
 * to the step.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A report (dialog) that a workflow step prints.
 */
public class WorkflowStepRpt extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Dialogs dialog;

	public WorkflowStepRpt() {
	}

	public WorkflowStepRpt(long id) {
		super(id);
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}
}
