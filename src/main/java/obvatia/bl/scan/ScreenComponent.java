package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ScreenComponent extends PersistentObject {

	private int accessMode;
	private String componentName;
	private int componentType;
	private String internalName;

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

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(final String internalName) {
		this.internalName = internalName;
	}
}
