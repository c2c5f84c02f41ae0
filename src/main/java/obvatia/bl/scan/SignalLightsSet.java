/*
 * Persistent signal-lights set with a code, a description and its list of components.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.util.List;

public class SignalLightsSet extends PersistentObject {

	/**
	 * Held by reference and null until set; each component names its set by a plain long id, which
	 * this class never fills in.
	 */
	private List<SignalLightsSetComponent> allComponents;
	private String code;
	private String description;

	public SignalLightsSet() {
		super();
	}

	public SignalLightsSet(final long id) {
		super(id);
	}

	public List<SignalLightsSetComponent> getAllComponents() {
		return allComponents;
	}

	public void setAllComponents(final List<SignalLightsSetComponent> allComponents) {
		this.allComponents = allComponents;
	}

	public String getCode() {
		return code;
	}

	public void setCode(final String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
