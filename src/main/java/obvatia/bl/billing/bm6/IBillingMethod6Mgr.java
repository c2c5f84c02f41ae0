/*
 * Declares the billing method 6 calls: multiplier reads and writes for product groups, products
 * and plants, the values, history and delivery days of customer product lines, recalculation,
 * contract product settings, and compliancy checks per contract and customer. BM6Service in this
 * package has methods with the same names and parameters for the multiplier, history, value,
 * recalculation and contract product calls, and the notes below describe what those methods do.
 * Every call can throw ServerArchipelException.
 */
package obvatia.bl.billing.bm6;

import java.util.List;
import java.util.Map;
import obvatia.bl.billing.PLPCBM6History;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.contract.DTOProductCompliancyStatus;
import obvatia.exceptions.ServerArchipelException;

/**
 * The operations of BillingMethod6Mgr (billing method 6: usage-based billing of products) that the clients call.
 */
public interface IBillingMethod6Mgr {

	void createOrStoreProductGroupBM6( ProductGroupBM6 productGroupBM6, boolean create) throws ServerArchipelException;
	ProductGroupBM6 loadProductGroupBM6(ProductGroupBM6 productGroupBM6) throws ServerArchipelException;
	void createOrStoreProductBM6(ProductBM6 productBM6, boolean create) throws ServerArchipelException;
	ProductBM6 loadProductBM6(ProductBM6 productBM6) throws ServerArchipelException;
	/**
	 * In BM6Service, the product's own multiplier wins, and the group is read with productGroupId
	 * only when that multiplier is null.
	 */
	ProductBM6 loadDefaultFactorsForProductBM6(ProductBM6 productBM6, long productGroupId) throws ServerArchipelException;
	double getStandardDeliveryAmount(long sdlId) throws ServerArchipelException;
	void createOrStorePlantProductSettingsBM6(PlantProdSettingsBM6 productBM6) throws ServerArchipelException;
	PlantProdSettingsBM6 loadPlantProductSettingsBM6(PlantProdSettingsBM6 plantPGSettingsBM6) throws ServerArchipelException;
	void createOrStorePlantPGSettingsBM6(PlantPGSettingsBM6 productBM6) throws ServerArchipelException;
	PlantPGSettingsBM6 loadPlantPGSettingsBM6(PlantPGSettingsBM6 plantPGSettingsBM6) throws ServerArchipelException;
	List<PLPCBM6History> retrieveBM6History(long productListPerCustomerID) throws ServerArchipelException;
	/**
	 * In BM6Service, true when any PRODUCTGROUPBM6 row exists, even one with a null multiplier.
	 */
	boolean isProductGroupSetForBM6(long productGroupId) throws ServerArchipelException;
	DTOPLPCBM6Values loadValuesFromDatabase(ProductListPerCustomer plpc) throws ServerArchipelException;
	void recalculateBM6(long customerID) throws ServerArchipelException;
	ContractProductBM6 loadContractProductBM6(ContractProductBM6 contractProductBM6) throws ServerArchipelException;
	/**
	 * In BM6Service, answered from delivery day rows only.
	 */
	boolean isContractProductBM6(long id) throws ServerArchipelException;
	List<DTOCustomerContractCompliancy> getCustomerContractProductBillingMethod6Compliancy(long contractID) throws ServerArchipelException;
	List<Long> getOnlyBM6Customers(List<Long> customerIDs, long contractID) throws ServerArchipelException;
	List<DTOProductCompliancyStatus> getProductBM6CompliancyStatus(long contractID, long customerID) throws ServerArchipelException;
	long getResidualValueSchemeIDForContractProduct(long contractID) throws ServerArchipelException;
	/**
	 * In BM6Service, the count is taken again only when plcEndDate is non-null, and the same DTO
	 * object is returned.
	 */
	DTOPLPCBM6Values refreshDeliveryDaysNoFromDBIfEndDateModified(DTOPLPCBM6Values plpcBM6Values, ProductListPerCustomer plpc, Long plcEndDate) throws ServerArchipelException;
	/**
	 * Takes only the customer and returns a map, unlike the two-argument method of the same name
	 * on PDPLPCBM6 that BM6Service iterates.
	 */
	Map<String,Object> getBM6ProductdsForCustomer(long custId) throws ServerArchipelException;
	int validateCustomerForBM6Grid(long customerId) throws ServerArchipelException;
}
