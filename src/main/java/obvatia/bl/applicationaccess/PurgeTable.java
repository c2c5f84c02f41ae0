/*
 * Persistent description of a purge table: its name and a default retention in weeks, held
 * alongside the per-plant value in PurgePlantConfig.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

/** A table whose old rows the purge process deletes. */
public class PurgeTable extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain table name; nothing here checks its contents.
	 */
	private String tableName;
	private int defaultNumberOfWeeksToKeep;

	public PurgeTable() {
	}

	public PurgeTable(long id) {
		super(id);
	}

	public String getTableName() { return tableName; }
	public void setTableName(String tableName) { this.tableName = tableName; }
	public int getDefaultNumberOfWeeksToKeep() { return defaultNumberOfWeeksToKeep; }
	public void setDefaultNumberOfWeeksToKeep(int defaultNumberOfWeeksToKeep) { this.defaultNumberOfWeeksToKeep = defaultNumberOfWeeksToKeep; }
}
