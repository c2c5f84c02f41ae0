/*
 * Links a ragged item to a contents line and carries the dbFlag that IPOChild requires.
 */
package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.RaggedItem;

public class UniqueORPackRagContents extends PersistentObject implements IPOChild {

	private RaggedItem raggedItem;
	private UniqueORPackContents uniqueORPackContents;

	public UniqueORPackRagContents() {
	}

	public UniqueORPackRagContents(long id) {
		super(id);
	}

	public RaggedItem getRaggedItem() {
		return raggedItem;
	}

	public void setRaggedItem(RaggedItem raggedItem) {
		this.raggedItem = raggedItem;
	}

	public UniqueORPackContents getUniqueORPackContents() {
		return uniqueORPackContents;
	}

	public void setUniqueORPackContents(UniqueORPackContents uniqueORPackContents) {
		this.uniqueORPackContents = uniqueORPackContents;
	}

	/**
	 * Declared after the accessors, but its initializer still runs in both constructors, so every
	 * new instance starts at 'X' until setDbFlag is called.
	 */
	private char dbFlag = 'X';

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
