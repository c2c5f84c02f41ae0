/*
 * Packing note request: the shared LPS values, three flags and a printer name.
 */
package obvatia.rest.printing.dtos;

public class LPSPackingNoteDTO extends LPSBasicDTO {

	/**
	 * All three flags are primitives, so a request that never sets one gets false; printerName
	 * alone stays null until set.
	 */
	private boolean parked;
	private boolean printPackingNote;
	private boolean suppressBulkPutUp;
	private String printerName;

	public boolean isParked() {
		return parked;
	}

	public void setParked(boolean parked) {
		this.parked = parked;
	}

	public boolean isPrintPackingNote() {
		return printPackingNote;
	}

	public void setPrintPackingNote(boolean printPackingNote) {
		this.printPackingNote = printPackingNote;
	}

	public boolean isSuppressBulkPutUp() {
		return suppressBulkPutUp;
	}

	public void setSuppressBulkPutUp(boolean suppressBulkPutUp) {
		this.suppressBulkPutUp = suppressBulkPutUp;
	}

	public String getPrinterName() {
		return printerName;
	}

	public void setPrinterName(String printerName) {
		this.printerName = printerName;
	}
}
