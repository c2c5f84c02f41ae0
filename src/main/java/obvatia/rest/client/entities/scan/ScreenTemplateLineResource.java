/*
 * Describes one line of a screen template: whether it is expanded, its sequence number, a
 * component type code and an internal name, all kept as given by plain accessors.
 */
package obvatia.rest.client.entities.scan;

import obvatia.bl.scan.ScreenTemplateLine;
import obvatia.rest.client.entities.PersistentResource;

public class ScreenTemplateLineResource extends PersistentResource<ScreenTemplateLine> {

	private boolean expanded;
	/**
	 * Being a short, the sequence number can only hold values from -32768 to 32767.
	 */
	private short sequenceNumber;
	private int screenComponentType;
	private String internalName;
	
	public boolean isExpanded() {
		return expanded;
	}
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	public short getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public int getScreenComponentType() {
		return screenComponentType;
	}
	public void setScreenComponentType(int screenComponentType) {
		this.screenComponentType = screenComponentType;
	}
	public String getInternalName() {
		return internalName;
	}
	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}
}
