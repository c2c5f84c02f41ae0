package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

/**
 * Persistent UHF region: a name, a flag that disables fixed frequency mode, and a maximum power as
 * a double; these start as null, false and 0.0.
 */
public class UhfRegion extends PersistentObject {

	private boolean disableFixedFreqMode;
	private String name;

	public UhfRegion() {
		super();
	}

	public UhfRegion(final long id) {
		super(id);
	}

	public boolean isDisableFixedFreqMode() {
		return disableFixedFreqMode;
	}

	public void setDisableFixedFreqMode(final boolean disableFixedFreqMode) {
		this.disableFixedFreqMode = disableFixedFreqMode;
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * Declared after the accessors, but it is an ordinary instance field like the others.
	 */
	private double maxPower;

	public double getMaxPower() {
		return maxPower;
	}

	public void setMaxPower(final double maxPower) {
		this.maxPower = maxPower;
	}
}
