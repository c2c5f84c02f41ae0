/*
 * One emblem of an emblem template: which product and size, where it is placed, how many go on
 * each garment, and up to three lines of embroidery text. The lines are held apart from the
 * embroideryLettering flag, and nothing here ties them together, so text can be set while the flag
 * is false. The attachment and emblem kinds are plain int codes that are not defined in this
 * class.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class EmblemTemplateLine extends PersistentObject {

	/**
	 * Int codes whose values are not listed in this class, so a change must match the callers.
	 */
	private int attachmentBy;
	private EmblemTemplate emblemTemplate;
	private int emblemType;
	private boolean embroideryLettering;
	/**
	 * Three fixed text slots; unused lines stay null.
	 */
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Placement placement;
	private Product product;
	/**
	 * Per garment, so a caller multiplies it by the garment count; nothing here rejects 0 or
	 * negative values.
	 */
	private int qtyPerGarment;
	/**
	 * Together with product, this names the emblem item; both may be null.
	 */
	private SizeDefinition sizeDefinition;

	public EmblemTemplateLine() {
		super();
	}

	public EmblemTemplateLine(final long id) {
		super(id);
	}

	public int getAttachmentBy() {
		return attachmentBy;
	}

	public void setAttachmentBy(final int attachmentBy) {
		this.attachmentBy = attachmentBy;
	}

	public EmblemTemplate getEmblemTemplate() {
		return emblemTemplate;
	}

	public void setEmblemTemplate(final EmblemTemplate emblemTemplate) {
		this.emblemTemplate = emblemTemplate;
	}

	public int getEmblemType() {
		return emblemType;
	}

	public void setEmblemType(final int emblemType) {
		this.emblemType = emblemType;
	}

	public boolean isEmbroideryLettering() {
		return embroideryLettering;
	}

	public void setEmbroideryLettering(final boolean embroideryLettering) {
		this.embroideryLettering = embroideryLettering;
	}

	public String getEmbroideryLetteringLine1() {
		return embroideryLetteringLine1;
	}

	public void setEmbroideryLetteringLine1(final String embroideryLetteringLine1) {
		this.embroideryLetteringLine1 = embroideryLetteringLine1;
	}

	public String getEmbroideryLetteringLine2() {
		return embroideryLetteringLine2;
	}

	public void setEmbroideryLetteringLine2(final String embroideryLetteringLine2) {
		this.embroideryLetteringLine2 = embroideryLetteringLine2;
	}

	public String getEmbroideryLetteringLine3() {
		return embroideryLetteringLine3;
	}

	public void setEmbroideryLetteringLine3(final String embroideryLetteringLine3) {
		this.embroideryLetteringLine3 = embroideryLetteringLine3;
	}

	public Placement getPlacement() {
		return placement;
	}

	public void setPlacement(final Placement placement) {
		this.placement = placement;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public int getQtyPerGarment() {
		return qtyPerGarment;
	}

	public void setQtyPerGarment(final int qtyPerGarment) {
		this.qtyPerGarment = qtyPerGarment;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Declared after the other members; it starts as null like the rest.
	 */
	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}
}
