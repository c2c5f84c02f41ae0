/*
 * Records weighing transactions and, when a container is attached, updates that container's state
 * around the weighing. With a container, createWeighingTransaction deletes the container's content
 * bundle, loads and updates the container, writes a container scan, detaches the container from
 * its workstation and, if the container-billing module is present, updates rent and return fees.
 * Only after that does it save the transaction. Saving fills in a missing distribution point,
 * derives the delivery date from a route lookup, stamps today's date and the session business
 * unit, and negates weights for delivery type 2. Other entry points cancel a transaction, modify
 * one, or split one into two remove-contents children.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.GenericService;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.containerbilling.ContainerBillPerCustomerProcessing;
import obvatia.bl.garment.Stay;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDContainerContentBundle;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.delivery.PDWeighingTransaction;
import obvatia.dal.delivery.PDWorkstationContainer;
import obvatia.dal.scan.PDUniqueItemRoute;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Locale;

import org.springframework.stereotype.Service;

@Service
public class WeighingTransactionService extends GenericService {

	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger();

    private AppServerCache appServerCache;
    private PDContainer pdContainer;
    private PDContainerScan pdContainerScan;
    private PDContainerContentBundle pdContainerContentBundle;
    private PDWorkstationContainer pdWorkstationContainer;
    private PDUniqueItemRoute pdUniqueItemRoute;
    private PDDistributionPoint pdDistributionPoint;
    private ContainerBillPerCustomerProcessing containerBillPerCustomerProcessing;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDWeighingTransaction pdWeighingTransaction;

    /**
     * A null container skips every container-side step, and no previous distribution point is
     * passed on, so any missing point is chosen from the department alone.
     */
    public long createWeighingTransaction(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        if (weighingTransaction.getContainer() != null) {
            return createWeighingTransactionForUniqueContainer(weighingTransaction);
        } else {
            return createWeighingTransaction(weighingTransaction, null);
        }
    }

    private long createWeighingTransactionForUniqueContainer(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        //the container contents bundle is deleted
        pdContainerContentBundle.deleteContainerContentBundleForContainer(weighingTransaction.getContainer().getID());

        Container container = weighingTransaction.getContainer();
        pdContainer.loadInfo(container);
        // Read before updateContainer, because that method clears the container's distribution
        // point for every type except 4. Without this copy, the fallback in
        // getDistributionPointForWeighingTransaction could not reuse the container's last point.
        DistributionPoint lastDistributionPoint = container.getDistributionPoint();
        updateContainer(container, weighingTransaction.getWeighingTransactionType());
        // The scan type comes from the weights as given, since delivery negation happens later in
        // createWeighingTransaction. The scan itself reflects the container after updateContainer
        // has stored it.
        createContainerScan(container, getTransactionTypeForContainerScan(weighingTransaction));
        pdWorkstationContainer.disconnectContainerFromWorkstation(container.getID());
        // Fees are touched only when the CONTAINERBILLING module is enabled; both calls receive
        // the container ID and false.
        if (systemSettingsAndModulesMgr.hasModule(ABSModules.CONTAINERBILLING)) {
            containerBillPerCustomerProcessing.updatePreviousContainerRent(container.getID(), false);
            containerBillPerCustomerProcessing.createReturnFeeForPreviousDelivery(container.getID(), false);
        }
        return createWeighingTransaction(weighingTransaction, lastDistributionPoint);
    }

    /**
     * Type 4 yields 513 whatever the weights. Otherwise tare 12.0 with gross 12.0 (no net weight)
     * yields 511, and tare 12.0 with gross 30.0 yields 510. The comparison is exact equality, not
     * a tolerance.
     */
    private static long getTransactionTypeForContainerScan(WeighingTransaction weighingTransaction) {
        if (weighingTransaction.getWeighingTransactionType() == 4) {   // Lost
            return 513;
        } else {
            if (weighingTransaction.getTareWeight() == weighingTransaction.getGrossWeight()) {
                return 511;
            } else {
                return 510;
            }
        }
    }

    public void cancelWeighingTransaction(long weighingTransactionID, long containerID) throws ServerArchipelException {
        pdWeighingTransaction.cancelWeighingTransaction(weighingTransactionID);
        // A container ID of zero or below means no container, so only the transaction is cancelled
        // and no scan is written.
        if (containerID > 0) {
            Container container = new Container(containerID);
            pdContainer.loadInfo(container);
            // The container is reloaded first so the scan, written with type 0, carries its
            // current stored state.
            createContainerScan(container, 0);
        }
    }

    public void modifyWeighingTransaction(WeighingTransaction weighingTransaction) throws ServerArchipelException {
        // When no point is given, the department's first active one is used. A result of zero or
        // below leaves the point null, and a lookup exception propagates to the caller.
        if (weighingTransaction.getDistributionPoint() == null) {
            long distribPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(weighingTransaction.getDepartment().getID(), true);
            if (distribPointID > 0) {
                weighingTransaction.setDistributionPoint(new DistributionPoint(distribPointID));
            }
        }

        // A parent change rewrites both the parent and its children. A child only has its weighing
        // category column rewritten, and a null category writes null.
        if (isParentWeighingTransaction(weighingTransaction)) {
            pdWeighingTransaction.updateParentWeighingTransactions(weighingTransaction);
            pdWeighingTransaction.updateChildrenWeighingTransactions(weighingTransaction);
        } else {
            pdWeighingTransaction.updateColumn("WEIGHINGTRANSACTION", "WEIGHINGCATEGORY_LINK_ID", weighingTransaction.getID(),
                    weighingTransaction.getWeighingCategory() != null ? Long.valueOf(weighingTransaction.getWeighingCategory().getID()) : null);
        }
    }

    /**
     * Expects a parent reference to be set, since it is dereferenced directly. A transaction
     * counts as a parent when its parent link carries its own ID.
     */
    private static boolean isParentWeighingTransaction(WeighingTransaction weighingTransaction) {
        return weighingTransaction.getID() == weighingTransaction.getParentWeighingTransaction().getID();
    }

    /**
     * Loads the parent and writes two remove-contents children of equal magnitude and opposite
     * sign, so together they net to zero.
     */
    public void removeContents(long parentWeighingTransactionID, double grossWeight, long newWeighingCategoryID)
            throws ServerArchipelException {
        WeighingTransaction parentWeighingTransaction = new WeighingTransaction(parentWeighingTransactionID);
        pdWeighingTransaction.loadInfo(parentWeighingTransaction);

        //create 2 child transactions
        createWeighingTransactionForRemoveContents(grossWeight, parentWeighingTransaction, -1); //no contents (without category)
        createWeighingTransactionForRemoveContents(grossWeight, parentWeighingTransaction, newWeighingCategoryID); //with new category
    }

    private void createWeighingTransactionForRemoveContents(double grossWeight, WeighingTransaction parentWeighingTransaction, long newWeighingCategoryID) throws ServerArchipelException {
        // The child starts as a copy of the loaded parent; tare is forced to 0, so only the gross
        // value carries the moved weight.
        WeighingTransaction newWeighingTransaction = (WeighingTransaction) parentWeighingTransaction.makeCopy();
        newWeighingTransaction.setTareWeight(0);
        // Uncategorized children (ID -1) are negative and categorized ones positive, and a
        // delivery parent flips both. With grossWeight 5 and parent type 1: -5 uncategorized, +5
        // categorized. With a type 2 parent: +5 and -5.
        int sign = newWeighingCategoryID > 0 ? 1 : -1;
        if (parentWeighingTransaction.getWeighingTransactionType() == 2) {  //Delivery
            sign = -sign;
        }
        newWeighingTransaction.setGrossWeight(sign * grossWeight);
        newWeighingTransaction.setWeighingTransactionType(3);  //Remove Contents
        // The link holds only the parent ID, not the loaded parent object.
        newWeighingTransaction.setParentWeighingTransaction(new WeighingTransaction(parentWeighingTransaction.getID()));
        // With ID -1 no category is set here.
        if (newWeighingCategoryID > 0) {
            newWeighingTransaction.setWeighingCategory(new WeighingCategory(newWeighingCategoryID));
        }
        pdWeighingTransaction.create(newWeighingTransaction);
    }

    private long createWeighingTransaction(WeighingTransaction weighingTransaction, DistributionPoint lastDistributionPoint) throws ServerArchipelException {
        if (weighingTransaction.getDistributionPoint() == null) {
            //try to determine distribution point based on last container information
            weighingTransaction.setDistributionPoint(getDistributionPointForWeighingTransaction(weighingTransaction, lastDistributionPoint));
        }
        // -1 stands for no distribution point and is passed on to the delivery-date lookup.
        long distributionPointID = weighingTransaction.getDistributionPoint() != null ? weighingTransaction.getDistributionPoint().getID() : -1;
        // Requires customer and department to be set, since both are dereferenced.
        weighingTransaction.setDeliveryDate(getNextDeliveryDate(weighingTransaction.getCustomer().getID(), weighingTransaction.getDepartment().getID(), distributionPointID));
        weighingTransaction.setWeighingDate(Date.valueOf(LocalDate.now()));
        weighingTransaction.setBusinessUnit(getSession().getCurrentBusinessUnit());

        // Negation runs after any scan type was chosen, so tare 10 and gross 25 on a delivery are
        // stored as -10 and -25.
        if (weighingTransaction.getWeighingTransactionType() == 2) {    //Delivery
            //  tare and gross weight are multiplied by -1, so delivery transactions have negative weight

            weighingTransaction.setTareWeight(-1 * weighingTransaction.getTareWeight());
            weighingTransaction.setGrossWeight(-1 * weighingTransaction.getGrossWeight());
        }
        return pdWeighingTransaction.create(weighingTransaction);
    }

    private DistributionPoint getDistributionPointForWeighingTransaction(WeighingTransaction weighingTransaction, DistributionPoint lastDistributionPoint) throws ServerArchipelException {
        if (weighingTransaction.getContainer() != null && lastDistributionPoint != null) {
            // The previous point is loaded only when it exists, so its department can be compared
            // below.
            pdDistributionPoint.loadInfo(lastDistributionPoint);
        }

        // The previous point is reused only if it belongs to the transaction's department.
        // Otherwise the department's first active point is used.
        if (weighingTransaction.getContainer() != null && lastDistributionPoint != null
                && lastDistributionPoint.getDepartment().getID() == weighingTransaction.getDepartment().getID()) {
            //if department was not changed, then take it from container
            return lastDistributionPoint;
        } else {
            //if department was changed or container is not exist then determine active distributionPoint for new department
            return getFirstDistributionPoint(weighingTransaction.getDepartment().getID());
        }
    }

    /**
     * The caller passes a department ID here. A lookup exception is logged at debug level and
     * yields null, so saving continues without a point, unlike modifyWeighingTransaction, which
     * lets it propagate.
     */
    private DistributionPoint getFirstDistributionPoint(long distributionPointID) {
        try {
            long firstDistributionPointOfDepartment = pdDistributionPoint.getFirstDistributionPointOfDepartment(distributionPointID, true);
            return firstDistributionPointOfDepartment > 0 ? new DistributionPoint(firstDistributionPointOfDepartment) : null;
        } catch (ServerArchipelException e) {
            logger.debug("First active distribution point of department not found", e);
            return null;
        }
    }

    private void createContainerScan(Container container, long transactionType) throws ServerArchipelException {
        // The scan is built from the container's in-memory state together with the current user
        // session.
        ContainerScan scan = container.makeScan(getSession().toUserSession(), transactionType);
        pdContainerScan.create(scan);
    }

    private void updateContainer(Container container, long weighingTransactionType) throws ServerArchipelException {
        // The current stay and business unit are shifted into the previous fields before being
        // replaced, so both old and new values are kept.
        container.setPrevStay(container.getStay());
        // The new stay ID is looked up through the server cache with fixed arguments and the
        // default locale.
        container.setStay(new Stay(appServerCache.getStayID(2, 10, Locale.getDefault())));
        container.setStayChangeDate(Timestamp.valueOf(LocalDateTime.now()));
        container.setLastBusinessUnit(container.getBusinessUnit());
        container.setBusinessUnit(getSession().getCurrentBusinessUnit());
        // For a lost container (type 4) the distribution point and the days-at-customer total stay
        // untouched.
        if (weighingTransactionType != 4) {    //if not lost
            if (container.getDistributionPoint() != null) {
                container.setLastDistributionPoint(container.getDistributionPoint().makeDistributionPointLink());
                // The days between today and the last out-scan date are added to the running
                // total, but only when the container had a point.
                container.setNumberOfDaysAtCustPrev(container.getNumberOfDaysAtCustPrev() + ABSDateUtils.getNoDaysInBetween(Date.valueOf(LocalDate.now()), container.getLastOutScanDate()));
            }
            // Cleared for every non-lost weighing, even when no point was set.
            container.setDistributionPoint(null);
        }
        pdContainer.store(container);
    }

    /**
     * for given customer, department and distribution point determine next delivery date
     */
    private Date getNextDeliveryDate(long customerID, long departmentID, long distributionPointID) throws ServerArchipelException {
        long plantID = getSession().getCurrentPlantID();
        // With no distribution point, -1 is passed as the delivery point.
        long deliveryPointID = distributionPointID > 0 ? pdDistributionPoint.getDeliveryPointForDistributionPoint(distributionPointID) : -1;
        // The route lookup uses the session plant, today's date, -1 for no delivery article and
        // fixed further arguments. The result's planned out date is taken as the delivery date.
        UniqueItemRoute uir = pdUniqueItemRoute.determineDeliveryDateRouteSoil(plantID, customerID, deliveryPointID, departmentID,
                1,
                Date.valueOf(LocalDate.now()), -1 /*no delivery article*/,
                distributionPointID, "N");
        return uir.getPlannedOutDate();
    }


}
