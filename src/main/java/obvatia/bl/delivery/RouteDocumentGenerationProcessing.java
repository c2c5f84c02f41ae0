/*
 * Runs the scheduled generation of put-up documents (document type 1) or delivery documents (type
 * 2) for one plant, driven by rows of a route-document generation queue. executeProcess selects
 * the plant's queue rows for the type and the current date, locks each one without waiting, and
 * passes it to processRouteControlForAutomatedDocGeneration. That method either skips the row,
 * removes it from the queue, or generates packing notes or invoices for its route control. Rows
 * that are neither removed nor failed get a generated timestamp stored. Only fully successful rows
 * then have their reports exported as PDF files by the report server into the directory named by
 * the type's export path setting, which validateProcessSettings can check separately.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.applicationaccess.RouteDocumentGenerationQ;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RCInvoicesProcessing;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.StopVO;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantService;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDRouteDocumentGenerationQ;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dto.DTONumber;
import obvatia.dto.invgen.InvoiceParametersForDirectDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Fields hold only service references; per-row data travels between methods as arguments, and the
 * one shared mutable state touched is the current session's business unit during invoicing.
 */
@Service
public class RouteDocumentGenerationProcessing implements MethodObject {

  /**
   * Result codes of processRouteControlForAutomatedDocGeneration. executeProcess stores a
   * generated timestamp for codes 0 and 1, stores nothing for 2 and 3, and exports documents only
   * for 0.
   */
  private static final int RECORD_PROCESSED_SUCCESSFULLY = 0;
  private static final int RECORD_SKIPPED = 1;
  private static final int RECORD_PROCESSED_WITH_ERRORS = 2;
  private static final int RECORD_REMOVED = 3;

  /**
   * Source of every system setting and module flag read in this class; most reads happen again for
   * each row rather than once per run.
   */
  private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
  /**
   * Queue data access used to read, lock, timestamp-check, store and remove generation rows.
   */
  private PDRouteDocumentGenerationQ pdRouteDocumentGenerationQ;
  private PDRouteControl pdRouteControl;
  private PDRouteControlExtraInfo pdRouteControlExtraInfo;
  private PDUserGroup pdUserGroup;
  private BillingService billingService;
  private DeliveryService deliveryService;
  private PlantService plantService;

  /**
   * Returns true only when the export path setting for the type is non-empty and names an
   * existing, writable directory. If reading the setting fails, the error is logged and the path
   * stays empty, so the result is false.
   */
  public boolean validateProcessSettings(ScheduledProcessLogFile processingLog, int documentType)
      throws ServerArchipelException {
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
    String exportPath = "";
    // Any documentType other than 1 is treated as delivery here. For example, 2 or 3 both pick
    // DELIVERYDOCEXPORTPATH and the process name Delivery.
    String exportPathName =
        documentType == 1 ? "PUTUPDOCEXPORTPATH" : "DELIVERYDOCEXPORTPATH";
    String processName = documentType == 1 ? "PutUp" : "Delivery";
    // Validate export settings
    try {
      exportPath = systemSettingsAndModulesMgr.getStringSettingValue(exportPathName);
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationExportPath"),
              exportPathName, exportPath));
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex,
          res.getString("msgErrSystemSetting") + " " + exportPathName);
    }

    File file = new File(exportPath);
    // A path naming a regular file, or a directory the process cannot write to, fails validation
    // just like a missing one.
    boolean isExportPathValid = file.isDirectory() && file.canWrite();

    if (exportPath.isEmpty() || !isExportPathValid) {
      // Failure is reported only through the log line and the false result; nothing is thrown.
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationNotStarted"), processName));
      return false;
    }
    return true;
  }

  public List<RouteDocumentGenerationQ> getRouteControlsForAutomaticDocsGeneration(Plant plant,
      int documentType) throws ServerArchipelException {
    // Date and time come from a single clock reading in the system default zone, so the date and
    // the 06:00 test below cannot straddle midnight.
    LocalDateTime zonedDateTime = LocalDateTime.now(ZoneId.systemDefault());
    LocalDate currentDate = zonedDateTime.toLocalDate();
    LocalTime currentTime = zonedDateTime.toLocalTime();

    SelectionCriteria sc = new SelectionCriteria();
    // Restricts the selection to this plant and document type; the GENERATEDTIMESTAMP condition
    // passes null as its value.
    sc.addCondition("PLANT_ID", 1, plant.getID(), 9);
    sc.addCondition("DOCUMENTTYPE", 1, documentType, 9);
    sc.addCondition("GENERATEDTIMESTAMP", 13, null, 9);

    // before 06:00 a different comparison operator is used for the planned generation date
    int relOperator =
        ABSDateUtils.compareTimes(Time.valueOf(currentTime), Time.valueOf(LocalTime.of(6, 0))) < 0
            ? 6
            : 5;
    // The time of day picks the operator for the planned date. At 05:59 compareTimes is negative,
    // so 6 is used; at 06:00 the times are equal, not smaller, so 5 is used.
    sc.addCondition("PLANNEDGENERATIONDATE", relOperator, currentDate, 9);

    // The caller treats both a null and an empty result as nothing to process.
    return pdRouteDocumentGenerationQ.getCollection(sc);
  }

  /**
   * Handles the selected rows one at a time in list order. Failures in locking, timestamp storing
   * or exporting are logged and the loop moves on. Any exception that the processing method or
   * exportDocuments lets escape leaves this method, so later rows are not handled in this run.
   */
  public void executeProcess(PlantProcess plantProcess, ScheduledProcessLogFile processingLog,
      CallbackManager callbackManager, int documentType) throws ServerArchipelException {
    Plant plant = plantProcess.getPlant();
    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

    // The callback name joins the process log file name with this instance's hash code. The same
    // callback object is later handed to packing-note generation, not-visited-stop deletion and
    // invoicing.
    CallbackObject callbackObj =
        new CallbackObject(plantProcess.getProcess().getLogFileName() + hashCode());
    CallbackThreadServer callbackThreadServer =
        new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(),
            callbackObj, false, callbackManager);
    // The callback thread is started before any row is read and reports to a dummy progress
    // listener.
    callbackThreadServer.start();

    List<RouteDocumentGenerationQ> routeDocGenerationRecords =
        getRouteControlsForAutomaticDocsGeneration(plant, documentType);

    if (routeDocGenerationRecords != null && !routeDocGenerationRecords.isEmpty()) {
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationRecordSetSize"),
              routeDocGenerationRecords.size()));
      for (RouteDocumentGenerationQ routeDocGenQ : routeDocGenerationRecords) {
        // Tags the following log lines with this row's route control ID, so it is set before the
        // row's first message.
        processingLog.setRouteControlID(routeDocGenQ.getRouteControl().getID());
        processingLog.addMessageLinePlusNewLine(
            MessageFormat.format(res.getString("msgAutomatedDocsGenerationStartProcessingItem"),
                String.valueOf(routeDocGenQ.getID())));
        // lock cu NOWAIT pe linia curenta
        if (!hasLockOnCurrentRow(routeDocGenQ)) {
          processingLog.addMessageLinePlusNewLine(
              MessageFormat.format(res.getString("msgAutomatedDocsGenerationLockFail"),
                  String.valueOf(routeDocGenQ.getID())));
          continue;
        }
        // init plantDepartmentsList from DB
        List<PlantDepartment> plantDepartments = plantService.getAllPlantDepartments(plant.getID());
        // determine plantDepartmentsRange
        ArrayList<String> departmentLimits = getMinMaxDepartmentCode(plantDepartments);
        String minDepartmentCode = departmentLimits.get(0);
        String maxDepartmentCode = departmentLimits.get(1);

        // Returns one of the four RECORD_ codes; the route control on routeDocGenQ is replaced
        // inside this call.
        int processingStatus =
            processRouteControlForAutomatedDocGeneration(callbackObj, processingLog, res,
                routeDocGenQ, documentType, minDepartmentCode, maxDepartmentCode);

        // executa update in DB
        RouteControl routeControl = routeDocGenQ.getRouteControl();
        int crtRouteNumber = routeControl.getRoute().getRouteNumber();
        try {
          // inregistrare stearsa sau cu erori => nu se face update in DB
          if (processingStatus != RECORD_REMOVED && processingStatus != RECORD_PROCESSED_WITH_ERRORS) {
            // Example: a row skipped because its timestamp check failed still gets a generated
            // timestamp here, while a removed row or a failed row does not. A failure while
            // storing is only logged; the finish message and the export still follow.
            routeDocGenQ.setGeneratedTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            pdRouteDocumentGenerationQ.store(routeDocGenQ);
          }
        } catch (Exception e) {
          processingLog.addMessageLinePlusNewLine(
              MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorRDQUpdate"),
                  routeDocGenQ.getID(), e.getMessage()));
        }
        processingLog.addMessageLinePlusNewLine(
            MessageFormat.format(res.getString("msgAutomatedDocsGenerationFinishProcessingItem"),
                String.valueOf(routeDocGenQ.getID()), String.valueOf(crtRouteNumber)));

        // daca procesarea s-a terminat fara erori, atunci exporta formularele
        if (processingStatus == RECORD_PROCESSED_SUCCESSFULLY) {
          boolean docsExported =
              exportDocuments(processingLog, res, routeControl, plant, documentType, minDepartmentCode,
                  maxDepartmentCode);
          // A false result adds nothing here because exportDocuments has already logged the error.
          if (docsExported) {
            processingLog.addMessageLinePlusNewLine(MessageFormat.format(
                    res.getString("msgAutomatedDocsGenerationAllProcessed"),
                    crtRouteNumber,
                    ABSDateUtils.formatSimpleDate(routeControl.getOriginalDrivingDate()),
                    documentType == 1 ? "Put Up Docs" : "Delivery Docs"));
          }
        }
      }
    } else {
      // Reached when the selection returned null or an empty list.
      processingLog.addMessageLinePlusNewLine(
          res.getString("msgAutomatedDocsGenerationNoRecordsForCriteria"));
    }
  }

  /**
   * Returns a two-element list holding the minimum code at index 0 and the maximum at index 1,
   * using String ordering. Example: codes 9, 10 and 2 sort as 10, 2, 9, giving min 10 and max 9.
   * With no departments both are empty strings. When SETDFWSPLANTDEPALLDIALOGS is 1 and the
   * session workstation has a department, both become that department's code.
   */
  public ArrayList<String> getMinMaxDepartmentCode(List<PlantDepartment> plantDepartments) {
    ArrayList<String> minMaxDepCode = new ArrayList<>(2);
    // The workstation may be null; it is only dereferenced after the null check below.
    Workstation workstationSettings = ServerSessionMgr.getCurrentSession().getWorkstation();
    plantDepartments =
        plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList());
    String minDepartmentCode = "";
    String maxDepartmentCode = "";

    if (plantDepartments != null && !plantDepartments.isEmpty()) {
      List<PlantDepartment> sortedPlantDepartmentList =
          plantDepartments.stream().sorted(Comparator.comparing(PlantDepartment::getCode)).collect(Collectors.toList());
      minDepartmentCode = sortedPlantDepartmentList.get(0).getCode();
      maxDepartmentCode = sortedPlantDepartmentList.get(sortedPlantDepartmentList.size() - 1).getCode();
    }

    // Stays -1 if the setting cannot be read. That error goes through handleWithDialog, and the
    // workstation override is then not applied.
    int ssSetDFWSPlant = -1;
    try {
      ssSetDFWSPlant = systemSettingsAndModulesMgr.getIntSettingValue("SETDFWSPLANTDEPALLDIALOGS");
    } catch (ServerArchipelException ex) {
      ExceptionHandler.handleWithDialog(ex, ex.getMessage());
    }
    if (ssSetDFWSPlant == 1 && workstationSettings != null
        && workstationSettings.getPlantDepartment() != null) {
      minDepartmentCode = maxDepartmentCode = workstationSettings.getPlantDepartment().getCode();
    }
    // Adding at index 0 and then 1 on the empty list fixes the order callers rely on: get(0) is
    // the minimum and get(1) the maximum.
    minMaxDepCode.add(0, minDepartmentCode);
    minMaxDepCode.add(1, maxDepartmentCode);

    return minMaxDepCode;
  }

  /**
   * Processes one queue row and returns one of the RECORD_ status codes. The session business unit
   * is switched for each invoicing BU and then restored. The restore also runs when invoicing
   * throws.
   */
  public int processRouteControlForAutomatedDocGeneration(CallbackObject callbackObj,
      ScheduledProcessLogFile processingLog, ABSResourceBundle res,
      RouteDocumentGenerationQ routeDocGenQ, int documentType, String minDepartmentCode,
      String maxDepartmentCode) throws ServerArchipelException {
    Session session = ServerSessionMgr.getCurrentSession();
    // Captured before any business unit switch so that the finally block can put it back.
    BusinessUnit prevSessionBU = session.getCurrentBusinessUnit();
    // The row's route control is replaced by this minimally loaded instance. Packing-note
    // generation, invoicing and executeProcess all work with this same object afterwards.
    RouteControl routeControl =
        pdRouteControl.loadRouteControlMinInfo(routeDocGenQ.getRouteControl().getID());
    String recordId = String.valueOf(routeDocGenQ.getID());
    String crtRouteNumber = String.valueOf(routeControl.getRoute().getRouteNumber());
    routeDocGenQ.setRouteControl(routeControl);
    // asserteaza pe timestamp
    try {
      // Only RecordChangedException turns into a skip, leaving the row in the queue untouched. Any
      // other exception from the check propagates to executeProcess.
      pdRouteDocumentGenerationQ.checkTimestamp(routeDocGenQ);
    } catch (RecordChangedException ex) {
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationsAlreadyProcessed"),
              recordId, crtRouteNumber));
      return RECORD_SKIPPED;
    }
    // The status read for this route control decides discarding. Put-up requires exactly 1, and
    // delivery discards any value above 1.
    long rcInvoicesGenStatus = HelperService.getIDByCode("ROUTECONTROL", "ROUTECONTROL_ID",
        "INVOICESGENERATED", routeControl.getID());
    // daca statusul nu permite procesarea, linia este eliminata din coada cu mesaj discard
    boolean discardCurrentRow = false;
    if (documentType == 1) {
      // Example: status 0 or 2 removes a put-up row; only status 1 lets it proceed.
      discardCurrentRow = rcInvoicesGenStatus != 1;
    } else {
      /*
       * Controale de eliminare la nivel de route control: status facturi generat, setarile de
       * settlement / packing note / full use delivery note cu packing status diferit de 4,
       * AUSCustom cu bulk put up din saptamana anterioara, sau BPA si Facility Service cu ruta
       * bulk packed in saptamana anterioara si status bulk packing diferit de 3 si 4.
       */
      boolean hasAUSCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.AUSCUSTOM);
      boolean settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue("SETTLEMENTACTIVE");
      boolean ssPackingNoteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue("PACKINGNOTEOBLIGATED");
      boolean ssFullUseDeliveryNote = systemSettingsAndModulesMgr.getBooleanSettingValue("FULLUSEDELIVERYNOTE");
      boolean hasBulkPackingAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
      boolean hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);
      // Both lookups run for every row in this branch, even when the bulk packing modules are
      // absent. The date passed is the original driving date minus 7 days.
      boolean isRouteControlBulkPackedForPreviousWeek = pdRouteControl.existsRouteControlBulkPackedForPreviousWeek(
          routeControl.getRoute().getID(), ABSDateUtils.getDateMinusDays(routeControl.getOriginalDrivingDate(),
              7));
      int bulkPackingStatusForCurrentRoute =
          pdRouteControlExtraInfo.getRouteBulkPackingStatus(routeControl.getID());
      // Because && binds tighter than ||, the three conditions inside the parentheses apply only
      // when documentType is 2. The bulk-packing clause after the closing parenthesis applies to
      // any type reaching this branch. Example: type 2, invoice status 0, no settlement or
      // AUSCUSTOM match, both bulk modules present, route bulk packed last week, bulk status 2,
      // and the user-group check false. The row is discarded.
      discardCurrentRow = documentType == 2 && (rcInvoicesGenStatus > 1
                || settlementActive && ssPackingNoteObligated && ssFullUseDeliveryNote
                && routeControl.getPackingstatus() != 4
                || hasAUSCustom
                && pdRouteControl.getBulkPutUpTimestampOneWeekEarlier(routeControl) != null
                && routeControl.getBulkPutUpFirstTimestamp() == null)
                || hasBulkPackingAssistant && hasFacilityService
                && isRouteControlBulkPackedForPreviousWeek
                && bulkPackingStatusForCurrentRoute != 3
                && bulkPackingStatusForCurrentRoute != 4
                && !pdUserGroup.isInvoiceIncompleteBulkRoutesForSystemUser(
                ServerSessionMgr.getCurrentSysUserID());
    }

    // Removal deletes the queue row itself. Nothing is generated, and executeProcess neither
    // stores a timestamp nor exports for it.
    if (discardCurrentRow) {
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationItemDiscarded"), recordId));
      pdRouteDocumentGenerationQ.remove(routeDocGenQ.getID());
      return RECORD_REMOVED;
    }

    // executa procesarea propriu-zisa
    try {
      // Only ServerArchipelException from generation or invoicing becomes
      // RECORD_PROCESSED_WITH_ERRORS. Other exception types propagate, after the finally block has
      // restored the business unit.
      if (documentType == 1) {
        // Packing notes are built for this single route control within the department code range
        // chosen by executeProcess.
        deliveryService.generatePackingNotes(callbackObj,
                fillGeneratePackingNoteDTO(routeDocGenQ, minDepartmentCode, maxDepartmentCode));
      } else if (documentType == 2) {
        // Reached through runThroughProxy rather than a plain call on this. Its annotation asks
        // for its own new, committed transaction, and it logs every failure instead of throwing,
        // so invoicing always continues.
        runThroughProxy(this).deleteNotVisitedStop(callbackObj, res, routeControl);
        // Copied into a new ArrayList so that appending the session business unit does not modify
        // the list returned by the data access call.
        List<BusinessUnit> invoicingBusinessUnitList = new ArrayList<>(pdRouteControl.getDistinctBUCustomerPerRouteControl(routeControl.getID()));
        BusinessUnit currentBU = deliveryService.getSession().getCurrentBusinessUnit();

        // Also add the session's current BU
        if (!invoicingBusinessUnitList.contains(currentBU)) {
          invoicingBusinessUnitList.add(currentBU);
        }

        for (BusinessUnit invoicingBU : invoicingBusinessUnitList) {
          // Each invoicing pass runs with the session switched to that business unit. setDTOPlant
          // is overwritten on every pass, so after the loop routeControl carries the last unit's
          // ID.
          session.updateBusinessUnit(invoicingBU);
          routeControl.setDTOPlant(new DTONumber(invoicingBU.getID()));
          // Invoices, soil tickets and route list are all requested, with sort type 1, for this
          // one route control.
          InvoiceParametersForDirectDTO invoiceParametersForDirectDTO = buildInvoiceParametersForDirectDTO(callbackObj,
              List.of(routeControl), 1, true, true, true);
          invoiceParametersForDirectDTO.setInvoiceBU(invoicingBU);
          invoiceParametersForDirectDTO.setGenerateFromProcess(true);

          RCInvoicesProcessing rcInvoicesProcessing = Main.getBean(RCInvoicesProcessing.class);
          rcInvoicesProcessing.generateRCInvoices(invoiceParametersForDirectDTO);
        }

        // Sets the same route control instance again; it now carries the DTOPlant value of the
        // last invoicing business unit.
        routeDocGenQ.setRouteControl(routeControl);
      }
    } catch (ServerArchipelException ex) {
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorProcessingItem"),
              recordId, ex.getMessage()));
      return RECORD_PROCESSED_WITH_ERRORS;
    } finally {
      // Runs on success, on a caught error and on any other exception, so the session never keeps
      // an invoicing business unit after this call.
      session.updateBusinessUnit(prevSessionBU);
    }
    return RECORD_PROCESSED_SUCCESSFULLY;
  }

  /**
   * The action argument is stored as the sort type, and the three booleans map one-to-one onto the
   * invoice, soil ticket and route list flags. Soil ticket export follows the SOILCOUNTINTERFACE
   * module, and the processing file name is the same for every call.
   */
  private InvoiceParametersForDirectDTO buildInvoiceParametersForDirectDTO(
      CallbackObject callbackObj, List<RouteControl> routeControls, int action, boolean invoices,
      boolean soilTickets, boolean routeList) {
    InvoiceParametersForDirectDTO invoiceParametersForDirectDTO =
        new InvoiceParametersForDirectDTO();
    invoiceParametersForDirectDTO.setCallbackobject(callbackObj);
    invoiceParametersForDirectDTO.setSorttype(action);
    invoiceParametersForDirectDTO.setInvoices(invoices);
    invoiceParametersForDirectDTO.setSoiltickets(soilTickets);
    invoiceParametersForDirectDTO.setRoutelist(routeList);
    invoiceParametersForDirectDTO.setRouteControls(routeControls);
    invoiceParametersForDirectDTO.setExportsoilticket(
        systemSettingsAndModulesMgr.hasModule(ABSModules.SOILCOUNTINTERFACE));
    invoiceParametersForDirectDTO.setProcessingFileName("GenerateTestInvoices");
    return invoiceParametersForDirectDTO;
  }

  /**
   * Deletes not-visited stops only when DELETENOTVISITEDSTOPS is 3. A ServerArchipelException is
   * logged with its own message; any other exception is logged with a localized message carrying
   * the route control ID. Nothing is rethrown to the caller.
   */
  @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
  public void deleteNotVisitedStop(CallbackObject callbackObj, ABSResourceBundle res,
      RouteControl routeControl) {
    // invocam ss DELETENOTVISITEDSTOPS
    int ssDeleteNotVisitedStops = -1;
    try {
      ssDeleteNotVisitedStops =
          systemSettingsAndModulesMgr.getIntSettingValue("DELETENOTVISITEDSTOPS");
      if (ssDeleteNotVisitedStops == 3) {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects this route control's stops with a routeStopType condition of value 1 before
        // handing them to the deletion.
        sc.addCondition("routeStopType", 2, Integer.valueOf(1), 9);
        List<StopVO> allStops = billingService.getStopsForRCList(sc, List.of(routeControl.getID()));
        // An empty stop list skips the deletion call entirely.
        if (!allStops.isEmpty()) {
          deliveryService.deleteNotVisitedStops(callbackObj, allStops);
        }
      }
    } catch (ServerArchipelException e) {
      ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, MessageFormat
          .format(res.getString("msgDeleteNotVisitedStops"), routeControl.getID()));
    }
  }

  /**
   * Re-reads the export path setting at export time, outside the try, so a failure there leaves
   * the method instead of being logged. Returns false only when a report export threw
   * ServerArchipelException; reports already produced for the route are not undone. A documentType
   * other than 1 or 2 exports nothing and returns true.
   */
  private boolean exportDocuments(ScheduledProcessLogFile processingLog, ABSResourceBundle res,
      RouteControl routeControl, Plant plant, int documentType, String minDepartmentCode,
      String maxDepartmentCode) throws ServerArchipelException {
    String exportPathName =
        documentType == 1 ? "PUTUPDOCEXPORTPATH" : "DELIVERYDOCEXPORTPATH";
    String documentExportPath = systemSettingsAndModulesMgr.getStringSettingValue(exportPathName);
    boolean areDocsExported = true;
    try {
      if (documentType == 1) {
        exportPutUpDocsReports(routeControl, plant, minDepartmentCode, maxDepartmentCode,
            documentExportPath);
      } else if (documentType == 2) {
        exportDeliveryDocsReports(res, routeControl, processingLog, plant, documentExportPath);
      }
    } catch (ServerArchipelException ex) {
      int crtRouteNumber = routeControl.getRoute().getRouteNumber();
      processingLog.addMessageLinePlusNewLine(
          MessageFormat.format(res.getString("msgAutomatedDocsGenerationErrorOnExport"),
              crtRouteNumber, ex.getMessage()));
      areDocsExported = false;
    }
    return areDocsExported;
  }

  /**
   * Fills a packing-note request for the row's single route control, with delivery and production
   * dates set to today.
   */
  private DTOGeneratePackingNote fillGeneratePackingNoteDTO(
      RouteDocumentGenerationQ routeDocGenQ, String minDepartmentCode, String maxDepartmentCode) {
    DTOGeneratePackingNote generatePackingNoteDTO = new DTOGeneratePackingNote();
    ArrayList<RouteControl> routeControls = new ArrayList<>(1);
    routeControls.add(routeDocGenQ.getRouteControl());
    // Date.valueOf of today's LocalDate is local midnight, so the pack deadline built below from
    // its milliseconds is a Time of 00:00:00.
    Date currentDate = Date.valueOf(LocalDate.now());

    boolean hasPackingNoteByReference =
        systemSettingsAndModulesMgr.hasModule(ABSModules.PACKINGNOTEBYREFERENCE);
    boolean hasLinenSmoothener =
        systemSettingsAndModulesMgr.hasModule(ABSModules.LINENSMOOTHENER);
    boolean hasLoadOptimizer =
        systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
    boolean hasInwatecCleanPacking =
        systemSettingsAndModulesMgr.hasModule(ABSModules.INWATECCLEANPACKING);
    boolean hasRelatedLoanBilling =
        systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);

    // Both stay -1 if either read fails. A -1 split setting leaves split-by-reference off, since
    // it requires the value 1.
    int ssRestrictGeneratePN = -1;
    int ssSplitByReference = -1;
    try {
      ssRestrictGeneratePN = systemSettingsAndModulesMgr.getIntSettingValue("RESTRICTGENERATEPN");
      ssSplitByReference =
          systemSettingsAndModulesMgr.getIntSettingValue("PNSPLITBYDVREFERENCE");
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    }

    generatePackingNoteDTO.setLdeliveryDate(ABSDateUtils.fromDateToLong(currentDate));
    generatePackingNoteDTO.setRouteControls(routeControls);
    generatePackingNoteDTO.setMinPackingDepartmentCode(minDepartmentCode);
    generatePackingNoteDTO.setMaxPackingDepartmentCode(maxDepartmentCode);
    generatePackingNoteDTO.setLproductionDate(ABSDateUtils.fromDateToLong(currentDate));
    generatePackingNoteDTO
        .setLpackDeadlineDate(ABSDateUtils.fromTimeToLong(new Time(currentDate.getTime())));
    generatePackingNoteDTO.setSkipDepartments(true);
    generatePackingNoteDTO.setSsRestrictGeneratePN(ssRestrictGeneratePN);
    generatePackingNoteDTO.setFromExchangeCart(false);
    generatePackingNoteDTO
        .setSplitByReference(hasPackingNoteByReference && ssSplitByReference == 1);
    // Pre-packing notes need LINENSMOOTHENER, LOADOPTIMIZER and the clean-packing module present
    // and RELATEDLOANBILLING absent; missing any one of these gives false.
    generatePackingNoteDTO.setGeneratePrePackingNotes(hasLinenSmoothener && !hasRelatedLoanBilling
        && hasLoadOptimizer && hasInwatecCleanPacking);
    generatePackingNoteDTO.setServicedPlantID(-1L);
    generatePackingNoteDTO.setGenerateFromProcess(true);

    return generatePackingNoteDTO;
  }

  /**
   * Any exception, not only a lock conflict, is reported as a missing lock.
   */
  private boolean hasLockOnCurrentRow(RouteDocumentGenerationQ routeDocGenQ) {
    try {
      pdRouteDocumentGenerationQ.lockAndGetUpdateInfo(routeDocGenQ, "NOWAIT");
      return true;
    } catch (Exception ex) {
      // lock failure is reported by the caller in processingLog
      return false;
    }
  }

  /**
   * Produces up to four PDFs in a fixed order and stops at the first report that throws. File
   * names share a suffix of a space, the route number, a space and the formatted driving date;
   * route 12 gives names such as "Bulkputup 12 " followed by the date.
   */
  public void exportPutUpDocsReports(RouteControl routeControl, Plant plant, String minDepartmentCode,
      String maxDepartmentCode, String documentExportPath) throws ServerArchipelException {
    String exportFileNameSuffix =
        " " + routeControl.getRoute().getRouteNumber() + " " + ABSDateUtils.formatSimpleDate(
            routeControl.getOriginalDrivingDate());

    // A single list of the route control's packing notes within the department range feeds all
    // three note-based reports below.
    List<PackingNote> pnToExport = deliveryService.getPackingNotesForRouteControl(routeControl,
        minDepartmentCode, maxDepartmentCode, false);

    String languageCode = getLanguageCode(plant);
    exportBulkPutUpReport(pnToExport, plant.getName(), "Bulkputup" + exportFileNameSuffix,
        languageCode, documentExportPath);

    // The per-customer packing note report is produced only when the route's flag is non-zero.
    if (routeControl.getRoute().getPutUpReportPerCustomer() != 0) {
      exportPackingNotesReport(pnToExport, routeControl, "PackingNote" + exportFileNameSuffix,
          languageCode, documentExportPath);
    }

    exportLooseLinenPackerReport(pnToExport, "PackerLooseLinen" + exportFileNameSuffix,
        languageCode, documentExportPath);

    exportRouteStopPutUpListReport(routeControl, "RouteStopPutUpList" + exportFileNameSuffix,
        languageCode, minDepartmentCode, maxDepartmentCode, documentExportPath);
  }

  /**
   * Exports direct invoices, bag tags and route settlement in that order. A throwing report stops
   * the later ones, while a missing invoice or soil-ticket list only logs and continues.
   */
  public void exportDeliveryDocsReports(ABSResourceBundle res, RouteControl routeControl,
      ScheduledProcessLogFile processingLog, Plant plant, String documentExportPath)
      throws ServerArchipelException {
    String exportFileNameSuffix =
        " " + routeControl.getRoute().getRouteNumber() + " " + ABSDateUtils.formatSimpleDate(
            routeControl.getOriginalDrivingDate());

    String languageCode = getLanguageCode(plant);
    exportDirectInvoices(res, routeControl, processingLog, "DirectInvoices" + exportFileNameSuffix,
        languageCode, documentExportPath);
    exportBagTagsReport(res, routeControl, processingLog, "BagTags" + exportFileNameSuffix,
        languageCode, documentExportPath);
    exportRouteSheetReport(routeControl, "RouteSettlement" + exportFileNameSuffix, languageCode,
        documentExportPath);
  }

  /**
   * Falls back to the session's language when the plant's code is empty. Example: a plant with an
   * empty code and a session language code "en" yields "en".
   */
  private String getLanguageCode(Plant plant) {
    String languageCode = plant.getLanguage().getCode();
    if (languageCode.isEmpty()) {
      languageCode = ServerSessionMgr.getCurrentSession().getCurrentLanguage().getCode();
    }
    return languageCode;
  }

  private void exportDirectInvoices(ABSResourceBundle res, RouteControl routeControl,
      ScheduledProcessLogFile processingLog, String fileNameForExport, String languageCode,
      String documentExportPath) throws ServerArchipelException {
    // When the route control has no invoice numbers, no file is written and only the log line
    // below is added.
    List<Long> invoices =
        billingService.getInvoiceNumbersForRouteControls(Collections.singletonList(routeControl));
    if (invoices != null && !invoices.isEmpty()) {
      ReportEngineNew ren = new ReportEngineNew("DirectInvoice.rpt");
      List<ReportParam> parameters =
          billingService.paramReportsPrintDirectInvoice(invoices, true, true, 0, false);
      ren.setParameter("{?PARAM_ASCENDING}", "true");
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

      InvoiceHeader invoiceHeader = new InvoiceHeader();
      // Header data for the invoice info comes from the last invoice number in the list. That
      // header's debtor and customer numbers are passed to the report, together with
      // EMAILPDFPREFIX.
      Long invNr = invoices.get(invoices.size() - 1);
      invoiceHeader.setInvoiceNumber(invNr);
      invoiceHeader = billingService.getInvoiceHeaderByNumber(invoiceHeader.getInvoiceNumber());
      // Unlike most setting reads in this class, a failure here is not caught and ends the export
      // with an exception.
      int emailPdfPrefix = systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX");
      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren,
          new ReportInvoiceInfo(invoiceHeader.getInvoiceNumber(),
              1,
              invoiceHeader.getDebtor().getNumber(), emailPdfPrefix,
              invoiceHeader.getCustomer().getNumber()));
    } else {
      processingLog.addMessageLinePlusNewLine(
          res.getString("msgAutomatedDocsGenerationNoInvoices"));
    }
  }

  private void exportBagTagsReport(ABSResourceBundle res, RouteControl routeControl,
      ScheduledProcessLogFile processingLog, String fileNameForExport, String languageCode,
      String documentExportPath) throws ServerArchipelException {
    List<ReportParam> parameters = new ArrayList<>();
    // The report is keyed by the route control ID; the soil ticket IDs below are used only to
    // decide whether to export at all.
    parameters.add(new ReportParam(routeControl.getID()));

    List<Long> soilTickets =
        billingService.getSoilTicketIDsForRouteControls(Collections.singletonList(routeControl));
    if (soilTickets != null && !soilTickets.isEmpty()) {
      ReportEngineNew ren = new ReportEngineNew("Bagtags.rpt");
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
    } else {
      processingLog.addMessageLinePlusNewLine(
          res.getString("msgAutomatedDocsGenerationNoSoilTickets"));
    }
  }

  private void exportRouteSheetReport(RouteControl routeControl, String fileNameForExport,
      String languageCode, String documentExportPath) throws ServerArchipelException {
    // Always exported for the route control, with no check that it has any data.
    ReportEngineNew ren = new ReportEngineNew("RouteSettlement.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = new ReportParam(routeControl.getID());
    parameters.add(rp);
    ren.setParameter("{?PARAM_SORT_ON_ROUTE_STOP}", "true");
    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
    exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
  }

  private void exportBulkPutUpReport(List<PackingNote> packingNotes, String plantName,
      String fileNameForExport, String languageCode, String documentExportPath)
      throws ServerArchipelException {
    ReportEngineNew ren = new ReportEngineNew("Bulkputup.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    boolean atLeastOne = false;
    String ssWeightUnit = "";
    try {
      // Stays empty if the read fails, which falls back to "Kg" below.
      ssWeightUnit = systemSettingsAndModulesMgr.getStringSettingValue("WEIGHTUNIT");
    } catch (ServerArchipelException ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
    }

    for (PackingNote pn : packingNotes) {
      // Only notes whose route has the per-route put-up flag are included, identified by note
      // number; if none match, no file is written.
      if (pn.getRoute().isPutUpReportPerRoute()) {
        rp = new ReportParam(pn.getNoteNumber());
        parameters.add(rp);
        atLeastOne = true;
      }
    }
    if (atLeastOne) {
      ren.setParameter("{?PARAM_PERDEPOT}", "false");
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_PLANT}", plantName);
      ren.setParameter("{?PARAM_WEIGHT_UNIT}",
          ssWeightUnit.isEmpty() ? "Kg" : String.valueOf(ssWeightUnit));
      ren.setParameter("{?PARAM_FOR_INTERNALBU_ONLY}", "false");
      // The processing plant parameter is fixed at -1 for every export.
      ren.setParameter("{?PARAM_PROCESSINGPLANT_ID}", String.valueOf(-1));

      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
    }
  }

  private void exportLooseLinenPackerReport(List<PackingNote> packingNotesToExport,
      String fileNameForExport, String languageCode, String documentExportPath)
      throws ServerArchipelException {
    ReportEngineNew ren = new ReportEngineNew("PackerLooseLinen.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;

    // The notes passed in are expanded through the packer-printing lookup before filtering.
    List<PackingNote> packingNotes =
        deliveryService.getPackingNotesForPrintingPackers(packingNotesToExport);

    if (packingNotes != null && !packingNotes.isEmpty()) {
      // Keeps only notes whose route has a non-zero bundle-tags value, and passes their persistent
      // IDs, not their note numbers, as report parameters.
      List<PackingNote> bundleTagsFlatwNotes =
          packingNotes.stream().filter(pn -> pn.getRoute().getBundleTagsFlatw() != 0)
              .collect(Collectors.toList());
      List<Long> packingNoteIds =
          bundleTagsFlatwNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());
      String ssCompanyCode = "";
      try {
        // Stays empty if the read fails; the report then receives an empty company code.
        ssCompanyCode = systemSettingsAndModulesMgr.getStringSettingValue("COMPANYCODE");
      } catch (ServerArchipelException ex) {
        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
      }
      if (!packingNoteIds.isEmpty()) {
        ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
        ren.setParameter("{?PARAM_COMPANYCODE}", ssCompanyCode);
        ren.setParameter("{?PARAM_LINENPACKER}", "false");
        ren.setParameter("{?PARAM_GARMENTPACKER}", "false");
        ren.setParameter("{?PARAM_LOOSELINENPACKER}", "true");

        for (int i = 0; i < packingNoteIds.size(); i++) {
          rp = new ReportParam(packingNoteIds.get(i).longValue());
          parameters.add(rp);
        }
        exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
      }
    }
  }

  private void exportRouteStopPutUpListReport(RouteControl routeControl, String fileNameForExport,
      String languageCode, String minDepartmentCode, String maxDepartmentCode,
      String documentExportPath) throws ServerArchipelException {
    ReportEngineNew ren = new ReportEngineNew("RouteStopPutUpList.rpt");
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;

    // Nothing is exported unless the route's per-route-stop put-up flag is non-zero.
    if (routeControl.getRoute().getPutUpReportPerRouteStop() != 0) {
      rp = new ReportParam(routeControl.getID());
      parameters.add(rp);
      ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
      ren.setParameter("{?PARAM_SPLIT_PACK_DEPT}",
          String.valueOf(routeControl.getRoute().isSplitPerPackingDept()));
      ren.setParameter("{?PARAM_MIN_PACK_DEPT}", minDepartmentCode);
      ren.setParameter("{?PARAM_MAX_PACK_DEPT}", maxDepartmentCode);
      ren.setParameter("{?PARAM_INTERNALBU_ID}", "-1");
      ren.setParameter("{?PARAM_PROCESSINGPLANT_ID}", "-1");
      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
    }
  }

  private void exportPackingNotesReport(List<PackingNote> notes, RouteControl routeControl,
      String fileNameForExport, String languageCode, String documentExportPath)
      throws ServerArchipelException {
    List<ReportParam> parameters = new ArrayList<>();
    ReportParam rp = null;
    // Packing status 4 switches to the delivery note report. The sequence numbers below are
    // attached only for the packing note report.
    String reportName =
        routeControl.getPackingstatus() == 4 ? "DeliveryNote.rpt" : "Packingnote.rpt";
    ReportEngineNew ren = new ReportEngineNew(reportName);
    boolean atLeastOne = false;
    // The workstation's print-and-processing value must be 1 for any note to be included.
    int crtWorkstationDelNotePrintProcessing =
        ServerSessionMgr.getCurrentSession().getWorkstation().getDelNotePrintAndProcessing();
    // This also overwrites each note's noOfInvoiceHeaderIds with its position within its
    // department. Totals count every note passed in, including notes the filter below drops.
    Map<Long, Integer> noteTotalPerDepartment = calculateSequencePerDepartment(notes);

    List<PackingNote> putUpReportPerCustomerNotes =
        notes.stream().filter(pn1 -> pn1.getRoute().getPutUpReportPerCustomer() > 0)
            .collect(Collectors.toList());

    for (PackingNote pn : putUpReportPerCustomerNotes) {
      Customer pnCustomer = pn.getCustomer();
      boolean notOnlyBulkLines = deliveryService.hasAnyLinesNotBulk(pn.getID());
      int delNoteForBulkputupItems = pnCustomer.getDelnoteForBulkputupItems();
      // Example: a customer value of 0 always passes; a value of 2 passes only if the note has a
      // non-bulk line; a negative value never passes.
      boolean delNoteForBulkputupItemsOK =
          (delNoteForBulkputupItems > 0 && notOnlyBulkLines) || delNoteForBulkputupItems == 0;
      boolean delNotePrintAndProcessOK = !pnCustomer.isSuppressPrintDelNote()
          && crtWorkstationDelNotePrintProcessing == 1;

      if (delNoteForBulkputupItemsOK && delNotePrintAndProcessOK) {
        rp = new ReportParam(pn.getNoteNumber());
        rp.setStringValue(languageCode);
        if ("Packingnote.rpt".equals(reportName)) {
          rp.setNumber1Value(pn.getNoOfInvoiceHeaderIds());
          // Number1 is the note's running position within its department and Number2 that
          // department's total. For example, the second of two notes in one department gets 2 and
          // 2.
          rp.setNumber2Value(noteTotalPerDepartment.get(pn.getDepartment().getID()));
        }
        parameters.add(rp);
        atLeastOne = true;
      }
      // These three parameters are set inside the loop, so they are present only when at least one
      // note passed the route filter. Export needs a matching note anyway.
      ren.setParameter("{?REPRINT}", "false");
      ren.setParameter("{?PARAM_EXCLUDEBULKPUTUP}", "true");
      ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}",
          "false");
    }

    ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);

    if (atLeastOne) {
      exportToPDFDocPath(documentExportPath, parameters, fileNameForExport, ren, null);
    }
  }

  /**
   * Counts notes per department ID in list order and writes the running count onto each note.
   * Example: departments D1, D1, D2 give the notes 1, 2, 1 and a map of D1 to 2 and D2 to 1.
   */
  private static Map<Long, Integer> calculateSequencePerDepartment(List<PackingNote> notes) {
    Map<Long, Integer> map = new HashMap<>();
    int prio = 0;
    long departmentID = 0L;
    for (PackingNote pn : notes) {
      departmentID = pn.getDepartment().getID();
      if (map.get(departmentID) != null) {
        prio = map.get(departmentID);
        prio++;
        pn.setNoOfInvoiceHeaderIds(prio);
        map.put(departmentID, prio);
      } else {
        map.put(departmentID, 1);
        pn.setNoOfInvoiceHeaderIds(1);
      }
    }
    return map;
  }

  private void exportToPDFDocPath(String documentExportPath, List<ReportParam> parameters,
      String fileNameForExport, ReportEngineNew ren, ReportInvoiceInfo reportInvoiceInfo)
      throws ServerArchipelException {
    // The parameter rows are stored first, and the resulting run ID is how the report finds them.
    long reportRunID = Main.getBean(ReportParamCreator.class).createReportParams(parameters);
    ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
    ren.setPdfExportPath(documentExportPath);
    ren.setFileNameForExport(fileNameForExport);
    // Reports without invoice data get fixed default invoice info. The EMAILPDFPREFIX read for it
    // is not caught and can throw from here.
    if (reportInvoiceInfo == null) {
      ren.setInvoiceInfo(new ReportInvoiceInfo(1L, 4, 1L,
          systemSettingsAndModulesMgr.getIntSettingValue("EMAILPDFPREFIX"), 0L));
    } else {
      ren.setInvoiceInfo(reportInvoiceInfo);
    }

    PrintingEngineManager printingEngineMgr;
    // Connects to the report server on every export, using host and RMI port from ServerMgr. A
    // connection failure is rethrown with a prefixed message.
    try {
      printingEngineMgr = PrintingEngineManager.getInstance();
      ServerMgr serverMgr = Main.getBean(ServerMgr.class);
      printingEngineMgr.setReportServerName(serverMgr.getReportServerHost());
      printingEngineMgr.setReportServerRMIport(serverMgr.getReportServerRMIPort());
      printingEngineMgr.connectReportServer();
    } catch (ServerArchipelException e) {
      throw new ServerArchipelException("Failed to connect to report server: " + e.getMessage(), e);
    }

    // Exports as PDF on the server under the current session's workstation code; the returned page
    // count is not used.
    printingEngineMgr.exportReportOnServerAndReturnPageCount(ren,
            ServerSessionMgr.getCurrentSession().getWorkstationCode(), "PDF", null,
            2);
  }
}
