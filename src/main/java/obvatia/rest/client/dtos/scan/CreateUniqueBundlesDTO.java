/*
 * Carries a request to create unique bundles: how many, plus a UniqueBundleResource describing
 * them. The count is a primitive int, so it reads 0 if never set.
 */
package obvatia.rest.client.dtos.scan;

import obvatia.rest.client.entities.scan.UniqueBundleResource;

import java.io.Serializable;

public class CreateUniqueBundlesDTO implements Serializable {

    private int numberOfBundles;
    private UniqueBundleResource uniqueBundle;

    public UniqueBundleResource getUniqueBundle() {
        return uniqueBundle;
    }

    public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
        this.uniqueBundle = uniqueBundle;
    }

    public int getNumberOfBundles() {
        return numberOfBundles;
    }

    public void setNumberOfBundles(int numberOfBundles) {
        this.numberOfBundles = numberOfBundles;
    }

}
