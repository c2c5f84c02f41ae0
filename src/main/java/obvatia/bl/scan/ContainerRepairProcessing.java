/*
 * Records a repair on a container. It reloads the container and, when the container is in one of
 * five cached stays, inscans it through ScanService. It then updates the tare weight when needed,
 * stores a container scan, and writes a repair history row filled from the container and the
 * current session. processContainerRepair is the only public entry point and runs these steps in
 * that order, so the history row is written last.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.customer.PDCostCenter;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.scan.PDContainerRepairHistory;
import obvatia.exceptions.ServerArchipelException;
import obvatia.spring.IABSInjectable;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class ContainerRepairProcessing implements MethodObject, IABSInjectable{
    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;
    private PDContainerRepairHistory pdContainerRepairHistory;
    private PDCostCenter pdCostCenter;
    private ScanService scanService;
    private AppServerCache appServerCache;

    public void processContainerRepair(ContainerRepairHistory containerRepairHistory, double newTareWeight) throws ServerArchipelException {
        Container container = containerRepairHistory.getContainer();
        pdContainer.loadInfo(container);
        // The tare weight is read right after loadInfo and before any inscan, so the comparison
        // below uses the stored value rather than anything the inscan changes.
        double originalContainerTareWeight = container.getTareWeight();

        // Only stays matched by shouldInscanContainer are inscanned, and the inscan already gets
        // the new tare weight.
        if (shouldInscanContainer(container.getStay().getID())) {
            scanService.processContainerInScan(512L, newTareWeight, container);
        }

        // An original of 0 always triggers the update, even when the new weight is also 0. For
        // example, 12.5 and 12.5 skip it, while 12.5 and 13 store 13.
        if (originalContainerTareWeight == 0 || originalContainerTareWeight != newTareWeight) {
            container.setTareWeight(newTareWeight);
            pdContainer.updateTareWeightInfo(container.getID(), container.getTareWeight());
        }

        // The scan is built from the current server session, so a session must be active when this
        // runs.
        ContainerScan scan = container.makeScan(ServerSessionMgr.getCurrentSession().toUserSession(), 552L);
        pdContainerScan.create(scan);

        createContainerRepairHistory(containerRepairHistory);
    }

    private void createContainerRepairHistory(ContainerRepairHistory containerRepairHistory) throws ServerArchipelException {
        // One timestamp serves as both repair time and creation time, so the two always match.
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        Container container = containerRepairHistory.getContainer();

        containerRepairHistory.setBusinessUnit(getCurrentBusinessUnit());
        containerRepairHistory.setRepairTimestamp(now);
        containerRepairHistory.setCustomer(container.getOwnerCustomer());
        // Customer-owned is true exactly when the container has an owner customer.
        containerRepairHistory.setCustomerOwned(container.getOwnerCustomer() != null);
        // A new DistributionPoint carrying only the ID of the last distribution point is set.
        // Without a last distribution point the history gets none, and the next step then leaves
        // the cost center null.
        containerRepairHistory.setDistributionPoint(container.getLastDistributionPoint() != null ?
                new DistributionPoint(container.getLastDistributionPoint().getID()) : null);
        containerRepairHistory.setCostCenter(containerRepairHistory.getDistributionPoint() != null ?
                pdCostCenter.getCostCenterForDistributionPoint(containerRepairHistory.getDistributionPoint().getID()) : null);
        containerRepairHistory.setInvoiceBusinessUnit(getCurrentBusinessUnit());
        // The time increment is copied from the repair type, so a repair type must already be set
        // on the history.
        containerRepairHistory.setTimeIncrement(containerRepairHistory.getContainerRepairType().getTimeIncrement());
        containerRepairHistory.setCreationSystemUserID(getCurrentSystemUser().getID());
        containerRepairHistory.setCreationTimestamp(now);

        pdContainerRepairHistory.create(containerRepairHistory);
    }

    private boolean shouldInscanContainer(long containerStayID) throws ServerArchipelException {
        // The container's stay is compared with five stay IDs looked up in the cache with first
        // argument 2, codes 20 to 24 and the default locale. The || chain stops at the first
        // match.
        return containerStayID == appServerCache.getStayID(2, 20, Locale.getDefault()) ||
                containerStayID == appServerCache.getStayID(2, 21, Locale.getDefault()) ||
                containerStayID == appServerCache.getStayID(2, 22, Locale.getDefault()) ||
                containerStayID == appServerCache.getStayID(2, 23, Locale.getDefault()) ||
                containerStayID == appServerCache.getStayID(2, 24, Locale.getDefault());
    }
}
