/*
 * Describes a label for a residential item waiting in a printer's print queue. It holds the label
 * printer and layout, the item and client, and the invoicing data: business units, invoice line,
 * price and amount. It implements IPrintQueue like PrintQueue, but has no fillDefaultValues. A new
 * instance therefore starts with quantity 0, processed false and no creation date until they are
 * set.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.UniqueResidentialItem;

import java.sql.Timestamp;

/**
 * A label of a residential item (a resident's garment) in the print queue of a label printer
 * (PRINTQUEUERESIDENTIALITEM), with what printing it is charged.
 */
public class PrintQueueResidentialItem extends PersistentObject implements IPrintQueue {

	private static final long serialVersionUID = 1L;

	private LabelPrinter labelPrinter;
	private LabelLayout labelLayout;
	private Timestamp creationDate;
	private boolean processed;
	/**
	 * The item the label is for, set and read as a reference only.
	 */
	private UniqueResidentialItem uniqueResidentialItem;
	private Client client;
	private String stationNumber;
	private int quantity;
	private BusinessUnit businessUnit;
	private BusinessUnit invoicedBusinessUnit;
	/**
	 * A direct reference to an InvoiceLine, in addition to the invoice number and business units
	 * that PrintQueue keeps.
	 */
	private InvoiceLine invoiceLine;
	/**
	 * A boxed Double, so a price can be absent (null), while amount is a primitive that is 0 by
	 * default.
	 */
	private Double price;
	private double amount;
	private long clientDeliveryNoteID;
	private boolean chargeable;
	private boolean preprinted;
	/**
	 * An int here, where PrintQueue keeps patching as a boolean, so code that handles both queue
	 * types must treat it apart.
	 */
	private int patching;
	/**
	 * Held by reference like in PrintQueue; appends after setting are seen through the getter.
	 */
	private StringBuilder stringBuilderToPrint;

	public PrintQueueResidentialItem() {
	}

	public PrintQueueResidentialItem(long id) {
		super(id);
	}

	/**
	 * Marked as the IPrintQueue method, so code that works on either queue type reaches the
	 * printer through here.
	 */
	@Override
	public LabelPrinter getLabelPrinter() { return labelPrinter; }
	public void setLabelPrinter(LabelPrinter labelPrinter) { this.labelPrinter = labelPrinter; }
	public LabelLayout getLabelLayout() { return labelLayout; }
	public void setLabelLayout(LabelLayout labelLayout) { this.labelLayout = labelLayout; }
	public Timestamp getCreationDate() { return creationDate; }
	public void setCreationDate(Timestamp creationDate) { this.creationDate = creationDate; }
	public boolean isProcessed() { return processed; }
	public void setProcessed(boolean processed) { this.processed = processed; }
	public UniqueResidentialItem getUniqueResidentialItem() { return uniqueResidentialItem; }
	public void setUniqueResidentialItem(UniqueResidentialItem uniqueResidentialItem) { this.uniqueResidentialItem = uniqueResidentialItem; }
	public Client getClient() { return client; }
	public void setClient(Client client) { this.client = client; }
	public String getStationNumber() { return stationNumber; }
	public void setStationNumber(String stationNumber) { this.stationNumber = stationNumber; }
	public int getQuantity() { return quantity; }
	public void setQuantity(int quantity) { this.quantity = quantity; }
	public BusinessUnit getBusinessUnit() { return businessUnit; }
	public void setBusinessUnit(BusinessUnit businessUnit) { this.businessUnit = businessUnit; }
	public BusinessUnit getInvoicedBusinessUnit() { return invoicedBusinessUnit; }
	public void setInvoicedBusinessUnit(BusinessUnit invoicedBusinessUnit) { this.invoicedBusinessUnit = invoicedBusinessUnit; }
	public InvoiceLine getInvoiceLine() { return invoiceLine; }
	public void setInvoiceLine(InvoiceLine invoiceLine) { this.invoiceLine = invoiceLine; }
	public Double getPrice() { return price; }
	public void setPrice(Double price) { this.price = price; }
	public double getAmount() { return amount; }
	public void setAmount(double amount) { this.amount = amount; }
	public long getClientDeliveryNoteID() { return clientDeliveryNoteID; }
	public void setClientDeliveryNoteID(long clientDeliveryNoteID) { this.clientDeliveryNoteID = clientDeliveryNoteID; }
	public boolean isChargeable() { return chargeable; }
	public void setChargeable(boolean chargeable) { this.chargeable = chargeable; }
	public boolean isPreprinted() { return preprinted; }
	public void setPreprinted(boolean preprinted) { this.preprinted = preprinted; }
	public int getPatching() { return patching; }
	public void setPatching(int patching) { this.patching = patching; }
	public StringBuilder getStringBuilderToPrint() { return stringBuilderToPrint; }
	public void setStringBuilderToPrint(StringBuilder stringBuilderToPrint) { this.stringBuilderToPrint = stringBuilderToPrint; }
}
