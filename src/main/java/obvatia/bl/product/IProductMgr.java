/*
 * Declares the product manager services that other server code calls: lookups of products, sizes,
 * finishing methods, suppliers, packing families and product conversions by numeric IDs or
 * SelectionCriteria, plus a few update and store operations. Almost every method declares
 * ServerArchipelException, so callers must handle failures of the underlying lookups. Most
 * parameters are bare longs of IDs, so passing them in the wrong order compiles without warning;
 * the method signatures are the only guard.
 */
package obvatia.bl.product;

import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.product.DTOProductConversion;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import java.util.List;

/**
 * The services of the product manager that other parts of the server call.
 */
public interface IProductMgr {

	/**
	 * Takes only a product ID and answers with a boolean.
	 */
	boolean hasModels(long productID) throws ServerArchipelException;

	boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize) throws ServerArchipelException;

	List<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO webLanguages, long productID) throws ServerArchipelException;

	List<Color> getAllColorsForWeb(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException;

	/**
	 * The size selection setting arrives as a plain int and is passed with the customer and
	 * product IDs.
	 */
	List<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages, int webUserSizeSelection) throws ServerArchipelException;

	List<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID, WebLanguagesDTO languages) throws ServerArchipelException;

	SizeDefinition getFirstSize(long productID) throws ServerArchipelException;

	long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID) throws ServerArchipelException;

	List<ProductGroup> getAllProductGroupsForCustomer(long customerID, WebLanguagesDTO languages) throws ServerArchipelException;

	/**
	 * Two overloads: this one takes product and customer IDs, and the next one adds an explicit
	 * defaultBusinessUnitID for callers that have one.
	 */
	BusinessUnit getProcessingBUByProductGroup(long productID, long customerID) throws ServerArchipelException;

	BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID) throws ServerArchipelException;

	/**
	 * Three positional booleans follow the IDs: addMode, then ignoreProductConversionStartDate
	 * last, so swapping them compiles but changes the request.
	 */
	DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode, long distributionPointId, boolean ignoreProductConversionStartDate) throws ServerArchipelException;

	DTOProductConversion getProductConversionDTOForMoveWearerEmployment(long customerID, long productID) throws ServerArchipelException;

	void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException;

	void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID) throws ServerArchipelException;

	boolean isModificationActive(long id) throws ServerArchipelException;

	/**
	 * The delivery date is a long, not a Date, like the date parameter of
	 * getAllProductContractFinishingMethods; the sizeDefinitionID comes last here.
	 */
	List<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID, long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException;

	/**
	 * The same filter as the finishing method lookup above, without the size definition ID.
	 */
	List<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distribPointID, long departmentID, long deliveryDate) throws ServerArchipelException;

	/**
	 * Six ID parameters in a row: source and destination product, then source and destination
	 * size, then the wearer inventory item.
	 */
	boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId, long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId) throws ServerArchipelException;

	List<ProductConversionFM> getAllFinishingMethodsForConversion(long customerID, String customerField, long productID) throws ServerArchipelException;

	/**
	 * Takes a list and returns a list of the same element type.
	 */
	List<OutOfServiceProduct> createOrUpdateAllOutOfServiceProduct(List<OutOfServiceProduct> oosList) throws ServerArchipelException;

	/**
	 * Three positional booleans after the product ID, so argument order matters.
	 */
	boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC, boolean plpcWithPreWash) throws ServerArchipelException;

	/**
	 * The date is passed as a long, followed by two boolean switches.
	 */
	List<FinishingMethod> getAllProductContractFinishingMethods(long customerID, long productID, long date, boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException;

	List<FinishingMethod> getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID, long sizeID) throws ServerArchipelException;

	/**
	 * This method and the two after it take a SelectionCriteria and return a List of one entity
	 * type each.
	 */
	List<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException;

	List<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria condition) throws ServerArchipelException;

	List<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine( SelectionCriteria condition) throws ServerArchipelException;

	List<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID) throws ServerArchipelException;

	List<SizeBillingGroup> getAllSizeBillingGroupsAvailable(long productGroupID) throws ServerArchipelException;

	boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID) throws ServerArchipelException;

	void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts) throws ServerArchipelException;

	boolean isFabricChargeUsedOnUniqueItem(long fabricChargeID) throws ServerArchipelException;

	/**
	 * Returns an array of DTOCodeDesc rather than a List.
	 */
	DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException;

	List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID) throws ServerArchipelException;

	boolean isBM6Customer(long customerID) throws ServerArchipelException;

	List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID) throws ServerArchipelException;

	InternalImage getMUAProductImage(long productID) throws ServerArchipelException;

	/**
	 * Returns an int; the job run ID is a long, the same type that
	 * getNextProductConversionJobRunId returns.
	 */
	int writeCustomersToBeProcessed(List<Long> customerIDsList, int filterOn, long jobRunID, long sourceProductID, long destProductID, long sourceSizeID, long destSizeID) throws ServerArchipelException;

	long getNextProductConversionJobRunId() throws ServerArchipelException;

	String getAXAPTAProductStatus(long productID) throws ServerArchipelException;

	PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantID, long productID) throws ServerArchipelException;

	List<Supplier> getAllSuppliersCollection(SelectionCriteria sc) throws ServerArchipelException;

	List<LinkedProductDTO> getProductsPerPackingFamily(SelectionCriteria sc, long packingFamilyID) throws ServerArchipelException;

	boolean hasProductWithPackingFamilyInGroup(long productGroupID) throws ServerArchipelException;

	/**
	 * Takes the whole list of packing families for one machine and returns nothing.
	 */
	void storeAllPackingFamiliesPerMachine(long machineID, List<MachinePackingFamily> machinePackingFamilies) throws ServerArchipelException;

	PackingFamilyLinkedRecordsDTO getPackingFamilyLinkedRecords(long packingFamilyID) throws ServerArchipelException;

	boolean areProductsLinkedToProductGroup(long productGroupID) throws ServerArchipelException;

	boolean isPackingFamilyActive(long packingFamilyID) throws ServerArchipelException;

	String getProductCode(long productID, long customerID) throws ServerArchipelException;

	String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException;

	String getFinishingMethodCode(long fmID) throws ServerArchipelException;

	/**
	 * The only method here with no throws clause, so callers need no checked exception handling
	 * for it; it returns a primitive double.
	 */
	double getTheoreticalWeightByProductAndSizeDefinition(long productID, long sizeDefinitionID);

	List<ProductListPerCustomer> getAllPlpcForCustomer(long customerID) throws ServerArchipelException;
}
