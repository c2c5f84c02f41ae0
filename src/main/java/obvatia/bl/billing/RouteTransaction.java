/*
 * Holds one route transaction as a plain persistent bean. It records the type and the route
 * control, stop, customer link, wearer and inventory the transaction concerns. It also links to an
 * invoice header and line and to a master transaction, and carries a set of numbered generic value
 * slots. Approval and processing state are kept separately, each with user IDs and timestamps.
 * Every member is a field with a getter and setter, and nothing checks or links values, so callers
 * must fill each related field themselves.
 */
package obvatia.bl.billing;

import java.time.LocalDateTime;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerInventory;

/**
 * A transaction recorded on a route (by the route assistant or the web): its type, the customer, wearer and values it carries, and its approval and processing state.
 */
public class RouteTransaction extends PersistentObject {

	/**
	 * Approval is four independent fields: timestamp, approving user ID, status and remark.
	 * Setting one never updates the others, so code that approves a transaction must set each of
	 * them.
	 */
	private LocalDateTime approvalTimestamp;
	/**
	 * User IDs are primitive longs, not references, so 0 marks a user not set yet; no user object
	 * is loaded from them.
	 */
	private long approvedBySystemUserID;
	/**
	 * Same convention as the approving user: a plain ID that reads 0 until set.
	 */
	private long creationSystemUserID;
	/**
	 * dateValue1 and dateValue2 are generic date slots. This class gives them no meaning, so what
	 * they hold depends on the code that writes and reads each transaction type.
	 */
	private LocalDateTime dateValue1;
	private LocalDateTime dateValue2;
	private MobileDevice mobileDevice;
	/**
	 * The numberValue fields are generic long slots like the date slots. An unset slot reads 0,
	 * which cannot be told apart from a stored 0.
	 */
	private long numberValue7;
	/**
	 * Processing state is kept apart from approval: status, error message, processed timestamp and
	 * processing user ID, each set on its own by callers.
	 */
	private String processErrorMessage;
	/**
	 * A plain int with no values defined in this class; it reads 0 until set.
	 */
	private int processStatus;
	private LocalDateTime processedTimestamp;
	/**
	 * Holds the RouteTransactionType object itself, not its code; null until set.
	 */
	private RouteTransactionType routeTransactionType;
	private int approvalStatus;
	private CustomerLink customerLink;
	/**
	 * Kept apart from the persistent ID passed to PersistentObject; it reads 0 until set.
	 */
	private long deviceTransaction_ID;
	/**
	 * Generic double slots that read 0.0 until set.
	 */
	private double doubleValue2;
	private double doubleValue3;
	/**
	 * Invoice header and invoice line are separate references; nothing here checks that the line
	 * belongs to the header.
	 */
	private InvoiceHeader invoiceHeader;
	private InvoiceLine invoiceLine;
	/**
	 * Points to another RouteTransaction object. The reference is stored as given, so changes made
	 * to that object show through this one.
	 */
	private RouteTransaction masterRouteTransaction;
	private EmblemTemplate newEmblemTemplate;
	private long numberValue1;
	private long numberValue10;
	private long numberValue11;
	private long numberValue12;
	private long numberValue2;
	private long numberValue3;
	private long numberValue4;
	private long numberValue5;
	private long numberValue6;
	private long numberValue8;
	private ProductListPerCustomer oldPlpc;
	private ReasonCode reasonCode;
	/**
	 * Route control and stop are independent references; the stop is not checked to belong to the
	 * route control.
	 */
	private RouteControl routeControl;
	private Stop stop;
	/**
	 * The stringValue fields are generic string slots with no meaning fixed here; each is null
	 * until set.
	 */
	private String stringValue1;
	private String stringValue10;
	private String stringValue2;
	private String stringValue3;
	private String stringValue4;
	private String stringValue5;
	private String stringValue6;
	private String stringValue7;
	private String stringValue8;
	private String stringValue9;
	private Wearer wearer;
	private WearerInventory wearerInventory;
	/**
	 * A primitive long, so it reads 0 until set.
	 */
	private long workOrderNumber;
	private long processedBySystemUserID;
	/**
	 * Free text that belongs with the approval fields above; null until set.
	 */
	private String approvalRemark;

	/**
	 * Leaves every field at its Java default: null for references and dates, and 0 or 0.0 for
	 * numbers.
	 */
	public RouteTransaction() {
	}

	/**
	 * Passes the ID on to PersistentObject; all other fields stay at their defaults until set.
	 */
	public RouteTransaction(long id) {
		super(id);
	}

	public LocalDateTime getApprovalTimestamp() {
		return approvalTimestamp;
	}

	public void setApprovalTimestamp(LocalDateTime approvalTimestamp) {
		this.approvalTimestamp = approvalTimestamp;
	}

	public long getApprovedBySystemUserID() {
		return approvedBySystemUserID;
	}

	public void setApprovedBySystemUserID(long approvedBySystemUserID) {
		this.approvedBySystemUserID = approvedBySystemUserID;
	}

	public long getCreationSystemUserID() {
		return creationSystemUserID;
	}

	public void setCreationSystemUserID(long creationSystemUserID) {
		this.creationSystemUserID = creationSystemUserID;
	}

	public LocalDateTime getDateValue1() {
		return dateValue1;
	}

	public void setDateValue1(LocalDateTime dateValue1) {
		this.dateValue1 = dateValue1;
	}

	public LocalDateTime getDateValue2() {
		return dateValue2;
	}

	public void setDateValue2(LocalDateTime dateValue2) {
		this.dateValue2 = dateValue2;
	}

	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}

	public void setMobileDevice(MobileDevice mobileDevice) {
		this.mobileDevice = mobileDevice;
	}

	public long getNumberValue7() {
		return numberValue7;
	}

	public void setNumberValue7(long numberValue7) {
		this.numberValue7 = numberValue7;
	}

	public String getProcessErrorMessage() {
		return processErrorMessage;
	}

	public void setProcessErrorMessage(String processErrorMessage) {
		this.processErrorMessage = processErrorMessage;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public LocalDateTime getProcessedTimestamp() {
		return processedTimestamp;
	}

	public void setProcessedTimestamp(LocalDateTime processedTimestamp) {
		this.processedTimestamp = processedTimestamp;
	}

	public RouteTransactionType getRouteTransactionType() {
		return routeTransactionType;
	}

	/**
	 * Stores the reference as given; the type's code and descriptions are read from that object
	 * when needed.
	 */
	public void setRouteTransactionType(RouteTransactionType routeTransactionType) {
		this.routeTransactionType = routeTransactionType;
	}

	public int getApprovalStatus() {
		return approvalStatus;
	}

	public void setApprovalStatus(int approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public long getDeviceTransaction_ID() {
		return deviceTransaction_ID;
	}

	public void setDeviceTransaction_ID(long deviceTransaction_ID) {
		this.deviceTransaction_ID = deviceTransaction_ID;
	}

	public double getDoubleValue2() {
		return doubleValue2;
	}

	public void setDoubleValue2(double doubleValue2) {
		this.doubleValue2 = doubleValue2;
	}

	public double getDoubleValue3() {
		return doubleValue3;
	}

	public void setDoubleValue3(double doubleValue3) {
		this.doubleValue3 = doubleValue3;
	}

	public InvoiceHeader getInvoiceHeader() {
		return invoiceHeader;
	}

	public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
		this.invoiceHeader = invoiceHeader;
	}

	public InvoiceLine getInvoiceLine() {
		return invoiceLine;
	}

	public void setInvoiceLine(InvoiceLine invoiceLine) {
		this.invoiceLine = invoiceLine;
	}

	public RouteTransaction getMasterRouteTransaction() {
		return masterRouteTransaction;
	}

	public void setMasterRouteTransaction(RouteTransaction masterRouteTransaction) {
		this.masterRouteTransaction = masterRouteTransaction;
	}

	public EmblemTemplate getNewEmblemTemplate() {
		return newEmblemTemplate;
	}

	public void setNewEmblemTemplate(EmblemTemplate newEmblemTemplate) {
		this.newEmblemTemplate = newEmblemTemplate;
	}

	public long getNumberValue1() {
		return numberValue1;
	}

	public void setNumberValue1(long numberValue1) {
		this.numberValue1 = numberValue1;
	}

	public long getNumberValue10() {
		return numberValue10;
	}

	public void setNumberValue10(long numberValue10) {
		this.numberValue10 = numberValue10;
	}

	public long getNumberValue11() {
		return numberValue11;
	}

	public void setNumberValue11(long numberValue11) {
		this.numberValue11 = numberValue11;
	}

	public long getNumberValue12() {
		return numberValue12;
	}

	public void setNumberValue12(long numberValue12) {
		this.numberValue12 = numberValue12;
	}

	public long getNumberValue2() {
		return numberValue2;
	}

	public void setNumberValue2(long numberValue2) {
		this.numberValue2 = numberValue2;
	}

	public long getNumberValue3() {
		return numberValue3;
	}

	public void setNumberValue3(long numberValue3) {
		this.numberValue3 = numberValue3;
	}

	public long getNumberValue4() {
		return numberValue4;
	}

	public void setNumberValue4(long numberValue4) {
		this.numberValue4 = numberValue4;
	}

	public long getNumberValue5() {
		return numberValue5;
	}

	public void setNumberValue5(long numberValue5) {
		this.numberValue5 = numberValue5;
	}

	public long getNumberValue6() {
		return numberValue6;
	}

	public void setNumberValue6(long numberValue6) {
		this.numberValue6 = numberValue6;
	}

	public long getNumberValue8() {
		return numberValue8;
	}

	public void setNumberValue8(long numberValue8) {
		this.numberValue8 = numberValue8;
	}

	public ProductListPerCustomer getOldPlpc() {
		return oldPlpc;
	}

	public void setOldPlpc(ProductListPerCustomer oldPlpc) {
		this.oldPlpc = oldPlpc;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public String getStringValue1() {
		return stringValue1;
	}

	public void setStringValue1(String stringValue1) {
		this.stringValue1 = stringValue1;
	}

	public String getStringValue10() {
		return stringValue10;
	}

	public void setStringValue10(String stringValue10) {
		this.stringValue10 = stringValue10;
	}

	public String getStringValue2() {
		return stringValue2;
	}

	public void setStringValue2(String stringValue2) {
		this.stringValue2 = stringValue2;
	}

	public String getStringValue3() {
		return stringValue3;
	}

	public void setStringValue3(String stringValue3) {
		this.stringValue3 = stringValue3;
	}

	public String getStringValue4() {
		return stringValue4;
	}

	public void setStringValue4(String stringValue4) {
		this.stringValue4 = stringValue4;
	}

	public String getStringValue5() {
		return stringValue5;
	}

	public void setStringValue5(String stringValue5) {
		this.stringValue5 = stringValue5;
	}

	public String getStringValue6() {
		return stringValue6;
	}

	public void setStringValue6(String stringValue6) {
		this.stringValue6 = stringValue6;
	}

	public String getStringValue7() {
		return stringValue7;
	}

	public void setStringValue7(String stringValue7) {
		this.stringValue7 = stringValue7;
	}

	public String getStringValue8() {
		return stringValue8;
	}

	public void setStringValue8(String stringValue8) {
		this.stringValue8 = stringValue8;
	}

	public String getStringValue9() {
		return stringValue9;
	}

	public void setStringValue9(String stringValue9) {
		this.stringValue9 = stringValue9;
	}

	public Wearer getWearer() {
		return wearer;
	}

	public void setWearer(Wearer wearer) {
		this.wearer = wearer;
	}

	public WearerInventory getWearerInventory() {
		return wearerInventory;
	}

	public void setWearerInventory(WearerInventory wearerInventory) {
		this.wearerInventory = wearerInventory;
	}

	public long getWorkOrderNumber() {
		return workOrderNumber;
	}

	public void setWorkOrderNumber(long workOrderNumber) {
		this.workOrderNumber = workOrderNumber;
	}

	/**
	 * Reads 0 while no processing user has been recorded.
	 */
	public long getProcessedBySystemUserID() {
		return processedBySystemUserID;
	}

	public void setProcessedBySystemUserID(long processedBySystemUserID) {
		this.processedBySystemUserID = processedBySystemUserID;
	}

	public String getApprovalRemark() {
		return approvalRemark;
	}

	public void setApprovalRemark(String approvalRemark) {
		this.approvalRemark = approvalRemark;
	}

}
