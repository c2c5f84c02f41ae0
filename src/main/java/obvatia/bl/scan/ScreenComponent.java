/*
 * Persistent screen component with plain get/set access to its name, numeric type and access mode,
 * a typed internal name and a list of descriptions. It has no logic; reference fields stay null
 * and numbers stay 0 until set.
 */
package obvatia.bl.scan;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import java.util.List;

public class ScreenComponent extends PersistentObject {

	private int accessMode;
	private String componentName;
	private int componentType;
	/**
	 * Kept as ScreenComponentInternalName rather than String, so equality goes by the wrapped
	 * name.
	 */
	private ScreenComponentInternalName internalName;

	public ScreenComponent() {
		super();
	}

	public ScreenComponent(final long id) {
		super(id);
	}

	public int getAccessMode() {
		return accessMode;
	}

	public void setAccessMode(final int accessMode) {
		this.accessMode = accessMode;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(final String componentName) {
		this.componentName = componentName;
	}

	public int getComponentType() {
		return componentType;
	}

	public void setComponentType(final int componentType) {
		this.componentType = componentType;
	}

	public ScreenComponentInternalName getInternalName() {
		return internalName;
	}

	public void setInternalName(final ScreenComponentInternalName internalName) {
		this.internalName = internalName;
	}

	/**
	 * Stored by reference: the setter keeps the caller's list and the getter returns that same
	 * list, so a change made through either shows in both.
	 */
	private List<DescriptionObject> allDescriptions;

	public List<DescriptionObject> getAllDescriptions() {
		return allDescriptions;
	}

	public void setAllDescriptions(final List<DescriptionObject> allDescriptions) {
		this.allDescriptions = allDescriptions;
	}
}
