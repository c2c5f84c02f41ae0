/*
 * Persistent link between a plant and a purge table, holding the plant's own retention in weeks
 * next to the table's default.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

/** How many weeks of a purge table's rows a plant keeps. */
public class PurgePlantConfig extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Plant plant;
	private PurgeTable purgeTable;
	/**
	 * Stored as given; nothing in this class checks its range, so zero or negative values are
	 * accepted here.
	 */
	private int numberOfWeeksToKeep;

	public PurgePlantConfig() {
	}

	/**
	 * Passes the ID to PersistentObject; every other field stays at its default until set.
	 */
	public PurgePlantConfig(long id) {
		super(id);
	}

	public Plant getPlant() { return plant; }
	public void setPlant(Plant plant) { this.plant = plant; }
	public PurgeTable getPurgeTable() { return purgeTable; }
	public void setPurgeTable(PurgeTable purgeTable) { this.purgeTable = purgeTable; }
	public int getNumberOfWeeksToKeep() { return numberOfWeeksToKeep; }
	public void setNumberOfWeeksToKeep(int numberOfWeeksToKeep) { this.numberOfWeeksToKeep = numberOfWeeksToKeep; }
}
