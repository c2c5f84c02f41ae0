/*
 * Carries an ID, a whole number, a decimal number and a name; the three-argument constructor
 * leaves the name null, and only setName fills it.
 */
package obvatia.dto;

/** An ID with two numbers and a name (pieces and weight of a batch ...). */
public class DTODouble implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private long number;
	/**
	 * A double, unlike number, so it can hold a fraction such as a weight.
	 */
	private double number2;
	private String name;

	public DTODouble() {
	}

	public DTODouble(long id, long number, double number2) {
		this.id = id;
		this.number = number;
		this.number2 = number2;
	}

	/**
	 * getID and getId, like setID and setId, read and write the same id field.
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public double getNumber2() {
		return number2;
	}

	public void setNumber2(double number2) {
		this.number2 = number2;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
