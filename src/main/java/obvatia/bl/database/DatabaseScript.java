/*
 * Carries one stored database script as a plain persistent bean: a code and description, the SQL
 * text, an active flag, and a flag for whether runs are logged. No logic sits here; whatever runs
 * the script reads these fields.
 */
package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/**
 * A database script (SQL) that a plant process runs as its job, or before or after it; with execution history, each run is recorded with its reference and comment.
 */
public class DatabaseScript extends PersistentObject {

	/**
	 * A fixed value keeps serialized forms of this class compatible across builds, as Java
	 * serialization requires.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String description;
	/**
	 * The SQL text itself, held as one string.
	 */
	private String script;
	private boolean active;
	/**
	 * When true, runs are to be recorded, each as a DatabaseScriptExecution.
	 */
	private boolean executionHistory;
	/**
	 * reference and comment sit on the script, and each execution has fields of the same names.
	 */
	private String reference;
	private String comment;

	public DatabaseScript() {
	}

	public DatabaseScript(long id) {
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

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isExecutionHistory() {
		return executionHistory;
	}

	public void setExecutionHistory(boolean executionHistory) {
		this.executionHistory = executionHistory;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
