/*
 * Pairs a workflow step with a language and a text, giving a step one text per language. It is
 * built the same way as WorkflowStepInst.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;

/**
 * The text of a workflow step in a language.
 */
public class WorkflowStepText extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X' in every new instance. getDbFlag and setDbFlag satisfy IPOChild and store any
	 * char unchecked.
	 */
	private char dbFlag = 'X';

	private WorkflowStep workflowStep;
	private Language language;
	/**
	 * Stored as given; null and empty strings are accepted.
	 */
	private String text;

	public WorkflowStepText() {
	}

	public WorkflowStepText(long id) {
		super(id);
	}

	public WorkflowStep getWorkflowStep() {
		return workflowStep;
	}

	public void setWorkflowStep(WorkflowStep workflowStep) {
		this.workflowStep = workflowStep;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
