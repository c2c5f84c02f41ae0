/*
 * Serializable transfer object that carries one unique curtain back from a scan, together with a
 * message about the scan and a packing note, with no logic.
 */
package obvatia.bl.delivery;

/** A unique curtain with the state of its scan. */
public class UniqueCurtainDTO implements java.io.Serializable {

	/**
	 * Fixed serialization version for Java serialization of this class.
	 */
	private static final long serialVersionUID = 1L;

	private UniqueCurtain uniqueCurtain;
	/**
	 * Free text about the scan; nothing here limits its values and it is null until set.
	 */
	private String message;
	private PackingNote packingNoteInfo;

	public UniqueCurtain getUniqueCurtain() {
		return uniqueCurtain;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public PackingNote getPackingNoteInfo() {
		return packingNoteInfo;
	}

	public void setPackingNoteInfo(PackingNote packingNoteInfo) {
		this.packingNoteInfo = packingNoteInfo;
	}
}
