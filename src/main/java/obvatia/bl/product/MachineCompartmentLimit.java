/*
 * Persistent child record of a machine compartment pairing a lower weight limit with a color
 * string. As an IPOChild it carries a dbFlag alongside its owner.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

/**
 * A weight limit of a machine compartment, with the color that shows it.
 */
public class MachineCompartmentLimit extends PersistentObject implements IPOChild {

	/**
	 * Every new instance starts at 'X', including those built with an id, until the owning code
	 * sets it.
	 */
	private char dbFlag = 'X';
	private MachineCompartment compartment;
	/**
	 * Unchecked int, default 0. Nothing here orders the limits of one compartment or keeps them
	 * unique.
	 */
	private int lowerWeightLimit;
	/**
	 * Free text; its format is not checked here.
	 */
	private String color;

	public MachineCompartmentLimit() {
	}

	public MachineCompartmentLimit(long id) {
		super(id);
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public MachineCompartment getCompartment() {
		return compartment;
	}

	public void setCompartment(MachineCompartment compartment) {
		this.compartment = compartment;
	}

	public int getLowerWeightLimit() {
		return lowerWeightLimit;
	}

	public void setLowerWeightLimit(int lowerWeightLimit) {
		this.lowerWeightLimit = lowerWeightLimit;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
