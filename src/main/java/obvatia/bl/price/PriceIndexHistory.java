/*
 * Holds one dated set of raise percentages of a PriceIndex, with one plain double per price kind,
 * the date they apply from and a second, old date. Each line points to its index through
 * priceIndex, and the index keeps no list of them. As an IPOChild it carries a dbFlag. The setters
 * do not change that flag, so a caller who edits a line must set the flag as well.
 */
package obvatia.bl.price;

import java.sql.Date;
import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * The percentages of a price index in force from a date on.
 */
public class PriceIndexHistory extends PersistentObject implements IPOChild {

	private Date date;
	/**
	 * The percentages are primitive doubles, so a kind that is never set reads 0 and never null.
	 * The setters take any value, including negative values or values above 100, without checks.
	 */
	private double percEmblem;
	private double percInsurance;
	private double percRent;
	private double percRepair;
	private double percReplace;
	private double percSales;
	private double percSpecialCharge;
	private double percSpecialSizeCharge;
	private double percWashCog;
	private double percWashLog;
	private double percWearer;
	private double percWearerInv;
	private double percWeight;
	/**
	 * Has its own accessors next to date; nothing in this class compares the two or derives one
	 * from the other.
	 */
	private Date oldDate;
	/**
	 * The owning index, null until it is set. It is held only as a reference, so the index's code
	 * and description are not copied here.
	 */
	private PriceIndex priceIndex;

	public PriceIndexHistory() {
	}

	public PriceIndexHistory(long id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getPercEmblem() {
		return percEmblem;
	}

	public void setPercEmblem(double percEmblem) {
		this.percEmblem = percEmblem;
	}

	public double getPercInsurance() {
		return percInsurance;
	}

	public void setPercInsurance(double percInsurance) {
		this.percInsurance = percInsurance;
	}

	public double getPercRent() {
		return percRent;
	}

	public void setPercRent(double percRent) {
		this.percRent = percRent;
	}

	public double getPercRepair() {
		return percRepair;
	}

	public void setPercRepair(double percRepair) {
		this.percRepair = percRepair;
	}

	public double getPercReplace() {
		return percReplace;
	}

	public void setPercReplace(double percReplace) {
		this.percReplace = percReplace;
	}

	public double getPercSales() {
		return percSales;
	}

	public void setPercSales(double percSales) {
		this.percSales = percSales;
	}

	public double getPercSpecialCharge() {
		return percSpecialCharge;
	}

	public void setPercSpecialCharge(double percSpecialCharge) {
		this.percSpecialCharge = percSpecialCharge;
	}

	public double getPercSpecialSizeCharge() {
		return percSpecialSizeCharge;
	}

	public void setPercSpecialSizeCharge(double percSpecialSizeCharge) {
		this.percSpecialSizeCharge = percSpecialSizeCharge;
	}

	public double getPercWashCog() {
		return percWashCog;
	}

	public void setPercWashCog(double percWashCog) {
		this.percWashCog = percWashCog;
	}

	public double getPercWashLog() {
		return percWashLog;
	}

	public void setPercWashLog(double percWashLog) {
		this.percWashLog = percWashLog;
	}

	public double getPercWearer() {
		return percWearer;
	}

	public void setPercWearer(double percWearer) {
		this.percWearer = percWearer;
	}

	public double getPercWearerInv() {
		return percWearerInv;
	}

	public void setPercWearerInv(double percWearerInv) {
		this.percWearerInv = percWearerInv;
	}

	public double getPercWeight() {
		return percWeight;
	}

	public void setPercWeight(double percWeight) {
		this.percWeight = percWeight;
	}

	public Date getOldDate() {
		return oldDate;
	}

	public void setOldDate(Date oldDate) {
		this.oldDate = oldDate;
	}

	public PriceIndex getPriceIndex() {
		return priceIndex;
	}

	public void setPriceIndex(PriceIndex priceIndex) {
		this.priceIndex = priceIndex;
	}

	/** 'I' new, 'U' changed, 'D' removed, 'X' unchanged: how storing the index's history stores it. */
	private char dbFlag = 'X';

	/**
	 * These two accessors implement IPOChild. The flag starts at 'X' and changes only through
	 * setDbFlag.
	 */
	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
