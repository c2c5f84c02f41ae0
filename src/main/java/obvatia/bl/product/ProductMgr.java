/*
 * Spring service that answers product master-data requests: products, sizes and size types,
 * finishing methods, washing processes, plant product settings, supplier products, product
 * conversions, transport articles, packing families and size billing groups. Most methods build or
 * receive an identifier and pass it to one of the PD* data-access fields, to productService or to
 * orsService, and return what comes back. Dates arrive as long values and are turned into
 * java.sql.Date through ABSDateUtils before being passed on. Methods annotated with
 * @AbsTransactional(doCommit = true) are the writing ones. The rest add logic of their own: size
 * type validation, refusing to delete finishing methods that are still in use, plant setting
 * activation, the weekly variations CSV export and filtering of the "*" size or finishing method.
 */
package obvatia.bl.product;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;
import obvatia.bl.ors.OrsService;
import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.bl.customer.BudgetProtectionHelper;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProductContractModel;
import obvatia.bl.customer.ProductConvWrInventory;
import obvatia.bl.customer.ProductConversionFM;
import obvatia.bl.customer.ProductConversionLine;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.SupplierDelDays;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.LeanLiftProcedures;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.Wearer;
import obvatia.bl.ors.ProductORPack;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.RepairType;
import obvatia.bl.scan.UniqueItemFabricCharge;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.bag.PDLaundryBagType;
import obvatia.dal.billing.bm6.PDProductGroupBM6;
import obvatia.dal.contract.PDContract;
import obvatia.dal.customer.PDProductConvWrInventory;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.ors.PDPackContentsAlternative;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.product.PDAggSupplierOrderingTerms;
import obvatia.dal.product.PDAggSupplierPriceTerms;
import obvatia.dal.product.PDAggSupplierProduct;
import obvatia.dal.product.PDAggSupplierProductSize;
import obvatia.dal.product.PDAlternativeSizeDefinition;
import obvatia.dal.product.PDCatalogue;
import obvatia.dal.product.PDColor;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDMRPCode;
import obvatia.dal.product.PDMUAProductImage;
import obvatia.dal.product.PDMachinePackingFamily;
import obvatia.dal.product.PDModification;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.product.PDOutOfServiceProduct;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDPackingFamily;
import obvatia.dal.product.PDPlantProdSettingsFlexField;
import obvatia.dal.product.PDPlantProduct;
import obvatia.dal.product.PDPlantProductGroupSettings;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDPlantProductSizeSettings;
import obvatia.dal.product.PDPlantProductSizeTranspArticle;
import obvatia.dal.product.PDPlantProductTransportArticle;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDProductRanking;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.product.PDProductSizePerSupProduct;
import obvatia.dal.product.PDProductSizeTransportArticle;
import obvatia.dal.product.PDProductTransportArticle;
import obvatia.dal.product.PDProductWashingProcess;
import obvatia.dal.product.PDQualityTestType;
import obvatia.dal.product.PDQualityTestTypePerBU;
import obvatia.dal.product.PDSizeBillingGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDSizeType;
import obvatia.dal.product.PDSubcontractor;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.product.PDSupplierModel;
import obvatia.dal.product.PDSupplierProduct;
import obvatia.dal.product.PDTreatmentType;
import obvatia.dal.product.PDTreatmentTypePerBU;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.product.PDWeighingCategory;
import obvatia.dal.product.ProductTablePDHelper;
import obvatia.dal.scan.PDUniqueItemFabricCharge;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.customer.DTOPlpcEmblemTemplateInfo;
import obvatia.dto.product.DTOProductConversion;
import obvatia.dto.product.DTOProductSearchCriteria;
import obvatia.dto.product.DTOSupplierPerProductSizes;
import obvatia.dto.ra.ProductSizeDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.HelperTools;
import obvatia.util.InternalImage;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ProductMgr extends GenericManager implements IProductMgr {
    private PDProductGroup pdProductGroup;
    private PDWeighingCategory pdWeighingCategory;
    private PDProduct pdProduct;
    private ProductService productService;
    private OrsService orsService;
    /**
     * Used only by getAllSizeDefinitionsForProduct, to write its elapsed time at debug level.
     */
    private static final Logger logger = LogManager.getLogger();
    private PDSizeDefinition pdSizeDefinition;
    private PDProductORPack pdProductORPack;
    private PDSizeType pdSizeType;
    private PDFinishingMethod pdFinishingMethod;
    private PDColor pdColor;
    private PDSupplier pdSupplier;
    private PDWashingProcess pdWashingProcess;
    private PDProductWashingProcess pdProductWashingProcess;
    private PDPackContents pdPackContents;
    private PDPackContentsAlternative pdPackContentsAlternative;
    private PDProductSize pdProductSize;
    private PDProductFinishingMethod pdProductFinishingMethod;
    private PDStandardDelivery pdStandardDelivery;
    private PDModification pdModification;
    private PDModificationGroup pdModificationGroup;
    private PDSupplierProduct pdSupplierProduct;
    private PDPlantProduct pdPlantProduct;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductSizePerSupProduct pdProductSizePerSupProduct;
    private PDPlantProductSettings pdPlantProductSettings;
    private PDPlantProductSizeSettings pdPlantProductSizeSettings;
    private PDQualityTestType pdQualityTestType;
    private PDQualityTestTypePerBU pdQualityTestTypePerBU;
    private PDTreatmentType pdTreatmentType;
    private PDTreatmentTypePerBU pdTreatmentTypePerBU;
    private PDAlternativeSizeDefinition pdAlternativeSizeDefinition;
    private PDCatalogue pdCatalogue;
    private PDProductConversion pdProductConversion;
    private PDProductConversionSize pdProductConversionSize;
    private PDPlantProductGroupSettings pdPlantProductGroupSettings;
    private PDProductConversionLine pdProductConversionLine;
    private PDProductConvWrInventory pdProductConvWrInventory;
    private PDMRPCode pdMRPCode;
    private PDProductRanking pdProductRanking;
    private PDOutOfServiceProduct pdOutOfServiceProduct;
    private PDProductConversionCPL pdProductConversionCPL;
    private PDSupplierModel pdSupplierModel;
    private PDAggSupplierProduct pdAggSupplierProduct;
    private PDAggSupplierProductSize pdAggSupplierProductSize;
    private PDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
    private PDAggSupplierPriceTerms pdAggSupplierPriceTerms;
    private PDProductTransportArticle pdProductTransportArticle;
    private PDProductSizeTransportArticle pdProductSizeTransportArticle;
    private PDPlantProductTransportArticle pdPlantProductTransportArticle;
    private PDPlantProductSizeTranspArticle pdPlantProductSizeTranspArticle;
    private PDSubcontractor pdSubcontractor;
    private PDSizeBillingGroup pdSizeBillingGroup;
    private PDContract pdContract;
    private PDUniqueItemFabricCharge pdUniqueItemFabricCharge;
    private PDProductGroupBM6 pdProductGroupBM6;
    private PDMUAProductImage pdMUAProductImage;
    private PDPlantProdSettingsFlexField pdPlantProdSettingsFlexField;
    private PDPackingFamily pdPackingFamily;
    /**
     * Read only by saveOrUpdatePlantProductSettings, which compares the company short name with
     * the AMM customer code.
     */
    private DatabaseSettingsCache databaseSettingsCache;
    /**
     * Consulted for module checks (LINEN, BUDGETPROTECTION, CHARGESPECIALSIZE) and for the
     * EXPORTCHARSET and EXPWEEKLYVARIATIONS settings used by the weekly variations export.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDMachinePackingFamily pdMachinePackingFamily;
    /**
     * Used only by getProductComplete, and only when the LINEN module is present, to attach the
     * laundry bag type to the loaded product.
     */
    private PDLaundryBagType pdLaundrBagType;

    public List<WeighingCategory> getAllLinkWeighingCategorys(SelectionCriteria sc) throws ServerArchipelException {

        return pdWeighingCategory.getAllLinkWeighingCategorys(sc);
    }

    /**
     * A null excludeFilterForCurrentBUCustomerActivities counts as false. The data layer takes the
     * exclude flag third and checkInternalBU fourth, which is the reverse of this method's own
     * parameter order.
     */
    public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long productID, boolean checkInternalBU,
            Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {

        return pdProduct.getInvoiceBusinessUnit(customerID, productID,
                ((excludeFilterForCurrentBUCustomerActivities != null)
                        && excludeFilterForCurrentBUCustomerActivities.booleanValue()),
                checkInternalBU);
    }

    public PersistentObject getInternalProcessingBusinessUnitForProduct(long processBusinessUnitId, long customerID,
            long productID) throws ServerArchipelException {

        return pdProduct.getInternalProcessingBusinessUnitForProduct(processBusinessUnitId, customerID, productID);
    }

    public PersistentObject getInvoiceBusinessUnitForProduct(long customerID, long distributionPointID,
            byte sequenceNumber, Boolean excludeFilterForCurrentBUCustomerActivities) throws ServerArchipelException {

        // The product is resolved from the distribution point's delivery standard first. A result
        // of zero or less means no product was found there, and the customer's product list is
        // tried next.
        long productID = pdStandardDelivery.getFirstProductOfDeliveryStandard(distributionPointID, sequenceNumber);

        // Here checkInternalBU is false and is passed last, after the exclude flag, in the same
        // argument order as the overload above.
        if (productID > 0)
            return pdProduct.getInvoiceBusinessUnit(customerID, productID,
                    ((excludeFilterForCurrentBUCustomerActivities != null)
                            && excludeFilterForCurrentBUCustomerActivities.booleanValue()),
                    false);
        else {
            // This fallback calls the five-argument variant of getInvoiceBusinessUnit, with an
            // extra trailing false that the delivery-standard branch above does not pass.
            productID = pdProductListPerCustomer.getFirstProductOfProductListPerCustomer(customerID);
            if (productID > 0)
                return pdProduct.getInvoiceBusinessUnit(customerID, productID,
                        ((excludeFilterForCurrentBUCustomerActivities != null)
                                && excludeFilterForCurrentBUCustomerActivities.booleanValue()),
                        false, false);
        }
        // Reached only when neither the delivery standard nor the customer's product list yields a
        // positive product ID, so callers must handle a null business unit.
        return null;
    }

    /**
     * The whole filter set travels inside the DTO, so new search options can be added there
     * without changing this signature.
     */
    public List<Product> getAllProductsPerCustomer(DTOProductSearchCriteria dtoProductSearchCriteria)
            throws ServerArchipelException {

        return pdProduct.getProductListPerCustomer(dtoProductSearchCriteria);
    }

    /**
     * The delegate expects customerID before businessUnitID, the opposite of this method's
     * parameter order. Keep the swap if either side is changed.
     */
    public List<Product> getAllProductsPerCustomer(long businessUnitID, long customerID, boolean onlyActive,
            boolean checkInvoiceBU, List<Integer> allowedTypesOfMerchandise) throws ServerArchipelException {

        return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, checkInvoiceBU,
                allowedTypesOfMerchandise);
    }

    /**
     *
     * @param businessUnitID
     *            current BU
     * @param invoiceBusinessUnitID
     *            any of processing BU or Internal BU or invoice BU
     */
    public List<Product> getAllProductsPerCustomer(long businessUnitID, long invoiceBusinessUnitID, long customerID,
            boolean onlyActive, boolean checkCleanCount, long deliveryDateL) throws ServerArchipelException {

        // The long delivery date is converted once here. The data layer then gets customerID
        // first, followed by the current and the invoice business unit, which again differs from
        // this method's parameter order.
        Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);

        return pdProduct.getProductListPerCustomer(customerID, businessUnitID, invoiceBusinessUnitID, onlyActive,
                checkCleanCount, deliveryDate);
    }

    /**
     * Stock variant of the per-customer product list; the business unit goes first here, in the
     * same order as the delegate's parameters.
     */
    public List<Product> getAllProductsPerCustomerForStock(long businessUnitID, long customerID, boolean onlyActive)
            throws ServerArchipelException {

        return pdProduct.getAllProductsPerCustomerForStock(businessUnitID, customerID, onlyActive);
    }

    /**
     * The overloads with a boxed Boolean onlyActive differ only in their last parameters (a String
     * here, one boolean, or a boolean plus ORS and business unit IDs). Overload resolution picks
     * the data-layer variant, so argument types must match exactly.
     */
    public List<Product> getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
            List<Integer> allowedMerchandizeTypes, String uniquePoolProducts) throws ServerArchipelException {

        return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes,
                uniquePoolProducts);
    }

    /**
     * Same query family as the String variant above, chosen by the boolean activeProducts
     * argument.
     */
    public List<Product> getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
            List<Integer> allowedMerchandizeTypes, boolean activeProducts) throws ServerArchipelException {

        return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes,
                activeProducts);
    }

    /**
     * Adds the ORS flag and the processing and internal business unit IDs to the activeProducts
     * variant. Everything is forwarded unchanged.
     */
    public List<Product> getAllProductsPerCustomer(long customerID, long businessUnitID, Boolean onlyActive,
            List<Integer> allowedMerchandizeTypes, boolean activeProducts, boolean isCalledFromORS,
            long processingBuID, long internalBuID) throws ServerArchipelException {

        return pdProduct.getProductListPerCustomer(customerID, businessUnitID, onlyActive, allowedMerchandizeTypes,
                activeProducts, isCalledFromORS, processingBuID, internalBuID);
    }

    public List<Product> getAllProductsTurnoverGroups(SelectionCriteria sc) throws ServerArchipelException {

        return pdProduct.getAllProductsTurnoverGroups(sc);
    }

    /**
     * Returns the type of merchandise stored on one product-list-per-customer line.
     */
    public int getTypeOfMerchandiseFromPLPC(long plpcID) throws ServerArchipelException {

        return pdProductListPerCustomer.getTypeOfMerchandiseFromPLPC(plpcID);
    }

    /**
     * excludeConvertedPlpc is forwarded so that lines already converted can be left out by the
     * query.
     */
    public List<Product> getMerchandiseGarmentsPerCustomerMinimalInfo(long customerID, boolean excludeConvertedPlpc)
            throws ServerArchipelException {

        return pdProduct.getMerchandiseGarmentsPerCustomerMinimalInfo(customerID, excludeConvertedPlpc);
    }

    /**
     * Forwards the customer ID to the replacement variant of the merchandise garment query.
     */
    public List<Product> getMerchandiseGarmentsPerCustomerForReplacement(long customerID)
            throws ServerArchipelException {

        return pdProduct.getMerchandiseGarmentsPerCustomerForReplacement(customerID);
    }

    /**
     * Load all products or models based on the parameters
     */
    public List<Product> getAllProductsOrModels(SelectionCriteria sc, long buID) throws ServerArchipelException {
        // The business unit ID is forwarded alongside the criteria, so the same criteria can give
        // different results per business unit.
        return pdProduct.getCollection(sc, buID);
    }

    /**
     * Convenience overload that always takes the updateOldProduct = true path.
     */
    public PersistentObject getProduct(long id) throws ServerArchipelException {

        return getProduct(id, true);
    }

    /**
     * Both paths start from a new Product carrying only the ID and fill it in place. With
     * updateOldProduct true, a single load call fills it. Otherwise loadInformation and then
     * loadDetails are called, in that order, so the details step runs on an object whose basic
     * information is already filled.
     */
    public PersistentObject getProduct(long id, boolean updateOldProduct) throws ServerArchipelException {

        Product product = new Product(id);
        if (updateOldProduct) {
            pdProduct.load(product);
        } else {
            pdProduct.loadInformation(product);
            pdProduct.loadDetails(product);
        }

        return product;
    }

    /**
     * Loads basic info first, then the product details with the first flag fixed to true and the
     * caller's finishing method charge flag. The ranking object attached by those loads is filled
     * only when it is present.
     */
    public PersistentObject getProductComplete(long id, boolean loadProductFinishingMethodCharge)
            throws ServerArchipelException {

        Product product = new Product(id);
        pdProduct.loadInfo(product);
        pdProduct.loadProductDetails(product, true, loadProductFinishingMethodCharge);
        if (product.getProductRanking() != null)
            pdProductRanking.load(product.getProductRanking());

        // The laundry bag type is looked up only when the LINEN module is installed; otherwise the
        // product keeps whatever value the earlier loads gave it.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.LINEN)) {
            product.setLaundryBagType(pdLaundrBagType.getLaundryBagTypeForProduct(product.getID()));
        }

        return product;
    }

    /**
     * Forwards to the data layer to tell whether the product has models.
     */
    @Override
    public boolean hasModels(long productID) throws ServerArchipelException {
        return pdProduct.hasModels(productID);
    }

    /**
     * The result is a ProductORPack when the pack load succeeds. Any exception from that attempt,
     * whatever its cause, switches to a plain Product with the same ID instead of reaching the
     * caller.
     */
    public PersistentObject getProductInfo(long id) throws ServerArchipelException {

        Product product = null;
        try {
            product = new ProductORPack(id);
            pdProductORPack.loadInfo((ProductORPack) product, false);
        } catch (Exception ex) {
            // Not loadable as a pack: fall back to a plain product
            product = new Product(id);
        }
        // Runs for both the pack and the plain product, so the common product information is
        // filled either way after the pack-specific load.
        pdProduct.loadInfo(product);
        return product;
    }

    @AbsTransactional(doCommit = true)
    public long addProduct(PersistentObject obj) throws ServerArchipelException {
        // The caller must pass a Product; the cast fails for any other PersistentObject. The
        // returned long is the value produced by create.
        return pdProduct.create((Product) obj);
    }

    /**
     * SUPPORTS runs within a caller's transaction when one exists. The work is delegated to
     * storeProduct on the proxy, so storeProduct's own doCommit annotation is applied; calling
     * this.storeProduct directly would not go through the proxy.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void updateProduct(PersistentObject obj) throws ServerArchipelException {

        // runThroughProxy(this) returns the proxied instance on which storeProduct is invoked.
        runThroughProxy(this).storeProduct(obj);
    }

    @AbsTransactional(doCommit = true)
    public void storeProduct(PersistentObject obj) throws ServerArchipelException {

        // Size ordering and billing groups are adjusted on this object before it is stored, so the
        // store call below sees the adjusted sizes.
        Product product = (Product) obj;

        // In case a ProductSize has been added/deleted, set BillingGroup accordingly
        if (product.getAllProductSizes() != null) {
            // True as soon as one size has a flag other than 'X'. If every size is flagged 'X', or
            // the list is empty, no sorting and no billing group update happen.
            boolean anyChangeOnProductSize = product.getAllProductSizes().stream()
                    .anyMatch((ps) -> ps.getDbFlag() != 'X');
            if (anyChangeOnProductSize) {

                // Sizes are ordered by sequence number and, on equal sequence numbers, by flag
                // character. For example sizes (2,'X'), (1,'X'), (1,'D') become (1,'D'), (1,'X'),
                // (2,'X'), because 'D' sorts before 'X'.
                Comparator<ProductSize> compareBySequenceAndFlags = Comparator.comparing(ProductSize::getSequenceNumber)
                        .thenComparing((Function<ProductSize, Character>) ProductSize::getDbFlag);
                // Sorts the list returned by getAllProductSizes in place rather than a copy, so
                // the product is stored with the sorted order.
                Collections.sort(product.getAllProductSizes(), compareBySequenceAndFlags);

                // Set the additional charge for special size only if ProductSize has been added/deleted
                productService.setSizeBillingGroupForProductSize(product.getAllProductSizes());
            }
        }

        boolean hasBudgetProtection = systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
        // Budget protection preparation runs only when the BUDGETPROTECTION module is installed
        // and the product's type of merchandise is 1. The helper is fetched from the bean context
        // on each call.
        if (hasBudgetProtection && product.getTypeOfMerchandise() == 1) {
            Main.getBean(BudgetProtectionHelper.class).actionsBeforeStoreProduct(product);
        }
        // Stored after the size sort and the budget protection step, so both changes are persisted
        // in this committed transaction.
        pdProduct.store(product);
    }

    @AbsTransactional(doCommit = true)
    public void deleteProduct(long id) throws ServerArchipelException {
        // Removes the product row by ID inside a committed transaction.
        pdProduct.remove(id);
    }

    public List getAllProductsForSearchFieldTable(SelectionCriteria sc, long processedBUID, long customerID,
            long invoicedBUID, long productGroupID, int productType, int orderByCondition,
            List<Integer> allowedTypesOfMerchandize, List<Integer> allowedSoilMethods, boolean alsoNotExisting)
            throws ServerArchipelException {
        // The search helper bean is fetched from the bean context on every call instead of being
        // held in a field.
        ProductTablePDHelper pdProductTableHelper = Main.getBean(ProductTablePDHelper.class);

        return pdProductTableHelper.dynamicGetCollectionForSearchField(sc, processedBUID, customerID, invoicedBUID,
                productGroupID, productType, orderByCondition, allowedTypesOfMerchandize, allowedSoilMethods,
                alsoNotExisting);

    }

    public boolean isProductAPackContent(long productID) throws ServerArchipelException {
        // Forwards to the pack contents data layer to tell whether the product is used inside a
        // pack.
        return pdPackContents.isProductaPackContent(productID);
    }

    public List<PackContents> getPackContentsWithNoPLPC(long packID, long customerID) throws ServerArchipelException {
        // Forwards the pack and customer IDs to fetch the pack contents that have no
        // product-list-per-customer line.
        return pdPackContents.getPackContentsWithNoPLPC(packID, customerID);
    }

    public List<ProductSize> getAllSizeDefinitionsForProduct(long productID) throws ServerArchipelException {
        // Timestamps taken around the load give the duration in milliseconds. For example a begin
        // at 10:00:00.000 and an end at 10:00:00.250 logs "took: 250 milliseconds".
        LocalDateTime begin = LocalDateTime.now();

        List<ProductSize> allSizeDefinitionsForProduct = pdProductSize.loadAll(productID);

        LocalDateTime end = LocalDateTime.now();
        logger.debug("getAllSizeDefinitionsForProduct() took: " + begin.until(end, ChronoUnit.MILLIS)
                + " milliseconds (" + begin + "->" + end + ").");

        return allSizeDefinitionsForProduct;
    }

    public List<SizeDefinition> getAllSizeDefinitionsForProductAndGroup(long productID, long sizeGroupID)
            throws ServerArchipelException {
        // A null result from the data layer is passed back as null. Otherwise only sizes whose
        // grouping code ID equals sizeGroupID are kept.
        List<ProductSize> al = pdProductSize.loadAll(productID);

        if (al == null)
            return null;

        // Sizes without a grouping code are skipped, and no match gives an empty list, not null.
        // ProductSize elements go into a SizeDefinition list, so ProductSize must be a subtype of
        // SizeDefinition.
        List<SizeDefinition> dataForSizeGroup = new ArrayList<SizeDefinition>();
        for (ProductSize ps : al) {
            if (ps.getSizeGroupingCode() != null)
                if (ps.getSizeGroupingCode().getID() == sizeGroupID)
                    dataForSizeGroup.add(ps);
        }

        return dataForSizeGroup;
    }

    public Product loadProdForSearchField(String productCode, boolean searchForNotExisting)
            throws ServerArchipelException {

        // searchForNotExisting is forwarded so that the lookup can also find products flagged as
        // not existing.
        return pdProduct.loadProdForSearchField(productCode, searchForNotExisting);
    }

    public List<ProductSize> getAllProductSizesInPriceListPerCustomer(long productID,
            long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_FinMethodID)
                    throws ServerArchipelException {
        // Only the product and the two price-list-per-customer filters come from the caller. The
        // other filter positions get -1, -1 and three false values.
        return pdProductSize.loadAll(productID, -1, -1, false, false, false,
                filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_FinMethodID);
    }

    public List<ProductSize> getAllSizeDefinitionsForProductWithoutStar(long productID)
            throws ServerArchipelException {
        // The "*" size filtering for this list is done by productService rather than here.
        return productService.getAllSizeDefinitionsForProductWithoutStar(productID);
    }

    public List<SizeTypeSizeDefinition> getAllSizeDefinitionsForSizeType(long sizeTypeID, boolean onlyForEmblems,
            long productGroupID) throws ServerArchipelException {
        // onlyForEmblems and productGroupID narrow the size definitions of the given size type.
        return pdSizeType.loadAllSizeDefinitions(sizeTypeID, onlyForEmblems, productGroupID);
    }

    public List<SizeDefinition> getAllSizeDefForProductPerSupplierNoStar(long productID, long supplierID)
            throws ServerArchipelException {

        // Sizes are fetched for the product and supplier pair. A null result is returned as null
        // rather than as an empty list.
        List<SizeDefinition> al = pdProductSize.getAllSizeDefForProductPerSupplierNoStar(productID, supplierID);

        if (al == null)
            return null;

        // Copies every entry whose code is not "*", keeping the original order. For example codes
        // S, *, M give S, M.
        Iterator<SizeDefinition> it = al.iterator();
        List<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>(al.size());
        while (it.hasNext()) {
            SizeDefinition ps = it.next();
            if (!("*".equals(ps.getCode()))) {
                sizeDefinitions.add(ps);
            }
        }
        return sizeDefinitions;
    }

    public PersistentObject getSizeType(long id) throws ServerArchipelException {

        // A new SizeType with just the ID is filled in place by the data layer and returned.
        SizeType sizeType = new SizeType(id);
        pdSizeType.load(sizeType);

        return sizeType;
    }

    @AbsTransactional(doCommit = true)
    public long addSizeType(PersistentObject obj) throws ServerArchipelException {
        // Two checks run before create. A null first list or an empty second list gives
        // msgYou_should_define_at. An empty first list together with a second list holding exactly
        // one entry gives msgAt_least_one_size.
        SizeType st = (SizeType) obj;

        if (((st.getSizeDefinitions(true) == null) || (st.getSizeDefinitions(false).isEmpty()))) {
            throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");

        }

        // For example a second list holding only one definition and an empty first list is
        // rejected here, before anything is written.
        if ((st.getSizeDefinitions(true).isEmpty()) && (st.getSizeDefinitions(false).size() == 1)) {

            throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
        }
        // Reached only after both checks pass; the created ID is returned.
        return pdSizeType.create((SizeType) obj);
    }

    @AbsTransactional(doCommit = true)
    public void updateSizeType(PersistentObject obj) throws ServerArchipelException {

        // The same two checks as in addSizeType come first. A scan of the full definition list
        // then follows before the store is allowed.
        SizeType st = (SizeType) obj;

        if (((st.getSizeDefinitions(true) == null) || (st.getSizeDefinitions(false).isEmpty()))) {
            throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");

        }

        boolean found = false;

        if ((st.getSizeDefinitions(true).isEmpty()) && (st.getSizeDefinitions(false).size() == 1)) {

            throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
        }

        // Looks for one definition that is neither flagged 'D' nor coded "*". The loop stops at
        // the first such entry. While it runs it remembers the last "*" entry seen.
        Iterator it = st.getSizeDefinitions(false).iterator();

        SizeTypeSizeDefinition sdStar = null;
        while (it.hasNext() && !found) {
            SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition) it.next();
            // found becomes true only for an entry that survives the update and is a real size,
            // not the "*" size.
            found = ((sd.getDbFlag() != 'D') && (!"*".equals(sd.getCode())));
            if ("*".equals(sd.getCode())) {
                sdStar = sd;
            }
        }

        // No surviving real size. The message depends on list sizes: for example a second list [*
        // unflagged, S flagged 'D'] with a first list of one entry has 2 > 1 and the "*" entry is
        // not 'D', so msgAt_least_one_size is thrown; otherwise msgYou_should_define_at.
        if (!found) {
            // check to see if we have actually deleted
            // the last valid code
            if (st.getSizeDefinitions(false).size() > st.getSizeDefinitions(true).size()
                    && sdStar.getDbFlag() != 'D') {

                throw new ServerArchipelException(getResourceBundle().getString("msgAt_least_one_size"), "");
            } else {

                throw new ServerArchipelException(getResourceBundle().getString("msgYou_should_define_at"), "");
            }
        }

        // Reached only when at least one definition that is neither deleted nor "*" remains.
        pdSizeType.store((SizeType) obj);

    }

    @AbsTransactional(doCommit = true)
    public void deleteSizeType(long id) throws ServerArchipelException {
        // Removes the size type by ID inside a committed transaction.
        pdSizeType.remove(id);
    }

    public List<SizeType> getAllSizeTypes(SelectionCriteria sc) throws ServerArchipelException {
        // Caching for CacheManager.OBJECTS is switched on for the current Transaction before the
        // collection is read.
        Transaction.startCaching(CacheManager.OBJECTS);
        return pdSizeType.getCollection(sc);
    }

    /**
     * Returns true if product has this finishing method
     */
    public boolean existsProductFinishingMethod(long productID, long finishingMethodID)
            throws ServerArchipelException {

        // Despite the method's name, the delegate called is existsFinMethodSize, with the product
        // and finishing method IDs.
        return pdProductFinishingMethod.existsFinMethodSize(productID, finishingMethodID);
    }

    public boolean existsProductSize(long productID, long sizeID) throws ServerArchipelException {

        return pdProductSize.existsProductSize(productID, sizeID);
    }

    public List<ProductFinishingMethod> getAllFinishingMethodsForProduct(long productID)
            throws ServerArchipelException {

        // Returns every finishing method linked to the product, with no filtering here.
        return pdProductFinishingMethod.loadAll(productID);
    }

    public List<ProductFinishingMethod> getAllFinishingMethodsForProductWithoutSpecialCharge(long productID)
            throws ServerArchipelException {

        // The special charge filtering happens in productService.
        return productService.getAllFinishingMethodsForProductWithoutSpecialCharge(productID);
    }

    public List<ProductFinishingMethod> getAllProductFinMethWithoutSpChInPriceListPerCustomer(long productID,
            long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID)
                    throws ServerArchipelException {
        // Both leading flags are false; only the two price-list-per-customer filters come from the
        // caller.
        return pdProductFinishingMethod.loadAll(productID, false, false,
                filterForPriceListPerCustomer_CustomerID, filterForPriceListPerCustomer_SizeDefID);

    }

    @AbsTransactional(doCommit = true)
    public long addPackContents(PersistentObject obj) throws ServerArchipelException {

        // The caller must pass a PackContents object; the cast fails otherwise.
        return pdPackContents.create((PackContents) obj);
    }

    @AbsTransactional(doCommit = true)
    public void updatePackContents(PersistentObject obj) throws ServerArchipelException {

        // Stores the given pack contents object inside a committed transaction.
        pdPackContents.store((PackContents) obj);
    }

    @AbsTransactional(doCommit = true)
    public void deletePackContents(long id) throws ServerArchipelException {
        // Removes the pack contents row by ID inside a committed transaction.
        pdPackContents.remove(id);
    }

    /**
     * Stores the finishing methods of a product; finishing methods still in use are not deleted and are reported
     * in a warning
     *
     * @param productID
     * @param productFinishingMethods
     */
    @AbsTransactional(doCommit = true)
    public void updateProductFinishingMethods(long productID, List productFinishingMethods)
            throws ServerArchipelException {

        // The four flags are overwritten for each finishing method flagged 'D', so they describe
        // only the entry currently being checked.
        boolean foundInPRODUCTLISTPERCUSTOMER = false;
        boolean foundInPRODUCTLISTPERDISTRIBPOINT = false;
        boolean foundInDELIVERYVARIATIONS = false;
        boolean foundInWEARERINVENTORY = false;
        String strWarningT = "";

        try {

            // Blocked entries are removed through this iterator, so the list passed in by the
            // caller is changed and ends up holding only what is actually stored.
            Iterator it = productFinishingMethods.iterator();
            while (it.hasNext()) {
                // The cast requires every list element to be a ProductFinishingMethod.
                ProductFinishingMethod fm = (ProductFinishingMethod) it.next();
                // We have to check if the finishing method will be deleted, if there are entries in the linked tables
                if (fm.getDbFlag() == 'D') {
                    // FOR THE MOMENT CHECK ONLY FOR ACTIVITY LINES
                    foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER",
                            productID, fm.getID(), -1);
                    // All four tables are queried for every entry flagged 'D', even when an
                    // earlier query has already found an active line.
                    foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines("PRODUCTLISTPERDISTRIBPOINT",
                            productID, fm.getID(), -1);
                    foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID,
                            fm.getID(), -1);
                    foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID, fm.getID(),
                            -1);
                    // Any one hit blocks the deletion. The entry is dropped from the list and a
                    // warning line is added for it.
                    if (foundInPRODUCTLISTPERCUSTOMER || foundInPRODUCTLISTPERDISTRIBPOINT
                            || foundInDELIVERYVARIATIONS || foundInWEARERINVENTORY) {
                        // fm should be removed from the List since it cannot be deleted because it is still in use
                        it.remove();
                        // Each blocked entry puts a newline in front of the whole text built so
                        // far and appends its own description. Two blocked methods A and B give
                        // "\n\nFinishingMethod A found in ...FinishingMethod B found in ...".
                        strWarningT = "\n" + strWarningT +
                        getResourceBundle().getString("FinishingMethod") +
                        " " + fm.getCode() + " " +
                        getResourceBundle().getString("msgfound_in");

                        // composePSFMErrorMessage turns the four table flags into text; the last
                        // three arguments are passed as false.
                        strWarningT = strWarningT +
                                productService.composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER,
                                        foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS,
                                        foundInWEARERINVENTORY, false, false, false);

                    }
                }
            }
            // The msgCannot_delete_all header is added once, in front of all the blocked entries.
            if (!"".equals(strWarningT)) {
                strWarningT = getResourceBundle().getString("msgCannot_delete_all") + " " + strWarningT;
            }

            // An empty list, either given empty or emptied because every entry was blocked, skips
            // storeAll. The warning is thrown when there is one; otherwise the method simply
            // returns.
            if (productFinishingMethods.isEmpty()) {

                if (!"".equals(strWarningT)) {
                    throw new WarningException(strWarningT, "");
                } else {
                    return;
                }
            }

            // Stores the finishing methods left in the list. Entries that were blocked have been
            // removed from it, so those finishing methods are not stored.
            pdProductFinishingMethod.storeAll(productID, productFinishingMethods);
        } catch (Exception e) {
            // Exceptions from the table checks or from storeAll go to
            // ExceptionHandlerServer.handle.
            ExceptionHandlerServer.handle(e);
        } finally {
            // This finally raises the warning whenever blocked entries were found, also after
            // storeAll succeeded. The caller therefore gets a WarningException even though the
            // remaining changes were stored, and any other exception from the try or catch is
            // replaced by it.
            if (!"".equals(strWarningT)) {
                throw new WarningException(strWarningT, "");
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void deleteProductFinishingMethod(long productID, long finishingMethodID) throws ServerArchipelException {

        // We have to check if the finishing method will be deleted, if there are entries in the linked tables
        // FOR THE MOMENT CHECK ONLY FOR ACTIVITY LINES
        boolean foundInPRODUCTLISTPERCUSTOMER = pdProduct.checkForActiveLines("PRODUCTLISTPERCUSTOMER",
                productID, finishingMethodID, -1);
        // Unlike the batch method above, one call here checks a single finishing method against
        // the same four tables.
        boolean foundInPRODUCTLISTPERDISTRIBPOINT = pdProduct.checkForActiveLines(
                "PRODUCTLISTPERDISTRIBPOINT", productID, finishingMethodID, -1);
        boolean foundInDELIVERYVARIATIONS = pdProduct.checkForActiveLines("DELIVERYVARIATIONS", productID,
                finishingMethodID, -1);
        boolean foundInWEARERINVENTORY = pdProduct.checkForActiveLines("WEARERINVENTORY", productID,
                finishingMethodID, -1);
        // An empty string from composePSFMErrorMessage means no active lines were found in any of
        // the four tables.
        String strWarningT = productService.composePSFMErrorMessage(foundInPRODUCTLISTPERCUSTOMER,
                foundInPRODUCTLISTPERDISTRIBPOINT, foundInDELIVERYVARIATIONS, foundInWEARERINVENTORY, false,
                false, false);

        // When lines were found, the prefixed warning is thrown and the removal below is not
        // reached, so nothing is deleted.
        if (!"".equals(strWarningT)) {
            strWarningT = "\n" + getResourceBundle().getString("Entries_found_in") + " " + strWarningT;
            throw new WarningException(strWarningT, "");
        }

        // Reached only when none of the four tables has an active line for this product and
        // finishing method.
        pdProductFinishingMethod.removeProductFinishingMethod(productID, finishingMethodID);
    }

    public List<ModificationsPerGroup> getAllModificationsPerGroup(long modificationGroupID)
            throws ServerArchipelException {

        // The modifications come from the group object after load; the group itself is not
        // returned.
        ModificationGroup mg = new ModificationGroup(modificationGroupID);
        pdModificationGroup.load(mg);

        return mg.getModifications();
    }

    @Override
    public boolean canChangeStockWithStandardSizeFlag(long modificationID, boolean stockWithStandardSize)
            throws ServerArchipelException {

        // Forwards the modification ID and the requested flag value to the data layer's check.
        return pdModification.canChangeStockWithStandardSizeFlag(modificationID, stockWithStandardSize);

    }

    /**
     * Get the new Modifications
     *
     * @param productIDs
     * @return
     */

    public Map<Long, List<ProductModificationGroup>> getAllModificationGroupsForW(List<Long> productIDs)
            throws ServerArchipelException {
        // Null or empty input gives an empty map rather than null.
        Map<Long, List<ProductModificationGroup>> map = new HashMap<Long, List<ProductModificationGroup>>();
        if ((productIDs == null) || (productIDs.isEmpty()))
            return map;

        // Caching is switched on for these classes before the loop, so the repeated modification
        // group loads below run with caching enabled.
        List<Class<?>> cache = Arrays.asList(Product.class, Wearer.class, Modification.class,
                ModificationsPerGroup.class, ProductModificationGroup.class, Flag.class, RepairType.class,
                Activity.class, ReasonCode.class, DescriptionObject.class);
        Transaction.startCaching(cache);

        List<ProductModificationGroup> mods = null;
        long productID = -1;
        Long key = null;
        // Null IDs are skipped, and an ID already in the map is not loaded again. For example [5,
        // null, 5, 7] gives keys 5 and 7 and exactly two loads.
        for (Iterator<Long> it = productIDs.iterator(); it.hasNext();) {
            key = it.next();
            if (key == null)
                continue;
            productID = key.longValue();
            if (!map.containsKey(key)) {
                mods = pdProduct.loadAllModificationGroups(productID);
                // A null result is replaced by an empty list, so every key in the returned map
                // maps to a list.
                if (mods == null) {
                    mods = new ArrayList<ProductModificationGroup>();
                }
                map.put(key, mods);
            }
        }

        return map;
    }

    public List<ProductModificationGroup> getAllModificationGroupsForProduct(long productID, boolean loadDetails)
            throws ServerArchipelException {

        // loadDetails is forwarded so that the caller chooses how much of each group is loaded.
        return pdProduct.loadAllModificationGroups(productID, loadDetails);
    }

    /**
     * Procedure for the conversion of the Old Products to the New ones
     */
    @AbsTransactional(doCommit = true)
    public void convertOldProductsToNewProducts(CallbackObject pl) throws ServerArchipelException {

        // The conversion is run by the ProductProcessor bean, which receives the callback for
        // progress; this method only supplies the transaction.
        Main.getBean(ProductProcessor.class).convertOldProductToNewProduct(pl);
    }

    public List<Modification> getModificationsOfProduct(long productID, int productModificationSeqNr, boolean onlyWEB,
            long uniqueItemId) throws ServerArchipelException {
        // Forwards the product, the modification sequence number, the web-only flag and the unique
        // item ID to the data layer.
        return pdModification.getModificationsOfProduct(productID, productModificationSeqNr, onlyWEB, uniqueItemId);
    }

    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely,
            boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException {

        // Forwards all five filters unchanged to the five-argument data-layer variant.
        return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount,
                filterForSalesOnly);
    }

    /**
     * Load Product and non product for work order
     *
     * @param customerID
     * @param codeUniquely
     * @param onlyCleanCount
     * @return
     * @throws ServerArchipelException
     */
    public List<Product> getGarmentsAndNonGarmentsPerCustomer(long customerID, boolean codeUniquely,
            boolean onlyCleanCount, long processingBusinessUnitId, long internalBusinessUnitId, long distrPointId,
            long ldate) throws ServerArchipelException {

        // The long date is converted here; the processing and internal business units and the
        // distribution point are forwarded with it.
        Date date = ABSDateUtils.fromLongToDate(ldate);

        return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, codeUniquely, onlyCleanCount,
                processingBusinessUnitId, internalBusinessUnitId, distrPointId, date);
    }

    public List<Product> getNonGarmentsPerCustomer(long customerID, boolean poolItem, boolean codeUniquely,
            boolean onlyCleanCount, int filterForSalesOnly) throws ServerArchipelException {

        // Reuses the garments-and-non-garments query with an extra true argument placed before
        // filterForSalesOnly.
        return pdProduct.getGarmentsAndNonGarmentsPerCustomer(customerID, poolItem, codeUniquely, onlyCleanCount,
                true, filterForSalesOnly);
    }

    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod)
            throws ServerArchipelException {
        // Two-argument variant; the excludeConvertedPlpc overload below adds that third flag.
        return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod);
    }

    public List<Product> getMerchandiseGarmentsPerCustomer(long customerID, int billingMethod,
            boolean excludeConvertedPlpc) throws ServerArchipelException {
        // excludeConvertedPlpc is forwarded unchanged to the data layer.
        return pdProduct.getMerchandiseGarmentsPerCustomer(customerID, billingMethod, excludeConvertedPlpc);
    }

    public boolean isEANWNumberUnique(long wcID, long eanNumber) throws ServerArchipelException {

        // wcID is forwarded so that the uniqueness check covers this EAN number for that weighing
        // category.
        return pdWeighingCategory.isEANNumberUnique(wcID, eanNumber);
    }

    public boolean isEANPNumberUnique(long productID, long eanNumber) throws ServerArchipelException {

        // Same uniqueness check for products; productID is forwarded with the EAN number.
        return pdProduct.isEANNumberUnique(productID, eanNumber);
    }

    public List<ProductSize> getSizesAvailableForProductsPerSupplier(long productID, long supplierProductID,
            long supplierID, boolean shouldCheckAlsoAlreadyUsedSizeDef) throws ServerArchipelException {
        // shouldCheckAlsoAlreadyUsedSizeDef is forwarded so that the data layer also takes size
        // definitions already in use into account.
        return pdProductSize.getSizesAvailableForProductsPerSupplier(productID, supplierProductID, supplierID,
                shouldCheckAlsoAlreadyUsedSizeDef);

    }

    public List<Supplier> getAllSuppliersForCombo(SelectionCriteria sc) throws ServerArchipelException {
        // Combo-box list of suppliers read through the selection criteria.
        return pdSupplier.getCollectionForCombo(sc);
    }

    public List<Color> getAllColorsForCombo(SelectionCriteria sc) throws ServerArchipelException {
        // Combo-box list of colors read through the selection criteria.
        return pdColor.getCollectionForCombo(sc);
    }

    public List<WeighingCategory> getAllWeighingCategoriesForCombo(SelectionCriteria sc)
            throws ServerArchipelException {
        // Combo-box list of weighing categories read through the selection criteria.
        return pdWeighingCategory.getCollectionForCombo(sc);
    }

    public List<Supplier> getSuppliersFromProductSupplier(SelectionCriteria sc) throws ServerArchipelException {

        // Suppliers are found through the supplier product table rather than the supplier table.
        return pdSupplierProduct.getSuppliersFromProductSupplier(sc);
    }

    public PersistentObject getSupplierProductAndPriceForDate(long supplierID, long productID, long sizeID, long ldate)
            throws ServerArchipelException {

        // The long date is converted and used together with supplier, product and size to select
        // the supplier product and its price.
        Date date = ABSDateUtils.fromLongToDate(ldate);

        return pdSupplierProduct.getSupplierProductAndPriceForDate(supplierID, productID, sizeID, date);
    }

    /**
     * Plant Product
     */
    public List<Product> loadAllProductsForPlantProduct(SelectionCriteria sc) throws ServerArchipelException {

        // Products offered for plant product assignment, read through the selection criteria.
        return pdPlantProduct.loadAllProducts(sc);
    }

    public List<PlantProduct> getAllProductsPerPlant(SelectionCriteria sc, long plantID)
            throws ServerArchipelException {

        // The plant ID narrows the criteria to that plant's products.
        return pdPlantProduct.loadAll(sc, plantID);
    }

    @AbsTransactional(doCommit = true)
    public void storeAllProductsPerPlant(long plantID, List<PlantProduct> products) throws ServerArchipelException {

        // All plant products of one plant are stored in a single call and a single committed
        // transaction.
        pdPlantProduct.storeAll(plantID, products);

    }

    @AbsTransactional(doCommit = true)
    public void deletePlantProduct(long plantID, long productID) throws ServerArchipelException {
        // Removes the link between one plant and one product.
        pdPlantProduct.deletePlantProduct(plantID, productID);
    }

    public void importSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName,
            long lstartDate, List<String> linesFile) throws ServerArchipelException {

        // The catalog start date is converted before the import is set up.
        Date startDate = ABSDateUtils.fromLongToDate(lstartDate);

        ImportSupplierCatalog importSupplierCatalog = Main.getBean(ImportSupplierCatalog.class);

        // The import gets the callback, the file lines and the current session through initialize.
        // This method returns nothing and no result is read back here.
        importSupplierCatalog.initialize(pl, supplierID, importFormat, fileName, startDate, linesFile, getSession());

    }

    public List<SubstituteProduct> getAllSubstituteProducts(long productGroupID, long sizeID, boolean onlyStock)
            throws ServerArchipelException {

        // onlyStock is forwarded so that substitutes can be limited to stock items.
        return pdProduct.getAllSubstituteProducts(productGroupID, sizeID, onlyStock);
    }

    public List<SubstituteSize> getAllSubstituteSizes(long productID, long sizeID, boolean onlyAvailableStock)
            throws ServerArchipelException {

        // onlyAvailableStock is forwarded so that substitute sizes can be limited to available
        // stock.
        return pdProduct.getAllSubstituteSizes(productID, sizeID, onlyAvailableStock);
    }

    @AbsTransactional(doCommit = true)
    public void disconnectLaundryPSFromSupplierPS(long productID, long sizeID, long supplierProductID)
            throws ServerArchipelException {
        // Only the link between laundry product size and supplier product is removed.
        pdProductSizePerSupProduct.removeProductSizePerSupProduct(productID, sizeID, supplierProductID);
    }

    public FinishingMethod getFinishingMethodStar() throws ServerArchipelException {
        FinishingMethod fm = null;
        // When the "*" finishing method ID is zero or negative, the method returns null and no
        // load is attempted.
        long finishingMethodStarID = pdFinishingMethod.getFinishingMethodStarID();
        if (finishingMethodStarID > 0) {
            fm = new FinishingMethod(finishingMethodStarID);
            pdFinishingMethod.loadInfo(fm);

        }
        return fm;

    }

    public FinishingMethod getFinishingMethodMinID() throws ServerArchipelException {
        // Unlike the "*" lookup above, no ID check is made here: whatever ID comes back is wrapped
        // and loaded.
        FinishingMethod fm = new FinishingMethod(pdFinishingMethod.getFinishingMethodMinID());
        pdFinishingMethod.loadInfo(fm);
        return fm;

    }

    public SizeDefinition getSizeDefinitionStar() throws ServerArchipelException {
        // The returned SizeDefinition carries only the "*" size ID; nothing else is loaded into
        // it.
        return new SizeDefinition(pdSizeDefinition.getSizeStarID());
    }

    public List<Product> getGarmentsAndNonGarmentsForWorkOrder(long customerID, long distributionPointID,
            int filterForSalesOnly) throws ServerArchipelException {

        // Forwards the customer, distribution point and sales filter to the work order variant.
        return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, filterForSalesOnly);

    }

    public List<Product> getNonGarmentsForWorkOrder(long customerID, long distributionPointID,
            int filterForSalesOnly) throws ServerArchipelException {

        // Same work order query with an extra true before filterForSalesOnly, giving the
        // non-garment variant.
        return pdProduct.getGarmentsAndNonGarmentsForWorkOrder(customerID, distributionPointID, true,
                filterForSalesOnly);
    }

    public long getMaxLegacyProductCode() throws ServerArchipelException {
        // Forwards to the data layer for the highest legacy product code.
        return pdProduct.getMaxLegacyProductCode();
    }

    public List<Product> getAllProductsPerDistributionPoint(long customerID, long distributionPointID,
            long departmentID, long deliveryDate, boolean onlySER, boolean isORPack, boolean isFromDV)
            throws ServerArchipelException {
        // The delivery date is converted inline; the SER, OR pack and DV flags are forwarded
        // unchanged.
        return pdProduct.getAllProductsPerDistributionPoint(customerID, distributionPointID, departmentID,
                ABSDateUtils.fromLongToDate(deliveryDate), onlySER, isORPack, isFromDV);
    }

    public List<Product> getAllProductContentForCabinetService(long customerID) throws ServerArchipelException {
        // Forwards the customer ID to the cabinet service content query.
        return pdProduct.getAllProductContentForCabinetService(customerID);
    }

    /**
     * Plant product Setting
     */
    public List<PlantProductSettings> getAllProductsForPlant(long plantID, SelectionCriteria sc)
            throws ServerArchipelException {
        // Plant product settings for one plant, narrowed by the selection criteria.
        return pdPlantProductSettings.getAllProductsForPlant(plantID, sc);
    }

    /**
     * update or create all plant product settings lines selected
     *
     * @param lines
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void saveOrUpdatePlantProductSettings(List<PlantProductSettings> lines, boolean makeActive)
            throws ServerArchipelException {
        // The company short name is compared without regard to case. When it matches the AMM code,
        // the product-list-per-customer updates below are skipped.
        boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());

        // Lines are handled one by one, each ending in a store, a create or nothing. A failure
        // partway leaves earlier lines written in the same transaction.
        for (int i = 0; i < lines.size(); i++) {
            PlantProductSettings ps = lines.get(i);
            //edit initial
            if (ps.getID() == 1) {
                // For the line with ID 1, a changed and inactive line is switched to active only
                // when makeActive is true.
                if (makeActive)
                    if (ps.isChangedForUpdate())
                        if (!ps.isActive()) {
                            ps.setActive(true);
                        }
                // The product-list-per-customer update needs the line to be active and changed and
                // the company not to be AMM. The put-up type and the product's washing process ID
                // are copied over.
                if (ps.isActive()) {
                    if (ps.isChangedForUpdate()) {
                        // For AMM avoid updating PLSPC flags
                        if (!isAMM) {
                            pdProductListPerCustomer.updateForPlantSpecificSettings(ps.getPlant().getID(),
                                    ps.getProduct().getID(), ps.getPutUpType(),
                                    ps.getProduct().getWashingProcess().getID());
                        }
                    }
                }
                // The line with ID 1 is stored whether it is active or not.
                pdPlantProductSettings.store(ps); //store settings
            }
            // add new line
            else {
                // Other lines. With makeActive, a changed line is activated, the
                // product-list-per-customer update runs unless AMM, and the line is created. An
                // unchanged line is created only if already active.
                if (makeActive)
                    if (ps.isChangedForUpdate()) {
                        // column settings is changed so we need to activate variations
                        ps.setActive(true);
                        // For AMM avoid updating PLSPC flags
                        if (!isAMM) {
                            pdProductListPerCustomer.updateForPlantSpecificSettings(ps.getPlant().getID(),
                                    ps.getProduct().getID(), ps.getPutUpType(),
                                    ps.getProduct().getWashingProcess().getID());
                        }
                        // Created after the product-list-per-customer update, in the same
                        // transaction.
                        pdPlantProductSettings.create(ps);
                    }
                    //if status is Active
                    else {
                        // Unchanged new lines that are inactive are not created at all.
                        if (ps.isActive()) {
                            pdPlantProductSettings.create(ps);
                        }
                    }

                else if (ps.isActive())
                    pdPlantProductSettings.create(ps);
            }
        }

    }

    /**
     * Stores all given plant product setting lines in one committed call.
     */
    @AbsTransactional(doCommit = true)
    public void saveAllPlantProductSettings(List<PlantProductSettings> lines) throws ServerArchipelException {
        pdPlantProductSettings.saveAllPlantProductSettings(lines);
    }

    /**
     * Plant product size Setting
     */
    public List<PlantProductSizeSettings> getAllProductSizesForPlant(long plantID, SelectionCriteria sc)
            throws ServerArchipelException {

        // Plant product size settings for one plant, narrowed by the selection criteria.
        return pdPlantProductSizeSettings.getAllProductSizesForPlant(plantID, sc);
    }

    @AbsTransactional(doCommit = true)
    public void saveAllPlantProductSizeSettings(List<PlantProductSizeSettings> lines) throws ServerArchipelException {
        // Stores all given plant product size setting lines in one committed call.
        pdPlantProductSizeSettings.saveAllPlantProductSizeSettings(lines);
    }

    @AbsTransactional(doCommit = true)
    public void copyPlantProductAndSizeSettings(long fromPlantID, long toPlantID, int copyType)
            throws ServerArchipelException {
        // Product settings are copied before size settings, both with the same copyType and inside
        // one committed transaction.
        pdPlantProductSettings.copyPlantProductSettings(fromPlantID, toPlantID, copyType);
        pdPlantProductSizeSettings.copyPlantSizeSettings(fromPlantID, toPlantID, copyType);
    }

    /**
     * Load the products that have been set for the stock location according to size rules
     *
     * @param locationID
     * @return
     * @throws ServerArchipelException
     */
    public List<Product> getAllStockRoomProducts(long locationID) throws ServerArchipelException {
        // Forwards the location ID to read the products set for that stock location.
        return pdProduct.getAllStockRoomProducts(locationID);
    }

    /**
     * Load the sizes of a product that have been set for the stock location according to size rules
     *
     * @param locationID
     * @param productID
     * @return
     * @throws ServerArchipelException
     */
    public List<SizeDefinition> getAllStockRoomSize(long locationID, long productID) throws ServerArchipelException {
        // Forwards location and product IDs to read the sizes set for that stock location.
        return pdSizeDefinition.getAllStockRoomSize(locationID, productID);
    }

    /**
     * import mapping products for the assign api
     *
     * @param progress
     * @throws ServerArchipelException
     */
    public void importProductAssign(CallbackObject progress, boolean testRun) throws ServerArchipelException {
        // The ImportProductAssign bean does the work; testRun is forwarded so that it can tell a
        // trial run from a real one.
        Main.getBean(ImportProductAssign.class).importProduct(progress, testRun);
    }

    /**
     * Creates Items Export File for Leanlift Software
     *
     * @param hasKARDEXSHUTTLE
     * @throws ServerArchipelException
     */
    public void exportProductsToLeanLift(boolean hasKARDEXSHUTTLE) throws ServerArchipelException {

        // Passes the shuttle flag to the export procedures bean, which produces the items file.
        Main.getBean(LeanLiftProcedures.class).exportProducts(hasKARDEXSHUTTLE);
    }

    /**
     * export
     */
    public void exportWeeklyVariations(CallbackObject pl, long minDateL, long maxDateL, String minProductGroup,
            String maxProductGroup, String minProduct, String maxProduct) throws ServerArchipelException {
        // Both limits are converted once. A null callback means no progress listener, so every
        // progress message below is skipped.
        Date minDate = ABSDateUtils.fromLongToDate(minDateL);
        Date maxDate = ABSDateUtils.fromLongToDate(maxDateL);
        ProxyCallbackProgressListener proxyPL = null;
        if (pl != null)
            proxyPL = new ProxyCallbackProgressListener(pl);
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            if (proxyPL != null)
                proxyPL.startProcess();

            // The range " " to "ZZZZZZ" for groups, and " " to "ZZZZZZZZZZZZ" (twelve Z's) for
            // products, is treated as "all". Any other pair is passed on as an explicit range.
            boolean allProductGroups = (" ".equals(minProductGroup) && "ZZZZZZ".equals(maxProductGroup));
            boolean allProducts = (" ".equals(minProduct) && "ZZZZZZZZZZZZ".equals(maxProduct));

            // Progress texts and the per-product export message are taken from this bundle.
            ABSResourceBundle resWeeklyExport = ABSResourceBundle.getBundle("ReportWeeklyVariationsForm_Res");

            // Dates in the progress header use day-month-year with dashes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
            if (proxyPL != null) {
                // The header lists the date range, the product group selection and the product
                // selection, followed by a blank line.
                proxyPL.setMessage(resWeeklyExport.getString("dateSelection") + " " + resWeeklyExport.getString("from")
                        + " " + dateFormat.format(minDate) + " " + resWeeklyExport.getString("to") + " "
                        + dateFormat.format(maxDate));
                if (allProductGroups)
                    proxyPL.setMessage(resWeeklyExport.getString("productGroupSelection") + " "
                            + resWeeklyExport.getString("lblAll"));
                else
                    proxyPL.setMessage(
                            resWeeklyExport.getString("productGroupSelection") + " "
                                    + resWeeklyExport.getString("from") + " " + minProductGroup + " "
                                    + resWeeklyExport.getString("to") + " " + maxProductGroup);
                if (allProducts)
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " "
                            + resWeeklyExport.getString("lblAll"));
                else
                    proxyPL.setMessage(resWeeklyExport.getString("productSelection") + " "
                            + resWeeklyExport.getString("from") + " " + minProduct + " "
                            + resWeeklyExport.getString("to") + " " + maxProduct);

                proxyPL.setMessage(" ");
            }

            // A failure reading EXPORTCHARSET is handled and the setting falls back to 0, so the
            // export goes on with the charset mapped to 0.
            int chset = 0;
            try {
                chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
                chset = 0;
            }

            // The integer setting is mapped to a Java charset name for the writer.
            String charsetName = ABSStringUtils.getCharsetForSystemSetting(chset);
            // The target directory comes from the EXPWEEKLYVARIATIONS setting and is created by
            // makeFolder before the file is opened.
            String exportDirName = systemSettingsAndModulesMgr.getStringSettingValue("EXPWEEKLYVARIATIONS");

            HelperTools.makeFolder(exportDirName);

            // The file name is fixed, and append is false, so each run replaces the previous
            // WEEKLYVARIATION.CSV in that directory.
            String fileName = "WEEKLYVARIATION.CSV";
            File file = new File(exportDirName, fileName);
            fos = new FileOutputStream(file.getAbsolutePath(), false);
            osw = new OutputStreamWriter(fos, charsetName);
            // The "*" size ID is passed to the writer, which also gets a comma separator and the
            // per-product progress message.
            long sizeStarID = pdSizeDefinition.getSizeStarID();
            // The data layer writes the rows and returns the number of exported products, which is
            // shown as the final progress line.
            long noOfExportedProducts = pdProduct.writeExportWeekly(osw, proxyPL, minDate, maxDate, minProductGroup,
                    maxProductGroup, allProductGroups, minProduct, maxProduct, allProducts, sizeStarID, ",",
                    resWeeklyExport.getString("msgExportingProduct"));

            if (proxyPL != null) {
                proxyPL.setMessage(" ");
                proxyPL.setMessage(resWeeklyExport.getString("totalExported") + " " + noOfExportedProducts);
            }

        } catch (IOException ioe) {
            // IO failures are only reported to the listener, not rethrown. Without a listener they
            // pass silently.
            if (proxyPL != null) {
                proxyPL.setErrorMessage(ioe.getMessage());
            }

        } catch (ProcessCancelledException e) {
            // nothing to do
        } catch (Exception e) {
            // Other failures go to the listener, when there is one, and then to
            // ExceptionHandlerServer.handle.
            if (proxyPL != null) {
                proxyPL.setErrorMessage(e.getMessage());
            }

            ExceptionHandlerServer.handle(e);
        } finally {
            // Both streams are closed here, including after failures. A close error is only
            // reported to the listener.
            try {
                // close the writer first so its buffered content is flushed to the file
                if (osw != null)
                    osw.close();
                if (fos != null)
                    fos.close();
            } catch (IOException ioe) {

                if (proxyPL != null) {
                    proxyPL.setErrorMessage(ioe.getMessage());
                }
            }

            // The listener's process is ended with the current session after closing, whatever the
            // outcome.
            if (proxyPL != null)
                proxyPL.endProcess(getSession());
        }

    }

    public int countQualityTestTypesPerBU(long qtt_ID) throws ServerArchipelException {
        // Counts the business units that use the given quality test type.
        return pdQualityTestType.countQualityTestTypesPerBU(qtt_ID);
    }

    /* Quality Test Type Per BU - Quality Inspection Checks */
    public List<QualityTestType> loadAllQualityTestTypesPerBU(long buID) throws ServerArchipelException {
        // Quality test types set up for the given business unit.
        return pdQualityTestTypePerBU.loadAllQualityTestTypesPerBU(buID);
    }

    public List<QualityTestType> loadAllActiveQualityTestTypesAvailable() throws ServerArchipelException {
        // Active quality test types available for selection.
        return pdQualityTestType.loadAllActiveQualityTestTypesAvailable();
    }

    public QualityTestType getDefaultQualityTestType() throws ServerArchipelException {
        // Forwards to the per-business-unit data layer for the default quality test type.
        return pdQualityTestTypePerBU.getDefaultQualityTestType();
    }

    public short getSequenceOfProductSize(long productID, long sizeID) throws ServerArchipelException {
        // Returns the sequence number of one size within a product as a short.
        return pdProductSize.getSequenceOfProductSize(productID, sizeID);

    }

    public List<TreatmentType> getAllTreatmentTypesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        // Combo-box list of treatment types read through the selection criteria.
        return pdTreatmentType.getCollectionForCombo(sc);
    }

    public boolean isTreatmentTypeConnectedToBU(long treatmentTypeID) throws ServerArchipelException {
        // Forwards the treatment type ID to check whether it is connected to any business unit.
        return pdTreatmentType.isTreatmentTypeConnectedToBU(treatmentTypeID);
    }

    @AbsTransactional(doCommit = true)
    public void updateAllTreatmentTypesPerBU(List<TreatmentTypePerBU> all) throws ServerArchipelException {

        // First pass: every listed row is removed by its ID.
        Iterator<TreatmentTypePerBU> it = all.iterator();
        while (it.hasNext()) {
            TreatmentTypePerBU tt = it.next();

            pdTreatmentTypePerBU.remove(tt.getID());
        }

        // Second pass: every listed row is created again. All removals happen before any creation,
        // and rows not in the list are not touched.
        it = all.iterator();
        while (it.hasNext()) {
            TreatmentTypePerBU tt = it.next();
            pdTreatmentTypePerBU.create(tt);
        }

    }

    public List<Product> getAllProductsMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {

        // Minimal product information read through the selection criteria.
        return pdProduct.getAllProductsMinimalInfo(sc);
    }

    public List<Product> getAllProductsPerProductGroupAndActivePLPC(long productGroupID, long customerID)
            throws ServerArchipelException {

        // Products of one product group that have an active product-list-per-customer line for the
        // customer.
        return pdProduct.getAllProductsPerProductGroupAndActivePLPC(productGroupID, customerID);
    }

    public List<Product> getAllProductsPerTreatmentCheckScheme(long treatmentCheckSchemeID, SelectionCriteria sc)
            throws ServerArchipelException {

        // Products linked to one treatment check scheme, narrowed by the criteria.
        return pdProduct.getAllProductsPerTreatmentCheckScheme(treatmentCheckSchemeID, sc);
    }

    public List<SizeDefinition> getAllFinishedSizeDefinitions(long sizeDefID, boolean filterOnAlternativeSize)
            throws ServerArchipelException {

        // filterOnAlternativeSize is forwarded so that the result can be limited to alternative
        // sizes.
        return pdAlternativeSizeDefinition.getAllFinishedSizeDefinitions(sizeDefID, filterOnAlternativeSize);
    }

    public boolean isAlternativeForSize(long sizeDefID, long alternativeSIzeToCheck) throws ServerArchipelException {

        // Forwards both size IDs to check whether the second is an alternative for the first.
        return pdAlternativeSizeDefinition.isAlternativeForSize(sizeDefID, alternativeSIzeToCheck);
    }

    public List<SizeDefinition> getAllAlternativeSizesForProductSize(long sizeDefID, long productID)
            throws ServerArchipelException {

        // Alternative sizes of one size within one product.
        return pdAlternativeSizeDefinition.getAllAlternativeSizesForProductSize(sizeDefID, productID);
    }

    public List<PackContents> loadAllActivePackContents(long productID, boolean active, long mReferenceDate,
            int packType) throws ServerArchipelException {

        // active selects between the active-only query and the full pack contents query; both
        // receive the same converted reference date and pack type.
        if (active)
            return pdPackContents.loadAllActive(productID, ABSDateUtils.fromLongToDate(mReferenceDate), packType);
        else
            return pdPackContents.loadAllPackContents(productID, ABSDateUtils.fromLongToDate(mReferenceDate),
                    packType);

    }

    public List<Product> getAllProductsByCatalogue(long catalogueID) throws ServerArchipelException {

        // The catalogue query returns products that are then filled in one by one.
        List<Product> al = pdCatalogue.getAllProductsByCatalogue(catalogueID);

        Iterator<Product> it = al.iterator();
        while (it.hasNext()) {
            Product prod = it.next();
            try {
                // Each product is filled on the current Transaction connection. A failure for one
                // product goes to ExceptionHandlerServer.handle, and if that returns, the loop
                // goes on with the next product.
                pdProduct.loadProductInfo(Transaction.getConnection(), prod);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }

        return al;
    }

    public List<PackContents> getCollectionForAssembleOrPack(SelectionCriteria sc) throws ServerArchipelException {
        // Pack contents for assembling or packing, read through the selection criteria.
        return pdPackContents.getCollectionForAssembleOrPack(sc);
    }

    @AbsTransactional(doCommit = true)
    public String quickLoadORSAssembler(String firstUniqueItemID, String lastUniqueItemID, long cartID,
            double cartVolume, long loadEmployeeID, long assembleEmployeeID, Timestamp timestamp, Stay stay, int type,
            long treatmentTypeID) throws ServerArchipelException {
        // The ORS service does the assembling; this method adds the committed transaction around
        // it.
        return orsService.quickLoadORSAssembler(firstUniqueItemID, lastUniqueItemID, cartID, cartVolume,
                loadEmployeeID, assembleEmployeeID, timestamp, stay, type, treatmentTypeID);
    }

    public boolean isParentPack(long productID, long packID) throws ServerArchipelException {
        // Forwards both IDs to check the parent pack relation.
        return pdPackContents.isParentPack(productID, packID);
    }

    public boolean existAlternativeProducts(long packContentsID) throws ServerArchipelException {
        // Forwards the pack contents ID to check for alternative products.
        return pdPackContentsAlternative.existAlternativeProducts(packContentsID);

    }

    /**
     * Get refresh products data for table product conversion
     *
     * @param customerID
     * @param customerSelection
     * @param startDateL
     * @param productCategory
     * @return
     * @throws ServerArchipelException
     */
    public List<Product> refreshProductsForConversion(long customerID, int customerSelection, long startDateL,
            int productCategory) throws ServerArchipelException {
        // The start date is converted and the customer selection and product category are
        // forwarded with it.
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        return pdProduct.refreshProductsForConversion(customerID, customerSelection, startDate, productCategory);
    }

    public List<DTOPlpcEmblemTemplateInfo> getAllEmblemTemplatesFromPlpcForProductConversion(long customerID,
            long productId, int customerSelection) throws ServerArchipelException {
        // Emblem templates read from the customer's product lists for use in a product conversion.
        return pdProduct.getAllEmblemTemplatesFromPlpcForProductConversion(customerID, productId, customerSelection);
    }

    public List<FinishingMethod> getAllFinishingMethodsForPwbWeb(long customerId, long productId,
            WebLanguagesDTO languages) throws ServerArchipelException {
        // Finishing methods for the web, with texts in the given languages.
        return pdFinishingMethod.getAllFinishingMethodsForPwbWeb(customerId, productId, languages);
    }

    public List<Product> getAllResidentialProductsForPwbWeb(long customerId, WebLanguagesDTO languages)
            throws ServerArchipelException {
        // The second argument to the data layer is the fixed value 5.
        return pdProduct.getAllCustomerProductsForWeb(customerId, 5, languages);
    }

    @AbsTransactional(doCommit = true)
    public void updatePlantProduct(PlantProductSettings pps, long productGroupID, long plantID, boolean status,
            boolean crbPairScan, PackingFamily packingFamily) throws ServerArchipelException {
        // All plant product fields, including the packing family, are forwarded in one committed
        // update.
        pdPlantProductSettings.updatePlantProduct(pps, productGroupID, plantID, status, crbPairScan, packingFamily);
    }

    /**
     * Forwards the product ID to the unique pool item check.
     */
    public boolean isUniquePoolItem(long productID) throws ServerArchipelException {
        return pdProduct.isUniquePoolItem(productID);
    }

    public PlantProductGroupSettings getPlantProductGroupSettings(PlantProductGroupSettings ppgs)
            throws ServerArchipelException {
        // A new object is built with only plant and product group copied from the argument, so the
        // argument itself is never filled or changed.
        PlantProductGroupSettings p = new PlantProductGroupSettings();
        p.setPlant(ppgs.getPlant());
        p.setProductGroup(ppgs.getProductGroup());
        try {
            // A load failure is handled, and the object holding only plant and product group is
            // still returned when the handler does not throw.
            pdPlantProductGroupSettings.load(p, false);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return p;
    }

    @AbsTransactional(doCommit = true)
    public void savePlantProductGroupSettings(PlantProductGroupSettings ppgs) throws ServerArchipelException {
        // Saving always calls create, never store, for the given settings.
        pdPlantProductGroupSettings.create(ppgs);
    }

    public boolean existsProductConversionForSourcePlpc(long sourcePlpcID) throws ServerArchipelException {
        // Forwards the source line ID to check for an existing conversion.
        return pdProductConversionLine.existsProductConversionForSourcePlpc(sourcePlpcID);
    }

    public ProductConversionLine getProductLineToConvertTo(long sourcePlpcID, long productConversionID)
            throws ServerArchipelException {
        // The conversion line to convert to, for the given source line and conversion.
        return pdProductConversionLine.getProductLineToConvertTo(sourcePlpcID, productConversionID);
    }

    public List<MRPCode> getAllMRPCodes(SelectionCriteria sc) throws ServerArchipelException {
        // MRP codes read through the selection criteria.
        return pdMRPCode.getCollection(sc);
    }

    @AbsTransactional(doCommit = true)
    public long addMRPCode(MRPCode po) throws ServerArchipelException {
        // Creates the MRP code and returns the value produced by create.
        return pdMRPCode.create(po);
    }

    @AbsTransactional(doCommit = true)
    public void deleteMRPCode(long ID) throws ServerArchipelException {
        // Removes the MRP code by ID inside a committed transaction.
        pdMRPCode.remove(ID);
    }

    @AbsTransactional(doCommit = true)
    public void updateMRPCode(MRPCode po) throws ServerArchipelException {
        // Stores changes to the MRP code inside a committed transaction.
        pdMRPCode.store(po);
    }

    public Map<MRPCode, List<Product>> getExtendedDTOMRPCode(long id) throws ServerArchipelException {
        // Maps the MRP code to the products that use it.
        return pdMRPCode.getExtendedDTOMRPCode(id);
    }

    public boolean existsMRPCode(MRPCode code) throws ServerArchipelException {
        // Forwards the code object to check whether it already exists.
        return pdMRPCode.existsMRPCode(code);
    }

    public boolean existsProductsHavingThisMRPCode(long MRPCodeID, boolean checkForActive)
            throws ServerArchipelException {
        // checkForActive is forwarded so that only active products can be counted.
        return pdMRPCode.existsProductsHavingThisMRPCode(MRPCodeID, checkForActive);
    }

    public List<Modification> getModificationsByRepairType(long repairTypeID) throws ServerArchipelException {
        // Modifications linked to one repair type.
        return pdModification.getModificationsByRepairType(repairTypeID);
    }

    public List<WashingProcess> getAllWashingProcesses(long languageID, long productID)
            throws ServerArchipelException {
        // Washing processes in one language, for one product.
        return pdWashingProcess.getAllWashingProcesses(languageID, productID);
    }

    @Override
    public List<WashingProcess> getAllWashingProcesForWeb(WebLanguagesDTO webLanguages, long productID)
            throws ServerArchipelException {
        // Web variant of the washing process list, with texts in the given languages.
        return pdWashingProcess.getAllWashingProcesForWeb(webLanguages, productID);
    }

    @Override
    public List<Color> getAllColorsForWeb(WebLanguagesDTO webLanguagesDTO) throws ServerArchipelException {
        // Web list of colors, with texts in the given languages.
        return pdColor.getAllColorsForWeb(webLanguagesDTO);
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID)
            throws ServerArchipelException {
        // Billing method of one customer, product, size and finishing method combination, with no
        // date.
        return pdProductListPerCustomer.getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID);
    }

    public int getPLPCBillingMethod(long customerID, long productID, long sizeID, long finishingmethodID,
            long deliveryDate) throws ServerArchipelException {
        // Same lookup as the overload above, with the delivery date converted and passed as well.
        return pdProductListPerCustomer.getPLPCBillingMethod(customerID, productID, sizeID, finishingmethodID,
                ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @Override
    public List<ProductSize> getSizeDefinitionsForWeb(long productID, long customerID, WebLanguagesDTO languages,
            int webUserSizeSelection) throws ServerArchipelException {
        // The "*" size ID is read first and passed on so that the web size query can handle the
        // "*" size on its own.
        long sizeStarId = pdSizeDefinition.getSizeStarID();
        return pdProductSize.getSizeDefinitionsForWeb(productID, customerID, languages, sizeStarId,
                webUserSizeSelection);
    }

    @Override
    public List<ProductFinishingMethod> getFinishingMethodsForWeb(long customerID, long productID, long sizeID,
            WebLanguagesDTO languages) throws ServerArchipelException {
        // The "*" size ID is read inline for the same purpose as in getSizeDefinitionsForWeb.
        return pdProductFinishingMethod.getFinishingMethodsForWeb(customerID, productID, sizeID, languages,
                pdSizeDefinition.getSizeStarID());
    }

    @Override
    public SizeDefinition getFirstSize(long productID) throws ServerArchipelException {
        // The "*" size ID goes with the product ID, so the first-size query knows which size is
        // the "*" size.
        return pdProductSize.getFirstSize(productID, pdSizeDefinition.getSizeStarID());
    }

    @Override
    public long getFirstSizeNotStar(long customerID, long productID, long finishingmethodID)
            throws ServerArchipelException {

        // Forwards customer, product and finishing method to the product-list-per-customer query
        // for the first size that is not "*".
        return pdProductListPerCustomer.getFirstSizeNotStar(customerID, productID, finishingmethodID);
    }

    @AbsTransactional(doCommit = true)
    public void updateProductWashingProcesses(long productID, List<ProductWashingProcess> productWashingProcesses)
            throws ServerArchipelException {
        // Stores all washing processes of one product in one committed call.
        pdProductWashingProcess.storeAll(productID, productWashingProcesses);
    }

    @AbsTransactional(doCommit = true)
    public void deleteProductWashingProcess(long productID, long washingProcessID) throws ServerArchipelException {
        // Removes one washing process from one product.
        pdProductWashingProcess.removeProductWashingProcess(productID, washingProcessID);
    }

    @Override
    public List<ProductGroup> getAllProductGroupsForCustomer(long customerID, WebLanguagesDTO languages)
            throws ServerArchipelException {
        // Product groups for one customer, with texts in the given languages.
        return pdProductGroup.getCollectionForCustomer(customerID, languages);
    }

    public int getPackingSequence(long productID) throws ServerArchipelException {
        // Forwards the product ID to read its packing sequence.
        return pdProduct.getPackingSequence(productID);
    }

    /**
     * Check if a file exists
     *
     * @param f
     * @return
     * @throws ServerArchipelException
     */
    public boolean fileExist(File f) throws ServerArchipelException {
        // Checks the path on the filesystem of the process running this service, not on a client
        // machine.
        return f.exists();
    }

    public List<Product> getAllProductsForTouchScreenSearch(SelectionCriteria sc) throws ServerArchipelException {
        // Products for the touch screen search, read through the selection criteria.
        return pdProduct.getAllProductsForTouchScreenSearch(sc);
    }

    public Product loadProdSizesAndProdFM(Product product) throws ServerArchipelException {
        // The data layer fills sizes and finishing methods and returns the product to hand back.
        return pdProduct.loadProdSizesAndProdFM(product);
    }

    public List<ProductConvWrInventory> getAllProductConvWrInventories(long productConversionId,
            int customerSelection, long customerID, long productId, long startDateL) throws ServerArchipelException {
        // The start date is converted; wearer details are included in the loaded inventories.
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        return pdProductConvWrInventory.loadAllIncludingWearerDetails(productConversionId, customerSelection,
                customerID, productId, startDate);
    }

    public List<ProductConversionSize> getAllSizesForConversion(long customerID, String customerField, long productID)
            throws ServerArchipelException {
        // Sizes available for a conversion, for the customer, product and customer field.
        return pdSizeDefinition.getAllSizesForConversion(customerID, customerField, productID);
    }

    @Override
    public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID)
            throws ServerArchipelException {
        // Delegates to the three-argument overload with -1 as the default business unit ID.
        return getProcessingBUByProductGroup(productID, customerID, -1);
    }

    @Override
    public BusinessUnit getProcessingBUByProductGroup(long productID, long customerID, long defaultBusinessUnitID)
            throws ServerArchipelException {
        // The last argument to the data layer is fixed to true.
        return pdProduct.getProcessingBUByProductGroup(productID, customerID, defaultBusinessUnitID, true);
    }

    public SupplierProduct getSupplierProductForWeb(long productID) throws ServerArchipelException {
        // Forwards the product ID to read its supplier product for the web.
        return pdSupplierProduct.getSupplierProductForWeb(productID);
    }

    public QualityGrade getGetDefaultSalesGrade(long productID) throws ServerArchipelException {
        // Forwards the product ID to read its default sales grade.
        return pdProduct.getGetDefaultSalesGrade(productID);
    }

    public boolean checkProductConversionForMoveWearerEmployment(long customerID, long wearerEmploymentID)
            throws ServerArchipelException {
        // Forwards customer and wearer employment IDs to the conversion check.
        return pdProductConversion.checkProductConversionForMoveWearerEmployment(customerID, wearerEmploymentID);
    }

    @Override
    public DTOProductConversion getProductConversionDTO(long customerID, long productID, boolean addMode,
            long distributionPointId, boolean ignoreProductConversionStartDate) throws ServerArchipelException {
        // All five arguments go to the variant that first checks the conversion type.
        return pdProductConversion.getProductConversionDTOByCheckingType(customerID, productID, addMode,
                distributionPointId, ignoreProductConversionStartDate);
    }

    @Override
    public DTOProductConversion getProductConversionDTOForMoveWearerEmployment(long customerID, long productID)
            throws ServerArchipelException {
        // Fixed arguments true, 2, -1 and true follow customer and product.
        return pdProductConversion.getProductConversionDTO(customerID, productID, true, 2, -1, true);
    }

    public ProductConversionSize getProductConversionSize(long productConversionID, long sourceSizeID)
            throws ServerArchipelException {
        // Conversion size for one conversion and source size.
        return pdProductConversionSize.getProductConversionSize(productConversionID, sourceSizeID);
    }

    public ProductConversionSize getProductConversionForIssue(long customerID, long sourceProductID,
            long wearerInventoryID, long sourceSizeDefinitionID, int checkDate, boolean checkSource)
                    throws ServerArchipelException {

        // Forwards all six arguments, including checkDate and checkSource, to the issue lookup.
        return pdProductConversion.getProductConversionForIssue(customerID, sourceProductID, wearerInventoryID,
                sourceSizeDefinitionID, checkDate, checkSource);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateTurnOverGroupsForProduct(Product p) throws ServerArchipelException {
        // Stores the turnover groups of the given product in a committed transaction.
        pdProduct.updateTurnOverGroupsForProduct(p);

    }

    public String getBusinessUnitRentForPLPC(long customerID, long productID, long sizeID, long finishingmethodID)
            throws ServerArchipelException {
        // The trailing true is the flag that the RQA update below passes as false.
        return productService.getBusinessUnitRentForPLPC(customerID, productID, sizeID, finishingmethodID, true);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updatePLPCRentBusinessUnitForRQA(long customerID, long productID, long sizeID, long finishingmethodID)
            throws ServerArchipelException {
        // The update runs only when the lookup with the flag set to false returns an empty string.
        if ("".equals(
                productService.getBusinessUnitRentForPLPC(customerID, productID, sizeID, finishingmethodID, false))) {
            // Load the relevant PLPC of the selected combination of CPW in order to check billing method.
            ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCRentBU(customerID, productID, sizeID,
                    finishingmethodID, null);
            // Lines with billing method 4 are left unchanged; any other billing method gets the
            // rent business unit update.
            if (plpc.getBillingMethod() != 4) {
                pdProductListPerCustomer.updatePLPCRentBusinessUnitForRQA(customerID, productID, sizeID,
                        finishingmethodID);
            }
        }

    }

    @Override
    public boolean isModificationActive(long id) throws ServerArchipelException {
        // Forwards the modification ID to check whether it is active.
        return pdModification.isModificationActive(id);
    }

    @Override
    public List<FinishingMethod> getFinishingMethodsFromCPL(long customerID, long productID, long distribPointID,
            long departmentID, long deliveryDate, long sizeDefinitionID) throws ServerArchipelException {

        // The delivery date is converted inline; size definition, distribution point and
        // department narrow the result.
        return pdFinishingMethod.getFinishingMethodsFromCPL(customerID, productID, distribPointID, departmentID,
                ABSDateUtils.fromLongToDate(deliveryDate), sizeDefinitionID);
    }

    @Override
    public List<ProductSize> getProductSizeFromCPL(long customerID, long productID, long distribPointID,
            long departmentID, long deliveryDate) throws ServerArchipelException {
        // Same filters as above without the size definition, returning product sizes.
        return pdProductSize.getProductSizeFromCPL(customerID, productID, distribPointID, departmentID,
                ABSDateUtils.fromLongToDate(deliveryDate));
    }

    @Override
    public boolean existsProductConversionForWearerInvProductAndSizeDef(long customerId, long sourceProductId,
            long destinationProductId, long sourceSizeDefId, long destinationSizeDefId, long wearerInvId)
                    throws ServerArchipelException {
        // Forwards all six IDs to the existence check.
        return pdProductConversion.existsProductConversion(customerId, sourceProductId, destinationProductId,
                sourceSizeDefId, destinationSizeDefId, wearerInvId);
    }

    public double getMTheoreticalWeightForPack(long packID, long prodID, long sizeID, long mReferenceDate)
            throws ServerArchipelException {
        // The reference date is converted before the pack weight lookup.
        return pdPackContents.getMTheoreticalWeightForPack(packID, prodID, sizeID,
                ABSDateUtils.fromLongToDate(mReferenceDate));
    }

    @Override
    public List<ProductConversionFM> getAllFinishingMethodsForConversion(long customerID, String customerField,
            long productID) throws ServerArchipelException {
        // Finishing methods available for a conversion, for the customer, product and customer
        // field.
        return pdFinishingMethod.getAllFinishingMethodsForConversion(customerID, customerField, productID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<OutOfServiceProduct> createOrUpdateAllOutOfServiceProduct(List<OutOfServiceProduct> oosList)
            throws ServerArchipelException {
        // A null input list gives an empty result list rather than null.
        List<OutOfServiceProduct> results = new ArrayList<OutOfServiceProduct>();
        if (oosList == null)
            return results;

        for (OutOfServiceProduct oos : oosList) {
            // An ID of -1 means a new row, which is created; any other ID is stored.
            if (oos.getID() == -1)
                pdOutOfServiceProduct.create(oos);
            else
                pdOutOfServiceProduct.store(oos);

            // The result holds a makeCopy of each element, taken after its create or store, in
            // input order.
            OutOfServiceProduct oosCopy = (OutOfServiceProduct) oos.makeCopy();
            results.add(oosCopy);
        }
        return results;
    }

    public List getPhaseOutCPLForDIP(long plpdpID) throws ServerArchipelException {
        // Forwards the distribution point line ID to read the phase-out CPL entries.
        return pdProductConversionCPL.getPhaseOutCPLForDIP(plpdpID);
    }

    @Override
    public boolean existsPLPCForAllowPreWashProduct(long productID, boolean filterCustomer, boolean filterPLPC,
            boolean plpcWithPreWash) throws ServerArchipelException {
        // Forwards the three filter flags with the product ID to the pre-wash existence check.
        return pdProductListPerCustomer.existsPLPCForAllowPreWashProduct(productID, filterCustomer, filterPLPC,
                plpcWithPreWash);
    }

    public CustomerProductContractModel getCustomerProductContractModel(long customerID, long productID, boolean all)
            throws ServerArchipelException {
        // The model is built from three lists: valid contract combinations, sizes without "*", and
        // all finishing methods of the product.
        return new CustomerProductContractModel(
                pdProductListPerCustomer.getProdContractValidCombinations(customerID, productID, all),
                productService.getAllSizeDefinitionsForProductWithoutStar(productID),
                pdProductFinishingMethod.loadAll(productID));
    }

    @Override
    public List<FinishingMethod> getAllProductContractFinishingMethods(long customerID, long productID, long date,
            boolean loadSpecialCharge, boolean excludeConvertedPlpc) throws ServerArchipelException {
        // The contract finishing methods valid on the converted date come first;
        // excludeConvertedPlpc is already applied in this query.
        List<FinishingMethod> pcFinMeths = pdProductListPerCustomer.getProdContractFinMethCollection(customerID,
                productID, ABSDateUtils.fromLongToDate(date), excludeConvertedPlpc);
        // The whole list is scanned, without stopping at the first "*" entry.
        Iterator<FinishingMethod> it = pcFinMeths.iterator();
        boolean sizeStarFound = false;
        FinishingMethod fm;
        while (it.hasNext()) {
            fm = it.next();
            if ("*".equals(fm.getCode())) {
                sizeStarFound = true;
            }
        }
        // A "*" entry means the contract covers every finishing method, so the list is replaced by
        // the product's full list, with or without special charges depending on loadSpecialCharge.
        if (sizeStarFound) {
            if (loadSpecialCharge) {
                // Copied into a new ArrayList so that the removals below do not touch the list
                // returned by productService.
                pcFinMeths = new ArrayList<FinishingMethod>(productService.getAllFinishingMethodsForProduct(productID));
            } else {
                pcFinMeths = new ArrayList<FinishingMethod>(
                        productService.getAllFinishingMethodsForProductWithoutSpecialCharge(productID));
            }
            // For the expanded list only, finishing methods without a product-list-per-customer
            // line that has not been converted are removed, with size -1. For example, if only A
            // still has such a line out of A and B, just A remains.
            if (excludeConvertedPlpc && pcFinMeths != null) {
                fm = null;
                it = pcFinMeths.iterator();
                while (it.hasNext()) {
                    fm = it.next();
                    if (!pdProductListPerCustomer.existsNotConvertedPlpc(customerID, productID, -1, fm.getID())) {
                        it.remove();
                    }
                }
            }
        }
        // Without a "*" entry the contract list is returned as loaded from the query.
        return pcFinMeths;
    }

    @Override
    public List<FinishingMethod> getAllProductContractFinishingMethodsAndCheckDefined(long customerID, long prodID,
            long sizeID) throws ServerArchipelException {
        // Uses today's date, loads special charges and does not exclude converted lines.
        List<FinishingMethod> allFm = getAllProductContractFinishingMethods(customerID, prodID,
                ABSDateUtils.fromLocalDateToLong(LocalDate.now()), true, false);
        // Null is passed back only if the contract lookup returned null.
        if (allFm == null)
            return null;

        List<FinishingMethod> allFmFiltered = new ArrayList<FinishingMethod>();
        Iterator<FinishingMethod> it = allFm.iterator();

        FinishingMethod fm;
        while (it.hasNext()) {
            fm = it.next();
            // Sets the finishing method's "defined" flag for this customer, product and size
            // before the flag is read.
            pdFinishingMethod.loadProductSizeFMDefined(fm, customerID, prodID, sizeID);
            if (fm.isProductFinishingMethodDefined()) {
                allFmFiltered.add(fm);
            }
        }

        // An empty filtered list is returned as null, so callers get either a non-empty list or
        // null.
        return allFmFiltered.isEmpty() ? null : allFmFiltered;
    }

    public List<FinishingMethod> getProductContractFinMethInPriceListPerCustomer(long customerID, long productID,
            long filterForPriceListPerCustomer_CustomerID, long filterForPriceListPerCustomer_SizeDefID)
                    throws ServerArchipelException {
        // Finishing methods of the contract, narrowed by the price-list-per-customer filters.
        List<FinishingMethod> pcFinMeths = pdProductListPerCustomer.getProdContractFinMethInPriceListPerCustomer(
                customerID, productID, filterForPriceListPerCustomer_CustomerID,
                filterForPriceListPerCustomer_SizeDefID);
        Iterator<FinishingMethod> it = pcFinMeths.iterator();
        FinishingMethod fm;
        while (it.hasNext()) {
            fm = it.next();
            // The first "*" entry ends the scan and returns a copy of every finishing method of
            // the product.
            if ("*".equals(fm.getCode())) {
                return new ArrayList<FinishingMethod>(getAllFinishingMethodsForProduct(productID));
            }
        }
        return pcFinMeths;
    }

    public boolean existSupplierProductsForSupplierModel(long supplierModel_id) throws ServerArchipelException {
        // Forwards the supplier model ID to the supplier product existence check.
        return pdAggSupplierProduct.existSupplierProductsForSupplierModel(supplierModel_id);
    }

    public boolean existActiveOrderingTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
        // level and parentID identify where active ordering terms are looked for.
        return pdAggSupplierOrderingTerms.existActiveOrderingTermsForLevelParent(level, parentID);
    }

    public boolean existActivePriceTermsForLevelParent(int level, long parentID) throws ServerArchipelException {
        // Same check for active price terms at the given level and parent.
        return pdAggSupplierPriceTerms.existActivePriceTermsForLevelParent(level, parentID);
    }

    public List<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID,
            long sizeDefinitionID, long referenceDate, boolean checkDate, long supplierID)
                    throws ServerArchipelException {
        // This overload narrows by one supplierID.
        return pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(productID, sizeDefinitionID,
                ABSDateUtils.fromLongToDate(referenceDate), checkDate, supplierID);
    }

    public List<DTOSupplierPerProductSizes> getAllAggSupplierProductsForProductSize(long productID,
            long sizeDefinitionID, long referenceDate, boolean checkDate, boolean forExternalSuppliers)
                    throws ServerArchipelException {
        // This overload narrows by forExternalSuppliers instead of one supplier ID.
        return pdAggSupplierProduct.getAllAggSupplierProductsForProductSize(productID, sizeDefinitionID,
                ABSDateUtils.fromLongToDate(referenceDate), checkDate, forExternalSuppliers);
    }

    public boolean isSizeStarDefinedForSizeType(long sizeTypeID) throws ServerArchipelException {
        // True only when the "*" size ID is positive and the size type's non-empty list contains
        // an entry equal to a SizeDefinition holding just that ID, as decided by the elements'
        // equals.
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        List<SizeTypeSizeDefinition> sizeDefPerSizeType = pdSizeType.loadAllSizeDefinitions(sizeTypeID, false, -1);
        return sizeStarID > 0 && sizeDefPerSizeType != null && !sizeDefPerSizeType.isEmpty()
                && sizeDefPerSizeType.contains(new SizeDefinition(sizeStarID)) ? true : false;
    }

    public AggSupplierProductSize getAggSupplierProductsForBackOrderExecution(long boeID, long supplierID,
            boolean isEmblem) throws ServerArchipelException {
        AggSupplierProductSize result = null;
        // isEmblem chooses between the WOLE and the WOL lookups; the returned value becomes the ID
        // of a new object that is then filled by loadInfo.
        if (isEmblem)
            result = new AggSupplierProductSize(
                    pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE(boeID, supplierID));
        else
            result = new AggSupplierProductSize(
                    pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL(boeID, supplierID));

        if (result != null) {
            pdAggSupplierProductSize.loadInfo(result);
        }
        return result;
    }

    public SizeDefinition getMatchingSizeDefinitionForSupplierProductSize(long productID, long aggSupplierProductSizeID)
            throws ServerArchipelException {
        // Size definition of the product that matches the given supplier product size.
        return pdSizeDefinition.getMatchingSizeDefinitionForSupplierProductSize(productID, aggSupplierProductSizeID);
    }

    public List<AggSupplierProductSize> getAllAggSupplierProductSizes(SelectionCriteria sc)
            throws ServerArchipelException {
        // Supplier product sizes read through the selection criteria.
        return pdAggSupplierProductSize.getAllAggSupplierProductSizes(sc);
    }

    public List<Product> getAllProductsForProdSizeAggSupplProduct(long aggSupplierProductID)
            throws ServerArchipelException {
        // Products linked to one supplier product through product sizes.
        return pdProduct.getAllProductsForProdSizeAggSupplProduct(aggSupplierProductID);
    }

    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProdSize(long productID, long aggSupplierProductSizeID)
            throws ServerArchipelException {
        // Sizes of one product linked to one supplier product size.
        return pdSizeDefinition.getAllSizesForProdSizeAggSupplProdSize(productID, aggSupplierProductSizeID);
    }

    @Override
    public List<SupplierModel> getSupplierModelCollectionForPurchaseOrderLine(SelectionCriteria condition)
            throws ServerArchipelException {

        // Supplier models for purchase order lines, read through the given condition.
        return pdSupplierModel.getSupplierModelCollectionForPurchaseOrderLine(condition);
    }

    @Override
    public List<AggSupplierProduct> getAggSupplierProductCollectionForPurchaseOrderLine(SelectionCriteria condition)
            throws ServerArchipelException {

        // Supplier products for purchase order lines, read through the given condition.
        return pdAggSupplierProduct.getAggSupplierProductCollectionForPurchaseOrderLine(condition);
    }

    @Override
    public List<AggSupplierProductSize> getAggSupplierProductSizeCollectionForPurchaseOrderLine(
            SelectionCriteria condition) throws ServerArchipelException {

        // Supplier product sizes for purchase order lines, read through the given condition.
        return pdAggSupplierProductSize.getAggSupplierProductSizeCollectionForPurchaseOrderLine(condition);
    }

    @Override
    public List<SizeDefinition> getAllSizeDefForAggSupplierProductNoStar(long productID, long supplierID)
            throws ServerArchipelException {
        // Same "*" filtering as getAllSizeDefForProductPerSupplierNoStar, with the sizes read from
        // the supplier product tables.
        List<SizeDefinition> al = pdProductSize.getAllSizeDefForAggSupplierProductNoStar(productID, supplierID);

        if (al == null)
            return null;

        Iterator<SizeDefinition> it = al.iterator();
        List<SizeDefinition> sizeDefinitions = new ArrayList<SizeDefinition>(al.size());
        while (it.hasNext()) {
            SizeDefinition ps = it.next();
            if (!("*".equals(ps.getCode()))) {
                sizeDefinitions.add(ps);
            }
        }
        return sizeDefinitions;
    }

    public boolean hasOrderingTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
        boolean result = false;
        try {
            // Failures are handled, and false is returned when the handler does not throw. The
            // similar checks below do not catch exceptions.
            result = pdSupplierModel.hasOrderingTermsLinkedToSupplierProducts(supplierModelID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return result;
    }

    public boolean hasOrderingTermsLinkedToSupplierProductSizes(long supplierProductID)
            throws ServerArchipelException {

        // Forwards the supplier product ID to check for ordering terms on its sizes.
        return pdAggSupplierProduct.hasOrderingTermsLinkedToSupplierProductSizes(supplierProductID);
    }

    public boolean hasPriceTermsLinkedToSupplierProducts(long supplierModelID) throws ServerArchipelException {
        // Forwards the supplier model ID to check for price terms on its supplier products.
        return pdSupplierModel.hasPriceTermsLinkedToSupplierProducts(supplierModelID);
    }

    public boolean hasPriceTermsLinkedToSupplierProductSizes(long supplierProductID) throws ServerArchipelException {
        // Forwards the supplier product ID to check for price terms on its sizes.
        return pdAggSupplierProduct.hasPriceTermsLinkedToSupplierProductSizes(supplierProductID);

    }

    public boolean convertProduct(CallbackObject callbackObject, long fromProductID, long intoProductID, long fromSizeID,
            long intoSizeID, long plantID, long buID, boolean includePriceLists, boolean testRun,
            boolean isCustomerSelected, long jobRunID) throws ServerArchipelException {
        try {
            // A process log job is created for the "ProductConversionWizard" context of the given
            // plant, and a job part is attached to it before the conversion starts.
            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(
                    "ProductConversionWizard");
            contextAbsLogprocess.setPlantID(plantID);
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart();
            absLogProcessJobPart.setAbsLogProcessJob(absLogProcessJob);
            // The part name includes the job run, for example jobRunID 42 gives "Product
            // Conversion-42".
            absLogProcessJobPart.setProcessName("Product Conversion-" + jobRunID);
            // The part returned by create replaces the local one, so its ID is the one used for
            // the conversion below.
            absLogProcessJobPart = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(absLogProcessJobPart);
            // The data layer takes from-product, from-size, into-product, into-size, which differs
            // from this method's parameter order. Keep the mapping if either side changes.
            return this.pdProduct.convertProduct(fromProductID, fromSizeID, intoProductID, intoSizeID, buID,
                    includePriceLists, testRun, absLogProcessJobPart.getID(), isCustomerSelected, jobRunID);
        } catch (Exception e) {
            // Any failure while creating the log entries or converting goes to the handler, and
            // false is returned when the handler does not throw.
            ExceptionHandlerServer.handle(e);
        }
        return false;
    }

    public List<Product> getPhaseInOutProductsForPLPC(long plpcID) throws ServerArchipelException {

        // The result holds exactly two entries: the phase-in product at index 0 and the phase-out
        // product at index 1. A missing one is filled with an empty new Product so that the
        // positions stay fixed.
        List<Product> result = new ArrayList<Product>(2);
        Product phaseInProduct = pdProductConversionLine.getPhaseProductsForPLPC(plpcID, true);
        if (phaseInProduct != null) {
            result.add(phaseInProduct);
        } else {
            result.add(new Product());
        }
        Product phaseOutProduct = pdProductConversionLine.getPhaseProductsForPLPC(plpcID, false);
        if (phaseOutProduct != null) {
            result.add(phaseOutProduct);
        } else {
            result.add(new Product());
        }
        return result;

    }

    public List<Product> getAllProductsForProdSizeAggSupplModel(long supplierModelID)
            throws ServerArchipelException {
        // Products linked to one supplier model through product sizes.
        return pdProduct.getAllProductsForProdSizeAggSupplModel(supplierModelID);
    }

    public List<Product> getAllProductsForProdSizeAggSupplProductSize(long aggSupplierProductSizeID)
            throws ServerArchipelException {
        // Products linked to one supplier product size.
        return pdProduct.getAllProductsForProdSizeAggSupplProductSize(aggSupplierProductSizeID);
    }

    public List<SizeDefinition> getAllSizesForProdSizeAggSupplProduct(long productID, long aggSupplierProductID)
            throws ServerArchipelException {
        // Sizes of one product linked to one supplier product.
        return pdSizeDefinition.getAllSizesForProdSizeAggSupplProduct(productID, aggSupplierProductID);
    }

    public List<SizeDefinition> getAllSizesForProdSizeAggSupplModel(long productID, long supplierModelID)
            throws ServerArchipelException {
        // Sizes of one product linked to one supplier model.
        return pdSizeDefinition.getAllSizesForProdSizeAggSupplModel(productID, supplierModelID);
    }

    public List<AggSupplierProductSize> getAggSupplierProductSizesForManualPREQ(long aggSupplierProductID,
            long laundryProductID, long laundrySizeID) throws ServerArchipelException {
        // Supplier product sizes for a manual purchase request, for the given laundry product and
        // size.
        return pdAggSupplierProductSize.getAggSupplierProductSizesForManualPREQ(aggSupplierProductID,
                laundryProductID, laundrySizeID);
    }

    public List<ProductTransportArticle> getTransportArticlesPerProduct(long productID)
            throws ServerArchipelException {
        // Transport articles set at product level.
        return pdProductTransportArticle.getTransportArticlesPerProduct(productID);
    }

    public List<ProductTransportArticle> getTransportArticlesPerProductSize(long productID, long sizeID)
            throws ServerArchipelException {
        // Transport articles set for one product size.
        return pdProductTransportArticle.getTransportArticlesPerProductSize(productID, sizeID);
    }

    public List<ProductTransportArticle> getTransportArticlesPerPlantProduct(long plantID, long productID)
            throws ServerArchipelException {
        // Transport articles set for one plant and product.
        return pdPlantProductTransportArticle.getTransportArticlesPerPlantProduct(plantID, productID);
    }

    public List<ProductTransportArticle> getTransportArticlesPerPlantProductSize(long plantID, long productID,
            long sizeID) throws ServerArchipelException {
        // Transport articles set for one plant, product and size.
        return pdPlantProductSizeTranspArticle.getTransportArticlesPerPlantProductSize(plantID, productID, sizeID);
    }

    @AbsTransactional(doCommit = true)
    public void saveTransportArticlesPerProduct(List<ProductTransportArticle> lines) throws ServerArchipelException {
        // Stores the product-level transport article lines in a committed transaction.
        pdProductTransportArticle.saveTransportArticlesPerProduct(lines);
    }

    @AbsTransactional(doCommit = true)
    public void saveTransportArticlesPerProductSize(List<ProductSizeTransportArticle> lines)
            throws ServerArchipelException {
        // Stores the product size transport article lines in a committed transaction.
        pdProductSizeTransportArticle.saveTransportArticlesPerProductSize(lines);
    }

    @AbsTransactional(doCommit = true)
    public void saveTransportArticlesPerPlantProduct(List<PlantProductTransportArticle> lines)
            throws ServerArchipelException {
        // Stores the plant product transport article lines in a committed transaction.
        pdPlantProductTransportArticle.saveTransportArticlesPerPlantProduct(lines);
    }

    @AbsTransactional(doCommit = true)
    public void saveTransportArticlesPerPlantProductSize(List<PlantProductSizeTranspArticle> lines)
            throws ServerArchipelException {
        // Stores the plant product size transport article lines in a committed transaction.
        pdPlantProductSizeTranspArticle.saveTransportArticlesPerPlantProductSize(lines);
    }

    public List<TreatmentsPerSubcontractor> getAllTreatmentsTypePerSubcontractor(long subcontractorID)
            throws ServerArchipelException {
        // Treatment types linked to one subcontractor.
        return pdSubcontractor.getAllTreatmentsTypePerSubcontractor(subcontractorID);
    }

    public List<TreatmentType> getAllExternalAvailableTreatmentsType(long subcontractorID)
            throws ServerArchipelException {
        // External treatment types still available for one subcontractor.
        return pdSubcontractor.getAllExternalAvailableTreatmentsType(subcontractorID);
    }

    /**
     * If a packing group has been assign by user get it else proceed with the default one.
     *
     * @param plantID
     * @param productID
     * @return
     */
    public int getPlantProductPackingGroup(long plantID, long productID) throws ServerArchipelException {
        // Forwards plant and product IDs; the data layer returns the packing group as an int.
        return pdPlantProductSettings.getPlantProductPackingGroup(plantID, productID);
    }

    public List<WashingProcess> getWashingProcessesForMachine(long machineID) throws ServerArchipelException {
        // Washing processes linked to one machine.
        return pdWashingProcess.getCollectionForMachine(machineID);
    }

    public List<Subcontractor> getAllSubcontractorsForCurrentPlant() throws ServerArchipelException {
        // The plant is not passed in; the data layer works out the current plant itself.
        return pdSubcontractor.getAllSubcontractorsForCurrentPlant();
    }

    public List<WashingProcess> getWashingProcessesForActiveMachinesOfPlant(long plantID)
            throws ServerArchipelException {
        // Washing processes of the active machines of one plant.
        return pdWashingProcess.getCollectionForActiveMachinesOfPlant(plantID);
    }

    public boolean existsMaxCartTransportArticlesPerProduct(long productID) throws ServerArchipelException {
        // Forwards the product ID to the maximum-cart transport article check at product level.
        return pdProductTransportArticle.existsMaxCartTransportArticlesPerProduct(productID);
    }

    public boolean existsMaxCartTransportArticlesPerPlantProduct(long plantID, long productID)
            throws ServerArchipelException {
        // Same check at plant product level.
        return pdPlantProductTransportArticle.existsMaxCartTransportArticlesPerPlantProduct(plantID, productID);
    }

    public boolean existsMaxCartTransportArticlesPerProductSize(long productID, long sizeDefID)
            throws ServerArchipelException {
        // Same check at product size level.
        return pdProductSizeTransportArticle.existsMaxCartTransportArticlesPerProductSize(productID, sizeDefID);
    }

    public boolean existsMaxCartTransportArticlesPerPlantProductSize(long plantID, long productID, long sizeDefID)
            throws ServerArchipelException {
        // Same check at plant product size level.
        return pdPlantProductSizeTranspArticle.existsMaxCartTransportArticlesPerPlantProductSize(plantID, productID,
                sizeDefID);
    }

    public boolean existsActiveSuppProdWithModificationsForSupplier(long supplierID) throws ServerArchipelException {
        // Forwards the supplier ID to check for active supplier products with modifications.
        return pdAggSupplierProduct.existsActiveSuppProdWithModificationsForSupplier(supplierID);
    }

    public int getMaterialMaintenanceProtection(long productID) throws ServerArchipelException {

        // Reads the MATERIALMAINTENANCEPROTECTION column of the PRODUCT row whose PRODUCT_ID
        // matches, as an Integer, and unboxes it.
        return HelperService.getObjectByCode("PRODUCT", "MATERIALMAINTENANCEPROTECTION", 1,
                new String[] { "PRODUCT_ID" }, new Object[] { productID }, Integer.class).intValue();
    }

    public boolean isProductScanCleanroomPair(long productID) throws ServerArchipelException {
        // The plant comes from the session's current business unit, so the answer depends on who
        // is calling.
        PlantProductSettings pps = pdPlantProductSettings
                .getUnique(getSession().getCurrentBusinessUnit().getPlant().getID(), productID);
        // Missing plant settings count as false. The product-level check runs only when the plant
        // flag is false, because || stops at the first true.
        return (((pps == null) ? false : pps.isCleanRoomBatchPairScan()) || pdProduct.isProductScanCleanroomPair(productID));
    }

    @SuppressWarnings("unchecked")
    public HashMap<ProductSizeDTO, ArrayList<SizeDefinition>> getAllProductConversionForScannedUI(long custID,
            long destProdID, long destSizeID, long wiID) throws ServerArchipelException {
        // Forwards customer, destination product, destination size and wearer inventory IDs to the
        // scanned-item conversion query.
        return pdProductConversion.getAllProductConversionForScannedUI(custID, destProdID, destSizeID, wiID);
    }

    public boolean hasRecordsToPrintingOrderFormReport(long reportParamRunID, long customerID,
            long distributionPointID) throws ServerArchipelException {

        // Forwards the report run, customer and distribution point to check for printable records.
        return pdProduct.hasRecordsToPrintingOrderFormReport(reportParamRunID, customerID, distributionPointID);
    }

    @Override
    public List<SizeBillingGroup> getAllSizeBillingGroupsAvailable(long productGroupID) throws ServerArchipelException {

        // Size billing groups available for one product group.
        return pdSizeBillingGroup.getAllSizeBillingGroupAvailable(productGroupID);
    }

    /**
     * Load the standard size billing group for which there is no additional charge
     *
     * @return
     * @throws ServerArchipelException
     */
    public SizeBillingGroup getStandardSizeBillingGroup() throws ServerArchipelException {

        // Forwards to the data layer for the standard size billing group.
        return pdSizeBillingGroup.getStandardSizeBillingGroup();
    }

    public List<SizeBillingGroup> getSizeBillingGroupForProductGroup(long productGroupID)
            throws ServerArchipelException {
        // Size billing groups set for one product group.
        return pdSizeBillingGroup.getSizeBillingGroupForProductGroup(productGroupID);
    }

    /**
     * Update size definition; with special size charging, also the size billing group of its product sizes
     *
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true)
    public void updateSizeDefinition(PersistentObject obj) throws ServerArchipelException {
        // Product sizes are updated only when the CHARGESPECIALSIZE module is installed and the
        // definition has a billing group; otherwise only the definition itself is stored.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CHARGESPECIALSIZE)) {
            SizeDefinition sd = (SizeDefinition) obj;
            if (sd.getSizeBillingGroup() != null) {
                pdProductSize.updateSizeBillingGroupOfProductSize(sd);
            }
        }
        // The size definition is stored after its product sizes, in the same committed
        // transaction.
        genericUpdate(obj);
    }

    /**
     * Returns the default sizeBillingGroup for a certain productsize
     *
     * @param productID
     * @param sizeDefinitionID
     * @return
     * @throws ServerArchipelException
     */
    public SizeBillingGroup getDefaultSizeBillingGroupForProductSize(long productID, long sizeDefinitionID)
            throws ServerArchipelException {

        // The default is worked out by productService.
        return productService.getDefaultSizeBillingGroupForProductSize(productID, sizeDefinitionID);
    }

    public boolean canChangeStandardSizeBillingGroup(long oldStandardSBGID, long newStandardSBGID)
            throws ServerArchipelException {
        // Returns true when the old or the new standard group is already in use, and false only
        // when neither is. The second query is skipped when the first already returns true.
        boolean isSizeBillingGroupAlreadyInUse = pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(oldStandardSBGID);
        if (!isSizeBillingGroupAlreadyInUse) {
            isSizeBillingGroupAlreadyInUse = pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(newStandardSBGID);
        }
        return isSizeBillingGroupAlreadyInUse;
    }

    public boolean isSizeBillingGroupAlreadyInUse(long sizeBillingGroupID) throws ServerArchipelException {
        // Forwards the group ID to the in-use check.
        return pdSizeBillingGroup.isSizeBillingGroupAlreadyInUse(sizeBillingGroupID);
    }

    @Override
    public boolean isSizeBillingGroupAlreadyInUseWithinProductGroup(long sizeBillingGroupID, long productGroupID)
            throws ServerArchipelException {
        // Same in-use check, limited to one product group.
        return pdSizeBillingGroup.isSizeBillingGroupAlreadyInUseWithinProductGroup(sizeBillingGroupID, productGroupID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateContractForComponentsProducts(long contractID, boolean allowNonContractProducts)
            throws ServerArchipelException {
        // Forwards the contract ID and the flag to the contract update in a committed transaction.
        pdContract.updateContractForComponentsProducts(contractID, allowNonContractProducts);
    }

    public long getExistingStandardProduct(long customerID, long productID) throws ServerArchipelException {
        // Forwards customer and product IDs to the product-list-per-customer lookup for the
        // standard product.
        return pdProductListPerCustomer.getExistingStandardProduct(customerID, productID);
    }

    public List<FinishingMethod> getFinishingMethodsPerProductForClientFilter(long customerID, long productID,
            WebLanguagesDTO webLanguages, long clientID) throws ServerArchipelException {

        // The client filter is applied by productService.
        return productService.getFinishingMethodsPerProductForClientFilter(customerID, productID, webLanguages,
                clientID);
    }

    @Override
    public boolean isFabricChargeUsedOnUniqueItem(long fabricChargeID) throws ServerArchipelException {
        // Forwards the fabric charge ID to check whether a unique item uses it.
        return pdUniqueItemFabricCharge.isFabricChargeUsedOnUniqueItem(fabricChargeID);
    }

    @Override
    public DTOCodeDesc[] getFabricsForProduct(long productID) throws ServerArchipelException {
        // Fabrics of the product returned as code and description pairs.
        return pdProduct.getFabricsForProduct(productID);
    }

    public List<UniqueItemFabricCharge> getUniqueItemFabricCharge(long itemID, boolean rag)
            throws ServerArchipelException {
        // rag is forwarded together with the item ID.
        return this.pdUniqueItemFabricCharge.getUniqueItemFabricCharge(itemID, rag);
    }

    public boolean existsSupplierOrderingTermsForDelDay(long id) throws ServerArchipelException {
        // Forwards the delivery day ID to the ordering terms check.
        return pdAggSupplierOrderingTerms.existsSupplierOrderingTermsForDelDay(id);
    }

    public boolean existsSupplierPriceTermsForDelDay(long id) throws ServerArchipelException {
        // Forwards the delivery day ID to the price terms check.
        return pdAggSupplierPriceTerms.existsSupplierPriceTermsForDelDay(id);
    }

    public boolean existsSupplierForDelDay(SupplierDelDays sdd) throws ServerArchipelException {
        // Forwards the delivery day object to the supplier check.
        return pdSupplier.existsSupplierForDelDay(sdd);
    }

    /**
     * Returns a list of all size billing groups that are connected to the given product group and size code
     *
     * @param productGroupID
     * @param sizeCode
     * @return
     * @throws ServerArchipelException
     */
    public List<SizeBillingGroup> getSizeBillingGroupForSize(long productGroupID, String sizeCode)
            throws ServerArchipelException {
        // Despite this method's name, the delegate called is getSizeBillingGroupForProductSize,
        // with the group ID and the size code.
        return pdSizeBillingGroup.getSizeBillingGroupForProductSize(productGroupID, sizeCode);
    }

    public int getTypeOfMerchandiseForContractProduct(long contractProductID) throws ServerArchipelException {
        // Type of merchandise of the product behind one contract product.
        return pdProduct.getTypeOfMerchandiseForContractProduct(contractProductID);
    }

    public EmblemTemplate getEmblemTemplate(long customerID, long productID, long sizeDefinitionID)
            throws ServerArchipelException {
        // Emblem template of the customer's product list line for product and size.
        return pdProductListPerCustomer.getEmblemTemplate(customerID, productID, sizeDefinitionID);
    }

    public ProductListPerCustomer getProductListPerCustomerBasicInfo(long deliveryDateL, long customerID,
            long productID, long sizeID, long finishingmethodID) throws ServerArchipelException {

        // The delivery date is converted; the last argument to the data layer is fixed to false.
        Date deliveryDate = ABSDateUtils.fromLongToDate(deliveryDateL);
        return pdProductListPerCustomer.getProductListPerCustomerBasicInfo(deliveryDate, customerID, productID,
                sizeID, finishingmethodID, false);
    }

    public boolean existsProductForSearchField(long processedBUID, long customerID, List allowedTypesOfMerchandize)
            throws ServerArchipelException {

        // Forwards the processed business unit, the customer and the allowed merchandise types to
        // the existence check.
        return this.pdProduct.existsProductForSearchField(processedBUID, customerID, allowedTypesOfMerchandize);
    }

    public boolean isSeasonLinkedToSDL(long plpc_id) throws ServerArchipelException {
        // Forwards the line ID to check for a linked season.
        return this.pdProductListPerCustomer.isSeasonLinkedToSDL(plpc_id);
    }

    public List<Product> getProductsForActiveStockLocations(long customerID) throws ServerArchipelException {
        // Products of the customer in active stock locations.
        return this.pdProductListPerCustomer.getProductsForActiveStockLocations(customerID);
    }

    public boolean existsPlpcWithSpecificBulkPackingTypeUpdated(long productID) throws ServerArchipelException {
        // Forwards the product ID to check for updated bulk packing types.
        return this.pdProductListPerCustomer.existsPlpcWithSpecificBulkPackingTypeUpdated(productID);
    }

    public List<ProductListPerCustomer> getAllPlpcForCustomer(long customerID) throws ServerArchipelException {
        // Despite the broad name, the delegate called is getActivePLPCForCustomer.
        return this.pdProductListPerCustomer.getActivePLPCForCustomer(customerID);
    }

    public List<Product> getActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes,
            long deliveryDate, SelectionCriteria sc) throws ServerArchipelException {
        // The delivery date is converted inline before the query.
        return this.pdProduct.getActivePLPCProducts(customerID, allowedMerchandiseTypes,
                ABSDateUtils.fromLongToDate(deliveryDate), sc);
    }

    public WeighingCategory loadWeighingCategoryForWeighingCategoryDialog(long weighingCategoryID)
            throws ServerArchipelException {
        // Weighing category loaded for its edit dialog.
        return this.pdWeighingCategory.loadWeighingCategoryForWeighingCategoryDialog(weighingCategoryID);
    }

    public long getCirculationInventoryBasedOnActiveSDL(long plpcID) throws ServerArchipelException {

        // Circulation inventory worked out from the active SDL.
        return this.pdProductListPerCustomer.getCirculationInventoryBasedOnActiveSDL(plpcID);
    }

    @Override
    public List<ProductListPerCustomer> getActivePLPCWithBudgetProtectionForCustomer(long customerID)
            throws ServerArchipelException {
        // Active lines of the customer that have budget protection.
        return this.pdProductListPerCustomer.getActivePLPCWithBudgetProtectionForCustomer(customerID);
    }

    public FactorsBM6 getBM6CurrentFactors(long plpcId) throws ServerArchipelException {
        // BM6 factors currently valid for one line.
        return this.pdProductListPerCustomer.getBM6CurrentFactors(plpcId);
    }

    public FactorsBM6 getFactorsBM6Level(FactorsBM6.BM6Levels levelBM6, Long productGroupId, Long productId,
            Long plantId) throws ServerArchipelException {
        // The boxed IDs are passed on as they are, so null values reach the data layer unchanged.
        return pdProductGroupBM6.getFactorsBM6Levels(levelBM6, productGroupId, productId, plantId);
    }

    @Override
    public boolean isBM6Customer(long customerID) throws ServerArchipelException {
        // Forwards the customer ID to the BM6 check.
        return this.pdProductListPerCustomer.isBM6Customer(customerID);
    }

    public List<FinishingMethod> getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(
            Set<Long> productIDs, Set<Long> finishingMethodIDs) throws ServerArchipelException {
        // Both ID sets are forwarded; the exclusion of already chosen finishing methods is done by
        // the data layer.
        return pdFinishingMethod.getCommonFinishingMethodsForMultipleProductsExcludingAlreadyFMs(productIDs,
                finishingMethodIDs);
    }

    public List<Product> getProductsWithNoRentBM1CPWMax(long customerID) throws ServerArchipelException {
        // Forwards the customer ID to the product query.
        return pdProduct.getProductsWithNoRentBM1CPWMax(customerID);
    }

    @Override
    public List<SizeDefinition> getSizeDefinitionsWithNoRentBM1CPWMax(long customerID, long productID)
            throws ServerArchipelException {
        // Same check at size level for one product.
        return pdSizeDefinition.getSizeDefinitionsWithNoRentBM1CPWMax(customerID, productID);
    }

    public List<FinishingMethod> getFinishingMethodsWithNoRentBM1CPWMax(long customerID, long productID, long sizeID)
            throws ServerArchipelException {
        // Same check at finishing method level for one product and size.
        return pdFinishingMethod.getFinishingMethodsWithNoRentBM1CPWMax(customerID, productID, sizeID);
    }

    @Override
    public InternalImage getMUAProductImage(long productID) throws ServerArchipelException {
        // Returns the stored image of the product.
        return pdMUAProductImage.getImage(productID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public int writeCustomersToBeProcessed(List<Long> customerIDsList, int filterOn, long jobRunID,
            long sourceProductID, long destProductID, long sourceSizeID, long destSizeID)
                    throws ServerArchipelException {
        // Returns the int produced by the data layer for the written customer list.
        return pdProductConversion.writeCustomersProductConversionWizard(customerIDsList, filterOn, jobRunID,
                sourceProductID, destProductID, sourceSizeID, destSizeID);
    }

    @Override
    public long getNextProductConversionJobRunId() throws ServerArchipelException {
        // The next job run ID comes from the data layer; the product conversion methods above use
        // such an ID to tie their work together.
        return this.pdProductConversion.getNextJobRunID();
    }

    @Override
    public String getAXAPTAProductStatus(long productID) throws ServerArchipelException {
        try {
            // Reads the status column for this PRODUCT_ID as a String.
            return HelperService.getObjectByCode("PRODUCTAXAPTA", "AXAPTAPRODUCTSTATUS", 1,
                    new String[] { "PRODUCT_ID" }, new Object[] { productID }, String.class);

        } catch (ExhaustedResultSetException ex) {
            // An ExhaustedResultSetException becomes an empty string instead of an error.
            return "";
        }
    }

    public void canDeleteProductSize(ProductSize productSize) throws ServerArchipelException {
        // Returns nothing; any objection to deleting the size has to arrive as an exception from
        // productService.
        productService.canDeleteProductSize(productSize);
    }

    /**
     * Deletes the temp record that serves to make sure only one product conversion runs at a time
     *
     * @throws ServerArchipelException
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void deleteCheckProductConversionRun() throws ServerArchipelException {
        // REQUIRES_NEW asks for a separate transaction, so the run-check record is removed and
        // committed apart from the caller's transaction.
        pdProductConversion.deleteCheckProductConversionRun();
    }

    @AbsTransactional(doCommit = true)
    public DTOCodeDesc getOrCreateCheckProductConversionRunRecord() throws ServerArchipelException {

        // Reads the run-check record or creates it, in a committed transaction.
        return pdProductConversion.getOrCreateCheckProductConversionRunRecord();
    }

    public boolean existActivePLPC(long customerID, long productID, long sizeDefinitionID, long finishingMethodID)
            throws ServerArchipelException {
        // Forwards the full customer, product, size and finishing method key to the active line
        // check.
        return this.pdProductListPerCustomer.existActivePLPC(customerID, productID, sizeDefinitionID,
                finishingMethodID);
    }

    @Override
    public PlantProdSettingsFlexField getPlantProdSettingsFlexFieldForPlantProduct(long plantID, long productID)
            throws ServerArchipelException {
        // Flex field settings of one plant and product.
        return pdPlantProdSettingsFlexField.getPlantProdSettingsFlexFieldForPlantProduct(plantID, productID);
    }

    @Override
    public List<Supplier> getAllSuppliersCollection(SelectionCriteria sc) throws ServerArchipelException {
        // Suppliers read through the selection criteria.
        return pdSupplier.getAllSuppliersCollection(sc);
    }

    public Product loadProductPackType(Product product) throws ServerArchipelException {
        // The data layer fills the pack type and returns the product to hand back.
        return this.pdProduct.loadPackType(product);
    }

    public boolean hasActivePLPCProducts(long customerID, List<Integer> allowedMerchandiseTypes)
            throws ServerArchipelException {
        // The check is done by productService.
        return productService.hasActivePLPCProducts(customerID, allowedMerchandiseTypes);
    }

    public Product loadWeighingCategoryTheoreticalWeightByProductId(long productId) {
        // Declares no checked exception, unlike most methods of this class.
        return this.pdProduct.loadWeighingCategoryTheoreticalWeightByProductId(productId);
    }

    @Override
    public List<LinkedProductDTO> getProductsPerPackingFamily(SelectionCriteria sc, long packingFamilyID)
            throws ServerArchipelException {
        // Products of one packing family, narrowed by the criteria.
        return pdProduct.getProductsPerPackingFamily(sc, packingFamilyID);
    }

    @Override
    public boolean hasProductWithPackingFamilyInGroup(long productGroupID) throws ServerArchipelException {
        // Forwards the product group ID to check for products with a packing family.
        return pdPackingFamily.hasProductWithPackingFamilyInGroup(productGroupID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void storeAllPackingFamiliesPerMachine(long machineID, List<MachinePackingFamily> machinePackingFamilies)
            throws ServerArchipelException {
        // Stores all packing families of one machine in one committed call.
        pdMachinePackingFamily.storeAllPackingFamiliesPerMachine(machineID, machinePackingFamilies);
    }

    @Override
    public PackingFamilyLinkedRecordsDTO getPackingFamilyLinkedRecords(long packingFamilyID)
            throws ServerArchipelException {
        // Records linked to one packing family.
        return pdPackingFamily.getPackingFamilyLinkedRecords(packingFamilyID);
    }

    @Override
    public boolean areProductsLinkedToProductGroup(long productGroupID) throws ServerArchipelException {
        // Forwards the product group ID to check for linked products.
        return pdProductGroup.areProductsLinkedToProductGroup(productGroupID);
    }

    @Override
    public boolean isPackingFamilyActive(long packingFamilyID) throws ServerArchipelException {
        // Forwards the packing family ID to check whether it is active.
        return pdPackingFamily.isPackingFamilyActive(packingFamilyID);
    }

    @Override
    public String getProductCode(long productID, long customerID) throws ServerArchipelException {
        // The customer ID is forwarded with the product ID, so the returned code may depend on the
        // customer.
        return pdProduct.getProductCode(productID, customerID);
    }

    @Override
    public String getSizeDefinitionCode(long sizeDefinitionID) throws ServerArchipelException {
        // Forwards the size definition ID to read its code.
        return pdSizeDefinition.getSizeDefinitionCode(sizeDefinitionID);
    }

    @Override
    public String getFinishingMethodCode(long fmID) throws ServerArchipelException {
        // Forwards the finishing method ID to read its code.
        return pdFinishingMethod.getFinishingMethodCode(fmID);
    }

    @Override
    public double getTheoreticalWeightByProductAndSizeDefinition(long productID, long sizeDefinitionID) {
        // Declares no checked exception; returns the data layer's weight for the product and size
        // as a double.
        return pdProduct.getTheoreticalWeightByProductAndSizeDefinition(productID, sizeDefinitionID);
    }
}
