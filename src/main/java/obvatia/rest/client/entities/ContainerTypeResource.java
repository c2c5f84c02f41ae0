/*
 * Bean carrying a container type's code, default tare weight, maximum theoretical weight and
 * active flag, with the id, user and timestamp from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.ContainerType;

/**
 * Resource form of ContainerType.
 */
public class ContainerTypeResource extends PersistentResource<ContainerType> {
	private String code;
	/**
	 * Primitive doubles: both weights read 0.0 until set, so an unset weight cannot be told from a
	 * zero one.
	 */
	private double defaultTareWeight;
	private double maxTheoreticalWeight;
	/**
	 * Exposed through isActive, so the bean property is named active.
	 */
	private boolean active;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public double getDefaultTareWeight() {
		return defaultTareWeight;
	}

	public void setDefaultTareWeight(double defaultTareWeight) {
		this.defaultTareWeight = defaultTareWeight;
	}

	public double getMaxTheoreticalWeight() {
		return maxTheoreticalWeight;
	}

	public void setMaxTheoreticalWeight(double maxTheoreticalWeight) {
		this.maxTheoreticalWeight = maxTheoreticalWeight;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
