/*
 * Plain bean sending packing note lines together with the container packing state they belong to,
 * so both arrive in one object.
 */
package obvatia.rest.client.dtos;

import java.util.List;
import obvatia.rest.client.entities.PackingNoteLineResource;

/**
 * Delivered quantities of packing note lines, with the container packing they belong to.
 */
public class ContainerPackingNoteLineInfo {
	private List<PackingNoteLineResource> packingNoteLines;
	/**
	 * Null until set, and the lines hold no link back to it here.
	 */
	private ContainerPackingInfo containerPackingInfo;

	public List<PackingNoteLineResource> getPackingNoteLines() {
		return packingNoteLines;
	}

	public void setPackingNoteLines(List<PackingNoteLineResource> packingNoteLines) {
		this.packingNoteLines = packingNoteLines;
	}

	public ContainerPackingInfo getContainerPackingInfo() {
		return containerPackingInfo;
	}

	public void setContainerPackingInfo(ContainerPackingInfo containerPackingInfo) {
		this.containerPackingInfo = containerPackingInfo;
	}
}
