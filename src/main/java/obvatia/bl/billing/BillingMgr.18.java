package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CurrencyExchangeRate;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerCreditCard;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.invgen.InvoiceGeneratorDownPayment;
import obvatia.bl.invgen.InvoiceGeneratorForCorrections;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.invgen.InvoiceGeneratorSampleDirectUS;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDownPayment;
import obvatia.dal.customer.PDCustomerDownPaymentInvLine;
import obvatia.dal.database.PDDatabaseScriptCustomer;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.scan.PDRouteReturns;
import obvatia.dto.DTONumber;
import obvatia.dto.billing.DTOLossChargesMonitor;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.dto.ws.freedompay.BillToCustomerDTO;
import obvatia.dto.ws.freedompay.ResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebPaymentProcessException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMgr extends GenericManager implements IBillingMgr 
{
    private PDSpecialCharge pdSpecialCharge;
    private PDCustomerBillingComment pdCustomerBillingComment;
    private PDRouteControl pdRouteControl;
    private PDPlantInvoiceLineType pdPlantInvoiceLineType;
    private PDInvoiceHeader pdInvoiceHeader;
    private PDCustomer pdCustomer;
    private PDStatementLine pdStatementLine;
    private PDCustomerActivities pdCustomerActivities;
    private PDStop pdStop;
    private PDCurrency pdCurrency;
    private PDBusinessUnit pdBusinessUnit;
    private PDRouteTransaction pdRouteTransaction;
    private PDCustomerDownPayment pdCustomerDownPayment;
    private PDCustomerDownPaymentInvLine pdCustomerDownPaymentInvLine;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDDatabaseScriptCustomer pdDatabaseScriptCustomer;
    private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private PDRouteReturns pdRouteReturns;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private HelperService helperService;
    

	@AbsTransactional(doCommit = true)
	public void updateStop(Stop stop, boolean updateRouteControlEmailStatusCNT) throws ServerArchipelException 
	{
		// The stop is stored before the route control flag is updated. Both happen in one
		// committed transaction.
		pdStop.store(stop);
	    if (updateRouteControlEmailStatusCNT) 
	    {
	    	// Sets the CNT email usage report flag on the stop's route control; the stop must have
	    	// a route control.
	    	pdRouteControl.updateEmailCNTUsageRpt(stop.getRouteControl().getID(), true); // set CNT
	    }
	  }
	
	  public boolean areRoutesUnlinked(List<RouteControl> routes) throws ServerArchipelException 
	  {
	    return pdRouteControl.calculateDnNotLinked(routes);
	  }
		  
	/**
	 * This method loads a down payment and all its lines
	 * @param customerID				The down payment customer ID
	 * @param customerDownPaymentID		The down payment ID
	 * @return							The down payment
	 * @throws ServerArchipelException
	 */
	public PersistentObject getCustomerDownPayment(long customerID, long customerDownPaymentID) throws ServerArchipelException
	{
		// Only the customer and ID are set before loading. loadDetails then fills in the lines, so
		// it must run after load.
		CustomerDownPayment obj = new CustomerDownPayment();
		obj.setCustomer(new Customer(customerID));
		obj.setID(customerDownPaymentID);
		pdCustomerDownPayment.load(obj);
		pdCustomerDownPayment.loadDetails(obj);
		return obj;
	}

	/**
	 * This method deletes a down payment with the given ID
	 * @param customerDownPaymentID		The down payment ID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit = true)
	public void deleteCustomerDownPayment(long customerDownPaymentID) throws ServerArchipelException
	{
		pdCustomerDownPayment.remove(customerDownPaymentID);
	}

	/**
	 * This method checks if a invoice line type is defined per plant or not
	 * @param	type				The type to be checked
	 * @return 						True if invoice line type is defined per plant
	 * @throws ServerArchipelException
	 */
	public boolean isInvoiceLineTypeDefinedPerPlant(int type) throws ServerArchipelException
	{
		return pdPlantInvoiceLineType.isInvoiceLineTypeDefinedPerPlant(type);
	}

	/**
	 * This method loads downpayment and line history lines
	 * @param	sc					Filter criteria for loading history lines
	 * @return 						The list of system invoice lines history lines
	 * @throws ServerArchipelException
	 */
	public List<CustomerDownPaymentInvLine> getCustomerDownPaymentHistoryLines(SelectionCriteria sc) throws ServerArchipelException
	{
		return pdCustomerDownPaymentInvLine.getCustomerDownPaymentHistoryLines(sc);
	}		

	/**
	 * This method checks if a existsCustomerDownPaymentOverlap
	 * @param	customerDownPaymentID		The down payment to be excluded from check
	 * @param 	customerID					The customer ID
	 * @param 	costCenterID
	 * @param 	lStartDate					The start date
	 * @param 	lEndDate					The end date
	 * @return 								true if yes
	 * @throws ServerArchipelException		ServerArchipelException
	 */
	public boolean existsCustomerDownPaymentOverlap(long customerDownPaymentID, long customerID, long costCenterID, long lStartDate, long lEndDate) throws ServerArchipelException
	{
		// Both bounds are turned from epoch longs into SQL dates before the overlap check. The
		// given down payment ID is left out of the check so an edited record does not overlap with
		// itself.
		Date startDate = ABSDateUtils.fromLongToDate(lStartDate);
		Date endDate = ABSDateUtils.fromLongToDate(lEndDate);
		return pdCustomerDownPayment.existsCustomerDownPaymentOverlap(customerDownPaymentID, customerID, costCenterID, startDate, endDate);
	}

	/**
	 * This method checks if a customer has multiple payment terms
	 * @param 	customerID					The customer ID
	 * @param 	customerDownPaymentID		The down payment to be excluded from check
	 * @param 	paymentTermsID
	 * @return 								true if yes
	 * @throws ServerArchipelException		ServerArchipelException
	 */
	public boolean existsMultiplePaymentTerms(long customerDownPaymentID, long customerID, long paymentTermsID) throws ServerArchipelException
	{
		return pdCustomerDownPayment.existsMultiplePaymentTerms(customerDownPaymentID, customerID, paymentTermsID);
	}

	/**
	 * Returns if customer is a debitor
	 * @param custID		The customer ID
	 * @return 				true of yes
	 * @throws ServerArchipelException 
	 */
	public boolean isCustDebtor(long custID) throws ServerArchipelException
	{
		return pdCustomer.isCustDebtor(custID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateBusinessUnitInvoicePeriodCloseDate(long buId, long invoicePeriodCloseDate) throws ServerArchipelException{
		// The close date is stored on the business unit first and then copied as cut-off date to
		// its customer activities, both in one committed transaction.
		pdBusinessUnit.updateBusinessUnitInvoicePeriodCloseDate(buId, ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		pdCustomerActivities.updateCutOffDateForCustomerActivities(ABSDateUtils.fromLongToDate(invoicePeriodCloseDate), buId);
	}
	public boolean areThereCustomerActivitiesNotInvoced(long buId, long invoicePeriodCloseDate) throws ServerArchipelException
	{
		// A null list from the data layer means there is nothing left to invoice. A non-null list,
		// even an empty one, is logged and counts as true.
		ArrayList<CustomerActivities> custActiv = pdCustomerActivities.getCustomerActivitiesNotInvoced(buId, ABSDateUtils.fromLongToDate(invoicePeriodCloseDate));
		//Log all these customers and activities in Log file
		if (custActiv == null)
		{
			return false;
		}
		else
		{
			billingService.logCustomerActivitiesNotInvoced(custActiv);
			return true;
		}
		
	}
	public long getMinimumCutOffDateForCurrentBusinessUnit() throws ServerArchipelException{
		return pdCustomerActivities.getMinimumCutOffDateForCurrentBusinessUnit();
	}
	/**
	 * 
	 * @param id      Invoice header ID
	 * @return All statement lines for specified invoice header
	 * @throws ServerArchipelException
	 */
	public List<StatementLine> getStatementLinesForInvoiceHeaderID(long id) throws ServerArchipelException
	{
		SelectionCriteria sc1 = new SelectionCriteria();
		// Selects the statement lines whose statementHeader equals the given invoice header ID.
		// The numeric arguments are condition codes of SelectionCriteria.
		sc1.addCondition("statementHeader", 1, Long.valueOf(id), 9);
		return pdStatementLine.getCollection(sc1);
	}
	
	/**
	 * This method returns a list of InvoiceHeaderCurrency for the given selection criteria
	 * @param sc							The criteria for which to load entries
	 * @return 								The resulting list of invoice header currency
	 * @throws ServerArchipelException 
	 */
	public List<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException
	{
		// On failure the exception goes to ExceptionHandlerServer and the list stays null, unless
		// that handler throws.
		List<InvoiceHeaderCurrency> list = null;
		try
		{
			list = pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc);
		}
		catch(Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		return list;
	}
	
	/**
	  * This method gets all special charges for the special charge control of a customer. 
	  * @return	List of special charges, or null on error.
	  * @throws ServerArchipelException If unable to get List <SpecialCharge>
	  */
	public List<SpecialCharge> getAllSpecialChargesForSpecialChargeControl(long customerID) throws ServerArchipelException
	{
		List<SpecialCharge> specialCharges = null;
		try
		{
			specialCharges = pdSpecialCharge.getAllSpecialChargesForSpecialChargeControl(customerID);
		}
		catch(Exception ex)
		{
			// Errors are only logged here, never rethrown, so callers must handle a null result.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			specialCharges = null; 
		}	  
		return specialCharges;
	}
	
	/** 
	 * This method returns exchange rate for customer invoice currency to plant currency for customer activity date 
	 * @param currentExchangeRate	CurrencyExchangeRate
	 * @return double - exchange rate
	 * @throws ServerArchipelException 
	 * */
	public double getExchangeRateForCurrency(CurrencyExchangeRate currentExchangeRate) throws ServerArchipelException
	{
		return pdCurrencyExchangeRate.getExchangeRateForCurrency(currentExchangeRate);
	}
	
	/**
	 * Returns if customer has test invoices
	 * @param customerID		The customer ID
	 * @return					True if customer has any test invoices
	 * @throws ServerArchipelException 
	 */
	public boolean hasTestInvoices(long customerID) throws ServerArchipelException
	{
		return pdInvoiceHeader.hasTestInvoices(customerID);
	}
	
	/**
	 * Creates sample invoices for the route controls of the selected customers
	 * @param pl				
	 * @param minCustomerNumber
	 * @param maxCustomerNumber
	 * @param chainID			ChainID of customers whose invoices should be generated
	 * @param masterAccountID   Master Account ID of customers whose invoices should be generated
	 * @param deliveryDate		DeliveryDate whose invoices should be generated
	 * @return					True if the process has been run (false if the user pressed cancel)
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(batchMode=true)
	public boolean generateSampleInvoices(CallbackObject pl, long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDate) throws ServerArchipelException
	{
		try
		{
    		InvoiceGeneratorSampleDirectUS invoiceGeneratorSample = Main.getBean(InvoiceGeneratorSampleDirectUS.class);
    		InvoiceParametersForDirectDTO invoiceParam = new InvoiceParametersForDirectDTO();
	      	invoiceParam.setCallbackobject(pl);
	      	invoiceParam.setInvoices(true);
	      	invoiceParam.setDialogcode("GenerateSampleInvoices");
	      	invoiceParam.setProcessingFileName("GenerateSampleInvoices");
	      	invoiceParam.setMinCustomerNo(minCustomerNumber);
	      	invoiceParam.setMaxCustomerNo(maxCustomerNumber);
	      	invoiceParam.setChainID(chainID);
	      	invoiceParam.setMasterAccountID(masterAccountID);
	      	// The route controls are loaded with the same customer range, chain, master account
	      	// and delivery date that are put into the parameters, and the same list is passed both
	      	// in the DTO and as the generator input.
	      	List<RouteControl> routeControls = pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, 
	      			maxCustomerNumber, chainID, masterAccountID, ABSDateUtils.fromLongToDate(deliveryDate));
	      	invoiceParam.setRouteControls(routeControls);
    		invoiceGeneratorSample.doGenerate(routeControls, invoiceParam);
    		return true;
		}
		catch (ProcessCancelledException e)
		{
			return false;
		}
	}
	
	/**
	 * Returns list of Invoice IDs of sample invoices created for the given route controls
	 * @return					The list
	 * @throws ServerArchipelException 
	 */
	public List<Long> getSampleInvoicesForRouteControls(List<RouteControl> routeControls) throws ServerArchipelException
	{
	  return pdInvoiceHeader.getSampleInvoicesForRouteControls(routeControls);
	}
	
	/**
	 * Returns list of Route Controls of sample invoices
	 * @return The list
	 * @throws ServerArchipelException 
	 */
	public List<RouteControl> getCollectionForSampleInvoices(long minCustomerNumber, long maxCustomerNumber, long chainID, long masterAccountID, long deliveryDateDate) throws ServerArchipelException {
		return pdRouteControl.getCollectionForSampleInvoices(minCustomerNumber, maxCustomerNumber, chainID, masterAccountID, ABSDateUtils.fromLongToDate(deliveryDateDate));
	}
	
	/**
	 * Returns sample invoice with the given number
	 * @param nr				The invoice number
	 * @return 					Invoice header or null if not found
	 * @throws ServerArchipelException 
	 */
	public InvoiceHeader getSampleInvoiceHeaderByNumber(long nr) throws ServerArchipelException
	{
		// The 8 selects the document kind used for sample invoices in the invoice header data
		// layer.
		return pdInvoiceHeader.getDocumentHeaderByNumber(nr, 8);
	}
	
	/**
	 * Removes all sample invoices
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public void removeAllSampleInvoices() throws ServerArchipelException
	{
		pdInvoiceHeader.removeAllSampleInvoices();
	}
	
	/**
	 * Runs the whole chain of database scripts specific for the given invoice and customer
	 * @param pl						The callback progress
	 * @param invoiceHeader				The invoice
	 * @param languageCode				The client's language code 
	 * @param comment					Client comment
	 * @param reference					Client reference
	 * @return							True if the process has been run (false if cancelled by user)
	 * @throws ServerArchipelException 
	 */
	@AbsTransactional(doCommit = true)
	public boolean runInvoiceScript(CallbackObject pl, InvoiceHeader invoiceHeader, String languageCode, String reference, String comment, String filePath, char fileSeparatorFromClientEnv) throws ServerArchipelException{
		boolean result = false;
		
		ProxyCallbackProgressListener proxyPL = null;
		// Without a callback object no progress is reported, and the start and end calls below are
		// skipped.
		if (pl != null){
			proxyPL = new ProxyCallbackProgressListener(pl);
		}
		try 
		{
	        if (proxyPL != null){
	        	proxyPL.startProcess();
	        }
			// The script chain gets the wrapped listener, or null when the caller gave no
			// callback. Any other exception is handed to ExceptionHandlerServer after the result
			// is set to false.
			result =  Main.getBean(RunInvoiceDatabaseScripts.class).runInvoiceScript(proxyPL, invoiceHeader, languageCode, reference, comment, filePath, fileSeparatorFromClientEnv);
		}
		catch (ProcessCancelledException pce){
			// A user cancel is not an error: the method just reports false.
			result = false;
		}
		catch (Exception e){
			result = false;
			ExceptionHandlerServer.handle(e);
		}
		finally 
		{
			// The progress process is ended in every outcome, including cancel and failure, so the
			// client listener is never left waiting.
			if (proxyPL != null)
			{
				proxyPL.endProcess(getSession());
			}	
		}
		return result;
	}
	/**
	 * Returns assigned database scripts which should be run for invoice
	 * @param customerID	The customer ID
	 * @return				The list of assigned database scripts related to customer
	 * @throws ServerArchipelException 
	 */
	public List<DatabaseScript> getDatabaseScriptsForInvoice(long customerID) throws ServerArchipelException
	{
		return pdDatabaseScriptCustomer.getDatabaseScriptsForInvoice(customerID);
	}
	
	/**
	 * Returns currency for current business unit
	 * @return		The currency
	 * @throws ServerArchipelException 
	 */
	public Currency getCurrencyForCurrentBU() throws ServerArchipelException
	{
		// Needs a session with a current business unit set; the plant currency is looked up by
		// that unit's ID.
		return pdCurrency.getPlantCurrencyByBU(getSession().getCurrentBusinessUnit().getID());
	}
	
	/**
	 * Generates Down Payment down invoices
	 * @param pl					The callback object
	 * @param dialogCode			The dialog
	 * @param invoiceFrequency		The selected invoice frequency
	 * @param minCustomerNo			The minimum customer number
	 * @param maxCustomerNo			The maximum customer number
	 * @param allCustomers			True if for all customers
	 * @param lInvoiceDate			The invoice date
	 * @param lDownPaymentsDate		The down payments date
	 * @throws ServerArchipelException 
	 */
	public List<InvoiceHeader> generateDownPaymentInvoice(CallbackObject pl,
														  String dialogCode, 
														  InvoiceFrequency invoiceFrequency, 
														  long minCustomerNo, 
														  long maxCustomerNo, 
														  boolean allCustomers, 
														  long lInvoiceDate, 
														  long lDownPaymentsDate, 
														  BusinessUnit invoiceBU) throws ServerArchipelException
	{
		InvoiceGeneratorDownPayment invoiceGenerator = Main.getBean(InvoiceGeneratorDownPayment.class);
		Date downPaymentsDate = ABSDateUtils.fromLongToDate(lDownPaymentsDate);
		Date invoiceDate = ABSDateUtils.fromLongToDate(lInvoiceDate);
		
		// prepare and call invoice generator
		InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();
		dto.setCallbackobject(pl);
		dto.setInvoiceDate(invoiceDate);
		dto.setDownPaymentsDate(downPaymentsDate);
		dto.setInvoiceBU(invoiceBU);
		dto.setDialogcode(dialogCode);
		dto.setProcessingFileName("GenerateTestInvoices");
		// Customers come from the invoice business unit, frequency and customer number range, or
		// from all customers when allCustomers is set. The other arguments are passed as fixed
		// defaults.
		List<Customer> customers = invoiceGenerator.getCustomersToInvoice(invoiceBU, null, invoiceFrequency, minCustomerNo, maxCustomerNo,
			  allCustomers, false, 0, false, false, null);
		return invoiceGenerator.doGenerate(customers, dto);
	}
	/**
	 * Generates periodical invoices
	 * @param dto					Object with parameters for invoice generator
	 * @throws ServerArchipelException 
	 */
	
	public List<InvoiceHeader> generatePeriodicalInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException
	{
		InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
		// The flag is cleared so the shared DTO type is treated as a normal periodical run, not a
		// correction.
		dto.setCalledFromCreateCorrectionInvoice(false);
		// A null customer list leaves the selection to the generator, based on the DTO.
		return invoiceGenerator.doGenerate(null, dto);
	}
	
	public List generateCorrectionInvoice(
  		InvoiceParametersForPeriodicalInvoiceDTO dto
	) throws ServerArchipelException 
  	{
      InvoiceGeneratorForCorrections invoiceGenerator = Main.getBean(InvoiceGeneratorForCorrections.class);
      // Marks the run as a correction before generating. The generated list is dropped and callers
      // always get null.
      dto.setCalledFromCreateCorrectionInvoice(true);
      invoiceGenerator.doGenerate(null, dto);
      return null; //return not needed  
    }

	public List<BusinessUnit> getAllProcessingBUForCustomer(long customerID) throws ServerArchipelException
	{
		return pdCustomerActivities.getAllProcessingBUForCustomer(customerID);
	}
	
	public CustomerBillingComment loadInvoiceComment(long parentID) throws ServerArchipelException
	{
		return pdCustomerBillingComment.loadInvoiceComment(parentID);
	}
	@AbsTransactional(doCommit = true)
	public DTONumber getEbizWebFormURL(DTOCardPaymentRequest dtoCardPaymentRequest) throws WebPaymentProcessException
	{
		return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getEbizWebFormURL(dtoCardPaymentRequest);
	}

	public DTOCardPaymentInfo getPaymentInfo(DTOCardPaymentRequest dtoCardPaymentRequest) throws ServerArchipelException
	{
		// The gateway setting picks the provider: 1 uses the USAePay web processor and 3 uses
		// CardConnect. Any other value returns null.
		if (systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 1) {
			return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).getPaymentInfo(dtoCardPaymentRequest);
		}
		else if(systemSettingsAndModulesMgr.getIntSettingValue("CREDITCARDGATEWAY") == 3) {
			return	Main.getBean(ProcessPaymentFromWebForCardConnect.class).getPaymentInfo(dtoCardPaymentRequest);
		}
		return null;
	}
	
	@AbsTransactional(doCommit = true)
	public DTOPaymentInfo processEBIZPayment(Customer customer, long transactionLookupKey, long webUserId) throws ServerArchipelException
	{
		return	Main.getBean(ProcessCreditCardTransactionUSAEPayWeb.class).processEBIZPayment(customer, transactionLookupKey, webUserId);
	}
	
	@AbsTransactional(doCommit = true)
	public DTOPaymentInfo proceedToPaymentCardConnectFromWeb(DTOCardPaymentRequest dtoCardPaymentRequest, Customer customer) throws ServerArchipelException
	{
		return	Main.getBean(ProcessPaymentFromWebForCardConnect.class).proceedToPayment(dtoCardPaymentRequest, customer);
	}
	
	public int getNumberOfItemsScannedForReturn(long routeControlID) throws ServerArchipelException {
		return pdRouteTransaction.getNumberOfItemsScannedForReturn(routeControlID);
	}
	public int getNumberOfItemsProcessedForRouteReturns(long routeControlID) throws ServerArchipelException {
		return pdRouteReturns.getNumberOfItemsProcessedForRouteReturns(routeControlID);
	}
	public List<DTONumber> getDisplayedToScanProductsForRouteReturns(long routeControlID) throws ServerArchipelException{
		return pdRouteReturns.getDisplayedToScanProductsForRouteReturns(routeControlID);
	}
	public List<RouteControl> getRouteControlWithPAStatusImported(long drivingDate, long plantID, long depotID) throws ServerArchipelException{
		return pdRouteControl.getRouteControlWithPAStatusImported(ABSDateUtils.fromLongToDate(drivingDate), plantID, depotID);
	}
	
	@AbsTransactional(doCommit = true)
	public void updateRouteTransactionForRouteReturns(long routeTransactionId, int numberValue3) throws ServerArchipelException{
		pdRouteReturns.updateRouteTransactionForRouteReturns(routeTransactionId, numberValue3);
	}

	public List<DTOLossChargesMonitor> getCollectionForLossChargesMonitor(SelectionCriteria sc) throws ServerArchipelException
	{
	  return billingService.getCollectionForLossChargesMonitor(sc);
	}
	
	/**
	 * Cancels each given loss charge in turn. An empty list does nothing; a null list throws
	 * before any charge is touched.
	 */
	public void cancelLossCharges(List<DTOLossChargesMonitor> lossChargesMonitorDTOs) throws ServerArchipelException
	{
	  for (DTOLossChargesMonitor dto: lossChargesMonitorDTOs)
	  {
	  	// Each loss charge goes through the proxy so that cancelOneLossCharge runs in its own
	  	// REQUIRES_NEW transaction. A plain this-call would skip the proxy and its transaction
	  	// attribute. Each charge commits or fails on its own, and a failure stops the loop,
	  	// leaving the charges already cancelled committed.
	  	runThroughProxy(this).cancelOneLossCharge(dto);
	  }
  }
	/**
	 * Runs in a new transaction that is committed on return, separate from any transaction of the
	 * caller, so one cancelled charge stays cancelled even if a later one fails.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void cancelOneLossCharge(DTOLossChargesMonitor dtoLossChargesMonitor) throws ServerArchipelException
	{
		// call LossChargesService methods AFTER this method has started its new transaction 
	  LossChargesService service = Main.getBean(LossChargesService.class);
	  // Items are marked first and then handled by invoice line ID. Both calls and the column
	  // update below share this method's transaction.
	  service.markItemsChargedForLoss(dtoLossChargesMonitor);
	  service.ragOrMakeCOGItems(dtoLossChargesMonitor.getID());
	  
	  // record the cancelling user and time on the invoice line
	  HashMap<Object, Object> updateColumns = new HashMap<>();
	  // The cancelling user is the one bound to the current server session; the timestamp is the
	  // server's local time at the moment of cancelling.
	  updateColumns.put("LOSSRECHARGECANCELUSER_ID", ServerSessionMgr.getCurrentSysUserID());
	  updateColumns.put("LOSSRECHARGECANCELTIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
	  // Only the two cancel columns of the one INVOICELINE row matched by the DTO's invoice line
	  // ID are written.
	  helperService.updateColumns(
	  		"INVOICELINE",
	  		"INVOICELINE_ID",
	  		dtoLossChargesMonitor.getInvoiceLineID(),
	  		updateColumns
	  );
  }

	public CreditCardChargeSchedule getCustomerCCChargeSchedule(long customerID) throws ServerArchipelException 
	{
		return pdCreditCardChargeSchedule.getCustomerCCChargeSchedule(customerID);
	}

	@AbsTransactional(doCommit=true)
	public long createCustomerCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch)
			throws ServerArchipelException 
	{
		return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
	}

	@AbsTransactional(doCommit=true)
	public long enforceCreditCardChargeSchedule(long customerID, CreditCardChargeSchedule cccSch)
			throws ServerArchipelException 
	{
		int customerPaymentType = pdCustomer.getCustomerPaymentType(customerID);
		// only customers paying by payment types 2 or 12 get a charge schedule
		if ((customerPaymentType != 2) && (customerPaymentType != 12))
		{
			return 0;
		}
		return billingService.createCustomerCreditCardChargeSchedule(customerID, cccSch);
	}
	@AbsTransactional(doCommit = true)
	public ResponseDTO processNewCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
		return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processNewCard(creditCardDto, customerCreditCard); 
	}
	@AbsTransactional(doCommit = true)
	public ResponseDTO processTestCard(BillToCustomerDTO creditCardDto, CustomerCreditCard customerCreditCard) throws ServerArchipelException {
		return Main.getBean(ProcessCreditCardTransactionFreedomPay.class).processTestCard(creditCardDto, customerCreditCard);
	}
}
