/*
 * Holds one label line: a quantity for a delivery point and a product, with the product
 * description and with size and finishing method, each given by ID, code and description. All
 * fields are flat strings and numbers, so it keeps no references to product, size or finishing
 * method objects.
 */
package obvatia.dto.ors;


/**
 * Data of the order picking (OR pack) dialogs: labels executor.
 */
public class DTOLabelsExecutor {

	private int quantity;
	private long deliveryPointID;
	private long productID;
	private String productDescription;
	/**
	 * A long, not a SizeDefinition object as in the other pack classes; its getter returns that
	 * number.
	 */
	private long sizeDefinition;
	private String sizeCode;
	private String sizeDesc;
	/**
	 * fmID, fmCode and fmDesc make the same ID, code and description triple as the size fields.
	 */
	private long fmID;
	private String fmCode;
	private String fmDesc;

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public long getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(long sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public String getSizeDesc() {
		return sizeDesc;
	}

	public void setSizeDesc(String sizeDesc) {
		this.sizeDesc = sizeDesc;
	}

	public long getFmID() {
		return fmID;
	}

	public void setFmID(long fmID) {
		this.fmID = fmID;
	}

	public String getFmCode() {
		return fmCode;
	}

	public void setFmCode(String fmCode) {
		this.fmCode = fmCode;
	}

	public String getFmDesc() {
		return fmDesc;
	}

	public void setFmDesc(String fmDesc) {
		this.fmDesc = fmDesc;
	}
}
