package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/**
 * A step of a workflow, with its instructions, texts, reports and web pages.
 */
public class WorkflowStep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String code;
	private String description;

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
}
