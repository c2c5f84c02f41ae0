/*
 * Splits an ARTransaction into parts keyed by TurnoverGroup and BusinessUnit, each with its amount
 * and its amount in plant currency. Only getters and setters.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * The part of an AR transaction per turnover group and business unit.
 */
public class ARTransactionDetail extends PersistentObject {

	private ARTransaction artransaction;
	private TurnoverGroup turnoverGroup;
	private BusinessUnit businessUnit;
	private double amount;
	/**
	 * Stored next to amount with no conversion here; the two are set separately, so a change to
	 * one does not update the other.
	 */
	private double amountInPlantCurrency;
	private char dbFlag;

	public ARTransactionDetail() {
	}

	public ARTransactionDetail(long id) {
		super(id);
	}

	public ARTransaction getArtransaction() {
		return artransaction;
	}

	public void setArtransaction(ARTransaction artransaction) {
		this.artransaction = artransaction;
	}

	public TurnoverGroup getTurnoverGroup() {
		return turnoverGroup;
	}

	public void setTurnoverGroup(TurnoverGroup turnoverGroup) {
		this.turnoverGroup = turnoverGroup;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getAmountInPlantCurrency() {
		return amountInPlantCurrency;
	}

	public void setAmountInPlantCurrency(double amountInPlantCurrency) {
		this.amountInPlantCurrency = amountInPlantCurrency;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

}
