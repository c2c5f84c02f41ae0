/*
 * Names one setting and carries a value, as a persistent object whose ID is passed to the
 * superclass when given. Both fields start null.
 */
package obvatia.bl.garment.mua;

import obvatia.bl.PersistentObject;

/** A setting of the MyUniformAssistant (table MUASETTINGS); value is the value of one customer, when read for one. */
public class MUASettings extends PersistentObject {

	private String name;
	private String value;

	public MUASettings() {
		super();
	}

	public MUASettings(final long id) {
		super(id);
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}
}
