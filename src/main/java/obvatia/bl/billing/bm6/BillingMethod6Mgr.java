/*
 * Transactional facade for BM6 product, plant and contract settings, history and compliancy. Most
 * methods hand their arguments unchanged to BM6Service, or to a persistence class for the contract
 * compliancy and residual value queries. The class-level AbsTransactional covers every method; the
 * create and store methods add doCommit, and the weekly usage recalculation runs in its own
 * committed transaction. Two methods do their own work. getBM6ProductdsForCustomer assembles a map
 * of a customer's BM6 weekly usage rows together with distribution points and standard deliveries.
 * callRecalculationAndGetPlpcBM6Info stores a new weekly usage, triggers the recalculations and
 * rereads the row.
 */
package obvatia.bl.billing.bm6;

import obvatia.bl.GenericManager;
import obvatia.bl.billing.BM6WeeklyUsageManagement;
import obvatia.bl.billing.PLPCBM6;
import obvatia.bl.billing.PLPCBM6History;
import obvatia.bl.customer.CustomerService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDelivery;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.bm6.PDContractProductBM6;
import obvatia.dal.billing.bm6.PDPLPCBM6;
import obvatia.dal.contract.PDContractProductAddBilling;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ServerArchipelException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class BillingMethod6Mgr extends GenericManager implements IBillingMethod6Mgr {
	
	/**
	 * Answers the contract compliancy and BM6 customer filter queries directly, without going
	 * through BM6Service.
	 */
	private PDContractProductBM6 pdContractProductBM6;
	
	private PDContractProductAddBilling pdContractProductAddBilling;
	
	/**
	 * Reads and writes PLPCBM6 rows: the customer's weekly usage list, and the load and store
	 * around a recalculation.
	 */
	private PDPLPCBM6 pdplpcBM6;
	
	private PDStandardDelivery pdStandardDelivery;
	
	/**
	 * Runs both recalculation calls after a weekly usage change.
	 */
	private PDProductListPerCustomer pdProductListPerCustomer;

	/**
	 * Receives most calls with their arguments unchanged.
	 */
	private BM6Service bm6Service;

	private CustomerService customerService;
	
	/**
	 * Commits on return, and the create flag is passed through to BM6Service as given; the other
	 * create or store methods follow the same pattern.
	 */
	@Override
	@AbsTransactional( doCommit = true )
	public void createOrStoreProductGroupBM6( ProductGroupBM6 productGroupBM6, boolean create)throws ServerArchipelException { 
		bm6Service.createOrStoreProductGroupBM6( productGroupBM6, create);
	}

	/**
	 * Read methods run under the class-level transaction without doCommit.
	 */
	@Override
	public ProductGroupBM6 loadProductGroupBM6(ProductGroupBM6 productGroupBM6)	throws ServerArchipelException {
		return bm6Service.loadProductGroupBM6(productGroupBM6);
	}

	@Override
	@AbsTransactional( doCommit = true )
	public void createOrStoreProductBM6(ProductBM6 productBM6, boolean create)	throws ServerArchipelException {
		bm6Service.createOrStoreProductBM6(productBM6, create);
	}

	@Override
	public ProductBM6 loadProductBM6(ProductBM6 productBM6)	throws ServerArchipelException {
		return bm6Service.loadProductBM6(productBM6);
	}

	@Override
	public ProductBM6 loadDefaultFactorsForProductBM6(ProductBM6 productBM6, long productGroupId) throws ServerArchipelException {
		return bm6Service.loadDefaultFactorsForProductBM6(productBM6, productGroupId);
	}
	
	@Override
	public double getStandardDeliveryAmount(long sdlId) throws ServerArchipelException {
		return bm6Service.getStandardDeliveryAmount(sdlId);
	}

	@Override
	@AbsTransactional( doCommit = true )
	public void createOrStorePlantProductSettingsBM6(PlantProdSettingsBM6 productBM6)	throws ServerArchipelException {
		bm6Service.createOrStorePlantProductSettingsBM6(productBM6);
	}

	@Override
	public PlantProdSettingsBM6 loadPlantProductSettingsBM6(PlantProdSettingsBM6 plantPGSettingsBM6) throws ServerArchipelException {
		return bm6Service.loadPlantProductSettingsBM6(plantPGSettingsBM6);
	}
	
	@Override
	@AbsTransactional( doCommit = true )
	public void createOrStorePlantPGSettingsBM6(PlantPGSettingsBM6 productBM6)	throws ServerArchipelException {
		bm6Service.createOrStorePlantPGSettingsBM6(productBM6);
	}

	@Override
	public PlantPGSettingsBM6 loadPlantPGSettingsBM6(PlantPGSettingsBM6 plantPGSettingsBM6) throws ServerArchipelException {
		return bm6Service.loadPlantPGSettingsBM6(plantPGSettingsBM6);
	}

	@Override
	public List<PLPCBM6History> retrieveBM6History(long productListPerCustomerID) throws ServerArchipelException {
		return bm6Service.retrieveBM6History(productListPerCustomerID);
	}
	
	@Override
	public boolean isProductGroupSetForBM6(long productGroupId) throws ServerArchipelException {
		return bm6Service.isProductGroupSetForBM6(productGroupId);
	}
	
	@Override
	public DTOPLPCBM6Values loadValuesFromDatabase(ProductListPerCustomer plpc) throws ServerArchipelException
	{
		return bm6Service.loadValuesFromDatabase(plpc);
	}
	
	@Override
	public void recalculateBM6(long customerID) throws ServerArchipelException {
		bm6Service.recalculateBM6(customerID);
	}

	@Override
	public ContractProductBM6 loadContractProductBM6(ContractProductBM6 contractProductBM6) throws ServerArchipelException {
		return bm6Service.loadContractProductBM6(contractProductBM6);
	}

	@Override
	public boolean isContractProductBM6(long id) throws ServerArchipelException {
		return bm6Service.isContractProductBM6(id);
	}
	
	/**
	 * This method and the next two query pdContractProductBM6 directly instead of delegating to
	 * BM6Service.
	 */
	@Override
	public List<DTOCustomerContractCompliancy> getCustomerContractProductBillingMethod6Compliancy(long contractID) throws ServerArchipelException {
		
		return pdContractProductBM6.getCustomerContractProductBillingMethod6Compliancy(contractID);
	}
	@Override
	public List<Long> getOnlyBM6Customers(List<Long> customerIDs, long contractID) throws ServerArchipelException {
		
		return pdContractProductBM6.getOnlyBM6Customers(customerIDs,contractID);
	}
	
	@Override
	public List<DTOProductCompliancyStatus> getProductBM6CompliancyStatus(long contractID, long customerID) throws ServerArchipelException {
		return pdContractProductBM6.getProductBM6CompliancyStatus(contractID, customerID);
	}

	/**
	 * The residual value scheme id comes from the additional billing persistence class, keyed by
	 * the contract id given.
	 */
	@Override
	public long getResidualValueSchemeIDForContractProduct(long contractID) throws ServerArchipelException {
		return pdContractProductAddBilling.getResidualValueSchemeIDForContractProduct(contractID);
	}

	@Override
	public DTOPLPCBM6Values refreshDeliveryDaysNoFromDBIfEndDateModified(DTOPLPCBM6Values plpcBM6Values, ProductListPerCustomer plpc,	Long plcEndDate) throws ServerArchipelException {
		
		return bm6Service.refreshDeliveryDaysNoFromDBIfEndDateModified(plpcBM6Values,plpc,plcEndDate);
	}
	
	/**
	 * Returns an empty map when the customer has no weekly usage rows, so callers must not assume
	 * any key is present. Otherwise the map holds three keys: lstWeeklyUsage, distribPointPerCust
	 * and stdDelvPerCust.
	 */
	@Override
	public Map<String,Object> getBM6ProductdsForCustomer(long custId) throws ServerArchipelException {
		Map<String,Object> dataCustPlpcBM6 = new HashMap<String,Object>();
		Collection<BM6WeeklyUsageManagement> lstBM6WeeklyUsageMgmt = pdplpcBM6.getBM6ProductdsForCustomer(custId, -1);
		if ( lstBM6WeeklyUsageMgmt == null || lstBM6WeeklyUsageMgmt.isEmpty())
			return dataCustPlpcBM6;
		dataCustPlpcBM6.put("lstWeeklyUsage" , lstBM6WeeklyUsageMgmt);
		// Distribution points and standard deliveries are fetched only after at least one weekly
		// usage row is found.
		List<DistributionPoint> distribPointPerCust = customerService.getAllDistributionPointsPerCustomer(custId, false, -999L);
		dataCustPlpcBM6.put("distribPointPerCust" , distribPointPerCust);
		List<StandardDelivery> stdDelvPerCust = pdStandardDelivery.getCollection(custId,false);
		dataCustPlpcBM6.put("stdDelvPerCust" , stdDelvPerCust);
		return dataCustPlpcBM6;
	}
	
	/**
	 * Loads the row by id, flags it as changed, sets the new weekly usage and stores it. Only then
	 * is the recalculation called with that same object.
	 */
	@AbsTransactional (doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public BM6WeeklyUsageManagement callRecalculationAndGetPlpcBM6Info( long custId, long plpcId, int weeklyUsage) throws ServerArchipelException {
		PLPCBM6 plpcbm6 = new PLPCBM6(); plpcbm6.setID(plpcId);
		pdplpcBM6.load(plpcbm6);
		plpcbm6.setChangedWeeklyUsage(true);
		plpcbm6.setWeeklyUsage(weeklyUsage);
		pdplpcBM6.store(plpcbm6);
		
		String messageBM6Recalculation = pdProductListPerCustomer.callRecalculation( plpcbm6 );
		
		// Delivery variations are recalculated only when the first recalculation did not return
		// the standard delivery quantity error message; the comparison ignores case, so a message
		// differing only in case still skips this step.
		if ( ! messageBM6Recalculation.equalsIgnoreCase(PDProductListPerCustomer.BM6RecalculationMessage.ERRBM6_RECALCSTDDELIVERYQTY.returnedMessage()) )
			pdProductListPerCustomer.callRecalculationDeliveryVariations(plpcbm6, "storeWeeklyUsage");
		// Rereads this one product line after the recalculations and takes the first row, so the
		// query must return at least one row. The QMG message held on the stored object is copied
		// onto the result before it is returned.
		List<BM6WeeklyUsageManagement> lstBM6WeeklyUsageMgmt = pdplpcBM6.getBM6ProductdsForCustomer(custId, plpcId);
		BM6WeeklyUsageManagement bm6WeeklyUsageManagement = lstBM6WeeklyUsageMgmt.get(0);
		bm6WeeklyUsageManagement.setMessageQMG(plpcbm6.getMessageQMG());
		return bm6WeeklyUsageManagement;
		
	}

	/**
	 * Returns the integer result of the persistence check unchanged.
	 */
	@Override
	public int validateCustomerForBM6Grid(long customerId) throws ServerArchipelException {
		return pdplpcBM6.validateCustomerForBM6Grid(customerId);
	}
	
}
