/*
 * One CONTRACTPRODUCTBM6DELDAYS row as BM6Service loads it: a count of deliveries per week within
 * a contract product, two double factors and a one-character flag.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.contract.ContractProduct;

/**
 * The billing method 6 delivery day factors of a contract product for a number of deliveries per week.
 */
public class ContractProductBM6DelDays extends PersistentObject implements IPOChild {

	/**
	 * BM6Service sets a ContractProduct that holds only the ID.
	 */
	private ContractProduct contractProduct;
	/**
	 * Filled from the DELIVERIESPERWEEK column, narrowed to int.
	 */
	private int deliveriesPerWeek;
	private double circInventoryMultiplier;
	private double loadPercentPerDay;
	/**
	 * Starts as 'X'; BM6Service's load never sets it, so loaded rows keep 'X' until a caller
	 * changes it.
	 */
	private char dbFlag = 'X';

	public ContractProductBM6DelDays() {
	}

	public ContractProductBM6DelDays(long id) {
		super(id);
	}

	public ContractProduct getContractProduct() {
		return contractProduct;
	}

	public void setContractProduct(ContractProduct contractProduct) {
		this.contractProduct = contractProduct;
	}

	public int getDeliveriesPerWeek() {
		return deliveriesPerWeek;
	}

	public void setDeliveriesPerWeek(int deliveriesPerWeek) {
		this.deliveriesPerWeek = deliveriesPerWeek;
	}

	public double getCircInventoryMultiplier() {
		return circInventoryMultiplier;
	}

	public void setCircInventoryMultiplier(double circInventoryMultiplier) {
		this.circInventoryMultiplier = circInventoryMultiplier;
	}

	public double getLoadPercentPerDay() {
		return loadPercentPerDay;
	}

	public void setLoadPercentPerDay(double loadPercentPerDay) {
		this.loadPercentPerDay = loadPercentPerDay;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
