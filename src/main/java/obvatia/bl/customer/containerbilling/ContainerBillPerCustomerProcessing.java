/*
 * Links container billing settings to the movements of containers. Deliveries of packing-note
 * containers add rows to CONTAINERRENT and CONTAINERCHARGE under the bill that the data layer
 * reports as active for the distribution point, container type and date. A return closes the open
 * rent rows and may add a return fee. Creating or updating a bill goes through
 * PDContainerBillPerCustomer, and either can open rent rows for containers already at the
 * customer. All SQL runs through DbUtils, and every inserted row records the session user and the
 * current timestamp.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.Main;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import obvatia.bl.GenericService;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.dal.DbUtils;
import obvatia.dal.customer.containerbilling.PDContainerBillPerCustomer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Service;

/**
 * The container billing of the customers (module CONTAINERBILLING): a container delivered to a
 * distribution point starts a rent period (CONTAINERRENT) and, when the bill charges deliveries,
 * a delivery charge (CONTAINERCHARGE type 1); its return closes the period and, when the bill
 * credits returns, gives a return fee line (type 2).
 */
@Service
public class ContainerBillPerCustomerProcessing extends GenericService {

    /**
     * The data layer for the bills themselves; rent and charge rows go through DbUtils directly
     * instead.
     */
    private final PDContainerBillPerCustomer pdContainerBillPerCustomer;

    public ContainerBillPerCustomerProcessing(PDContainerBillPerCustomer pdContainerBillPerCustomer) {
        this.pdContainerBillPerCustomer = pdContainerBillPerCustomer;
    }

    public List<ContainerBillPerCustomer> getAllContainerBillsPerCustomer(SelectionCriteria sc) throws ServerArchipelException {
        return pdContainerBillPerCustomer.getCollection(sc);
    }

    public ContainerBillPerCustomer loadContainerBillPerCustomer(long id) throws ServerArchipelException {
        ContainerBillPerCustomer cbpc = new ContainerBillPerCustomer(id);
        pdContainerBillPerCustomer.load(cbpc);
        return cbpc;
    }

    /**
     * The bill is stored first and its customer prices are created after it. Rent for containers
     * already on site is opened last. startRentForContainersOnSite reads cbpc.getID() rather than
     * the returned id, so the new rows carry whatever id the object holds after create.
     */
    public long createContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite)
            throws ServerArchipelException, SQLException {
        long id = pdContainerBillPerCustomer.create(cbpc);
        // the customer's own prices (rent, delivery, return credit) that come with the new bill
        Main.getBean(ContainerPricesProcessing.class).createCustomerContainerPrices(cbpc);
        if (startRentForContainersOnSite) {
            startRentForContainersOnSite(cbpc);
        }
        return id;
    }

    public void updateContainerBillPerCustomer(ContainerBillPerCustomer cbpc, boolean startRentForContainersOnSite)
            throws ServerArchipelException, SQLException {
        // Unlike create, an update does not create customer prices; it only stores the bill and,
        // if asked, opens rent for containers already on site.
        pdContainerBillPerCustomer.store(cbpc);
        if (startRentForContainersOnSite) {
            startRentForContainersOnSite(cbpc);
        }
    }

    /** The containers of the bill's type that are on site at the customer and have no open rent period start one on the bill's start date. */
    private void startRentForContainersOnSite(ContainerBillPerCustomer cbpc) throws ServerArchipelException {
        // A bill that does not charge rent needs no rent rows. The null checks also keep the getID
        // calls in the query arguments from failing.
        if (!cbpc.isChargeRent() || cbpc.getContainerType() == null || cbpc.getCustomer() == null) {
            return;
        }
        Date start = cbpc.getDateActive() != null ? cbpc.getDateActive() : Date.valueOf(LocalDate.now());
        // Selects the containers of the bill's type at any distribution point of any department of
        // the customer that have no open rent row (RETURNDATE null). Because of the not-exists
        // clause, a second run finds the rows of the first run and opens nothing twice.
        for (Object[] row : DbUtils.queryRows("select C.CONTAINER_ID, C.DISTRIBUTIONPOINT_ID from CONTAINER C join DISTRIBUTIONPOINT DP "
                + "on DP.DISTRIBUTIONPOINT_ID = C.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? and C.CONTAINERTYPE_ID = ? and not exists "
                + "(select 1 from CONTAINERRENT R where R.CONTAINER_ID = C.CONTAINER_ID and R.RETURNDATE is null)",
                cbpc.getCustomer().getID(), cbpc.getContainerType().getID())) {
            // Each row holds the container id and its current distribution point id, in that
            // order.
            insertRent(cbpc.getID(), DbUtils.asLong(row[0]), DbUtils.asLong(row[1]), start);
        }
    }

    /** Each delivered container starts a rent period under the distribution point's active bill that charges rent (one per container and date). */
    public void createOrUpdateContainerRentAtDelivery(long distributionPointID, Date deliveryDate, List<PackingNoteContainer> pnContainers)
            throws ServerArchipelException {
        // The bill is looked up per container, because one delivery can hold containers of
        // different types, each with its own active bill.
        for (PackingNoteContainer pnContainer : pnContainers) {
            ContainerBillPerCustomer cbpc = activeBill(pnContainer, distributionPointID, deliveryDate);
            if (cbpc == null || !cbpc.isChargeRent()) {
                continue;
            }
            long containerID = pnContainer.getContainer().getID();
            // An open rent row already started for this container on this date is moved to this
            // distribution point and bill; a new row is inserted only when the update matched
            // nothing. Example: a container delivered to point 7 and then to point 9 on the same
            // day ends with one open row at point 9.
            if (DbUtils.update("update CONTAINERRENT set DISTRIBUTIONPOINT_ID = ?, CONTAINERBILLPERCUSTOMER_ID = ? where CONTAINER_ID = ? "
                    + "and DELIVERYDATE = ? and RETURNDATE is null", distributionPointID, cbpc.getID(), containerID, deliveryDate) == 0) {
                insertRent(cbpc.getID(), containerID, distributionPointID, deliveryDate);
            }
        }
    }

    /** Each delivered container gets a delivery charge under the distribution point's active bill that charges deliveries (one per container and date). */
    public void createOrUpdateContainerChargeAtDelivery(long distributionPointID, Date deliveryDate, List<PackingNoteContainer> pnContainers)
            throws ServerArchipelException {
        for (PackingNoteContainer pnContainer : pnContainers) {
            ContainerBillPerCustomer cbpc = activeBill(pnContainer, distributionPointID, deliveryDate);
            if (cbpc == null || !cbpc.isChargeDelivery()) {
                continue;
            }
            long containerID = pnContainer.getContainer().getID();
            // The duplicate check looks at container, date and type 1 only, not at the bill or the
            // distribution point, so a second delivery of the same container on the same day gives
            // no second charge.
            if (DbUtils.queryRows("select 1 from CONTAINERCHARGE where CONTAINER_ID = ? and CREATEDDATE = ? and CHARGETYPE = 1", containerID, deliveryDate).isEmpty()) {
                insertCharge(cbpc.getID(), containerID, distributionPointID, deliveryDate, 1);
            }
        }
    }

    /** The container's open rent period ends today (or is removed when it would end before it started, with removeEmpty). */
    public void updatePreviousContainerRent(long containerID, boolean removeEmpty) throws ServerArchipelException {
        Date today = Date.valueOf(LocalDate.now());
        if (removeEmpty) {
            // With removeEmpty, open rows dated after today are deleted before closing. Example: a
            // row with delivery date tomorrow and a return today would otherwise get a return date
            // before its delivery date.
            DbUtils.update("delete from CONTAINERRENT where CONTAINER_ID = ? and RETURNDATE is null and DELIVERYDATE > ?", containerID, today);
        }
        // Closes every open rent row of the container, not just the newest one.
        DbUtils.update("update CONTAINERRENT set RETURNDATE = ? where CONTAINER_ID = ? and RETURNDATE is null", today, containerID);
    }

    /** The return of the container gives a return fee under the bill of its last delivery, when that bill credits returns (once per delivery). */
    public void createReturnFeeForPreviousDelivery(long containerID, boolean sameDayOnly) throws ServerArchipelException {
        // Considers only rent rows under bills with CREDITRETURN = 'Y', closed or open, newest
        // delivery first. Only the first row is used below.
        List<Object[]> rows = DbUtils.queryRows("select R.CONTAINERBILLPERCUSTOMER_ID, R.DISTRIBUTIONPOINT_ID, R.DELIVERYDATE from CONTAINERRENT R "
                + "join CONTAINERBILLPERCUSTOMER B on B.CONTAINERBILLPERCUSTOMER_ID = R.CONTAINERBILLPERCUSTOMER_ID where R.CONTAINER_ID = ? "
                + "and B.CREDITRETURN = 'Y' order by R.DELIVERYDATE desc", containerID);
        if (rows.isEmpty()) {
            return;
        }
        Date today = Date.valueOf(LocalDate.now());
        Date delivered = DbUtils.asDate(rows.get(0)[2]);
        // With sameDayOnly, the fee is given only when that latest crediting delivery is dated
        // today.
        if (sameDayOnly && !delivered.equals(today)) {
            return;
        }
        // Gives one fee per delivery: any type-2 charge for the container dated on or after the
        // delivery date blocks a new fee. Example: delivered on the 3rd and fee written on the
        // 5th; a second return on the 6th finds the charge of the 5th and adds nothing.
        if (DbUtils.queryRows("select 1 from CONTAINERCHARGE where CONTAINER_ID = ? and CHARGETYPE = 2 and CREATEDDATE >= ?", containerID, delivered).isEmpty()) {
            // The fee goes under the bill and distribution point of that rent row, but it is dated
            // today, not on the delivery date.
            insertCharge(DbUtils.asLong(rows.get(0)[0]), containerID, DbUtils.asLong(rows.get(0)[1]), today, 2);
        }
    }

    /**
     * Returns null when the container or its type is missing, or when the data layer gives no id
     * above 0. Otherwise it fully loads the bill, once per packing-note container.
     */
    private ContainerBillPerCustomer activeBill(PackingNoteContainer pnContainer, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
        if (pnContainer.getContainer() == null || pnContainer.getContainer().getContainerType() == null) {
            return null;
        }
        long id = pdContainerBillPerCustomer.getActiveContainerBillPerCustomerIDForDistributionPoint(distributionPointID,
                pnContainer.getContainer().getContainerType().getID(), deliveryDate);
        return id > 0 ? loadContainerBillPerCustomer(id) : null;
    }

    /**
     * The id comes from SEQ_CONTAINERRENT, and RETURNDATE is left unset, so the new row counts as
     * open for every "RETURNDATE is null" query in this class.
     */
    private void insertRent(long cbpcID, long containerID, long distributionPointID, Date deliveryDate) throws ServerArchipelException {
        DbUtils.update("insert into CONTAINERRENT (CONTAINERRENT_ID, CONTAINERBILLPERCUSTOMER_ID, CONTAINER_ID, DISTRIBUTIONPOINT_ID, DELIVERYDATE, "
                + "SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CONTAINERRENT.NEXTVAL, ?, ?, ?, ?, ?, ?)", cbpcID, containerID, distributionPointID,
                deliveryDate, sysUserID(), Timestamp.valueOf(LocalDateTime.now()));
    }

    /**
     * chargeType is 1 for a delivery charge and 2 for a return fee, the values the duplicate
     * checks above query for.
     */
    private void insertCharge(long cbpcID, long containerID, long distributionPointID, Date date, int chargeType) throws ServerArchipelException {
        DbUtils.update("insert into CONTAINERCHARGE (CONTAINERCHARGE_ID, CONTAINERBILLPERCUSTOMER_ID, CONTAINER_ID, DISTRIBUTIONPOINT_ID, CREATEDDATE, "
                + "CHARGETYPE, SYSTEMUSER_ID, TIMESTAMP) values (SEQ_CONTAINERCHARGE.NEXTVAL, ?, ?, ?, ?, ?, ?, ?)", cbpcID, containerID,
                distributionPointID, date, chargeType, sysUserID(), Timestamp.valueOf(LocalDateTime.now()));
    }

    /**
     * Falls back to 0 when there is no session or no user profile, so inserts still get a
     * SYSTEMUSER_ID value.
     */
    private long sysUserID() {
        return getSession() == null || getSession().getSysUserProfile() == null ? 0 : getSession().getSysUserProfile().getID();
    }
}
