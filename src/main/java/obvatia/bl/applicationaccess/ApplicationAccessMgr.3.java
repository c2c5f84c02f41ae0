package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettingsPerTable;
import obvatia.dal.applicationaccess.PDGeneralUserInstructionPerCust;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDUserGroupPerUserDefinedRpt;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.io.FileWriter;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

    private PDMenu pdMenu;
    private PDDialogs pdDialogs;
    private PDSysUserProfile pdSysUserProfile;
    private PDLabelPrintEngine pdEngine;
    private PDProcess pdProcess;
    private PDUserGroupPerUserDefinedRpt pdUserGroupPerUserDefinedRpt;
    private PDLabelLayout pdLabelLayout;
    private PDUserInstructionPerScreen pdUserInstructionPerScreen;
    private PDGeneralUserInstructionPerCust pdGeneralUserInstructionPerCust;
    private PDDwhSettingsPerTable pdDwhSettingsPerTable;

    private PDAbsLogProcessJob pdAbsLogProcessJob;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private ServerSessionMgr serverSessionMgr;
    
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    
    public boolean printTestFile(String printer) throws ServerArchipelException
    {
        try {
            String printTestFileName = "PRINTERTEST";
            String fileName = ABSFileUtils.getReportFileNameTemp(printTestFileName, getSession().getWorkstation().getCode());
            String line = getResourceBundle().getString("msgFileAscii") + "\r\n";

            // print job folder
            String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
            HelperTools.makeFolder(folder);
            File file = new File(folder, fileName);

            // createNewFile fails when a file of that name already exists, so a test file still
            // pending from an earlier request makes this call return false instead of overwriting
            // it.
            if (!file.createNewFile()) {
                return false;
            }

            FileWriter writter = new FileEncodingWriter(file);

            try {
                writter.write(line);
                writter.flush();
            } finally {
                writter.close();
            }

            // The file is written under its temporary ".~~~" name and only renamed to ".TXT" once
            // closed, so getAllPrintJob, which lists only ".txt" names, never picks up a
            // half-written job.
            fileName = fileName.replace(".~~~", ".TXT");
            File fdest = new File(folder, fileName);
            boolean renamed = file.renameTo(fdest);

            // Without the rename the printing engine would be handed a ".TXT" name that does not
            // exist, so this is treated as a failure.
            if (!renamed) {
                throw new ServerArchipelException("File" + file.getName() + " cannot be renamed!");
            }

            file = null;

            String printBatchPath = null;

            // A missing or unreadable PRINTBATCHPATH is logged and passed on as null instead of
            // aborting the print.
            try {
                printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
                printBatchPath = null;
            }

            return PrintingEngineManager.printAsciiFile2(ExceptionHandlerBase.getErrorLog(), printBatchPath, printTestFileName,
                fileName, getSession().getCurrentBusinessUnit().getPlant().getCode(), printer, getResourceBundle().getString(
                    "msgnot_found_1"));
        } catch (Exception ex) {
            // Every failure, including the failed rename above, ends up here and is reported to
            // the caller only as false.
            ExceptionHandlerServer.handle(ex);

            return false;
        }
    }

    public List<PrintJob> getAllPrintJob(SelectionCriteria selectioncriteria) throws ServerArchipelException
    {
        List<PrintJob> al = new ArrayList<PrintJob>();

        // print job folder
        String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
        File files = new File(folder);

        // Only names ending in ".txt" in any letter case are listed; temporary files still being
        // written are skipped.
        File[] filesToPrint = files.listFiles((dir, name) -> {
            try {
                name = name.toLowerCase();

                if (name.endsWith(".txt")) {
                    return true;
                }

                return false;
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());

                // A name whose check throws is logged and still listed, so the PrintJob parsing
                // below decides whether it is kept.
                return true;
            }

        });

        // listFiles returns null when the folder does not exist or cannot be read, which yields an
        // empty list.
        if (filesToPrint == null) {
            return al;
        }

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("plant", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().
                getID()), 9);

        // The workstation lookup below goes through the object cache started here.
        Transaction.startCaching(CacheManager.OBJECTS);

        List<Workstation> workstations = genericGetAll(sc,Workstation.class);

        for (int i = 0; i < filesToPrint.length; i++) {
            String fileName = filesToPrint[i].getName();

            PrintJob pj = new PrintJob(fileName);
            String jobtype = pj.getJobtype();
            Timestamp timestamp = pj.getTimestamp();
            String workstationCode = pj.getOwnerCode();

            // File names that do not parse into a job type, timestamp and owner code are not print
            // jobs and are left out.
            if ((jobtype == null) || (timestamp == null) || (workstationCode == null)) {
                continue;
            }

            // The raw workstation code is the fallback owner when no workstation of the current
            // plant has that code.
            pj.setOwner(workstationCode);

            // First match wins; workstations are limited to the current plant by the criteria
            // above.
            for (int w = 0; w < workstations.size(); w++) {
                Workstation ws = workstations.get(w);

                if (workstationCode.equals(ws.getCode())) {
                    pj.setOwner(ws.getDescription());

                    break;
                }

            }

            al.add(pj);
        }

        return al;
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public boolean deletePrintJob(String fileName) throws ServerArchipelException {
        String folderPath = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());

        try {
            File baseFolder = new File(folderPath).getCanonicalFile();
            // The name is appended to the folder string as given, so a name holding ".." or
            // separators resolves elsewhere once made canonical.
            File file = new File(folderPath + fileName).getCanonicalFile();

            // Only a file lying directly in the print job folder may be deleted; any path that
            // resolves into a subfolder or outside it is refused without touching the file.
            if (!baseFolder.equals(file.getParentFile())) {
                return false;
            }

            return file.delete();
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, getResourceBundle().getString("msgCannotDelete") + " " + folderPath +
                fileName + "!");

            return false;
        }
    }

    /**
     * Sends each listed file to the printer one by one and reports progress per file; a failed
     * file is reported but does not stop the rest.
     */
    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void printJobs(CallbackObject pl, ArrayList printJobList, String printer) throws ServerArchipelException
    {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();

            String printBatchPath = null;

            try {
                printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
                printBatchPath = null;
            }
            
            String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();

            // print job folder
            String folder = ABSFolders.getInstance().getPrintJobsFolder(plantCode);

            // A null or empty list sends nothing, and the progress listener is still ended in the
            // finally block.
            if ((printJobList != null) && !printJobList.isEmpty()) {
                proxyPL.setMessage(getResourceBundle().getString("msgSending1") + " " + printJobList.size() + " " +
                    getResourceBundle().getString("msgSending2") + ".");

                Iterator it = printJobList.iterator();

                while (it.hasNext()) {
                    // The list is expected to hold file names as strings; any other element type
                    // throws a ClassCastException, which is logged and shown as the error message.
                    String fileName = (String) it.next();

                    PrintJob pj = new PrintJob(fileName);

                    // The job type parsed from the file name is passed on as the print job name.
                    boolean success = PrintingEngineManager.printAsciiFile2(ExceptionHandlerBase.getErrorLog(), printBatchPath,pj.getJobtype(),
                        fileName,plantCode, printer, getResourceBundle().getString("msgnot_found_1"));

                    if (success) {
                        proxyPL.setMessage(getResourceBundle().getString("msgFilePrinted1") + " " + folder + fileName + " " +
                            getResourceBundle().getString("msgFilePrinted2") + ".");
                    } else {
                        proxyPL.setMessage(getResourceBundle().getString("msgFileError") + " " + folder + fileName + "!");
                    }

                    proxyPL.incrementBar();
                }
            }
        } catch (ProcessCancelledException e) {
            // process cancelled, endProcess is managed in finally clause
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            proxyPL.setErrorMessage(ex.getMessage());
        } finally {
            // Runs on completion, cancellation and error alike, so the client progress dialog is
            // always closed.
            proxyPL.endProcess(getSession());
        }
    }

    /**
     * Creates a new report in the database, plus its invoice appendix definition when the report is used as one
     */
    @AbsTransactional(doCommit = true)
    public long addUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
        // The argument must be an InvoiceAppendixDefinition wrapping the report; any other
        // PersistentObject throws a ClassCastException.
        InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;

        long id = genericCreate(iad.getUserDefinedReport());

        if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
            // The ID and appendix type are reset to -1 before the definition is created as a new
            // record.
            iad.setID(-1);
            iad.setInvoiceAppendixType(-1);

            genericCreate(iad);
        }

        // The ID of the report is returned, not that of the appendix definition.
        return id;
    }

    @AbsTransactional(doCommit = true)
    public void updateUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
        InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
        genericUpdate(iad.getUserDefinedReport());

        // When the report is no longer used as an invoice appendix, an existing definition is left
        // as it is.
        if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {

            // An ID above zero means the appendix definition is already stored; otherwise it is
            // created now, as when a report is first marked as an invoice appendix.
            if (iad.getID() > 0) {
                genericUpdate(iad);
            } else {
                genericCreate(iad);
            }

        }
    }

    /**
     * Returns a collection of UserGroupPerUserDefinedRpt
     */
    public List<UserGroupPerUserDefinedRpt> getAllUserGroupPerUserDefinedReport(long userDefinedReportID)
        throws ServerArchipelException {
        return pdUserGroupPerUserDefinedRpt.loadAll(userDefinedReportID);
    }

    /**
     * Updates the UserGroupPerUserDefinedReports for a certain UserDefinedReport
     */
    @AbsTransactional(doCommit = true)
    public void updateUserGroupPerUserDefinedReport(long userDefinedReportID, List allUserGroupPerUserDefinedReport)
        throws ServerArchipelException {
        pdUserGroupPerUserDefinedRpt.storeAll(userDefinedReportID, allUserGroupPerUserDefinedReport);
    }

    /**
     * Deletes the UserGroupPerUserDefinedReport of a user group from a UserDefinedReport
     */
    @AbsTransactional(doCommit = true)
    public void deleteUserGroupPerUserDefinedReport(long userDefinedReportID, long userGroupID)
        throws ServerArchipelException {
        pdUserGroupPerUserDefinedRpt.removeUserGroupPerUserDefinedRpt(userDefinedReportID, userGroupID);
    }

    /**
     * GetAll the Dialogs that have predefined reports
     */
    public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
        return pdDialogs.getAllDialogsPredefinedReport();
    }

    /**
     * GetAll the PredefinedReports for the specified dialog
     */
    public List<PredefinedReport> getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
        return pdDialogs.getAllPredefinedReportForDialog(dialogID);
    }

    /**
     * Returns the default configured label layout for the plant and print engine of the label printer
     */
    public LabelLayout getDefaultConfiguredLabelLayout(LabelPrinter labelprinter) throws ServerArchipelException {
        return pdLabelLayout.getDefaultConfiguredLabelLayout(labelprinter.getPlant().getID(), labelprinter.getLabelPrintEngine().
            getID());
    }

    /**
     * Returns the Dialogs for which user instructions can be defined
     */
    public List<Dialogs> getAllPredefinedScreens() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("DEFINEUSERINSTRUCTIONS", 1, Integer.valueOf(1), 9);

        return pdDialogs.getCollectionLicensedForPlant(sc, getSession().getCurrentBusinessUnit().getPlant().getID());
    }

    /**
     * Delete an Instruction for a customer
     */
    @AbsTransactional(doCommit = true)
    public void deleteGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
        pdGeneralUserInstructionPerCust.removeGeneralUserInstructionPerCust(generalUserInstructionID, customerID);
    }

    /**
     * Returns the UserInstruction for a specific dialogName and customer
     *
     */
    public HashMap getInstructionsPerScreen(Customer customer, String dialogName) throws ServerArchipelException {
        // A null customer is passed as -1.
        return pdUserInstructionPerScreen.getInstructionsPerScreen((customer != null) ? customer.getID() : -1, dialogName, false);
    }

    /**
     * Returns the UserInstruction for a specific dialogName and customer
     *
     */
    public HashMap getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists)
        throws ServerArchipelException {
        return pdUserInstructionPerScreen.getInstructionsPerScreen(customerId, dialogName, checkIfExists);
    }

    public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.hasUserInstructionsDefinedForDialog(customerId, dialogName);
    }

    public boolean hasUserInstructionsPerScreen(String dialogName) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();

        sc.addCondition("code", 1, dialogName, 9);
        // Only whether any instruction exists matters, so a single record is enough.
        sc.addCondition("justFirstRecord", 1, null, 9);
        Transaction.startCaching(CacheManager.OBJECTS);

        List<UserInstructionPerScreen> allUserInstructionPerScreen = genericGetAll(sc,UserInstructionPerScreen.class);

        return !allUserInstructionPerScreen.isEmpty();
    }

    /**
     * Method to know wheter a user instruction is configured as a default massage (IS set to display automatically)
     *
     */
    public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isAutomaticUserDisplay(customer, dialogName);
    }

    /**
     * Method to know wheter a general instruction is configured as a default general massage (IS set to display automatically)
     *
     */
    public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isAutomaticGeneralDisplay(customer, dialogName);
    }

    @AbsTransactional(doCommit = true)
    public PrintQueueResidentialItem createResidentialPrinterQueueRecord(PersistentObject po, long labelPrinterID, long labelLayoutID,
        long clientDeliveryNoteID, int quantity, boolean isReprint, boolean userSaysToInvoice) throws ServerArchipelException {
        return applicationAccessService.createResidentialPrinterQueueRecord(po, labelPrinterID, labelLayoutID, clientDeliveryNoteID,
            quantity, isReprint, userSaysToInvoice);
    }

    @AbsTransactional(doCommit = true)
    public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
    	Main.getBean(LabelPrintersManager.class).actionsAfterPrintLabelDirectly(printQueue, printedOK);
    }

    /**
     * The label character set is EXPORTCHARSETSPARK, or EXPORTCHARSET when that is 0; any error in
     * reading the settings is logged and 0 returned.
     */
    public int getChSetForLabels() throws ServerArchipelException
    {
        try {
            int chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSETSPARK");

            if (chset == 0) {
                chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
            }

            return chset;

        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }

        return 0;
    }

    public List<LabelPrintEngine> getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
        return pdEngine.getLabelPrinterEngines(sc, hasSpark);
    }

    public Map<Long,String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getAllSysUsersFromUserGroup(userGroupID);
    }

    @AbsTransactional(doCommit = true)
    public void updateUsersForChangePasswordNextLogin(List<Long> sysUserIDs) throws ServerArchipelException {
        pdSysUserProfile.updateUsersForChangePasswordNextLogin(sysUserIDs);
    }

    public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException {
        return pdMenu.isDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode);
    }

    public boolean isDialogAccessibleForUserGroup(String dialogCode) throws ServerArchipelException {
        return applicationAccessService.isDialogAccessibleForUserGroup(dialogCode, -1);
    }

    public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit)
        throws ServerArchipelException {
        return applicationAccessService.isSwitchBoardConsPointDlgReadOnly(customerID, filteredByBusinessUnit);
    }

    public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
        return pdEngine.countSparkPrinterEngines(plantID);
    }

    /**
     * Method to load all the Dwh_SettingsPerTable of the given datawarehouse settings
     *
     */
    public List<DwhSettingsPerTable> getAllDwh_SettingsPerTable(long id) throws ServerArchipelException {
        return pdDwhSettingsPerTable.loadAll(id);
    }

    /**
     * Method to UPDATE all the active datawarehouse table for the selected datawarehouse
     */
    @AbsTransactional(doCommit = true)
    public void updateAllDwh_SettingsPerTable(ArrayList changedDwhSettingsPerTable)
        throws ServerArchipelException {
        // Null or empty input stores nothing.
        if ((changedDwhSettingsPerTable == null) || changedDwhSettingsPerTable.isEmpty()) {
            return;
        }

        pdDwhSettingsPerTable.storeAll(-1, changedDwhSettingsPerTable);
    }

    /**
     * Method to UPDATE the datawarehouse settings, creating them when they do not exist yet
     */
    @AbsTransactional(doCommit = true)
    public void updateDwh_Settings(DwhSettings obj) throws ServerArchipelException
    {
        // An update that finds no existing row raises NoDataFoundException, and the settings are
        // then created instead.
        try {
            genericUpdate(obj);
        } catch (NoDataFoundException e) {
            genericCreate(obj);
        }
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void registerImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        serverSessionMgr.registerImportProcessForBusinessUnit(getSession(), businessUnitID);
    }

    @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
    public void unregisterImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
        // Only the lock in the current session is cleared; the business unit ID passed in is not
        // used.
        getSession().setLockedImportBusinessUnitID(-1);
    }

    public List<Dialogs> getDialogsForComboBoxBySelectionCriteria(SelectionCriteria sc)
        throws ServerArchipelException {
        // Criteria asking for security-only dialogs or flex fields go through the generic query,
        // all others through the combo box query.
        if ((sc != null)
                && ((sc.getConditionForField("OnlySecurityDialogs") != null) ||
                    (sc.getConditionForField("FLEXFIELDS") != null))) {
            return genericGetAll(sc,Dialogs.class);
        }

        return pdDialogs.getDialogsForComboBox(sc);
    }

    public List<Dialogs> getDialogsForComboBoxForProcessLog(long lFromDate, long lToDate, long plantId) throws ServerArchipelException
    {
	Date fromDate = ABSDateUtils.fromLongToDate(lFromDate);
	Date toDate = ABSDateUtils.fromLongToDate(lToDate);
	
	return pdDialogs.getDialogsForComboBox(null, fromDate, toDate, plantId);
    }

    public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
        return pdDialogs.getWebDialogsForComboBox(type);
    }

    public List<WebMenuDialog> getAllWebDialogsForComboBox() throws ServerArchipelException {
        return pdDialogs.getAllWebDialogsForComboBox();
    }

    public List<Process> getProcessListAllowedForCurrentUserPlant() throws ServerArchipelException {
        return pdProcess.getProcessListAllowedForCurrentUserPlant();
    }

    // Function for LogProcessStatus
    public PersistentObject getAbsLogProcessJobPart(long id) throws ServerArchipelException {
        // Loads the job part, its lines and, when it has one, its parent job, so the caller gets
        // the whole status in one object.
        AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(id);
        pdAbsLogProcessJobPart.load(absLogProcessJobPart);

        SelectionCriteria selectionCriteria2 = new SelectionCriteria();

        selectionCriteria2.addCondition("ABSLOGPROCESSJOBPART", 1,
            Long.valueOf(id), 9);
        absLogProcessJobPart.setAllAbsLogProcessJobLines(pdAbsLogProcessJobLine.getCollection(selectionCriteria2));

        if (absLogProcessJobPart.getAbsLogProcessJob() != null) {
            pdAbsLogProcessJob.load(absLogProcessJobPart.getAbsLogProcessJob());
        }

        return absLogProcessJobPart;
    }
}
