package obvatia.bl.contract;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.InheritPriceListFromMAInterface;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.ProductGroupPerCustomer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ResValSchemePerPLPCReasonCode;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.customer.ContractTablePDHelper;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDefResidualValueScheme;
import obvatia.dal.customer.PDProductGroupPerCustomer;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDResValSchemePerPLPCReasonCode;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.containerbilling.PDGeneralContainerDelPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRentPrice;
import obvatia.dal.customer.containerbilling.PDGeneralContainerRetCredit;
import obvatia.dal.customer.serviceevent.PDGeneralServiceEventPrice;
import obvatia.dal.plant.PDBusinessUnitActivities;
import obvatia.dal.price.PDGeneralContainerRepPrice;
import obvatia.dal.price.PDGeneralEmblemPrice;
import obvatia.dal.price.PDGeneralInsurancePrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDGeneralRentPrice;
import obvatia.dal.price.PDGeneralRepairPrice;
import obvatia.dal.price.PDGeneralReplacementPrice;
import obvatia.dal.price.PDGeneralSalesPrice;
import obvatia.dal.price.PDGeneralSpecSizeChargePrice;
import obvatia.dal.price.PDGeneralSpecialChargePrice;
import obvatia.dal.price.PDGeneralWashPrice;
import obvatia.dal.price.PDGeneralWeightPrice;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

	private PDProductGroupPerCustomer pdProductGroupPerCustomer;
	private PDStandardDelivery pdStandardDelivery;
	private PDStandardDeliveryLine pdStandardDeliveryLine;
	private PDProductListPerCustomer pdProductListPerCustomer;
	private PDCustomer pdCustomer;
	private PDProduct pdProduct;
	private PDFinishingMethod pdFinishingMethod;
	private PDSizeDefinition pdSizeDefinition;
	private PDGeneralPriceList pdGeneralPriceList;
	private PDGeneralWashPrice pdGeneralWashPrice;
	private PDGeneralRentPrice pdGeneralRentPrice;
	private PDGeneralReplacementPrice pdGeneralReplacementPrice;
	private PDGeneralSalesPrice pdGeneralSalesPrice;
	private PDGeneralEmblemPrice pdGeneralEmblemPrice;
	private PDGeneralWeightPrice pdGeneralWeightPrice;
	private PDGeneralRepairPrice pdGeneralRepairPrice;
	private PDPriceListPerCustomer pdPriceListPerCustomer;
	private PDGeneralInsurancePrice pdGeneralInsurancePrice;
	private PDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	private PDDefResidualValueScheme pdDefResidualValueScheme;
	private PDCustomerActivities pdCustomerActivities;
	private PDBusinessUnitActivities pdBusinessUnitActivities;
	private PDProductGroup pdProductGroup;
	private PDContractCustomer pdCustomerContracts;
	private PDContract pdContract;
	private PDContractPriceList pdContractPriceList;
	private PDGeneralSpecialChargePrice pdGeneralSpecialChargePrice;
	private PDGeneralSpecSizeChargePrice pdGeneralSpecSizeChargePrice;
	private PDGeneralContainerRentPrice pdGeneralContainerRentPrice;
	private PDGeneralContainerDelPrice pdGeneralContainerDelPrice;
	private PDGeneralContainerRetCredit pdGeneralContainerRetCredit;
	private PDGeneralServiceEventPrice pdGeneralServiceEventPrice;
	private PDGeneralContainerRepPrice pdGeneralContainerRepPrice;
	
	@Override
	public List loadAllPriceLines(GeneralPriceList priceList, SelectionCriteria sc) throws ServerArchipelException{
		List generalPriceLines;
		// pick the price line store that matches the price list type
		switch (priceList.getPriceType()) {
			case 1:
				generalPriceLines = pdGeneralWashPrice.loadAll(priceList.getID(), sc);
			break;
			case 2:
				generalPriceLines = pdGeneralRentPrice.loadAll(priceList.getID(), sc);
			break;
			case 3:
				generalPriceLines = pdGeneralReplacementPrice.loadAll(priceList.getID(), sc);
			break;
			case 4:
				generalPriceLines = pdGeneralSalesPrice.loadAll(priceList.getID(), sc);
			break;
			case 5:
				generalPriceLines = pdGeneralWeightPrice.loadAll(priceList.getID(), sc);
			break;			
			case 6:
				generalPriceLines = pdGeneralRepairPrice.loadAll(priceList.getID(), sc);
			break;
			case 7:
				generalPriceLines = pdGeneralEmblemPrice.loadAll(priceList.getID(), sc);
			break;
			case 9:
				generalPriceLines = pdGeneralInsurancePrice.loadAll(priceList.getID(), sc);
			break;			
			case 10:
				generalPriceLines = pdGeneralSpecialChargePrice.loadAll(priceList.getID(), sc);
			break;
			case 12:
				generalPriceLines = pdGeneralSpecSizeChargePrice.loadAll(priceList.getID(), sc);
			break;
			case 13:
				generalPriceLines = pdGeneralContainerRentPrice.loadAll(priceList.getID(), sc);
			break;
			case 14:
				generalPriceLines = pdGeneralContainerDelPrice.loadAll(priceList.getID(), sc);
			break;
			case 15:
				generalPriceLines = pdGeneralContainerRetCredit.loadAll(priceList.getID(), sc);
			break;
			case 16:
				generalPriceLines = pdGeneralServiceEventPrice.loadAll(priceList.getID(), sc);
			break;
			case 17:
				generalPriceLines = pdGeneralContainerRepPrice.loadAll(priceList.getID(), sc);
			break;
			default:
				generalPriceLines = null;
			break;
		}
		return generalPriceLines;
	}

	public void inheritPriceListMA(CallbackObject pl, boolean firstCall, boolean commitSuccesFull, boolean rollback,
                                   PriceListPerCustomer priceListPerCustomerMA,PriceListPerCustomer priceListPerCustomer) throws ServerArchipelException {

		Main.getBean(InheritPriceListFromMAInterface.class).inheritPriceListMA(firstCall, commitSuccesFull, rollback,
				pl, priceListPerCustomerMA, priceListPerCustomer);

	}

	@Override
	@AbsTransactional(doCommit=true)
	public long addResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.create(resValSchemePerPLPCReasonCode);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void updateResValSchemePerPLPCReasonCode(ResValSchemePerPLPCReasonCode resValSchemePerPLPCReasonCode)
			throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.store(resValSchemePerPLPCReasonCode);
		
	}

	@Override
	public PersistentObject getResValSchemePerPLPCReasonCode(long id) throws ServerArchipelException {
		ResValSchemePerPLPCReasonCode obj = new ResValSchemePerPLPCReasonCode();
		obj.setID(id);
		pdResValSchemePerPLPCReasonCode.load(obj);
		return obj;
	}
	
	@Override
	public List<ResValSchemePerPLPCReasonCode> loadAllResValSchemePerPLPCReasonCode(long plpcID)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.loadAllResValSchemePerPLPCReasonCodes(plpcID);
	}

	@Override
	@AbsTransactional(doCommit=true)
	public void deleteResValSchemePerPLPCReasonCode(long id)
			throws ServerArchipelException {
		pdResValSchemePerPLPCReasonCode.remove(id);

	}

	@Override
	public ResidualValueScheme getResidualValSchemeForPLPCReasonCode(long resValSchemePerPLPCReasonCodeID, long reasonCodeID)
			throws ServerArchipelException {
		return pdResValSchemePerPLPCReasonCode.getResidualValSchemeForPLPCReasonCode(resValSchemePerPLPCReasonCodeID, reasonCodeID);
	}

	@Override
	public boolean isWashCOGPriceDefined() throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).isWashCOGPriceDefined();
	}

	@Override
	public List<Product> getAllProductsWithCOGPrice(long customerID, boolean filterForInternalCalcAndBatchJob)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllProductsWithCOGPrice(customerID,filterForInternalCalcAndBatchJob);
	}

	@Override
	public List<SizeDefinition> getAllSizesWithCOGPrice(long productID) throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllSizesWithCOGPrice(productID);
	}

	@Override
	public List<FinishingMethod> getAllFinMethodsWithCOGPrice(long productID, long sizeDefinitionID)
			throws ServerArchipelException {
		return Main.getBean(PricesPDHelper.class).getAllFinMethodsWithCOGPrice(productID, sizeDefinitionID);
	}

	@Override
	public List<ProductListPerCustomer> getAllProductListPerCustomer(long customerID, List<Integer> merchanType, List<Integer> billType, boolean filterForInternalCalcAndBatchJob) throws ServerArchipelException {
		return pdProductListPerCustomer.getAllProductListPerCustomer(customerID, merchanType, billType, filterForInternalCalcAndBatchJob);
	}

	/**
	 * Adds a new uniquely coded plpc for a customer with the below parameters, and makes sure the
	 * product group and the activity of the product are linked to the customer.
	 * Some values needed are taken from configuration.
	 * 
	 * @param customerID
	 * @param productID
	 * @param sizeDefinitionID
	 * @param finishingMethodID
	 * @return the new plpc.
	 * @throws ServerArchipelException if no business unit activity is defined for the product's activity
	 */
	@Override
	@AbsTransactional(doCommit=true)
	public ProductListPerCustomer createPLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
		
		Date date = Date.valueOf(LocalDate.now());
		
		Customer customer = new Customer(customerID);
		pdCustomer.loadInfo(customer);

		Product product = new Product(productID);
		pdProduct.loadInfo(product);
		
		//fill in product group
		pdProductGroup.loadInfo(product.getProductGroup());
		
		ProductListPerCustomer plpc = new ProductListPerCustomer();

		//setting customer info in plpc
		plpc.setCustomer(customer);
		
		//setting product info in plpc
		plpc.setProduct(product);
		
		//setting sizeDefinition info in plpc
		SizeDefinition sizeDefinition = new SizeDefinition(sizeDefinitionID);
		pdSizeDefinition.loadInfo(sizeDefinition);
		plpc.setSizeDefinition(sizeDefinition);
		
		// setting finishingMethod info in plpc
		FinishingMethod finishingMethod = new FinishingMethod(finishingMethodID);
		pdFinishingMethod.loadInfo(finishingMethod);
		plpc.setFinishingMethod(finishingMethod);
		
		// setting other information for plpc
		plpc.setDateActive(date);
		plpc.setDateInactive(ABSDateUtils.getABSMaxDate());
		plpc.setCodeUniquely(true);
		plpc.setBillingMethod(4);
		plpc.setDelayedEvenExchange(customer.getReturnGarments());
		plpc.setCustomerRelated(customer.getCustomerRelated()!=0);
		
		//setting residual value information for plpc
		long rvsID = pdDefResidualValueScheme.getDefaultResidualValueID(customer.getMarketSegment().getID(), product.getProductGroup().getID());
		if (rvsID>0) plpc.setResidualValueScheme(new ResidualValueScheme(rvsID));
		
		//setting onSiteInventory & other fields for plpc
		plpc.setOnSiteInventoryCount(false);
		plpc.setPercentageAfterDepreciation(0);
		plpc.setSoilCountMethod(0);
		plpc.setInventoryBillingType(1);
		plpc.setReturnStockAllowed(false);
		plpc.setChargeWashesOnlyForCOG(3);
		
		// create a new plpc and store it
		pdProductListPerCustomer.create(plpc);
		
		//setting and storing product group per customer
		ProductGroupPerCustomer pgpc = new ProductGroupPerCustomer();
		pgpc.setCustomer(customer);
		pgpc.setProductGroup(product.getProductGroup());
		try {
			pdProductGroupPerCustomer.loadInfo(pgpc,false);
		} catch (NoDataFoundException ndfe) {
			pgpc.setActive(true);
			pdProductGroupPerCustomer.create(pgpc);
		}
		
		//setting and storing activity per customer
		CustomerActivities ca = new CustomerActivities();
		ca.setCustomer(customer);
		ca.setActivity(product.getProductGroup().getActivity());
		ca.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		try {
			pdCustomerActivities.loadInfo(ca);
		} catch (NoDataFoundException ndfe) {
			BusinessUnitActivities bua = (BusinessUnitActivities)pdBusinessUnitActivities.loadBUA(product.getProductGroup().getActivity().getID(), getSession().getCurrentBusinessUnit().getID());
			if (bua!=null) {
				ca.setInvoiceBusinessUnit(bua.getInvoicedbyBussinesUnit());
				ca.setCutOffDate(null);
				ca.setFinalInvoiceCreated(false);
				pdCustomerActivities.create(ca);				
			} else throw new ServerArchipelException("Plpc not created, business unit activity not defined for activity ID "+product.getProductGroup().getActivity().getID(), ndfe);
		}
		
		pdProductListPerCustomer.load(plpc);
		
		//creating the cog per contact right after the creation of new plpc if the contact manager module is enabled and the business unit is set up for it
		if (contractService.hasModuleContactManager()) {
			BusinessUnit businessUnit = getSession().getCurrentBusinessUnit();
			if (businessUnit.getCreateContactCOG() == 2 || businessUnit.getCreateContactCOG() == 3) {
				billingService.createContactForSoilCount(plpc.getCustomer(), date, plpc.getProduct().getCode(), 
						plpc.getSizeDefinition().getCode(), plpc.getFinishingMethod().getCode(), 1, 1);	
			}
		}
		
		return plpc;
	}

	// ******** StandardDelivery ********

	/** Retrieve min info of standard delivery, its min fields needed in web:
	 *  id, deliveryPointID, customerID, all standard delivery history lines with products:
	 *  product code and description.
	 */
	@Override
	public PersistentObject getStandardDeliveryMinInfoForWeb(long id, WebLanguagesDTO webLanguagesDTO, boolean onlyForNormStock) throws ServerArchipelException {
		Date cDate = Date.valueOf(LocalDate.now());

		// standard del
		StandardDelivery standardDelivery = (StandardDelivery)pdStandardDelivery.getStandardDeliveryMinInfoForWeb(id);
		
		// load the del lines with their products
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(id);
		sdlLoadDTO.setDate(cDate);
		sdlLoadDTO.setWebUserLanguageID(webLanguagesDTO.getWebUserLanguageID());
		sdlLoadDTO.setWebUserPlantLanguageID(webLanguagesDTO.getWebUserPlantLanguageID());
		sdlLoadDTO.setEndPLPC(true);
		sdlLoadDTO.setFromWeb(true);
		
		standardDelivery.setAllStandardDeliveryHistories(pdStandardDeliveryLine.loadAll(sdlLoadDTO));
		
		if (standardDelivery.getAllStandardDeliveryHistories()!=null) {
			Iterator it = standardDelivery.getAllStandardDeliveryHistories().iterator();
			StandardDeliveryLine sdl = null;
			ProductListPerCustomer plpc = null;
			while (it.hasNext()) {
				sdl = (StandardDeliveryLine)it.next();
				
				// if only norm stock order is requested then remove the delivery PCs with order method different from norm stock
				if (onlyForNormStock && sdl.getProductListPerDistrPoint().getOrderingMethod()!=1) {
					it.remove();
					continue;
				}
				
				if (sdl.getProductListPerCustomerID()>0) {
					plpc = new ProductListPerCustomer(sdl.getProductListPerCustomerID());
					pdProductListPerCustomer.loadInfo(plpc);
				} else {
					plpc = pdProductListPerCustomer.getProductListPerCustomer(
							cDate, 
							standardDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), 
							sdl.getProductListPerDistrPoint().getProduct().getID(),
							sdl.getProductListPerDistrPoint().getSizeDefinition().getID(),
							sdl.getProductListPerDistrPoint().getFinishingMethod().getID());
				}
				
				if (plpc!=null) {
					if (plpc.getCustomCode()!=null) {
						sdl.getProductListPerDistrPoint().getProduct().setCode(plpc.getCustomCode());
					}
					if (plpc.getCustomDescription()!=null) {
						sdl.getProductListPerDistrPoint().getProduct().removeAllDescriptions();
						sdl.getProductListPerDistrPoint().getProduct().addDescription(
								new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserLanguageID()), plpc.getCustomDescription()));		
						sdl.getProductListPerDistrPoint().getProduct().addDescription(
								new DescriptionObject('X', new Language(webLanguagesDTO.getWebUserPlantLanguageID()), plpc.getCustomDescription()));		
					}
				}	
			}

			if (onlyForNormStock) {
				List allLines = standardDelivery.getAllStandardDeliveryHistories();
				if (allLines == null) allLines = new ArrayList<StandardDeliveryLine>();
				List<Long> newLines = new ArrayList<Long>();
				it = allLines.iterator();
				while (it.hasNext()) {
					sdl = (StandardDeliveryLine)it.next();
					if (newLines.contains(sdl.getProductListPerDistrPoint().getID())) {
						it.remove();//here the standard delivery line is removed
					} else {
						newLines.add(sdl.getProductListPerDistrPoint().getID());
					}
				}
				if (allLines.isEmpty()) allLines = null;
				standardDelivery.setAllStandardDeliveryHistories(allLines);
			}
		}
		return standardDelivery;
	}


	@Override
	public boolean isPLPCUniqueCoded(long customerID) throws ServerArchipelException {
		return pdProductListPerCustomer.isPLPCUniqueCoded(customerID);
	}

	@Override
	public List<ContractCustomer> loadAllContractCustomers(long customerID, boolean onlyShowActive) throws ServerArchipelException {
		return pdCustomerContracts.loadAll(customerID, onlyShowActive);
	}

	@Override
	public List<Contract> loadAllAvailableContracts(SelectionCriteria sc, int filterBy, String value,
			long currentCustomerID, long loggedInCustomerID) throws ServerArchipelException{
		return pdCustomerContracts.loadAllAvailableContracts(sc, filterBy, value, currentCustomerID, loggedInCustomerID);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void storeAllContractCustomer(long customerID, List<ContractCustomer> contracts) throws ServerArchipelException {
		pdCustomerContracts.storeContractCustomer(contracts);
	}

	@Override
	@AbsTransactional (doCommit = true)
	public void putEndDateOnCustPriceLists(ContractCustomer contractCust, boolean insertEndDate) throws ServerArchipelException {
		pdCustomerContracts.putEndDateOnCustPriceLists(contractCust, insertEndDate);
	}
	
	@Override
	public List getAllContractsForSearchFieldTable(SelectionCriteria sc) throws ServerArchipelException {
		ContractTablePDHelper pdContractTableHelper = Main.getBean(ContractTablePDHelper.class);
		return pdContractTableHelper.dynamicGetCollectionForSearchField(sc);
	}

	@Override
	public PersistentObject getContract(long id) throws ServerArchipelException {
		Contract contract = new Contract();
		contract.setID(id);
		pdContract.load(contract);
		return contract;
	}

	@Override
	public List<GeneralPriceList> getAllGeneralPriceListsForCombo_MA(SelectionCriteria sc) throws ServerArchipelException {
		List<GeneralPriceList> genPriceLists = pdGeneralPriceList.getCollectionForCombo_MAManagement(sc);
		return genPriceLists;
	}

	@Override
	public List<ContractPriceList> getAllContractPriceLists(long generalPriceListID) throws ServerArchipelException{
		return pdContractPriceList.getAllContractPriceLists(generalPriceListID);
	}

	@Override
	public boolean isProductDefinedInCustomerContract(long productID, long customerID) throws ServerArchipelException {
		return pdContractPriceList.isProductDefinedInCustomerContract(productID, customerID);
	}

	@Override
	public boolean isProductDefinedInPriceListPerCustomer(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
			throws ServerArchipelException {
		return pdPriceListPerCustomer.isProductDefinedInPriceListPerCustomer(customerID, productID, sizeDefinitionID, finishingMethodID);
	}

	@Override
	public List<GeneralPriceList> getContractPriceLists(SelectionCriteria sc,  long contractID) throws ServerArchipelException {
		return contractService.getContractPriceLists(sc, contractID);
	}
}
