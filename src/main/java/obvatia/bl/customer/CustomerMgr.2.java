package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.invgen.InvoiceGeneratorFromInArrearToInAdvance;
import obvatia.bl.invgen.InvoiceGeneratorPeriodical;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDCreditCardChargeSchedule;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dto.DTOCode;
import obvatia.dto.contract.DTOCustomerContractCompliancy;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOMasterAccount;
import obvatia.dto.invgen.InvoiceParametersForGlobalUseDTO;
import obvatia.dto.invgen.InvoiceParametersForPeriodicalInvoiceDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ProcessCancelledException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {
    private PDCustomer pdCustomer;
    private PDStandardDelivery pdStandardDelivery;
    private PDCustomerBillingInfo pdCustomerBillingInfo;
    private PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
    private PDGDTransaction pdGDTransaction;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDInvoiceHeader pdInvoiceheader;
    private PDContractCustomer pdContractCustomer;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDCreditCardChargeSchedule pdCreditCardChargeSchedule;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public void updateCustomerInformation(final Customer customer, final boolean updateInvFrequencyForCustomerActivities, final boolean deleteGDTransactions,
                                          final boolean updateArTransactions, final boolean paymentTermChanged, final boolean updatePLPDforPlannedData,
                                          final boolean updateDelToCustomersILNNrForPeppol) throws ServerArchipelException {

        boolean hasMyUniformAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.MYUNIFORMASSISTANT);

        if (hasBudgetProtection() && (customer.getCustomerBudgetProtection() != null)) {
            customer.getCustomerBudgetProtection().setID(customer.getID());
            Main.getBean(BudgetProtectionHelper.class).actionsBeforeStoreCustomer(customer);
        }

        if (customer.getCustomerStockChargeInfo() != null) {
            customer.getCustomerStockChargeInfo().setID(customer.getID());
        }

        // create/update basic customer info
        pdCustomer.store(customer);
        if (deleteGDTransactions) {
            // delete gd transactions
            pdGDTransaction.deleteAllGDTransactions(customer.getID());

            // delete cgd for customer
            try {
                pdCustomerGarmentDispenser.removeAllCGDForCustomer(customer.getID());
            } catch (ServerArchipelException e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }
        }

        // create lost business object for customer
        if (customer.getLostBusiness() != null) {
            LostBusiness lb = customer.getLostBusiness();
            contractService.recordLostBusiness(lb.getCallbackObject(), customer, lb);
        }

        // copy the customer's new delivery days to its products (1 = linen, 2 = garments)
        if (customer.isAddedNewLinenDeliveryDay()) {
            pdProductListPerCustomer.copyProductDeliveryDaysFromCustomer(customer.getID(), 1);
            pdProductListPerCustomer.removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(customer.getID(), 1);
        }
        if (customer.isAddedNewGarmentDeliveryDay()) {
            pdProductListPerCustomer.copyProductDeliveryDaysFromCustomer(customer.getID(), 2);
            pdProductListPerCustomer.removeProductDeliveryDaysWhenNotInCustomerDeliveryDays(customer.getID(), 2);
        }

        //handle update values in invoice frequency in Customer activity
        if (updateInvFrequencyForCustomerActivities) {
            customerService.updateInvoiceFrequencyInCustomerActivities(customer);
        }

        if (updateArTransactions) {
            // update the invoices for the customer that pays for this customer
            long payByCustomer = ((customer.getCustomerBillingInfo() == null) ? -1 :
                    ((customer.getCustomerBillingInfo().getPayByCustomer() == null) ? -1 :
                            customer.getCustomerBillingInfo().getPayByCustomer().getID()));

            pdInvoiceheader.updateInvoicesForPayByCustomer(customer.getID(), payByCustomer);
        }

        if (paymentTermChanged) {
            if ((customer.getID() != -1) && (customer.getCustomerBillingInfo().getPaymentTerms().getID() != -1)) {
                pdCustomerBillingInfo.updatePaymentTermForTheCustomerPaidBy(customer.getID(), customer.getCustomerBillingInfo().getPaymentTerms().getID());
            }
        }

        if (updatePLPDforPlannedData) {
            pdStandardDelivery.updateSDForPlannedData(customer.getID());
            pdProductListPerDistributionPoint.updatePLPDForPlannedDataByCustomer(customer.getID());
        }

        if ((customer.getCreditCardChargeSchedule() != null) && (customer.getCreditCardChargeSchedule().getID() > 0)
                && ((customer.getPaymentType() != 2) && (customer.getPaymentType() != 12))) {
            pdCreditCardChargeSchedule.deleteCustomerCCChargeScheduleLink(customer.getID());
        }

        if (hasMyUniformAssistant && (customer.getCustomerExtraInfo() != null) && customer.getCustomerExtraInfo().isMyUniformAssistAllow()) {
            createMUASystemUser(customer.getID());
        }

        if (updateDelToCustomersILNNrForPeppol && customer.getIlnNumber() > 0) {
            pdCustomer.updateDelToCustomerILNNr(customer);
        }

    }

    @AbsTransactional(doCommit = true)
    public void createCorrectionInvoiceAfterUpdatingCustomer(Customer customer, String calledFromDialog) throws WarningException {

        if (customer.getNewCutOffDate() != null) {
            try {

                try {
                    if (!customerService.hasInvoicePerActivity()) {
                        createCorrectionInvoice(customer);
                    } else {
                        createCreditCorrectionInvoicesHTS(customer, calledFromDialog);
                    }

                } catch (ProcessCancelledException e) {
                }

            } catch (ServerArchipelException ex) {
                throw new WarningException(getResourceBundle().getString("msgCorrInvNotCreated"),
                        getResourceBundle().getString("msgCorrInvNotCreated"), ex);
            }
        }
    }

    public void createCorrectionInvoice(Customer customer) throws ServerArchipelException {
        InvoiceParametersForPeriodicalInvoiceDTO dto = new InvoiceParametersForPeriodicalInvoiceDTO();

        dto.setCalledFromCreateCorrectionInvoice(true);
        dto.setFromInAdvanceToInArrear(true);
        dto.setCutOffDate(customer.getNewCutOffDate());
        dto.setInvoiceDate(Date.valueOf(LocalDate.now()));
        dto.setFromDate(null);
        dto.setToDate(null);
        dto.setCluster(null);
        dto.setInvoiceFrequency(customer.getInvoiceFrequency());
        dto.setFromDateInAdvance(null);
        dto.setToDateInAdvance(null);
        dto.setOnlySales(false);

        // Activity 'Who must be billed?'
        dto.setPwbCustomers(true);
        dto.setPwbSelection(2);
        dto.setPwbClients(true);
        dto.setMinClientNo(0);
        dto.setMaxClientNo(0);
        dto.setMinCustomerNo(customer.getNumber());
        dto.setMaxCustomerNo(customer.getNumber());
        dto.setAllClients(true);

        dto.setInvoiceBU(getSession().getCurrentBusinessUnit());

        dto.setProcessingFileName("GenerateTestInvoices");
        generatePeriodicalInvoice(dto);
    }

    public void generatePeriodicalInvoice(InvoiceParametersForPeriodicalInvoiceDTO dto) throws ServerArchipelException {
        InvoiceGeneratorPeriodical invoiceGenerator = Main.getBean(InvoiceGeneratorPeriodical.class);
        invoiceGenerator.doGenerate(null, dto);
    }

    public void createCreditCorrectionInvoicesHTS(Customer customer, String calledFromDialog) throws ServerArchipelException {
        InvoiceGeneratorFromInArrearToInAdvance invoiceGeneratorArrearAdvance = Main.getBean(InvoiceGeneratorFromInArrearToInAdvance.class);
        InvoiceParametersForGlobalUseDTO invoiceParametersForGlobalUseDTO = new InvoiceParametersForGlobalUseDTO();
        List<InvoiceHeader> invoicesInAdvToBeCredited = pdInvoiceheader.getPrevInvoicesInAdvToBeCredited(customer.getID());
        invoiceParametersForGlobalUseDTO.setDialogcode(calledFromDialog);
        invoiceParametersForGlobalUseDTO.setProcessingFileName("GenerateTestInvoices");

        invoiceGeneratorArrearAdvance.doGenerate(invoicesInAdvToBeCredited, invoiceParametersForGlobalUseDTO);
    }

    @AbsTransactional(doCommit = true)
    public void deleteCustomer(long id) throws ServerArchipelException {
        switch (pdCustomer.getOutstandingWOTypePerCustomer(id)) {
            case 1:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerSN"));
            case 2:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerSDO"));
            case 3:
                throw new ServerArchipelException(getResourceBundle().getString("msgDeleteCustomerMO"));
        }
        pdCustomer.remove(id);

    }

    public List<DTOCustomerContractCompliancy> getAllCustomersForContract(long contractID) throws ServerArchipelException {
        try {
            return pdContractCustomer.getCustomerContractCompliancyList(contractID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
            return null;
        }
    }

    public List getAllWCustomers(SelectionCriteria sc, boolean haveSoilWCateg, boolean haveCleanWCateg) throws ServerArchipelException {
        return pdCustomer.getCollectionForSearchField(sc, false, false, haveSoilWCateg, haveCleanWCateg);
    }

    public List getCustomerDetailsDataContainer(SelectionCriteria sc) throws ServerArchipelException {

        int settingBillingTab = 0;
        try {
            settingBillingTab = systemSettingsAndModulesMgr.getIntSettingValue("BILLINGTAB");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting SS BILLINGTAB");
        }
        boolean containerModuleActive = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean useModuleEdiFaktLgr = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTLGR);
        boolean useMISInterface = systemSettingsAndModulesMgr.hasModule(ABSModules.MISINTERFACE);
        boolean useRouteAssistant = systemSettingsAndModulesMgr.hasOneOfModules(ABSModules.ROUTEASSISTANT, ABSModules.ROUTEASSISTANTANDROID);
        boolean hasRouteAssistantEU = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTEU);
        boolean useDepositStock = systemSettingsAndModulesMgr.hasModule(ABSModules.DEPOSITSTOCK);
        boolean useRentOnStock = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTONSTOCK);
        boolean useSortingSystemDVT = "DVT".equals(systemSettingsAndModulesMgr.getModuleValue(ABSModules.SORTINGSYSTEM));
        boolean useMicross = systemSettingsAndModulesMgr.hasModule(ABSModules.MICROSS);
        boolean usePointOfSale = systemSettingsAndModulesMgr.hasModule(ABSModules.POINTOFSALE);
        boolean useLoadOptimizer = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
        boolean useBatchJob = systemSettingsAndModulesMgr.hasModule(ABSModules.BATCHJOB);
        boolean useKntCompleteness = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT) && systemSettingsAndModulesMgr.hasModule(ABSModules.KNTCOMPLETENESS);
        boolean useExtendedCodeUniqueCog = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTENDEDCODEUNIQUECOG);
        boolean useWearerGarmentsBudget = systemSettingsAndModulesMgr.hasModule(ABSModules.WEARERGARMENTSBUDGET);
        boolean useMAG = systemSettingsAndModulesMgr.hasModule(ABSModules.MAG);
        boolean isMAL = CustomerCode.MAL.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName());
        boolean hasInvoicePerActivity = customerService.hasInvoicePerActivity();
        boolean hasMinInvoiceAmntToBeReached = systemSettingsAndModulesMgr.getBooleanSettingValue("MININVOICEAMNTTOBEREACHED");
        boolean hasImageCare = systemSettingsAndModulesMgr.hasModule(ABSModules.IMAGECARE);
        boolean hasZipSalesEmpl = systemSettingsAndModulesMgr.hasModule(ABSModules.ZIPSALESEMPLOYEE);
        boolean hasExportDelNoteInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
        boolean hasPrintTransportLabelsInAdv = systemSettingsAndModulesMgr.hasModule(ABSModules.PRINTTRANSPORTLABELSINADV);

        boolean useCRMCustomerNumber = false;
        try {
            int showCRMCustomerNumber = systemSettingsAndModulesMgr.getIntSettingValue("SHOWCRMCUSTOMERNO");
            useCRMCustomerNumber = (showCRMCustomerNumber == 1 || showCRMCustomerNumber == 2);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }

        boolean useModuleKnt = systemSettingsAndModulesMgr.hasModule(ABSModules.KNT);
        boolean hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        boolean hasInternalCalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        boolean hasTRADE = systemSettingsAndModulesMgr.hasModule(ABSModules.TRADE);
        boolean hasORS = systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);

        boolean hasBKLINTERNET = systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNET);
        boolean hasCUSTOMERBONUS = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERBONUS);
        boolean hasBKLINTERMAINORDERS = systemSettingsAndModulesMgr.hasModule(ABSModules.BKLINTERNETMAINORDERS);
        int ssACTIVATEMAINORDER = 0;
        try {
            ssACTIVATEMAINORDER = systemSettingsAndModulesMgr.getIntSettingValue("ACTIVATEMAINORDER");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        int ssALLOWCUSTLOCKERSHARING = -1;
        try {
            ssALLOWCUSTLOCKERSHARING = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWCUSTLOCKERSHARING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        boolean hasEDIFaktUS = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTUS);

        boolean hasIntertrade = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERTRADE);
        boolean hasContractPOSubcontractor = systemSettingsAndModulesMgr.hasModule(ABSModules.CONTRACTPOSUBCONTRACTOR);
        boolean hasShipmentCheckScan = systemSettingsAndModulesMgr.hasModule(ABSModules.SHIPMENTCHECKSCAN);
        SelectionCriteria.ConditionObject co = null;
        boolean forDashBoard = false;
        if (sc != null) {
            co = sc.getConditionForField("RowHelperForDashBoard");
            if (co != null) {
                forDashBoard = true;
                sc.removeCondition(co);
            }
        }
        boolean limitedUserGroupAccess = false;
        if (sc != null) {
            co = sc.getConditionForField("RowHelperForCustomerLimitedAccess");
            if (co != null) {
                limitedUserGroupAccess = true;
                sc.removeCondition(co);
            }
        }
        boolean isAMM = (CustomerCode.AMM.getCode().equalsIgnoreCase(databaseSettingsCache.getCompanyShortName()));
        boolean hasRENTBASEDONRETURNWEEKS = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONRETURNWEEKS);
        boolean hasWebPlannedData = systemSettingsAndModulesMgr.hasModule(ABSModules.WEBPLANNEDDATA);
        boolean hasWSFullPaymentOnDelivery = systemSettingsAndModulesMgr.hasModule(ABSModules.WS_FULLPAYMENTONDELIVERY);
        boolean hasCustomGarmentCharge = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMGARMENTCHARGE);
        boolean hasUNFCUSTOM = systemSettingsAndModulesMgr.hasModule(ABSModules.UNFCUSTOM);
        int ssROUTECODECHECK = 0;
        try {
            ssROUTECODECHECK = systemSettingsAndModulesMgr.getIntSettingValue("ROUTECODECHECK");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        CustomerDetailsTableRowHelper helper = new CustomerDetailsTableRowHelper(
                null, appServerCache, settingBillingTab, containerModuleActive, useModuleEdiFaktLgr, useMISInterface,
                useRouteAssistant, hasRouteAssistantEU, useDepositStock, useSortingSystemDVT, useMicross, usePointOfSale, useLoadOptimizer,
                useBatchJob, useKntCompleteness, useExtendedCodeUniqueCog, useWearerGarmentsBudget, useMAG, isMAL,
                hasMinInvoiceAmntToBeReached, hasInvoicePerActivity, hasImageCare, hasZipSalesEmpl, hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, useCRMCustomerNumber,
                useRentOnStock, useModuleKnt, hasBDE, hasInternalCalc, hasTRADE, hasBKLINTERNET, hasCUSTOMERBONUS, hasBKLINTERMAINORDERS, ssACTIVATEMAINORDER, isAMM,
                ssALLOWCUSTLOCKERSHARING, hasRENTBASEDONRETURNWEEKS, true, hasORS, hasIntertrade || hasEDIFaktUS, hasShipmentCheckScan, hasWebPlannedData,
                hasContractPOSubcontractor, hasWSFullPaymentOnDelivery, hasCustomGarmentCharge, hasBudgetProtection(), hasUNFCUSTOM, ssROUTECODECHECK);
        if (forDashBoard) {
            helper.setIsForDashboard(forDashBoard);
        }

        if (forDashBoard || limitedUserGroupAccess) {
            //map a dummy customer to the first row
            DTOCode dtoCode = new DTOCode(-1L, "", "");
            DTOMasterAccount dtoMasterAccount = new DTOMasterAccount(-1L, -1L, -1, -1);
            DTOAddress dtoAddress = new DTOAddress("", "", "", "", "", "");
            helper.resetIndexes();
            Customer dummyCustomer = new Customer(
                    -1L, -1L, "", "", "", "", "",
                    null, null, false, "", "", "", "", false, dtoMasterAccount,
                    dtoCode, dtoMasterAccount, -1, dtoCode,
                    dtoCode, dtoCode, dtoCode, dtoCode, dtoAddress, false, false, dtoCode,
                    false, dtoCode, false, -1, dtoCode, null, false, dtoCode);

            helper.mapObjectToRow(dummyCustomer, true);
        }

        return getDetailsCollectionForTable(helper, sc, hasInvoicePerActivity, isMAL, hasMinInvoiceAmntToBeReached, hasZipSalesEmpl,
                hasExportDelNoteInfo, hasPrintTransportLabelsInAdv, hasInternalCalc, hasTRADE, isAMM, hasEDIFaktUS || hasIntertrade, hasContractPOSubcontractor);
    }

}
