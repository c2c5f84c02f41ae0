/*
 * Links a treatment type to a business unit through object references that start as null and are
 * stored as given. Unlike QualityTestTypePerBU, it carries no default flag.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class TreatmentTypePerBU extends PersistentObject {

	private TreatmentType treatmentType;
	private BusinessUnit businessUnit;


	public TreatmentTypePerBU() {
	}

	public TreatmentTypePerBU(long id) {
		super(id);
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}
}
