package obvatia.rest.client.dtos;

import java.io.Serializable;

/**
 * The Class ScannedContainerDTO.
 */
public class ScannedContainerDTO implements Serializable {
	/**
	 * The ids are primitive longs, so an unset id arrives as 0 rather than null. Callers cannot
	 * tell a missing id from an id whose value is 0.
	 */
	private long containerID;
	private long distributionPointID;
	private long productionQueueID;
	/**
	 * Unset booleans default to false, so by default the item is not new and existing bundles are
	 * kept.
	 */
	private boolean newItem;
	private boolean removeExistingContainerContentBundles;

	/**
	 * Gets the container id.
	 *
	 * @return the container id
	 */
	public long getContainerID() {
		return containerID;
	}

	/**
	 * Sets the container id.
	 *
	 * @param containerID
	 *            the new container id
	 */
	public void setContainerID(long containerID) {
		this.containerID = containerID;
	}

	/**
	 * Gets the distribution point id.
	 *
	 * @return the distribution point id
	 */
	public long getDistributionPointID() {
		return distributionPointID;
	}

	/**
	 * Sets the distribution point id.
	 *
	 * @param distributionPointID
	 *            the new distribution point id
	 */
	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	/**
	 * Gets the production queue id.
	 *
	 * @return the productionQueueID
	 */
	public long getProductionQueueID() {
		return productionQueueID;
	}

	/**
	 * Sets the production queue id.
	 *
	 * @param productionQueueID
	 *            the new production queue id
	 */
	public void setProductionQueueID(long productionQueueID) {
		this.productionQueueID = productionQueueID;
	}

	/**
	 * Checks if is new item.
	 *
	 * @return true, if is new item
	 */
	public boolean isNewItem() {
		return newItem;
	}

	/**
	 * Sets the new item.
	 *
	 * @param newItem
	 *            the new new item
	 */
	public void setNewItem(boolean newItem) {
		this.newItem = newItem;
	}

	/**
	 * Should remove existing container content bundles.
	 *
	 * @return true, if the existing container content bundles should be removed
	 */
	public boolean shouldRemoveExistingContainerContentBundles() {
		// The getter uses the "should" prefix, so bean introspection does not pair it with
		// setRemoveExistingContainerContentBundles. Accessor-based serializers may treat the
		// property as write-only.
		return removeExistingContainerContentBundles;
	}

	/**
	 * Sets the removeExistingContainerContentBundles.
	 *
	 * @param removeExistingContainerContentBundles
	 *            the new removeExistingContainerContentBundles
	 */
	public void setRemoveExistingContainerContentBundles(boolean removeExistingContainerContentBundles) {
		this.removeExistingContainerContentBundles = removeExistingContainerContentBundles;
	}

}
