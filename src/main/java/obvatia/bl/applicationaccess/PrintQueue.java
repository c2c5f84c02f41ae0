/*
 * Describes a label waiting in a printer's print queue. It holds what the label is for (a unique
 * item, a wearer employment or a curtain), the product and customer data printed on it, invoicing
 * and charging data, and its state in the queue. fillDefaultValues prepares a new entry. Its
 * fields are then set one by one, and the print text is carried in a StringBuilder. Most members
 * are plain accessors; only the issue date setter converts, and getLabelTypePrintQueue is a static
 * helper.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.garment.WearerEmployment;

import obvatia.bl.scan.UniqueItem;
import obvatia.bl.delivery.UniqueCurtain;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A label waiting in the print queue of a label printer: its type (1 item, 2 name ...), layout, what it is for, and whether it was printed.
 */
public class PrintQueue extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	/**
	 * The item, employment and curtain references are separate fields; nothing here checks that
	 * only one of them is set.
	 */
	private UniqueItem uniqueItem;
	private WearerEmployment wearerEmployment;
	private UniqueCurtain uniqueCurtain;

	private LabelPrinter labelPrinter;
	private LabelLayout labelLayout;
	/**
	 * labelType and printQueueType are separate codes, and neither setter limits their values.
	 */
	private int labelType;
	private int printQueueType;
	/**
	 * fillDefaultValues sets this to 1 for a new entry.
	 */
	private int status;
	private int quantity;
	private boolean processed;
	private Timestamp creationDate;
	private Date issueDate;
	private String stationNumber;
	private BusinessUnit businessUnit;
	private BusinessUnit invoicedBusinessUnit;
	/**
	 * A number rather than a reference; 0 is the default when it is never set.
	 */
	private long invoiceNumber;
	private int garmentSequenceNumber;
	private Customer customer;
	private boolean customerOwned;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private ReasonCode reasonCode;
	private SterilizationRun sterilizationRun;
	/**
	 * amount and price are doubles, so sums of them are subject to floating-point rounding.
	 */
	private double amount;
	private double price;
	private boolean chargeable;
	private boolean patching;
	private boolean preprinted;
	private long clientDeliveryNoteID;
	/**
	 * Held by reference, so text appended to the builder after setStringBuilderToPrint is seen
	 * through the getter.
	 */
	private StringBuilder stringBuilderToPrint;

	public PrintQueue() {
	}

	public PrintQueue(long id) {
		super(id);
	}

	public LabelPrinter getLabelPrinter() {
		return labelPrinter;
	}

	public void setLabelPrinter(LabelPrinter labelPrinter) {
		this.labelPrinter = labelPrinter;
	}

	public LabelLayout getLabelLayout() {
		return labelLayout;
	}

	public void setLabelLayout(LabelLayout labelLayout) {
		this.labelLayout = labelLayout;
	}

	public int getLabelType() {
		return labelType;
	}

	public void setLabelType(int labelType) {
		this.labelType = labelType;
	}

	public int getPrintQueueType() {
		return printQueueType;
	}

	public void setPrintQueueType(int printQueueType) {
		this.printQueueType = printQueueType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public boolean isProcessed() {
		return processed;
	}

	public void setProcessed(boolean processed) {
		this.processed = processed;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public Date getIssueDate() {
		return issueDate;
	}

	/** Kept as a day (java.sql.Date) whatever date type is given. */
	public void setIssueDate(java.util.Date issueDate) {
		// Builds a new java.sql.Date from the millisecond value, so changes made later to the
		// caller's Date object do not reach this field; null stays null.
		this.issueDate = issueDate == null ? null : new Date(issueDate.getTime());
	}

	public String getStationNumber() {
		return stationNumber;
	}

	public void setStationNumber(String stationNumber) {
		this.stationNumber = stationNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public BusinessUnit getInvoicedBusinessUnit() {
		return invoicedBusinessUnit;
	}

	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) {
		this.invoicedBusinessUnit = invoicedBusinessUnit;
	}

	public long getInvoiceNumber() {
		return invoiceNumber;
	}

	public void setInvoiceNumber(long invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public int getGarmentSequenceNumber() {
		return garmentSequenceNumber;
	}

	public void setGarmentSequenceNumber(int garmentSequenceNumber) {
		this.garmentSequenceNumber = garmentSequenceNumber;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public boolean isChargeable() {
		return chargeable;
	}

	public void setChargeable(boolean chargeable) {
		this.chargeable = chargeable;
	}

	public boolean isPatching() {
		return patching;
	}

	public void setPatching(boolean patching) {
		this.patching = patching;
	}

	public boolean isPreprinted() {
		return preprinted;
	}

	public void setPreprinted(boolean preprinted) {
		this.preprinted = preprinted;
	}

	public long getClientDeliveryNoteID() {
		return clientDeliveryNoteID;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	public StringBuilder getStringBuilderToPrint() {
		return stringBuilderToPrint;
	}

	public void setStringBuilderToPrint(StringBuilder stringBuilderToPrint) {
		this.stringBuilderToPrint = stringBuilderToPrint;
	}

	/** The print queue label type of a label for the object; the given label type code. */
	public static int getLabelTypePrintQueue(PersistentObject po, int labelTypeCode) {
		return labelTypeCode;
	}

	/** A new queue entry: one unprocessed label, created now. */
	public void fillDefaultValues() {
		quantity = 1;
		processed = false;
		status = 1;
		// The time of the JVM when the method runs.
		creationDate = new Timestamp(System.currentTimeMillis());
	}

	public UniqueItem getUniqueItem() { return uniqueItem; }
	public void setUniqueItem(UniqueItem uniqueItem) { this.uniqueItem = uniqueItem; }
	public WearerEmployment getWearerEmployment() { return wearerEmployment; }
	public void setWearerEmployment(WearerEmployment wearerEmployment) { this.wearerEmployment = wearerEmployment; }
	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) { this.uniqueCurtain = uniqueCurtain; }
}
