/*
 * Immutable, serializable row for one product, size and finishing method combination, each carried
 * as both an ID and a code. All eight values are set once in the constructor and only read
 * afterwards.
 */
package obvatia.dto.pwb;

import java.io.Serializable;

/** A product, size and finishing method in a batch, with the quantities scanned and counted in and out. */
public class DTOProductInBatch implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long productID;
	private final String productCode;
	private final long sizeDefinitionID;
	private final String sizeCode;
	private final long finishingMethodID;
	private final String finishingMethodCode;
	/**
	 * Nothing here relates the two counts: quantityOut may exceed quantityIn and no difference is
	 * stored, so any balance, such as 10 in minus 7 out giving 3, must be computed by the caller.
	 */
	private final int quantityIn;
	private final int quantityOut;

	public DTOProductInBatch(long productID, String productCode, long sizeDefinitionID, String sizeCode, long finishingMethodID, String finishingMethodCode, int quantityIn, int quantityOut) {
		this.productID = productID;
		this.productCode = productCode;
		this.sizeDefinitionID = sizeDefinitionID;
		this.sizeCode = sizeCode;
		this.finishingMethodID = finishingMethodID;
		this.finishingMethodCode = finishingMethodCode;
		this.quantityIn = quantityIn;
		this.quantityOut = quantityOut;
	}

	public long getProductID() {
		return productID;
	}

	public String getProductCode() {
		return productCode;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public int getQuantityIn() {
		return quantityIn;
	}

	public int getQuantityOut() {
		return quantityOut;
	}
}
