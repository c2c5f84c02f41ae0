/*
 * Holds one row of CSVEXPORT as a plain bean: each column is a field whose getter and setter store
 * the value as given, with no checks or conversion. Codes, numbers and amounts are text, ready to
 * be written into the file. The start, end and delivery dates stay Date objects for the writer to
 * format. The invoice is held both as an InvoiceHeader object and as copied invoice and debtor
 * numbers, and the setters keep no link between the two.
 */
package obvatia.bl.billing;

import java.util.Date;
import obvatia.bl.PersistentObject;

/**
 * A line of an invoice appendix waiting in CSVEXPORT to be written to a CSV file. Type 0 invoice lines, 1 client delivery notes, 2 costs per wearer, 3 wash costs per client; amounts are kept formatted.
 */
public class CSVExport extends PersistentObject {

	/**
	 * Session number as a long; a new instance holds 0 until the setter runs.
	 */
	private long csvExportSessionNo;
	/**
	 * Any byte is accepted; nothing here limits it to the four listed types, so code that reads it
	 * must cope with other values.
	 */
	private byte csvExportType;
	/**
	 * False for a new instance, so a row counts as not yet written until setExported(true) is
	 * called.
	 */
	private boolean exported;
	/**
	 * Object link to the invoice; invoiceNo and billToCustomerNo are separate text copies and are
	 * not refreshed when this changes.
	 */
	private InvoiceHeader invoiceHeader;
	/**
	 * A String, so the separator may be longer than one character, and it is stored on each row
	 * rather than once per file.
	 */
	private String csvFileSeparator;
	private String billToCustomerNo;
	private String invoiceNo;
	/**
	 * Primitive int, so an unset line number reads as 0 rather than null.
	 */
	private int lineNumber;
	private String delToCustomerNo;
	private String delToCustomerName;
	/**
	 * Year and week are ints defaulting to 0, and nothing checks that week is a valid week of the
	 * year.
	 */
	private int year;
	private int week;
	private String costcenterCode;
	private String costcenterName;
	private String invoiceLineTypeCode;
	private String invoiceLineTypeDesc;
	private String activityCode;
	private String activityDesc;
	private String code;
	private String description;
	private String sizeDescription;
	private String finishingmethodDescription;
	/**
	 * Quantity, price, amount and the percentages are text that is already formatted, so any sum
	 * or comparison must parse them again. Their decimal separator and number of decimals are
	 * whatever the producer used.
	 */
	private String quantity;
	private String registrationunitCode;
	private String price;
	private String amount;
	private String taxpercentage;
	private String discountpercentage;
	private String costspecificationCode;
	private String costspecificationDescription;
	/**
	 * Like every String field here, null until set; the bean requires none of them.
	 */
	private String adminNumber;
	private String clientNumber;
	private String clientName;
	private String clientInvoiceCategoryCode;
	private String clientRemark;
	private String clientSignal;
	private String clientDeliveryNoteNumber;
	private String priceInBetweenTable;
	private String publicServiceNumber;
	private String wearerNumber;
	private String wearerName;
	/**
	 * java.util.Date values hold a time as well as a day; formatting them for the CSV is left to
	 * whoever writes the row.
	 */
	private Date startDate;
	private Date endDate;
	private Date deliveryDate;

	/**
	 * No-argument constructor for a new row; the ID is left to the PersistentObject default.
	 */
	public CSVExport() {
	}

	/**
	 * Passes an existing row's ID to PersistentObject.
	 */
	public CSVExport(long id) {
		super(id);
	}

	public long getCsvExportSessionNo() {
		return csvExportSessionNo;
	}

	public void setCsvExportSessionNo(long csvExportSessionNo) {
		this.csvExportSessionNo = csvExportSessionNo;
	}

	public byte getCsvExportType() {
		return csvExportType;
	}

	public void setCsvExportType(byte csvExportType) {
		this.csvExportType = csvExportType;
	}

	public boolean isExported() {
		return exported;
	}

	/**
	 * Only this setter changes the flag; nothing in the bean sets it when the row is written.
	 */
	public void setExported(boolean exported) {
		this.exported = exported;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	/**
	 * Does not copy the header's numbers into invoiceNo or billToCustomerNo.
	 */
	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public String getCsvFileSeparator() {
		return csvFileSeparator;
	}

	/**
	 * Null or an empty string is stored as is.
	 */
	public void setCsvFileSeparator(String csvFileSeparator) {
		this.csvFileSeparator = csvFileSeparator;
	}

	public String getBillToCustomerNo() {
		return billToCustomerNo;
	}

	public void setBillToCustomerNo(String billToCustomerNo) {
		this.billToCustomerNo = billToCustomerNo;
	}

	public String getInvoiceNo() {
		return invoiceNo;
	}

	public void setInvoiceNo(String invoiceNo) {
		this.invoiceNo = invoiceNo;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public String getDelToCustomerNo() {
		return delToCustomerNo;
	}

	public void setDelToCustomerNo(String delToCustomerNo) {
		this.delToCustomerNo = delToCustomerNo;
	}

	public String getDelToCustomerName() {
		return delToCustomerName;
	}

	public void setDelToCustomerName(String delToCustomerName) {
		this.delToCustomerName = delToCustomerName;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public String getCostcenterCode() {
		return costcenterCode;
	}

	public void setCostcenterCode(String costcenterCode) {
		this.costcenterCode = costcenterCode;
	}

	public String getCostcenterName() {
		return costcenterName;
	}

	public void setCostcenterName(String costcenterName) {
		this.costcenterName = costcenterName;
	}

	public String getInvoiceLineTypeCode() {
		return invoiceLineTypeCode;
	}

	public void setInvoiceLineTypeCode(String invoiceLineTypeCode) {
		this.invoiceLineTypeCode = invoiceLineTypeCode;
	}

	public String getInvoiceLineTypeDesc() {
		return invoiceLineTypeDesc;
	}

	public void setInvoiceLineTypeDesc(String invoiceLineTypeDesc) {
		this.invoiceLineTypeDesc = invoiceLineTypeDesc;
	}

	public String getActivityCode() {
		return activityCode;
	}

	public void setActivityCode(String activityCode) {
		this.activityCode = activityCode;
	}

	public String getActivityDesc() {
		return activityDesc;
	}

	public void setActivityDesc(String activityDesc) {
		this.activityDesc = activityDesc;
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

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public String getFinishingmethodDescription() {
		return finishingmethodDescription;
	}

	public void setFinishingmethodDescription(String finishingmethodDescription) {
		this.finishingmethodDescription = finishingmethodDescription;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getRegistrationunitCode() {
		return registrationunitCode;
	}

	public void setRegistrationunitCode(String registrationunitCode) {
		this.registrationunitCode = registrationunitCode;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		// Takes already formatted text, so a double must be formatted first, for instance with the
		// two-decimal point format of the bookkeeping export.
		this.amount = amount;
	}

	public String getTaxpercentage() {
		return taxpercentage;
	}

	public void setTaxpercentage(String taxpercentage) {
		// Formatted text as well, stored unchanged.
		this.taxpercentage = taxpercentage;
	}

	public String getDiscountpercentage() {
		return discountpercentage;
	}

	public void setDiscountpercentage(String discountpercentage) {
		this.discountpercentage = discountpercentage;
	}

	public String getCostspecificationCode() {
		return costspecificationCode;
	}

	public void setCostspecificationCode(String costspecificationCode) {
		this.costspecificationCode = costspecificationCode;
	}

	public String getCostspecificationDescription() {
		return costspecificationDescription;
	}

	public void setCostspecificationDescription(String costspecificationDescription) {
		this.costspecificationDescription = costspecificationDescription;
	}

	public String getAdminNumber() {
		return adminNumber;
	}

	public void setAdminNumber(String adminNumber) {
		this.adminNumber = adminNumber;
	}

	public String getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(String clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientInvoiceCategoryCode() {
		return clientInvoiceCategoryCode;
	}

	public void setClientInvoiceCategoryCode(String clientInvoiceCategoryCode) {
		this.clientInvoiceCategoryCode = clientInvoiceCategoryCode;
	}

	public String getClientRemark() {
		return clientRemark;
	}

	public void setClientRemark(String clientRemark) {
		this.clientRemark = clientRemark;
	}

	public String getClientSignal() {
		return clientSignal;
	}

	public void setClientSignal(String clientSignal) {
		this.clientSignal = clientSignal;
	}

	public String getClientDeliveryNoteNumber() {
		return clientDeliveryNoteNumber;
	}

	public void setClientDeliveryNoteNumber(String clientDeliveryNoteNumber) {
		this.clientDeliveryNoteNumber = clientDeliveryNoteNumber;
	}

	public String getPriceInBetweenTable() {
		return priceInBetweenTable;
	}

	public void setPriceInBetweenTable(String priceInBetweenTable) {
		this.priceInBetweenTable = priceInBetweenTable;
	}

	public String getPublicServiceNumber() {
		return publicServiceNumber;
	}

	public void setPublicServiceNumber(String publicServiceNumber) {
		this.publicServiceNumber = publicServiceNumber;
	}

	public String getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(String wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public Date getStartDate() {
		// Returns the stored Date object itself, so a caller can change it in place.
		return startDate;
	}

	public void setStartDate(Date startDate) {
		// The given Date object itself is kept, not a copy, so changing it afterwards also changes
		// this row.
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

}
