package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.DTOEmail;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.price.GeneralPriceList;
import obvatia.bl.price.PriceListPerCustomer;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDEmailSetting;
import obvatia.dal.contract.PDCompetitor;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractPriceList;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDGainLostReason;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.customer.PDSeasonType;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.customer.PDWeighingCategoryPerCustomer;
import obvatia.dal.garment.PDFinishingCode;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.ors.PDTreatmentCheckScheme;
import obvatia.dal.price.PDGeneralPriceList;
import obvatia.dal.price.PDPriceListPerCustomer;
import obvatia.dal.product.PDWashingProcess;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {
    private PDCompetitor pdCompetitor;
    private PDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
    private PDStandardDelivery pdStandardDelivery;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDGainLostReason pdGainLostReason;
    private PDDeliveryScheme pdDeliveryScheme;
    private PDResidualValueScheme pdResidualValueScheme;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDTemporaryDeliveryStop pdTemporaryDeliveryStop;
    private PDGeneralPriceList pdGeneralPriceList;
    private PDPriceListPerCustomer pdPriceListPerCustomer;
    private PDSeasonType pdSeasonType;
    private PDWorkOrderLine pdWorkOrderLine;
    private PDWorkOrder pdWorkOrder;
    private PDCustomerActivities pdCustomerActivities;
    private PDContractCustomer pdCustomerContracts;
    private PDContractPriceList pdContractPriceList;
    private PDWashingProcess pdWashingProcess;
    private PDFinishingCode pdFinishingCode;
    private PDTreatmentCheckScheme pdTreatmentCheckScheme;
    private PDLabelLayout pdLabelLayout;
    private PDEmailSetting pdEmailSetting;
    private PDQualityGrade pdQualityGrade;

    @Override
    public List getFixedInfoForCombosInPLPCScreen() throws ServerArchipelException {
        List info = new ArrayList(12);
        SelectionCriteria scDummy = new SelectionCriteria();
        try {
            info.add(pdResidualValueScheme.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        try {
            scDummy.addCondition("active", 1, "Y", 9);
            info.add(pdSeasonType.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("type", 1, Integer.valueOf(0), 9);
            info.add(pdWashingProcess.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("active", 1, "Y", 9);
            info.add(pdFinishingCode.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("active_YN", 1, true, 9);
            info.add(pdTreatmentCheckScheme.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("gainreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        try {
            info.add(pdCompetitor.getCollection(null));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("lostreason", 1, "Y", 9);
            info.add(pdGainLostReason.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(5), 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            info.add(pdQualityGrade.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(1), 9);
            scDummy.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        scDummy.resetConditions();
        try {
            scDummy.addCondition("labelType", 1, Integer.valueOf(2), 9);
            scDummy.addCondition("sterile", 1, false, 9);
            info.add(pdLabelLayout.getCollection(scDummy));
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly(ex.getMessage());
            info.add(null);
        }
        return info; // NOSONAR
    }

    @Override
    public long getDeliveryStandardForDistributionPoint(long distributionpointID)
            throws ServerArchipelException {
        return pdStandardDelivery.getDeliveryStandardForDistributionPoint(distributionpointID);
    }

    @Override
    public boolean existsNotCompletedWorkOrders(long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return !pdWorkOrder.existsNotCompletedWorkOrders(wearerEmploymentID, productID, sizeDefinitionID, finishingMethodID).isEmpty();
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void addTempDelStops(PersistentObject obj, long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate, List overlappingTempDelStop_ids) throws ServerArchipelException {
        TemporaryDeliveryStop tempDelStop = (TemporaryDeliveryStop) obj;
        boolean mustReplaceOverlappingStops = true;
        if (overlappingTempDelStop_ids != null) {
            // the first element tells whether the overlapping stops are replaced
            mustReplaceOverlappingStops = (Boolean) overlappingTempDelStop_ids.get(0);
            overlappingTempDelStop_ids.remove(0);
            if (mustReplaceOverlappingStops) {
                //delete the existing overlapping temp. delivery stops
                pdTemporaryDeliveryStop.removeOverlappingTempStops(overlappingTempDelStop_ids);
            }
        }

        List<StandardDeliveryLine> SD_lines = pdStandardDeliveryLine.getStandardDeliveriesLinesWithoutOverlappingTempDelStop(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate), (mustReplaceOverlappingStops ? null : overlappingTempDelStop_ids));
        for (StandardDeliveryLine sdl : SD_lines) {
            tempDelStop.setStandardDeliveryLine(sdl);
            tempDelStop.setID(-1L);
            tempDelStop.setDbFlag('I');
            pdTemporaryDeliveryStop.create(tempDelStop);
        }
        if (!mustReplaceOverlappingStops && overlappingTempDelStop_ids != null && overlappingTempDelStop_ids.isEmpty() == false) {
            pdTemporaryDeliveryStop.updateOverlappingTempDelStops(overlappingTempDelStop_ids, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
        }
    }

    @Override
    public List<TemporaryDeliveryStop> getOverlappingTemporaryDelStops(long customerID, long productID, long sizeID, long fmID, long tempDelStopStartDate, long tempDelStopEndDate) throws ServerArchipelException {
        return pdTemporaryDeliveryStop.getOverlappingTemporaryDelStops(customerID, productID, sizeID, fmID, ABSDateUtils.fromLongToDate(tempDelStopStartDate), ABSDateUtils.fromLongToDate(tempDelStopEndDate));
    }

    @Override
    public List<Long> getWorkOrderIDsPerPurchaseOrderIDs(long poID) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsPerPurchaseOrderIDs(poID);
    }

    @Override
    public boolean existsWorkOrderLine(WearerInventory wi) throws ServerArchipelException {
        return pdWorkOrder.existsWorkOrderLine(wi);
    }

    @Override
    public List<Long> getWorkOrderIDsForReport(long stockRoomID, String languageCode, List<WorkOrder> worders) throws ServerArchipelException {
        return pdWorkOrderLine.getWorkOrderIDsForReport(stockRoomID, languageCode, worders);
    }
    

    @Override
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc);
    }

    @Override
    public List<GeneralPriceList> notAllowedPriceListsDefined(SelectionCriteria sc, boolean isForCurrentCustomerOnly) throws ServerArchipelException {
        return pdGeneralPriceList.notAllowedPriceListsDefined(sc, isForCurrentCustomerOnly);
    }

    @Override
    public int getCountSequencePLPDP(long distributionPointID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        return pdProductListPerDistributionPoint.getSeqPLPDP_PDA(distributionPointID, productID, sizeDefinitionID, finishingMethodID);
    }

    @Override
    public PriceListPerCustomer getPriceListPerCustomer(long cust_id, int priceType, long gpl_id, long dateActive) throws ServerArchipelException {
    	return pdPriceListPerCustomer.getPriceListPerCustomer(cust_id, priceType, gpl_id, ABSDateUtils.fromLongToDate(dateActive));
    }
    
    @Override
    public List<WeighingCategoryPerCustomer> getAllWeighingCategoryPerCustomersByBU(long customerID, long processBuID, long invoiceBuID, long internalProcessingBuID, boolean callFromWeighingTicketTS, boolean checkInternalBU, boolean checkInvoiceBU) throws ServerArchipelException {
        return pdWeighingCategoryPerCustomer.getCollectionByBU(customerID, processBuID, invoiceBuID, internalProcessingBuID, callFromWeighingTicketTS, checkInternalBU, checkInvoiceBU);
    }

    @Override
    public List getCutOffDateAndInvoicingBU(long customerID) throws ServerArchipelException {
        return pdCustomerActivities.getCutOffDateAndInvoicingBU(customerID);
    }

    @Override
    public boolean hasDifferentMasterAccount(long contractID, long newOwnerMasterAccountID) throws ServerArchipelException {
        return pdCustomerContracts.hasDifferentMasterAccount(contractID, newOwnerMasterAccountID);
    }

    @Override
    public List<String> sendEmail(List<Long> conatctIDs) throws ServerArchipelException {
        Contact contact;
        String body;
        DTOEmail dtoEmail;
        List<String> withoutEmail = new ArrayList<String>();
        for (Long contactID : conatctIDs) {
            contact = (Contact) genericLoad(contactID.longValue(), Contact.class);

            ABSEmailUtil absEmailUtil = Main.getBean(obvatia.util.ABSEmailUtil.class);
            dtoEmail = absEmailUtil.emailSettingValidations(getSession(), 
                    contact.getFollowUpByUser() != null
                            ? contact.getFollowUpByUser().getID() : -1L);

            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("PLANT_ID", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
            sc.addCondition("documentType", 1, Long.valueOf(8L), 9);
            List<EmailSetting> alEmailSettings = pdEmailSetting.getCollection(sc);
            if (alEmailSettings == null || alEmailSettings.size() != 1) {
                throw new ServerArchipelException(getResourceBundle().getString("msgEmail1") + " " + getResourceBundle().getString("msgGenStatementsPlant") + " " + getSession().getCurrentBusinessUnit().getPlant().getCode() + " " + getResourceBundle().getString("msgTypeLog") + " " + getResourceBundle().getString("msgEmail2") + " " + getResourceBundle().getString("msgAddSettings"));
            }
            EmailSetting emailSetting = alEmailSettings.getFirst();
            MailSender mailSender = dtoEmail.getMailSender();
            mailSender.setSmtpServer(dtoEmail.getSmtpServerName());
            mailSender.setMailPort(dtoEmail.getMailPort());
            mailSender.setUserName(dtoEmail.getMailUserName());
            mailSender.setPassword(dtoEmail.getMailUserPass());
            mailSender.setUseSTARTTLS(dtoEmail.isEmailViaSecureSMTPs());
            String status;
            switch (contact.getStatus()) {
                case 1:
                    status = getResourceBundle().getString("msgContactStatus1");
                    break;
                case 2:
                    status = getResourceBundle().getString("msgContactStatus2");
                    break;
                case 3:
                    status = getResourceBundle().getString("msgContactStatus3");
                    break;
                case 4:
                    status = getResourceBundle().getString("msgContactStatus4");
                    break;
                default:
                    status = "";
            }
            body = getResourceBundle().getString("msgCustomer") + "  -  " + contact.getCustomerLink().getCustomerNumber() + " "
                    + contact.getCustomerLink().getName() + "\r\n"
                    + getResourceBundle().getString("msgContact") + contact.getCallNumber()
                    + (contact.getContactCategory() != null && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgCause") + (contact.getContactCause() != null && contact.getContactCause().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCause().getDescription(getSession().getCurrentLanguage()).getDescription() : "") + "\r\n"
                    + getResourceBundle().getString("msgStatus") + status + "\r\n"
                    + getResourceBundle().getString("msgReportedby") + contact.getContactPersonName() + "\r\n"
                    + getResourceBundle().getString("msgPriority") + contact.getPriority() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpRequiredBy") + contact.getFollowUpByUserName() + "\r\n"
                    + getResourceBundle().getString("msgContactNotes") + contact.getContactNotes() + "\r\n"
                    + getResourceBundle().getString("msgFollowUpNotes") + (contact.getFollowUpNotes() != null
                            ? contact.getFollowUpNotes() : "");
            try {
                if (dtoEmail.getMailTo() == null && !withoutEmail.contains(contact.getFollowUpByUserName())) {
                    withoutEmail.add(contact.getFollowUpByUserName());
                    continue;
                } else if (dtoEmail.getMailTo() != null) {
                    if (emailSetting.getDelay() > 0) {
                        Thread.sleep(emailSetting.getDelay());
                    }
                    mailSender.sendEmail(absEmailUtil.getEmailAddresses(dtoEmail.getMailTo()),
                            null,
                            null,
                            emailSetting.getFromAccount(),
                            getResourceBundle().getString("msgContact") + " " + contact.getCallNumber() + " - "
                            + contact.getCustomerLink().getCustomerNumber()
                            + " " + contact.getCustomerLink().getName() + " " + (contact.getContactCategory() != null
                            && contact.getContactCategory().getDescription(getSession().getCurrentLanguage()) != null
                            ? contact.getContactCategory().getDescription(getSession().getCurrentLanguage()).getDescription() : ""),
                            body,
                            (String[]) null);
                }
            } catch (SendEmailException see) {
                ExceptionHandlerServer.handle(see);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return withoutEmail;

    }

    @Override
    public DeliveryScheme getHighestFreqDelSchemePerCustomerPLPC(long customerID, long prodID, long sizeID, long fmID) throws ServerArchipelException {
        return pdDeliveryScheme.getHighestFreqDelSchemePerCustomerPLPC(customerID, prodID, sizeID, fmID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateDeeDeliveryScheme(long plpcID, long deliverySchemeID) throws ServerArchipelException {
        pdProductListPerCustomer.updateDeeDeliveryScheme(plpcID, deliverySchemeID);
    }

    @Override
    public List<Long> getAllOtherPLPCs(long plpcID, SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getAllOtherPLPCs(plpcID, sc);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateChargeExcess(int chargeExcess, List<Long> plpcIDs) throws ServerArchipelException {
        pdProductListPerCustomer.updateChargeExcess(chargeExcess, plpcIDs);
    }

    @Override
    public List getPLPCDeliveryHistory(SelectionCriteria sc) throws ServerArchipelException {
        return pdProductListPerCustomer.getPLPCDeliveryHistory(sc);
    }

    @Override
    public List<RentalQuantityAdjustment> getCollectionForRelatedLoanBilling(SelectionCriteria sc) throws ServerArchipelException {
        return pdRentalQuantityAdjustment.getCollectionForRelatedLoanBilling(sc);
    }

    @Override
    public List<ResidualValueScheme> getCollectionForReportResidualPoolItems(SelectionCriteria sc, long customer_ID) throws ServerArchipelException {
        return pdResidualValueScheme.getCollectionForReportResidualPoolItems(sc, customer_ID);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void updateEndDateOnCustContract(ContractCustomer contractCust) throws ServerArchipelException {
        pdCustomerContracts.updateEndDateOnCustContract(contractCust);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void disconnectPriceListFromContract(long gpl_ID, long cpl_ID, int pricetype) throws ServerArchipelException {
        pdContractPriceList.updateColumn("CONTRACTPRICELIST", "AGREED", cpl_ID, "N");
        pdGeneralPriceList.updateColumn("GENERALPRICELIST", "USAGE", gpl_ID, Integer.valueOf(0));
        pdPriceListPerCustomer.disconnectPriceListFromContract(gpl_ID, pricetype);
    }

    @Override
    public boolean isPriceListInUseByCustomers(long gpl_id, int priceType) throws ServerArchipelException {
        return pdPriceListPerCustomer.isPriceListInUseByCustomers(gpl_id, priceType);
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void deletePriceListFromContractAndGeneralPriceList(long cplID, long gplID) throws ServerArchipelException {
        // Delete from ContractPriceList AND GeneralPriceList
        pdContractPriceList.remove(cplID);
        pdGeneralPriceList.remove(gplID);
    }
}
