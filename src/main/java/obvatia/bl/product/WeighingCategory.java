/*
 * Describes a weighing category with a code and a legacy code, the activity and registration unit
 * it belongs to, a use code, a theoretical weight, and flags for activity and residential laundry.
 * Its three-argument constructor fills the description the same way WashingProcess does.
 */
package obvatia.bl.product;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;

/**
 * A category that goods are weighed in.
 */
public class WeighingCategory extends PersistentObjectDesc {

	private String code;
	private String legacyWeighingCategoryCode;
	private Activity activity;
	private RegistrationUnit registrationUnit;
	/**
	 * A bare int, and this class gives its values no meaning.
	 */
	private int weightingUse;
	/**
	 * A double with no unit stated in this class, and zero until set.
	 */
	private double theoreticalWeight;
	private boolean active;
	private boolean residentialLaundry;

	public WeighingCategory() {
	}

	public WeighingCategory(long id) {
		super(id);
	}

	public WeighingCategory(long id, String code, DescriptionObject description) {
		super(id);
		this.code = code;
		// addDescription receives the argument even when it is null. Only the setDescription call
		// below is guarded.
		addDescription(description);
		if (description != null) {
			// Copies the text into the plain description as well, so both forms hold the same
			// value after construction.
			setDescription(description.getDescription());
		}
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getLegacyWeighingCategoryCode() {
		return legacyWeighingCategoryCode;
	}

	public void setLegacyWeighingCategoryCode(String legacyWeighingCategoryCode) {
		this.legacyWeighingCategoryCode = legacyWeighingCategoryCode;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public RegistrationUnit getRegistrationUnit() {
		return registrationUnit;
	}

	public void setRegistrationUnit(RegistrationUnit registrationUnit) {
		this.registrationUnit = registrationUnit;
	}

	public int getWeightingUse() {
		return weightingUse;
	}

	public void setWeightingUse(int weightingUse) {
		this.weightingUse = weightingUse;
	}

	public double getTheoreticalWeight() {
		return theoreticalWeight;
	}

	public void setTheoreticalWeight(double theoreticalWeight) {
		this.theoreticalWeight = theoreticalWeight;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isResidentialLaundry() {
		return residentialLaundry;
	}

	public void setResidentialLaundry(boolean residentialLaundry) {
		this.residentialLaundry = residentialLaundry;
	}
}
