/*
 * Creates pending credit-card transactions for customers whose card-charge schedule falls on the
 * current run, and writes progress to a scheduled-process log. doProcess runs processing, which
 * builds the log, loads the customers due today and drops those whose schedule does not apply
 * today. For each remaining customer, processing creates one transaction per open invoice and per
 * open statement that has a positive amount and no transaction yet. deleteDuplicates then runs as
 * a separate step, and the log is ended last. One log object is passed through every helper, and
 * each helper reports failures into it instead of throwing.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.CreditCardChargeSchedule;
import obvatia.bl.billing.CreditCardTransaction;
import obvatia.bl.billing.DTOCreditCardFixedPayDaysScheduled;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCreditCardTransaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.plant.PDCreditCardFixedPayDates;
import obvatia.dto.ws.cardconnect.StatementAmountsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import java.sql.Date;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Implements MethodObject; the job's entry point is doProcess.
 */
@Service
public class ProcessCreateCreditCardTransactions implements MethodObject {

	/**
	 * Supplies the list of customers whose charge schedule is due on the current date for the
	 * current plant.
	 */
	private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
	private PDCreditCardTransaction pdCreditCardTransaction;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	private PDCreditCardFixedPayDates pdCreditCardFixedPayDates;


	/**
	 * On failure in processing, the plant process gets status 3 and the exception is rethrown, so
	 * neither deleteDuplicates nor log ending runs in that case.
	 */
	public void doProcess(PlantProcess plantProcess) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("CreditCardPaymentSchedule_Res");
		ScheduledProcessLogFile logProcessing = null;
		try {
			// processing is called through runThroughProxy rather than directly, and it carries
			// its own transaction annotation.
			logProcessing = runThroughProxy(this).processing(plantProcess, res);
		} catch (Exception e) {
			plantProcess.setStatus(3);
			throw e;
		}
		try {
			// Duplicate removal runs only after processing has returned, and the finally block
			// ends the log even if removal throws.
			runThroughProxy(this).deleteDuplicates(res, logProcessing);
		} finally {
			if (logProcessing != null) {
				logProcessing.end();
			}
		}
	}

	/**
	 * Marked REQUIRES_NEW with doCommit, so the created transactions are handled apart from the
	 * duplicate deletion that follows.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit= true)
	public ScheduledProcessLogFile processing(PlantProcess plantProcess, ABSResourceBundle res) throws ServerArchipelException
	{
		// The log may come back null if it could not be built; the logging helpers skip a null
		// log.
		final ScheduledProcessLogFile logProcessing = createScheduledProcessLogFile(plantProcess);
		List<Customer> customerList = getCustomerList(logProcessing);
		DTOCreditCardFixedPayDaysScheduled dtoCreditCardFixedPayDaysScheduled
				= pdCreditCardFixedPayDates.getFixedScheduledPayDatesInfo();
		// Customers with schedule type 5 or 6 are removed here when today does not match their
		// schedule; other types are never removed.
		customerList.removeIf(c -> shouldExcludeCustomer(c, dtoCreditCardFixedPayDaysScheduled, res, logProcessing));

		for (Customer customer : customerList) {
			addMessageLine(  res.getString("msgCustomer")+ " "+ customer.getNumber()  + " " + customer.getName()
					+ " " + res.getString("msgSchedule")+ " " + getCreditCardChargeSheduleType(customer.getCreditCardChargeSchedule(), res), logProcessing);

			List<InvoiceHeader> invoiceList		= getInvoices(customer.getID(), logProcessing);
			// Invoices are handled before statements, and each pass counts only the items it chose
			// to process.
			int processedInvoiceNo = processInvoices(customer, invoiceList, res,logProcessing);

			List<StatementAmountsDTO> statementList = getStatementOpenAmount(customer.getID(), logProcessing);
			int processedStatementNo = processStatements(customer, statementList, res, logProcessing);

			//messages for total no of invoices / statements
			if (processedInvoiceNo > 0) {
				// The label is right-padded to 32 characters and the count to 10, so totals line
				// up in the log; both totals are written at priority 3.
				String msgProcessedInvoiceTotal = ABSStringUtils.RightPad(res.getString("msgProcessedInvoiceTotal"), 32, ' ')
						+ " "
						+ ABSStringUtils.RightPad( String.valueOf(processedInvoiceNo), 10, ' ');
				addErrorLine(msgProcessedInvoiceTotal, logProcessing);
			} else {
				addWarningLine(res.getString("msgNoInvoiceToProcess"), logProcessing);
			}

			if (processedStatementNo > 0) {
				String msgProcessedStatementTotal = ABSStringUtils.RightPad(res.getString("msgProcessedStatementTotal"), 32, ' ')
						+ " "
						+ ABSStringUtils.RightPad( String.valueOf(processedStatementNo), 10, ' ');
				addErrorLine(msgProcessedStatementTotal, logProcessing);
			} else {
				addWarningLine(res.getString("msgNoStatementToProcess"), logProcessing);
			}
		}

		return logProcessing;
	}

	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit= true)
	public void deleteDuplicates(ABSResourceBundle res, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		// The number of deleted rows is appended to the message with no separator between them.
		int rowsDeleted = pdCreditCardTransaction.deleteDuplicateRecords();
		if (rowsDeleted>0){
			addWarningLine(res.getString("msgDuplicatesFound")+ rowsDeleted, logProcessing);
		}
	}

	private int processInvoices(Customer customer,List<InvoiceHeader> invoiceList, ABSResourceBundle res, ScheduledProcessLogFile logProcessing)
			throws ServerArchipelException {
		int processedInvoiceNo = 0;
		for (InvoiceHeader invoice : invoiceList) {
			// When creation of a transaction fails, the error is logged but the count still rises,
			// because the wrapper swallows the exception.
			if (shouldProcessInvoice(invoice.getID(),  invoice.getPayThisAmount(), logProcessing)) {
				// Debug level 6 turns on one detail line per item; the setting is read again for
				// each item.
				if (getDebugLevel(logProcessing) == 6){
					// Invoices pass zero fees, so they are always logged with the invoice label.
					logMessageForProcessedInvoice(invoice.getPayThisAmount(), 0d, 0d, invoice.getInvoiceNumber(), res, logProcessing);
				}
				createCreditCardTransactionForInvoice(customer,invoice.getID(), logProcessing);
				processedInvoiceNo ++;
			}
		}
		return processedInvoiceNo;
	}

	private int processStatements(Customer customer, List<StatementAmountsDTO> statementList, ABSResourceBundle res, ScheduledProcessLogFile logProcessing)
			throws ServerArchipelException {
		int processedStatements = 0;
		for (StatementAmountsDTO statement : statementList) {
			// Statements are checked against their invoice header id, the same key used for
			// invoices.
			if (shouldProcessInvoice(statement.getInvoiceHeaderID(), statement.getPayThisAmount(), logProcessing)) {
				if (getDebugLevel(logProcessing) == 6){
					logMessageForProcessedInvoice(statement.getPayThisAmount(),
							statement.getNotSufficientFundsAmount(), statement.getFinanceChargeAmount(), statement.getInvoiceNumber(), res, logProcessing);
				}
				createCreditCardTransactionForInvoice(customer, statement.getInvoiceHeaderID(), logProcessing);
				processedStatements ++;
			}
		}
		return processedStatements;
	}

	private void logMessageForProcessedInvoice(double payThisAmount, double amountPerNSFFees, double amountPerFinanceCharge,
											   long invoiceNumber, ABSResourceBundle res, ScheduledProcessLogFile logProcessing)
			throws ServerArchipelException {
		// An item is labelled a statement only if its NSF fees or finance charge are positive; a
		// statement with both at zero is logged as an invoice.
		if (amountPerNSFFees > 0d || amountPerFinanceCharge >0d){
			addMessageLine(res.getString("msgStatement")+ " " + invoiceNumber+ " "+res.getString("msgAmountToPay") + payThisAmount, logProcessing);
			addMessageLine(res.getString("msgFinanceChargeOnStatement")+ " "+amountPerFinanceCharge, logProcessing);
			addMessageLine(res.getString("msgNSFFees")+ " "+amountPerNSFFees, logProcessing);
		} else {
			addMessageLine(res.getString("msgInvoice")+ " " + invoiceNumber+ " "+res.getString("msgAmountToPay") + payThisAmount, logProcessing);
		}
	}

	private boolean shouldExcludeCustomer(Customer customer, DTOCreditCardFixedPayDaysScheduled dtoCreditCardFixedPayDatesScheduled,
										  ABSResourceBundle res, ScheduledProcessLogFile logProcessing) {
		boolean result = false;
		// removeIf cannot throw checked exceptions, so a ServerArchipelException is wrapped in a
		// RuntimeException and ends the whole processing step.
		try {
			// Example: a type 5 customer is kept only if yesterday was a billing day, and a type 6
			// customer only if today is a fixed pay date.
			result = (customer.getCreditCardChargeSchedule().getType() == 5
					&& !isTodayDayAfterBillingDay(customer, logProcessing))
					|| (customer.getCreditCardChargeSchedule().getType() == 6
					&& !isTodayScheduledDay(customer, dtoCreditCardFixedPayDatesScheduled, res, logProcessing));
		} catch (ServerArchipelException e) {
			throw new RuntimeException(e);
		}
		return result;
	}

	public boolean isTodayDayAfterBillingDay(Customer customer, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			// The day number is today's ABS day of week minus one; for example, an ABS day value
			// of 3 asks whether day 2 was this customer's billing day.
			return pdCustomerDeliveryScheme.isBillingDayForCustomer(customer.getID(),
					ABSDateUtils.getABSDayOfWeek(Date.valueOf(LocalDate.now()))-1);
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			// A lookup failure returns false, and the caller then excludes a type 5 customer.
			return false;
		}
	}

	public boolean isTodayScheduledDay(Customer customer, DTOCreditCardFixedPayDaysScheduled dtoCreditCardFixedPayDatesScheduled,
																ABSResourceBundle res, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			// Pay dates are looked up by the customer's payment type, not by the customer.
			final boolean existFixedScheduledDays = dtoCreditCardFixedPayDatesScheduled.isFutureDateScheduledForCustomerPaymentType(customer.getPaymentType());
			if (!existFixedScheduledDays) {
				// Excluded customers are otherwise absent from the log, so the customer header is
				// written here before the warning.
				addMessageLine(res.getString("msgCustomer")+ " "+ customer.getNumber()  + " " + customer.getName()
						+ " " + res.getString("msgSchedule")+ " " + getCreditCardChargeSheduleType(customer.getCreditCardChargeSchedule(), res), logProcessing);
				addWarningLine(getNoFuturePayDatesWarningMessage(customer, res), logProcessing);
				return false;
			}
			return dtoCreditCardFixedPayDatesScheduled.isTodayScheduledForCustomerPaymentType(customer.getPaymentType());
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	private String getNoFuturePayDatesWarningMessage(Customer customer, ABSResourceBundle res) {
		final String string;
		// Payment type 2 gets the credit-card message and type 12 the ACH message; any other type
		// gets a message with the customer number as argument {0}.
		switch (customer.getPaymentType()) {
			case 2:
				string =  res.getString("msgNoFutureCreditCardFixedPAyDates");
				break;
			case 12:
				string =  res.getString("msgNoFutureACHFixedPAyDates");
				break;
			default:
				string =  MessageFormat.format(res.getString("msgNoFutureWrongFixedPAyDates"), String.valueOf(customer.getNumber()));
		}
		return string;
	}

	private String getCreditCardChargeSheduleType(CreditCardChargeSchedule creditCardChargeSchedule, ABSResourceBundle res) {
		String pattern = "";
		// Types 1, 3 and 4 fill a pattern from the bundle; for example, type 3 with
		// dayOfWeekInMonth 2 formats the rbSecond text as {0} and the weekday name as {1}. Unknown
		// types give an empty string.
		switch(creditCardChargeSchedule.getType()){
			case 1:
				pattern= res.getString("msgType1");
				MessageFormat messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				return messageFormat.format(new String[]{String.valueOf(creditCardChargeSchedule.getDayOfMonth())});
			case 2:
				return res.getString("msgType2");
			case 3:
				pattern= res.getString("msgType3");
				messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				return messageFormat.format(new String[]{getDayOfWeekInMonthString(creditCardChargeSchedule.getDayOfWeekInMonth(), res)
						, ABSDateUtils.getDayOfTheWeek(creditCardChargeSchedule.getDayOfWeek())});
			case 4:
				pattern= res.getString("msgType4");
				messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				return messageFormat.format(new String[]{ABSDateUtils.getDayOfTheWeek(creditCardChargeSchedule.getDayOfWeek())});
			case 5:
				return res.getString("msgType5");
			case 6:
				return res.getString("msgType6");
			default:
				return "";
		}
	}

	private String getDayOfWeekInMonthString(int dayOfWeekInMonth, ABSResourceBundle res) {
		String string;
		// Only values 1 to 4 have a text; any other value gives an empty string, which leaves that
		// pattern slot blank.
		switch (dayOfWeekInMonth) {
			case 1:
				string = res.getString("rbFirst");
				break;
			case 2:
				string = res.getString("rbSecond");
				break;
			case 3:
				string = res.getString("rbThird");
				break;
			case 4:
				string = res.getString("rbFourth");
				break;
			default:
				string = "";
		}
		return string;
	}

	/**
	 * Priority is 1 for messages, 2 for warnings and 3 for errors; a failed write is handled here
	 * and not passed on to the caller.
	 */
	private void addLineInLog(String message, int priority, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			if (logProcessing != null) {
				logProcessing.addMessageLinePlusNewLine(message, priority);
			}
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	private void addMessageLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		addLineInLog(message, 1, logProcessing);
	}

	private void addWarningLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		addLineInLog(message, 2, logProcessing);
	}

	private void addErrorLine(String message, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		addLineInLog(message, 3, logProcessing);
	}

	public List<Customer> getCustomerList(ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		List<Customer> customerList = new ArrayList<>();
		try {
			// If the query fails, the empty list created above is returned, so the run processes
			// no customers.
			customerList = pdCreditCardChargeSchedule.getCustomerListScheduledForCurrentDateAndPlant();
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
		}
		return customerList;
	}

	public boolean shouldProcessInvoice(long invoiceHeaderID, double payThisAmount, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			// The amount test comes first, so zero or negative amounts skip the database lookup; a
			// lookup failure returns false and the item is skipped.
			return payThisAmount > 0d
					&& !pdCreditCardTransaction.existsCCTForInvoice(invoiceHeaderID);
			} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			return false;
		}
	}

	public void createCreditCardTransactionForInvoice(Customer customer, long invoiceHeaderId, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			createCreditCardTransaction(customer, invoiceHeaderId);
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
		}
	}

	public List<InvoiceHeader> getInvoices(long customerId, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
		// A failed query returns an empty list, so the customer is logged as having no invoices to
		// process.
		return pdInvoiceHeader.getInvoicesForCustomer(customerId);
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}

	public List<StatementAmountsDTO> getStatementOpenAmount(long customerId, ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			// A failed query returns an empty list, as for invoices.
			return pdInvoiceHeader.getStatementOpenAmounts(customerId);
		} catch (ServerArchipelException e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.handle(e);
			return new ArrayList<>();
		}
	}


	public void createCreditCardTransaction(Customer customer, long invoiceHeaderId) throws ServerArchipelException {
		final CreditCardTransaction cct = new CreditCardTransaction();

		// The customer's default invoice business unit is used when set; otherwise the current
		// session's business unit is used.
		cct.setBusinessUnit(customer.getDefaultInvoiceBU()!=null? customer.getDefaultInvoiceBU(): ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit());
		cct.setCreationDate(Date.valueOf(LocalDate.now()));
		// New transactions get origin 8 and status 0.
		cct.setOrigin(8);
		cct.setInvoiceHeader(new InvoiceHeader(invoiceHeaderId));
		cct.setProfileNumber(customer.getCustomerBillingInfo().getProfileNumber());
		cct.setStatus(0);
		cct.setBillToCustomerLink(new CustomerLink(customer.getID()));

		// The id produced by create is then written into the RETRYTRACE column of the same record.
		long id = pdCreditCardTransaction.create(cct);
		pdCreditCardTransaction.updateColumn("CREDITCARDTRANSACTION", "RETRYTRACE", id, id);
	}

	public ScheduledProcessLogFile createScheduledProcessLogFile(PlantProcess plantprocess) throws ServerArchipelException {
		ScheduledProcessLogFile logProcessing = null;
		long absLogProcessJobID=  -1;
		int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(plantprocess.getPlant());
        // The job id stays -1 unless the destination setting is 0 or more and not 1 and the plant
        // process has a job; for example, a setting of 1 keeps -1.
        if ((settingLogDestination > -1) && (settingLogDestination != 1)) {
            AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
            if (absLogProcessJob != null){
            	absLogProcessJobID = absLogProcessJob.getID();
			}
        }

		try {
			logProcessing = new ScheduledProcessLogFile(plantprocess.getProcess().getLogFileName(),
					ABSStringUtils.getTimestampToString(plantprocess.getLastRun()), null, 0, absLogProcessJobID, settingLogDestination);
			// An empty line is written first, before any of the job's messages.
			logProcessing.addMessageLinePlusNewLine("");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handle(e);
		}
		return logProcessing;
	}

	public int getDebugLevel(ScheduledProcessLogFile logProcessing) throws ServerArchipelException {
		try {
			// Any failure reading DEBUG_LEVEL gives 0, which turns off the per-item detail lines.
			return getIntSettingValue("DEBUG_LEVEL");
		} catch (Exception e) {
			addErrorLine(e.getMessage(), logProcessing);
			ExceptionHandlerServer.addToLogOnly(e.getMessage());
			return 0;
		}
	}


}
