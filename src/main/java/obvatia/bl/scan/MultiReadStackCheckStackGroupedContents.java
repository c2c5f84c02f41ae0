/*
 * Persistent per-stack result of a multi-read stack check: whether another station already
 * processed the stack, and a packing note error code.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** The contents of a stack check, grouped per stack. */
public class MultiReadStackCheckStackGroupedContents extends PersistentObject {

	private boolean stackProcessedByOtherStation;
	/**
	 * An int code with no meaning defined here; it is 0 until a setter call assigns it.
	 */
	private int packingNoteErrorCode;

	public MultiReadStackCheckStackGroupedContents() {
		super();
	}

	public MultiReadStackCheckStackGroupedContents(final long id) {
		super(id);
	}

	public boolean isStackProcessedByOtherStation() {
		return stackProcessedByOtherStation;
	}

	public void setStackProcessedByOtherStation(final boolean stackProcessedByOtherStation) {
		this.stackProcessedByOtherStation = stackProcessedByOtherStation;
	}
	public int getPackingNoteErrorCode() {
		return packingNoteErrorCode;
	}

	public void setPackingNoteErrorCode(final int packingNoteErrorCode) {
		this.packingNoteErrorCode = packingNoteErrorCode;
	}
}
