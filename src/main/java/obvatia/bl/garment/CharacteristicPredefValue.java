/*
 * A predefined value of a characteristic, which may be a number, a string or both, with a sequence
 * number for ordering and a flag that marks it as the default. As an IPOChild it exposes a dbFlag
 * through the overridden getter and setter.
 */
package obvatia.bl.garment;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class CharacteristicPredefValue extends PersistentObject implements IPOChild {

	private Characteristic characteristic;
	private boolean defaultValue;
	/**
	 * A boxed Double, so a value can be absent (null), unlike the primitive fields.
	 */
	private Double numberValue;
	/**
	 * An int with no uniqueness check here, so two values of one characteristic can share a
	 * number.
	 */
	private int sequenceNumber;
	private String stringValue;
	/**
	 * Every new instance starts with 'X'; only setDbFlag changes it.
	 */
	private char dbFlag = 'X';

	public CharacteristicPredefValue() {
		super();
	}

	public CharacteristicPredefValue(final long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Characteristic getCharacteristic() {
		return characteristic;
	}

	public void setCharacteristic(final Characteristic characteristic) {
		this.characteristic = characteristic;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(final boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Double getNumberValue() {
		return numberValue;
	}

	public void setNumberValue(final Double numberValue) {
		this.numberValue = numberValue;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(final int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(final String stringValue) {
		this.stringValue = stringValue;
	}
}
