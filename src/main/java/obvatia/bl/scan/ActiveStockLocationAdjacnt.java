/*
 * Pairs an active stock location with a neighbouring one, both as ActiveStockLocation references,
 * and keeps section and location as separate strings next to them. Nothing here keeps those
 * strings in step with the referenced objects' own section and location, so they can drift apart
 * if only one side is updated.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

/** A location adjacent to an active stock location, per section. */
public class ActiveStockLocationAdjacnt extends PersistentObject {

	private ActiveStockLocation activeStockLocation;
	private ActiveStockLocation adjacentLocation;
	private String section;
	private String location;

	public ActiveStockLocationAdjacnt() {
		super();
	}

	public ActiveStockLocationAdjacnt(final long id) {
		super(id);
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public void setActiveStockLocation(final ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}
	public ActiveStockLocation getAdjacentLocation() {
		return adjacentLocation;
	}

	public void setAdjacentLocation(final ActiveStockLocation adjacentLocation) {
		this.adjacentLocation = adjacentLocation;
	}
	public String getSection() {
		return section;
	}

	public void setSection(final String section) {
		this.section = section;
	}
	public String getLocation() {
		return location;
	}

	public void setLocation(final String location) {
		this.location = location;
	}
}
