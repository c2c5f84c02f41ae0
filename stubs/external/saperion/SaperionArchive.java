// Stand-in for the Saperion document archive: outside code that no registry serves. It answers
// unavailable: no document is archived.
package external.saperion;

public class SaperionArchive {

	/** Archives the PDF under the document number; false: the archive is unavailable. */
	public boolean archive(String documentNumber, byte[] pdf) {
		return false;
	}
}
