package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.scan.UniqueBundleResource;

import java.io.Serializable;

/**
 * DTO for WorkstationContainerBundles
 */
public class WorkstationContainerBundleDTO implements Serializable {
	
    /**
     * workstationContainerID and distributionPointIDForAddContainer are primitive longs, so unset
     * values read as 0.
     */
    private long workstationContainerID;
	/**
	 * container and uniqueBundle are null until they are set.
	 */
	private ContainerResource container;
	private UniqueBundleResource uniqueBundle;
	/**
	 * Unset, this is false, so existing bundles are kept by default.
	 */
	private boolean removeExistingContainerContentBundles;
	private long distributionPointIDForAddContainer;
	
	/**
	 * Gets the workstation container id.
	 *
	 * @return the workstationContainerID
	 */
	public long getWorkstationContainerID() {
		return workstationContainerID;
	}
	
	/**
	 * Sets the workstation container id.
	 *
	 * @param workstationContainerID the new workstation container id
	 */
	public void setWorkstationContainerID(long workstationContainerID) {
		this.workstationContainerID = workstationContainerID;
	}
	
	/**
	 * Gets the container.
	 *
	 * @return the container
	 */
	public ContainerResource getContainer() {
		return container;
	}
	
	/**
	 * Sets the container.
	 *
	 * @param container the container to set
	 */
	public void setContainer(ContainerResource container) {
		this.container = container;
	}
	
	/**
	 * Gets the unique bundle.
	 *
	 * @return the uniqueBundle
	 */
	public UniqueBundleResource getUniqueBundle() {
		return uniqueBundle;
	}
	
	/**
	 * Sets the unique bundle.
	 *
	 * @param uniqueBundle the uniqueBundle to set
	 */
	public void setUniqueBundle(UniqueBundleResource uniqueBundle) {
		this.uniqueBundle = uniqueBundle;
	}
	
	/**
	 * Should remove existing container content bundles.
	 *
	 * @return true, if the existing container content bundles should be removed
	 */
	public boolean shouldRemoveExistingContainerContentBundles() {
		// Because this getter uses the "should" prefix, bean introspection does not pair it with
		// the setter. Accessor-based tools may see the property as write-only.
		return removeExistingContainerContentBundles;
	}
	
	/**
	 * Sets the should remove existing container content bundles.
	 *
	 * @param removeExistingContainerContentBundles the new removeExistingContainerContentBundles
	 */
	public void setRemoveExistingContainerContentBundles(boolean removeExistingContainerContentBundles) {
		this.removeExistingContainerContentBundles = removeExistingContainerContentBundles;
	}
	
	/**
	 * Gets the distribution point id for add bundle/container for addContainer functionality.
	 *
	 * @return the distributionPointIDForAddContainer
	 */
	public long getDistributionPointIDForAddContainer() {
		// This is read only as a stored value. Nothing in this class checks it against the
		// container field.
		return distributionPointIDForAddContainer;
	}
	
	/**
	 * Sets the distribution point id for add bundle/container for addContainer functionality.
	 *
	 * @param distributionPointIDForAddContainer the new distributionPointIDForAddContainer
	 */
	public void setDistributionPointIDForAddContainer(long distributionPointIDForAddContainer) {
		this.distributionPointIDForAddContainer = distributionPointIDForAddContainer;
	}
}
