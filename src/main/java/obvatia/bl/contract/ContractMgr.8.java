package obvatia.bl.contract;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerCustomerAdditional;
import obvatia.bl.price.CustomerRentPrice;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.GenericRentPrice;
import obvatia.bl.price.PriceIndex;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDCompetitor;
import obvatia.dal.contract.PDContract;
import obvatia.dal.contract.PDContractAmendment;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.contract.PDContractPurchaseOrder;
import obvatia.dal.contract.PDContractType;
import obvatia.dal.customer.PDAddress;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PricesPDHelper;
import obvatia.dto.DTOGeneralAndContractPriceListID;
import obvatia.dto.DTONumber;
import obvatia.dto.contract.DTOFixedInfoForContractScreen;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.FileEncodingWriter;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager
        implements IContractMgr
{


    private PDCompetitor                       pdCompetitor;
    private PDProductListPerCustomer           pdProductListPerCustomer;
    private PDGainLostReason                   pdGainLostReason;
    private PDDeliveryScheme                   pdDeliveryScheme;
    private PDGeneralPriceList                 pdGeneralPriceList;
    private PDPriceListPerCustomer             pdPriceListPerCustomer;
    private PDWorkOrderLine                    pdWorkOrderLine;
    private PDStop pdStop;
    private PDContractType pdContractType;
    private PDContractAmendment pdContractAmendment;
    private PDContractCustomer		pdCustomerContracts;
    private PDContract					pdContract;
    private PDAddress 					pdAddress;
    private PDContractPriceList pdContractPriceList;
    private PDContractCustomer pdContractCustomer;
    private PDContractPurchaseOrder pdContractPurchaseOrder;
    private PDUserGroup		pdUserGroup;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public PersistentObject getContractAndBothPricelists(long contractCustID, long contractID) throws ServerArchipelException
    {
        Contract contract = new Contract( );
        ContractCustomer contractC = null;
        if (contractCustID > 0L) {
            contractC = new ContractCustomer();
            contractC.setID(contractCustID);
            try {
                pdCustomerContracts.loadInfo(contractC);
                contractID = contractC.getContractID( );
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
                return null;
            }
        }
        contract.setID(contractID);
        pdContract.loadInfo( contract );

        pdContract.loadDetails( contract );
        if (contract.getAddress() != null){
            pdAddress.load(contract.getAddress());
        }
        pdContract.loadEmployeeData(contract);
        SelectionCriteria sc = new SelectionCriteria( );
        sc.addCondition( "CONTRACT_ID", 1, Long.valueOf(contract.getID( )), 9 );
        contract.setContractAmendments( pdContractAmendment.getCollection( sc ) );
        sc = new SelectionCriteria( );
        sc.addCondition( "code", 1, contract.getCode( ), 9 );
        if (contractC != null) {
            contract.setCustomerContractCache(contractC);
        }
        sc = new SelectionCriteria();
        sc.addCondition("CONTRACT_ID", 1, Long.valueOf(contract.getID()), 9);
        contract.setContractPurchaseOrderList(pdContractPurchaseOrder.getCollection(sc));
        contract.setContractCustomer(pdContractCustomer.getAlInfoForActiveContractCustomersByContractID(contract.getID()));
        return contract;
    }

    public ContractCustomer getActiveCustomerContract(long customerID, long lDate) throws ServerArchipelException
    {
        Date dDate = ABSDateUtils.fromLongToDate(lDate);
        return pdCustomerContracts.getActiveContractCustomer(customerID, dDate);
    }

    @AbsTransactional(doCommit = true)
    public void updateContractAndBothPricelists(Contract contract) throws ServerArchipelException
    {
        contractService.updateContractAndBothPricelists(contract);
    }

    @AbsTransactional(doCommit = true)
    public String addContractAndBothPricelists(Contract contract) throws ServerArchipelException
    {
        return contractService.addContractAndBothPricelists(contract);
    }

    public PersistentObject getContractAmendment( long id ) throws ServerArchipelException
    {
        ContractAmendment obj = new ContractAmendment( id );
        pdContractAmendment.load( obj );
        return obj;
    }

    @AbsTransactional(doCommit = true)
    public void updateContractAmendment( ContractAmendment obj ) throws ServerArchipelException
    {
        pdContractAmendment.store( obj );
    }

    @AbsTransactional(doCommit = true)
    public long addContractAmendment( ContractAmendment obj ) throws ServerArchipelException
    {
        return pdContractAmendment.create( obj );
    }

    @AbsTransactional( doCommit = true )
    public void deleteContractAmendment( long id ) throws ServerArchipelException
    {
        pdContractAmendment.remove( id );
    }

    public List<GeneralPriceList> getAllGeneralPriceListsForContractPriceListCombo(int priceType, long contractID, long contractCurrencyID) throws ServerArchipelException
    {
        return pdGeneralPriceList.getAllGeneralPriceListsForContractPriceListCombo(priceType, contractID, contractCurrencyID);
    }


    public String getMaxNumericCodeForType(int priceType) throws ServerArchipelException
    {
        return pdGeneralPriceList.getMaxNumericCodeForType(priceType);
    }

    @AbsTransactional(doCommit = true)
    public void inactivateContractPriceList(ContractPriceList cpl, boolean putEndDateOnCustomerPriceList) throws ServerArchipelException
    {
        pdGeneralPriceList.inactivateContractPriceList(cpl.getID(), cpl.getContract().getID(), cpl.getGeneralPriceList().getID(), cpl.getEndDate(), putEndDateOnCustomerPriceList);
    }

    @AbsTransactional(doCommit = true)
    public long connectGeneralPriceList(ContractPriceList cpl, long gplID) throws ServerArchipelException
    {
        GeneralPriceList gpl = new GeneralPriceList(gplID);
        pdGeneralPriceList.loadInfo(gpl);
        if(gpl.getUsage() != 0) {
            gpl.setUsage(0);
            pdGeneralPriceList.store(gpl);
        }
        return pdContractPriceList.create(cpl);
    }

    @AbsTransactional(doCommit = true)
    public void updateGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException
    {
        GeneralPriceList gpl = (GeneralPriceList)obj;
        ContractPriceList cpl = gpl.getContractPriceList();
        pdGeneralPriceList.store(gpl);

        if(cpl != null) {
            cpl.setGeneralPriceList(gpl);
            ContractPriceList oldCpl = new ContractPriceList(cpl.getID());
            pdContractPriceList.loadContractPriceList(oldCpl, false);

            pdContractPriceList.store(cpl);

            if(ABSDateUtils.compareSQLDates(oldCpl.getStartDate(), cpl.getStartDate()) != 0) {
                pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public DTOGeneralAndContractPriceListID addGeneralAndContractPriceList(PersistentObject obj) throws ServerArchipelException
    {
        boolean hasMasterAccountManagementModule = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        int saveMaxNR = hasMasterAccountManagementModule ? 10 : 1;

        GeneralPriceList gpl = (GeneralPriceList) obj;
        DTONumber result = new DTONumber(0L, -1L, String.valueOf(false));
        int currentSaveNr = 0;

        // each attempt runs in its own transaction; a duplicate code triggers a retry with a new code
        while(!Boolean.parseBoolean(result.getName())) {
            try {
                currentSaveNr =  runThroughProxy(this).processGeneralPriceList(saveMaxNR, gpl, result, currentSaveNr);
            } catch (TransactionShouldNotBeCommittedException e){}
            catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handle(ex);
            }
        }

        if (!Boolean.parseBoolean(result.getName())) {
            return new DTOGeneralAndContractPriceListID( result.getID(), -1L);
        }

        gpl.setID(result.getID());
        ContractPriceList cpl = gpl.getContractPriceList();

        if(cpl != null) {
            cpl.setGeneralPriceList(gpl);
            pdContractPriceList.create(cpl);
            pdPriceListPerCustomer.updatePriceListPerCustomerForContractPriceListStartDate(gpl.getID(), cpl.getStartDate());
        }
        return new DTOGeneralAndContractPriceListID(gpl.getID(), cpl != null ? cpl.getID() : -1L);
    }

    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public int processGeneralPriceList(int saveMaxNR, GeneralPriceList gpl, DTONumber result, int currentSaveNr) throws ServerArchipelException
    {
        try {
            result.setID(pdGeneralPriceList.create(gpl));
            gpl.setID(result.getID());
            createSpecialSizePrices(gpl);
            result.setName(String.valueOf(true));
        } catch (UniqueConstrainedException ex) {
            if(++currentSaveNr != saveMaxNR) {
                gpl.setCode(getMaxNumericCodeForType(gpl.getPriceType()));
                throw new TransactionShouldNotBeCommittedException();
            } else {
                ExceptionHandlerServer.handle(ex);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return currentSaveNr;
    }

    public boolean matchDeliveryScheme(DeliveryScheme dScheme1, DeliveryScheme dScheme2) throws ServerArchipelException
    {
        return pdDeliveryScheme.matchDeliveryScheme(dScheme1, dScheme2);
    }

    public List<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, long processingBusinessUnitID) throws ServerArchipelException
    {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, false, processingBusinessUnitID);
    }

    public List<Stop> getStatusFromStopsForDateField(long distributionPointID, long customerIDOfDistribPoint, int year, boolean checkStopsWihtoutDistributionPoint, long processingBusinessUnitID) throws ServerArchipelException
    {
        return pdStop.getStatusFromStopsForDateField(distributionPointID, customerIDOfDistribPoint, year, checkStopsWihtoutDistributionPoint, processingBusinessUnitID);
    }

    public boolean getStopForCustomerForDate(long customerID, long drivingDate, boolean checkRouteStop) throws ServerArchipelException
    {
        Stop stopOnDate = pdStop.getStopForCustomerForDate(customerID, ABSDateUtils.fromLongToDate(drivingDate), checkRouteStop);
        return stopOnDate != null;
    }

    public List<PriceListPerCustomer> getPriceListsPerContractCustomer(SelectionCriteria sc) throws ServerArchipelException
    {
        return pdPriceListPerCustomer.getPriceListsPerContractCustomer(sc);
    }

    public void copyProductListPerCustomer(CallbackObject pl, long fromCustomerID, long fromProductGroupID,
            boolean allProductGroups, boolean allProducts, String fromProductCode,
            String toProductCode, boolean nonGarments, boolean garments, boolean sales,
            boolean emblems, boolean residential, long minCustomerNo, long maxCustomerNo, boolean onlyChain,
            long chainID, boolean onlyMarketSegment, long marketSegmentID, boolean onlyBU, long businessUnitID, int createOrCopy, boolean customerSpecificPrices, boolean canCommit) throws ServerArchipelException
    {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";

        FileWriter logProcessing = null;
        ABSResourceBundle resCopyPLPC = ABSResourceBundle.getBundle("CopyProductListPerCustomer_Res");

        ProxyCallbackProgressListener proxyPL = null;
        if (pl != null) proxyPL = new ProxyCallbackProgressListener(pl);

        try
        {
            if(proxyPL != null) {
                proxyPL.startProcess();
            }

            logProcessing = new FileEncodingWriter(ContractService.createLogFile("CopyProductListPerCustomer", LOG_DIRECTORY_CONNECTTMP));

            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("titleCopyProductListPerCustomer"));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgDateTime")+": "+Timestamp.valueOf(LocalDateTime.now()));
            contractService.showMessage(proxyPL, logProcessing, resCopyPLPC.getString("msgSystemuser")+": "+getSession().getSysUserProfile().getName());

            Main.getBean(ProductListPerCustomerAdditional.class).copyProductListPerCustomer(proxyPL, logProcessing, fromCustomerID, fromProductGroupID,
                    allProductGroups, allProducts, fromProductCode,
                    toProductCode, nonGarments, garments, sales,
                    emblems, residential, minCustomerNo, maxCustomerNo, onlyChain,
                    chainID, onlyMarketSegment, marketSegmentID, onlyBU, businessUnitID, createOrCopy, customerSpecificPrices, canCommit);
        }
        catch(Exception e)
        {
            if(proxyPL != null) {
                String errStr = "Error: ";
                if(e instanceof ServerArchipelException) {
                    try {
                        errStr = new BufferedReader(new StringReader(((ServerArchipelException)e).getOriginalMessage())).readLine();
                    } catch (IOException e1) {}
                } else {
                    errStr = e.getMessage();
                }
                proxyPL.setErrorMessage("Error: " + errStr);
            }
            ExceptionHandlerServer.handleWithLogOnly(e, "Copy ProductListPerCustomer");
        }
        finally
        {
            try
            {
                if (logProcessing != null) logProcessing.close();
            }
            catch (Exception ex)
            {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    public long createReportParamsForCustomerPrices(CallbackObject progressBar, long forDateLongValue, long minCustomerNumber, long maxCustomerNumber, long buID) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progressBar);
        try {
            Date forDate = ABSDateUtils.fromLongToDate(forDateLongValue);
            proxyPL.startProcess();

            List<ReportParam> reportParams = pdProductListPerCustomer.getPricesPerCustomerForReport(proxyPL, forDate, minCustomerNumber, maxCustomerNumber, buID);
            return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
        } finally {
            if (proxyPL != null) proxyPL.endProcess(getSession());
        }
    }

    public boolean existsWOsForPurchaseOrderHeaders(List<Long> pohIDs) throws ServerArchipelException
    {
        return pdWorkOrderLine.existsWOsForPurchaseOrderHeaders(pohIDs);
    }

    public boolean hasCustomerDefinedAnyContract(long customerID) throws ServerArchipelException {
        return pdCustomerContracts.hasCustomerDefinedAnyContract(customerID);
    }

    public boolean getAllActivePriceLists(Customer customer, int priceType, long date) throws ServerArchipelException
    {
        List<PriceListPerCustomer> ar = Main.getBean(PricesPDHelper.class).getAllActivePriceLists(customer, priceType, ABSDateUtils.fromLongToDate(date), PriceListPerCustomer.class);
        return ar != null && !ar.isEmpty();
    }

    public CustomerRentPrice findCustomerChangesPerWeekFrequency(ProductListPerCustomer plpc, long date) throws ServerArchipelException {
        return Main.getBean(PricesPDHelper.class).findCustomerChangesPerWeekFrequency(plpc, ABSDateUtils.fromLongToDate(date));
    }

    public GenericRentPrice findPricePerPLPCAndFrequency(ProductListPerCustomer plpc, long date, int changesPerWeek, Boolean findBestFitPriceForGivenNoOfChanges) throws ServerArchipelException {
        GenericRentPrice gPrice = null;
        boolean useSysSettingSetPricePerChange = false;
        try {
            useSysSettingSetPricePerChange =  systemSettingsAndModulesMgr.getBooleanSettingValue("SETPRICEPERCHANGE");
        } catch(Exception e) {
            useSysSettingSetPricePerChange =false;
        }
        boolean findBestFitPriceForGivenNoOfChangesPerWeek = findBestFitPriceForGivenNoOfChanges == null ? !useSysSettingSetPricePerChange : findBestFitPriceForGivenNoOfChanges.booleanValue();
        gPrice = Main.getBean(PricesPDHelper.class).findChangesPerWeekPrice(plpc.getRentType(false), changesPerWeek, plpc.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), ABSDateUtils.fromLongToDate(date), findBestFitPriceForGivenNoOfChangesPerWeek, useSysSettingSetPricePerChange, false);

        return gPrice;
    }

    public DTOFixedInfoForContractScreen getFixedInfoForCombosInContractScreen() throws ServerArchipelException
    {
        DTOFixedInfoForContractScreen fixedInfo = new DTOFixedInfoForContractScreen();
        SelectionCriteria sc = new SelectionCriteria();
        try {
            fixedInfo.setContractUserGroups(pdUserGroup.getUserGroupsForContract());
        } catch(ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractUserGroups(null);
        }
        try {
            fixedInfo.setContractTypes(pdContractType.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setContractTypes(null);
        }
        try {
            fixedInfo.setCountries(contractService.genericGetAll(null, Country.class));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCountries(null);
        }
        try {
            sc.addCondition("gainreason", 1, "Y", 9);
            fixedInfo.setGainReasons(pdGainLostReason.getCollection(sc));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setGainReasons(null);
        }
        try {
            fixedInfo.setCompetitors(pdCompetitor.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setCompetitors(null);
        }
        try {
            sc.resetConditions();
            sc.addCondition("lostreason", 1, "Y", 9);
            fixedInfo.setLostReasons(pdGainLostReason.getCollection(sc));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setLostReasons(null);
        }
        try {
            fixedInfo.setPriceIndexes(customerService.genericGetAll(null, PriceIndex.class));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            fixedInfo.setPriceIndexes(null);
        }

        return fixedInfo;
    }

}
