/*
 * Per-table data warehouse flags stored as a child row (IPOChild): a table name, an int source
 * system code, fact and load booleans, and the dbFlag char that IPOChild requires.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * Whether a table is a fact table and is loaded into the data warehouse, and from which source system.
 */
public class DwhSettingsPerTable extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	private String tableName;
	private int sourceSystem;
	/**
	 * New objects start with 'X' rather than the char default; the setter accepts any char.
	 */
	private char dbFlag = 'X';

	public DwhSettingsPerTable() {
	}

	public DwhSettingsPerTable(long id) {
		super(id);
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getSourceSystem() {
		return sourceSystem;
	}

	public void setSourceSystem(int sourceSystem) {
		this.sourceSystem = sourceSystem;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	private boolean factYN;
	private boolean loadYN;

	/**
	 * The getter is isIsFactYN and the setter setIsFactYN, so bean-style access sees this property
	 * as isFactYN, not factYN.
	 */
	public boolean isIsFactYN() {
		return factYN;
	}

	public void setIsFactYN(boolean factYN) {
		this.factYN = factYN;
	}

	public boolean isLoadYN() {
		return loadYN;
	}

	public void setLoadYN(boolean loadYN) {
		this.loadYN = loadYN;
	}
}
