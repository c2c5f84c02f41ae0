/*
 * A serializable row of truck-load data for one route control entry: delivery and route identity,
 * the assigned truck and driver, capacity and weight figures, and several status codes. It holds
 * values only, with one getter and one setter for every field. No logic or consistency checks link
 * the fields.
 */
package obvatia.rest.client.dtos.truckload;

import obvatia.bl.truckload.TruckLoadRouteStatus;

import java.io.Serializable;

public class TruckLoadRouteDetails implements Serializable {
	private long routeControlID;
	/**
	 * deliveryDate and routeStartTime are stored as longs with no conversion here, and dayName is
	 * set separately rather than derived from deliveryDate.
	 */
	private long deliveryDate;
	private String dayName;
	private long routeStartTime;

	private long routeID;
	private int routeNumber;

	private String routeDescription;
	/**
	 * Java serialization of this object also serializes status, so TruckLoadRouteStatus must
	 * itself be serializable for that to succeed.
	 */
	private TruckLoadRouteStatus status;
	private String truckCode;
	private String truckDescription;
	/**
	 * driver is a display string kept apart from driverNumber; setting one never updates the
	 * other.
	 */
	private String driver;

	/**
	 * Capacities are ints and weights are doubles. Nothing here compares neededCapacity with
	 * truckCapacity or actualWeight with maxWeight, so overloaded values are stored without error.
	 */
	private int truckCapacity;
	private int neededCapacity;
	private int notesToPack;
	private double actualWeight;
	private double maxWeight;

	/**
	 * truckLoadStatus, packingStatus and pocketPcStatus are bare ints whose codes are not defined
	 * in this class, unlike the typed status field.
	 */
	private int truckLoadStatus;

	/**
	 * Independent of routeStartTime; neither setter touches the other field.
	 */
	private long routeControlStartTime;
	private int packingStatus;

	private int pocketPcStatus;

	private long driverNumber;

	/**
	 * driverNumber and reliefDriver share names with fields of EditedRouteDTO, but this class
	 * copies nothing between the two types.
	 */
	private boolean reliefDriver;

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getDayName() {
		return dayName;
	}

	public void setDayName(String dayName) {
		this.dayName = dayName;
	}

	public long getRouteID() {
		return routeID;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public int getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(int routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public TruckLoadRouteStatus getStatus() {
		return status;
	}

	public void setStatus(TruckLoadRouteStatus status) {
		this.status = status;
	}

	public String getTruckCode() {
		return truckCode;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public String getTruckDescription() {
		return truckDescription;
	}

	public void setTruckDescription(String truckDescription) {
		this.truckDescription = truckDescription;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public int getTruckCapacity() {
		return truckCapacity;
	}

	public void setTruckCapacity(int truckCapacity) {
		this.truckCapacity = truckCapacity;
	}

	public int getNeededCapacity() {
		return neededCapacity;
	}

	public void setNeededCapacity(int neededCapacity) {
		this.neededCapacity = neededCapacity;
	}

	public int getNotesToPack() {
		return notesToPack;
	}

	public void setNotesToPack(int notesToPack) {
		this.notesToPack = notesToPack;
	}

	public double getActualWeight() {
		return actualWeight;
	}

	public void setActualWeight(double actualWeight) {
		this.actualWeight = actualWeight;
	}

	public double getMaxWeight() {
		return maxWeight;
	}

	public void setMaxWeight(double maxWeight) {
		this.maxWeight = maxWeight;
	}

	public int getTruckLoadStatus() {
		return truckLoadStatus;
	}

	public void setTruckLoadStatus(int truckLoadStatus) {
		this.truckLoadStatus = truckLoadStatus;
	}

	public int getPackingStatus() {
		return packingStatus;
	}

	public void setPackingStatus(int packingStatus) {
		this.packingStatus = packingStatus;
	}

	public long getRouteStartTime() {
		return routeStartTime;
	}

	public void setRouteStartTime(long routeStartTime) {
		this.routeStartTime = routeStartTime;

	}

	public long getRouteControlStartTime() {
		return routeControlStartTime;
	}

	public void setRouteControlStartTime(long routeControlStartTime) {
		this.routeControlStartTime = routeControlStartTime;
	}

	public int getPocketPcStatus() {
		return pocketPcStatus;
	}

	public void setPocketPcStatus(int pocketPcStatus) {
		this.pocketPcStatus = pocketPcStatus;
	}

	public long getDriverNumber() {
		return driverNumber;
	}

	public void setDriverNumber(long driverNumber) {
		this.driverNumber = driverNumber;
	}

	public boolean isReliefDriver() {
		return reliefDriver;
	}

	public void setReliefDriver(boolean reliefDriver) {
		this.reliefDriver = reliefDriver;
	}


}
