/*
 * Bean carrying a plant's code and name, with the id, last-change user and timestamp inherited
 * from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.plant.Plant;

/**
 * Resource form of Plant.
 */
public class PlantResource extends PersistentResource<Plant> {
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
