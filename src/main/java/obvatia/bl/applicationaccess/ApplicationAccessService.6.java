package obvatia.bl.applicationaccess;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.message.MessageScheduledProcessService;
import obvatia.bl.message.MessageService;
import obvatia.bl.product.BundleProduct;
import obvatia.bl.product.ProductFinishingMethod;
import obvatia.bl.product.ProductSize;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPredefinedReport;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.delivery.PDDeliveryAverage;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.pwb.PDResidentialItemScan;
import obvatia.dto.DTOCode;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidWebServiceWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

  private PDPlantProcess pdPlantProcess;

  private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
  private PDLabelPrinter pdLabelPrinter;
  private PDPrintQueue pdPrintQueue;

  private PDProduct pdProduct;

  private PDPlant pdPlant;

  private PDProductFinishingMethod pdProductFinishingMethod;
  private PDResidentialItemScan pdResidentialItemScan;
  private PDDeliveryAverage pdDeliveryAverage;
  private PDPredefinedReport pdPredefinedReport;
  private PDApplicationServer pdApplicationServer;
  private PDWorkstation pdWorkstation;
  private PDSystemUserPreference pdSystemUserPreference;
  private PDSysUserProfile pdSysUserProfile;

  private ServerMgr serverMgr;
  private AppServerConfig appServerConfig;

  public StringBuilder getLineToPrintLabel(IPrintQueue printQueue) throws ServerArchipelException {

    // Anything other than a PrintQueue must be a PrintQueueResidentialItem, because the else
    // branch casts it to that type.
    if (printQueue instanceof PrintQueue) {
      pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
      // label types 6, 7, 9 and 10 are printed with the ORS line
      if (((PrintQueue) printQueue).getLabelType() == 6
              || ((PrintQueue) printQueue).getLabelType() == 7
              || ((PrintQueue) printQueue).getLabelType() == 10
              || ((PrintQueue) printQueue).getLabelType() == 9) {
        return Main.getBean(LabelPrintersManager.class).getLineToPrintLabelORS((PrintQueue) printQueue,
                printQueue.getLabelPrinter());
      } else {
        // Only this branch loads the queue data before the line is built. The ORS types use just
        // the printer info.
        pdPrintQueue.load((PrintQueue) printQueue);
        return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueue) printQueue,
                printQueue.getLabelPrinter());
      }

    } else {
      // For residential items the extra print information and the printer info are both loaded
      // before the line is built.
      pdPrintQueueResidentialItem.loadAdditionalPrintInformation((PrintQueueResidentialItem) printQueue);
      pdLabelPrinter.loadInfo(printQueue.getLabelPrinter());
      return Main.getBean(LabelPrintersManager.class).getLineToPrintLabel((PrintQueueResidentialItem) printQueue,
              printQueue.getLabelPrinter());

    }
  }

  /**
   * Write Reference and Comment to DB.
   */
  public void writeReferenceAndCommentToDB(AbsLogProcessJob absLogProcessJob,  String reference, String comment) throws ServerArchipelException {
    LogProcessJob logProcessJob = Main.getBean(LogProcessJob.class);
    long absLogProcessJobId = absLogProcessJob.getID();

    // Nothing is written for a job without a positive ID or without a reference, so a comment is
    // never logged on its own.
    if (absLogProcessJobId > 0L && reference != null) {
      try {
        AbsLogProcessJobPart p = new AbsLogProcessJobPart();
        p.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobId));
        p = Main.getBean(LogProcessJob.class).createAbsLogProcessJobPart(p);

        // write reference
        logProcessJob.writeAbsProcessLogLineToDB(p.getID(), reference, 1);

        // write comment
        String msg = comment;
        if (msg != null && !msg.contains("\n")) {
          logProcessJob.writeAbsProcessLogLineToDB(p.getID(), comment, 1);
        } else {
          // Each line of the comment becomes its own log line, in order. "a\nb" writes "a" then
          // "b", and a trailing newline, as in "a\n", adds an empty last line. A null comment
          // writes nothing beyond the reference.
          while (msg != null && msg.contains("\n")) {
            int pos = msg.indexOf('\n');
            String str = msg.substring(0, pos);
            logProcessJob.writeAbsProcessLogLineToDB(p.getID(), str, 1);
            msg = msg.substring(pos + 1);
          }
          if (msg != null) {
            logProcessJob.writeAbsProcessLogLineToDB(p.getID(), msg, 1);
          }
        }
      } catch (Exception ex) {
        ExceptionHandlerServer.handle(ex);
      }
    }
  }

  /**
   * Write End timestamp when the method to execute the Plantprocess is ready.
   *
   * @param absLogProcessJobId
   */
  public void onProcessExecFinally(long absLogProcessJobId) {
    // A non-positive ID means no job was logged, so there is no end timestamp to write.
    if (absLogProcessJobId > 0L) {
      Main.getBean(LogProcessJob.class).updateAbsLogProcessJobForEndTimestamp(absLogProcessJobId);
    }
  }

  private static void processSendContainerUsageReportByEmail(PlantProcess plantprocess) throws Exception {

    // The message-agent check decides whether the report goes through the scheduled message
    // service or is sent by email directly.
    if (Main.getBean(MessageService.class).useMessageAgent(20, -1L)) {
      Main.getBean(MessageScheduledProcessService.class).generateReportAndFillMessageDetailsForContainerUsage(plantprocess);
    } else {
      Main.getBean(SendContainerUsageReportsByEmail.class).sendReportsByEmail(plantprocess,
              plantprocess.getAbsLogProcessJob(), false);
    }
  }

  private void processImportPERLStockCounts(long plantId) throws Exception {
    pdPlantProcess.processImportPERLStockCounts(plantId);
  }

  private void processDeliveryEfficiencyCheck(long plantId) throws Exception {
    pdPlantProcess.processDeliveryEfficiencyCheck(plantId);
  }

  private void processChargeToProductWeekly(PlantProcess plantprocess) throws Exception {
    pdPlantProcess.processChargeToProductWeekly(plantprocess);
  }

  private void processChargeToProductDaily(PlantProcess plantprocess) throws Exception {
    pdPlantProcess.processChargeToProductDaily(plantprocess);
  }

  /**
   * Checks if a Dialog is licensed for a plant.
   *
   * @param dialogCode the code of the Dialog to check for
   * @param plantID    the plant ID
   */
  public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
    boolean licensed = false;
    // A null or empty code is never licensed.
    if (dialogCode != null && !dialogCode.isEmpty()) {
      List<Dialogs> licensedDialogs = serverMgr.getDialogsPerPlant(plantID);
      for (Dialogs licensedDialog : licensedDialogs) {
        // The first dialog with a matching code decides. An expired demo stops the search with the
        // result still false, so later entries with the same code are not consulted.
        if (licensedDialog.getCode().equals(dialogCode)) {
          if (licensedDialog.isDemo()) {
            java.util.Date demoEndDate = licensedDialog.getDemoEndDate();
            Calendar cal = ABSCalendar.getInstance();
            cal.clear();
            cal.setTime(demoEndDate);
            // the demo is still valid on its end date
            cal.add(Calendar.DAY_OF_YEAR, 1);
            // Example: an end date of the 10th at 00:00 stays licensed until the 11th at 00:00.
            Calendar currentDate = ABSCalendar.getInstance();
            if (cal.before(currentDate)) {
              break;
            }
          }
          licensed = true;
          break;
        }
      }
    }
    return licensed;
  }

  /**
   * Checks if there are plants assigned to a workflow that should be licensed to run a Dialog
   * but are not.
   *
   * @param dialogCode        the Dialog code
   * @param plantIDs         the list containing the IDs of plants assigned to a Workflow
   * @return a list containing plants not licensed for the given Workflow
   * @throws ServerArchipelException
   */
  private List<DTOCode> getPlantsNotLicensedForWorkflowDialog(String dialogCode, List<Long> plantIDs) throws ServerArchipelException{
    List<DTOCode> plantsNotLicensed = new ArrayList<>();
    // A null or empty plant list gives an empty result. Each unlicensed plant is added as its code
    // and name.
    if (plantIDs != null && !plantIDs.isEmpty()) {
      for (Long plantID : plantIDs) {
        if ( !isWorkflowDialogLicensedForPlant(dialogCode, plantID) ) {
          plantsNotLicensed.add(pdPlant.getPlantCodeAndNameByID(plantID));
        }
      }
    }
    return plantsNotLicensed;
  }

  /**
   * Checks if there are plants assigned to the provided workflows that should be licensed to run the corresponding
   * Dialogs but are not
   *
   * @param dialogCodes       the list of Dialog codes associated with the provided Workflows
   * @param plantIDs         the list containing the IDs of the plants assigned to those Workflows
   * @return a map containing pairs of the code of the Dialog associated with a Workflow and
   * the plants assigned to that workflow not being licensed for it
   * @throws ServerArchipelException
   */
  public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException{
    Map<String, List<DTOCode>> notLicensedDialogs = new HashMap<>();
    // Only dialogs with at least one unlicensed plant get a key. The map is empty, never null,
    // when either input is empty or all plants are licensed.
    if (dialogCodes != null && !dialogCodes.isEmpty() && plantIDs != null && !plantIDs.isEmpty()) {
      for (String dialogCode : dialogCodes) {
        List<DTOCode> notLicensedPlantIDs = getPlantsNotLicensedForWorkflowDialog(dialogCode, plantIDs);
        if (notLicensedPlantIDs != null && !notLicensedPlantIDs.isEmpty()) {
          notLicensedDialogs.put(dialogCode, notLicensedPlantIDs);
        }
      }
    }
    return notLicensedDialogs;
  }

  public ArrayList dynamicGetAllBundleProducts(SelectionCriteria sc, long productID, String shortDesc) throws ServerArchipelException {
    ArrayList bundleProductsList = new ArrayList();
    ArrayList productsAndSizeList = pdProduct.dynamicGetBundleProductsCollection(sc, productID, shortDesc);
    // On the first page the rows are returned as loaded, without being expanded per finishing
    // method.
    if (sc.getBeginRow() == 0) {
      return productsAndSizeList;
    }

    long previousProductID = -1;
    List<ProductFinishingMethod> productFinishingMethodList = new ArrayList<>();
    // Finishing methods are fetched again only when the product ID changes from the previous row,
    // so consecutive rows of one product share one lookup. Each row yields one entry per finishing
    // method: rows P1, P1, P2 whose products have 2, 2 and 3 methods give 7 entries, and a product
    // without methods yields none.
    for (BundleProduct product : (ArrayList<BundleProduct>)productsAndSizeList) {
      if (previousProductID != product.getID()) {
        // get list of finishing methods
        productFinishingMethodList = pdProductFinishingMethod.getAllProductFinishingMethods(product.getID());
      }
      previousProductID = product.getID();
      for (ProductFinishingMethod productFinishingMethod : productFinishingMethodList) {
        BundleProduct bundleProduct = createNewBundleProduct(product, productFinishingMethod);
        bundleProductsList.add(bundleProduct);
      }
    }
    return bundleProductsList;
  }

  public ArrayList dynamicGetBundleProductsCollectionForCustomer(SelectionCriteria sc, long customerID) throws ServerArchipelException {
    return pdProduct.dynamicGetBundleProductsCollectionForCustomer(sc, customerID);
  }

  private BundleProduct createNewBundleProduct(BundleProduct product, ProductFinishingMethod productFinishingMethod){
    BundleProduct bundleProduct = new BundleProduct(product.getID());
    bundleProduct.setPack(product.isPack());
    bundleProduct.setCode(product.getCode());
    bundleProduct.addDescription(product.getDescription(getSession().getCurrentLanguage()));
    bundleProduct.setShortDescription(product.getShortDescription());
    // Only the first size of the row is copied, so each row must carry at least one size. The
    // description is copied in the session's current language only.
    bundleProduct.addProductSize((ProductSize) product.getAllProductSizes().get(0));
    bundleProduct.addProductFinishingMethod(productFinishingMethod);
    return bundleProduct;
  }

  private void processCreateResidentialInscan(PlantProcess plantprocess)
      throws SQLException, ServerArchipelException {
    pdResidentialItemScan.processCreateResidentialInscan(plantprocess);
  }

  private void processFillDeliveryAverage(PlantProcess plantprocess)
      throws SQLException, ServerArchipelException {
    pdDeliveryAverage.processFillDeliveryAverage(plantprocess);
  }

  public void storePredefinedReportFixedInfo(String[] fixedInfo, long systemUserID, Timestamp currentTime)
      throws ServerArchipelException {
    // The existing reports are read once before the loops, so a report created earlier in this
    // same call is not found by the lookup below.
    List<PredefinedReport> dbPredefinedReports = genericGetAll(null, PredefinedReport.class);
    List<Dialogs> dbDialogs = appServerConfig.getDbCachedDialogs();
    for (Dialogs dialog: dbDialogs) {
      // fixedInfo is read as flat groups of five entries: dialog code, report file name, then the
      // NL, EN and GE descriptions. Only whole groups are used, so a length of 12 gives two groups
      // and the last two entries are ignored.
      for (int i = 0; i<fixedInfo.length/5; i++) {
        if (dialog.getCode().equalsIgnoreCase(fixedInfo[i*5 + 0])) {
          PredefinedReport fixedPredefinedReport = new PredefinedReport();

          fixedPredefinedReport.setID(-1L);
          fixedPredefinedReport.setRptFileName(fixedInfo[i*5 + 1]);
          fixedPredefinedReport.setNlDescription(fixedInfo[i*5 + 2]);
          fixedPredefinedReport.setEnDescription(fixedInfo[i*5 + 3]);
          fixedPredefinedReport.setGeDescription(fixedInfo[i*5 + 4]);
          fixedPredefinedReport.setSystemUserID(systemUserID);
          fixedPredefinedReport.setTimestamp(currentTime);
          fixedPredefinedReport.setDialogs(new Dialogs(dialog.getID()));

          // An existing report matches on dialog ID and on file name, ignoring case. Its ID turns
          // the new object into an update of that row, while -1 leaves it to be created.
          Optional<PredefinedReport> optionalPrefReport = dbPredefinedReports.stream().filter(dbPredifReport -> dbPredifReport.getDialogs().getID() == dialog.getID() &&
              dbPredifReport.getRptFileName().equalsIgnoreCase(fixedPredefinedReport.getRptFileName())).findFirst();
          if(optionalPrefReport.isPresent()) {
            fixedPredefinedReport.setID(optionalPrefReport.get().getID());
          }
          if(fixedPredefinedReport.getID() > 0) {
            pdPredefinedReport.storeInfo(fixedPredefinedReport);
          } else {
            pdPredefinedReport.createInfo(fixedPredefinedReport);
          }
        }
      }
    }
  }

  public void setInactiveDialogs(LicInfo licInfo) throws ServerArchipelException, SQLException {
    ArrayList<Dialogs> dlgs = new ArrayList<Dialogs>();
    // Dialogs of every module of every licensed plant are collected.
    for (int i = 0; i < licInfo.getPlants().size(); i++) {
      PlantInfo plantInfo = (PlantInfo) licInfo.getPlants().get(i);
      for (int j = 0; j < plantInfo.getModuleList().size(); j++) {
        obvatia.bl.Module module = plantInfo.getModule(j);
        dlgs.addAll(module.getDialogList());
      }
    }

    // Without any licensed dialog nothing is updated or deleted.
    if (dlgs.isEmpty()) {
      return;
    }

    boolean isDeliveryNote = false;
    // build up csv of allowed dialog codes list
    StringBuilder strCodes = new StringBuilder();
    ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{"'" + dlgs.get(0).getCode() + "'"});
    // A code already present at an earlier index is skipped, so the list holds each code once in
    // first-seen order: A, B, A gives 'A','B'. The comparison is case-sensitive.
    for (int i = 1; i < dlgs.size(); i++) {
      String dlgCode = dlgs.get(i).getCode();
      boolean found = false;
      for (int j = 0; j < i; j++) {
        if (dlgCode.equals(dlgs.get(j).getCode())) {
          found = true;
          break;
        }
      }
      if (!found) {
        ABSStringUtils.concatenateStringsToStringBuilder(strCodes, new String[]{",'" + dlgCode + "'"});
      } else {
        continue;
      }
      if (!isDeliveryNote) {
        isDeliveryNote = "DeliveryNote".equals(dlgCode);
      }
    }

    // The update with the allowed codes runs before the flag options are deleted.
    pdApplicationServer.updateWithInactiveDialogsThatDoNotHaveLicense(isDeliveryNote, strCodes);
    pdApplicationServer.deleteFromFlagOptions();
  }

  /**
   * This method will load the workstation and its plant based on its code
   *
   * @param workstationCode
   */
  public Workstation getWorkstationForLoginWebMobileUser(String workstationCode) {
    Workstation ws = null;
    try {
      // Any failure here or in the plant load is logged with the code and rethrown as
      // InvalidWebServiceWorkstationException. That exception is unchecked, since the method
      // declares none.
      ws = (Workstation) pdWorkstation.getWorkstation(workstationCode, false);
      // The plant of the workstation's business unit is loaded in place, so the returned
      // workstation carries it.
      pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
      return ws;
    } catch (Exception e) {
      ExceptionHandlerServer.addToLog("Unable to retrieve workstation code: " + workstationCode);
      throw new InvalidWebServiceWorkstationException(e);
    }
  }

  /**
   * Method used to perform DB consistency checks
   */
  public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
    try {
      return pdApplicationServer.getDBConsistencyCheck();
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      // Callers get null, not an empty list, when the check fails.
      return null;
    }
  }

  public List<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
    List<PlantProcess> al = null;
    try {
      SelectionCriteria sc = new SelectionCriteria();
      // Only active processes of the given cluster are loaded.
      sc.addCondition("APPSERVERCLUSTER_ID", 1, Long.valueOf(appServerClusterId), 9);
      sc.addCondition("active", 1, Boolean.valueOf(true), 9);

      al = pdPlantProcess.getCollection(sc);
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load"));
    }
    // al stays null when loading fails and the handler returns.
    return al;
  }

  /**
   * Returns the ID of the registered application server for the given host and port, or -1 on failure.
   *
   * @param hostName
   * @param serverPort
   */
  public long getApplicationServerID(String hostName, int serverPort) {
    ApplicationServer myAppServer = null;
    try {
      // The host name is upper-cased before the lookup. A lookup that throws
      // ServerArchipelException gives -1.
      myAppServer = pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, "");
      return -1L;
    }
    return myAppServer.getID();
  }

  /**
   * This method will return the folder containing SQL files
   *
   * @param forCreateDatabase
   * @throws ServerArchipelException
   */
  public File getDirectoryName(boolean forCreateDatabase) throws ServerArchipelException {
    File dir = new File("");
    try {
      String dirName = ABSFolders.getInstance().getSQLScriptsFolder();
      if (forCreateDatabase) {
        dirName = ABSFolders.getInstance().getSQLScriptsCreateDatabaseFolder();
      }
      dir = new File(dirName);
      // A path that is not a directory goes to the handler. If the handler returns, that File is
      // still returned.
      if (!dir.isDirectory()) {
        throw new ServerArchipelException("Directory " + dirName + " not found.", "");
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }
    return dir;
  }

  /**
   * This method will return the path to the last SQL file in the given folder whose name starts with the template
   *
   * @param dir
   * @param templateFileName the name of the template file
   * @throws ServerArchipelException
   */
  public String getFileName(File dir, String templateFileName) throws ServerArchipelException {
    String fileName = null;
    final String template = templateFileName;
    try {
      // A name matches when it starts with the template and ends in ".sql", both compared ignoring
      // case.
      FilenameFilter ff = (dir1, name) -> name.toLowerCase().startsWith(template.toLowerCase())
          && name.toLowerCase().endsWith(".sql");
      String[] files = dir.list(ff);
      if (files == null || files.length <= 0) {
        throw new ServerArchipelException("No file starting with " + templateFileName + " found.", "");
      }
      // The last name in the array from File.list is used, joined to dir with the platform
      // separator.
      fileName = dir + String.valueOf(File.separatorChar) + files[files.length - 1];
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }
    // fileName stays null when no file matched and the handler returns.
    return fileName;
  }

  public void logNoPackdeterminedelivery(Session session, String logSource, StackTraceElement threadElement,
      UniqueItem uniqueItem) {
    String result = null;

    // prepare the PDAppServer info for logging
    String serverName = appServerConfig.getHostName();
    int serverPort = appServerConfig.getPortNumber();

    // prepare the session info for logging
    List<Object> sessionList = new ArrayList<>(Arrays
        .asList(new Serializable[] { "", Integer.valueOf(0), "" }));

    // Without a session the placeholders "", 0 and "" are used. The toArray result spreads into
    // the three format arguments and gives "[ APPCONTEXT= host : 8080 ] / [  : 0 ] / [  ]".
    if (session != null) {
      sessionList = new ArrayList<>(Arrays.asList(new Serializable[] { session.getIPAddress(),
          Integer.valueOf(session.getPortClient()), session.getCurrentBusinessUnit().getCode() }));
    }

    // prepare the log info
    result = String.format("[ APPCONTEXT= %s : %d ] / %s", serverName, Integer.valueOf(serverPort),
        String.format("[ %s : %d ] / [ %s ]", sessionList.toArray())) + "\n";

    // prepare the user sessions info for logging
    String userSessionIdentifFmt = "%1$d / %2$d / %3$s";
    // Without a session the user context reads "0 / 0 / null". With a session, a missing
    // workstation or profile is shown as -1.
    String userSessionIdentif = String.format(userSessionIdentifFmt, Long.valueOf(0L), Long.valueOf(0L), null);
    if (session != null) {
      long workstationID = session.getWorkstation() != null ? session.getWorkstation().getID() : -1L;
      long systemUserID = session.getSysUserProfile() != null ? session.getSysUserProfile().getID() : -1L;
      userSessionIdentif = String.format(userSessionIdentifFmt, Long.valueOf(workstationID),
          Long.valueOf(systemUserID), session.getSessionUUID());
    }
    result += String.format("[ USERCONTEXT= %s ]", userSessionIdentif) + "\n";
    // A null uniqueItem is logged as -1.
    result += String.format("[ PARAMLST= %s ]",
        String.format("%d", Long.valueOf(uniqueItem != null ? uniqueItem.getID() : -1L))) + "\n";
    // threadElement must not be null.
    result += String.format("[ STACKTRACE= %s ]", threadElement.toString()) + "\n";

    // log the result of the service into ABSLOG
    AbsLog absLog = new AbsLog();
    absLog.setLogType(8);
    absLog.setLogSource(logSource);
    absLog.setPriority(2);
    // The plant is attached only when it has a positive ID.
    if (session != null && session.getCurrentBusinessUnit() != null
        && session.getCurrentBusinessUnit().getPlant() != null
        && session.getCurrentBusinessUnit().getPlant().getID() > 0L) {
      absLog.setPlant(session.getCurrentBusinessUnit().getPlant());
    }
    absLog.setMessage(result);
    try {
      genericCreate(absLog);
    } catch (Exception ex) {
      // A failed insert is only logged and never reaches the caller.
      ExceptionHandlerServer.handleWithLogOnly(ex,
          "Unable to LOG record into ABSLOG for logNoPackdeterminedelivery()");
    }
  }

  /**
   * This helper method will save a screen settings object containing a map of preferences for
   * the current logged in user. Preferences with a value are stored when they already exist in the database
   * and created otherwise; the language preference is saved as well when it is set
   * @param susDTO
   * @throws ServerArchipelException
   */
  public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
    // Preferences with a null value are skipped, which leaves whatever is stored for them
    // untouched. Every saved preference is assigned to the session's user, whatever user ID it
    // carried. A positive ID updates the row, and any other ID creates one.
    for ( SystemUserPreference sup : susDTO.getSystemUserPreferences().values() ){
      if ( sup.getValue()!=null ) {
        sup.setSystemUserID(getSession().getSysUserProfile().getID());
        if (sup.getID() > 0L) {
          pdSystemUserPreference.storeInfo(sup);
        } else {
          pdSystemUserPreference.create(sup);
        }
      }
    }
    // The language is changed only when a code is given.
    if (susDTO.getLanguageCode()!=null){
      pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
    }
  }

  /**
   * This helper method will load the screen settings object containing the map of preferences and the
   * language code of the current logged in user
   * @throws ServerArchipelException
   */
  public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
    SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
    // Preferences are looked up by the profile ID, but the language is looked up by the profile
    // name.
    susDTO.setSystemUserPreferences(PDSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
    susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser( getSession().getSysUserProfile().getName() ).getCode());
    return susDTO;
  }
}
