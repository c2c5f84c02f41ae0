/*
 * Bean carrying a flag's code, color, description, priority and delivery-prohibit setting,
 * together with the list of its options as FlagOptionsResource items.
 */
package obvatia.rest.client.entities;

import java.util.List;
import obvatia.bl.garment.Flag;

/**
 * Resource form of Flag, with its options.
 */
public class FlagResource extends PersistentResource<Flag> {
	private String code;
	private String color;
	/**
	 * A short, so values fit in -32768..32767; 0 until set.
	 */
	private short priority;
	/**
	 * Read through isProhibitDelivery, so the bean property is prohibitDelivery; false until set.
	 */
	private boolean prohibitDelivery;
	/**
	 * The setter stores the given list itself, not a copy, so later changes by the caller show
	 * here; null until set.
	 */
	private List<FlagOptionsResource> allFlagOptions;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public boolean isProhibitDelivery() {
		return prohibitDelivery;
	}

	public void setProhibitDelivery(boolean prohibitDelivery) {
		this.prohibitDelivery = prohibitDelivery;
	}

	public List<FlagOptionsResource> getAllFlagOptions() {
		return allFlagOptions;
	}

	public void setAllFlagOptions(List<FlagOptionsResource> allFlagOptions) {
		this.allFlagOptions = allFlagOptions;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
