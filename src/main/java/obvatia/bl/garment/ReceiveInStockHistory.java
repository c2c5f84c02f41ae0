/*
 * Records one reception of goods into a stock room: product, size, grade and quantity; where they
 * went (business unit, stock room, location); the reason and customer; links to the purchase
 * order; the supplier's delivery note; and the workstation. Many of its fields have counterparts
 * among the columns that ReceiveItemsInStockProcessing.receiveItemIntoStockPO inserts into
 * RECEIVEINSTOCKHISTORY, although that code writes the row directly with SQL. The full constructor
 * fills the reception data, while the purchase order header, line and supplier delivery note are
 * set only through their setters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ReceiveInStockHistory extends PersistentObject {

	/**
	 * Text: the setter stores any string, while the full constructor can only produce the decimal
	 * digits of a positive number.
	 */
	private String primaryId;
	private Product product;
	private PurchaseOrderHeader purchaseOrderHeader;
	private PurchaseOrderLine purchaseOrderLine;
	private int purchaseOrderNumber;
	private QualityGrade qualityGrade;
	private int quantity;
	private SizeDefinition sizeDefinition;
	/**
	 * ReceiveItemsInStockProcessing stores such a note unparsed in the history row. For receptions
	 * without a purchase order, it parses the note into a number for the stock transaction.
	 */
	private String supplierDelNoteNumber;
	private BusinessUnit businessUnit;
	private StockRoom stockRoom;
	private ReasonCode reasonCode;
	private Customer customer;
	/**
	 * receiveItemIntoStockPO writes this kind of flag as 'Y' or 'N' in the CUSTOMEROWNED column of
	 * the history row.
	 */
	private boolean customerOwned;
	/**
	 * A plain long with no sentinel handling here; receiveItemIntoStockPO writes null instead of a
	 * value of zero or less, but this class stores whatever it is given.
	 */
	private long stockRoomLocationID;
	private String workstationCode;

	public ReceiveInStockHistory() {
		super();
	}

	public ReceiveInStockHistory(final long id) {
		super(id);
	}

	/** A reception into the stock room: what, how many, from which purchase order, at which workstation. */
	public ReceiveInStockHistory(final BusinessUnit businessUnit, final StockRoom stockRoom, final ReasonCode reasonCode, final Customer customer,
			final Product product, final SizeDefinition sizeDefinition, final QualityGrade qualityGrade, final boolean customerOwned,
			final long primaryId, final long stockRoomLocationID, final int quantity, final int purchaseOrderNumber, final String workstationCode) {
		// References are stored as given, without null checks, so any of these objects may be
		// null.
		this.businessUnit = businessUnit;
		this.stockRoom = stockRoom;
		this.reasonCode = reasonCode;
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		// Only positive IDs are kept, as their decimal text: 4711 becomes "4711", while 0 or -1
		// give null, so a caller receiving non-unique quantities can pass 0 or -1.
		this.primaryId = primaryId > 0 ? String.valueOf(primaryId) : null;
		this.stockRoomLocationID = stockRoomLocationID;
		this.quantity = quantity;
		this.purchaseOrderNumber = purchaseOrderNumber;
		this.workstationCode = workstationCode;
	}

	/** The primary ID code of the received unique item; null for non-unique items. */
	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(final String primaryId) {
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

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(final String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(final BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(final ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(final boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getStockRoomLocationID() {
		return stockRoomLocationID;
	}

	public void setStockRoomLocationID(final long stockRoomLocationID) {
		this.stockRoomLocationID = stockRoomLocationID;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(final String workstationCode) {
		this.workstationCode = workstationCode;
	}
}
