/*
 * Exposes the message-building operations of IMessageMgr and hands each call to the matching
 * service: general messages, invoices, commission reports, web portal orders and statements. Apart
 * from forwarding, the class adds only two pieces of logic. The delivery-note flow drives the
 * caller's progress listener and its error handling, and diagnostics use a fixed dialog name.
 * Every overridden method is marked @AbsTransactional(doCommit = true), while useMessageAgent
 * carries only the class-level annotation.
 */
package obvatia.bl.message;

import obvatia.bl.GenericManager;
import obvatia.bl.IMessageMgr;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.InternetOrder;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.product.WebOrder;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class MessageMgr extends GenericManager implements IMessageMgr {
	/**
	 * Handles purchase orders, delivery notes, diagnostics, message-agent lookup, log messages and
	 * driver changes.
	 */
	private MessageService messageService;
	/**
	 * Serves both invoice operations, which call different methods on it.
	 */
	private MessageInvoiceService messageInvoiceService;
	private MessageCommissionReportService messageCommissionReportService;
	/**
	 * Serves both the internet order and the web order operations.
	 */
	private MessageWebPortalService messageWebPortalService;
	private MessageStatementService messageStatementService;

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForPO(List<PurchaseOrderHeader> purchaseorders, String exportPath, String dialogCode) throws ServerArchipelException {
		messageService.fillMessageDetailsForPO(purchaseorders, exportPath, dialogCode);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForDN(CallbackObject pl, List<Long> deliveryNoteIDs, String dialogCode) throws ServerArchipelException {
		// This operation ends the caller's listener itself: the finally block calls endProcess
		// whether the run succeeds, fails or is cancelled.
		try {
			messageService.fillMessageDetailsForDN(deliveryNoteIDs, dialogCode);
		} catch (ProcessCancelledException ex) {
			ExceptionHandlerServer.addToLog("Process SendDeliveryNotesByMail cancelled by user!");
			throw ex;
		} catch (Exception e) {
			pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			pl.endProcess();
		}
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForDiagnostic(List<String> listFilesToSend) throws ServerArchipelException {
		// Diagnostics use this fixed dialog name instead of one chosen by the caller.
		String diagnosticPopUp = "Diagnostic";
		messageService.fillMessageDetailsForDiagnostic(listFilesToSend, diagnosticPopUp);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForCommisionReport(CallbackObject pl, long minDate, long maxDate, DTOCommisionReportInfo commissionReportInfo, String dialogCode) throws ServerArchipelException {
		// Unlike the delivery-note flow, nothing here touches pl. The commission service starts
		// and ends progress through its own wrapper and handles its own errors.
		messageCommissionReportService.fillMessageDetailsForCommisionReport(pl, minDate, maxDate, commissionReportInfo, dialogCode);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {
		// null is passed as the invoice service's third argument.
		messageInvoiceService.fillMessageDetailsForInvoice(invoices, dlgName, null);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForInternetOrder(Customer customer, List<InternetOrder> webOrders, long webUserID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
		// Arguments are forwarded unchanged; the web order variant below also passes the web
		// session ID.
		messageWebPortalService.fillMessageDetailsForInternetOrder(customer, webOrders, webUserID, reportWebOrderInfo);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForWebOrder(Customer customer, List<WebOrder> webOrders, long webUserID, String webSessionID, DTOReportWebOrderInfo reportWebOrderInfo) throws ServerArchipelException {
		messageWebPortalService.fillMessageDetailsForWebOrder(customer, webOrders, webUserID, webSessionID, reportWebOrderInfo);

	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForClientInvoice(List<InvoiceHeader> invoices, String dlgName) throws ServerArchipelException {
		// Takes only the invoices and dialog name, unlike fillMessageDetailsForInvoice, which adds
		// a null third argument.
		messageInvoiceService.fillMessageDetailsForClientInvoice(invoices, dlgName);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForStatement(InvoiceHeader statementHeader, String dlgName) throws ServerArchipelException {
		// As with invoices, null is passed as the third argument.
		messageStatementService.fillMessageDetailsForStatement(statementHeader, dlgName, null);
	}

	/**
	 * Returns messageService's answer unchanged for the given document type and business unit.
	 */
	public boolean useMessageAgent(int docType, long businessUnitId) throws ServerArchipelException {
		return messageService.useMessageAgent(docType, businessUnitId);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForLogMessage(List<Long> contactIDs) throws ServerArchipelException {
		// Hands the contact IDs to messageService as they are.
		messageService.fillMessageDetailsForLogMessage(contactIDs);
	}

	@Override
	@AbsTransactional(doCommit = true)
	public void fillMessageDetailsForDriverChange(String emailSource, long rID, long newDriverNumber) throws ServerArchipelException {
		// Forwards the source address, rID and new driver number unchanged.
		messageService.fillMessageDetailsForDriverChange(emailSource, rID, newDriverNumber);
	}

}
