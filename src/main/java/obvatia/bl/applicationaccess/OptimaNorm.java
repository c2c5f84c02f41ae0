/*
 * Holds one norm quantity for a plant department on a given Day, as a persistent child record
 * whose database flag is read and written through the IPOChild methods.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;

/**
 * The norm quantity of a plant department for a day of the week.
 */
public class OptimaNorm extends PersistentObject implements IPOChild {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as 'X' for every new instance and changes only through setDbFlag.
	 */
	private char dbFlag = 'X';

	/**
	 * A plain id rather than an object reference, so the department is not loaded with the norm.
	 */
	private long plantDepartmentID;
	private Day day;
	private long normQuantity;

	public OptimaNorm() {
	}

	public OptimaNorm(long id) {
		super(id);
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public long getNormQuantity() {
		return normQuantity;
	}

	public void setNormQuantity(long normQuantity) {
		this.normQuantity = normQuantity;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
