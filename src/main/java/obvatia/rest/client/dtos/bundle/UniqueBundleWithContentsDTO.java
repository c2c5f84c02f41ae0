/*
 * Pairs one bundle resource with a list of content IDs, both held by reference, and nothing here
 * links or checks the two.
 */
package obvatia.rest.client.dtos.bundle;

import obvatia.rest.client.entities.scan.UniqueBundleResource;

import java.io.Serializable;
import java.util.List;

public class UniqueBundleWithContentsDTO
    implements Serializable
{
    private UniqueBundleResource uniqueBundle;
    /**
     * The list is stored as given, not copied, so later edits to it show through the getter.
     * Serializing this object also needs the list implementation and the bundle resource to be
     * Serializable.
     */
    private List<Long> bundleContentIDs;
    
    public UniqueBundleWithContentsDTO()
    {
        
    }

    public UniqueBundleResource getUniqueBundle()
    {
        return uniqueBundle;
    }

    public void setUniqueBundle(UniqueBundleResource uniqueBundle)
    {
        this.uniqueBundle = uniqueBundle;
    }

    public List<Long> getBundleContentIDs()
    {
        return bundleContentIDs;
    }

    public void setBundleContentIDs(List<Long> bundleContentIDs)
    {
        this.bundleContentIDs = bundleContentIDs;
    }
}
