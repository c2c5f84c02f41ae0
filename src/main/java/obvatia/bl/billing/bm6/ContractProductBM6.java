/*
 * Holds what BM6Service.loadContractProductBM6 fills in: the delivery day rows sorted by
 * deliveries per week, the inventory maintenance percentage and the one-off price multiplier.
 */
package obvatia.bl.billing.bm6;

import java.util.List;
import obvatia.bl.PersistentObject;

/**
 * The billing method 6 settings of a contract product (same ID) with its delivery day factors.
 */
public class ContractProductBM6 extends PersistentObject {

	private List<ContractProductBM6DelDays> delDaysPerWeek;
	private double inventoryMaintPerc;
	/**
	 * A Double, so that a null column stays distinct from 0.
	 */
	private Double oneOffPriceMultiplier;

	public ContractProductBM6() {
	}

	public ContractProductBM6(long id) {
		super(id);
	}

	public List<ContractProductBM6DelDays> getDelDaysPerWeek() {
		return delDaysPerWeek;
	}

	/**
	 * Stores the list as passed, without a copy.
	 */
	public void setDelDaysPerWeek(List<ContractProductBM6DelDays> delDaysPerWeek) {
		this.delDaysPerWeek = delDaysPerWeek;
	}

	public double getInventoryMaintPerc() {
		return inventoryMaintPerc;
	}

	public void setInventoryMaintPerc(double inventoryMaintPerc) {
		this.inventoryMaintPerc = inventoryMaintPerc;
	}

	public Double getOneOffPriceMultiplier() {
		return oneOffPriceMultiplier;
	}

	public void setOneOffPriceMultiplier(Double oneOffPriceMultiplier) {
		this.oneOffPriceMultiplier = oneOffPriceMultiplier;
	}
}
