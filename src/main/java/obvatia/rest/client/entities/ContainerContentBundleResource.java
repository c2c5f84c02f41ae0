/*
 * Bean carrying a bundle's creation time and its nested UniqueBundleResource, plus the id, user
 * and timestamp inherited from PersistentResource.
 */
package obvatia.rest.client.entities;

import obvatia.bl.delivery.ContainerContentBundle;
import obvatia.rest.client.entities.scan.UniqueBundleResource;

/**
 * Resource form of ContainerContentBundle; the creation time is a UTC long.
 */
public class ContainerContentBundleResource extends PersistentResource<ContainerContentBundle> {
	/**
	 * Primitive, so it reads 0 until set; no null marks an absent time.
	 */
	private long creationTimestamp;
	/**
	 * Nested resource; null until setUniqueBundle is called.
	 */
	private UniqueBundleResource uniqueBundle;

	public long getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(long creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public UniqueBundleResource getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}
}
