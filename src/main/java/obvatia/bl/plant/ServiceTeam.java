package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

/**
 * A service team of a plant.
 */
public class ServiceTeam extends PersistentObject {

	private Plant plant;
	private String code;
	private String description;
	private String sortAddress;

	public ServiceTeam() {
	}

	public ServiceTeam(long id) {
		super(id);
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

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

	public String getSortAddress() {
		return sortAddress;
	}

	public void setSortAddress(String sortAddress) {
		this.sortAddress = sortAddress;
	}
}
