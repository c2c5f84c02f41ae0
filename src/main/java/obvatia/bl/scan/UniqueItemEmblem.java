/*
 * One emblem on a unique item: the emblem's product and size or free description, its type and
 * template line, and the quantities requested, attached and attached before. It also records
 * whether the emblem came from stock, its attach date, and the detach and return-to-stock settings
 * with a reason. belongsTo decides whether this emblem matches a given product, size, description
 * and type, so callers can pair emblems with template lines.
 */
package obvatia.bl.scan;

import java.sql.Date;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.PersistentObject;

/** An emblem attached to a unique item. */
public class UniqueItemEmblem extends PersistentObject {

	private Product product;
	private SizeDefinition sizeDefinition;
	private String description;
	private int emblemType;
	private int quantity;
	/**
	 * The template line is kept both as an ID and as an object; the two are set separately and no
	 * code here keeps them in step.
	 */
	private long emblemTemplateLineID;
	private int wOEmblemLineID;
	private int requestedQty;
	/**
	 * A long, while quantity and requestedQty are ints.
	 */
	private long attachedBeforeQty;
	private boolean fromStock;
	private Date attachDate;
	private EmblemTemplateLine emblemTemplateLine;
	private boolean detach;
	private boolean returnToStock;
	private ReasonCode returnReason;

	public UniqueItemEmblem() {
		super();
	}

	public UniqueItemEmblem(final long id) {
		super(id);
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}
	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}
	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(final int emblemType) {
		this.emblemType = emblemType;
	}
	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}
	public long getEmblemTemplateLineID() {
		return emblemTemplateLineID;
	}

	public void setEmblemTemplateLineID(final long emblemTemplateLineID) {
		this.emblemTemplateLineID = emblemTemplateLineID;
	}
	public int getWOEmblemLineID() {
		return wOEmblemLineID;
	}

	public void setWOEmblemLineID(final int wOEmblemLineID) {
		this.wOEmblemLineID = wOEmblemLineID;
	}
	public int getRequestedQty() {
		return requestedQty;
	}

	public void setRequestedQty(final int requestedQty) {
		this.requestedQty = requestedQty;
	}
	public long getAttachedBeforeQty() {
		return attachedBeforeQty;
	}

	public void setAttachedBeforeQty(final long attachedBeforeQty) {
		this.attachedBeforeQty = attachedBeforeQty;
	}
	public boolean isFromStock() {
		return fromStock;
	}

	public void setFromStock(final boolean fromStock) {
		this.fromStock = fromStock;
	}
	public Date getAttachDate() {
		return attachDate;
	}

	public void setAttachDate(final Date attachDate) {
		this.attachDate = attachDate;
	}
	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(final EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
	}
	public boolean isDetach() {
		return detach;
	}

	public void setDetach(final boolean detach) {
		this.detach = detach;
	}
	public boolean isReturnToStock() {
		return returnToStock;
	}

	public void setReturnToStock(final boolean returnToStock) {
		this.returnToStock = returnToStock;
	}
	public ReasonCode getReturnReason() {
		return returnReason;
	}

	public void setReturnReason(final ReasonCode returnReason) {
		this.returnReason = returnReason;
	}

	/**
	 * Whether the emblem is the one of the template line: the same product and size when it has a
	 * product, otherwise the same description; and the same emblem type.
	 */
	public boolean belongsTo(final Product otherProduct, final SizeDefinition otherSize, final String otherDescription, final int otherEmblemType) {
		// Type is checked first; a different type is never a match, whatever the product or
		// description.
		if (emblemType != otherEmblemType) {
			return false;
		}
		// Once either side has a product, the description is ignored: both sides must have
		// products with equal IDs, and sizes must both be null or have equal IDs. Example: same
		// product, this size null and otherSize set gives false.
		if (product != null || otherProduct != null) {
			return product != null && otherProduct != null && product.getID() == otherProduct.getID()
					&& (sizeDefinition == null ? otherSize == null : otherSize != null && sizeDefinition.getID() == otherSize.getID());
		}
		// Reached only when neither side has a product. Two null descriptions match, and the text
		// comparison is exact, so "Logo" and "logo" differ.
		return description == null ? otherDescription == null : description.equals(otherDescription);
	}
}
