/*
 * Plain bean that gathers a container, its latest weighing transaction and several yes/no checks
 * into one object. It holds no logic: the booleans default to false and the references to null
 * until they are set.
 */
package obvatia.rest.client.dtos;

import obvatia.rest.client.entities.ContainerResource;
import obvatia.rest.client.entities.WeighingTransactionResource;

/**
 * What the clean return weighing checks for a scanned container.
 */
public class CleanReturnWeighingContainerValidationInfoDTO {
	private ContainerResource container;
	/**
	 * May stay null, for example when no transaction has been set, so readers should check it
	 * before use.
	 */
	private WeighingTransactionResource lastWeighingTransaction;
	private boolean customerProcessedByBU;
	/**
	 * A date held as a long. It reads 0 when never set, which a reader cannot tell apart from a
	 * real value of 0.
	 */
	private long firstDeliveryDate;
	private boolean containerLinkedToAProcessedPackingNote;
	/**
	 * This flag and the next one default to false, so an unfilled DTO reads as if weights and
	 * categories are missing.
	 */
	private boolean theoreticalWeightDefinedForAllProducts;
	private boolean weighingCategoryDefinedForAllProducts;

	public ContainerResource getContainer() {
		return container;
	}

	public void setContainer(ContainerResource container) {
		this.container = container;
	}

	public WeighingTransactionResource getLastWeighingTransaction() {
		return lastWeighingTransaction;
	}

	public void setLastWeighingTransaction(WeighingTransactionResource lastWeighingTransaction) {
		this.lastWeighingTransaction = lastWeighingTransaction;
	}

	public boolean isCustomerProcessedByBU() {
		return customerProcessedByBU;
	}

	public void setCustomerProcessedByBU(boolean customerProcessedByBU) {
		this.customerProcessedByBU = customerProcessedByBU;
	}

	public long getFirstDeliveryDate() {
		return firstDeliveryDate;
	}

	public void setFirstDeliveryDate(long firstDeliveryDate) {
		this.firstDeliveryDate = firstDeliveryDate;
	}

	public boolean isContainerLinkedToAProcessedPackingNote() {
		return containerLinkedToAProcessedPackingNote;
	}

	public void setContainerLinkedToAProcessedPackingNote(boolean containerLinkedToAProcessedPackingNote) {
		this.containerLinkedToAProcessedPackingNote = containerLinkedToAProcessedPackingNote;
	}

	public boolean isTheoreticalWeightDefinedForAllProducts() {
		return theoreticalWeightDefinedForAllProducts;
	}

	public void setTheoreticalWeightDefinedForAllProducts(boolean theoreticalWeightDefinedForAllProducts) {
		this.theoreticalWeightDefinedForAllProducts = theoreticalWeightDefinedForAllProducts;
	}

	public boolean isWeighingCategoryDefinedForAllProducts() {
		return weighingCategoryDefinedForAllProducts;
	}

	public void setWeighingCategoryDefinedForAllProducts(boolean weighingCategoryDefinedForAllProducts) {
		this.weighingCategoryDefinedForAllProducts = weighingCategoryDefinedForAllProducts;
	}
}
