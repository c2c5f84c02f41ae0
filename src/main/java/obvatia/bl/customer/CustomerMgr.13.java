package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenterGroup;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerACH;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerBudgetProtection;
import obvatia.dal.customer.PDCustomerContainerType;
import obvatia.dal.customer.PDCustomerCreditCard;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.customer.PDDay;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDeliveryPointImage;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDGender;
import obvatia.dal.customer.PDNationalAccount;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDPlantPredefinedContactNotes;
import obvatia.dal.customer.PDPostalCode;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerFunction;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.price.PDCustomerSpecialChargePrice;
import obvatia.dal.price.PDPriceIndex;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dal.pwb.PDClient;
import obvatia.dto.billing.DTOCustomersHold;
import obvatia.dto.customer.DTOCustomerInfo;
import obvatia.dto.customer.DTOCustomerSortingDefinitionInfo;
import obvatia.dto.multiread.VariableServiceShortcutDetails;
import obvatia.dto.price.PriceIndexHistoryInUseByDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {
    private PDDay pdDay;
    private PDAddress pdAddress;
    private PDCustomer pdCustomer;
    private PDCostCenterGroup pdCostCenterGroup;
    private PDContactPerson pdContactPerson;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDDistributionPoint pdDistributionPoint;
    private PDDepartment pdDepartment;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDCustomerActivities pdCustomerActivities;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDNationalAccount pdNationalAccount;
    private PDWearer pdWearer;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDPostalCode pdPostalCode;
    private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private PDCustomerExtraInfo pdCustomerExtraInfo;
    private PDMUACustomerSettings pdMUACustomerSettings;
    private PDDeliveryPointImage pdDeliveryPointImage;
    private PDCustomerSpecialChargePrice pdCustomerSpecialChargePrice;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDPriceIndex pdPriceIndex;
    private PDWorkOrder pdWorkOrder;
    private PDPlantPredefinedContactNotes pdPlantPredefinedContactNotes;
    private PDClient pdClient;
    private PDSpecialCharge pdSpecialCharge;
    private PDCustomerCreditCard pdCustomerCreditCard;
    private PDWearerFunction pdWearerFunction;
    private PDCustomerACH pdCustomerACH;
    private PDCustomerContainerType pdCustomerContainerType;
    private PDGender pdGender;
    private PDCustomerBudgetProtection pdCustomerBudgetProtection;

    public String getMuaCustomerSettingByName(long customerID, String settingName) throws ServerArchipelException {
        return pdMUACustomerSettings.getMuaCustomerSettingByName(customerID, settingName);
    }

    public List<DeliveryScheme> getAllowedCustomerDeliverySchemes(long customerID, boolean loadRouteStops, long deliveryDate, long plpcID, boolean onlyActiveCustomerDeliverySchemes) throws ServerArchipelException {
        return pdCustomerDeliveryScheme.getAllowedCustomerDeliverySchemes(customerID, loadRouteStops, ABSDateUtils.fromLongToDate(deliveryDate), plpcID, onlyActiveCustomerDeliverySchemes);
    }

    @AbsTransactional(doCommit = true)
    public void deleteMultipleDeliveryPointImages(List<Long> deliveryPointImageList) throws ServerArchipelException {
        pdDeliveryPointImage.deleteMultipleDeliveryPointImages(deliveryPointImageList);
    }

    public List<VariableServiceShortcutDetails> fillVSButtonInfo(List<VariableServiceShortcutDetails> list) throws ServerArchipelException {
        return customerService.fillVSButtonInfo(list);
    }

    public String getDayDescriptionForDay(long dayID) throws ServerArchipelException {
        return pdDay.getDayDescription(dayID);
    }

    public List<DeliveryPointImage> getAllDeliveryPointImages(long deliveryPointID, boolean onlyActive) throws ServerArchipelException {
        return pdDeliveryPointImage.loadAll(deliveryPointID, onlyActive);
    }

    public Customer getCustomerShortInfo(long customerID) throws ServerArchipelException {
        Customer customer = new Customer(customerID);
        pdCustomer.loadCustomerShortInfo(customer);
        return customer;
    }

    public BusinessUnit getProcessingBUForCustomer(long customerID, boolean filterAllowedBUs) throws ServerArchipelException {
        return pdCustomerActivities.getProcessingBUForCustomer(customerID, filterAllowedBUs);
    }

    public long createCustomerExtraInfo(CustomerExtraInfo cei) throws ServerArchipelException {
        return pdCustomerExtraInfo.create(cei);
    }

    public boolean existsCustomerSpecialChargePrice(long customerID) throws ServerArchipelException {
        return pdCustomerSpecialChargePrice.existsCustomerSpecialChargePrice(customerID);
    }

    public boolean isBusinessUnitDefinedForUser(long systemUserID, long businessUnitID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.isBusinessUnitDefinedForUser(systemUserID, businessUnitID);
    }

    public List<Customer> getCustomersListForDebtor(long debtorID) throws ServerArchipelException {
        return pdCustomer.getCustomersListForDebtor(debtorID);
    }

    public List<ContactPerson> getStatementContactPersons(long customerID, boolean activeOnly) throws ServerArchipelException {
        return pdContactPerson.getStatementContactPersons(customerID, activeOnly);
    }

    public boolean existActivePLPCLinesWithRentBM1CPWMax(long customerID) throws ServerArchipelException {
        return pdProductListPerCustomer.existActivePLPCLinesWithRentBM1CPWMax(customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateRemarkOnDistributionPoint(boolean isPackingNoteRemark, long distrPointID, long depID, String remark, long endDate) throws ServerArchipelException {
        pdDistributionPoint.updateRemarkOnDistributionPoint(isPackingNoteRemark, distrPointID, depID, remark, ABSDateUtils.fromLongToDate(endDate));
    }

    public List<ProductListPerCustomer> getPLPCShortInfoForIDs(List<Long> plpcIDs) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCShortInfoForIDs(plpcIDs);
    }

    public List<String> getExtranamesByCustomerId(long customerId) throws ServerArchipelException {
        return pdCustomer.getExtranamesByCustomerId(customerId);
    }

    public Customer getCustomerMinimalInfoForWO(long id, boolean fillReferenceNumber) throws ServerArchipelException {
        return customerService.getCustomerMinimalInfoForWO(id, fillReferenceNumber);
    }

    public List<Customer> getCustomersForProductConversionWizard(long buID, long marketSegmentID, long masterAccountID, long chainID, String partialName, long custNumber, List<Long> selectedBUsIDsList) throws ServerArchipelException {
        return pdCustomer.getCustomersForProductConversionWizard(buID, marketSegmentID, masterAccountID, chainID, partialName, custNumber, selectedBUsIDsList);
    }

    public List<Long> getCustomerIDsFromNationalAccountsList(List<Long> nationalAccountIDsList) throws ServerArchipelException {
        return pdNationalAccount.getCustomerIDsFromNationalAccountsList(nationalAccountIDsList);
    }

    public boolean hasCustomerDeliveryScheme(long customerID) throws ServerArchipelException {
        return pdCustomerDeliveryScheme.hasCustomerDeliveryScheme(customerID);
    }

    public List<Customer> getCustomersNotAssignedToTruck() throws ServerArchipelException {
        return pdCustomer.getCustomersNotAssignedToTruck();
    }

    @AbsTransactional(doCommit = true)
    public void storeCustomerInfoForSortingDefinition(DTOCustomerSortingDefinitionInfo dtoCustomerSortingDefinitionInfo) throws ServerArchipelException {
        Main.getBean(CustomerSortingDefinitionProcessing.class).storeCustomerInfoForSortingDefinition(dtoCustomerSortingDefinitionInfo);
    }

    public PostalCode getPostalCodeForCountry(String postalCode, long countryID) throws ServerArchipelException {
        return pdPostalCode.getPostalCodeForCountry(postalCode, countryID);
    }

    public List<PriceIndexHistoryInUseByDTO> getContractsThatUsePriceIndex(long priceIndexID, boolean isActive) throws ServerArchipelException {
        return pdPriceIndex.getContractsThatUsePriceIndex(priceIndexID, isActive);
    }

    public List<Department> getDepartmentsForWebUserCustomer(long webUserID, long customerID) throws ServerArchipelException {
        return pdDepartment.getDepartmentsForWebUserCustomer(webUserID, customerID);
    }

    public long getPlpcId(long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerCustomer.getPlpcId(customerID, productID, sizeDefinitionID, finishingMethodID);
    }

    public Customer loadCustomerNumberAndName(long customerId) throws ServerArchipelException {
        Customer customer = new Customer(customerId);
        pdCustomer.loadCustomerNumberAndName(customer);
        return customer;
    }

    public boolean isCustomerUsingContactsWebPortal(long customerID) throws ServerArchipelException {
        return pdCustomer.isCustomerUsingContactsWebPortal(customerID);
    }

    public List<WebUserInfoDTO> getWebUserInfoListForCustomerID(long customerID) throws ServerArchipelException {
        return pdCustomer.getWebUserInfoListForCustomerID(customerID);
    }

    public ProductListPerCustomer fillPLPCPrices(ProductListPerCustomer plpc, boolean matchExactCustomerFrequency) throws ServerArchipelException {
        ProductListPerCustomer plpcCopy = (ProductListPerCustomer) plpc.makeCopy();
        PricesPDHelper pricesPDHelper = Main.getBean(PricesPDHelper.class);
        plpc.setCurrPrices(contractService.getAllProductListPerCustomerPrices(plpcCopy));
        plpc.setAllSalesPrices(pricesPDHelper.findAllSalesPrices(plpcCopy, Date.valueOf(LocalDate.now())));
        plpc.setAllPrices(3, pricesPDHelper.getAllCustomerReplacementSalesPrice(plpc, true));  // 3 is Replacement Price
        plpc.setAllPrices(4, plpc.getAllSalesPrices());  // 4 is salesprice
        plpc.setAllPrices(9, pricesPDHelper.getAllCustomerPrices(9, plpcCopy));
        plpc.setCurrDiscounts(pricesPDHelper.getAllProductListPerCustomerDiscounts(plpcCopy));
        plpc.setAllChangePerWeekCurrentPrices(pricesPDHelper.findChangesPerWeekPrices(plpcCopy, Date.valueOf(LocalDate.now()), true, matchExactCustomerFrequency));
        plpc.setAllWashCurrentPrices(pricesPDHelper.findWashPrices(plpcCopy, Date.valueOf(LocalDate.now())));
        return plpc;
    }

    public boolean hasCleanroomCustomerType(long customerID) throws ServerArchipelException {
        return pdCustomerExtraInfo.hasCleanroomCustomerType(customerID);
    }

    public boolean existsPLPCWithChargeRentStock(long customerID) throws ServerArchipelException {
        return pdProductListPerCustomer.existsPLPCWithChargeRentStock(customerID);
    }

    public List<Long> getOutstandingWorkOrdersForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return pdWorkOrder.getOutstandingWorkOrdersForDistributionPoint(distributionPointID);
    }

    public List<Long> getDelToCustomerListWithoutInvoiceContactPersonAndEmail(long debtorId) throws ServerArchipelException {
        return pdCustomer.getDelToCustomerListWithoutInvoiceContactPersonAndEmail(debtorId);
    }

    public boolean isMyUniformAssistAllowForCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerExtraInfo.isMyUniformAssistAllowForCustomer(customerID);
    }

    public List<PlantPredefinedContactNotes> getAllPlantsForPredefinedContactNotes(long predefinedContactNoteID) throws ServerArchipelException {
        return pdPlantPredefinedContactNotes.loadAll(predefinedContactNoteID);
    }

    @AbsTransactional(doCommit = true)
    public void updateCostCenterGroupDeleteOldAddress(CostCenterGroup obj, long prevAddressID) throws ServerArchipelException {
        pdCostCenterGroup.store(obj);
        if (!pdCostCenterGroup.existsCostCenterGroupWithAddress(prevAddressID) && !pdCustomer.existsCustomerWithAddress(prevAddressID)) {
            pdAddress.remove(prevAddressID);
        }
    }

    public boolean existNullClientCategoryIDs(long customerID) throws ServerArchipelException {
        return pdClient.existNullClientCategoryIDs(customerID);
    }

    public List<DistributionPoint> getAllDistributionPointsPerDepartment(long customerNumber, long departmentNumber) throws ServerArchipelException {
        return pdDistributionPoint.getAllDistributionPointsForDepartment(customerNumber, departmentNumber);
    }

    public List<DTOCustomerInfo> getCustomersForSearchForConsNoteScreen(String customerSearchName, long date, boolean forGenerate) throws ServerArchipelException {
        return pdCustomer.getCustomersForSearchForConsNote(customerSearchName, ABSDateUtils.fromLongToDate(date), forGenerate);
    }

    public int getSendInvoiceByFromDebtorOfCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerBillingInfo.getSendInvoiceByFromDebtorOfCustomer(customerID);
    }

    public boolean allWearersInactivated(long customerID) throws ServerArchipelException {
        return pdWearer.allWearersInactivated(customerID);
    }

    public Map<String, Long> specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(long custStateId) {
        return pdSpecialCharge.specialChargesWithAutoAddNewCustAndInvoiceLineTypeSpecial(custStateId);
    }

    public boolean existsGeneralPriceListAndNotActive(String code, int priceType) throws ServerArchipelException {
        return pdCustomerSpecialChargePrice.existsGeneralPriceListAndNotActive(code, priceType);
    }

    public boolean hasDeliveryPointsLinkedToCustomerAddress(long customerID, long deliveryAddressID) throws ServerArchipelException {
        return pdDeliveryPoint.hasDeliveryPointsLinkedToCustomerAddres(customerID, deliveryAddressID);
    }

    public boolean isCustomerDefaultOrProcessedBusinessUnit(long customerId, long businessUnitId) throws ServerArchipelException {
        return pdCustomer.isCustomerDefaultOrProcessedBusinessUnit(customerId, businessUnitId);
    }

    public long getDeliveryPointForDistributionPoint(long distributionPointID) throws ServerArchipelException {
        return pdDistributionPoint.getDeliveryPointForDistributionPoint(distributionPointID);
    }

    public String getLanguageCode(long customerId) throws ServerArchipelException {
        return customerService.getLanguageCode(customerId);
    }

    @AbsTransactional(doCommit = true)
    public void updateOrCreateCustomerCreditCardDetails(long customerID, String token, String expiry) throws ServerArchipelException {
        pdCustomerCreditCard.updateOrCreateCustomerCreditCardDetails(customerID, token, expiry);
    }

    @AbsTransactional(doCommit = true)
    public void updateOrCreateCustomerACHDetails(long customerID, String accountNumber, String routingNumber) throws ServerArchipelException {
        pdCustomerACH.updateOrCreateCustomerACHDetails(customerID, accountNumber, routingNumber);
    }

    public boolean isDateNonBusinessDateForCustomer(long customerID, long dateL) {
        Date date = ABSDateUtils.fromLongToDate(dateL);
        try {
            return pdNonBusinessDay.isDateNonBusinessDateForCustomer(customerID, date);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }

    public boolean hasInventoryExceedingControlMax(long customerID, long productID, long fmID, int newControlMaxInventory) {
        try {
            return pdWearerFunction.hasInventoryExceedingControlMax(customerID, productID, fmID, newControlMaxInventory);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            return false;
        }
    }

    public int getPlpcExtraInfoControlMaxInventory(long customerID, long productID, long sizeDefinitionID, long fmID) {
        return customerService.getPlpcExtraInfoControlMaxInventory(customerID, productID, sizeDefinitionID, fmID);
    }

    public Customer getPayByCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerBillingInfo.getPayByCustomerMinimalInfo(-1L, customerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerContainerRecord(Customer customer) throws ServerArchipelException {
        pdCustomer.updateCustomerContainerRecord(customer);
        pdCustomerContainerType.storeAll(customer.getID(), customer.getCustomerContainerTypes() != null ? customer.getCustomerContainerTypes() : new ArrayList<>());
    }

    public ContactPerson getContactPersonMinInfo(long contactPersonID) throws ServerArchipelException {
        return pdContactPerson.getContactPersonMinInfo(contactPersonID);
    }

    public boolean isWeighingCategoryOverlappingAnotherOne(long customerID, long weighingCategoryPerCustomerID, long startDate, long endDate) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.isWeighingCategoryOverlappingAnotherOne(customerID, weighingCategoryPerCustomerID, startDate, endDate);
    }

    public Gender getGenderByCode(String genderCode) throws ServerArchipelException {
        return pdGender.getGenderByCode(genderCode);
    }

    public List<DTOCustomersHold> getCustomersHoldForCheckInScreen(long routeControlId) throws ServerArchipelException {
        return pdNonBusinessDay.getCustomersHoldForCheckInScreen(routeControlId);
    }

    @AbsTransactional(doCommit = true)
    public void saveCustomersHold(List<DTOCustomersHold> linesChanged, List<DTOCustomersHold> objectList) throws ServerArchipelException {
        pdNonBusinessDay.saveCustomersHold(linesChanged);
    }

    @AbsTransactional(doCommit = true)
    public void updateSelectedContactPersons(boolean forInvoice, List<ContactPerson> selectedContactPersons, List<ContactPerson> availableContactPersons) throws ServerArchipelException {
        if (forInvoice) {
            pdContactPerson.updateInvoiceContactPersons(selectedContactPersons, availableContactPersons);
        } else {
            pdContactPerson.updateStatementContactPersons(selectedContactPersons, availableContactPersons);
        }
    }

    @AbsTransactional(doCommit = true)
    public void removeProtectionSetupsForPLPCAndDIP(long customerID, int budgetProtectionType) throws ServerArchipelException {
        pdCustomerBudgetProtection.removeProtectionSetupsForPLPCAndDIP(customerID, budgetProtectionType);
    }

    public List<String> getRestrictedProductsByMasterAccount(long customerId, long masterAccountId) throws ServerArchipelException {
        if (!isRestrictOnMAProducts(masterAccountId)) {
            return new ArrayList<>();
        }
        return pdProductListPerCustomer.getRestrictedProductsByMasterAccount(customerId, masterAccountId);
    }
}
