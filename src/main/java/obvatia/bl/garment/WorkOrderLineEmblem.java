/*
 * Persistent emblem on a work order line. It holds the emblem product and size, the placement and
 * how the emblem is attached, optional embroidery text on up to three lines, the requested and
 * issued quantities, and a sales price. It refers back to its line through workOrderLine and can
 * also refer to an EmblemTemplateLine.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class WorkOrderLineEmblem extends PersistentObject {

	/**
	 * An int code; this class defines no values for it.
	 */
	private int attachmentBy;
	private char dbFlag;
	private EmblemTemplateLine emblemTemplateLine;
	/**
	 * The flag and the three text lines are separate fields. Setting text does not set the flag,
	 * and turning the flag off does not clear the text.
	 */
	private boolean embroideryLettering;
	private String embroideryLetteringLine1;
	private String embroideryLetteringLine2;
	private String embroideryLetteringLine3;
	private Placement placement;
	private Product product;
	/**
	 * qtyRequested and qtyIssued are kept apart, with no check that the issued quantity stays
	 * within the requested one.
	 */
	private int qtyIssued;
	private int qtyRequested;
	/**
	 * A double; no rounding happens here.
	 */
	private double salesPrice;
	private SizeDefinition sizeDefinition;
	/**
	 * Back-reference to the owning line. WorkOrderLine.allEmblems is not updated when this is set.
	 */
	private WorkOrderLine workOrderLine;

	public WorkOrderLineEmblem() {
		super();
	}

	public WorkOrderLineEmblem(final long id) {
		super(id);
	}

	public int getAttachmentBy() {
		return attachmentBy;
	}

	public void setAttachmentBy(final int attachmentBy) {
		this.attachmentBy = attachmentBy;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(final char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public EmblemTemplateLine getEmblemTemplateLine() {
		return emblemTemplateLine;
	}

	public void setEmblemTemplateLine(final EmblemTemplateLine emblemTemplateLine) {
		this.emblemTemplateLine = emblemTemplateLine;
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

	public int getQtyIssued() {
		return qtyIssued;
	}

	public void setQtyIssued(final int qtyIssued) {
		this.qtyIssued = qtyIssued;
	}

	public int getQtyRequested() {
		return qtyRequested;
	}

	public void setQtyRequested(final int qtyRequested) {
		this.qtyRequested = qtyRequested;
	}

	public double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(final double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(final WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}
}
