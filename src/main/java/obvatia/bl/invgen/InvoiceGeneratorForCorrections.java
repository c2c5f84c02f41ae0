/*
 * Generates correction invoices one customer at a time. initializeGeneralData logs the run
 * parameters and loads the customers to invoice into the inherited input list. It refuses the run
 * when no customer is found, or when debugging is on and there are more than 100 customers.
 * initializeFixedData opens two loggers, one for missing prices and one for unprocessed notes, and
 * endOperations names their files in its summary. doGenerate prepares each customer's activities
 * and parameters, then hands the work to a new prototype CustomerInvoiceGeneratorForCorrections
 * inside its own committed transaction.
 */
package obvatia.bl.invgen;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.invgen.cust.CustomerInvoiceGeneratorForCorrections;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * InvoiceGenerator to generate invoices advance from a cut off date
 * OR generate additional invoices between 2 dates 
 * 
 */
@Service
@Scope(value = BeanDefinition.SCOPE_PROTOTYPE)
public class InvoiceGeneratorForCorrections extends AbstractInvoiceGenerator<Customer> {

	/**
	 * Returns null because this generator builds no per-customer global collections.
	 */
	@Override
	protected List<?> collect(Customer po, GlobalCollection name,
			InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO) throws ServerArchipelException {
		return null;
	}

	/**
	 * Leaves the customer's status unchanged after generation.
	 */
	@Override
	public void doUpdateStatusOfPersistentObject(Customer obj)
			throws ServerArchipelException {
	}

	@Override
	protected void initializeFixedData(List<Customer> inputParams,
			InvoiceParametersForGlobalUseDTO param)
			throws ServerArchipelException {
		// Both loggers get the same dialog code, debug level and current invoice log job ID, which
		// ties their output to this run.
		String dialogCode = invoiceParametersForGlobalUseDTO.getDialogcode();
		int debugLevel = getInvoiceSettingAndModulesReader().getDEBUG_LEVEL();
		logMissingPrices = initializeInvoiceLogger(param.getCallbackobject(), "MissingPrices", dialogCode, debugLevel,invoiceLog.getAbsLogProcessJobID());
		logNotProcessedNotes = initializeInvoiceLogger(param.getCallbackobject(), "NotProcessedNotes", dialogCode, debugLevel,invoiceLog.getAbsLogProcessJobID());
		// Each logger is set up for its own kind of entry before generation can write to it.
		// endOperations later reads their log file names.
		logMissingPrices.initLogMissingPrices();
		logNotProcessedNotes.initLogNotProcessedNotes();
		logSystemSettingsAndModules(true);
	}

	@Override
	public boolean initializeGeneralData(InvoiceParametersForGlobalUseDTO param) throws ServerArchipelException {
		// The cast requires the run to have been started with periodical invoice parameters; any
		// other DTO type throws ClassCastException.
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO;
		writeInitialMessages(globalParam);
		List<Customer> customers = getCustomersToInvoice(globalParam);
		// A null result and an empty result both stop the run. Returning false means no customer
		// is processed.
		if (customers == null || customers.isEmpty()) {
			writeErrorLOG(res.getString("tproxyPL_ErrorMessage"));
			return false;
		}
		writeMessage(customers.size() + " " + res.getString("msgNoCust"));
		// With debugging on, large runs are refused. For example, 101 customers at debug level 1
		// returns false, while 100 customers are still accepted.
		if(getInvoiceSettingAndModulesReader().getDEBUG_LEVEL() > 0 && customers.size() > 100){
			writeErrorLOG(res.getString("msgDebugInvoice"));
			return false;
		}
		// The accepted customers become the inherited input objects of the run.
		inputPersistentObjects = customers;
		return true;
	}

	
	/**
	 * REQUIRES_NEW with commit gives each customer its own committed transaction. The method
	 * returns null; the work is passed on through the shared invoiceEntities.
	 */
	@Override
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public ArrayList doGenerate(Customer customer)
			throws ServerArchipelException {
		// A new prototype bean is created for each customer and linked back to this generator as
		// its parent.
		CustomerInvoiceGeneratorForCorrections cig = Main.getBean(CustomerInvoiceGeneratorForCorrections.class);
		cig.setParentAbstractInvoiceGenerator(this);
		InvoiceParametersForCustomerDTO custParams = new InvoiceParametersForCustomerDTO();
		custParams.setCustomer(customer);
		// Minimum invoice amount lines are not created for corrections.
		custParams.setCreateMinInvAmountLines(false);
		InvoiceParametersForPeriodicalInvoiceDTO globalParam = (InvoiceParametersForPeriodicalInvoiceDTO) invoiceParametersForGlobalUseDTO;
		cig.setGlobalParam(invoiceParametersForGlobalUseDTO);
		
		custParams.setInvoiceBU(globalParam.getInvoiceBU());
		// invoice type 1 with a cut off date, otherwise 4
		custParams.setInvoiceType(globalParam.getCutOffDate() != null ? 1 : 4);
		
		// Must run before cig.doGenerate, because it stores this customer's activities in
		// invoiceEntities, which the customer generator receives.
		determineCustomerActivities(customer, globalParam);
				
		cig.doGenerate(customer, invoiceEntities, custParams);
		return null;
	}
	
	/**
	 * Loads the customer's activities invoiced by the run's business unit. The invoice frequency
	 * filter applies only when the per-activity module is on; otherwise -1 is passed. It builds a
	 * list whose index 0 is a Boolean that is TRUE if some activity includes charges not related
	 * to an activity, and whose index 1 is the activity list. Only index 1 reaches
	 * invoiceEntities, and only with the module on; otherwise null is stored.
	 */
	private void determineCustomerActivities(Customer customer, InvoiceParametersForPeriodicalInvoiceDTO globalParam)
			throws ServerArchipelException {
		
		boolean isInvoicedPerActivity = getInvoiceSettingAndModulesReader().hasModule(ABSModules.INVOICEPERACTIVITY);
		Date cutOffDateCA = null;
		ArrayList custActivities = new ArrayList();
		
		List<CustomerActivities> customerActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(customer
				.getID(), globalParam.getInvoiceBU().getID(), null, -1L,
				isInvoicedPerActivity ? globalParam.getInvoiceFrequency().getID() : -1L); 
								
		//if customer is invoiced per Activity, set customerActivities else set it to null
		if(customerActivities != null){
			custActivities = new ArrayList();
			//check if one of the activities includes charges not related to an activity
			for (Iterator it = customerActivities.iterator(); it
					.hasNext();) {
				// The loop stops at the first activity whose flag is set, so at most one Boolean
				// is added. For example, flags false, true, true add a single TRUE.
				CustomerActivities custActivity = (CustomerActivities) it.next();
				if(cutOffDateCA == null)
					cutOffDateCA = custActivity.getCutOffDate();
				if(custActivity.isIncludeNotActivityRelCharges()){
					custActivities.add(Boolean.valueOf(custActivity.isIncludeNotActivityRelCharges()));
					break;
				}
			}
			// Keeps a flag at index 0 even when no activity sets it, so the activity list lands at
			// index 1.
			if(custActivities.isEmpty())
				custActivities.add(Boolean.FALSE);
			custActivities.add(customerActivities);
		}
		invoiceEntities
				.setCustomerActivities(isInvoicedPerActivity ? (ArrayList) custActivities
						.get(1)
						: null);
	}
	

	@Override
	protected void initializeFixedDataPersistentObjectDependent(Customer obj)
			throws ServerArchipelException {
	}

	/**
	 * Logs the business unit, then either the cluster or the frequency and customer range, then
	 * the kind of correction run, the invoice date and any in-advance period.
	 */
	private void writeInitialMessages(InvoiceParametersForPeriodicalInvoiceDTO globalParam) {
		writeMessage(res.getString("Invoice_Business_Unit")
				+ " " + globalParam.getInvoiceBU().getCode() + " " + globalParam.getInvoiceBU().getDescription());

		// When a cluster is set, it replaces the frequency and the customer range in the log. The
		// range is shown only when not all customers are selected.
		if (globalParam.getCluster() != null) {
			writeMessage(res.getString("Cluster") + " "
					+ globalParam.getCluster().getCode() + " " + globalParam.getCluster().getDescription());
		} else {
			writeMessage(res.getString("Frequency") 
					+ " " + globalParam.getInvoiceFrequency().getInvoiceFrequencyNumber() + " " + globalParam.getInvoiceFrequency().getDescription(
							session.getCurrentLanguage()));
			if (!globalParam.isAllCustomers()) {
				writeMessage(res.getString("From_Customer") 
			    + " " + globalParam.getMinCustomerNo() + " " + res.getString("to") + " "
						+ globalParam.getMaxCustomerNo());
			}
		}

		// With no cut-off date and not a corrections-only run, the additional-invoice period is
		// logged. Otherwise the cut-off date line is written, and it shows the text null when no
		// cut-off date is set.
		if (globalParam.getCutOffDate() == null
				&& !globalParam.isOnlyGenerateCorectionInv()) {
			writeMessage(res.getString("Additional_invoices"));
			writeMessage("\t" + res.getString("From_Date")
					+ " "
					+ ABSDateUtils.getDefaultDateFormat().format(
							globalParam.getFromDate())
					+ " "
					+ res.getString("to")
					+ " "
					+ ABSDateUtils.getDefaultDateFormat().format(
							globalParam.getToDate()));
		} else {
			if(globalParam.isOnlyGenerateCorectionInv()){
				writeMessage(res.getString("msgOnlyGenInvForCorr"));
				if(globalParam.isGenerateCreditInvoice()){
					writeMessage("\t" + res.getString("msgGenerateCreditInvoices"));
				}
			}else if (globalParam.getFromDateInAdvance() == null) {
				writeMessage(res.getString("Not_yet_invoiced"));
			} else {
				writeMessage(res.getString("InvoicedInAdv"));
				
			}
			// The service-until label is added only when an in-advance from date is set and the
			// in-advance corrections module is active.
			writeMessage("\t" + res.getString("Cut_Off_Date")+ " "
					
					+  (globalParam.getFromDateInAdvance() != null && getInvoiceSettingAndModulesReader().hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE) 
					   ? "(" + res.getString("msgInvServUntDate") + ") " : "")
					+ ": " 
					+ (globalParam.getCutOffDate() != null ? 
				     	ABSDateUtils.getDefaultDateFormat().format(
							globalParam.getCutOffDate()) : "null"));
			
			
		}
		writeMessage(res.getString("Invoice_Date") + " "
				+ ABSDateUtils.getDefaultDateFormat().format(globalParam.getInvoiceDate()));
		if (globalParam.getFromDateInAdvance() != null) {
			writeMessage(res.getString("InvoicedInAdv1")
					+ " "
					+ ABSDateUtils.getDefaultDateFormat().format(
							globalParam.getFromDateInAdvance())
					+ " "
					+ res.getString("to")
					+ " "
					+ ABSDateUtils.getDefaultDateFormat().format(
							globalParam.getToDateInAdvance()));
		}
	}
	
	/**
	 * Reports missing prices and unprocessed notes separately, each only when its count is above
	 * zero, and points to the log file opened in initializeFixedData.
	 */
	@Override
	protected void endOperations(List<Customer> inputParams) throws ServerArchipelException {
		if(noOfMissingPrices > 0)
			writeMessage(res.getString(" proxyPL_ErrorMessage2")
					+ " "
					+ noOfMissingPrices
					+ " "
					+	res.getString("missing_prices_see_")
					+	logMissingPrices.getLogProcessing().getLogFileName() + ">");	
		if(noOfNotProcessedNotes > 0)
			writeMessage(res.getString(" proxyPL_ErrorMessage2")
					+ " "
					+ noOfNotProcessedNotes
					+ " "
					+	res.getString("not_processed_notes")
					+	logNotProcessedNotes.getLogProcessing().getLogFileName() + ">");	
	}
}
