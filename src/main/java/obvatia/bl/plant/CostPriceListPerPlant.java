/*
 * Stores the plant and list references together with two ints and two dates, every one written and
 * read on its own.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A cost price list that a plant uses in a period, with its priority and price type.
 */
public class CostPriceListPerPlant extends PersistentObject {

	private Plant plant;
	private CostPriceList costPriceList;
	/**
	 * priority and priceType are plain ints, 0 until set; no ordering or allowed values for them
	 * are enforced here.
	 */
	private int priority;
	private int priceType;
	/**
	 * Neither date is checked against the other, so an end date before the start date is accepted;
	 * both are null until set.
	 */
	private Date startDate;
	private Date endDate;

	public CostPriceListPerPlant() {
	}

	public CostPriceListPerPlant(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public CostPriceList getCostPriceList() {
		return costPriceList;
	}

	public void setCostPriceList(CostPriceList costPriceList) {
		this.costPriceList = costPriceList;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
