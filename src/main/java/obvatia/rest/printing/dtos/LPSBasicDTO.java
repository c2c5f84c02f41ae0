/*
 * Shared base of the LPS request classes in this package; each subclass adds only the identifiers
 * its own document needs. reprint is a primitive, so it is false until set, while buCode, wsCode
 * and noteNr stay null.
 */
package obvatia.rest.printing.dtos;

/**
 * Request of the label printing service (LPS): the business unit and workstation codes, the note number and the reprint flag.
 */
public class LPSBasicDTO {

	private String buCode;
	private String wsCode;
	private String noteNr;
	private boolean reprint;

	public String getBuCode() {
		return buCode;
	}

	public void setBuCode(String buCode) {
		this.buCode = buCode;
	}

	public String getWsCode() {
		return wsCode;
	}

	public void setWsCode(String wsCode) {
		this.wsCode = wsCode;
	}

	public String getNoteNr() {
		return noteNr;
	}

	public void setNoteNr(String noteNr) {
		this.noteNr = noteNr;
	}

	public boolean isReprint() {
		return reprint;
	}

	public void setReprint(boolean reprint) {
		this.reprint = reprint;
	}
}
