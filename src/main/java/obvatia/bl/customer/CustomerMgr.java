package obvatia.bl.customer;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.erp.ErpUtils;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.bl.price.PriceListPerMarketSegment;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDCustomerInvoiceAppendix;
import obvatia.dal.billing.PDStop;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDCustomerCoverPageInfo;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerEDIInfo;
import obvatia.dal.customer.PDCustomerSurveyType;
import obvatia.dal.customer.PDCustomerTransportArticle;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.price.PDPriceListPerMarketSegment;
import obvatia.dal.pwb.PDCustomerClientDelNoteRemark;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class CustomerMgr extends GenericManager implements ICustomerMgr {

    private PDCustomer pdCustomer;

    private PDCostCenter pdCostCenter;

    private PDContactPerson pdContactPerson;

    private PDDeliveryPoint pdDeliveryPoint;

    private PDDistributionPoint pdDistributionPoint;

    private PDDepartment pdDepartment;

    private PDStandardDelivery pdStandardDelivery;

    private PDCustomerBillingInfo pdCustomerBillingInfo;

    private PDPriceListPerMarketSegment pdPriceListPerMarketSegment;

    private PDPriceListPerCustomer pdPriceListPerCustomer;

    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private PDContractsPerCustomer pdContractsPerCustomer;

    private PDCustomerInvoiceAppendix pdCustomerInvoiceAppendix;

    private PDCustomerCoverPageInfo pdCustomerCoverPageInfo;

    private PDCustomerEDIInfo pdCustomerEDIInfo;

    private PDCustomerSurveyType pdCustomerSurveyType;

    private PDCustomerClientDelNoteRemark pdCustomerClientDelNoteRemark;

    private PDContractCustomer pdContractCustomer;

    private PDStop pdStop;

    private PDCustomerTransportArticle pdCustomerTransportArticle;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    @AbsTransactional(doCommit = true)
    public long addCustomer(CallbackObject pl, Customer customer, List deliveryPoints, List contactPersons, List contracts, List invoiceAppendixes, CustomerCoverPageInfo coverPage, List surveyTypes, List clientDelNoteRemarks, CustomerEDIInfo customerEdiInfo, long lServiceStartDate, List specialCharges, boolean autoCreateErpObjects) throws ServerArchipelException {
        Date serviceStartDate = ABSDateUtils.fromLongToDate(lServiceStartDate);
        long id = 0;
        boolean hasCRM = systemSettingsAndModulesMgr.hasModule(ABSModules.CRMINTERFACE);
        boolean hasErpIntegration = systemSettingsAndModulesMgr.hasModule(ABSModules.ERPINTEGRATION);
        boolean allowAddDefaultDepartmentForNewCustomer = !hasErpIntegration || (hasErpIntegration && customer.getTransferId() <= 0);
        boolean hasMyUniformAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.MYUNIFORMASSISTANT);
        boolean hasEDIFAKTOIO = systemSettingsAndModulesMgr.hasModule(ABSModules.EDIFAKTOIO);
        boolean hasPeppol = systemSettingsAndModulesMgr.hasModule(ABSModules.PEPPOL);

        int saveNr = 0;
        boolean saveTrue = false;
        int maxSaveNr = 1;
        if (hasCRM && allowAddDefaultDepartmentForNewCustomer) {
            maxSaveNr = 10; // If CRM Connection possible, retry saving 10 times to keep customer number identical as in CRM as long as possible
        }

        List<ContactPerson> cbiInvoiceContactPersons = null;
        if (customer.getCustomerBillingInfo() != null && customer.getCustomerBillingInfo().getContactPersons() != null) {
            cbiInvoiceContactPersons = customer.getCustomerBillingInfo().getContactPersons();
            customer.getCustomerBillingInfo().setContactPersons(null);
        }
        List<ContactPerson> cbiStatementContactPersons = null;
        if (customer.getCustomerBillingInfo() != null && customer.getCustomerBillingInfo().getStatementContactPersons() != null) {
            cbiStatementContactPersons = customer.getCustomerBillingInfo().getStatementContactPersons();
            customer.getCustomerBillingInfo().setStatementContactPersons(null);
        }

        if (hasBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
            //Setting customers garment insurance only in case of budget protection module
            CustomerBudgetProtection customerBGProtection = customer.getCustomerBudgetProtection();
            if (customerBGProtection.getDbFlag() == 'D') {
                //Budget protection is disabled, set default garment insurance value.
                customer.setGarmentInsurance(11111111);
            } else {
                //Budget protection is not disabled.
                customer.setGarmentInsurance(Main.getBean(BudgetProtectionHelper.class)
                        .calculateCustomerGarmentInsuranceForBudgetProtection(customerBGProtection));
            }
        }
        if (specialCharges != null) {
            customer.setAllSpecialCharges(specialCharges);
        }
        while (saveNr < maxSaveNr && !saveTrue) {
            try {
                id = pdCustomer.create(customer, false);
                saveTrue = true;
            } catch (UniqueConstrainedException ex) { // new customer number must be acquired
                saveNr++; // try at most maxSaveNr times
                if (saveNr == maxSaveNr) {
                    ExceptionHandlerServer.handle(ex);
                    return id;
                }

                long prevNumber = customer.getNumber();
                customer.setNumber(pdCustomer.getFirstFreeCustomerNumberCRM());

                if (customer.getDebtor() != null && customer.getDebtor().getNumber() == prevNumber) {
                    customer.getDebtor().setNumber(customer.getNumber());
                }
            }
        }

        if (!saveTrue) {//customer not saved
            return id;
        }
        customer.setID(id);

        if (hasErpIntegration && customer.getTransferId() > 0) {
            ErpUtils erpUtils = Main.getBean(ErpUtils.class);
            erpUtils.updateSuccessfullyTransferredObject(customer.getTransferId(), 3,
                    "Add customer " + customer.getNumber());
        }

        if (coverPage != null) {
            coverPage.setCustomerID(id);
            pdCustomerCoverPageInfo.create(coverPage);
        }

        //If no deliverypoints: add 1 default deliverypoint
        if (allowAddDefaultDepartmentForNewCustomer && (deliveryPoints == null || deliveryPoints.isEmpty())) {
            DeliveryPoint deliveryp = new DeliveryPoint();
            deliveryp.setCode("1");
            deliveryp.setDescription("-");
            deliveryp.setCustomer(customer);
            deliveryp.setDeliveryAddress(customer.getVisitAddress());
            pdDeliveryPoint.create(deliveryp);
            if (deliveryPoints == null) {
                deliveryPoints = new ArrayList();
            }
            deliveryPoints.add(deliveryp);
        }
        pdDeliveryPoint.storeAll(id, deliveryPoints);

        List<DeliveryDay> days = customer.getLinenDeliveryDays();
        days.addAll(customer.getGarmentDeliveryDays());

        //Add 1 default cost center
        if (allowAddDefaultDepartmentForNewCustomer) {
            CostCenter cc = new CostCenter();
            cc.setCode("1");
            cc.setDescription("-");
            cc.setCustomer(customer);
            if (customer.getSplitInvoices() == 2 || hasEDIFAKTOIO || hasPeppol) {
                cc.setInvoiceAddress(pdCostCenter.getDefaultAddressForCostCenter(customer.getID()));
            }
            pdCostCenter.create(cc);
            if (customer.getSplitInvoices() == 4) {
                pdCostCenter.connectUnlinkedCostCentersToCostCenterGroup(customer.getID());
            }
            //Add 1 default department
            Department dep = new Department();
            dep.setCustomer(customer);
            dep.setNumber(1L);
            dep.setDescription("-");
            dep.setCostCenter(cc);
            dep.setStandardPackAmount(customer.isUsesBundles());
            dep.setOccupancy((short) 100);
            dep.setActive(true);
            dep.setDelNoteToEmail(false);
            dep.setDistributionPoints(null);
            dep.setAllDeliveryDays(days.stream().map(o -> o).toList());
            dep.setBulkDeliveries(false);
            pdDepartment.create(dep);

            //Add distributionpoint
            DistributionPoint dp = new DistributionPoint();
            dp.setDepartment(dep);
            dp.setDistributionPointNumber(1L);
            dp.setDescription("-");
            dp.setActive(true);
            dp.setPackRemarkEndDate(ABSDateUtils.getABSMaxDate());
            dp.setDeliverRemarkEndDate(ABSDateUtils.getABSMaxDate());
            dp.setDeliveryPoint((DeliveryPoint) deliveryPoints.get(0));
            dp.setCostCenter(dep.getCostCenter());
            if (hasBudgetProtection() && customer.getCustomerBudgetProtection() != null) {
                CustomerBudgetProtection customerBGProtecton = customer.getCustomerBudgetProtection();
                DistribPointBgProtection dbgp = new DistribPointBgProtection();
                dbgp.setMaterialMaintenance(customerBGProtecton.getMaterialMaintenancePercentage() > 0);
                dbgp.setMaterialLoss(customerBGProtecton.getMaterialLossPercentage() > 0);
                dbgp.setGarmentSetup(customerBGProtecton.isGarmentSetup());
                dbgp.setGarmentMaintenance(customerBGProtecton.isGarmentMaintenance());
                dbgp.setGarmentLoss(customerBGProtecton.isGarmentLoss());
                dbgp.setGarmentRepair(customerBGProtecton.isGarmentRepair());
                dbgp.setMBYOProtection(customerBGProtecton.getMBYOPercentage() > 0);
                dbgp.setGarmentEmblem(customerBGProtecton.isGarmentEmblem());
                dp.setDistributionPointBgProtection(dbgp);
            }
            pdDistributionPoint.create(dp);
            //Add standard delivery, using default transport article
            StandardDelivery sd = new StandardDelivery();
            sd.setDistributionPoint(dp);
            sd.setPlantDepartment(null);
            TransportArticle defaultTransportArticle = pdCustomerTransportArticle.getDefaultCustomerTransportArticle(customer.getID(), (new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE", getSession().getLocale()))).getID());
            sd.setTransportArticle(defaultTransportArticle);
            sd.setSequenceNumber((byte) 1);
            sd.setDeliverSterile(false);
            sd.setCleanReturn(false);
            sd.setGeneratingZeroLines(false);
            sd.setNumberOfTransportArticles((byte) 1);
            sd.setCorrectShortages(customer.isCorrectShortages());
            sd.setCorrectOverDeliveries(customer.isCorrectOverDeliveries());

            int linenReduction = customer.getLinenReduceFactor();
            if (linenReduction > 0) {
                linenReduction = (customer.getLinenReduceFactor() == 4 || customer.getLinenReduceFactor() == 6) ? 2 : 1;
            }
            sd.setLinenReduction(linenReduction);
            pdStandardDelivery.create(sd);
        }

        // Check whether customer specific price lists are allowed
        boolean settingAllowCustomerSpecificPrice = false;
        try {
            settingAllowCustomerSpecificPrice
                    = systemSettingsAndModulesMgr.getBooleanSettingValue("ALLOWCUSTSPECIFICPRICE");
        } catch (Exception e) {//Failed to load SS.
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting SS BILLINGTAB");
        }

        if (customer.getUseMasterAccount() == 3 && pdCustomer.isMasterAccountInheritPriceList((customer.getMasterAccount()).getID())) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer_id", 1, customer.getMasterAccount().getID(), 9);
            List<PriceListPerCustomer> pricelists = pdPriceListPerCustomer.getCollection(sc);
            if (pricelists != null) {
                Iterator<PriceListPerCustomer> it = pricelists.iterator();
                while (it.hasNext()) {
                    PriceListPerCustomer plpc = it.next();
                    plpc.setCustomer(customer);
                    pdPriceListPerCustomer.create(plpc);
                }
            }
        } else {
            //-Add all price list items from marketsegment having default price list, loaded from marketsegment,
            List<PriceListPerMarketSegment> allPriceListsPerMarketSegment = pdPriceListPerMarketSegment.loadAll(customer.getMarketSegment().getID());
            if (allPriceListsPerMarketSegment != null) {
                // Skip special contract price lists when the customer has its own special charges and no master account
                boolean existsSpecialCharges = (specialCharges != null && !specialCharges.isEmpty() && customer.getMasterAccount() == null && settingAllowCustomerSpecificPrice);

                for (PriceListPerMarketSegment plpms : allPriceListsPerMarketSegment) {
                    if (plpms.getCurrency().equals(customer.getCurrency()) && (!existsSpecialCharges || (plpms.getPriceType() != 10))) {
                        PriceListPerCustomer plpc = new PriceListPerCustomer();
                        plpc.setCustomer(customer);
                        plpc.setPriceType(plpms.getPriceType());
                        plpc.setGeneralPriceList(plpms.getGeneralPriceList());
                        plpc.setDateActive(customer.getDateActive());
                        plpc.setDateInactive(customer.getDateInactive());
                        plpc.setPriority(plpms.getPriority());
                        pdPriceListPerCustomer.create(plpc);
                    }
                }
            }
        }

        if (customer.getAllDeliverySchemes() != null) {
            Iterator<CustomerDeliverySchemePerWeek> it = customer.getAllDeliverySchemes().iterator();
            while (it.hasNext()) {
                CustomerDeliverySchemePerWeek cdsw = it.next();
                long deliverySchemeID = cdsw.getID();
                List<Day> customerDeliverySchemeDays = cdsw.getAllDays();

                List<CustomerDeliveryScheme> deliverySchemes = new ArrayList();
                if (days != null) {
                    for (var day : customerDeliverySchemeDays) {
                        CustomerDeliveryScheme cds = new CustomerDeliveryScheme(deliverySchemeID);
                        cds.setCustomerID(id);
                        cds.setDay(day);
                        if (cdsw.getAllRoutes() != null) {
                            Iterator<RouteStop> it3 = cdsw.getAllRoutes().iterator();
                            List<RouteStop> routes = new ArrayList<>();
                            while (it3.hasNext()) {
                                RouteStop rs = it3.next();
                                if (rs.getRoute().getDrivingDay().getID() == day.getID() && rs.getDbFlag() != 'D') {
                                    rs.setDbFlag('I');
                                    routes.add(rs);
                                }
                            }
                            cds.setAllRoutes(routes);
                        }
                        deliverySchemes.add(cds);
                    }
                }
                pdCustomerDeliveryScheme.storeCustomerDeliverySchemes(id, deliverySchemeID, deliverySchemes, true, customer.getDateActive());
            }
        }

        pdContactPerson.storeAll(id, contactPersons);
        CustomerService.updateContactPersonIDs(contactPersons, cbiInvoiceContactPersons);
        CustomerService.updateContactPersonIDs(contactPersons, cbiStatementContactPersons);
        pdCustomerBillingInfo.updateCustomerContactPersons(id, cbiInvoiceContactPersons, cbiStatementContactPersons);

        boolean useMasterAccountMan = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        if (!useMasterAccountMan) {
            pdContractsPerCustomer.storeAll(id, contracts);
        } else {
            if (customer.getContractUsage() == 0) {
                pdContractsPerCustomer.storeAll(id, contracts);
            } else {
                pdContractCustomer.storeAll(id, contracts);
            }
        }
        pdCustomerInvoiceAppendix.storeCustomerInvoiceAppendix(id, invoiceAppendixes);
        pdCustomerSurveyType.storeAll(id, surveyTypes);
        pdCustomerClientDelNoteRemark.storeAll(id, clientDelNoteRemarks);
        if (settingAllowCustomerSpecificPrice && specialCharges != null && !specialCharges.isEmpty() && ((customer.getUseMasterAccount() != 3 && customer.getMasterAccount() == null) || (customer.getUseMasterAccount() == 3 && customer.getMasterAccount() != null))) {
            pdCustomer.addCustomerSpecialPriceList(customer.getID());
        }
        if (customer.addCogPrice()) {
            pdCustomer.createCogPriceListPerCustomer(customer.getID());
        }
        customer.setID(id);
        if (customerEdiInfo != null) {
            customerEdiInfo.setCustomerID(id);
            pdCustomerEDIInfo.create(customerEdiInfo);
        }

        if (serviceStartDate != null && pl != null) {
            pdStop.createStopForCustomer(pl, id, serviceStartDate, customer.getNumber());
        }

        if (autoCreateErpObjects) {
            autoCreateCustChildObjects(customer);
        }

        if (hasMyUniformAssistant && customer.getCustomerExtraInfo() != null && customer.getCustomerExtraInfo().isMyUniformAssistAllow()) {
            createMUASystemUser(customer.getID());
        }

        return id;
    }

    public boolean hasBudgetProtection() {
        return systemSettingsAndModulesMgr.hasModule(ABSModules.BUDGETPROTECTION);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void updateCustomer(Customer customer, boolean updateInvFrequencyForCustomerActivities, boolean deleteGDTransactions, boolean updateArTransactions, boolean paymentTermChanged, String calledFromDialog, boolean updatePLPDforPlannedData, boolean updateDelToCustomersILNNrForPeppol) throws ServerArchipelException {
        runThroughProxy(this).updateCustomerInformation(customer, updateInvFrequencyForCustomerActivities, deleteGDTransactions, updateArTransactions, paymentTermChanged, updatePLPDforPlannedData, updateDelToCustomersILNNrForPeppol);
        runThroughProxy(this).createCorrectionInvoiceAfterUpdatingCustomer(customer, calledFromDialog);
    }

}
