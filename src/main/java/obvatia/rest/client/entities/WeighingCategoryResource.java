/*
 * Carries a weighing category's code, description, theoretical weight and active flag as a get/set
 * bean; WeighingCategoryMapper fills it from the category and copies it back field for field.
 */
package obvatia.rest.client.entities;

import obvatia.bl.product.WeighingCategory;

/**
 * Resource form of WeighingCategory.
 */
public class WeighingCategoryResource extends PersistentResource<WeighingCategory> {
	private String code;
	/**
	 * May hold the text for the session language that WeighingCategoryMapper takes when the
	 * category has no description of its own.
	 */
	private String description;
	/**
	 * A double that the mapper copies unchanged in both directions; no unit or rounding is applied
	 * here.
	 */
	private double theoreticalWeight;
	private boolean active;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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
}
