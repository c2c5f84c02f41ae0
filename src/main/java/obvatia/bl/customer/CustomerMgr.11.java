package obvatia.bl.customer;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.CompliancyTemplate;
import obvatia.bl.contract.CompliancyTemplateLine;
import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAttribute;
import obvatia.bl.contract.ContractBillingComments;
import obvatia.bl.contract.ContractCustomer;
import obvatia.bl.contract.ContractPOCustomer;
import obvatia.bl.contract.ContractPriceList;
import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.contract.PDCompliancyTemplate;
import obvatia.dal.contract.PDCompliancyTemplateLine;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAttribute;
import obvatia.dal.contract.PDContractBillingComments;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractCustomerGainLoss;
import obvatia.dal.contract.PDContractPOCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerMonth;
import obvatia.dal.customer.PDPLPCDistribPointNoBudget;
import obvatia.dal.customer.PDPeriod;
import obvatia.dal.customer.PDTargetUsagePerBudgetUnit;
import obvatia.dal.price.PDCustomerRentPrice;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dto.applicationaccess.abswebportal.WebLanguagesDTO;
import obvatia.dto.customer.DTOBudgetProductsPerConsPoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

    private PDCustomer pdCustomer;
    private PDPriceListPerCustomer pdPriceListPerCustomer;
    private PDCustomerMonth pdCustomerMonth;
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    private PDContractCustomer pdContractCustomer;
    private PDTargetUsagePerBudgetUnit pdTargetUsagePerBudgetUnit;
    private PDSysUserProfile pdSysUserProfile;
    private PDPLPCDistribPointNoBudget pdPLPCDistribPointNoBudget;
    private PDContract pdContract;
    private PDCompliancyTemplateLine pdCompliancyTemplateLine;
    private PDCompliancyTemplate pdCompliancyTemplate;
    private PDContractAttribute pdContractAttribute;
    private PDContractPriceList pdContractPriceList;
    private PDPeriod pdPeriod;
    private PDContractPOCustomer pdContractPOCustomer;
    private PDGeneralPriceList pdGeneralPriceList;
    private PDCustomerRentPrice pdCustomerRentPrice;
    private PDContractBillingComments pdContractBillingComments;
    private PDContractCustomerGainLoss pdContractCustomerGainLoss;


    public List<PersistentObjectDesc> getProductsSizesFinishingMethodsFromSDL(long endDateL, final long customerID, final long productID, final long sizeID, WebLanguagesDTO languages, boolean showLongDescription) throws ServerArchipelException {
        return pdTargetUsagePerBudgetUnit.getActiveProductsFromSDL(Date.valueOf(ABSDateUtils.fromLongToLocalDate(endDateL)), customerID, productID, sizeID, languages, showLongDescription);
    }

    public SysUserProfile getSystemUserByEmployee(long value, boolean checkMobileDevice) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUserByEmployee(value, checkMobileDevice);
    }

    public List getPLPCBudgetProducts(long customerID, long distributionPointID, long departmentID, boolean countOnly) throws ServerArchipelException {
        return pdPLPCDistribPointNoBudget.getPLPCBudgetProducts(customerID, distributionPointID, departmentID, countOnly);
    }

    @AbsTransactional(doCommit = true)
    public void updatePLPCBudgetProducts(long distributionPointID, List<DTOBudgetProductsPerConsPoint> budgetProducts) throws ServerArchipelException {
        pdPLPCDistribPointNoBudget.updatePLPCBudgetProducts(distributionPointID, budgetProducts);
    }

    public boolean existsContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
        return pdContract.existsContractsWithOldScheduledEndDate(masterAgreementID, oldScheduledEndDateLong);
    }

    public boolean existsActiveContractsWithOldScheduledEndDate(long masterAgreementID, long oldScheduledEndDateLong) throws ServerArchipelException {
        return pdContract.existsActiveContractsWithOldScheduledEndDate(masterAgreementID, oldScheduledEndDateLong);
    }

    @AbsTransactional(doCommit = true)
    public long processCompliancyTemplateLines(CompliancyTemplate ct, List<CompliancyTemplateLine> ctlList) throws ServerArchipelException {
        long id = -1;

        if (ct.getID() > 0) {
            pdCompliancyTemplate.store(ct);
        } else {
            pdCompliancyTemplate.create(ct);
        }
        id = ct.getID();
        pdCompliancyTemplateLine.removeAll(ct.getID());

        for (CompliancyTemplateLine ctl : ctlList) {
            ctl.setCompliancyTemplate(ct);
            pdCompliancyTemplateLine.create(ctl);
        }
        return id;
    }

    public List<ContractAttribute> getContractAttributes(long compliancyTemplateID) throws ServerArchipelException {
        return pdContractAttribute.getContractAttrCollection(compliancyTemplateID);
    }

    public List<CompliancyTemplateLine> getCompliancyTemplateLines(long parentId) throws ServerArchipelException {
        List<CompliancyTemplateLine> ctlList = pdCompliancyTemplateLine.loadAllWithDetails(parentId);
        for (CompliancyTemplateLine ctl : ctlList) {
            pdContractAttribute.loadInfo(ctl.getContractAttribute());
        }
        return ctlList;
    }


    public List<Integer> getYears(long customerID) throws ServerArchipelException {
        return pdCustomerMonth.getYears(customerID);
    }

    public List<TargetUsagePerBudgetUnit> getTargetUsagePerBudgetUnitForCustomer(long startDate, long customerID, long budgetUnitID) throws ServerArchipelException {
        return pdTargetUsagePerBudgetUnit.getTargetUsagePerBudgetUnitForCustomer(startDate, customerID, budgetUnitID);
    }

    /**
     * Returns if the periods are defined
     */
    public boolean arePeriodsDefined() throws ServerArchipelException {
        return pdPeriod.arePeriodsDefined();
    }

    /**
     * Method for retrieving the years that define the periods
     */
    public List<Integer> getPeriodYears() throws ServerArchipelException {
        return pdPeriod.getPeriodYears();
    }

    /**
     * Gets the period available for a year
     */
    public List<Integer> getPeriodsForYear(int year) throws ServerArchipelException {
        return pdPeriod.getPeriodsForYear(year);
    }

    public long generateUsageTargets(long customerID, long budgetUnitID, long targetUsageDate, int adjustmentPercentage, int periodType, int startYear, int endYear, int startMonth, int endMonth) throws ServerArchipelException {
        long absLogProcessJobID = -1;

        LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);

        ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("GenerateTargetsBasedOnActualUsage");
        AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
        if (absLogProcessJob != null)
            absLogProcessJobID = absLogProcessJob.getID();

        pdTargetUsagePerBudgetUnit.generateUsageTargets(customerID, budgetUnitID, targetUsageDate, adjustmentPercentage, periodType, startYear, endYear, startMonth, endMonth, getSession().getSysUserProfile().getID(), absLogProcessJobID);

        return absLogProcessJobID;
    }

    public long getPeriodStartDate(int year, int period) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPeriod.getPeriodStartDate(year, period));
    }

    public long getCustomerNumberById(long customerID) throws ServerArchipelException {
        return pdCustomer.getCustomerNumberById(customerID);
    }

    public long getPeriodEndDate(int year, int period) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdPeriod.getPeriodEndDate(year, period));
    }

    public long getCustomerMonthEndDate(long customerID, int year, int month) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerMonth.getCustomerMonthEndDate(customerID, year, month));
    }

    public long getCustomerMonthStartDate(long customerID, int year, int month) throws ServerArchipelException {
        return ABSDateUtils.fromDateToLong(pdCustomerMonth.getCustomerMonthStartDate(customerID, year, month));
    }

    public List<ContractCustomer> getContractCustomerCollectionForCombo(long cpoID, long cpoStartDateLong, long cpoEndDateLong) throws ServerArchipelException {
        return pdContractCustomer.getContractCustomerCollectionForCombo(cpoID, cpoStartDateLong, cpoEndDateLong);
    }

    public List<ContractPurchaseOrder> getAvailableContractPurchaseOrders(long contractID, long contractStartDateLong, long contractEndDateLong, final List<Long> customerBUIDList) throws ServerArchipelException {
        return pdContractPurchaseOrder.getAvailableContractPurchaseOrders(contractID, ABSDateUtils.fromLongToDate(contractStartDateLong), ABSDateUtils.fromLongToDate(contractEndDateLong), customerBUIDList);
    }

    public List<ContractPriceList> getAvailableContractPriceLists(long contractID, long contractStartDateLong, long contractEndDateLong) throws ServerArchipelException {
        return pdContractPriceList.getAvailableContractPriceLists(contractID, ABSDateUtils.fromLongToDate(contractStartDateLong), ABSDateUtils.fromLongToDate(contractEndDateLong));
    }

    public List<ContractPOCustomer> getContractPurchaseOrdersForContractCustomerID(long contractCustomerID) throws ServerArchipelException {
        return pdContractPOCustomer.getContractPurchaseOrdersForContractCustomerID(contractCustomerID);
    }

    public List<ContractPurchaseOrder> getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(ContractCustomer contractCustomer) throws ServerArchipelException {
        return pdContractPurchaseOrder.getContractPurchaseOrdersForPurchaseOrderToCustomerCombo(contractCustomer);
    }

    public ContractPOCustomer loadContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        ContractPOCustomer cpoc = new ContractPOCustomer(contractPurchaseOrderID);
        cpoc.setContractCustomer(new ContractCustomer(contractCustomerID));
        pdContractPOCustomer.load(cpoc);
        return cpoc;
    }

    @AbsTransactional(doCommit = true)
    public void deleteContractPOCustomer(long contractPurchaseOrderID, long contractCustomerID) throws ServerArchipelException {
        pdContractPOCustomer.removeContractPOCustomer(contractPurchaseOrderID, contractCustomerID);
    }

    @AbsTransactional(doCommit = true)
    public void updateContractCustomer(ContractCustomer contractCustomer) throws ServerArchipelException {
        pdContractCustomer.updateContractCustomer(contractCustomer);
        if (contractCustomer.getContractCustomerGainLoss() != null) {
            pdContractCustomerGainLoss.createOrStoreContractCustomerGainLoss(contractCustomer.getContractCustomerGainLoss());
        }
    }

    @AbsTransactional(doCommit = true)
    public void processEndCustomerContract(CallbackObject pl, ContractCustomer contractCustomer, long dfEndDateLong, Competitor lostCompetitor, GainLostReason lostReason) throws ServerArchipelException {
        ProcessEndCustomerContract processEndCustomerContract = Main.getBean(ProcessEndCustomerContract.class);
        processEndCustomerContract.doProcess(pl, contractCustomer, dfEndDateLong, lostCompetitor, lostReason);
    }

    public List<PriceListPerCustomer> populatePriceListsPerContractTable(long contractID, long customerID) throws ServerArchipelException {
        return pdPriceListPerCustomer.populatePriceListsPerContractTable(contractID, customerID);
    }

    public List<Integer> getAllPriceTypeAvailable() throws ServerArchipelException {
        return pdPriceListPerCustomer.getAllPriceTypeAvailable();
    }

    public List<GeneralPriceList> getAllGeneralPriceListForCombo(long contractID, int priceType) throws ServerArchipelException {
        return pdGeneralPriceList.getAllGeneralPriceListForCombo(contractID, priceType);
    }

    @AbsTransactional(doCommit = true)
    public void updatePriceListsPerCustomersEndDate(long priceListPerCustomerID, long newEndDateLong) throws ServerArchipelException {
        pdPriceListPerCustomer.updatePriceListsPerCustomersEndDate(priceListPerCustomerID, newEndDateLong);
    }

    public List<Contract> getAllActiveContractAs(long customerID, long ccStartDateLong, long ccEndDateLong, long contractID) throws ServerArchipelException {
        return pdContractCustomer.getAllActiveContractAs(customerID, ccStartDateLong, ccEndDateLong, contractID);
    }

    public long externalUpdatePrices(long generalWashPriceListID, long generalRentPriceListID, long generalReplacementPriceListID, long generalSalesPriceListID, long generalWeightsPriceListID, long generalRepairPriceListID) throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Export External General Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.externalUpdatePrices(generalWashPriceListID, generalRentPriceListID, generalReplacementPriceListID, generalSalesPriceListID, generalWeightsPriceListID, generalRepairPriceListID, absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;

    }

    public long externalUpdatePrices(final long customerID) throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Export External Customer Specific Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.externalUpdatePrices(customerID, absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;
    }

    public long importExternalPrices() throws ServerArchipelException {
        int settingLogDestination = -1;
        long absLogProcessJobID = -1;
        long absLogProcessJobPartID = -1;
        ScheduledProcessLogFile logProcessing = null;
        Timestamp startTimestamp = Timestamp.valueOf(LocalDateTime.now());
        try {
            settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());

            LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
            ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation("ExternalPriceUpdate");
            AbsLogProcessJob absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
            if (absLogProcessJob != null)
                absLogProcessJobID = absLogProcessJob.getID();
            try {
                logProcessing = new ScheduledProcessLogFile("Import External Prices", String.valueOf(startTimestamp), null, 0, absLogProcessJobID, settingLogDestination, null);
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (logProcessing != null) {
                absLogProcessJobPartID = logProcessing.getAbsLogProcessJobPartID();
                pdGeneralPriceList.importExternalPrices(absLogProcessJobPartID);
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }

        return absLogProcessJobID;
    }

    @AbsTransactional(doCommit = true)
    public void updateCustomerRentPriceCoefficient(long customerId, double coefficient) throws ServerArchipelException {
        pdCustomerRentPrice.updateCustomerRentPriceCoefficient(customerId, coefficient);
    }

    public ContractBillingComments getContractBillingCommentsForIDAndType(long contractID, int type) throws ServerArchipelException {
        return pdContractBillingComments.getContractBillingCommentsForIDAndType(contractID, type);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void enforceCustomerPrices(long customerID, List<? extends PersistentObject> priceList, Class poclass) throws ServerArchipelException {
        if (poclass.equals(CustomerPrepCharge.class)) {
            runThroughProxy(this).removeCustomerPrepChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerPrepChargePrice((List)priceList);
        } else if (poclass.equals(CustomerLabelLayoutPrice.class)) {
            runThroughProxy(this).removeCustomerLabelLayoutPriceForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerLabelLayoutPricePrice((List)priceList);
        } else if (poclass.equals(CustomerCashDelayCharge.class)) {
            runThroughProxy(this).removeCustomerCashdDelayChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerCashDelayChargePrice((List)priceList);
        } else if (poclass.equals(CustomerExchangeCharge.class)) {
            runThroughProxy(this).removeCustomerExchangeChargeForFuture(customerID);
            runThroughProxy(this).createOrUpdateCustomerExchangeChargePrice((List)priceList);
        }
    }
}
