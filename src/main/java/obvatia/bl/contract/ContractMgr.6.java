package obvatia.bl.contract;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ContextAbsLogProcessJobCreation;
import obvatia.bl.applicationaccess.LogProcessJob;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServerCache;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsTransactional;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dto.DTODeliveryDateWithRouteStop;
import obvatia.dto.customer.DTORouteDeliveryDateInfo;
import obvatia.dto.garment.DTOWearerProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.sql.Date;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ContractMgr extends GenericManager implements IContractMgr {

    private PDProductListPerCustomer pdProductListPerCustomer;

    private PDDeliveryScheme pdDeliveryScheme;

    private PDWearerInventory pdWearerInventory;

    private PDWorkOrder pdWorkOrder;

    private AppServerCache appServerCache;

    @Override
    @AbsTransactional(doCommit = true)
    public void connectTemplateMethod(CallbackObject pl, String dialogCode,
            ProductListPerCustomer plpc, WearerFunction wf,
            boolean bOverwriteExisting, boolean bAddFlagForMisingEmblem,
            boolean bRemoveFlagForMisingEmblem, Department min_Dep,
            Department max_Dep, boolean connectYN) throws ServerArchipelException {
        String LOG_DIRECTORY_CONNECTTMP = "Processes";
        ScheduledProcessLogFile processingLog = null;
        ProxyCallbackProgressListener proxyPL = null;
        try {
            //Message resources for process log file
            ABSResourceBundle resPLPC = ABSResourceBundle.getBundle("ProductListPerCustomer_Res");
            proxyPL = new ProxyCallbackProgressListener(pl);
            //Scheduled processing log
            int settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(getSession().getCurrentBusinessUnit().getPlant());
            long absLogProcessJobID = -1;
            AbsLogProcessJob absLogProcessJob = null;
            if (settingLogDestination > -1 && settingLogDestination != 1) {
                LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
                ContextAbsLogProcessJobCreation contextAbsLogprocess = new ContextAbsLogProcessJobCreation(dialogCode);
                absLogProcessJob = logProcessJob.createAbsLogProcessJobObject(contextAbsLogprocess);
                absLogProcessJobID = absLogProcessJob != null ? absLogProcessJob.getID() : -1;
            }
            String logMask = ABSFileUtils.getUniqueMaskForLogFile();
            String folder = LOG_DIRECTORY_CONNECTTMP;
            if (ABSFolders.getInstance().getLogFolder().length() > 0) {
                folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + LOG_DIRECTORY_CONNECTTMP;
            }
            if (connectYN) {
                processingLog = new ScheduledProcessLogFile("ConnectTemplateToWearer", logMask, absLogProcessJobID, settingLogDestination, folder);
            } else {
                processingLog = new ScheduledProcessLogFile("DisconnectTemplateFromWearer", logMask, absLogProcessJobID, settingLogDestination, folder);
            }
            proxyPL.startProcess();

            //Info for current entry
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblCustomer_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(plpc.getCustomer().getNumber()), 12, ' ') + " " + plpc.getCustomer().getName());
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblProduct_Text2"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getProduct().getCode(), 12, ' ') + " " + String.valueOf(plpc.getProduct().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblSizeDefinition_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getSizeDefinition().getCode(), 12, ' ') + " " + String.valueOf(plpc.getSizeDefinition().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFinishingMethod_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(plpc.getFinishingMethod().getCode(), 12, ' ') + " " + String.valueOf(plpc.getFinishingMethod().getDescription(getSession().getCurrentLanguage())));
            contractService.showMessage(proxyPL, processingLog, "");

            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblFromDepartment_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(min_Dep.getNumber()), 12, ' ') + " " + min_Dep.getDescription());
            contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("lblToDepartment_Text"), 35, ' ') + ": " + ABSStringUtils.rightPad(String.valueOf(max_Dep.getNumber()), 12, ' ') + " " + max_Dep.getDescription());

            String swearerfunction = ABSStringUtils.rightPad(resPLPC.getString("msgWearerFunction"), 35, ' ') + ": ";
            if (wf == null) {
                swearerfunction += resPLPC.getString("rbAllWearerFunction");
            } else {
                swearerfunction += " " + ABSStringUtils.rightPad(wf.getCode(), 12, ' ') + " " + wf.getDescription();
            }
            contractService.showMessage(proxyPL, processingLog, swearerfunction);

            if (connectYN) {
                if (bOverwriteExisting) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbOverwriteExistingEmblem"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }
                if (bAddFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbAddFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }

            } else {
                if (bRemoveFlagForMisingEmblem) {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgYes"));
                } else {
                    contractService.showMessage(proxyPL, processingLog, ABSStringUtils.rightPad(resPLPC.getString("cbRemoveFlagforMissingEmblems"), 35, ' ') + ": " + resPLPC.getString("msgNo"));
                }
            }
            contractService.showMessage(proxyPL, processingLog, "   ");
            contractService.showMessage(proxyPL, processingLog, "   ");

            Flag flagMissingEmblem = null;
            if (bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem) {
                flagMissingEmblem = appServerCache.getAutoFlag(11);

                if (flagMissingEmblem == null) {
                    contractService.showErrorMessage(null, processingLog, resPLPC.getString("msgMissingFlagEmblem"));
                    throw new ServerArchipelException(resPLPC.getString("msgMissingFlagEmblem"));
                }
            }
            long wfID = -1;
            if (wf != null) {
                wfID = wf.getID();
            }

            long sizeID = -1;
            if (!"*".equals(plpc.getSizeDefinition().getCode())) {
                sizeID = plpc.getSizeDefinition().getID();
            }
            List winvForEmblem = pdWearerInventory.getAllWearerInventoriesForUpdateEmblem(
                    plpc.getCustomer().getID(), plpc.getProduct().getID(),
                    sizeID,
                    plpc.getFinishingMethod().getID(),
                    wfID, bOverwriteExisting, min_Dep.getNumber(),
                    max_Dep.getNumber(), connectYN);
            if (winvForEmblem == null || winvForEmblem.isEmpty()) {
                String msg = resPLPC.getString("msgNoWearerInvForEmployee");
                contractService.showErrorMessage(null, processingLog, msg);
                throw new ServerArchipelException("", msg);
            }
            proxyPL.setNoOfUnitsBar(winvForEmblem.size());
            Iterator it = winvForEmblem.iterator();
            long lastWearerID = -1;
            while (it.hasNext()) {
                proxyPL.incrementBar();
                WearerInventory winv = (WearerInventory) it.next();
                if (lastWearerID != winv.getWearerEmployment().getWearer().getID()) {
                    contractService.showMessage(proxyPL, processingLog, resPLPC.getString("msgWearer") + " " + winv.getWearerEmployment().getWearer().getWearerNumber() + " " + winv.getWearerEmployment().getWearer().getFullName());
                    lastWearerID = winv.getWearerEmployment().getWearer().getID();

                }
                long emblemTemplateID;
                if (connectYN) {
                    emblemTemplateID = plpc.getEmblemTemplate().getID();
                } else {
                    emblemTemplateID = -999;
                }
                String sizeCode = plpc.getSizeDefinition().getCode();
                if ("*".equals(plpc.getSizeDefinition().getCode())) {
                    sizeCode = winv.getSizeDefinition().getCode();
                }
                String productSizeFm = resPLPC.getString("lblProduct_Text2") + ": " + plpc.getProduct().getCode() + ", "
                        + resPLPC.getString("lblSizeDefinition_Text") + ": " + sizeCode + ", "
                        + resPLPC.getString("lblFinishingMethod_Text") + ": " + plpc.getFinishingMethod().getCode();
                if (pdWearerInventory.updateEmblem(winv.getID(), emblemTemplateID)) {
                    contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWearerInvForEmployee") + " " + winv.getWearerEmployment().getSequenceNumber() + " " + productSizeFm + " " + resPLPC.getString("msgUpdated"));
                } else {
                    contractService.showErrorMessage(proxyPL, processingLog, resPLPC.getString("msgWearerInvForEmployee") + " " + winv.getWearerEmployment().getSequenceNumber() + " " + productSizeFm + " " + resPLPC.getString("msgErrorUpdate"));
                }
                List wolist = pdWorkOrder.existsNotCompletedWorkOrders(winv.getWearerEmployment().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
                String workorder = "";
                StringBuilder sb = new StringBuilder(workorder);
                if (wolist != null) {
                    Iterator it1 = wolist.iterator();
                    while (it1.hasNext()) {
                        sb = sb.append(it1.next() + "; ");
                    }
                    workorder = String.valueOf(sb);
                    if (!"".equals(workorder)) {
                        contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgWorkOrders") + " " + workorder);
                    }
                }
                if (bAddFlagForMisingEmblem || bRemoveFlagForMisingEmblem) {
                    String uniqueitems = pdWearerInventory.getUniqueItemForUpdateEmblem(
                            winv.getID(), flagMissingEmblem.getID(), connectYN);
                    if (!"".equals(uniqueitems)) {
                        contractService.showMessage(proxyPL, processingLog, "   " + resPLPC.getString("msgUniqueItems") + " " + uniqueitems);
                    }
                }
            }
            contractService.showMessage(proxyPL, processingLog, "  ");
            contractService.showMessage(proxyPL, processingLog, "  ");
        } finally {
            try {
                if (proxyPL != null) {
                    proxyPL.endProcess(getSession());
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            try {
                if (processingLog != null) {
                    processingLog.end();
                }
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("Error_closing_log"));
            }

        }

    }

    @Override
    public boolean existsNotCompletedWorkOrders(List<DTOWearerProduct> wearerInvetories) {
        if (wearerInvetories == null || wearerInvetories.isEmpty()) {
            return false;
        }
        boolean b =  false;
        try {
            DTOWearerProduct wi = null;
            List data = null;
            Iterator it = wearerInvetories.iterator();
            while (!b && it.hasNext()) {
                wi = (DTOWearerProduct)it.next();
                data = pdWorkOrder.existsNotCompletedWorkOrders(wi.getID(), wi.getProductId(), wi.getSizeId(), wi.getFinshingMethodId());
                b = data != null && !data.isEmpty();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        return b;
    }

    public long getNextDeliveryDateForRouteStop(long ldate, long routeStopID, int dayOfWeek, long customerId) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        List deliverySchemes = pdDeliveryScheme.getDeliverySchemesPerRouteStop(routeStopID);
        Date startDate = ABSDateUtils.getNextDayAfterDate(date, dayOfWeek);
        if (deliverySchemes == null || deliverySchemes.isEmpty()) {
            return ABSDateUtils.fromDateToLong(startDate);
        }
        Date currentDate = Date.valueOf(LocalDate.now());
        while (true) {
            Iterator it = deliverySchemes.iterator();
            while (it.hasNext()) {
                DeliveryScheme ds = (DeliveryScheme) it.next();
                int year = ABSDateUtils.getYearNumberOfWeek(startDate);
                int week = ABSDateUtils.getWeekNumber(startDate);
                if (deliverySchemesProcedures.isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek())) {
                    Calendar cal = ABSCalendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.WEEK_OF_YEAR, week);
                    cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                    if (ABSDateUtils.compareSQLDates(cal.getTime(), currentDate) >= 0) {
                        long deliveryDate = ABSDateUtils.fromDateToLong(new Date(cal.getTime().getTime()));
                        //no customer as filter for delivery date but in general
                        if(customerId == -1) {
                            return deliveryDate;
                        } else if (customerId > 0 && customerService.isCustomerDeliveredOnDate(customerId, deliveryDate)) {
                            return deliveryDate;
                        }
                    }

                }
            }
            startDate = ABSDateUtils.getDatePlusWeeks(startDate, 1);
        }
    }

    @Override
    public long getNextDeliveryDateWithRouteStop(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Date date = ABSDateUtils.fromLongToDate(ldate);

        return ABSDateUtils.fromDateToLong(contractService.getNextDeliveryDateWithRouteStop(date, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID));
    }

    @Override
    public DTODeliveryDateWithRouteStop getNextDeliveryDateWithRouteStopFromWearer(long ldate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long plpcID, boolean useCustomerPlantWhenNoPlpc) throws ServerArchipelException {
        return contractService.getNextDeliveryDateWithRouteStopFromWearer(ldate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, plpcID, useCustomerPlantWhenNoPlpc);
    }

    @Override
    public DTORouteDeliveryDateInfo getNextDeliveryDateAndRouteStop(long startDateL, long processingPlantID, long customerID, int typeOfMerchandise, boolean checkNonBusinessDays, long deliveryPointID) throws ServerArchipelException {
        Date startDate = ABSDateUtils.fromLongToDate(startDateL);
        DTORouteDeliveryDateInfo dto = null;
        dto = contractService.getNextDeliveryDateAndRouteStop(startDate, processingPlantID, customerID, typeOfMerchandise, checkNonBusinessDays, deliveryPointID);
        return dto;
    }

    @Override
    @AbsTransactional(doCommit = true)
    public void copyPLPCFromPriceList(long customerID, long generalPriceListID, long startDate) throws ServerArchipelException {
        pdProductListPerCustomer.copyPLPCFromPriceList(customerID, generalPriceListID, ABSDateUtils.fromLongToDate(startDate));
    }

}
