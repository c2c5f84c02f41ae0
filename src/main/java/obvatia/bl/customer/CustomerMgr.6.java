package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.delivery.ContainersPerStop;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Activity;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDBudget;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerInterface;
import obvatia.dal.customer.PDCustomerInvoiceBudget;
import obvatia.dal.customer.PDCustomerLockerManagement;
import obvatia.dal.customer.PDCustomerMonth;
import obvatia.dal.customer.PDCustomerSurveyType;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDSurveyScore;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.garment.PDWearer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

    private PDBudget pdBudget;

    private PDCustomer pdCustomer;

    private PDDeliveryPoint pdDeliveryPoint;

    private PDWEBUser pdWEBUser;

    private PDCustomerInvoiceBudget pdCustomerInvoiceBudget;

    private DatabaseSettingsCache databaseSettingsCache;

    private PDCustomerLockerManagement pdCustomerLockerManagement;

    private PDCustomerActivities pdCustomerActivities;

    private PDCustomerMonth pdCustomerMonth;

    @Override
    public PersistentObject getCustomerLockerManagement(long id) throws ServerArchipelException {
        PersistentObject pob = null;
        try {
            CustomerLockerManagement obj = new CustomerLockerManagement();
            obj.setID(id);
            pdCustomerLockerManagement.loadInfo(obj, false);
            pob = obj;
        } catch (NoDataFoundException e) {
            pob = null;
        }
        return pob;
    }

    @Override
    public long getBulkDeliveryDepartment(long customerID) throws ServerArchipelException {
        return pdCustomer.getBulkDeliveryDepartment(customerID);
    }

    @Override
    public List<Activity> getAllActiveActivitiesPerCustomer(long customerID, WebLanguagesDTO languages)
            throws ServerArchipelException {
        return pdCustomerActivities.getAllActiveActivitiesPerCustomer(customerID, languages);
    }

    @Override
    public List<CustomerActivities> getAllCustomerActivitiesExtraInfo(long customerID, long activityID,
            boolean checkDefaultBU) throws ServerArchipelException {
        return pdCustomerActivities.getAllCustomerActivitiesExtraInfo(customerID, activityID, checkDefaultBU);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateMonthsPerYear(long customerID, List<CustomerMonth> months) throws ServerArchipelException {
        pdCustomerMonth.updateMonthsPerYear(customerID, months);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public List<CustomerMonth> getMonthsPerYear(long customerID, int year) throws ServerArchipelException {
        List<CustomerMonth> result = pdCustomerMonth.getMonthsPerYear(customerID, year);
        if (result == null || result.size() < 12) {
            pdCustomerMonth.createMonthsPerYear(customerID, year);
        }
        return pdCustomerMonth.getMonthsPerYear(customerID, year);
    }

    /**
     * check if all months of the year are defined
     * 
     * @param customerID
     * @param year
     * @return true when at least 12 months exist
     */
    @Override
    public boolean areCustomerMonthsDefined(long customerID, int year) throws ServerArchipelException {
        List<CustomerMonth> result = pdCustomerMonth.getMonthsPerYear(customerID, year);
        return (result != null && result.size() >= 12);
    }

    /**
     * check if months defined
     * 
     * @param customerID
     * @return boolean
     */
    @Override
    public boolean areMonthsDefinedforCustomer(long customerID) throws ServerArchipelException {
        return pdCustomerMonth.areMonthsDefinedforCustomer(customerID);
    }

    @Override
    public List<BudgetPerYearCustomer> getAllWeeklyBudgetsPerYearCustomer(int year, long customerID, int fromWeek,
            int toWeek, long webUserID) throws ServerArchipelException {
        return pdBudget.getAllWeeklyBudgetsPerYearCustomer(year, customerID, fromWeek, toWeek, webUserID);
    }

    public List<BudgetPerYearCustomer> getAllMonthlyBudgetsPerYearCustomer(int year, long customerID, long webUserID,
            boolean isPeriod) throws ServerArchipelException {
        if (isPeriod) {
            return pdBudget.getAllBudgetsPerPeriodCustomer(year, customerID, webUserID);
        } else {
            return pdBudget.getAllMonthlyBudgetsPerYearCustomer(year, customerID, webUserID);
        }
    }

    @Override
    public List<CustomerBudgetDefinition> getAllCustomerInvoiceBudgetsPerYear(SelectionCriteria sc)
            throws ServerArchipelException {
        return pdCustomerInvoiceBudget.loadAllCustomerInvoiceBudgets(sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void saveCustomerInvoiceBudgets(List<CustomerBudgetDefinition> definitions) throws ServerArchipelException {
        if (definitions == null || definitions.isEmpty()) {
            return;
        }
        for (CustomerBudgetDefinition definition : definitions) {
            if (definition.getAllCustomerInvoiceBudgets() == null || definition.getAllCustomerInvoiceBudgets().isEmpty()) {
                continue;
            }
            pdCustomerInvoiceBudget.storeAll(definition.getID(), definition.getAllCustomerInvoiceBudgets());
        }
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateBudgets(List<BudgetPerYearCustomer> lines, long webUserId) throws ServerArchipelException {
        pdBudget.updateBudgets(lines, webUserId);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cleanUpWEBSessions(boolean newWebApp) throws ServerArchipelException {
        pdWEBUser.cleanUpWEBSessions(newWebApp);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void cleanUpWEBSession(String sessionID, boolean newWebApp) throws ServerArchipelException {
        pdWEBUser.cleanUpWEBSession(sessionID, newWebApp);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void webUserLoggedOff(long webUserId) throws ServerArchipelException {
        pdWEBUser.updateWebUserForLogInLogOff(webUserId, false);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void webUserCustomerSelected(long webUserSessionId, long customerId) throws ServerArchipelException {
        pdWEBUser.webUserCustomerSelected(webUserSessionId, customerId);
    }

    @Override
    public long getFirstFreeCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getFirstFreeCustomerNumber();
    }

    @Override
    public long getFirstFreeCustomerNumber(long custMin, long custMax) throws ServerArchipelException {
        return pdCustomer.getFirstFreeCustomerNumber(custMin, custMax);
    }

    @Override
    public long getMaxCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getMaxCustomerNumber();
    }

    @Override
    public List<Customer> existsCustomersForMasterAccount(long masterAccountID) throws ServerArchipelException {
        return pdCustomer.existsCustomersForMasterAccount(masterAccountID);
    }

    @Override
    public boolean transferCustomer(CallbackObject pl, Customer customer, BusinessUnit fromBU, BusinessUnit toBU,
            PlantDepartment plantDep, boolean isProcessBU, boolean testRun) throws ServerArchipelException {
        try {
            return runThroughProxy(this).transferCustomerTransactional(pl, customer, fromBU, toBU, plantDep, isProcessBU,
                    testRun);
        } catch (TransactionShouldNotBeCommittedException e) {
            return false;
        }
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean transferCustomerTransactional(CallbackObject pl, Customer customer, BusinessUnit fromBU,
            BusinessUnit toBU, PlantDepartment plantDep, boolean isProcessBU, boolean testRun)
            throws ServerArchipelException {
        TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
        boolean transferSuccesfull = transferCustomerProcedures.transferCustomer(pl, customer, fromBU, toBU, plantDep,
                isProcessBU, testRun);
        if (!transferSuccesfull) {
            throw new TransactionShouldNotBeCommittedException(
                    "Transaction should not be committed! [transferSuccesfull = " + transferSuccesfull + "]");
        }
        return transferSuccesfull;
    }

    @Override
    public boolean transferRoute(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU, boolean testRun,
            boolean isProcessBU) throws ServerArchipelException {
        try {
            return runThroughProxy(this).transferRouteTransactional(pl, route, fromBU, toBU, testRun, isProcessBU);
        } catch (TransactionShouldNotBeCommittedException e) {
            return false;
        }
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public boolean transferRouteTransactional(CallbackObject pl, Route route, BusinessUnit fromBU, BusinessUnit toBU,
            boolean testRun, boolean isProcessBU) throws ServerArchipelException {
        TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
        boolean transferSuccesfull = transferCustomerProcedures.transferRoute(pl, route, fromBU, toBU, testRun, isProcessBU);
        if (!transferSuccesfull || testRun) {
            throw new TransactionShouldNotBeCommittedException(
                    "Transaction should not be committed! [transferSuccesfull = " + transferSuccesfull + ", testRun = "
                            + testRun + "]");
        }
        return transferSuccesfull;
    }

    /**
     * inactivates a list of customers that match the given condition
     * 
     * @param pl
     *            progress listener
     * @param minCustomer
     *            lowest customer to inactivate
     * @param maxCustomer
     *            highest customer to inactivate
     * @param sc
     *            the selection criteria
     * @param testRun
     *            make a test run without actually saving anything to the database
     * @throws ServerArchipelException
     */
    @Override
    public void inactivateCustomers(CallbackObject pl, long minCustomer, long maxCustomer, SelectionCriteria sc,
            boolean testRun) throws ServerArchipelException {

        try {
            TransferCustomerProcedures transferCustomerProcedures = Main.getBean(TransferCustomerProcedures.class);
            transferCustomerProcedures.inactivateCustomers(pl, minCustomer, maxCustomer, sc, testRun);
        } catch (Exception e) {
        }
    }

    private PDCustomerSurveyType pdCustomerSurveyType;

    private PDSurveyScore pdSurveyScore;

    @Override
    public List<CustomerSurveyType> getAllCustomerSurveyTypes(long customerID) throws ServerArchipelException {
        return pdCustomerSurveyType.loadAll(customerID);
    }

    @Override
    public PersistentObject getContactPerson(long custID, long surveyTypeID) throws ServerArchipelException {
        return pdCustomerSurveyType.getContactPerson(custID, surveyTypeID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateCustomerSurveyTypeDate(long custID, long contactPersonID, long surveyTypeID, long ldate)
            throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        pdCustomerSurveyType.updateCustomerSurveyTypeDate(custID, contactPersonID, surveyTypeID, date);
    }

    @Override
    public List<SurveyScore> getAllSurveyScores(long ldate, long custID, long surveyTypeID, long contactPersonID,
            boolean hasSurveyContactPers, String surveyContactPers) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        return pdSurveyScore.getAllSurveyScores(date, custID, surveyTypeID, contactPersonID, hasSurveyContactPers,
                surveyContactPers);
    }

    @Override
    public List<String> getRandomSurveyContactPerson(long custID) throws ServerArchipelException {
        return pdSurveyScore.getRandomSurveyContactPerson(custID);
    }

    public long getFirstDepartmentIdForCustomer(long custId) throws ServerArchipelException {
        return pdDepartment.getFirstDepartmentIdForCustomer(custId);
    }

    public long getFirstDistribPointIdForDepartment(long departmentId) throws ServerArchipelException {
        return pdDepartment.getFirstDistribPointIdForDepartment(departmentId);
    }

    private PDCustomerInterface pdCustomerInterface;

    @Override
    @AbsTransactional(doCommit = true)
    public void changeChainAndNationalAccount(CustomerInterface custInterface, Plant plant, Customer cust)
            throws ServerArchipelException {
        pdCustomerInterface.changeChainAndNationalAccount(custInterface, plant, cust);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addChainAndNationalAccount(CustomerInterface custInterface) throws ServerArchipelException {
        customerService.addChainAndNationalAccount(custInterface);
    }

    @Override
    public long getMaxLegacyCustomerNumber() throws ServerArchipelException {
        return pdCustomer.getMaxLegacyCustomerNumber();
    }

    @Override
    public boolean isMasterAccountInheritPriceList(long custID) throws ServerArchipelException {
        return pdCustomer.isMasterAccountInheritPriceList(custID);
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public SelectionCriteria recordLostCustomer_calcResValAndCreateInvoice(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            return Main.getBean(RecordLostCustomerProcedures.class).recordLostCustomer_calcResValAndCreateInvoice(pl, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    @Override
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public InvoiceHeader recordLostCust_FinalizeInvAndRagGarments(CallbackObject pl, SelectionCriteria sc)
            throws ServerArchipelException {
        try {
            return Main.getBean(RecordLostCustomerProcedures.class).recordLostCust_FinalizeInvAndRagGarments(pl, sc);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return null;
    }

    @Override
    public void printASCIIOrderForm(List<RouteControl> routeControls) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintASCIIOrderForm.class).printOrderFormReportsForRouteControls(routeControls);
        }
    }

    @Override
    public void printASCIIOrderForm(RouteControl rc, List<Long> stops) throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintASCIIOrderForm.class).printOrderFormReportsForRouteControlAndStops(rc, stops);
        }
    }

    @Override
    public void printXMLOrderForm(List<RouteControl> routeControls, String printerLocation)
            throws ServerArchipelException {
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            Main.getBean(PrintXMLOrderForm.class).exportOrderFormReportsToXML(routeControls, printerLocation);
        }
    }

    @Override
    public boolean printXMLOrderForm(RouteControl rc, String printerLocation, List<Long> stopIDs)
            throws ServerArchipelException {
        boolean hasDataToExport = false;
        String companyName = databaseSettingsCache.getCompanyShortName();
        if (CustomerCode.NAF.getCode().equalsIgnoreCase(companyName)) {
            hasDataToExport = Main.getBean(PrintXMLOrderForm.class).exportOrderFormReportsToXML(rc, printerLocation,
                    stopIDs);
        }
        return hasDataToExport;
    }

    /**
     * Retrieve the distributionPoint info to be used in the Container Sticker when all container labels are printed in
     * advance
     * 
     * @param custoemrID
     * @param deliverypointID
     * @param stopID
     * @param distributionPointID
     * @param departmentId
     * @param afterStickerPrint
     * @return
     * @throws ServerArchipelException
     */
    @Override
    public List<ContainersPerStop> getDeliveryPointsForContainerStickerInAdvance(long custoemrID, long deliverypointID,
            long stopID, long distributionPointID, long departmentId, boolean afterStickerPrint)
            throws ServerArchipelException {
        return pdDeliveryPoint.getDeliveryPointsForContainerStickerInAdvance(custoemrID, deliverypointID, stopID,
                distributionPointID, departmentId, afterStickerPrint);
    }

    @Override
    public long getInvoiceBUForWeighingCategory(long customerID, long weighingCategoryID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForWeighingCategory(customerID, weighingCategoryID);
    }

    public long getInternalBUForWeighingCategory(long processingBusinessUnitId, long customerID, long weighingCategoryID)
            throws ServerArchipelException {
        return pdCustomerActivities.getInternalBUForWeighingCategory(processingBusinessUnitId, customerID,
                weighingCategoryID);
    }

    @Override
    public long getInvoiceBUForActivity(long customerID, long activityID) throws ServerArchipelException {
        return pdCustomerActivities.getInvoiceBUForActivity(customerID, activityID);
    }

    private PDCustomerBillingInfo pdCustomerBillingInfo;

    @Override
    public List<Customer> getAllPayByCustomersForComboPerBU(long customerID, boolean sendPayByList, String minBUCode,
            String maxBUCode) throws ServerArchipelException {
        return pdCustomerBillingInfo.getAllPayByCustomersForComboPerBU(customerID, sendPayByList, minBUCode, maxBUCode);
    }

    private PDDistributionPoint pdDistributionPoint;

    @Override
    public DistributionPoint getDistributionPointForProofOfVisitBarcode(String barcode, boolean onlyActive)
            throws ServerArchipelException {
        return pdDistributionPoint.getDistributionPointForProofOfVisitBarcode(barcode, onlyActive);
    }

    @Override
    public boolean isBarcodeUniquePerCustomer(long customerID, String barcode, long distributionpointID)
            throws ServerArchipelException {
        return pdDepartment.isBarcodeUniquePerCustomer(customerID, barcode, distributionpointID);
    }

    @Override
    public boolean isGarmentCust(long customerID) throws ServerArchipelException {
        return pdCustomer.isGarmentCust(customerID);
    }

    @Override
    public int getCustForEDIFAKTOIO(long id, int type) throws ServerArchipelException {
        return pdCustomer.getCustForEDIFAKTOIO(id, type);
    }

    private PDContactPerson pdContactPerson;

    private PDCostCenter pdCostCenter;

    private PDDepartment pdDepartment;

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDWearer pdWearer;

    @Override
    public List getTransparencyOverview(long customerNumber, int custType, int overviewType)
            throws ServerArchipelException {
        if (overviewType == 1) {
            return pdContactPerson.getContactPersonOverview(customerNumber, custType);
        } else if (overviewType == 2) {
            return pdCostCenter.getCostCenterOverview(customerNumber, custType);
        } else if (overviewType == 3) {
            return pdDeliveryPoint.getDeliveryPointOverview(customerNumber, custType);
        } else if (overviewType == 4) {
            return pdDepartment.getDepartmentOverview(customerNumber, custType);
        } else if (overviewType == 5) {
            return pdProductListPerCustomer.getProductOverview(customerNumber, custType);
        } else if (overviewType == 6) {
            return pdWearer.getWearerOverview(customerNumber, custType);
        } else {
            return null;
        }
    }

    public String existsTransparencyOverview(long customerNumber, int custType) throws ServerArchipelException {
        String res = null;
        boolean b = pdContactPerson.existsContactPersonOverview(customerNumber, custType);
        if (b) {
            res = "1";
        } else {
            res = "0";
        }
        b = pdCostCenter.existsCostCenterOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdDeliveryPoint.existsDeliveryPointOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdDepartment.existsDepartmentOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdProductListPerCustomer.existsProductOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        b = pdWearer.existsWearerOverview(customerNumber, custType);
        if (b) {
            res = res + "1";
        } else {
            res = res + "0";
        }
        return res;
    }

}
