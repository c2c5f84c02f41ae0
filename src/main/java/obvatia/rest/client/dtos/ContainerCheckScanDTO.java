/*
 * Plain bean carrying a container with the descriptions of its distribution point and department
 * and its expected delivery date.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;

/**
 * A checked container with where and when it is expected.
 */
public class ContainerCheckScanDTO {
	private ContainerResource container;
	/**
	 * Only descriptions are held here, with no IDs of those records.
	 */
	private String distributionPointDescription;
	private String departmentDescription;
	/**
	 * A date as a long that reads 0 when never set.
	 */
	private long expectedDeliveryDate;

	public ContainerResource getContainer() {
		return container;
	}

	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	public String getDistributionPointDescription() {
		return distributionPointDescription;
	}

	public void setDistributionPointDescription(String distributionPointDescription) {
		this.distributionPointDescription = distributionPointDescription;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public long getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(long expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}
}
