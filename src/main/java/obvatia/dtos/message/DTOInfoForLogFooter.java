/*
 * Fixed once built: the document type and the read and processed counts are set only by the
 * constructor and exposed only by getters. Nothing checks that the processed count stays at or
 * below the read count.
 */
package obvatia.dtos.message;

/*
 * Info needed for messages log footer (nb records read and processed)
 */
public class DTOInfoForLogFooter {

	private String messageDocType;
	private int nbOfRecordsRead;
	private int nbOfRecordsProcessed;
	
	public DTOInfoForLogFooter(String messageDocType, int nbOfRecordsRead, int nbOfRecordsProcessed) {		
		this.messageDocType=messageDocType;
		this.nbOfRecordsRead=nbOfRecordsRead;
		this.nbOfRecordsProcessed=nbOfRecordsProcessed;
	}

	public String getMessageDocType() {
		return messageDocType;
	}

	public int getNbOfRecordsRead() {
		return nbOfRecordsRead;
	}

	public int getNbOfRecordsProcessed() {
		return nbOfRecordsProcessed;
	}
	
	
}
