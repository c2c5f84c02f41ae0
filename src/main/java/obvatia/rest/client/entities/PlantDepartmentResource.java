/*
 * Bean carrying a plant department's code and description and whether it is the default
 * department, plus the id, user and timestamp from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.plant.PlantDepartment;

/**
 * Resource form of PlantDepartment.
 */
public class PlantDepartmentResource extends PersistentResource<PlantDepartment> {
	private String code;
	private String description;
	/**
	 * Read through isDefaultPlantDepartment, so the bean property keeps the name
	 * defaultPlantDepartment; false until set.
	 */
	private boolean defaultPlantDepartment;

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

	public boolean isDefaultPlantDepartment() {
		return defaultPlantDepartment;
	}

	public void setDefaultPlantDepartment(boolean defaultPlantDepartment) {
		this.defaultPlantDepartment = defaultPlantDepartment;
	}
}
