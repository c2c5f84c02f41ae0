/*
 * Holds one issue history record as a mutable bean: each getter returns its field as stored and
 * each setter replaces it, with no checks, defaults or derived values. Related data such as
 * customer, product, size, stock room, work order and business units are held as object
 * references, while invoiceHeaderID and issueStatus are plain ints. The ID is handled by the
 * PersistentObject constructors.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class IssueHistory extends PersistentObject {

	private Currency currency;
	private Customer customer;
	private DistributionPoint distributionPoint;
	/**
	 * False until set, so a new record counts as not coming from non-unique stock.
	 */
	private boolean fromNonUniqueStock;
	/**
	 * An int, unlike the long ID taken by the PersistentObject constructor; 0 until set.
	 */
	private int invoiceHeaderID;
	/**
	 * Separate from processBusinessUnit; nothing here ties the two together, so they may hold the
	 * same unit or different ones.
	 */
	private BusinessUnit invoicedBusinessUnit;
	private QualityGrade issueGrade;
	/**
	 * A bare int code with no mapping in this class; 0 until set.
	 */
	private int issueStatus;
	/**
	 * Kept apart from issueGrade; setting one never changes the other.
	 */
	private QualityGrade originalGrade;
	private StockDefinitionPerItem originalStockDefPerItem;
	/**
	 * A plain double; nothing here ties it to the currency field.
	 */
	private double prepCharge;
	private BusinessUnit processBusinessUnit;
	private Product product;
	/**
	 * The setter takes any int, including zero and negative values.
	 */
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	/**
	 * The substitute product and size sit beside product and sizeDefinition and are null until
	 * set; none of the four is derived from another.
	 */
	private Product substituteProduct;
	private SizeDefinition substituteSizeDefinition;
	private WearerEmployment wearerEmployment;
	private WorkOrder workOrder;
	/**
	 * The only date field, a mutable java.util.Date kept by reference.
	 */
	private java.util.Date inCirculationDate;

	public IssueHistory() {
		super();
	}

	/**
	 * Passes the ID on to PersistentObject; every other field keeps its default.
	 */
	public IssueHistory(final long id) {
		super(id);
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(final Currency currency) {
		this.currency = currency;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(final Customer customer) {
		this.customer = customer;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(final DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public boolean isFromNonUniqueStock() {
		return fromNonUniqueStock;
	}

	public void setFromNonUniqueStock(final boolean fromNonUniqueStock) {
		this.fromNonUniqueStock = fromNonUniqueStock;
	}

	public int getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(final int invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(final BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public QualityGrade getIssueGrade() {
		return issueGrade;
	}

	public void setIssueGrade(final QualityGrade issueGrade) {
		this.issueGrade = issueGrade;
	}

	public int getIssueStatus() {
		return issueStatus;
	}

	public void setIssueStatus(final int issueStatus) {
		this.issueStatus = issueStatus;
	}

	public QualityGrade getOriginalGrade() {
		return originalGrade;
	}

	public void setOriginalGrade(final QualityGrade originalGrade) {
		this.originalGrade = originalGrade;
	}

	public StockDefinitionPerItem getOriginalStockDefPerItem() {
		return originalStockDefPerItem;
	}

	public void setOriginalStockDefPerItem(final StockDefinitionPerItem originalStockDefPerItem) {
		this.originalStockDefPerItem = originalStockDefPerItem;
	}

	public double getPrepCharge() {
		return prepCharge;
	}

	public void setPrepCharge(final double prepCharge) {
		this.prepCharge = prepCharge;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(final BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(final Product product) {
		this.product = product;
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

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(final StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(final StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public Product getSubstituteProduct() {
		return substituteProduct;
	}

	public void setSubstituteProduct(final Product substituteProduct) {
		this.substituteProduct = substituteProduct;
	}

	public SizeDefinition getSubstituteSizeDefinition() {
		return substituteSizeDefinition;
	}

	public void setSubstituteSizeDefinition(final SizeDefinition substituteSizeDefinition) {
		this.substituteSizeDefinition = substituteSizeDefinition;
	}

	public WearerEmployment getWearerEmployment() {
		return wearerEmployment;
	}

	public void setWearerEmployment(final WearerEmployment wearerEmployment) {
		this.wearerEmployment = wearerEmployment;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(final WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	/**
	 * Returns the stored Date object itself, so a caller that changes it changes this record.
	 */
	public java.util.Date getInCirculationDate() {
		return inCirculationDate;
	}

	/**
	 * Keeps the caller's Date object rather than a copy.
	 */
	public void setInCirculationDate(java.util.Date inCirculationDate) {
		this.inCirculationDate = inCirculationDate;
	}
}
