package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerExtraInfo;
import obvatia.bl.customer.FreeOfChargeAdjustment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractComponentGrmCharges;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerBrand;
import obvatia.dal.contract.PDContractCustomerQM;
import obvatia.dal.contract.PDContractEmbTemp;
import obvatia.dal.contract.PDContractPrimaryToSecLink;
import obvatia.dal.contract.PDContractProduct;
import obvatia.dal.contract.PDContractProductBrand;
import obvatia.dal.contract.PDContractProductPLPC;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractWearerFunction;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDFreeOfChargeAdjustment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dto.contract.DTOCompliancyProductAttributes;
import obvatia.dto.contract.DTOContractPONumber;
import obvatia.dto.contract.DTOContractProductPLPC;
import obvatia.dto.contract.DTOContractPurchaseOrderUsage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
/**
 * Component used to handle all Contract domain logic.
 */
public class ContractMgr extends GenericManager implements IContractMgr{

	private ContractPurchaseOrderService contractPurchaseOrderService;

	/* Persistency Delegates */
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDFinishingMethod pdFinishingMethod;
	private PDFreeOfChargeAdjustment pdFreeOfChargeAdjustment;
	private PDContract pdContract;
	private PDContractCustomer pdContractCustomer;
	private PDContractPurchaseOrder pdContractPurchaseOrder;
	private PDContractProduct pdContractProduct;
	private PDContractProductPLPC pdContractProductPLPC;
	private PDContractComponentGrmCharges pdContractComponentGrmCharges;
	private PDRouteTransaction pdRouteTransaction;
	private PDContractPrimaryToSecLink pdContractPrimaryToSecLink;
	private PDContractProductBrand pdContractProductBrand;
	private PDContractCustomerBrand pdContractCustomerBrand;
	private PDContractEmbTemp pdContractEmbTemp;
	private PDContractWearerFunction pdContractWearerFunction;
	private PDContractCustomerQM pdContractCustomerQM;
    private PDCustomerExtraInfo pdCustomerExtraInfo;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;



	/**
	 * Add new Customer to an existing Contract
	 *
	 * @param pl
	 * @param contract
	 * @param customer
	 * @param dfStartDateLong
	 * @param dfEndDateLong
	 * @param rbCopyPOSelected
	 * @param contractPurchaseOrders
	 * @param rbCopyPriceListSelected
	 * @param contractPriceLists
	 * @param rbCopyProductSelected
	 * @param contractProductIDs
	 *
	 * @throws ServerArchipelException
	 */
    public void processAddCustomerToContract(CallbackObject pl, Contract contract, Customer customer, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, List<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, List<ContractPriceList> contractPriceLists, int rbCopyProductSelected, List<Long> contractProductIDs) throws ServerArchipelException {
        //prepare the "add customer" process object
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl,contract,List.of(new ContractCustomer(customer)), null, dfStartDateLong, dfEndDateLong, rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected, contractProductIDs, 1, null, 1, null, 1, null,false);
        processAddCustomerToContract.doProcess();
    }

    public void processAddCustomersToContract(CallbackObject pl, Contract contract, List<ContractCustomer> contractCustomers, ContractBrand contractBrand, long dfStartDateLong, long dfEndDateLong, int rbCopyPOSelected, List<ContractPurchaseOrder> contractPurchaseOrders, int rbCopyPriceListSelected, List<ContractPriceList> contractPriceLists, int rbCopyProductSelected, List<Long> contractProductIDs, int rbCopyEmblemTemplatesSelected, List<Long> contractEmblemTemplatesIDs, int rbContractWearerFunctions, List<ContractWearerFunction> selectedContractWearerFunctions, int specialChargesCopySelection, List<Long> specialChargesToCopy) throws ServerArchipelException {
        //prepare the "add customer" process object
        ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
        processAddCustomerToContract.initialize(pl, contract, contractCustomers, contractBrand, dfStartDateLong, dfEndDateLong, rbCopyPOSelected, contractPurchaseOrders, rbCopyPriceListSelected, contractPriceLists, rbCopyProductSelected, contractProductIDs, rbCopyEmblemTemplatesSelected, contractEmblemTemplatesIDs, rbContractWearerFunctions, selectedContractWearerFunctions, specialChargesCopySelection, specialChargesToCopy, false);
        processAddCustomerToContract.doProcess();
    }

	/**
	 * Process Add PLPC
	 *
	 * @param pl
	 * @param contract
	 * @param cbCopyPrices
	 * @param rbCopyProductSelected
	 * @param contractProductIDs
	 * @param createNew
	 *
	 * @throws ServerArchipelException
	 */
	public void processAddProductsToContract(CallbackObject pl, Contract contract, boolean cbCopyPrices, int rbCopyProductSelected, List<Long> contractProductIDs, boolean createNew) throws ServerArchipelException
	{
		// create a processing object based on the above information
		ProcessAddPLPCToContract processAddPLPCToContract = Main.getBean(ProcessAddPLPCToContract.class);
		processAddPLPCToContract.initialize(pl, contract, cbCopyPrices, rbCopyProductSelected, contractProductIDs, createNew);

		// call the actual processing code
		processAddPLPCToContract.doProcess();
	}

    /**
    *
    * Add a contract product to the given customers, each customer in its own transaction
    *
    * @param pl
    * @param contractProduct
    * @param contractCustomers
    * @throws ServerArchipelException
    */
   public void processAddProductToCustomers(CallbackObject pl, ContractProduct contractProduct, List<ContractCustomer> contractCustomers) throws ServerArchipelException {
       ABSResourceBundle res = getResourceBundle("ContractComponents_Res");
       ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
       try {
           proxyPL.startProcess();
           proxyPL.setNoOfUnitsBar(contractCustomers.size());

           ProcessAddCustomerToContract processAddCustomerToContract = Main.getBean(ProcessAddCustomerToContract.class);
           processAddCustomerToContract.readSystemSettingsAndModules();

           proxyPL.setMessage(res.getString("msgAddingContractProduct") + " " + contractProduct.getProduct().getCode());

           //we pass -1 because we want all the parts of the contract product
           Map<ContractProduct, List<IContractProduct>> contractProductParts = pdContractProduct.getContractProductsForCopyPLPC(contractProduct.getContract().getID(), List.of(contractProduct.getID()), false, -1l);

           boolean hasMerchandiseBuyOutCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.MERCHANDISEBUYOUTCHARGE);
           boolean hasWearerInventoryControl = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERINVENTORYCONTROL);

           for (ContractCustomer contractCustomer : contractCustomers) {
               try {
                   pdCustomer.loadInfo(contractCustomer.getCustomer());
                   if (hasMerchandiseBuyOutCharge || hasWearerInventoryControl) {
                       if (contractCustomer.getCustomer().getCustomerExtraInfo() == null) {
                           contractCustomer.getCustomer().setCustomerExtraInfo(new CustomerExtraInfo(contractCustomer.getCustomer().getID()));
                       }
                       pdCustomerExtraInfo.loadAttributesForContractCopy(contractCustomer.getCustomer().getCustomerExtraInfo());
                   }
                   this.runThroughProxy(this).addProductToOneCustomer(contractProduct, res, proxyPL, processAddCustomerToContract, contractProductParts, contractCustomer);
               } catch (Exception e) {
                   proxyPL.setErrorMessage(e.getMessage());
                   ExceptionHandlerServer.handleWithLogOnly(e, "Error");
               }
               proxyPL.incrementBar();
           }
       } catch (ProcessCancelledException e) {
           if (proxyPL != null) {
               proxyPL.setErrorMessage(e.getMessage());
           }
           ExceptionHandlerServer.handle(e);
       } finally {
           if (proxyPL != null) {
               proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
           }
       }
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void addProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract, Map<ContractProduct, List<IContractProduct>> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
       //persist the list to DB
       proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());

       List<IContractProduct> productParts = contractProductParts.get(contractProduct);
       processAddCustomerToContract.copyListIfNecessary(contractProduct, processAddCustomerToContract, contractCustomer,  productParts, contractService);
       Main.getBean(AddContractProductToCustomerProcess.class).createAndInsertToDBProductListPerCustomer(contractProduct, productParts, contractCustomer, false, res, proxyPL);
   }

   @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
   public void updateProductToOneCustomer(ContractProduct contractProduct, ABSResourceBundle res, ProxyCallbackProgressListener proxyPL, ProcessAddCustomerToContract processAddCustomerToContract, List<IContractProduct> contractProductParts, ContractCustomer contractCustomer) throws ServerArchipelException {
       proxyPL.setMessage(res.getString("msgCustomer") + " " + contractCustomer.getCustomer().getNumber());
       try {
           processAddCustomerToContract.updatePLPCForContractProduct(contractProduct, contractProductParts, contractCustomer, res, proxyPL);
       } catch (Exception e) {
           proxyPL.setErrorMessage(e.getMessage());
           ExceptionHandlerServer.handleWithLogOnly(e, "Error");
       }
   }

	/**
	 * Retrieves the active contract for a product list per customer.
	 *
	 * @param productListPerCustomerID
	 * @return the active contract for a product list per customer.
	 * @throws ServerArchipelException
	 */
	public ContractProduct getActiveContractForPLPC(long productListPerCustomerID) throws ServerArchipelException {
		return pdContractProduct.getActiveContractForPLPC(productListPerCustomerID);
	}

	 /**
     * Retrieves the compliancy rules for a single specific contract attribute, on Contract Product level.
     *
     * @param contractID
     * @param contractProductID
     * @return
     * @throws ServerArchipelException
     */
	public Map<Integer, DTOCompliancyProductAttributes> getComplianceRulesForContractAttribute(long contractID, long contractProductID) throws ServerArchipelException{
		return contractService.getComplianceRulesForContractAttribute(contractID, contractProductID);
	}

	/**
	 * Retrieves the products that are not covered by a contract, for a given contract.
	 *
	 * @param contractID
	 * @return
	 * @throws ServerArchipelException
	 */
	public List<DTOContractProductPLPC> getNonContractProducts(long contractID) throws ServerArchipelException {
		return pdContractProductPLPC.getNonContractProducts(contractID);
	}

	/**
     * gets all customers which can be added to a Contract
     * @param contractID
     * @param currencyID
     * @param nationalAccountID
     * @param chainID
     * @param customerName
     * @param customerNumber
     * @param fromStartDate
     * @return
     * @throws ServerArchipelException
     */
    public List<ContractCustomer> getAvailableCustomersForAddingToContract(long contractID, long currencyID, long nationalAccountID, long chainID, String customerName, long customerNumber, long fromStartDate) throws ServerArchipelException{
        return contractService.getAvailableCustomersForAddingToPrimaryContract(contractID, currencyID ,  nationalAccountID, chainID, customerName, customerNumber, ABSDateUtils.fromLongToDate(fromStartDate));
    }
	/**
	 * Checks whether a customer's active contract(s) permit products in accounts that are not covered by a contract.
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractAllowNotContractProductsForPLPC(long customerID) throws ServerArchipelException {
		return pdContract.isContractAllowNotContractProductsForPLPC(customerID);
	}

	/**
	 *
	 * @param beforeDate start date of the period for which the new assignment is created
	 * @param plpdID the plpc for which the new assignment is created
	 * @return the date the reference contract has ended, or -999 when there is none
	 */
	public long getExpirationDateOfReferenceContract(long beforeDate, long plpdID) throws ServerArchipelException{
		Date adjDate = pdFreeOfChargeAdjustment.getExpirationDateOfReferenceContract(ABSDateUtils.fromLongToDate(beforeDate), plpdID);
		//default return value
		if(adjDate == null){
			return -999L;
		}
		return ABSDateUtils.fromDateToLong(adjDate);
	}

    public FreeOfChargeAdjustment getFreeOfChargeAdjustment(int adjustmentType, long plpdID, long fcaID) throws ServerArchipelException {
        return pdFreeOfChargeAdjustment.getFreeOfChargeAdjustment(adjustmentType, plpdID, fcaID);
    }

    /**
     * Tries to find if there is an existing FreeOfChargeAdjustment of type 1 or 4 for a plpc at a certain time
     * @param adjustmentDate
     * @param plpdID
     * @return
     */
    public boolean existsFreeOfChargeAdjustmentType1or4(long adjustmentDate, long plpdID) throws ServerArchipelException {
       return pdFreeOfChargeAdjustment.existsFreeOfChargeAdjustmentType1or4(ABSDateUtils.fromLongToDate(adjustmentDate) , plpdID);
    }

	@AbsTransactional(doCommit = true)
	/**
	 * Mark route transactions as "Approved".
	 */
	public void approveRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
		pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 1);
	}
	
	public Contract getPrimaryContract(long secondaryId) throws ServerArchipelException{
		return pdContractPrimaryToSecLink.getPrimaryContract(secondaryId);
	}

    public boolean existCustomersLinkedToContract(long contractId) throws ServerArchipelException{
        return pdContractCustomer.existCustomersLinkedToContract(contractId);
    }

    @AbsTransactional(doCommit = true)
    /**
     * Mark route transactions as "Rejected".
     */
    public void rejectRouteTransactions(List<RouteTransaction> routeTransactions) throws ServerArchipelException {
        pdRouteTransaction.updateRouteTransactionsApprovalStatus(routeTransactions, 2);
    }
    
    @AbsTransactional(doCommit = true)
    public void actionsAfterCreateFromDialog(FreeOfChargeAdjustment fca) throws ServerArchipelException{
        pdFreeOfChargeAdjustment.actionsAfterCreateFromDialog(fca);
    }

    public List<ContractDTO> getSecondaryContractsPerContract(SelectionCriteria sc) throws ServerArchipelException{
        return contractService.getSecondaryContracts(sc);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponents(PersistentObject component) throws ServerArchipelException{
        contractService.storeContractComponents(component);
    }

    /**
     * Confirm changes into a ContractBillingComments
     *
     * @param component ContractsBillingComments
     * @throws ServerArchipelException ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void storeContractBillingComments(ContractBillingComments component) throws ServerArchipelException {
        contractService.storeContractBillingComments(component);
    }

    @AbsTransactional(doCommit = true)
    public void terminateContract(CallbackObject pl, Contract contract, long lostReasonCodeID, long lostCompetitorID, long newTerminationDateLong, boolean shouldTerminateComponents) throws ServerArchipelException {
        contractService.terminateContract(pl, contract, lostReasonCodeID, lostCompetitorID, newTerminationDateLong, shouldTerminateComponents);
    }

    @AbsTransactional(doCommit = true)
    public void extendContract(CallbackObject pl, Contract contract, long contractEndDateLong, int newDuration, long newEndDateLong, long newRenegotiatedDateLong) throws ServerArchipelException {
        contractService.extendContract(pl, null, contract, contractEndDateLong, newDuration, newEndDateLong, newRenegotiatedDateLong);
    }

    @AbsTransactional(doCommit = true)
    public void createContractComponents(PersistentObject component) throws ServerArchipelException {
        contractService.createContractComponents(component);
    }

    public List<DTOContractPurchaseOrderUsage> getCollectionForContractPurchaseOrderUsage(long contractPurchaseOrderID) throws ServerArchipelException {
        return pdContractPurchaseOrder.getCollectionForContractPurchaseOrderUsage(contractPurchaseOrderID);
    }

    @AbsTransactional(doCommit = true)
    public void changeContractPO(HashMap<DTOContractPONumber, DTOContractPONumber> contractPoList, long invoiceHeaderID, String invoiceNumber, long invoiceStatus, String parentDialog) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPO(contractPoList, invoiceHeaderID, invoiceNumber, invoiceStatus, parentDialog);
    }

    @AbsTransactional(doCommit = true)
    public void changeContractPOOnMultipleInvoices(DTOContractPONumber oldContractPurchaseOrder, DTOContractPONumber newContractPurchaseOrder, List<DTOContractPurchaseOrderUsage> selectedInvoicesIds) throws ServerArchipelException {
        contractPurchaseOrderService.changeContractPOOnMultipleInvoices(oldContractPurchaseOrder, newContractPurchaseOrder, selectedInvoicesIds);
    }

    public List<DTOContractPONumber> getAllCPOsLinkedToInvoiceIncludingBlank(long invoiceHeaderID, long customerID, long invoiceNumber, long lInvoiceDate) throws ServerArchipelException {
        return contractPurchaseOrderService.getAllCPOsLinkedToInvoiceIncludingBlank(invoiceHeaderID, customerID, invoiceNumber, lInvoiceDate);
    }

    public boolean isContractAllowNonContractProducts(long customerID) throws ServerArchipelException {
        return pdContract.isContractAllowNonContractProducts(customerID);
    }

	/**
	 * Return true if the non contract embTemp is not allowed
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractNotAllowNonContractEmbTemp(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowNonContractEmbTemp(customerID);
	}

	/**
	 * Return true if the contract does not allow non contract wearer function
	 *
	 * @param customerID
	 * @return
	 */
	public boolean isContractNotAllowNonContractWearerFunc(long customerID) throws ServerArchipelException {
		return pdContract.isContractNotAllowNonContractWearerFunc(customerID);
	}

    public List<ContractProductBrand> getAvailableContractProductsForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractProductBrand.getAvailableContractProductsForBrand(contractID, brandID);
    }

    public List<ContractCustomerBrand> getAvailableContractCustomersForBrand(long contractID, long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.getAvailableContractCustomersForBrand(contractID, brandID);
    }

    public List<ContractCustomerQM> getAvailableContractCustomersForQM(long contractID, long brandID) throws ServerArchipelException {
        return pdContractCustomerQM.getAvailableContractCustomersForQM(contractID, brandID);
    }

    public boolean existCustomersUsingBrand(long brandID) throws ServerArchipelException {
        return pdContractCustomerBrand.existCustomersUsingBrand(brandID);
    }

    /**
     * Checks whether the customer's products for the given contract products belong to the brand or are brandless.
     *
     * @param customerID
     * @param contractID
     * @param contractProductIDs
     */
    public boolean checkIfCustomerProductsAreInThisBrandOrBrandLess(long customerID, long contractID, List<Long> contractProductIDs) throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomerProductsAreInThisBrandOrBrandLess(customerID, contractID, contractProductIDs);
    }

    public boolean checkIfCustomersHavePLPCForThisContractProduct(ContractProductBrand contractProductBrand, List<Long> contractCustomersIDs) throws ServerArchipelException {
        return pdContractCustomerBrand.checkIfCustomersHavePLPCForThisContractProduct(contractProductBrand, contractCustomersIDs);
    }

    public boolean customerHasBrandedContract(long customerID) throws ServerArchipelException {
        return pdContract.customerHasBrandedContract(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponentsForEmblemTemplates(long contractID, boolean allowNonContractEmbTemp) throws ServerArchipelException {
        pdContract.updateContractForEmblemTemplate(contractID, allowNonContractEmbTemp);
    }

    public List<ContractEmbTemp> getAvailableContractEmblemTemplates(long contractID) throws ServerArchipelException {
        return pdContractEmbTemp.getAvailableContractEmblemTemplates(contractID);
    }

    public boolean existsEmblemTemplateUsingWorkOrder(long id) throws ServerArchipelException {
        return pdContractEmbTemp.existsEmblemTemplateUsingWorkOrder(id);
    }

    @AbsTransactional(doCommit = true)
    public void storeContractComponentsForWearerFunctions(long contractID, boolean allowNonContractWearerFunction) throws ServerArchipelException {
        pdContract.updateContractForWearerFunctions(contractID, allowNonContractWearerFunction);
    }

    public List<Product> getAvailableMerchandiseGarmentsForContract(long contractID) throws ServerArchipelException {
        int contractGarmentRentSpecification = pdContractComponentGrmCharges.getContractGarmentRentSpecification(contractID);

        return pdProduct.getAvailableMerchandiseGarmentsForContract(contractID, contractGarmentRentSpecification);
    }

    public List<FinishingMethod> getAvailableFinishingMethodsForContractProduct(long contractID, long productID) throws ServerArchipelException {
        return pdFinishingMethod.getAvailableFinishingMethodsForContractProduct(contractID, productID);
    }

    public List<ContractWearerFunction> getAvailableContractWearerFunctions(long contractID) throws ServerArchipelException {
        return pdContractWearerFunction.getAvailableContractWearerFunctions(contractID);
    }

    /**
    * Returns true if exists at least 1 contract compliancy rule for this customer and the contract attribute, with a Billing Comment check, and true for this rule.
    * Returns false if there are no compliancy rules with billing comment check true (not active), or if there is no rule for that customer and that contract attribute.
    *
    * @param customerId
    * @param contractAttributeId
    * @param customerBillingCommentType
    * @return boolean - exists a correlation or not
    * @throws ServerArchipelException
    */
    public boolean isCommentFromContractCompliancyRuleBased(long customerId, long contractAttributeId, int customerBillingCommentType) throws ServerArchipelException{
        return pdContract.isCommentFromContractCompliancyRuleBased(customerId, contractAttributeId, customerBillingCommentType);
    }

}
