/*
 * Keeps four percentages as doubles and holds no plant reference of its own.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * The cost percentages of a plant.
 */
public class CostSettingsPerPlant extends PersistentObject {

	/**
	 * Each percentage is 0.0 until set and stored as given; nothing here bounds it to 0–100 or
	 * shows whether 5 means 5 percent or 0.05.
	 */
	private double linnenPercentage;
	private double garmentPercentage;
	private double salesPercentage;
	private double emblemPercentage;

	public CostSettingsPerPlant() {
	}

	public CostSettingsPerPlant(long id) {
		super(id);
	}

	public double getLinnenPercentage() {
		return linnenPercentage;
	}

	public void setLinnenPercentage(double linnenPercentage) {
		this.linnenPercentage = linnenPercentage;
	}

	public double getGarmentPercentage() {
		return garmentPercentage;
	}

	public void setGarmentPercentage(double garmentPercentage) {
		this.garmentPercentage = garmentPercentage;
	}

	public double getSalesPercentage() {
		return salesPercentage;
	}

	public void setSalesPercentage(double salesPercentage) {
		this.salesPercentage = salesPercentage;
	}

	public double getEmblemPercentage() {
		return emblemPercentage;
	}

	public void setEmblemPercentage(double emblemPercentage) {
		this.emblemPercentage = emblemPercentage;
	}
}
