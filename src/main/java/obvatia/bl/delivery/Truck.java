/*
 * Holds one truck as a persistent object: its codes and description, the plant and stock-room
 * location it belongs to, and its container and weight limits. Every value is set and read through
 * plain accessors with no checks.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.plant.Plant;

public class Truck extends PersistentObject {

	private StockRoomLocation stockRoomLocation;
	private Plant plant;
	private String code;
	private String description;
	private String idCode;
	/**
	 * The capacity limits are stored as given. Nothing here rejects zero or negative values or
	 * compares them with a load.
	 */
	private int maxContainers;
	private double maxWeight;

	/**
	 * Leaves the id to the no-argument PersistentObject constructor, while Truck(long) passes the
	 * given id up to it.
	 */
	public Truck() {
	}

	public Truck(long id) {
		super(id);
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIdCode() {
		return idCode;
	}

	public void setIdCode(String idCode) {
		this.idCode = idCode;
	}

	public int getMaxContainers() {
		return maxContainers;
	}

	public void setMaxContainers(int maxContainers) {
		this.maxContainers = maxContainers;
	}

	public double getMaxWeight() {
		return maxWeight;
	}

	public void setMaxWeight(double maxWeight) {
		this.maxWeight = maxWeight;
	}
}
