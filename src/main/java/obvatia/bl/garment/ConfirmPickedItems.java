/*
 * A plain holder, not a persistent one, that pairs a pick list line with one of its locations to
 * confirm.
 */
package obvatia.bl.garment;

/** A pick list line location to confirm as picked, with its line. */
public class ConfirmPickedItems {

	private PickListLine pickListLine;
	private PickListLineLocation pickListLineLocation;

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(final PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public PickListLineLocation getPickListLineLocation() {
		return pickListLineLocation;
	}

	public void setPickListLineLocation(final PickListLineLocation pickListLineLocation) {
		this.pickListLineLocation = pickListLineLocation;
	}
}
