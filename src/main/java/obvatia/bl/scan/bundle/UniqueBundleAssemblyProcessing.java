/*
 * Assembles a list of unique items into a new bundle and records each step.
 * processUniqueBundleAssembly sets the bundle to status BN 10, then persists the bundle, then
 * updates, links and scans each listed item, and last writes one history row before returning the
 * bundle's ID. Each item is loaded from the pool, moved out of its distribution point into a new
 * stay, and may have its wash count raised. Status and stay IDs come from the application cache,
 * keyed by fixed code pairs, and the history row uses the same pairs as the bundle.
 */
package obvatia.bl.scan.bundle;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.ScanService;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleHistory;
import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemLoadService;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.scan.PDScan;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueBundleHistory;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Service;

/**
 * Stateless apart from the persistence and service fields below, which every step in this class
 * uses.
 */
@Service
public class UniqueBundleAssemblyProcessing implements MethodObject, IABSInjectable {
    //   DAL-CLASSES
    protected PDUniqueBundleItemLink pdUniqueBundleItemLink;
    protected PDUniqueItem pdUniqueItem;
    private PDUniqueBundle pdUniqueBundle;
    private PDUniqueBundleHistory pdUniqueBundleHistory;
    private PDScan pdScan;
    //   BL-CLASSES
    private AppServerCache appServerCache;
    private UniqueItemLoadService uniqueItemLoadService;
    private ScanService scanService;

    /**
     * The status set here replaces any status the caller put on the bundle. With an empty ID list,
     * the bundle and its history are still written with no items. The returned ID is read only
     * after all records exist.
     */
    public long processUniqueBundleAssembly(UniqueBundle uniqueBundle, List<Long> bundleContentIDs)
            throws ServerArchipelException {
        uniqueBundle.setStatus(new Status(appServerCache.getStatusID("BN", "10", Locale.getDefault())));
        createUniqueBundle(uniqueBundle);
        actionsForEachUniqueItemInBundle(uniqueBundle, bundleContentIDs);
        createUniqueBundleHistory(uniqueBundle);

        return uniqueBundle.getID();
    }

    /**
     * Creates the bundle in its status (an assembled bundle BN 10; one created through the REST
     * call, ScanService.createUniqueBundle, the status of its reason code) in the bundle stay.
     */
    public void createUniqueBundle(UniqueBundle uniqueBundle) throws ServerArchipelException {
        // One date serves as both the creation date and the base for the expiry date.
        java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

        uniqueBundle.setBusinessUnit(getCurrentBusinessUnit());
        uniqueBundle.setPrimaryID(scanService.generateIdCode(4));
        uniqueBundle.setCreationDate(currentDate);
        uniqueBundle.setStay(new Stay(appServerCache.getStayID(4, 30, Locale.getDefault())));

        // For example, a setting of 14 gives an expiry 14 days after today, while 0 or a negative
        // value leaves the bundle with no expiry.
        int uniqueBundleExpDays = getIntSettingValue(ServerSessionMgr.getCurrentSession().getCurrentBusinessUnit().getPlant(),"UNIQUEBUNDLEEXPDAYS");
        uniqueBundle.setExpirationDate(uniqueBundleExpDays > 0 ? ABSDateUtils.getDatePlusDays(currentDate, uniqueBundleExpDays) : null);

        // A customer ID of zero or less counts as no customer and is stored as null. getCustomer()
        // must not return null here.
        if (uniqueBundle.getCustomer().getID() <= 0L) {
            uniqueBundle.setCustomer(null);
        }

        pdUniqueBundle.create(uniqueBundle);
    }

    /**
     * All items in one call share a single timestamp for their scan date and stay change date.
     */
    private void actionsForEachUniqueItemInBundle(UniqueBundle uniqueBundle, List<Long> bundleContentIDs) throws ServerArchipelException {
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

        for (Long uniqueItemID : bundleContentIDs) {
            // The casts to UniqueItemPool below require the loader to return a pool item; any
            // other subtype throws ClassCastException.
            UniqueItem uniqueItem = uniqueItemLoadService.getUniqueItemPool(uniqueItemID, true);
            uniqueItem.setUniqueBundle(uniqueBundle);
            uniqueItem.setLastScanDate(currentTimestamp);
            // The previous stay must be copied before the stay is overwritten, because the wash
            // check below reads it.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStay(new Stay(appServerCache.getStayID(1, 39, Locale.getDefault())));
            uniqueItem.setStayChangeDate(currentTimestamp);
            // The current distribution point is kept as the last link before it is cleared. An
            // item without one keeps its old last link.
            if ((((UniqueItemPool) uniqueItem).getDistributionPoint() != null)) {
                ((UniqueItemPool) uniqueItem).setLastDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem).getDistributionPoint().getID()));
            }
            ((UniqueItemPool) uniqueItem).setDistributionPoint(null);

            long stayIDOutscan = appServerCache.getStayID(1, 20, Locale.getDefault());   //  "outscan"

            // washes are counted here only when coming from outscan and the setting says 'I'
            if (uniqueItem.getPrevStay() != null &&
                    uniqueItem.getPrevStay().getID() == stayIDOutscan
                    && this.getCountWashesAt() == 'I') {
                // For example, an item with 12 washes that arrives from outscan while the setting
                // is 'I' ends with 13.
                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            }

            // The item is stored both before and after its link and scan are created.
            pdUniqueItem.storeInfo(uniqueItem);
            createUniqueBundleItemLink(uniqueItem, uniqueBundle);
            createUniqueItemScan(uniqueItem);
            pdUniqueItem.storeInfo(uniqueItem);
        }
    }

    /**
     * Each link takes its own timestamp, so it can be slightly later than the item's scan date.
     */
    private void createUniqueBundleItemLink(UniqueItem uniqueItem, UniqueBundle uniqueBundle) throws ServerArchipelException {
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

        UniqueBundleItemLink uniqueItemBundleLink = new UniqueBundleItemLink();
        uniqueItemBundleLink.setUniqueBundle(uniqueBundle);
        uniqueItemBundleLink.setUniqueItem(uniqueItem);
        uniqueItemBundleLink.setBundleScanDate(currentTimestamp);

        pdUniqueBundleItemLink.create(uniqueItemBundleLink);
    }

    private void createUniqueItemScan(UniqueItem uniqueItem) throws ServerArchipelException {
        // The scan is built from the current user session with the fixed code 61L, and its reason
        // code is cleared before it is saved.
        Scan scan = uniqueItem.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), 61L);
        scan.setReasonCode(null);
        pdScan.create(scan);
    }

    /**
     * Writes exactly one history row per assembly. It is stamped with the current business unit
     * and workstation code and uses transaction type 116.
     */
    private void createUniqueBundleHistory(UniqueBundle uniqueBundle) throws ServerArchipelException {
        Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
        UniqueBundleHistory uniqueBundleHistory = new UniqueBundleHistory();
        uniqueBundleHistory.setBusinessUnit(getCurrentBusinessUnit());
        uniqueBundleHistory.setUniqueBundle(uniqueBundle);
        uniqueBundleHistory.setScanTimestamp(currentTimestamp);
        uniqueBundleHistory.setTransactionType(new TransactionType(116L));
        uniqueBundleHistory.setStatusId(appServerCache.getStatusID("BN", "10", Locale.getDefault()));
        uniqueBundleHistory.setStayId(appServerCache.getStayID(4, 30, Locale.getDefault()));
        uniqueBundleHistory.setScanStation(getCurrentWorkstation().getCode());
        // The bundle history gets the same status and stay pair that the assembly gives the
        // bundle, so the two records agree.
        uniqueBundleHistory.setDeliveryNoteNumber(-999L);

        pdUniqueBundleHistory.create(uniqueBundleHistory);
    }

    /**
     * Only the first character of the setting counts. An empty setting value throws
     * StringIndexOutOfBoundsException.
     */
    private char getCountWashesAt() throws ServerArchipelException {
        return getStringSettingValue("COUNTWASHESAT").charAt(0);
    }
}
