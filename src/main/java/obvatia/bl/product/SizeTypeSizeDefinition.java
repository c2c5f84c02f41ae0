/*
 * Holds one entry of a size type's size list. It refers to the size definition by ID and code
 * instead of by a SizeDefinition object, and adds the entry's order and an emblem flag. It is
 * Serializable but not a PersistentObject, so it has no ID of its own.
 */
package obvatia.bl.product;

import java.io.Serializable;

/** A size definition as one of the sizes of a size type, with its sequence in the type and its edit flag. */
public class SizeTypeSizeDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private long sizeDefinitionID;
	private String code;
	private int sequenceNumber;
	private boolean forEmblems;
	/**
	 * Defaults to 'X'. SizeType.getSizeDefinitions(true) drops entries whose flag is 'D', so any
	 * other value keeps the entry visible.
	 */
	private char dbFlag = 'X';

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public boolean isForEmblems() {
		return forEmblems;
	}

	public void setForEmblems(boolean forEmblems) {
		this.forEmblems = forEmblems;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
