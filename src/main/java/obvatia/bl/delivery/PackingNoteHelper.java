/*
 * Maps a packing note's status code to the actions the client may take on it. Every check reads
 * the code through one null-tolerant accessor, so callers may pass notes that have no status.
 */
package obvatia.bl.delivery;

/**
 * The rules for what may be done with a packing note in the client, by its status code:
 * 10 generated, 20 printed, 25 in process, 30 processed, 40 cancelled.
 */
public final class PackingNoteHelper {

	/** The action of a note that is to be printed. */
	public static final int ACTION_PRINT = 1;
	/** The action of a note that is to be processed. */
	public static final int ACTION_PROCESS = 2;
	/** No action. */
	public static final int ACTION_NONE = 0;

	/**
	 * Holds static rules only and is never instantiated.
	 */
	private PackingNoteHelper() {
	}

	/**
	 * A missing status or code yields the empty string, which matches none of the codes, so such a
	 * note can be neither printed, processed nor parked.
	 */
	private static String statusCode(PackingNote packingNote) {
		return packingNote.getStatus() != null && packingNote.getStatus().getCode() != null ? packingNote.getStatus().getCode() : "";
	}

	/** Whether the note may still be printed or processed: it is generated or printed (or, with customer packing notes, in process). */
	public static boolean isAllowedToProcessOrPrint(PackingNote packingNote, boolean customerPackingNotes) {
		String code = statusCode(packingNote);
		return "10".equals(code) || "20".equals(code) || (customerPackingNotes && "25".equals(code));
	}

	/** Whether the note may be parked: it is generated or printed and not parked yet. */
	public static boolean isAllowedToBeParked(PackingNote packingNote) {
		String code = statusCode(packingNote);
		return ("10".equals(code) || "20".equals(code)) && packingNote.getParkedByEmployee() == null;
	}

	/** What is to be done next: a generated note is printed; a printed one (any open one, with customer packing notes) is processed. */
	public static int getPrintOrProcessAction(PackingNote packingNote, boolean customerPackingNotes) {
		if (!isAllowedToProcessOrPrint(packingNote, customerPackingNotes)) {
			return ACTION_NONE;
		}
		// Example: code 10 gives ACTION_PRINT without customer packing notes and ACTION_PROCESS
		// with them. Codes 20 and 25 reach this line only to give ACTION_PROCESS.
		return "10".equals(statusCode(packingNote)) && !customerPackingNotes ? ACTION_PRINT : ACTION_PROCESS;
	}
}
