/*
 * Records one run of a script as a plain persistent bean. Its own script field lets a run hold its
 * text apart from the linked DatabaseScript, next to the reference, an int result and a comment.
 */
package obvatia.bl.database;

import obvatia.bl.PersistentObject;

/**
 * One run of a database script: the script text run, what it ran for, its result and a comment.
 */
public class DatabaseScriptExecution extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Link to the script definition; set by callers, with no check here.
	 */
	private DatabaseScript databaseScript;
	private String script;
	private String reference;
	/**
	 * A plain int, 0 until set.
	 */
	private int result;
	private String comment;

	public DatabaseScriptExecution() {
	}

	public DatabaseScriptExecution(long id) {
		super(id);
	}

	public DatabaseScript getDatabaseScript() {
		return databaseScript;
	}

	public void setDatabaseScript(DatabaseScript databaseScript) {
		this.databaseScript = databaseScript;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
