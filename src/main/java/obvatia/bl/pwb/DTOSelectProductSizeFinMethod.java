/*
 * Carries one product, size and finishing-method combination as three bare long IDs with no codes
 * or names, all 0 on a new object until set. Being Serializable, it can be passed on as a single
 * object.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class DTOSelectProductSizeFinMethod implements Serializable {
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;


	private static final long serialVersionUID = 1L;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}
}
