/*
 * Describes one step of a workflow by code, description, the owning workflow's id and a sequence
 * number. It carries no texts, reports or pages itself.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A step of a workflow, with its instructions, texts, reports and web pages.
 */
public class WorkflowStep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * Points to the parent workflow by id only, so a step can be built without loading its
	 * Workflow. It is 0 until set.
	 */
	private long workflowID;
	/**
	 * Plain int with no uniqueness or range check here; ordering steps by it is left to callers.
	 */
	private int sequence;

	public WorkflowStep() {
	}

	public WorkflowStep(long id) {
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

	public long getWorkflowID() {
		return workflowID;
	}

	public void setWorkflowID(long workflowID) {
		this.workflowID = workflowID;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
}
