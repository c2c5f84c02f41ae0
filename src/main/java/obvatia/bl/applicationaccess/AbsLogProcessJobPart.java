/*
 * The middle level of a run log: each part points up to its job and holds its lines in a list.
 * SubProcessLogName tells, for each kind of sub process, which table and which column give the
 * name that a part carries as processName.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A part (one sub-process) of a process run's log, with its lines.
 */
public class AbsLogProcessJobPart extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AbsLogProcessJob absLogProcessJob;
	private String processName;
	/**
	 * Starts as an empty list. setAllAbsLogProcessJobLines stores its argument as given, null
	 * included, so this list can become null.
	 */
	private List<AbsLogProcessJobLine> allAbsLogProcessJobLines = new ArrayList<>();

	public AbsLogProcessJobPart() {
	}

	public AbsLogProcessJobPart(long id) {
		super(id);
	}

	public AbsLogProcessJob getAbsLogProcessJob() {
		return absLogProcessJob;
	}

	public void setAbsLogProcessJob(AbsLogProcessJob absLogProcessJob) {
		this.absLogProcessJob = absLogProcessJob;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public List<AbsLogProcessJobLine> getAllAbsLogProcessJobLines() {
		return allAbsLogProcessJobLines;
	}

	public void setAllAbsLogProcessJobLines(List<AbsLogProcessJobLine> allAbsLogProcessJobLines) {
		// Kept by reference, not copied, so later changes the caller makes to the list show up
		// here.
		this.allAbsLogProcessJobLines = allAbsLogProcessJobLines;
	}

	/** Where a sub process's name is kept (table, its name column): the log parts carry that name as PROCESSNAME. */
	public enum SubProcessLogName {
		/**
		 * Example: a DATABASESCRIPT part takes its name from the CODE column of table
		 * DATABASESCRIPT, while a PROCESS part takes it from the DESCRIPTION column of PROCESS.
		 */
		PROCESS("PROCESS", "DESCRIPTION"),
		DATABASESCRIPT("DATABASESCRIPT", "CODE"),
		WEBSERVICEPROCESS("WEBSERVICEPROCESS", "CODE");

		private final String tableName;
		private final String nameColumn;

		SubProcessLogName(String tableName, String nameColumn) {
			this.tableName = tableName;
			this.nameColumn = nameColumn;
		}

		public String getTableName() { return tableName; }
		public String getNameColumn() { return nameColumn; }
	}
}
