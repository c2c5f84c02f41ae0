/*
 * Bean carrying a single boolean, containerTag, beside the id, user and timestamp inherited from
 * PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.uhf.UHFTagFilter;

/**
 * Resource form of UHFTagFilter.
 */
public class UHFTagFilterResource extends PersistentResource<UHFTagFilter> {
	private boolean containerTag;

	public boolean isContainerTag() {
		return containerTag;
	}

	public void setContainerTag(boolean containerTag) {
		this.containerTag = containerTag;
	}
}
