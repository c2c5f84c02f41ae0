/*
 * Serializable carrier of a linked product's id, code and description; it has no identity logic
 * and does not extend the persistent base classes.
 */
package obvatia.bl.product;

import java.io.Serializable;

public class LinkedProductDTO implements Serializable {
	/**
	 * Zero until set; nothing here checks that it names an existing product.
	 */
	private long productID;
	private String code;
	private String description;


	private static final long serialVersionUID = 1L;

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
