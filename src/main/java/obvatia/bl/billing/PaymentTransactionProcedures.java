/*
 * Applies a list of payment transactions, or open credits, to invoice headers through a
 * PDGenericInvoiceHeader, and records each run in a scheduled-process log file. The constructor
 * reads the plant's log-destination setting once. Both processing methods create a log process job
 * when that setting allows it, then open a log file and pass its part ID to every per-transaction
 * call. They end the log file in a finally block. Only processPaymentTransaction also reports
 * progress and one tab-separated result line per transaction to a callback. Exceptions from either
 * loop go to ExceptionHandlerServer.handle.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDGenericInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.time.LocalDateTime;
import java.util.Iterator;
import java.util.List;

public class PaymentTransactionProcedures {

	private Session session;	
	/**
	 * Stays -1 only if the constructor has not run yet. Its value decides whether a log process
	 * job is created, and it is handed to every ScheduledProcessLogFile built here.
	 */
	private int settingLogDestination = -1;
	protected ABSResourceBundle res;

	public PaymentTransactionProcedures(Session session) {
		super();

		this.session = session;
		settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

		res = ABSResourceBundle.getBundle("PaymentTransactions_Res");
	}

	/**
	 * Manual Processing of the Payment Transactions to Update the Invoice Headers
	 * 
	 * @param pl Callback
	 */
	public void processPaymentTransaction(CallbackObject pl, List<PaymentTransaction> paymentTransactions,
			String remark, PDGenericInvoiceHeader pdInvoiceHeader) throws ServerArchipelException {		

		long absLogProcessJobPartID = -1;
		long absLogProcessJobID = -1;
		ScheduledProcessLogFile logProcessing = null;
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

		Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());

		try {

			proxyPL.startProcess();
		
			// create log process job
			if (settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("PaymentTransactions");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}
			}

			// create a log file
			logProcessing = createLogFileForInvoice(res.getString("msgManualProcess"), absLogProcessJobID);

			// The part ID links every invoice update made in the loop below to this run's log.
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
			
			proxyPL.setMessage(res.getString("msgManualProcess"));	
			proxyPL.setMessage(res.getString("msgProcessDate") + " " + DateFormat.getDateTimeInstance().format(startTimestamp));	
			proxyPL.setMessage(res.getString("msgProcessedBy") + " "
					+ (session.getSysUserProfile() != null ? session.getSysUserProfile().getFullName() : ""));	
		
			proxyPL.setMessage(res.getString("colCustomer") + "\t" + res.getString("lblPaymentDate") + "\t" +
					res.getString("colReference")  + "\t" + res.getString("colAmount") + "\t" + res.getString("msgResult"));
			proxyPL.setMessage(ABSStringUtils.rightPad("", 75, '-'));

	
			// A session without a user profile passes -1 as the user ID to each invoice update.
			long systemUser_id = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;

			// The bar is sized to the list count and is advanced once per transaction, after that
			// transaction is processed.
			proxyPL.setNoOfUnitsBar(paymentTransactions.size());

			Iterator<PaymentTransaction> itPaymentTransactions = paymentTransactions.iterator();

			while (itPaymentTransactions.hasNext()) {

				PaymentTransaction pt = itPaymentTransactions.next();

				String message = "";

				if (pt.getCustomerLink() != null) {
					message = message + pt.getCustomerLink().getCustomerNumber() + pt.getCustomerLink().getName() + "\t";
				}

				// The result column comes from the transaction's message number as read before
				// pdInvoiceHeader processes it. When a customer link exists, the customer number
				// and name are joined with no separator and followed by a tab.
				message = message + pt.getPaymentDate() + setBlank(2) + "\t" + pt.getReference() + "\t" + pt.getAmount() +
						"\t" + getMessageText(pt.getMessageNumber());

				proxyPL.setMessage(message);
			
				pdInvoiceHeader.processPaymentTransaction(pt, absLogProcessJobPartID, remark, systemUser_id);
				proxyPL.incrementBar();
			}
		
		} 
		catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
		
			// logProcessing is still null if the failure came before or during creation of the log
			// file.
			if (logProcessing != null) {
				logProcessing.end();
			}
		
			// Runs on success and on failure, so the callback is always told that the process
			// ended.
			proxyPL.endProcess(session);
		}
	}
	
	/**
	 * Same job and log-file setup as processPaymentTransaction, but without a progress callback.
	 * Each transaction goes to processOpenCredit under the same log part ID.
	 */
	public void processOpenCredit(List<PaymentTransaction> paymentTransactions, String remark, PDGenericInvoiceHeader pdInvoiceHeader) 
			throws ServerArchipelException {

		long absLogProcessJobID = -1;
		ScheduledProcessLogFile logProcessing = null;
		long absLogProcessJobPartID = -1;

		try {

			if (settingLogDestination > -1 && settingLogDestination != 1) {
				LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
				ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("PaymentTransactions");
				AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
				if (absLogProcessJob != null) {
					absLogProcessJobID = absLogProcessJob.getID();
				}
			}

			// create a log file
			logProcessing = createLogFileForInvoice(res.getString("msgManualProcess"), absLogProcessJobID);
			absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();

			long systemUser_id = (session.getSysUserProfile() != null) ? session.getSysUserProfile().getID() : -1;
			Iterator<PaymentTransaction> itPaymentTransactions = paymentTransactions.iterator();
			while (itPaymentTransactions.hasNext()) {
				PaymentTransaction pt = itPaymentTransactions.next(); 
				pdInvoiceHeader.processOpenCredit(pt, absLogProcessJobPartID, remark, systemUser_id);
			}
		}
		catch(Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		finally {
			if (logProcessing != null) {
				logProcessing.end();
			}	
		}
	}
	
	protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName, long absLogProcessJobID) {
		// Uses "INVOICE" as the subdirectory below the log folder.
		return createLogFileForInvoice("INVOICE", fileName, absLogProcessJobID);
	}

	protected synchronized ScheduledProcessLogFile createLogFileForInvoice(String directory, String fileName,
	long absLogProcessJobID) {

		String folder = null;
		// The log folder and the directory are joined with no separator added, so a log folder of
		// "logs/" gives "logs/INVOICE". With an empty log folder the folder is the literal
		// "INVOICE", whatever directory was passed.
		if (ABSFolders.getInstance().getLogFolder().length() > 0) {
			folder = ABSFolders.getInstance().getLogFolder() + directory;
		} 
		else {
			folder = "INVOICE";
		}

		String subFileName = fileName;
		try {
			// The file name doubles as the sub file name. If construction throws, the error is
			// only logged and the method returns null.
			return new ScheduledProcessLogFile(fileName, null, null, 0, absLogProcessJobID, settingLogDestination, folder, subFileName);
		} 
		catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		return null;
	}
	
	/**
	 * Maps the PDGenericInvoiceHeader message codes to resource texts. Any other code yields an
	 * empty string.
	 */
	public String getMessageText(int messageNumber) {
		
		String string;
		
		switch (messageNumber) {
		
		case PDGenericInvoiceHeader.MSG_OK:
			string =  res.getString("rbMessageNumberOk");
			break;
			
		case PDGenericInvoiceHeader.MSG_NOT_FOUND:
			string =  res.getString("rbMessageNumberNotFound");
			break;

		case PDGenericInvoiceHeader.MSG_CUSTOMER:
			string =  res.getString("rbMessageNumberCust");
			break;
			
		case PDGenericInvoiceHeader.MSG_DETAILS:
			string =  res.getString("rbMessageNumberDetails");
			break;

		case PDGenericInvoiceHeader.MSG_SUM:
			string =  res.getString("rbMessageNumberSum");
			break;

		default:
			string = "";
			break;
		}

		return string;
	}

	/**
	 * Returns a string of no spaces; zero or a negative count gives "".
	 */
	public String setBlank(int no) {

		StringBuffer txt = new StringBuffer("");
		
		for (int i = 1; i <= no; i++){
			txt.append(" ");
		}
		
		return txt.toString();
	}
	
}
