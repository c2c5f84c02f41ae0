/*
 * Each method takes the documents or IDs of one kind of message and fills that message's details.
 * The calls return nothing, so the result stays with the implementation or with the objects passed
 * in. Callers pick the method by document kind: purchase orders, delivery notes, invoices and
 * statements, web and internet orders, commission reports, log messages or driver changes.
 */
package obvatia.bl;

import java.util.List;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.message.DTOCommisionReportInfo;
import obvatia.bl.message.DTOReportWebOrderInfo;
import obvatia.bl.product.WebOrder;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;

/** The manager that builds the messages (e-mails, exports) of documents: purchase orders, delivery notes, invoices, reports. */
public interface IMessageMgr {

	/**
	 * Only the purchase-order form takes an export path.
	 */
	void fillMessageDetailsForPO(List<PurchaseOrderHeader> purchaseorders, String exportPath, String dialogCode) throws ServerArchipelException;

	void fillMessageDetailsForDN(CallbackObject pl, List<Long> deliveryNoteIDs, String dialogCode) throws ServerArchipelException;

	void fillMessageDetailsForDiagnostic(List<String> listFilesToSend) throws ServerArchipelException;

	void fillMessageDetailsForCommisionReport(CallbackObject pl, long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, String dialogCode) throws ServerArchipelException;

	void fillMessageDetailsForInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException;

	/**
	 * The web-order form below differs from this one by also taking a web session ID.
	 */
	void fillMessageDetailsForInternetOrder(Customer customer, List<InternetOrder> webOrders, long webUserID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException;

	void fillMessageDetailsForWebOrder(Customer customer, List<WebOrder> webOrders, long webUserID, String webSessionID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException;

	void fillMessageDetailsForClientInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException;

	void fillMessageDetailsForStatement(InvoiceHeader statementHeader, String dlgName) throws ServerArchipelException;

	/**
	 * Log messages are addressed by contact ID only.
	 */
	void fillMessageDetailsForLogMessage(List<Long> contactIDs) throws ServerArchipelException;

	void fillMessageDetailsForDriverChange(String emailSource, long rID, long newDriverNumber) throws ServerArchipelException;

}
