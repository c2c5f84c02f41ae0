package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.Plant;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.DTONumberBoolean;
import obvatia.dto.DualListDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.PropertiesChecked;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {
  private PDBusinessUnit pdBusinessUnit;
  private PDDepartment pdDepartment;
  private PDStop pdStop;

  @AbsTransactional(doCommit = true)
  public void cleanUpDeliveryVariations(final CallbackObject progress, final long lfromDeliveryDate, final long ltoDeliveryDate,
          final long lfromCreationDate, final long ltoCreationDate, final long minCustomerNo, final long maxCustomerNo,
          final long minDepartmentCode, final long maxDepartmentCode, final long minDistributionPointNo,
          final long maxDistributionPointNo, final int status, final int quantity, final int type,
          final boolean origin1, final boolean origin2, final boolean origin3, final boolean origin4,
          final boolean origin5, final boolean origin6, final boolean origin7, final boolean origin8,
          final boolean origin9, final boolean origin10, final boolean origin14, final int action,
          final boolean onlyCurrentBUForDataHistory, final boolean onlyCurrentBUForCustomer, final boolean excludeRental)
          throws ServerArchipelException {
    // nrRecords stays 0 if the process is cancelled, because the service result is assigned only
    // when the call returns normally. The cancel message therefore reports 0.
    int nrRecords = 0;
    final Date fromDeliveryDate = ABSDateUtils.fromLongToDate(lfromDeliveryDate);
    final Date toDeliveryDate = ABSDateUtils.fromLongToDate(ltoDeliveryDate);
    final Date fromCreationDate = ABSDateUtils.fromLongToDate(lfromCreationDate);
    final Date toCreationDate = ABSDateUtils.fromLongToDate(ltoCreationDate);
    final ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(progress,
            "CleanUpDeliveryVariations", "CleanUpDeliveryVariations", getSession(), true);
    try {
      proxyPL.startProcess();
      proxyPL.setMessage(
              Date.valueOf(LocalDate.now()) + " " + getResourceBundle().getString(" proxyPL_Message1") + " "
                      + getSession().getSysUserProfile().getName() + " "
                      + getResourceBundle().getString("started_Clean_Up1"));
      proxyPL.setMessage(" ");
      if (onlyCurrentBUForDataHistory) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message154"));
      }
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message118") + " " + fromDeliveryDate.toString()
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + toDeliveryDate.toString());
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message119") + " " + fromCreationDate.toString()
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + toCreationDate.toString());
      // A bound of -1 means unbounded. For the log only, it is shown as 0 or 999999999. The
      // service receives the original -1.
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message120") + " "
              + String.valueOf(minCustomerNo == -1 ? 0 : minCustomerNo) + " "
              + getResourceBundle().getString("proxyPL_Message5") + " "
              + String.valueOf(maxCustomerNo == -1 ? 999999999 : maxCustomerNo)
              + (onlyCurrentBUForCustomer ? " " + getResourceBundle().getString("proxyPL_Message155") : ""));
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message121") + " " + String.valueOf(minDepartmentCode)
              + " " + getResourceBundle().getString("proxyPL_Message5") + " " + String.valueOf(maxDepartmentCode));
      // As with customers, -1 is shown as 0 or 999999 here and is passed on unchanged.
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message122") + " "
              + String.valueOf(minDistributionPointNo == -1 ? 0 : minDistributionPointNo) + " "
              + getResourceBundle().getString("proxyPL_Message5") + " "
              + String.valueOf(maxDistributionPointNo == -1 ? 999999 : maxDistributionPointNo));
      // Only values 1 and 2 have their own message. Any other status, quantity or type is logged
      // with the catch-all text.
      if (status == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message123"));
      } else if (status == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message124"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message125"));
      }
      if (quantity == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message126"));
      } else if (quantity == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message127"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message128"));
      }
      if (type == 1) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message129"));
      } else if (type == 2) {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message130"));
      } else {
        proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message131"));
      }
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message132") + " "
              + (origin1 ? getResourceBundle().getString("proxyPL_Message133") : "") + " "
              + (origin2 ? getResourceBundle().getString("proxyPL_Message134") : "")
              + " "
              + (origin3 ? getResourceBundle().getString("proxyPL_Message135") : "")
              + (origin4 ? getResourceBundle().getString("packingnote") : "") + " "
              + (origin5 ? getResourceBundle().getString("deliverynote") : "")
              + " "
              + (origin6 ? getResourceBundle().getString("electronic_order") : "") + " "
              + (origin7 ? getResourceBundle().getString("replacement") : "") + " "
              + (origin8 ? getResourceBundle().getString("settlement") : "") + " "
              + (origin9 ? getResourceBundle().getString("lblShortage") : "") + " "
              + (origin10 ? getResourceBundle().getString("lblRejected") : "")
              + (origin14 ? getResourceBundle().getString("lblInscan") : ""));
      // This builds a separator line of 110 dashes, starting from one dash and appending until the
      // length reaches 110.
      final StringBuilder result = new StringBuilder("-");
      while (result.length() < 110) {
        ABSStringUtils.concatenateStringsToStringBuilder(result, new String[] { "-" });
      }
      final String line = result.toString();
      proxyPL.setMessage(line);
      proxyPL.setMessage(getResourceBundle().getString("proxyPL_Message136"));
      proxyPL.setMessage(line);
      nrRecords = deliveryService
              .cleanUpDeliveryVariationsProcess(proxyPL, lfromDeliveryDate, ltoDeliveryDate, lfromCreationDate,
                      ltoCreationDate, minCustomerNo, maxCustomerNo, minDepartmentCode, maxDepartmentCode,
                      minDistributionPointNo, maxDistributionPointNo, status, quantity, type, origin1, origin2,
                      origin3, origin4, origin5, origin6, origin7, origin8, origin9, origin10, origin14, action,
                      onlyCurrentBUForDataHistory, onlyCurrentBUForCustomer, excludeRental);
    } catch (final ProcessCancelledException pce) {
      proxyPL.setCancelledMessage(nrRecords + " " + getResourceBundle().getString("proxyPL_CancelledMessage100"));
    }
    finally {
      // endProcess always runs, whether the process completes, is cancelled or fails, so the
      // progress listener is closed. Exceptions other than ProcessCancelledException still
      // propagate after it.
      proxyPL.endProcess(getSession());
    }
  }

  @AbsTransactional(doCommit = true)
  public void processDeliveryNote(final PersistentObject pn, final Plant plant, final boolean correctionTicket, final boolean onSiteInventory)
      throws ServerArchipelException {
    // A null progress listener is passed, so this path reports no progress.
    deliveryService.processDeliveryNote(null, pn, plant, correctionTicket, onSiteInventory);
  }

  /**
   * Generate deliverynotes from scans; the batch flag is derived from the dialog code
   */
  @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
                                                     final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints,
                                                     final long ldeliveryDate, final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc,
                                                     final String dialogCode, final long processingBusinessUnitId,
                                                     final long internalBusinessUnitId, final long internalPlantDepartmentId,
                                                     final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
                                                     final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL, final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final int noOfColli, final long cleanroomBatchID)
      throws ServerArchipelException {
    // A null dialogCode means false. Any other value is matched case-insensitively, so
    // "garmentdeliverynote" also selects batch mode.
    boolean fromBatchDeliveryNote = false;
    if (dialogCode != null) {
      fromBatchDeliveryNote = "GarmentDeliveryNote".equalsIgnoreCase(dialogCode);
    }
    // The call goes through the proxy instead of this, so the doCommit transaction on the full
    // overload applies. A direct self-call would bypass the Spring proxy and its annotation.
    return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
        fromBatchDeliveryNote, false, processingBusinessUnitId, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes,
        plantDepartmentSelection, deliveryScansReferenceDateL, deliveryPointsPerCustomerId, noOfColli, cleanroomBatchID);
  }
  /**
   * Generate deliveryNotes from scans with default values for the remaining options
   */
  @AbsTransactional(propagation = AbsPropagation.SUPPORTS)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID,
                                                     final List routeControls, final List<CustomerLink> customers, final List<DepartmentLink> departments, final List distributionPoints,
                                                     final long ldeliveryDate, final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc, final boolean fromBatchDeliveryNote,
                                                     final boolean showAllInOutscanSort, final String dialogCode, final long processBU, final boolean finalizePackingNotes, final long cleanroomBatchID,
                                                     final long internalBusinessUnitId, final long internalPlantDepartmentId) throws ServerArchipelException {
    // Default values are filled in here: no delivery points to process, selection mode 1, plant
    // department selection 0, a reference date converted from null, no per-customer delivery
    // points, and 1 collo. showAllInOutscanSort is passed through, whereas the dialog-code
    // overload always passes false.
    return runThroughProxy(this).generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, ldeliveryDate, plantDepartmentID, deliveryScans, bjc,
        fromBatchDeliveryNote, showAllInOutscanSort, processBU, dialogCode, internalBusinessUnitId, internalPlantDepartmentId, null, 1, finalizePackingNotes, 0, ABSDateUtils.fromDateToLong(null), null, 1, cleanroomBatchID);
  }

  @AbsTransactional(doCommit = true)
  public List generateDeliveryNotesFromDeliveryScans(final CallbackObject progress, final long employeeID, final List<RouteControl> routeControls,
                                                     final List<CustomerLink> customers, final List<DepartmentLink> departments, final List<DistributionPointLink> distributionPoints, final long ldeliveryDate,
                                                     final long plantDepartmentID, final List deliveryScans, final BatchJobContent bjc,
                                                     final boolean fromBatchDeliveryNote, final boolean showAllInOutscanSort, final long processBU,
                                                     final String dialogCode, final long internalBusinessUnitId, final long internalPlantDepartmentId,
                                                     final Map<Long, List<DeliveryPoint>> customerDeliverypointsToBeProcessed, final int deliveryDateSelectionMode,
                                                     final boolean finalizePackingNotes, final int plantDepartmentSelection, final long deliveryScansReferenceDateL, final Map<Long, Map<Long, List<Long>>> deliveryPointsPerCustomerId, final int noOfColli, final long cleanroomBatchID)
      throws ServerArchipelException {
    final Date deliveryDate = ABSDateUtils.fromLongToDate(ldeliveryDate);
    final Date deliveryScansReferenceDate = ABSDateUtils.fromLongToDate(deliveryScansReferenceDateL);
    // Caching is started before the generation, so lookups during batch delivery-note creation use
    // the cache for GENERATE_BATCH_DELIVERYNOTES.
    Transaction.startCaching(new ArrayList(), CacheManager.WHEN_CALL.GENERATE_BATCH_DELIVERYNOTES);
    // ldeliveryDate and the reference date reach the service only as converted Dates. The long
    // forms are not passed on.
    return deliveryService.generateDeliveryNotesFromDeliveryScans(progress, employeeID, routeControls, customers, departments, distributionPoints, plantDepartmentID, deliveryScans, bjc, fromBatchDeliveryNote, showAllInOutscanSort, processBU,
        dialogCode, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection,
        deliveryPointsPerCustomerId, noOfColli, deliveryDate, deliveryScansReferenceDate);
  }

  @AbsTransactional(doCommit = true)
  public DualListDTO generateDeliveryNotesFromDeliveryScansForGarmentBatch(final CallbackObject progress, final long employeeID,
                                                                           final List routeControls, final List<GarmentBatchCustDep> customerDepartments,
                                                                           final long plantDepartmentID, final BatchJobContent bjc,
                                                                           final boolean showAllInOutscanSort, final long processBU, final long internalBusinessUnitID,
                                                                           final long internalPlantDepartmentID) throws ServerArchipelException {
    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    List errors = null;
    List errorsPerBatch = null;
    List<CustomerLink> customers = null;
    List<DistributionPointLink> distributionPoints = null;
    List<DepartmentLink> departments = null;
    // distributionPointID is mandatory, so always has to be on one distributionpoint for all customers!
    // so we put a fictive distributionpoint number of -1 in this list
    distributionPoints = new ArrayList<DistributionPointLink>();
    // The -1 entry is always present, so the generator never receives an empty distribution point
    // list for any batch.
    distributionPoints.add(new DistributionPointLink(-1));
    customers = new ArrayList<CustomerLink>();
    departments = new ArrayList<DepartmentLink>();
    if (progress != null) {
      proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch",
          getSession());
    }
    try {
      if (progress != null) {
        proxyPL.startProcess();
      }
      // The generator is fetched from the bean context and initialized with empty properties once,
      // then shared by all batches in the loop.
      final DeliveryNoteGenerator dnp = (DeliveryNoteGenerator) Main.getBean(DeliveryNoteGenerator.class);
      dnp.initialize(new PropertiesChecked(null));
      for (int i = 0; i < customerDepartments.size(); i++) {
        final GarmentBatchCustDep batch = (GarmentBatchCustDep) customerDepartments.get(i);
        // The customer and department lists are reused for every batch. They are cleared first so
        // one batch's customer or department never carries into the next.
        customers.clear();
        departments.clear();
        errorsPerBatch = new ArrayList();
        customers.add(new CustomerLink(batch.getCustomerID()));
        // a department that is not delivered on the batch date is left out
        if (batch.getDepartmentID() <= 0 || pdDepartment.isDepartmentDeliveredOnDate(batch.getDepartmentID(), batch.getDeliveryDate())) {
          departments.add(new DepartmentLink(batch.getDepartmentID()));
        }
        if (errors == null) {
          errors = new ArrayList();
        }
        final DTOBusinessUnitForDeliveryNoteGeneration buDto = new DTOBusinessUnitForDeliveryNoteGeneration();
        buDto.setProcessingBusinessUnitID(processBU).setInternalBusinessUnitId(internalBusinessUnitID);
        final PackingNoteLineForDeliveryNoteGeneration pnlpo = new PackingNoteLineForDeliveryNoteGeneration();
        pnlpo.setProcessingPlantDepartmentID(plantDepartmentID)
            .setInternalPlantDepartmentId(internalPlantDepartmentID).setBjc(bjc)
            .setShowallOutscanSort(showAllInOutscanSort).setBuDto(buDto);
        final DeliveryNoteForDeliveryNoteGeneration po = new DeliveryNoteForDeliveryNoteGeneration();
        po.setEmployeeID(employeeID).setDeliveryDate(batch.getDeliveryDate()).setBuDto(buDto);
        // The mode is read from the current session's workstation on every pass. A change to the
        // workstation setting during the loop would therefore apply to later batches.
        final int delNotePrintAndProcessing = ServerSessionMgr.getCurrentSession().getWorkstation()
            .getDelNotePrintAndProcessing();
        // packing notes are not finalized for print-and-processing modes 3, 4 and 7
        final boolean finalizePackingNotes = delNotePrintAndProcessing != 3 && delNotePrintAndProcessing != 4
            && delNotePrintAndProcessing != 7;
        errorsPerBatch = dnp.generateFromDeliveryScans(proxyPL, routeControls, customers, departments,
            distributionPoints, null, 1, finalizePackingNotes, 0, null, null, batch.getID(), null, null, po,
            pnlpo);
        // the first result holds the packing note of this batch
        if (!errorsPerBatch.isEmpty() && errorsPerBatch.get(0) instanceof PackingNote) {
          batch.setPackingNoteNumber(new DTONumberBoolean(-1, ((PackingNote) errorsPerBatch.get(0)).getNoteNumber(), false));
        }
        errors.addAll(errorsPerBatch);
      }
      // The delivery-note count counts only PackingNote entries. Error strings and other objects
      // in the same list are skipped, so nrDN can be lower than errors.size().
      final Iterator it = errors.iterator();
      int nrDN = 0;
      while (it.hasNext()) {
        final Object obj = it.next();
        if (obj instanceof PackingNote) {
          nrDN++;
        }
      }
      if (proxyPL != null) {
        proxyPL.setMessage("   ");
        proxyPL.setMessage(getResourceBundle().getString("msgTotalOf") + " " + nrDN + " "
            + getResourceBundle().getString("msgDeliverynotesCreated"));
      }
    } catch (final Exception e) {
      if (proxyPL != null) {
        proxyPL.setMessage("Error: " + e.getMessage());
      }
      // errors is only created inside the loop. It can still be null here if the failure came
      // before the first batch or the batch list was empty.
      if (errors == null) {
        errors = new ArrayList();
      }
      errors.add("Error: " + e.getMessage());
      ExceptionHandlerServer.handle(e);
    } finally {
      // proxyPL exists only when progress was given, so this check mirrors the one at creation.
      // Without it, a null progress would cause a NullPointerException in finally.
      if (progress != null) {
        proxyPL.endProcess(getSession());
      }
    }
    // If customerDepartments is empty and nothing fails, errors stays null and is passed on as
    // null.
    final DualListDTO returnResultsList = new DualListDTO(-1, errors, customerDepartments);
    return returnResultsList;
  }

  @AbsTransactional(doCommit = true)
  public List<RouteStop> getStopListOfCustomerAndDeliveryPoint(final long processingBusinessUnitId, long routeId, final long customerId, final long dateL, final long deliverypointId)
      throws ServerArchipelException {
    Date date = ABSDateUtils.fromLongToDate(dateL);
    // The stop list is keyed by plant, so the business unit is resolved to its plant first.
    long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(processingBusinessUnitId);
    return pdStop.getStopListOfCustomerAndDeliveryPoint(processingPlantID, routeId, customerId, date, deliverypointId);
  }

}
