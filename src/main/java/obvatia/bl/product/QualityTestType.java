/*
 * Describes a quality test type with a code, a legacy code and flags for default use and activity,
 * and inherits its description handling from PersistentObjectDesc.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObjectDesc;

/**
 * A type of quality test.
 */
public class QualityTestType extends PersistentObjectDesc {

	private String code;
	private String legacyCode;
	/**
	 * Global default flag. QualityTestTypePerBU keeps its own defaultTest for each business unit,
	 * and nothing here keeps the two in step.
	 */
	private boolean defaultTest;
	private boolean active;

	public QualityTestType() {
	}

	public QualityTestType(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public boolean isDefaultTest() {
		return defaultTest;
	}

	public void setDefaultTest(boolean defaultTest) {
		this.defaultTest = defaultTest;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
