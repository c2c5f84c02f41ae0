/*
 * Holds one line of an assembled pack: row and position numbers, its place in the pack sequence,
 * the product with size and finishing method, a remark and an incomplete-packing flag. The setters
 * store values and references as given and check none of them, so ints start at 0 and objects at
 * null.
 */
package obvatia.dto.ors;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * Data of the order picking (OR pack) dialogs: assemble pack contents.
 */
public class DTOAssemblePackContents {

	/**
	 * Row, position and pack sequence are separate counters; nothing in this class ties one to the
	 * others.
	 */
	private int rowNumber;
	private int positionNumber;
	private int packSequence;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private String remark;
	/**
	 * False by default, so a line counts as packed complete until this flag is set.
	 */
	private boolean notPackedComplete;

	public int getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(int rowNumber) {
		this.rowNumber = rowNumber;
	}

	public int getPositionNumber() {
		return positionNumber;
	}

	public void setPositionNumber(int positionNumber) {
		this.positionNumber = positionNumber;
	}

	public int getPackSequence() {
		return packSequence;
	}

	public void setPackSequence(int packSequence) {
		this.packSequence = packSequence;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isNotPackedComplete() {
		return notPackedComplete;
	}

	public void setNotPackedComplete(boolean notPackedComplete) {
		this.notPackedComplete = notPackedComplete;
	}
}
