/*
 * Container sticker request: the shared LPS values plus a sequence number and the count of
 * containers on the note, both primitive ints that are 0 until set.
 */
package obvatia.rest.printing.dtos;

public class LPSContainerStickerDTO extends LPSBasicDTO {

	private int sequenceNr;
	private int numberOfContainersOnNote;

	public int getSequenceNr() {
		return sequenceNr;
	}

	public void setSequenceNr(int sequenceNr) {
		this.sequenceNr = sequenceNr;
	}

	public int getNumberOfContainersOnNote() {
		return numberOfContainersOnNote;
	}

	public void setNumberOfContainersOnNote(int numberOfContainersOnNote) {
		this.numberOfContainersOnNote = numberOfContainersOnNote;
	}
}
