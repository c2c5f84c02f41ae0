package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ReceiveInStockHistory extends PersistentObject {

	private long primaryId;
	private Product product;
	private PurchaseOrderHeader purchaseOrderHeader;
	private PurchaseOrderLine purchaseOrderLine;
	private int purchaseOrderNumber;
	private QualityGrade qualityGrade;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private int supplierDelNoteNumber;

	public ReceiveInStockHistory() {
		super();
	}

	public ReceiveInStockHistory(final long id) {
		super(id);
	}

	public long getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(final long primaryId) {
		this.primaryId = primaryId;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
	}

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

	public void setPurchaseOrderHeader(final PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(final PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public int getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(final int purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(final QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(final int quantity) {
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(final SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public int getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(final int supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}
}
