/*
 * Links one quality test type to one business unit and records whether that test is the default
 * there. This per-unit flag is independent of QualityTestType.isDefaultTest(), and the accessors
 * store the references and the flag as given.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

/**
 * A quality test type used by a business unit.
 */
public class QualityTestTypePerBU extends PersistentObject {

	private QualityTestType qualityTestType;
	private BusinessUnit businessUnit;
	private boolean defaultTest;

	public QualityTestTypePerBU() {
	}

	public QualityTestTypePerBU(long id) {
		super(id);
	}

	public QualityTestType getQualityTestType() {
		return qualityTestType;
	}

	public void setQualityTestType(QualityTestType qualityTestType) {
		this.qualityTestType = qualityTestType;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public boolean isDefaultTest() {
		return defaultTest;
	}

	public void setDefaultTest(boolean defaultTest) {
		this.defaultTest = defaultTest;
	}
}
