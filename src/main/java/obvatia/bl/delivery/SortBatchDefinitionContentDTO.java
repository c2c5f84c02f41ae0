/*
 * Serializable carrier for one line of a sort batch definition: the definition's ID, a sequence
 * number and a description. It contains no logic.
 */
package obvatia.bl.delivery;

/** A line of a sort batch definition. */
public class SortBatchDefinitionContentDTO implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long sortBatchDefinitionID;
	/**
	 * The line's sequence number within its definition, an int set by the filler.
	 */
	private int sequenceNumber;
	private String description;

	public long getSortBatchDefinitionID() {
		return sortBatchDefinitionID;
	}

	public void setSortBatchDefinitionID(long sortBatchDefinitionID) {
		this.sortBatchDefinitionID = sortBatchDefinitionID;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
