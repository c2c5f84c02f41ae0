/*
 * Serializable four-part key of three codes and a price type, built in one constructor. equals and
 * hashCode both read exactly these four fields, so equal keys always share a hash.
 */
package obvatia.dto.product;

import java.io.Serializable;
import java.util.Objects;

public class DTOProductSizeFinishingMethodPriceType implements Serializable {

	private static final long serialVersionUID = 1L;

	private String productCode;
	private String sizeCode;
	private String fmCode;
	private int priceType;

	public DTOProductSizeFinishingMethodPriceType(String productCode, String sizeCode, String fmCode, int priceType) {
		this.productCode = productCode;
		this.sizeCode = sizeCode;
		this.fmCode = fmCode;
		this.priceType = priceType;
	}

	/** Used as a map key: equal when all four parts are. */
	@Override
	public boolean equals(Object o) {
		// instanceof also rejects null, and it accepts subclasses.
		if (!(o instanceof DTOProductSizeFinishingMethodPriceType)) {
			return false;
		}
		DTOProductSizeFinishingMethodPriceType d = (DTOProductSizeFinishingMethodPriceType) o;
		// Objects.equals treats two null codes as equal, so a key with a null size matches another
		// key with a null size.
		return priceType == d.priceType && Objects.equals(productCode, d.productCode) && Objects.equals(sizeCode, d.sizeCode)
				&& Objects.equals(fmCode, d.fmCode);
	}

	@Override
	public int hashCode() {
		// Objects.hash accepts null codes, which keeps it consistent with equals.
		return Objects.hash(productCode, sizeCode, fmCode, priceType);
	}

	public String getProductCode() {
		return productCode;
	}

	/**
	 * Setters change fields that equals and hashCode read, so changing a key while it sits in a
	 * HashMap or HashSet makes it impossible to find there.
	 */
	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getFmCode() {
		return fmCode;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
}
