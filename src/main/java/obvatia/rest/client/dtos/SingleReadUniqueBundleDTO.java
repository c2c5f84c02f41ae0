/*
 * Wraps a single unique bundle resource so it can travel as its own object; the field is null
 * until the setter stores a reference.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.scan.UniqueBundleResource;

/**
 * A bundle read by a single-read scanner.
 */
public class SingleReadUniqueBundleDTO {
	private UniqueBundleResource uniqueBundle;

	public UniqueBundleResource getUniqueBundle() {
		return uniqueBundle;
	}

	public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}
}
