/*
 * Adds two longs and a text to a PersistentObject ID; the full constructor sets all four, while
 * the others leave the numbers at 0 and the text null.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/** An ID with two numbers and a text, to hand back two results at once. */
public class TwoNumbersDTO extends PersistentObject {

	private long number;
	private long number2;
	private String text;

	public TwoNumbersDTO() {
		super();
	}

	public TwoNumbersDTO(final long id) {
		super(id);
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(final long number) {
		this.number = number;
	}

	public long getNumber2() {
		return number2;
	}

	public void setNumber2(final long number2) {
		this.number2 = number2;
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * Stands after the accessors, but it is the only constructor that sets number, number2 and
	 * text.
	 */
	public TwoNumbersDTO(final long id, final long number, final long number2, final String text) {
		super(id);
		this.number = number;
		this.number2 = number2;
		this.text = text;
	}
}
