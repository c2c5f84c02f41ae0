/*
 * Adds one double to the ID, code and description of DTOCode; the constructor sets all four, and
 * setValue can change the number later.
 */
package obvatia.dto;

/** An ID with its code and description and a value, such as a purchase price. */
public class DTOCodeDouble extends DTOCode {

	private static final long serialVersionUID = 1L;

	private double value;

	public double getValue() {
		return value;
	}

	public void setValue(final double value) {
		this.value = value;
	}

	public DTOCodeDouble(long id, String code, String description, double value) {
		super(id, code, description);
		this.value = value;
	}
}
