/*
 * Handles the container shipping scan. It looks up the container by its ID code and rejects it
 * when missing or outside its active dates. It then moves the container to a cached shipping stay,
 * records an outscan, and updates each packing note's delivery date, route data and employee. It
 * builds packing note containers whose gross weights per weighing category are scaled to the real
 * scale weight, with an optional weight override shared by all of them. The workstation's delivery
 * note setting then decides the last step: values 5 or 6 set a packing note status and the route
 * control, 1 or 2 process the notes and collect consignment notes, and any other value does
 * neither. The first packing note supplies the note number, distribution point and override
 * customer, so the list must not be empty.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.ConsignmentNote;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.ContainerType;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.PackingNoteProcessor;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDStop;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteContainer;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.scan.PDWeightOverride;
import obvatia.dto.delivery.DTOContainerWeightInfo;
import obvatia.dto.delivery.DTOTSRouteExtraInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

@Service
public class ContainerScanProcessing implements MethodObject, IABSInjectable {

    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;
    private PDPackingNoteContainer pdPackingNoteContainer;
    private PDWeightOverride pdWeightOverride;
    private PDStop pdStop;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDRouteControl pdRouteControl;
    private AppServerCache appServerCache;

    /**
     * Messages come from ServerMessages_Res in the session locale. A container passes only when
     * its active date is today or earlier and its inactive date is after today. For example,
     * active yesterday and inactive tomorrow passes, while inactive today is rejected.
     */
    private Container getContainer(String idCode) throws ServerArchipelException, ScanException {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", getCurrentLocale());
        Container container = pdContainer.getContainer(idCode);

        if (container == null) {
            throw new ScanException(res.getString("msgContainerNotExist"));
        }

        if (ABSDateUtils.compareSQLDates(container.getDateActive(), Date.valueOf(LocalDate.now())) > 0
                || ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0) {
            throw new ScanException(res.getString("msgContainerActive"));

        }

        return container;
    }

    /**
     * Moves the container to the shipping stay, stores it
     * and creates a container scan for the given transaction type.
     */
    public void processContainerScanForOutscan(long transactionTypeID, long lastPNNumber, long distribPointID,
                                               Container currentContainer)
            throws ServerArchipelException {
        // Every exception, including ServerArchipelException, is caught below and passed to
        // ExceptionHandlerServer.handle.
        try {
            Timestamp currentDate = Timestamp.valueOf(LocalDateTime.now());
            // The new stay comes from the cache with arguments 2 and 70 in the session locale.
            Stay stay = new Stay(appServerCache.getStayID(2, 70, getCurrentLocale()));
            // The old business unit must be saved before it is overwritten with the current one.
            currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
            currentContainer.setBusinessUnit(getCurrentBusinessUnit());
            // The last distribution point is replaced only when the container has a current one.
            // Otherwise it keeps its older value.
            if (currentContainer.getDistributionPoint() != null) {
                currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
            }
            // The previous stay is taken before the stay is replaced, and the check below depends
            // on it.
            currentContainer.setPrevStay(currentContainer.getStay());
            currentContainer.setStay(stay);
            // Days at the customer accumulate only when the previous stay is the one cached under
            // 2 and 20 and an earlier outscan date exists. Otherwise the running total is left
            // unchanged.
            if (currentContainer.getPrevStay() != null && currentContainer.getPrevStay().getID() == appServerCache.getStayID(2, 20, getCurrentLocale()) &&
                    currentContainer.getLastOutScanDate() != null) {
                currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev() +
                        ABSDateUtils.getDaysBetween(new Date(currentDate.getTime()), new Date(currentContainer.getLastOutScanDate().getTime())));
            }
            // The last note number and the distribution point take the caller's values, which come
            // from the first packing note.
            currentContainer.setLastNoteNumber(lastPNNumber);
            currentContainer.setDistributionPoint(new DistributionPoint(distribPointID));
            // The container is stored with all the fields above before the scan is made from it
            // and created.
            pdContainer.storeInfo(currentContainer);
            ContainerScan scan = currentContainer.makeScan(
                    ServerSessionMgr.getCurrentSession().toUserSession(),
                    transactionTypeID);
            pdContainerScan.create(scan);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }

    /**
     * Process containers for the delivery scan in container shipping.
     */
    public List<ConsignmentNote> processContainerForContainerShippingScan(ContainerScanInfo containerInfo,
                                                                          List<PackingNote> packingNotes,
                                                                          long delivdate,
                                                                          DTOContainerWeightInfo containerWeightInfo,
                                                                          long employeeID,
                                                                          DTOTSRouteExtraInfo routeInfo)
            throws ServerArchipelException {
        // The date conversion happens outside the try, so any failure here is not handed to
        // ExceptionHandlerServer.
        Date date = ABSDateUtils.fromLongToDate(delivdate);
        try {


            // An empty list fails here with an index error, which the catch below hands to the
            // exception handler.
            long lastPNNumber = packingNotes.get(0).getNoteNumber();
            long lastDistribPointID = packingNotes.get(0).getDistributionPoint().getID();
            // A missing or inactive container throws ScanException before any container or packing
            // note is changed.
            Container container = getContainer(containerInfo.getContainerIDCode());

            /*set the relevant info of the container*/
            processContainerScanForOutscan(545L,
                    lastPNNumber,
                    lastDistribPointID,
                    container);

            // Delivery date, route data and employee are written before the packing note
            // containers are created. Processing and status updates come after all of these.
            updatePackingNoteDeliveryDateAndRouteInfo(packingNotes, date, routeInfo);//for each packing update the delivean date
            //in case booked hours are filled in by an employee
            updatePackingNotesEmployee(packingNotes, employeeID);

            /*create for each packing note, the packing note container that corresponds to it*/
            createOrStorePackingNoteContainersForAllPNs(packingNotes, container, containerWeightInfo);

            /*update the status of all packing notes and of the route control*/
            if (getCurrentWorkstation().getDelNotePrintAndProcessing() == 5 ||
                    getCurrentWorkstation().getDelNotePrintAndProcessing() == 6) {
                // When no route info is given, -1 is passed, and updateRouteControlPackingStatus
                // then skips the route control. This branch returns no consignment notes.
                updatePackingNotesAndRouteControlStatus(packingNotes,
                        appServerCache.getStatusID("PN",
                                "25",
                                ServerSessionMgr.getCurrentSession().getLocale()),
                        routeInfo != null ? routeInfo.getRouteControlId() : -1L);
                return Collections.emptyList();
            }

            // For any setting other than 5 or 6, processPackingNotes decides whether notes are
            // processed. Values other than 1 or 2 yield an empty list.
            return processPackingNotes(packingNotes);
        } catch (Exception ex) {
            // If the handler returns instead of throwing, the caller gets an empty, modifiable
            // list.
            ExceptionHandlerServer.handle(ex);
            return new ArrayList<>();
        }
    }

    private void updatePackingNotesStatus(List<PackingNote> packingNotes, long packingNoteStatus) throws ServerArchipelException {
        // The IDs are gathered so that all packing notes get their status in one batched update.
        List<Long> pnIDds = packingNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());
        pdPackingNote.updatePackingNoteStatusForList(pnIDds, packingNoteStatus);
    }

    private void updatePackingNotesAndRouteControlStatus(List<PackingNote> packingNotes, long packingNoteStatus, long routeControlID) throws ServerArchipelException {
        updatePackingNotesStatus(packingNotes, packingNoteStatus);
        updateRouteControlPackingStatus(routeControlID);
    }

    private void updateRouteControlPackingStatus(long routeControlID) throws ServerArchipelException {
        // A non-positive ID, such as the -1 used when there is no route info, means there is
        // nothing to update.
        if (routeControlID <= 0) {
            return;
        }

        RouteControl rc = new RouteControl(routeControlID);
        // The INVOICESGENERATED value fetched through HelperService for this route control is cast
        // to int and set on the RouteControl before the packing status update.
        rc.setInvoicesGenStatus((int) HelperService.getIDByCode("ROUTECONTROL",
                "ROUTECONTROL_ID",
                "INVOICESGENERATED",
                routeControlID));
        pdRouteControl.updateRouteControlPackingStatus(rc);
    }

    private List<ConsignmentNote> processPackingNotes(List<PackingNote> packingNotes) throws ServerArchipelException {
        List<ConsignmentNote> consNotesToBePrinted = new ArrayList<>();
        // Notes are processed only for settings 1 or 2. Each note is processed with the plant of
        // the current business unit, with the flag set to true when the note's origin is 3.
        // Consignment notes generated for every note are appended to one shared list, which is
        // returned.
        if (getCurrentWorkstation().getDelNotePrintAndProcessing() == 1 ||
                getCurrentWorkstation().getDelNotePrintAndProcessing() == 2) {
            PackingNoteProcessor packingNoteProcessor = getBean(PackingNoteProcessor.class);
            PackingNoteGenerator packingNoteGenerator = Main.getBean(PackingNoteGenerator.class);
            for (PackingNote note : packingNotes) {
                packingNoteProcessor.process(note.getID(),
                        getCurrentBusinessUnit().getPlant(),
                        note.getOrigin() == 3,
                        true);
                //get consignment note for this packing note, need to print it as well
                packingNoteGenerator.generateConsignmentNotes(null, note, note, consNotesToBePrinted);
            }
        }
        return consNotesToBePrinted;
    }

    /**
     * Creates the packing note container for every packing note in this list.
     */
    public void createOrStorePackingNoteContainersForAllPNs(List<PackingNote> packingNotes,
                                                            Container container,
                                                            DTOContainerWeightInfo containerWeightInfo)
            throws ServerArchipelException {
        // One override is created for the whole batch, using the first note's customer. It is null
        // when no override user is given, and every packing note container shares it.
        WeightOverride weightOverride = createWeightOverride(containerWeightInfo.getRealWeight(),
                containerWeightInfo.getCalculatedWeight(),
                containerWeightInfo.getWeightOverrideSystemUserID(),
                packingNotes.get(0),
                container);
        // The decimal count both sets the rounding of each gross weight and is stored on each
        // container.
        int noOfDecimals = containerWeightInfo.getWeightDecimals();
        // Scales calculated weights to the real scale weight, e.g. real 110 and calculated 100
        // give 1.1, so a category summing to 50 becomes 55. A calculated weight of 0 leaves the
        // weights unscaled.
        double factor = containerWeightInfo.getCalculatedWeight() == 0 ? 1d
                : containerWeightInfo.getRealWeight() / containerWeightInfo.getCalculatedWeight();
        // totalSUM sums the scaled weights of every category of every note, so it can be compared
        // with the real weight at the end.
        double totalSUM = 0;
        // pnContainerMax tracks the single heaviest container across all notes. That container
        // absorbs any excess weight.
        PackingNoteContainer pnContainerMax = null;
        List<PackingNoteContainer> pnContainerList = new ArrayList<>();
        //for each packing note fill it's own packing note container
        for (PackingNote note : packingNotes) {
            List<PackingNoteLine> noteLines = pdPackingNoteLine.loadLinesForContainerShipping(note.getID(),
                    containerWeightInfo.shouldCheckProductAndProductSizeWeights());
            // A note without lines produces no containers and adds nothing to the total.
            if (noteLines == null) {
                continue;
            }
            Map<Long, Double> grossWeightPerCategory = new HashMap<>();
            fillGrossWeightPerCategory(noteLines,
                    grossWeightPerCategory,
                    note.getOrigin());
            // In the first pass each category sum is scaled in place and added to the total before
            // any container is built.
            Iterator<Long> it = grossWeightPerCategory.keySet().iterator();
            //more than one in the hashmap, means the container has more than one weighting category, every category needs it's own sequence number
            while (it.hasNext()) {
                long category = it.next();
                double sum = grossWeightPerCategory.get(category);
                sum *= factor;
                totalSUM += sum;
                grossWeightPerCategory.put(category, sum);
            }
            it = grossWeightPerCategory.keySet().iterator();
            // Sequence numbers restart at 1 for each packing note. HashMap iteration order decides
            // which category gets which number.
            short seqNo = 0;

            while (it.hasNext()) {
                seqNo++;
                long categoryID = it.next();
                double sum = grossWeightPerCategory.get(categoryID);
                PackingNoteContainer pnContainer = fillPackingNoteContainer(container,
                        noOfDecimals,
                        weightOverride,
                        note,
                        seqNo,
                        categoryID,
                        sum);
                // Because the comparison is strict, the first container met wins a tie. The
                // unrounded sum is compared with the current maximum's already rounded gross
                // weight.
                if (pnContainerMax == null || sum > pnContainerMax.getGrossWeight()) {
                    pnContainerMax = pnContainer;
                }
                pnContainerList.add(pnContainer);
            }
        }

        // The heaviest container is adjusted before anything is persisted, so the stored weights
        // already include the correction.
        setPNContainerMaxGrossWeight(containerWeightInfo.getRealWeight(), totalSUM, pnContainerMax);

        for (PackingNoteContainer packingNoteContainer : pnContainerList) {
            createOrStorePackingNoteContainer(packingNoteContainer);
        }
    }

    private PackingNoteContainer fillPackingNoteContainer(Container container,
                                                          int noOfDecimals,
                                                          WeightOverride weightOverride,
                                                          PackingNote note,
                                                          short seqNo,
                                                          long categoryID,
                                                          double sum) {

        DecimalFormat dfSum = getDecimalFormat(noOfDecimals);
        PackingNoteContainer pnContainer = new PackingNoteContainer();
        pnContainer.setContainer(container);
        pnContainer.setContainerType(container.getContainerType());
        // Formatting rounds the sum to the given decimals. Replacing ',' with '.' lets parseDouble
        // read output from locales that use a decimal comma. For example, 2 decimals turn 55.456
        // into "55.46" or "55,46", and then into 55.46.
        pnContainer.setGrossWeight(Double.parseDouble(dfSum.format(sum).replace(',', '.')));
        pnContainer.setPackingNoteID(note.getID());
        pnContainer.setSequenceNumber(seqNo);
        // Tare weight and soil portion start at 0, and the weighing timestamp is the creation
        // time.
        pnContainer.setTareWeight(0d);
        pnContainer.setWeighingCategory(new WeighingCategory(categoryID));
        pnContainer.setWeighingTimestamp(Timestamp.valueOf(LocalDateTime.now()));
        pnContainer.setSoilPortion(0d);
        pnContainer.setWeightDecimals(noOfDecimals);
        pnContainer.setWeightOverride(weightOverride);
        return pnContainer;
    }

    private void setPNContainerMaxGrossWeight(double realweight,
                                              double totalSUM,
                                              PackingNoteContainer pnContainerMax) {
        // Both totals are rounded to one decimal for the comparison only, so differences below
        // that rounding are ignored.
        DecimalFormat df = new DecimalFormat("#.#");
        double totalSumFormatted = (Double.parseDouble(df.format(totalSUM).replace(',', '.')));
        double realWeightFormatted = ((Double.parseDouble(df.format(realweight).replace(',', '.'))));
        // For example, a real weight of 110 and a total of 110.04 both round to 110, so nothing
        // changes. A total of 110.3 exceeds it, so the heaviest container is lowered by the
        // unrounded excess of 0.3, and the result is not rounded again.
        if (totalSumFormatted > realWeightFormatted && pnContainerMax != null) {
            pnContainerMax.setGrossWeight(pnContainerMax.getGrossWeight() - (totalSUM - realweight));
        }

    }

    private void createOrStorePackingNoteContainer(PackingNoteContainer packingNoteContainer)
            throws ServerArchipelException {
        try {
            // An insert is tried first. A unique constraint violation means a row for this packing
            // note and sequence number already exists, so that row is updated instead.
            pdPackingNoteContainer.onlyCreate(packingNoteContainer);
        } catch (UniqueConstrainedException uce) {
            updatePackingNoteContainer(packingNoteContainer);
        }
    }

    private void updatePackingNoteContainer(PackingNoteContainer packingNoteContainer)
            throws ServerArchipelException {
        // The existing row's ID is looked up by packing note ID and sequence number, the same pair
        // the unique constraint concerns.
        long id = HelperService.getIDByCode("PACKINGNOTECONTAINER", "PACKINGNOTECONTAINER_ID", "PACKINGNOTE_ID",
                String.valueOf(packingNoteContainer.getPackingNoteID()), "SEQUENCENUMBER",
                String.valueOf(packingNoteContainer.getSequenceNumber()));

        // The new values are saved in locals because loadInfo below overwrites the object with the
        // stored row.
        double grossWeightPnc = packingNoteContainer.getGrossWeight();

        short sequenceNumber = packingNoteContainer.getSequenceNumber();
        WeightOverride wghtOverride = packingNoteContainer.getWeightOverride();

        packingNoteContainer.setID(id);

        ContainerType containerType = packingNoteContainer.getContainerType();
        WeighingCategory wCategory = packingNoteContainer.getWeighingCategory();
        Timestamp wTimestamp = packingNoteContainer.getWeighingTimestamp();
        int wDecimals = packingNoteContainer.getWeightDecimals();

        // Fields not restored after loading, such as the soil portion, keep their stored values
        // when the row is written back.
        pdPackingNoteContainer.loadInfo(packingNoteContainer);

        packingNoteContainer.setGrossWeight(grossWeightPnc);
        packingNoteContainer.setTareWeight(0d);
        packingNoteContainer.setSequenceNumber(sequenceNumber);
        packingNoteContainer.setWeightOverride(wghtOverride);

        packingNoteContainer.setContainerType(containerType);
        packingNoteContainer.setWeighingCategory(wCategory);
        packingNoteContainer.setWeighingTimestamp(wTimestamp);
        packingNoteContainer.setWeightDecimals(wDecimals);

        pdPackingNoteContainer.store(packingNoteContainer);
    }

    /**
     * Fills the given map where the key is the weighing category of the product and the value is the total weight
     * of all the lines in this category. The weight of a line is its delivered quantity multiplied by its amount.
     */
    private void fillGrossWeightPerCategory(List<PackingNoteLine> noteLines,
                                            Map<Long, Double> grossWeightPerCategory,
                                            int pnOrigin) {
        // Lines are grouped by the weighing category of their product, and each line's weight is
        // added to its category's running total.
        for (PackingNoteLine line : noteLines) {
            long weingCategID = line.getProduct().getWeighingCategory().getID();
            // For origin 22 the stock count quantity is added to the delivered amount first. For
            // example, delivered 4, stock 2 and amount 1.5 give 9, while any other origin gives 6.
            double sum = pnOrigin == 22 ? (line.getDeliveredAmount() + line.getStockCountQty()) * line.getAmount() :
                    line.getDeliveredAmount() * line.getAmount();

            if (grossWeightPerCategory.containsKey(weingCategID)) {
                sum += grossWeightPerCategory.get(weingCategID);
            }

            grossWeightPerCategory.put(weingCategID, sum);
        }
    }

    private void updatePackingNoteDeliveryDateAndRouteInfo(List<PackingNote> packingNotes,
                                                           Date date,
                                                           DTOTSRouteExtraInfo routeInfo)
            throws ServerArchipelException {
        // The confirm setting is read once and applies to every packing note.
        int ssContainerShippingConfirm = getIntSettingValue("CONTAINERSHIPPINGCONFIRM");
        // For each packing note
        for (PackingNote pn : packingNotes) {
            //if not for linen and the dates are the same then keep on
            if (!hasModule(ABSModules.LINEN) && ABSDateUtils.compareSQLDates(date, pn.getDeliveryDate()) == 0) {
                // A linen installation never takes this shortcut, so its notes are always
                // rewritten even when the date is unchanged.
                continue;
            }

            Stop stop = null;

            // For linen with confirm set to 1 and route info present, the stop, route control and
            // route come straight from the route info without a lookup.
            if (hasModule(ABSModules.LINEN) && routeInfo != null && ssContainerShippingConfirm == 1) {
                //if you are using the system setting confirm for Linen
                //then we already have the stop, route control and route info which we can use
                stop = new Stop(routeInfo.getStopId());
                stop.setStopNumber(routeInfo.getStopNumber());

                stop.setRouteControl(new RouteControl(routeInfo.getRouteControlId()));
                stop.getRouteControl().setRoute(new Route(routeInfo.getID()));
            } else if (!hasModule(ABSModules.LINEN) || ssContainerShippingConfirm == 0) {
                // For non-linen, or when confirm is 0, the stop is looked up by customer, delivery
                // point and date. In every other case, such as linen with confirm 1 but no route
                // info, the stop stays null.
                stop = pdStop
                        .getStopForContainerShippingScan(pn.getCustomer().getID(),
                                pn.getDeliveryPoint().getID(),
                                date);
            }

            // Each piece of stop, route control or route data that is missing is written as -1.
            pdPackingNote.updateDeliveryDateAndRouteInfo(pn.getID(),
                    date,
                    stop != null ? stop.getID() : -1L,
                    stop != null ? stop.getStopNumber() : -1L,
                    stop == null ? -1L : stop.getRouteControl() != null ?
                            stop.getRouteControl().getID() : -1L,
                    stop == null ? -1L : stop.getRouteControl() != null ?
                            stop.getRouteControl().getRoute() != null ? stop.getRouteControl().getRoute().getID() : -1L : -1L);
        }
    }

    private WeightOverride createWeightOverride(double realweight,
                                                double totalCalculatedWeight,
                                                long weightOverrideUserID,
                                                PackingNote pn,
                                                Container container)
            throws ServerArchipelException {
        WeightOverride weightOverride = null;
        //create weight override object
        if (weightOverrideUserID > 0) {
            weightOverride = new WeightOverride();
            weightOverride.setCalculatedWeight(totalCalculatedWeight);
            weightOverride.setRealWeight(realweight);
            weightOverride.setCustomer(pn.getCustomer());
            weightOverride.setContainer(container);
            weightOverride.setOverrideTimestamp(Timestamp.valueOf(LocalDateTime.now()));
            weightOverride.setOverrideUser(new SysUserProfile(weightOverrideUserID));
            weightOverride.setWorkstation(new Workstation(getCurrentWorkstation().getID()));
            weightOverride.setID(pdWeightOverride.create(weightOverride));
        }
        return weightOverride;
    }

    private DecimalFormat getDecimalFormat(int noOfDecimals) {
        String decimalFormat = "#.#";
        // The pattern gets one '#' after the point per decimal. For example, 3 gives "#.###",
        // while 0 or 1 both give "#.#".
        for (int decimalCount = 1; decimalCount < noOfDecimals; decimalCount++) {
            decimalFormat = decimalFormat.concat("#");
        }
        return new DecimalFormat(decimalFormat);
    }

    private void updatePackingNotesEmployee(List<PackingNote> packingNotes,
                                            long employeeID) throws ServerArchipelException {
        // A non-positive employee ID means no employee was given, so the packing notes are left
        // unchanged.
        if (employeeID > 0) {
            List<Long> packingNoteIDs = packingNotes.stream().map(PersistentObject::getID).collect(Collectors.toList());
            pdPackingNote.updateEmployeeID(packingNoteIDs, employeeID);
        }
    }

}
